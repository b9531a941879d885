/*
 * A header bar that inflates the savecancel layout into itself and holds its back button and
 * subtitle text. Callers swap the button's icon between menu, back chevron, info and exit, hide
 * it, attach a click listener, or set the subtitle, whose size depends on its length.
 */
package com.seldalio.seldalioShared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SeldalioSharedSaveCancelView extends LinearLayout {
	ImageButton imageButtonBack;
	String subTitle = "";
	TextView textViewSubTitle = null;
	OnClickListener listener = null;
	/**
	 * Subtitles longer than this many characters use the medium text style instead of the large
	 * one.
	 */
	final int MAX_LEN = 15;

	public SeldalioSharedSaveCancelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		 LayoutInflater inflater = (LayoutInflater)context.getSystemService
				   (Context.LAYOUT_INFLATER_SERVICE);  
				    // With no inflater both child views stay null, and the methods that check for
				    // null then do nothing.
				    if (inflater != null) {  
				        View view = inflater.inflate(R.layout.savecancel, this);  
				        textViewSubTitle= (TextView)view.findViewById(R.id.textViewSubTitle);
						imageButtonBack = (ImageButton) view.findViewById(R.id.imageButtonBack);
				    }
		
	}

	public void DisplayBackWithHomeIcon(boolean top)
	{
		if (imageButtonBack != null) {
			// true shows the menu icon described as opening the drawer; false shows the back
			// chevron described as back.
			imageButtonBack.setImageResource(top ? R.drawable.ic_menu_white : R.drawable.chevronleftwhite);
			imageButtonBack.setContentDescription(getContext().getString(top ? R.string.drawer_open : R.string.back));
		}
	}

	public void DisplayBackWithInfoIcon()
	{
		if (imageButtonBack != null)
			imageButtonBack.setImageResource(R.drawable.info);
	}

	public void DisplayBackWithExitIcon()
	{
		imageButtonBack.setImageResource(R.drawable.ic_exit_white);
		imageButtonBack.setContentDescription(getContext().getString(R.string.drawer_close));
	}


	public void HideBack()
	{
		imageButtonBack.setVisibility(View.GONE);
	}
	
	public void SetClickListener(OnClickListener listiner)
	{
		this.listener = listiner;
		// A null listener leaves any listener already on the button in place.
		if (this.listener != null)
		{
			imageButtonBack.setOnClickListener(listener);
		}
	}
	
	public void SetSubTitle(String subTitle)
	{
		this.subTitle = subTitle;
		
		if (textViewSubTitle != null) {
			// For example a 16-character subtitle gets TextAppearance_Medium and a 15-character
			// one TextAppearance_Large.
			textViewSubTitle.setTextAppearance(getContext(),
					subTitle.length() > MAX_LEN ? android.R.style.TextAppearance_Medium :
							android.R.style.TextAppearance_Large);
			textViewSubTitle.setText(this.subTitle);
			// The colour is set after the appearance because setTextAppearance can replace the
			// text colour from the style.
			textViewSubTitle.setTextColor(getResources().getColor(R.color.actionbar_text_color));
		}

	}
	
	
}
