/*
 * Feeds an expandable list whose groups are ExpandableItem objects and whose children are the
 * Address entries in each group's list. Group rows are bold, centred headers on the primary
 * colour; child rows are indented text showing the address as HTML when it has a title or a name.
 * Both kinds of row are built in code once and reused through an ExViewHolder tag. A null item
 * list is treated as empty throughout, and setData swaps in a new list and asks the view to
 * redraw.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.seldalio.common.Address;
import com.seldalio.seldalioShared.R;

import java.util.List;

public class SeldalioSharedQuickSearchAddressAdapter extends BaseExpandableListAdapter {

    List<ExpandableItem> items;
    /**
     * One layout params object is shared by every child row.
     */
    AbsListView.LayoutParams lp;
    int headerTextColor, headerBgColor, padding, doublePadding, textColor;
    Context context;

    public SeldalioSharedQuickSearchAddressAdapter(Context context, List<ExpandableItem> items) {

        lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.context = context;
        this.items = items;
        // 10 dp in pixels; child rows get double this on the left so they sit indented under their
        // header, e.g. 30 px left and 15 px elsewhere at density 1.5.
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        doublePadding = padding + padding;

        Resources resources = context.getResources();
        textColor = resources.getColor(R.color.SeldalioSecondaryColor);
        headerBgColor = resources.getColor(R.color.SeldalioPrimaryColor);
        headerTextColor = resources.getColor(R.color.SeldalioSecondaryColor);
    }

    static class ExViewHolder {
        TextView tvRow;
    }

    //set new data for the list
    public void setData(List<ExpandableItem> items) {

        // Stores the given list reference as is, so later edits to it show on the next redraw.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Throws on an out-of-range position; getChildView wraps this call in its own catch.
        return items == null ? null : items.get(groupPosition).getChildItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain child positions and so repeat across groups, which is why hasStableIds
        // returns false.
        return items == null ? 0 : childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        if (convertView == null) {
            TextView tv = new TextView(context);
            convertView = tv;
            tv.setLayoutParams(lp);
            tv.setPadding(doublePadding, padding, padding, padding);
            tv.setTextColor(textColor);
            ExViewHolder viewHolder = new ExViewHolder();
            viewHolder.tvRow = tv;
            convertView.setTag(viewHolder);
        }

        if (items != null) {
            ExViewHolder holder = (ExViewHolder) convertView.getTag();

            //a failed lookup leaves the row text unchanged
            Address item = null;
            try {
                item = (Address) getChild(groupPosition, childPosition);
            } catch (Exception e) {
            }

            if (item != null) {

                // Picks a form by what the address holds: a non-empty title uses toHtmlString,
                // otherwise a non-empty name uses toHtmlNameString, otherwise plain toString.
                if (item.title != null && item.title.length() > 0)
                    holder.tvRow.setText(Html.fromHtml(item.toHtmlString()));
                else if (item.name != null && item.name.length() > 0)
                    holder.tvRow.setText(Html.fromHtml(item.toHtmlNameString()));
                else
                    holder.tvRow.setText(item.toString());
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int childrenCount = 0;
        // Any failure, such as a bad group index, yields 0 children instead of an exception;
        // getGroup and getGroupCount use the same pattern with null and 0.
        try {
            if (items != null)
                childrenCount = items.get(groupPosition).getChildItems().size();
        } catch (Exception e) {
        }
        return childrenCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        Object group = null;
        try {
            if (items != null)
                group = items.get(groupPosition);
        } catch (Exception e) {
        }
        return group;
    }

    @Override
    public int getGroupCount() {
        int groupCount = 0;
        try {
            if (items != null)
                groupCount = items.size();
        } catch (Exception e) {
        }
        return groupCount;
    }

    //get the ID of the given group
    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are their positions, or 0 when there is no list.
        return items == null ? 0 : groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Uses the platform's medium text appearance attribute as the default style before the
            // colours and padding below override parts of it.
            TextView tv = new TextView(context, null, android.R.attr.textAppearanceMedium);
            convertView = tv;
            tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setTextColor(headerTextColor);
            tv.setBackgroundColor(headerBgColor);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(padding, padding, padding, padding);
            ExViewHolder viewHolder = new ExViewHolder();
            viewHolder.tvRow = tv;
            convertView.setTag(viewHolder);
        }

        if (items != null) {

            ExViewHolder holder = (ExViewHolder) convertView.getTag();
            ExpandableItem item = (ExpandableItem) getGroup(groupPosition);
            holder.tvRow.setText(item.headerText);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
