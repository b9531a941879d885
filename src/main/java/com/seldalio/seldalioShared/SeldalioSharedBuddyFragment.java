/*
 * Shows a dialog where the user enters a buddy's phone number and picks which notifications
 * (arrive and complete) go to them. Callers fill the name, phone and two flag fields before the
 * dialog is first shown, because onCreate copies them into the views. Pressing OK copies the
 * checkbox states back into the flags and sets confirmed, while Cancel clears it. The search
 * button opens the system contact picker through the owner activity, and tapping the title opens
 * an HTML help alert through the fragment manager passed in.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

public class SeldalioSharedBuddyFragment extends Dialog
        implements android.view.View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener {

    /**
     * Kept from the constructor and used only to show the help alert.
     */
    FragmentManager manager;
	
	public SeldalioSharedBuddyFragment(Context context, int theme, FragmentManager manager) {
        // Create the dialog
        super(context, theme);
        this.manager = manager;

        // Keep context and owner activity
		init(context);
    }

    // The dialog fields
    CheckBox buddyArriveSwitch;
    CheckBox buddyCompleteSwitch;

    String buddyNameString;
    String phoneNumberString;

    /**
     * Initial checkbox state, read in onCreate and overwritten with the checked state when OK is
     * pressed.
     */
    boolean buddyArriveText;
    boolean buddyCompleteText;

    /**
     * Request code given to startActivityForResult, so the picked contact comes back to the owner
     * activity's onActivityResult with this code.
     */
    final int REQ_CONTACT_PHONE = 33;

    EditText phoneNumberField;
    TextView buddyName;

    TextView textViewBuddyDetailsTitle;

    Button buttonOk;
    Button buttonCancel;

    Button buddySearchButton;

    SeldalioSharedAlertDialogFragment adf;

    /**
     * Set true by OK and false by Cancel; a dismissal by the back key leaves it as it was.
     */
    boolean confirmed = false;
    boolean showADF = false;

    Context context;

    // Keep context and owner activity
    private void init(Context context) {
        // Get the context
        this.context = context;

        // Keep reference
        if (context instanceof Activity) {
            // showContactList starts the picker through the owner activity, so it needs one; a
            // non-activity context leaves no owner set.
            setOwnerActivity((Activity) context);
        }
    }

    // Create and setup actions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Super call...
        super.onCreate(savedInstanceState);

        setContentView(R.layout.buddy_fragment);

        // Setup
        setCancelable(true);
        // Set after setContentView so the dialog spans the screen width and takes its height from
        // its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Grab the buttons
        buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);

        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        buddySearchButton = (Button) findViewById(R.id.buddySearchButton);
        buddySearchButton.setOnClickListener(this);

        phoneNumberField = (EditText) findViewById(R.id.phoneNumberField);
        // Field values given before the first show appear here; values changed after onCreate do
        // not reach the views.
        phoneNumberField.setText(phoneNumberString);

        buddyName = (TextView) findViewById(R.id.buddyName);
        buddyName.setText(buddyNameString);

        textViewBuddyDetailsTitle = (TextView) findViewById(R.id.textViewBuddyDetailsTitle);
        textViewBuddyDetailsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showBuddyInfo();
            }
        });

        // Grab buddy arrive switch
        buddyArriveSwitch = (CheckBox) findViewById(R.id.arriveSwitch);
        buddyArriveSwitch.setChecked(buddyArriveText);

        // Hide toa if its not allowed
        if (!SeldalioSharedApplication.getInstance().buddyArriveText()) {
            // Only the row is hidden; the checkbox keeps its state and is still read back on OK.
            findViewById(R.id.linLayoutToa).setVisibility(View.GONE);
        }

        // Grab buddy complete switch
        buddyCompleteSwitch = (CheckBox) findViewById(R.id.completeSwitch);
        buddyCompleteSwitch.setChecked(buddyCompleteText);

        // Hide toc if its not allowed
        if (!SeldalioSharedApplication.getInstance().buddyCompleteText()) {
            findViewById(R.id.linLayoutToc).setVisibility(View.GONE);
        }
    }

    private void showBuddyInfo() {
        // Builds a one-button alert whose body is the application's buddy info HTML; the request
        // code and result are not used here.
        SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, SeldalioSharedApplication.getInstance().getBuddyInfoTextHtml(), null,
            SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);

        adf.ShowHtmlText();
        adf.show(manager, null);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.buttonCancel) {
            this.confirmed = false;
            dismiss();
        }
        else if (viewId == R.id.buttonOk) {
            this.confirmed = true;
            // Read back values
            this.buddyArriveText = buddyArriveSwitch.isChecked();
            this.buddyCompleteText = buddyCompleteSwitch.isChecked();
            dismiss();
        }
        else if (viewId == R.id.buddySearchButton) {
            // Start pick contact intent
            showContactList();
        }
    }

    private void showContactList() {

        // Create new intent
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Set filter for phones only
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

        // Start intent
        getOwnerActivity().startActivityForResult(intent, REQ_CONTACT_PHONE);

    }

    @Override
    public void onAlertDialogDone(int request, int buttons, int result) {

    }
}
