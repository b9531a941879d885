/*
 * Shows favourite addresses from the FavAddress map, keyed by Integer, as rows with an icon, three
 * lines of HTML text and an edit/delete menu. The map's keys are copied into an array, so a list
 * position maps to keys[position], and getItemId returns that key. setSelectedItem records both
 * the current and the previous selection, and getView uses them to slide the menu in or out. Each
 * row is also a drop target that passes its position to the swap listener.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.DragEvent;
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
import com.seldalio.conf.FavAddress;
import com.seldalio.seldalioShared.SeldalioSharedFavAddressFragment;
import com.seldalio.seldalioShared.R;

import java.util.Map;

public class SeldalioSharedFavAddressAdapter extends BaseAdapter {
	
	private Map<Integer,Address> favAddList = null;
	LayoutInflater inflator;
	int selItemBgColor = 0;
	int textColor = 0;
	Context context = null;
	View.OnClickListener clickListener = null;
	SeldalioSharedFavAddressFragment.favSwapListener favSwapListener = null;
	/**
	 * A snapshot of the map's key order; it has to be rebuilt whenever the map changes, as
	 * refreshData does, or positions would point at old keys.
	 */
	Integer keys[];
	/**
	 * -1 means no row is selected. lastSelectedPosition holds the selection from before the latest
	 * setSelectedItem call, so that row's menu can animate closed.
	 */
	int selItemPosition = -1;
	int lastSelectedPosition = -1;
	int padding = 0;
	boolean applyPadding = false;
	public SeldalioSharedFavAddressAdapter(Context context, boolean applyPadding, View.OnClickListener listener, SeldalioSharedFavAddressFragment.favSwapListener swapListener ){
		inflator = LayoutInflater.from(context);
		selItemBgColor = context.getResources().getColor(R.color.list_selected_item_color);
		textColor = context.getResources().getColor(R.color.SeldalioSecondaryColor);
		favAddList = FavAddress.getInstance().getFavAddress();
		this.applyPadding = applyPadding;
		this.context = context;
		this.favSwapListener = swapListener;
		this.clickListener = listener;
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
		if (favAddList != null )
			keys = favAddList.keySet().toArray(new Integer[favAddList.size()]);
	}

	@Override
	public int getCount() {
		return favAddList == null ? 0 : favAddList.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions outside the range return null instead of indexing the keys array.
		if ( position < 0 ){
			return null;
		}else if (position >= getCount()){
			return null;
		}
		return favAddList.get(keys[position]);
	}
	
	public int getSelectedItemPosition(){
		return selItemPosition;
	}

	@Override
	public long getItemId(int position) {
		if ( position < 0 ){
			return 0;
		}else if (position >= getCount()){
			return 0;
		}
		// The id is the favourite's map key, not its position: with keys {5, 9}, position 1 gives
		// id 9.
		return keys[position];
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		// Each call inflates a new fav_row and ignores convertView.
		View row = inflator.inflate(R.layout.fav_row, null);
		final LinearLayout rowHolder = (LinearLayout) row.findViewById(R.id.rowHolder);
		TextView address = (TextView) row.findViewById(R.id.tvAddRow);
		address.setPadding(padding, padding, padding, padding);
		address.setTextColor(textColor);
		// Setting both limits fixes the text at three lines, so every row has the same height.
		address.setMaxLines(3);
		address.setMinLines(3);
		ImageView icon = (ImageView)row.findViewById(R.id.ivFavIcon);
        row.setTag("viewHolderTag");
		if ( favAddList != null && favAddList.size() > 0 ){
			Address add = favAddList.get(keys[pos]);
			if ( add != null ){
				address.setText(Html.fromHtml(add.toHtmlString()));
				icon.setBackground(context.getResources().getDrawable(add.isHome ? R.drawable.home : R.drawable.faveicon ));
			}
		}
		final LinearLayout rowMenu = (LinearLayout)row.findViewById(R.id.linFavButtonHolder);
		Button edit = (Button)row.findViewById(R.id.bFavEdit);
		Button delete = (Button)row.findViewById(R.id.bFavDelete);
		// Both buttons share the listener passed to the constructor.
		edit.setOnClickListener(clickListener);
		delete.setOnClickListener(clickListener);
		Animation leftOutAnimation =  AnimationUtils.loadAnimation(context, R.anim.right_out);
		leftOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The menu is hidden only after the slide-out finishes, so the animation stays
				// visible.
				rowMenu.setVisibility(View.GONE);
			}
		});
		// Example: selecting row 2 and then row 4 leaves selItemPosition at 4 and
		// lastSelectedPosition at 2, so row 4 slides its menu in and row 2 slides its menu out.
		final Animation rightEnterAnimation = AnimationUtils.loadAnimation(context, R.anim.right_enter);
		// if the item is currently selected, show the button menu
		if ( selItemPosition == pos ){
			rowHolder.setBackgroundColor(selItemBgColor);
			rowMenu.setVisibility(View.VISIBLE);
			rowMenu.startAnimation(rightEnterAnimation);
		}else{
			rowHolder.setBackgroundColor(Color.TRANSPARENT);
		}
		// if the item was selected before, close the menu with an animation
		if ( lastSelectedPosition == pos )
			rowMenu.startAnimation(leftOutAnimation);
		// Rows that are neither the current nor the previous selection keep the menu hidden, with
		// no animation.
		if ( selItemPosition != pos && lastSelectedPosition != pos )
			rowMenu.setVisibility(View.GONE);
		row.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                int action = event.getAction();
                switch (action) {
                // This case breaks to return true, which tells the framework this row wants the
                // later events of the drag.
                case DragEvent.ACTION_DRAG_STARTED:
                    // currently not used
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                	rowHolder.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColorDark));
                    return false;

                case DragEvent.ACTION_DRAG_EXITED:
                	rowHolder.setBackgroundColor(Color.TRANSPARENT);
                    break;

                case DragEvent.ACTION_DROP:
                    // dropped on this row, swap the favourites
                    favSwapListener.swapFavs(pos);
                    break;

                // Falls through to default and returns false.
                case DragEvent.ACTION_DRAG_ENDED:

                default:
                    return false;
                }
                return true;
            }
        });
		return row;
	}
	public void refreshData(){
		// Reads the map again and rebuilds the keys array before redrawing, so positions match the
		// new content.
		favAddList = FavAddress.getInstance().getFavAddress();
		if (favAddList != null )
			keys = favAddList.keySet().toArray(new Integer[favAddList.size()]);
		notifyDataSetChanged();
	}
	/**
	 * Passing the already selected position clears the selection to -1, so the call toggles. The
	 * rows only show the change on the next redraw.
	 */
	public void setSelectedItem(int position){
		lastSelectedPosition = selItemPosition;
		selItemPosition = (selItemPosition == position) ? -1: position;
	}
	static class ViewHolder{
		TextView tvFavAdd;
	}

}
