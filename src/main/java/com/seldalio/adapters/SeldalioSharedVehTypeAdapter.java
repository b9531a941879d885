/*
 * Shows a list of vehicle type names, each row a text label beside a checkbox image that appears
 * ticked for the name matching the selection, ignoring case. Rows are built anew on every getView
 * call with no view reuse. Choosing the name that is already selected clears the selection, and
 * the tick can be placed to the left or the right of the text.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.seldalioShared.R;

import java.util.List;

public class SeldalioSharedVehTypeAdapter extends BaseAdapter{

    Context context;
    List<String> items = null;
    /**
     * Empty means nothing is selected; it is compared against the item text ignoring case.
     */
    String selItem = "";
    boolean tickPosOnRight;
    int textColor;

    public SeldalioSharedVehTypeAdapter(Context context, List<String> items) {

        this.items = items;
        this.context = context;
        tickPosOnRight = false;
        textColor = context.getResources().getColor(R.color.SeldalioSecondaryColor);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row on each call; convertView is ignored, so a changed tick position takes
        // effect on the next redraw.
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setClickable(false);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        int padding = padPixel(2);
        layout.setPadding(padding, padding, padding, padding);

        TextView tv = new TextView(context);
        // Zero width with weight 1 makes the label fill the row beside the image.
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        tv.setFocusable(false);
        padding = padPixel(10);
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        tv.setTextColor(textColor);

        //add the tick image
        ImageView iv = new ImageView(context);
        iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        iv.setMinimumHeight(32);
        iv.setFocusable(false);
        iv.setPadding(padding, padding, padding, padding);
        iv.setImageResource(R.drawable.checkbox);

        // The order in which views are added decides the side: tick first by default, text first
        // when tickPosOnRight is set.
        layout.addView(tickPosOnRight ? tv : iv);
        layout.addView(tickPosOnRight ? iv : tv);

        if (items != null && items.size() != 0) {

            String item = items.get(position);
            tv.setText(item);

            if (selItem != null && item.equalsIgnoreCase(selItem))
                iv.setImageResource(R.drawable.checkboxticked);
        }
        return layout;
    }

    //set which is the currently selected item (if any) from the given text item
    public void setSelectedItem(String selItem) {

        // Toggle: passing the current selection, in any letter case, clears it to empty; any other
        // value, including null, becomes the selection. For example, "Saloon" followed by "SALOON"
        // leaves nothing selected.
        if (selItem != null && this.selItem != null && selItem.equalsIgnoreCase(this.selItem))
            this.selItem = "";
        else
            this.selItem = selItem;

        notifyDataSetChanged();
    }

    //set the position of the tick image to be either on the left or right
    public void setItemTickPosition(boolean tickPosOnRight) {
        // Does not notify the list, so rows already shown keep the old order until they are
        // redrawn.
        this.tickPosOnRight = tickPosOnRight;
    }

    /**
     * Converts dp to whole pixels for this display, truncating; e.g. 10 dp at density 1.5 gives 15
     * px.
     */
    private int padPixel(int sizeDP) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDP, context.getResources().getDisplayMetrics());
    }
}
