/*
 * Edits the trip buddy: a phone number, a display name and two toggles for texting the buddy on
 * arrival and on completion. Values are loaded from the shared Settings in onCreate and written
 * back, then persisted with DefaultSettings.update(), only when OK is pressed; Cancel finishes
 * without saving. The phone field is checked as the user types and matched to a contacts name, and
 * a contact picker can fill both name and number. The header back button shows the buddy help text
 * as an HTML alert.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.utils.LOG;

public class SeldalioSharedBuddyActivity extends FragmentActivity implements View.OnClickListener {
	
	Button buttonOk, buttonCancel, buddySearchButton;
	CheckBox buddyArriveSwitch,buddyCompleteSwitch;
	EditText editBuddyPhoneNumber;
	TextView buddyName, textViewBuddyDetailsTitle, tvBuddyTOA, tvBuddyTOC;
	SeldalioSharedSaveCancelView viewSaveCancel;

	Settings settings;

	final int REQ_CONTACT_PHONE = 3;
	
	/**
	 * Whole-string match: any number of leading '+' then only digits and spaces, so "+44 20 1234"
	 * passes and "020-1234" fails.
	 */
	final String phone_pattern = "^[+]*[ 0-9]+";

	TextWatcher buddyPhoneTextWatcher = new TextWatcher() {
		// textview value has changed.
		public void afterTextChanged(Editable s) {
			boolean nameFound = false;
			String value = s.toString().trim();
			if(value.length() == 0){
				buddyName.setText("");
			}else if(!value.matches(phone_pattern)){
				editBuddyPhoneNumber.setError(getString(R.string.invalid_user_phone));
			}else {
				String name = SeldalioSharedApplication.getInstance().getContactListName(value);
				if (name != null) {
					nameFound = true;
					buddyName.setVisibility(View.VISIBLE);
				}
				buddyName.setText(nameFound ? name : "");
			}
		}

		// Clears any earlier error on each edit, so only the latest text decides whether the error
		// shows.
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			editBuddyPhoneNumber.setError(null);
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddy_fragment);

		settings = DefaultSettings.getInstance().getSettings();		
		buttonOk = (Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(this);
		buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);
		buddySearchButton = (Button)findViewById(R.id.buddySearchButton);
		buddySearchButton.setOnClickListener(this);

		editBuddyPhoneNumber = (EditText)findViewById(R.id.phoneNumberField);
		buddyName = (TextView)findViewById(R.id.buddyName);

		editBuddyPhoneNumber.addTextChangedListener(buddyPhoneTextWatcher);

		textViewBuddyDetailsTitle = (TextView)findViewById(R.id.textViewBuddyDetailsTitle);
		tvBuddyTOA = (TextView) findViewById(R.id.textViewBuddyTextOnArrive);
		tvBuddyTOC = (TextView) findViewById(R.id.textViewBuddyTextOnComplete);

		buddyArriveSwitch = (CheckBox) findViewById(R.id.arriveSwitch);
		buddyCompleteSwitch = (CheckBox) findViewById(R.id.completeSwitch);

		viewSaveCancel = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelBuddy);
		viewSaveCancel.SetSubTitle(getString(R.string.buddy_details));
		viewSaveCancel.DisplayBackWithInfoIcon();
		try { viewSaveCancel.setVisibility(View.VISIBLE); } catch (Exception e) {}
		viewSaveCancel.SetClickListener(this);

		if (!SeldalioSharedApplication.getInstance().buddyArriveText())
			findViewById(R.id.linLayoutToa).setVisibility(View.GONE);
		else
			setBuddyArriveTextOnOff();

		if (!SeldalioSharedApplication.getInstance().buddyCompleteText())
			findViewById(R.id.linLayoutToc).setVisibility(View.GONE);
		else 
			setBuddyCompleteTextOnOff();

		setBuddyNameAndPhone();

		textViewBuddyDetailsTitle.setVisibility(View.GONE);
		tvBuddyTOA.setText(R.string.buddy_arrive_text);
		tvBuddyTOC.setText(R.string.buddy_complete_text);
	}
	
	private void setBuddyNameAndPhone() {
		setBuddyNameAndPhone(settings.buddyName, settings.buddy_phone);
	}

	/**
	 * The phone is set after the name and fires the text watcher, so for a valid number the shown
	 * name is replaced by the contacts lookup result, or blanked when there is no match.
	 */
	private void setBuddyNameAndPhone(String name, String phone) {
		if (name != null && name.length() != 0) {
			buddyName.setVisibility(View.VISIBLE);
			buddyName.setText(name);
		} else 
			buddyName.setVisibility(View.INVISIBLE);
		if (phone != null && phone.trim().length()>0) {
			phone = formatPhone(phone);
			editBuddyPhoneNumber.setText(phone);
		} else
			editBuddyPhoneNumber.setText("");
	}

	/**
	 * For example "+44 (0)20-1234" contains "(0" after index 0, so "(0" and ")" are dropped,
	 * giving "+44 20-1234", and the hyphen is then removed, giving "+44 201234". A leading "(0",
	 * as in "(020) 1234", keeps the 0 and gives "020 1234".
	 */
	private String formatPhone(String phone) {
		if (phone.contains("(") && phone.contains(")")) {
			if (phone.indexOf("(0") > 0)
				phone = phone.replace("(0","").replace(")","");
			else
				phone = phone.replace("(","").replace(")","");
		}
		
		// Also removes a single unmatched parenthesis that the branch above does not handle.
		phone = phone.replace("(","").replace(")","");
		return phone.replace("-","");
	}
	
	private void setBuddyArriveTextOnOff() {
		buddyArriveSwitch.setChecked(DefaultSettings.getInstance().getSettings().buddyArriveText);
	}
	
	private void setBuddyCompleteTextOnOff() {
		buddyCompleteSwitch.setChecked(DefaultSettings.getInstance().getSettings().buddyCompleteText);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.imageButtonBack) {
			showBuddyInfo();
		} else if (id == R.id.buttonCancel) {
			finish();
		} else if( id == R.id.buttonOk) {
			updateBuddyTextOption();
			finish();
		} else if(id == R.id.buddySearchButton) {
			showContactList();
		}
	}

	private void showContactList() {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI); 
		contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(contactPickerIntent, REQ_CONTACT_PHONE);
	}

	/**
	 * The name saved is whatever the name view shows, which may come from the contacts lookup; an
	 * empty phone clears both name and number. Both toggles are saved in every case, even when
	 * their rows are hidden.
	 */
	private void updateBuddyTextOption() {
		String phone = editBuddyPhoneNumber.getText().toString().trim();
		if (phone != null && phone.length()>0) {
			settings.buddy_phone = phone;
			settings.buddyName = buddyName.getText().toString();
		} else {
			settings.buddy_phone = "";
			settings.buddyName = "";
		}
		settings.buddyArriveText = buddyArriveSwitch.isChecked();
		settings.buddyCompleteText = buddyCompleteSwitch.isChecked();
		DefaultSettings.getInstance().update();
	}
	
	/**
	 * The help text is HTML, so ShowHtmlText is set between instance() and show().
	 */
	private void showBuddyInfo() {
		SeldalioSharedAlertDialogFragment	alertDialog = SeldalioSharedAlertDialogFragment.instance(0, SeldalioSharedApplication.getInstance().getBuddyInfoTextHtml(), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
		alertDialog.ShowHtmlText();
		alertDialog.show(getSupportFragmentManager(), null);
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Only a successful pick from this activity's contact request is handled; a cancelled pick
		// leaves the fields unchanged.
		if (reqCode == REQ_CONTACT_PHONE && resultCode == RESULT_OK && data != null) { 
			Cursor c = null;
			try { 
				Uri uri = data.getData();  
				// Asks the picked URI for the display name and number columns in that order,
				// matching getString(0) and getString(1) below; only the first row is used.
				c = getContentResolver().query(uri, new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
                                                                 android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null); 
				if (c != null && c.moveToFirst()) {
					setBuddyNameAndPhone(c.getString(0), c.getString(1));
  				} 
			} catch (Exception e) { 
				LOG.i("BOOKER", "Error in selected phone " + e.getMessage()); 
			} 
			finally {  
				if (c != null)  
					c.close(); 
			} 
		}
	}
}
