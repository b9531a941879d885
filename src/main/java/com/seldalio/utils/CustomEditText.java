/*
 * A material text input field with no added behaviour, created only from layout XML through the
 * attribute constructor.
 */
package com.seldalio.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

public class CustomEditText extends TextInputEditText {

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
