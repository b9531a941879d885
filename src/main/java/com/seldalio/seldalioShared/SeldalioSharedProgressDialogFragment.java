/*
 * Shows an indeterminate progress dialog inside a DialogFragment, so it is rebuilt from its
 * arguments after configuration changes. The factory methods put the message and an optional
 * cancelable flag into the arguments bundle. onCreateDialog reads them back to build the dialog,
 * and show drops the request once the manager's state is saved.
 */
package com.seldalio.seldalioShared;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class SeldalioSharedProgressDialogFragment extends DialogFragment {

	/**
	 * Leaves the cancelable key unset, so onCreateDialog reads the default false and the dialog
	 * cannot be dismissed by the user.
	 */
	public static SeldalioSharedProgressDialogFragment instance(String msg) {
		SeldalioSharedProgressDialogFragment f = new SeldalioSharedProgressDialogFragment();
		Bundle b = new Bundle();
		b.putString("pd_message", msg);
		f.setArguments(b);

		return f;
	}

	public static SeldalioSharedProgressDialogFragment instance(String msg, boolean cancelable) {

		SeldalioSharedProgressDialogFragment f = new SeldalioSharedProgressDialogFragment();
		Bundle b = new Bundle();
		b.putString("pd_message", msg);
		b.putBoolean("cancelable", cancelable);
		f.setArguments(b);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String msg = getArguments().getString("pd_message");

		// A null or empty message falls back to the shared please-wait string.
		if (msg == null || msg.length() == 0)
			msg = getString(R.string.please_wait_message);

		ProgressDialog pg = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.SeldalioAppCompat_AlertDialog));
		pg.setMessage(msg);
		pg.setIndeterminate(true);
		// When not cancelable, both the fragment's cancel and outside-touch dismissal are turned
		// off; when true, the defaults stay.
		if (getArguments().getBoolean("cancelable", false) == false) {
			setCancelable(false);
			pg.setCanceledOnTouchOutside(false);
		}
		pg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consuming the back key stops it from dismissing a non-cancelable dialog;
				// returning false lets every other key through.
				if (keyCode == KeyEvent.KEYCODE_BACK && !isCancelable())
					return true;

				return false;
			}
		});

		return pg;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Committing the show transaction after state is saved would throw IllegalStateException,
		// so the call is dropped instead.
		if (manager == null || manager.isStateSaved())
			return;

		super.show(manager, tag);
	}

}
