/*
 * Builds and shows a themed AlertDialog with one multi-line text field, an optional driver-notes
 * field and an optional set-home checkbox, and passes the entered text to a listener the caller
 * supplies. The caller constructs it, sets options (hint, notes, set-home, negative button,
 * premise warning, listener), then calls show(), which reads those flags once while building the
 * views. The OK button's click handler is replaced after the dialog appears. When the premise
 * check fails the dialog stays open; otherwise the trimmed text, notes, position and group
 * position go to handleClick and the dialog is dismissed. Cancel only dismisses, and the listener
 * is not told.
 */
package com.seldalio.seldalioShared;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SeldalioSharedEditDialog {
	/**
	 * 
	 * interface to convey when user taps OK/cancel
	 * with edited value
	 */
	interface EDDL // edit Dialog Done Listener
			{
	}

	interface EditDialogDoneListener extends EDDL {
		void OnEditDialogDone(int button, String text, String notesText, int fieldId, int groupId);
	}

	interface EditDialogDoneListener2 extends EDDL {
		/**
		 * Variant used when showSetHome is true; the extra flag is the checkbox state at the
		 * moment OK is tapped.
		 */
		void OnEditDialogDone(int button, String houseNo, String notesText, int fieldId, int groupId, boolean home);
	}

	Context context;
	AlertDialog ad;
	String title, msg;
	/**
	 * Passed back unchanged as fieldId and groupId so the caller can tell which item was edited;
	 * groupPosition stays -1 unless the five-argument constructor is used.
	 */
	int position;
	int groupPosition;
	String hintText;
	String defVal;

	String notes;

	final int MAX_LENGTH = 200;
	/**
	 * Caps both text fields at 255 characters through InputFilter.LengthFilter, which drops typed
	 * or pasted characters beyond the limit.
	 */
	final int DRIVER_NOTES_MAX_LEN = 255;

	boolean _showNotesFields;
	boolean showSetHome;
	boolean setHomeStateChecked;
	boolean showNegativeButton;
	boolean isMandatory;
	/**
	 * Set only by warnIfPremiseWrong; when true, OK requires isPremiseValid to accept the main
	 * field's text.
	 */
	private boolean warnPremiseWrong;

	LayoutInflater inflator;

	EDDL listener;

	EditText editHouseNoFriendlyName;

	EditText editDriverNotes;
	TextView tvHouseNoFriendlyName, tvDriverNotes;
	TextView tvSetHome;
	/**
	 * These views are created inside show(); chkSetHome exists only if showSetHome was true at
	 * that time, and handleClick relies on that.
	 */
	CheckBox chkSetHome;

	/**
	 * Defaults are no notes field, no set-home checkbox, Cancel shown and no premise check; defVal
	 * and notes start empty so show() leaves both fields blank.
	 */
	public SeldalioSharedEditDialog(Context context, String title, String msg, int position) {
		hintText = null;
		groupPosition = -1;
		_showNotesFields = false;
		showSetHome = false;
		setHomeStateChecked = false;
		showNegativeButton = true;
		isMandatory = false;
		warnPremiseWrong = false;

		this.context = context;
		this.title = title;
		this.msg = msg;
		this.position = position;
		defVal = notes = "";
		inflator = LayoutInflater.from(context);
	}

	/**
	 * Same defaults as the four-argument form, but keeps groupPosition for the listener callback.
	 */
	public SeldalioSharedEditDialog(Context context, String title, String msg, int position, int groupPosition) {
		hintText = null;
		this.groupPosition = -1;
		_showNotesFields = false;
		showSetHome = false;
		setHomeStateChecked = false;
		showNegativeButton = true;
		isMandatory = false;
		warnPremiseWrong = false;

		this.context = context;
		this.title = title;
		this.msg = msg;
		this.position = position;

		this.groupPosition = groupPosition;
		defVal = notes = "";
		inflator = LayoutInflater.from(context);
	}

	public SeldalioSharedEditDialog(Context context, String title,
			String msg,
			int position,
			String defVal) {
		hintText = null;
		groupPosition = -1;
		_showNotesFields = false;
		showSetHome = false;
		setHomeStateChecked = false;
		showNegativeButton = true;
		isMandatory = false;
		warnPremiseWrong = false;

		this.context = context;
		this.title = title;
		this.msg = msg;
		this.position = position;
		this.defVal = defVal;
		notes = "";
		inflator = LayoutInflater.from(context);
	}

	public SeldalioSharedEditDialog(Context context, String title,
			String msg,
			int position,
			String defVal,
			String notes) {
		hintText = null;
		groupPosition = -1;
		_showNotesFields = false;
		showSetHome = false;
		setHomeStateChecked = false;
		showNegativeButton = true;
		isMandatory = false;
		warnPremiseWrong = false;

		this.context = context;
		this.title = title;
		this.msg = msg;
		this.position = position;
		this.defVal = defVal;
		this.notes = notes;
		inflator = LayoutInflater.from(context);
	}

	/**
	 * The listener interface is picked from showSetHome, so the listener must implement the
	 * matching interface or the cast throws ClassCastException; with no listener the result is
	 * dropped.
	 */
	public void handleClick(int button, String text, String notesText) {
		if (listener != null) {
			if (showSetHome) {
				((EditDialogDoneListener2) listener).OnEditDialogDone(button, text,
						notesText,
						position,
						groupPosition,
						chkSetHome.isChecked());
			} else
				((EditDialogDoneListener) listener).OnEditDialogDone(button, text,
						notesText,
						position,
						groupPosition);
		}
	}

	/**
	 * The listener is read at click time, not in show(), so it must be set before OK is tapped.
	 */
	public void setClickListener(EDDL listener) {
		this.listener = listener;
	}

	public void setHintText(String text) {
		hintText = text;
	}

	public void showNotesFields(boolean showNotes) {
		_showNotesFields = showNotes;
	}

	/**
	 * Must be set before show(): show() creates the checkbox only when this is true, while
	 * handleClick reads the flag again at click time.
	 */
	public void showSetHome(boolean val) {
		showSetHome = val;
	}

	public void setSetHomeState(boolean state) {
		setHomeStateChecked = state;
	}

	public void setNegativeButton(boolean show) {
		showNegativeButton = show;
	}

	public void warnIfPremiseWrong() {
		warnPremiseWrong = true;
	}

	private void warnPremiseWrong(final View view) {
		try {
			Toast toast = Toast.makeText(context, R.string.invalid_address, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
			// Shakes the view horizontally through the listed pixel offsets, shrinking from 25
			// down to 6 and back to 0, all within 100 ms.
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
					view,
					"translationX",
					0,
					25,
					-25,
					25,
					-25,
					15,
					-15,
					6,
					-6,
					0).setDuration(100);
			objectAnimator.start();

			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 100 ms alongside the toast and shake.
			v.vibrate(100);
		} catch (Exception e) {
		}
	}

	/**
	 * Accepts any text containing at least one ASCII letter or digit: "12" and "Flat B" pass,
	 * while "" and "--" fail. matches() must cover the whole string, hence the leading and
	 * trailing .*.
	 */
	private boolean isPremiseValid(final String premise) {
		return premise.matches(".*[a-zA-Z0-9]+.*");
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * Builds the view tree from the current option flags, so every setter must be called first;
	 * each call creates a new dialog and new views and replaces the references held in the fields.
	 */
	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
				R.style.SeldalioAppCompat_AlertDialog));

		// Back presses and outside touches do not close it; only the buttons do.
		builder.setCancelable(false);

		LinearLayout layout = new LinearLayout(context);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		layout.setLayoutParams(params);
		int dp = 300; // DIP
		// Converts 300 dp to pixels for the screen density, e.g. 600 px at density 2.0, giving the
		// dialog a minimum width.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp,
				context.getResources().getDisplayMetrics());
		layout.setMinimumWidth(px);

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));
		// 5 dp of padding, e.g. 10 px at density 2.0.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				5,
				context.getResources().getDisplayMetrics());
		layout.setPadding(pad, pad, pad, pad);

		// When the notes fields are shown, the title is drawn below instead, as a left-aligned
		// label above the main field; otherwise it is a centered heading.
		if (title != null && _showNotesFields == false) {
			TextView tvTitle = new TextView(context);
			tvTitle.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			tvTitle.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			tvTitle.setText(title);
			tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			tvTitle.setTextColor(context.getResources().getColor(R.color.SeldalioSecondaryColor));
			tvTitle.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));

			layout.addView(tvTitle);
		}

		if (msg != null && msg.length() > 0) {
			TextView tvMessage = new TextView(context);
			tvMessage.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			tvMessage.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			tvMessage.setText(msg);
			tvMessage.setTextColor(context.getResources().getColor(R.color.SeldalioSecondaryColor));
			tvMessage.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));

			layout.addView(tvMessage);
		}

		if (title != null && _showNotesFields == true) {
			// tvHouseNoFriendlyName
			tvHouseNoFriendlyName = new TextView(context);
			tvHouseNoFriendlyName.setTextAppearance(context,
					android.R.style.TextAppearance_Medium);
			tvHouseNoFriendlyName.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			tvHouseNoFriendlyName.setText(title);
			tvHouseNoFriendlyName
					.setTextColor(context.getResources().getColor(R.color.SeldalioSecondaryColor));
			tvHouseNoFriendlyName
					.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));

			layout.addView(tvHouseNoFriendlyName);
		}

		// The main field always appears; its text is what OK reports as text or houseNo.
		editHouseNoFriendlyName = new EditText(new ContextThemeWrapper(context,
				R.style.SeldalioAppCompat_EditText));
		editHouseNoFriendlyName.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		editHouseNoFriendlyName
				.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(DRIVER_NOTES_MAX_LEN);
		editHouseNoFriendlyName.setFilters(fArray);
		editHouseNoFriendlyName.setLines(3);
		editHouseNoFriendlyName.setGravity(Gravity.BOTTOM);
		if (this.notes == "bookJobDriverNotes")
			editHouseNoFriendlyName.setGravity(Gravity.TOP | Gravity.LEFT);
		if (hintText != null && hintText.length() > 0) {
			editHouseNoFriendlyName.setHintTextColor(context.getResources()
					.getColor(R.color.SeldalioHintColor));
			editHouseNoFriendlyName.setHint(hintText);
		}
		// Puts the cursor after the default text, e.g. at index 8 for an 8-character defVal, so
		// typing appends to it.
		if (defVal != null && defVal.length() > 0) {
			editHouseNoFriendlyName.setText(defVal);
			editHouseNoFriendlyName.setSelection(defVal.length());
		}

		layout.addView(editHouseNoFriendlyName);

		if (showSetHome) {
			chkSetHome = new CheckBox(context);
			chkSetHome.setChecked(setHomeStateChecked);
			chkSetHome.setButtonDrawable(R.drawable.toggle_right);
			chkSetHome.setPadding(10, 10, 10, 10);

			tvSetHome = new TextView(context);
			tvSetHome.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			LinearLayout llSetHome = new LinearLayout(context);
			llSetHome.setOrientation(LinearLayout.HORIZONTAL);
			llSetHome.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));

			tvSetHome.setText(context.getString(R.string.home_address) + "?");
			tvSetHome.setTextColor(context.getResources().getColor(R.color.SeldalioSecondaryColor));
			tvSetHome
					.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));

			llSetHome.addView(tvSetHome);
			llSetHome.addView(chkSetHome);
			layout.addView(llSetHome);
		}
		if (_showNotesFields) {
			tvDriverNotes = new TextView(context);
			tvDriverNotes.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			tvDriverNotes.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			tvDriverNotes.setText(context.getString(R.string.driver_notes) + "?");
			tvDriverNotes
					.setTextColor(context.getResources().getColor(R.color.SeldalioSecondaryColor));
			tvDriverNotes
					.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));

			layout.addView(tvDriverNotes);

			editDriverNotes = new EditText(new ContextThemeWrapper(context,
					R.style.SeldalioAppCompat_EditText));
			editDriverNotes.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			editDriverNotes.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(DRIVER_NOTES_MAX_LEN);
			editDriverNotes.setFilters(filterArray);
			editDriverNotes.setLines(2);
			editDriverNotes.setGravity(Gravity.TOP | Gravity.LEFT);
			// Unlike the main field, this applies an empty but non-null hint too; both fields
			// share the same hint text.
			if (hintText != null) {
				editDriverNotes.setHintTextColor(context.getResources()
						.getColor(R.color.SeldalioHintColor));
				editDriverNotes.setHint(hintText);
			}

			if (notes != null && notes.length() > 0) {
				editDriverNotes.setText(notes);
			}
			layout.addView(editDriverNotes);
		}// _showNotesFields
		builder.setView(layout);
		// The handlers are empty because the buttons only need a listener to appear. Their real
		// click behavior is installed in onShow, since AlertDialog's default handler would dismiss
		// before validation could run.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		if (showNegativeButton) {
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		// ad must exist before the focus and show listeners below are attached, because both refer
		// to it.
		ad = builder.create();

		editHouseNoFriendlyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					// Keeps the keyboard open and pans the window so the field stays visible above
					// it.
					ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
							| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		ad.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The buttons exist only once the dialog is shown, so styling and click
				// replacement happen here.
				Button positive = ad.getButton(AlertDialog.BUTTON_POSITIVE);
				positive.setTextColor(context.getResources().getColor(R.color.SeldalioSecondaryColor));
				positive.setBackgroundColor(context.getResources()
						.getColor(R.color.SeldalioPrimaryColor));
				positive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The text is trimmed, so "  12 " is validated and reported as "12".
						String houseNo = editHouseNoFriendlyName.getText().toString().trim();
						if (houseNo.length() == 0 && isMandatory)
							return;
						String driverNotes = "";
						// editDriverNotes exists only when the notes fields were built, so it is
						// read only under the same flag.
						if (_showNotesFields)
							driverNotes = editDriverNotes.getText().toString().trim();
						if (notes == "bookJobDriverNotes")
							driverNotes = notes;

						boolean dismissDlg = true;

						// On failure the dialog stays open and the listener is not called, so the
						// user can correct the text.
						if (warnPremiseWrong) {
							if (!isPremiseValid(houseNo)) {
								warnPremiseWrong(editHouseNoFriendlyName);
								dismissDlg = false;
							}
						}
						if (dismissDlg) {
							// The listener runs before the dialog is dismissed.
							handleClick(DialogInterface.BUTTON_POSITIVE, houseNo, driverNotes);
							ad.dismiss();
						}
					}
				});

				// This is null when setNegativeButton(false) was called before show().
				Button negative = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
				if (negative != null) {
					negative.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Closes the dialog without calling handleClick.
							ad.dismiss();
						}
					});
					negative.setTextColor(context.getResources()
							.getColor(R.color.SeldalioSecondaryColor));
					negative.setBackgroundColor(context.getResources()
							.getColor(R.color.SeldalioPrimaryColor));
				}
			}
		});
		ad.show();
	}// show
}
