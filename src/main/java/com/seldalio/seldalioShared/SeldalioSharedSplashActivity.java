/*
 * Splash screen that plays a logo zoom, checks that a location provider is on, and then asks the
 * application singleton to sync with the server, passing itself as the listener. When
 * ServerSynched reports back, the result decides the next screen. An offline or blacklisted device
 * gets an OK-only alert whose dismissal ends the process. An invalid session, an inactive user or
 * missing user info leads to registration, which only opens if Play Services is available. Any
 * other result opens the main activity. onTaskComplete routes a Register response along the same
 * lines.
 */
package com.seldalio.seldalioShared;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class SeldalioSharedSplashActivity extends FragmentActivity implements SeldalioSharedApplication.SyncServerListener, AsyncTaskCompleteListener, SeldalioSharedAlertDialogFragment.AlertDialogListener {
	final long WAIT_TIME_MILLIS = 3000;

	long startTime;
	/**
	 * reqId tags the alert shown in ServerSynched so onAlertDialogDone knows whether to exit; 0
	 * means neither case applies.
	 */
	final int REQ_ID_OFFLINE = 1;
	final int REQ_ID_BLACKLIST = 2;
	int reqId = 0;
	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	public static final int REQUEST_GOOGLE_PLAY_SERVICES = 9000;
	JsonReqRespHandler jsonRegistrationReqHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		ImageView logo = (ImageView) findViewById(R.id.imageViewSplashLogo);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);
		// Fill-after keeps the logo on the final zoomed frame instead of snapping back when the
		// animation ends.
		anim.setFillAfter(true);
		logo.startAnimation(anim);

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		boolean gps_enabled = false;
		boolean network_enabled = false;

		// Each provider is checked in its own try, so an exception from one leaves only that flag
		// false and the other is still checked.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		// With both providers off, a non-cancelable dialog forces a choice. Settings only opens
		// the system location screen and does not sync. Cancel syncs through the single-argument
		// SyncServer, without the toast or startTime that sync() adds.
		if (!gps_enabled && !network_enabled) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setCancelable(false);
			dialog.setMessage("GPS network not enabled");
			dialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {

					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			final SeldalioSharedSplashActivity context = this;
			dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {

					SeldalioSharedApplication.getInstance().SyncServer((Context) context);
				}
			});
			dialog.show();
		} else {
			// Handler() binds to the main looper because it is created in onCreate, so sync() runs
			// 500 ms later on the UI thread.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					sync();
				}

			}, 500);
		}

	}

	private void sync() {
		SeldalioSharedApplication.getInstance().SyncServer(this, true);
		Toast.makeText(this, R.string.syncing_with_server, Toast.LENGTH_LONG).show();
		startTime = System.currentTimeMillis();
	}

	//////////////////////////Sync Server ///////////////////////////////////////	
	@Override
	public void ServerSynched(boolean success) {
		// Reset on every callback so a tag from an earlier sync cannot trigger an exit now.
		reqId = 0;
		SeldalioSharedApplication seldalio = SeldalioSharedApplication.getInstance();
		boolean showMsg = false;
		String msg = "";
		LOG.i("Booker", "Synched in the splash screen " + success);

		// Offline is checked before blacklisting, so a device that is both only sees the offline
		// message; a null or blank server message falls back to the string resource.
		if (seldalio.isOffline()) {
			reqId = REQ_ID_OFFLINE;
			msg = seldalio.getOfflineMessage();
			if (msg == null || msg.trim().length() == 0) {
				msg = getString(R.string.system_offline);
			}
			showMsg = true;

		} else if (seldalio.isBlackListed()) {
			reqId = REQ_ID_BLACKLIST;
			msg = getString(R.string.device_blacklisted) + " " + getString(R.string.company_name);
			showMsg = true;

		}

		if (showMsg) {
			// OK-only alert with this activity as listener, so pressing OK reaches
			// onAlertDialogDone with the REQ_ID tag.
			SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(reqId, msg, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
			dlg.setClickListener(this);
			dlg.show(getSupportFragmentManager(), null);

		} else {

			// Any positive count from isUserInfoMissing counts as missing, alongside an invalid
			// session or an inactive user. On the remaining path the main activity gets
			// SPLASH_SYNCED true whatever success was.
			int isMissingUsrInfo = UserInfo.getInstance().getUser().isUserInfoMissing();

			if (seldalio.isSessionInvalid() || seldalio.isUserNotActivated() || isMissingUsrInfo > 0) {
				goToRegistration();
			} else {
				startMainActivity(true);

			}
		}
	}

	private void startMainActivity(boolean success) {
		Intent newActIntent = new Intent(this, SeldalioSharedActivity.class);
		// NEW_TASK with CLEAR_TASK empties the task, so Back from the main activity cannot return
		// to the splash.
		newActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		newActIntent.putExtra("FROM_SPLASH_SCREEN", true);
		newActIntent.putExtra("SPLASH_SYNCED", success);
		startActivity(newActIntent);
	}

	public void goToRegistration() {
		Intent intent = new Intent(this, SeldalioSharedRegistrationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// If the check fails, registration is not started; the check may instead show Play
		// Services' own error dialog.
		if (checkPlayServices()) {
			startActivity(intent);
		}
	}

	/**
	* Check the device to make sure it has the Google Play Services APK. If it doesn't, display a
	* dialog that allows users to download the APK from the Google Play Store or enable it in the
	* device's system settings.
	*/
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		// Returns false while the activity is finishing, so no error dialog is attached to a
		// closing window.
		if (apiAvailability == null || isFinishing()) {
			return false;
		}
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, REQUEST_GOOGLE_PLAY_SERVICES).show();
			}
			return false;
		}
		return true;
	}

	@Override
	public void onTaskComplete(String jsonString) {
		LOG.i("BOOKER", "SPLASH SCREEN LOGIN RESPONSE: " + jsonString);

		Register register = new Register();
		Object registerRespObj = register.response(jsonString);

		if (registerRespObj == null) {
			Log.i("BOOKER", "REGISTER RESPONSE NULL");//no response from server
		} else if (register.isOfflineObj(registerRespObj)) {
			LOG.i("BOOKER", "SYSTEM OFFLINE");//System offline
		} else if (register.isErrorObj(registerRespObj)) {
			goToRegistration();
		} else if (!register.isErrorObj(registerRespObj)) {
			register.resp = (Register.RegisterResponse) registerRespObj;
			// user status 3: account is ready
			if (register.resp.userStatus == SeldalioDefs.REG_USER_STATUS_ACTIVE) {
				if (register.resp.registerError > 1) {
					goToRegistration();
				} else if (register.resp.registerError == SeldalioDefs.REG_ERROR_REGISTRATION_OK && (register.resp.phase == SeldalioDefs.REG_PHASE_LOGIN || register.resp.phase == SeldalioDefs.REG_PHASE_AUTHENTICATE)) {
					register.resp.updatewithCurrent();
					// Unlike startMainActivity, this intent sets no task flags and no
					// SPLASH_SYNCED extra.
					Intent newActIntent = new Intent(this, SeldalioSharedActivity.class);
					newActIntent.putExtra("FROM_SPLASH_SCREEN", true);
					startActivity(newActIntent);
				}
			} else {
				register.resp.updatewithCurrent();
				goToRegistration();
			}
		}
	}

	@Override
	public void onAlertDialogDone(int reqId, int buttons, int result) {
		// System.exit ends the whole process, not just this activity; alerts with other tags are
		// ignored.
		if (reqId == REQ_ID_OFFLINE || reqId == REQ_ID_BLACKLIST) {
			System.exit(0);
		}
	}

}
