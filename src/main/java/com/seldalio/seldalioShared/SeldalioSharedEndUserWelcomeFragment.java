/*
 * Landing screen of the registration flow with two choices. Login switches the parent activity to
 * fragment 1. Register first resets the activity's registration state and then switches to
 * fragment 2.
 */
package com.seldalio.seldalioShared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class SeldalioSharedEndUserWelcomeFragment extends Fragment implements View.OnClickListener {

    Button loginButton;
    Button registerButton;

    SeldalioSharedSaveCancelView saveCancel;
    SeldalioSharedRegistrationActivity parentActivity;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.end_user_reg_welcome, container, false);

        saveCancel = (SeldalioSharedSaveCancelView) v.findViewById(R.id.saveCancel);
        saveCancel.SetSubTitle(getString(R.string.welcome));
        // The back button is hidden and no click listener is set on the header, so only the two
        // buttons respond.
        saveCancel.HideBack();

        loginButton = (Button) v.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);



        registerButton = (Button) v.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(this);

        parentActivity = (SeldalioSharedRegistrationActivity) getActivity();


        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.loginButton) {
            parentActivity.setFrag(1);
        } else if (id == R.id.registerButton) {
            // resetRegister runs only on the register path and before setFrag(2); the login path
            // leaves the registration state as it was.
            parentActivity.resetRegister();
            parentActivity.setFrag(2);
        }


    }
}
