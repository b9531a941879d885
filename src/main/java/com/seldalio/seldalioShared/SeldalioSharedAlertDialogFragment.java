/*
 * Shows a one-off alert dialog whose message, title, button set, icon and request id travel in the
 * fragment arguments, so they survive the fragment being recreated. Callers build it with
 * instance(), may then call SetHideNeedHelpMsg or ShowHtmlText, attach an AlertDialogListener and
 * call show(); onCreateDialog reads the arguments back to build the dialog. Every button press,
 * and cancelling, goes through onClick, which turns the pressed button into an ALERT_* result for
 * the listener. When the buttons are BUTTON_OKCALL and the device supports telephony, a call-us
 * line and a neutral call button are added.
 */
package com.seldalio.seldalioShared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class SeldalioSharedAlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Static, so it is shared by every instance: instance() resets it to true and
	 * SetHideNeedHelpMsg clears it for all dialogs, so hiding must happen after instance() and
	 * before the dialog is built.
	 */
	private static boolean	showNeedHelpMsg = true;
	public static int ALERT_CANCEL = 0;
	public static int ALERT_NO = 0;
	public static int ALERT_OK = 1;
	public static int ALERT_YES = 1;
	public static int ALERT_CALL = 2;
	public static int BUTTON_OK = 0;
	public static int BUTTON_OKCANCEL = 1;
	public static int BUTTON_YESNO = 2;
	public static int BUTTON_OKCALL = 3;

	/**
	 * Kept in a field rather than in the arguments, so it holds only for the instance built by
	 * instance(); a recreated fragment starts again with true.
	 */
	private boolean allowCancel = true;
	
	public static SeldalioSharedAlertDialogFragment instance(int request, String alertMessage, String alertTitle, int iButtons, int iIconId) {
		return instance(request, alertMessage, alertTitle, iButtons, iIconId, true);
	}

	/**
	 * Also resets the shared need-help flag, so an earlier SetHideNeedHelpMsg call does not carry
	 * over to this new dialog.
	 */
	public static SeldalioSharedAlertDialogFragment instance(int request, String alertMessage, String alertTitle, int iButtons, int iIconId, boolean allowCancel) {
		SeldalioSharedAlertDialogFragment fragment = new SeldalioSharedAlertDialogFragment();
		fragment.setAllowCancel(allowCancel);
		Bundle bundle = new Bundle();
		bundle.putString("alert-message", alertMessage);
		bundle.putString("alert-title", alertTitle);
		bundle.putInt("alert-buttons", iButtons);
		bundle.putInt("alert-icon", iIconId);
		bundle.putInt("request-id", request);
		fragment.setArguments(bundle);
		showNeedHelpMsg = true;
		return fragment;

	}

	public void setAllowCancel(boolean allowCancel) {
		this.allowCancel = allowCancel;
	}

	/**
	 * Results share values: ALERT_CANCEL and ALERT_NO are both 0, ALERT_OK and ALERT_YES are both
	 * 1, so a negative press reports 0 and a positive press reports 1 whatever the layout. For
	 * example, a BUTTON_OK dialog puts OK on the negative button, so pressing it reports 0. With
	 * no listener the press is ignored.
	 */
	public void onClick(DialogInterface dialog, int which) {
		int requestId = getArguments().getInt("request-id");
		int buttons = getArguments().getInt("alert-buttons");
		if (listener != null) {
			int result = ALERT_OK;
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				if (buttons == BUTTON_OKCANCEL)
					result = ALERT_CANCEL;
				else
					result = ALERT_NO;
			}
			if (which == DialogInterface.BUTTON_POSITIVE)
				if (buttons != BUTTON_OKCANCEL)
					result = ALERT_YES;
			if (which == DialogInterface.BUTTON_NEUTRAL)
				result = ALERT_CALL;
			listener.onAlertDialogDone(requestId, buttons, result);
		}
	}

	/**
	 * Showing commits a fragment transaction, which throws IllegalStateException once the
	 * manager's state is saved, so in that case, or with no manager, the dialog is quietly not
	 * shown.
	 */
	public void show(FragmentManager manager, String tag) {
		if (manager == null || manager.isStateSaved()) {
			return;
		}
		super.show(manager, tag);
	}

	/**
	 * Back-press or an outside touch is reported to the listener as a negative press, giving
	 * result 0.
	 */
	public void onCancel(DialogInterface d) {
		super.onCancel(d);
		onClick(d, DialogInterface.BUTTON_NEGATIVE);
	}
	
	public void SetHideNeedHelpMsg() {
		showNeedHelpMsg = false;
	}

	/**
	 * Writes into the argument bundle, so it must be called after instance() and before the dialog
	 * is created for onCreateDialog to see it.
	 */
	public void ShowHtmlText() {
		getArguments().putBoolean("alert-html", true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation DialogFragment restores its own cancelable state; skipping this keeps that
		// restored value instead of the allowCancel default of true.
		if (savedInstanceState == null)
			setCancelable(allowCancel);
    	int style = DialogFragment.STYLE_NORMAL, theme = R.style.SeldalioAppCompat_AlertDialog;
    	setStyle(style, theme);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String AlertTitle = getArguments().getString("alert-title");
		String AlertMessage = getArguments().getString("alert-message");
		int iButtons = getArguments().getInt("alert-buttons");

		int iIconId = getArguments().getInt("alert-icon");
		boolean showHtmlText = getArguments().getBoolean("alert-html");

		// Evaluated once and reused below, so the extra message, the neutral button and the button
		// icons are all added only under the same condition.
		boolean isTelephonySupported = SeldalioSharedApplication.getInstance().isTelephonySupported();

		if (AlertTitle != null) {
			builder.setTitle(AlertTitle);
		}

		String otherNumberMessage = getString(R.string.need_help) + " " + getString(R.string.call_us); 
		
		if (AlertMessage != null) {
			if (iButtons == BUTTON_OKCALL && isTelephonySupported) {
				if (showNeedHelpMsg) {
					// For example "Payment failed" becomes "Payment failed", a line break, then
					// the need_help and call_us strings joined by a space; HTML text gets "<br/>"
					// instead of a newline.
					AlertMessage += showHtmlText ? "<br/>" : "\n";
					AlertMessage += otherNumberMessage;
				}
			}
			if (showHtmlText)
				builder.setMessage(Html.fromHtml(AlertMessage));
			else
				builder.setMessage(AlertMessage);
		} else if (iButtons == BUTTON_OKCALL && isTelephonySupported) {
			if (showNeedHelpMsg)
				builder.setMessage(otherNumberMessage);
		}

		if (iIconId != 0) {
			builder.setIcon(iIconId);
		}

		if (iButtons == BUTTON_OKCANCEL) {
			builder.setPositiveButton(R.string.ok, this);
			builder.setNegativeButton(R.string.cancel, this);
		} else if (iButtons == BUTTON_YESNO) {
			builder.setPositiveButton(R.string.yes, this);
			builder.setNegativeButton(R.string.no, this);
		} else if (iButtons == BUTTON_OKCALL) {
			builder.setPositiveButton(R.string.ok, this);
			if (isTelephonySupported)
				builder.setNeutralButton(R.string.call_us, this);
		} else {
			builder.setNegativeButton(R.string.ok, this);
		}

		AlertDialog alert = builder.create();
    	if (iButtons == BUTTON_OKCALL && isTelephonySupported) {
	        // The dialog's buttons exist only once it is shown, so their icons are set in the show
	        // callback; the neutral button is there because this branch needs telephony, the same
	        // condition that added it.
	        alert.setOnShowListener(new DialogInterface.OnShowListener() {
		            @Override
		            public void onShow(DialogInterface dialog) {
		                AlertDialog alert = (AlertDialog) dialog;
		                Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		        		positive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tick, 0, 0, 0);
		                Button neutral = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
		        		neutral.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call, 0, 0, 0);
		            }
		        });
    	}
		return alert;
	}

	public interface AlertDialogListener {
		public abstract void onAlertDialogDone(int request, int buttons, int result);
	}

	AlertDialogListener listener = null;

	public void setClickListener(AlertDialogListener listener) {
		this.listener = listener;
	}

}
