/*
 * Shows a list of Address objects as text rows with a right chevron. Each row is built once as a
 * TextView and reused through the ViewHolder kept in its tag. Data arrives only through setData,
 * and until then the list is empty.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldalio.common.Address;
import com.seldalio.seldalioShared.R;

import java.util.List;

public class SeldalioSharedAddressListAdapter extends BaseAdapter {
	List<Address> addList = null;
	LayoutInflater inflator;
	int textColor = 0;
	Context context = null;
	int padding = 0;
	
	public SeldalioSharedAddressListAdapter(Context context){
		
		inflator = LayoutInflater.from(context);
		this.context = context;
		textColor = context.getResources().getColor(R.color.SeldalioSecondaryColor);
		// Ten density-independent pixels are converted to pixels once, so 10 dp becomes 20 px at a
		// density of 2.0. The result pads all four sides of every row.
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
	}

	@Override
	public int getCount() {
		return addList == null ? 0 : addList.size();
	}

	@Override
	public Object getItem(int position) {
		return addList == null ? null : addList.get(position);
	}
	
	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A fresh row is built only when no recycled view is offered; for both fresh and reused
		// rows, the holder is then read back from the tag below.
		if ( convertView==null ){
			holder = new ViewHolder();
			TextView row = new TextView(context);
			row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.chevronrightwhite,0);
			row.setPadding(padding, padding, padding, padding);
			row.setTextColor(textColor);
			holder.tvAddRow = row;
			convertView = row;
			convertView.setTag(holder);
		}
		if ( addList != null ){
			holder = (ViewHolder) convertView.getTag();
			Address add = addList.get(pos);
			// Picks the richest label: a non-empty title uses the full HTML form, otherwise a
			// non-empty name uses the name HTML form, otherwise the plain toString text.
			if ( add.title != null && add.title.length() > 0 ){
				holder.tvAddRow.setText(Html.fromHtml(add.toHtmlString()));
			}else if ( add.name != null && add.name.length() > 0 ){
				holder.tvAddRow.setText(Html.fromHtml(add.toHtmlNameString()));
			}else{
				holder.tvAddRow.setText(add.toString());
			}
		}
		return convertView;
	}
	/**
	 * The given list is stored as is, not copied, and the list is asked to redraw.
	 */
	public void setData(List<Address> data){
		this.addList = data;
		notifyDataSetChanged();
	}
	
	static class ViewHolder{
		TextView tvAddRow;
	}

}
