package com.seldalio.seldalioShared;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.seldalio.utils.LOG;

/**
 * Edits driver notes, ring back or text back, and the buddy phone with its arrival and completion
 * texts. All values go back with RESULT_FIRST_USER. The launching intent must carry extras.
 * INPUT_MODE 0 shows ring back and text back, 1 hides the buddy section, and 2 hides the driver
 * notes.
 */
public class SeldalioSharedAdvSettingsActivity extends Activity implements
		View.OnClickListener {
	EditText editDriverNotes;
	String driverNotes = "";
	EditText editBuddyPhone;
	TextView tvBuddyName;
	String buddyPhone = "";
	
	//Booleans of variables for the checkstate of toggle buttons
	boolean canContactBuddy;
	// these are only used in input mode 0
	boolean ringBackSupported;
	boolean textBackSupported;
	ToggleButton toggleRingBack, toggleTextBack, toggleBuddyArrText, toggleBuddyCompText;
	// Initial check state as passed in by the caller
	boolean ringBack = false;
	boolean textBack = false;
	
	Button bShowContactList;
	SeldalioSharedSaveCancelView viewSaveCancelAdvSettings;
	
	final int REQ_CONTACT_PHONE = 33;
	/**
	 * The whole text must be optional leading plus signs, then only spaces and digits. "+44 1234
	 * 567" matches, but "0123-456" does not.
	 */
	String phone_pattern = "^[+]*[ 0-9]+";
	
	TextWatcher buddyPhoneTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			//This function should check if phone is only then it should search contacts
			String phone = s.toString().trim();
			// An empty field clears the name without flagging an error.
			if(phone.length() == 0) {
				tvBuddyName.setText("");
				return;
			}
			//If phone is valid then search in phone book
			if(phone.matches(phone_pattern)) {
				String name = SeldalioSharedApplication.getInstance().getContactListName(phone);
				tvBuddyName.setText(name != null ? name : "");
			}
			else {
				editBuddyPhone.setError(getString(R.string.invalid_user_phone));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Clears the previous error so only the latest text can set one.
			editBuddyPhone.setError(null);
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	};
	
	@Override
	public void onBackPressed() {
		setDataAndReturn();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.imageButtonBack) {
			setDataAndReturn();
		}
		else if(id == R.id.buttonAdvSettingShowContactList) {
			showContactList();
		}
		//If user has clicked the ring back, uncheck the textback if its on
		else if (id == R.id.toggleButtonBookRingBack){
			// Ring back and text back are mutually exclusive. Either toggle is null when its row
			// is hidden.
			if (toggleTextBack != null) {
				if (toggleTextBack.isChecked()) {
					toggleTextBack.setChecked(false);
				}
			}
		}
		//If user has clicked textback, uncheck the ringback if its on
		else if (id == R.id.ToggleButtonBookTextBack){
			if (toggleRingBack != null) {
				if (toggleRingBack.isChecked()) {
					toggleRingBack.setChecked(false);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick leaves the buddy fields unchanged.
		if(requestCode == REQ_CONTACT_PHONE && resultCode == Activity.RESULT_OK) {
			if(data != null) {
				Cursor cursor = null;
				try {
					Uri result = data.getData();
					
	            	String[] projection = new String[] {
	            	        ContactsContract.Contacts.DISPLAY_NAME,
	            	        ContactsContract.Contacts.Data.DATA1 };
	            	cursor = getContentResolver().query(result, projection, null, null, null);
	            	//If we have valid mobile with this list then populate the fields
	            	if(cursor != null && cursor.moveToFirst()) {
	            		// Indexes follow the projection order: 0 is the display name and 1 is
	            		// DATA1.
	            		int nameIdx = 0, phoneIdx = 1;
	            		String name = cursor.getString(nameIdx);
	            		String phone = cursor.getString(phoneIdx);
	            		setBuddyPhone(phone,name);
	            	}
				}
				catch(Exception e) {
					// Any failure while reading the pick is logged, and the fields keep their
					// values.
					LOG.i("BOOKER", "Error in selected phone " + e.getMessage());
				}
				finally {
					if(cursor != null) {
						cursor.close();
					}
				}
			}
		}
	}
	
	//Show contact list for selecting user's name and phone numbers
	private void showContactList () {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// The phone content type makes the picker return a phone entry, whose DATA1 is the number.
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(intent, REQ_CONTACT_PHONE);
	}
	
	//Set buddy phone number and name in the fields
	private void setBuddyPhone(String phone,String name) {
		if(phone != null) {
		//Strip brackets and dashes from the phone, dropping a bracketed leading zero
			editBuddyPhone.setText(formatPhone(phone));
			if(name != null) {
				tvBuddyName.setText(name);
			}
		}
	}
	
	//Formatting can be optimized
	private String formatPhone(String phone) {
		// "+44 (0)20 1234-5678" becomes "+44 20 12345678". A leading "(020) 1234-5678" has "(0" at
		// index 0, so the zero is kept and it becomes "020 12345678".
		if(phone.contains("(") && phone.contains(")")) {
    		if(phone.indexOf("(0") > 0) {
    			phone = phone.replace("(0", "").replace(")","");
    		}
    		else {
    			phone = phone.replace("(", "").replace(")","");
    		}
    	}
    	// This runs in every case, so unpaired brackets and any dashes are removed too.
    	phone = phone.replace("(", "").replace(")","").replace("-","");
		return phone;
	}

	
	private void setDataAndReturn() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("DR_NOTE", editDriverNotes.getText().toString());
		
		// only in input mode 0
		if (ringBackSupported && getIntent().getExtras().getInt("INPUT_MODE", 0) == 0)
			returnIntent.putExtra("RING_BK", toggleRingBack.isChecked());
		if (textBackSupported && getIntent().getExtras().getInt("INPUT_MODE", 0) == 0)
			returnIntent.putExtra("TEXT_BK", toggleTextBack.isChecked());
		
		// In mode 1, or with no buddy texts allowed, editBuddyPhone and the toggles stay null, so
		// the checks below leave those extras out.
		if(canContactBuddy) {
			if(editBuddyPhone != null) {
				returnIntent.putExtra("BUDDY_PHONE",editBuddyPhone.getText().toString());
			}
			//Save the buddy option only if above has been set.
			if(toggleBuddyArrText != null) {
				returnIntent.putExtra("BUDDY_ARR_TEXT",toggleBuddyArrText.isChecked());
			}
			if(toggleBuddyCompText != null) {
				returnIntent.putExtra("BUDDY_COMP_TEXT",toggleBuddyCompText.isChecked());
			}
		}
		setResult(Activity.RESULT_FIRST_USER, returnIntent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advsetting);
		viewSaveCancelAdvSettings = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelAdvSettings);
		viewSaveCancelAdvSettings.SetSubTitle(getString(R.string.adv_settings));
		viewSaveCancelAdvSettings.SetClickListener(this);
		
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		ringBackSupported = app.isRingBackSupported();
		textBackSupported = app.isTextBackSupported();
		canContactBuddy = app.canContactBuddy();
		
		if(ringBackSupported && getIntent().getExtras().getInt("INPUT_MODE", 0) == 0) {
			toggleRingBack = (ToggleButton)findViewById(R.id.toggleButtonBookRingBack);
			toggleRingBack.setOnClickListener(this);
			// Defaults to false when the caller passes no RING_BK.
			ringBack = getIntent().getBooleanExtra("RING_BK", ringBack);
			toggleRingBack.setChecked(ringBack);
		}
		else
			findViewById(R.id.linLayoutAdvSettingRingBack).setVisibility(View.GONE);
		
		if(textBackSupported && getIntent().getExtras().getInt("INPUT_MODE", 0) == 0) {
			toggleTextBack = (ToggleButton)findViewById(R.id.ToggleButtonBookTextBack);
			toggleTextBack.setOnClickListener(this);
			textBack = getIntent().getBooleanExtra("TEXT_BK", textBack);
			toggleTextBack.setChecked(textBack);
		}
		else
			findViewById(R.id.linLayoutAdvSettingTextBack).setVisibility(View.GONE);
        
		editDriverNotes = (EditText) findViewById(R.id.editBookDriverNotes);
		// in input mode 2 the driver notes are hidden
		if(getIntent().getExtras().getInt("INPUT_MODE", 0) == 2){
			editDriverNotes.setVisibility(View.GONE);
		}
		// In mode 2 the hidden field still holds the passed note, so the note is returned
		// unchanged.
		driverNotes = getIntent().getStringExtra("DR_NOTE");
		if (driverNotes != null)
			editDriverNotes.append(driverNotes);
	
		//Check if we are allowed to change buddy phone number, if not then hide the
		//entire below.
		//Set the name and number of buddy person
		if((canContactBuddy) && getIntent().getExtras().getInt("INPUT_MODE", 0) != 1) {
			//Check the notify user settings which can arrival text and complete text and show
			//only those fields
			boolean isBuddyArrTextAllowed = SeldalioSharedApplication.getInstance().buddyArriveText();
			boolean isBuddyCompTextAllowed = SeldalioSharedApplication.getInstance().buddyCompleteText();
			if(!isBuddyArrTextAllowed && !isBuddyCompTextAllowed) {
				//Remove the entire linear layout as no options are configured for buddy
				findViewById(R.id.linLayoutAdvSettingBuddyPhone).setVisibility(View.GONE);
			}
			else {
				//Setup the buddy phone field and contact list button
				editBuddyPhone = (EditText)findViewById(R.id.editTextAdvSettingBuddyPhone);
				editBuddyPhone.addTextChangedListener(buddyPhoneTextWatcher);
				
				bShowContactList = (Button)findViewById(R.id.buttonAdvSettingShowContactList );
				bShowContactList.setOnClickListener(this);
				tvBuddyName = (TextView)findViewById(R.id.textViewAdvSettingBuddyName);
				
				//Now if the arrival text is not allowed hide that option otherwise show as toggle button
				if(!isBuddyArrTextAllowed) {
					findViewById(R.id.linLayoutAdvSettingBuddyArriveText).setVisibility(View.GONE);
					findViewById(R.id.viewAdvSettingBuddyArriveText).setVisibility(View.GONE);
				}
				else {
					toggleBuddyArrText = (ToggleButton)findViewById(R.id.toggleButtonAdvSettingBuddyArriveText);
					toggleBuddyArrText.setChecked(getIntent().getBooleanExtra("BUDDY_ARR_TEXT", false));
				}
				
				if(!isBuddyCompTextAllowed) {
					findViewById(R.id.linLayoutAdvSettingBuddyCompleteText).setVisibility(View.GONE);
				}
				else {
					toggleBuddyCompText = (ToggleButton)findViewById(R.id.toggleButtonAdvSettingBuddyCompleteText);
					toggleBuddyCompText.setChecked(getIntent().getBooleanExtra("BUDDY_COMP_TEXT", false));
				}
				
				buddyPhone = getIntent().getStringExtra("BUDDY_PHONE");
				
				String name = null;
				// setText fires the watcher, which looks the name up again. The passed phone also
				// goes through formatPhone before display.
				if(buddyPhone != null) {
					name = SeldalioSharedApplication.getInstance().getContactListName(buddyPhone);
					this.setBuddyPhone(buddyPhone, name);
				}
			}
		}
		else{
			//hide the buddy linear layout in any case.
			findViewById(R.id.linLayoutAdvSettingBuddyPhone).setVisibility(View.GONE);
		}
	}
}
