/*
 * Lists the via addresses of one job, followed by an extra add row when editable. Each row is
 * inflated fresh and gets the shared click listener on its edit and delete buttons; that menu
 * slides in on the selected row and slides out on the previously selected one. Rows also act as
 * drop targets: dropping on an address row passes that row's position to the swap listener.
 * setSelectedPosition sets the selection state that getView reads on the next redraw.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.common.Address;
import com.seldalio.seldalioShared.SeldalioSharedViaDialog;
import com.seldalio.seldalioShared.R;
import com.seldalio.job.Job;

public class SeldalioSharedViaAdapter extends BaseAdapter {

    LayoutInflater inflator;
    Job job;
    Context context;
    /**
     * Row positions, with -1 meaning none; lastSelectedPos is the row whose menu animates out when
     * rows are drawn again.
     */
    int selItemBgColor, lastSelectedPos = -1, selectedPos = -1;
    Animation.AnimationListener animListener;
    View.OnClickListener clickListener;
    SeldalioSharedViaDialog.viaSwapListener viaSwapListener;

    //whether the list has a last blank
    //entry with the + sign for adding a new address
    private boolean editable = true;

    public SeldalioSharedViaAdapter(Context context, Job job, View.OnClickListener clickListener,
                                  Animation.AnimationListener animListener, SeldalioSharedViaDialog.viaSwapListener viaSwapListener) {

        this.context = context;
        this.job = job;
        inflator = LayoutInflater.from(context);
        selItemBgColor = context.getResources().getColor(R.color.list_selected_item_color);

        this.animListener = animListener;
        this.clickListener = clickListener;
        this.viaSwapListener = viaSwapListener;
    }

    @Override
    public int getCount() {

        // One extra row when editable holds the add option; for example, 3 vias give 4 rows.
        int count = job.vias.getCount();
        if (editable)
            count++;

        return count;
    }

    @Override
    public Object getItem(int position) {
        int count = job.vias.getCount();
        // The add row's position equals the via count, so it maps to null; with no vias, every
        // position gives null.
        return count == 0 || position == count ? null : job.vias.getAddress(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {

        // A new row is inflated on each call and convertView is discarded, so per-row listeners
        // and animations always start fresh.
        final View row = inflator.inflate(R.layout.viarow, null);

        final LinearLayout rowHolder = (LinearLayout) row.findViewById(R.id.rowHolder);

        TextView tvNumber = (TextView) row.findViewById(R.id.textViewViaNumber);
        TextView tvAddress = (TextView) row.findViewById(R.id.textViewViaAddress);

        if (!editable)
            tvAddress.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); //remove the drag handle if only previewing the list

        ImageView drag = (ImageView) row.findViewById(R.id.imageViewViaRow);

        //if we are on the final row and we are editable, show the add button
        if (editable && pos == job.vias.getCount()) {

            tvNumber.setVisibility(View.INVISIBLE);
            row.findViewById(R.id.addImage).setVisibility(View.VISIBLE);
            row.findViewById(R.id.viaRelLay).setVisibility(View.GONE);
            tvAddress.setTypeface(Typeface.DEFAULT_BOLD);
            tvAddress.setGravity(Gravity.CENTER_HORIZONTAL);

        } else {

            // Shown numbers start at 1 while positions start at 0.
            tvNumber.setText("" + (pos + 1));
            Address address = job.vias.getAddress(pos);
            // An invalid address keeps the layout's default text.
            if (address.isValid()) {
                tvAddress.setText(Html.fromHtml(address.toHtmlString()));
                tvAddress.setMaxLines(2);
            }
        }

        final LinearLayout rowMenu = (LinearLayout) row.findViewById(R.id.linLayoutViaAddressOptions);
        Button edit = (Button) row.findViewById(R.id.bViaRowEdit);
        Button delete = (Button) row.findViewById(R.id.bViaRowDelete);

        edit.setOnClickListener(clickListener);
        delete.setOnClickListener(clickListener);

        // Only the selected row gets the highlight colour.
        row.setBackgroundColor(selectedPos == pos ? selItemBgColor : Color.TRANSPARENT);

        // The menu stays visible while it slides out and is hidden only when the exit animation
        // ends.
        Animation rightOut = AnimationUtils.loadAnimation(context, R.anim.right_out);
        rightOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                rowMenu.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        Animation rightEnter = AnimationUtils.loadAnimation(context, R.anim.right_enter);
        rightEnter.setAnimationListener(animListener);

        if (selectedPos == pos) {
            rowMenu.setVisibility(View.VISIBLE);
            rowMenu.startAnimation(rightEnter);
        }

        // setSelectedPosition never leaves both positions on the same row, so a row either
        // animates its menu in, animates it out, or has it hidden.
        if (lastSelectedPos == pos)
            rowMenu.startAnimation(rightOut);

        if (selectedPos != pos && lastSelectedPos != pos)
            rowMenu.setVisibility(View.GONE);

        row.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {

                // Returning true on DRAG_STARTED registers this row to receive the later drag
                // events.
                switch (event.getAction()) {

                    case DragEvent.ACTION_DRAG_STARTED:
                        return true;

                    case DragEvent.ACTION_DRAG_ENTERED:
                        // The add row is left out: it gets no highlight, and a drop on it swaps
                        // nothing.
                        if (pos != job.vias.getCount())
                            rowHolder.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColorDark));
                        return false;

                    case DragEvent.ACTION_DRAG_EXITED:
                        // Clears the highlight that was set on enter.
                        rowHolder.setBackground(null);
                        return true;

                    case DragEvent.ACTION_DROP:
                        if (pos != job.vias.getCount())
                            viaSwapListener.swapVias(pos);
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });
        return row;
    }

    //sets the given position to be the selected position and deselects any current selected item
    //the new position is the position of the row to show the edit/delete buttons on
    public void setSelectedPosition(int pos) {
        // Tapping the selected row again deselects it, and tapping another row moves the
        // selection. For example, with row 2 selected, tapping 2 sets last to 2 and selected to
        // -1, so row 2's menu animates out.
        lastSelectedPos = selectedPos;

        if (lastSelectedPos == pos)
            selectedPos = -1;
        else
            selectedPos = pos;

        notifyDataSetChanged();
    }

    //are any of the rows currently selected?
    public boolean isSelected() {

        // True when any row's edit and delete menu is currently selected.
        return selectedPos != -1;
    }

    //set whether this list is editable or just flags
    //whether the last entry in the list is the "+ Add Via" option
    public void setEditableMark(boolean editable) {
        // Does not notify, so getCount and the add row change only on the next redraw.
        this.editable = editable;
    }

}
