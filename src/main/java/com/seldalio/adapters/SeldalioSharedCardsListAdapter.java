/*
 * Lists the credit cards held in the shared settings, one horizontal row per card. Each row shows
 * the card's display text, an optional delete button, and a visible border when its pan matches
 * the selected card's pan. Deleting a card removes it from the settings list, saves the settings
 * through update and redraws the list.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.seldalioShared.R;

import java.util.List;

public class SeldalioSharedCardsListAdapter extends BaseAdapter {
	int textColor = 0;
	boolean canRemove = false;
	Context context = null;
	List<CreditCard> cards;
	CreditCard selectedCard = null;
	
	public SeldalioSharedCardsListAdapter( Context context,boolean canRemove, CreditCard selectedCard ){
		this.context = context;
		this.canRemove = canRemove;
		this.selectedCard = selectedCard;
		this.textColor = context.getResources().getColor(R.color.SeldalioSecondaryColor);
		// The card list is read from the settings once, here; counts and rows come from this
		// reference on every redraw.
		cards = DefaultSettings.getInstance().getSettings().cards;
		
	}
	@Override
	public int getCount() {
		return cards == null ? 0 : cards.size();
	}

	@Override
	public Object getItem(int position) {
		return cards == null ? null : cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is built on every call instead of reusing convertView, so each delete listener
		// captures its own position.
		LinearLayout row = new LinearLayout(context);
		row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// Two dp in pixels, shared by the row, the text and the button padding.
		int sPadding = padPixel(2);
		row.setPadding(sPadding, sPadding, sPadding, sPadding);
		
		// add card text
		TextView cardStr = new TextView(context);
		// A width weight of 1.0 lets the text fill whatever space the wrap-content delete button
		// leaves.
		cardStr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		cardStr.setPadding(sPadding, sPadding, sPadding, sPadding);
		cardStr.setTextColor(textColor);
		row.addView(cardStr);
		
		// credit card data
		final CreditCard c = (CreditCard) getItem(position);
		cardStr.setText(c.getDisplayString(true,false));
		
		// add remove button
		if ( canRemove ){
			Button removeButton = new Button(context);
			// Keeping the button unfocusable lets the list row itself still receive item clicks.
			removeButton.setFocusable(false);
			removeButton.setText(context.getResources().getString(R.string.delete));
			removeButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			removeButton.setBackground(context.getResources().getDrawable(R.drawable.element_border));
			removeButton.setPadding(sPadding, sPadding, sPadding, sPadding);
			removeButton.setTextColor(textColor);
			row.addView(removeButton);
			
			removeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					removeCardAndRefresh(position);
				}
			});
		}
		
		boolean isSel = false;
		// Pans are compared ignoring case. With no selected card, every row gets the invisible
		// border.
		if ( selectedCard != null && c.pan.equalsIgnoreCase(selectedCard.pan) ){
			isSel = true;
		}
		row.setBackground(context.getResources().getDrawable(isSel ? R.drawable.element_border : R.drawable.element_border_invis));
		return row;
	}
	
	private void removeCardAndRefresh(int pos){
			// Removes by position, calls update() to save the change, then notifyDataSetChanged so
			// the count and rows are read again.
			DefaultSettings.getInstance().getSettings().cards.remove(pos);
			DefaultSettings.getInstance().update();
			notifyDataSetChanged();
	}
	/**
	 * Converts dp to pixels using the display density, so 2 dp at density 3.0 gives 6 px; the int
	 * cast drops any fraction.
	 */
	private int padPixel(int pad){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pad, context.getResources().getDisplayMetrics());
	}
}
