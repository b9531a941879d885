/*
 * Runs a settings screen that shows the user name, default vehicle type, default payment type,
 * home address, buddy contact and the ring-back and text-back toggles. onCreateView inflates the
 * layout, calls InitialiseControls and registers a broadcast receiver for home-address changes.
 * InitialiseControls shows either an error panel or the setting rows, depending on the
 * application's sync, offline and blacklist state. Clicks open other activities with request
 * codes, and onActivityResult refreshes the row that matches the returned code. Values are read
 * from and written to the DefaultSettings, FavAddress and UserInfo singletons, and DefaultSettings
 * changes are saved through update().
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.seldalio.adapters.SeldalioSharedViewStatePagerAdapter;
import com.seldalio.common.Address;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Implements the pager adapter's UpdatableFragment so the adapter can call update(), which
 * rebuilds the controls.
 */
public class SeldalioSharedSettingsFragment extends Fragment implements
		View.OnClickListener, SeldalioSharedViewStatePagerAdapter.UpdatableFragment {

	/**
	 * These buttons are looked up again from the inflated view each time their row is refreshed,
	 * so each refresh method needs view to be non-null.
	 */
	Button buttonShowVehTypes;
	Button buttonShowPayTypes;
	Button buttonShowUserDetails;
	Button buttonSetHomeAddress;
	Button buttonBuddy;
	View errorLayout;
	TextView textViewErrorText;

	/**
	 * Records the code of the last launched activity; onActivityResult matches on the reqCode it
	 * receives, not on this field.
	 */
	int requestCode;

	/**
	 * Request codes have distinct values so onActivityResult can tell which screen returned;
	 * REQ_HOME_ADDRESS is also passed to the quick search screen as its "REQ_CODE" extra.
	 */
	final int REQ_VEH_TYPES = 0;
	final int REQ_PAY_TYPES = 1;
	final int REQ_USER_INFO = 2;
	final int REQ_CONTACT_PHONE = 3;
	final int REQ_HOME_ADDRESS = 400;
	final int REQ_CODE_BUDDY = 4;

	/**
	 * Stay null when the feature is unsupported, and the listeners and updateRingText check for
	 * that.
	 */
	CheckBox toggleRingBack;
	CheckBox toggleTextBack;

	/**
	 * Stays null until onCreateView inflates the layout, and InitialiseControls does nothing while
	 * it is null.
	 */
	View view = null;
	/**
	 * Pairs registration in onCreateView with unregistration in onDestroyView, so the receiver is
	 * registered at most once per view.
	 */
	private boolean receiverRegistered = false;
	private HomeAddressUpdateReceiverSettings homeUpdReceiver = null;

	/**
	 * Hides every optional row and divider first and then shows only those the current state
	 * allows, so a repeat call from update() resets visibility to match the new state.
	 */
	private void InitialiseControls() {

		if (view == null)
			return;

		buttonShowUserDetails = (Button) view
				.findViewById(R.id.buttonShowUserDetails);
		buttonShowUserDetails.setOnClickListener(this);
		setUserName();

		boolean isSynched = SeldalioSharedApplication.getInstance().isSynched();
		LOG.i("Booker", "Settings InitialiseControls " + isSynched);

		errorLayout = view.findViewById(R.id.linLayoutSyncError);
		errorLayout.setVisibility(View.GONE);

		view.findViewById(R.id.linLayoutShowVehType).setVisibility(View.GONE);
		view.findViewById(R.id.linLayoutShowPayType).setVisibility(View.GONE);
		view.findViewById(R.id.linLayoutRingBack).setVisibility(View.GONE);
		view.findViewById(R.id.linLayoutTextBack).setVisibility(View.GONE);
		view.findViewById(R.id.linLayoutBuddyPhone).setVisibility(View.GONE);
		view.findViewById(R.id.linLayoutHomeAddress).setVisibility(View.GONE);
		view.findViewById(R.id.viewShowVehType).setVisibility(View.GONE);
		view.findViewById(R.id.viewShowPayType).setVisibility(View.GONE);
		view.findViewById(R.id.viewShowRingBack).setVisibility(View.GONE);
		view.findViewById(R.id.viewShowTextBack).setVisibility(View.GONE);
		view.findViewById(R.id.viewShowHomeAddress).setVisibility(View.GONE);
		view.findViewById(R.id.viewShowBuddyPhone).setVisibility(View.GONE);

		textViewErrorText = (TextView) view
				.findViewById(R.id.textViewSyncErrorText);
		// LinkMovementMethod makes the call links appended below clickable inside the error text.
		textViewErrorText.setMovementMethod(LinkMovementMethod.getInstance());
		textViewErrorText.setLinkTextColor(getResources().getColor(
				R.color.text_web_link_color));

		// Chooses one of three outcomes when synced: an offline message, a blacklist message, or
		// the settings rows. When not synced, a generic sync error is shown instead.
		if (isSynched) {

			if (SeldalioSharedApplication.getInstance().isOffline()) {

				String syncErrorText = SeldalioSharedApplication.getInstance()
						.getOfflineMessage();

				// Falls back to the system_offline string when the server message is null or
				// blank; for example, "   " trims to length 0.
				if (syncErrorText == null || syncErrorText.trim().length() == 0) {
					syncErrorText = getString(R.string.system_offline);
				}

				textViewErrorText.setText(syncErrorText);
				textViewErrorText.append("\n");
				textViewErrorText.append(SeldalioSharedApplication.getInstance()
						.needHelpCallLink());
				errorLayout.setVisibility(View.VISIBLE);

			} else if (SeldalioSharedApplication.getInstance().isBlackListed()) {

				// The trailing space separates the message from the call link appended after it.
				String syncErrorText = getString(R.string.device_blacklisted)
						+ " ";
				textViewErrorText.setText(syncErrorText);
				textViewErrorText.append(SeldalioSharedApplication.getInstance()
						.getCallLink(getString(R.string.company_name)));
				errorLayout.setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.linLayoutShowVehType).setVisibility(
						View.VISIBLE);
				view.findViewById(R.id.linLayoutShowPayType).setVisibility(
						View.VISIBLE);
				view.findViewById(R.id.linLayoutHomeAddress).setVisibility(
						View.VISIBLE);
				view.findViewById(R.id.viewShowVehType).setVisibility(
						View.VISIBLE);
				view.findViewById(R.id.viewShowPayType).setVisibility(
						View.VISIBLE);
				view.findViewById(R.id.viewShowHomeAddress).setVisibility(
						View.VISIBLE);
				updateControlTexts();

				if (SeldalioSharedApplication.getInstance().canContactBuddy()) {
					// The arrive-text flag decides whether the one-time buddy migration below
					// runs.
					boolean hasArriveBatPref = SeldalioSharedApplication
							.getInstance().buddyArriveText();
					SeldalioSharedApplication.getInstance().buddyCompleteText();

					if (hasArriveBatPref) {
						SetBuddyArriveTextOnUpgrade();
					}

					view.findViewById(R.id.linLayoutBuddyPhone).setVisibility(
							View.VISIBLE);
					view.findViewById(R.id.viewShowBuddyPhone).setVisibility(
							View.VISIBLE);
					// buttonBuddy is assigned only here, so setBuddyPhone returns early when buddy
					// contact is not offered.
					buttonBuddy = (Button) view
							.findViewById(R.id.buttonShowBuddy);
					setBuddyPhone();
					buttonBuddy.setOnClickListener(this);

				}

				if (SeldalioSharedApplication.getInstance().isRingBackSupported()) {
					view.findViewById(R.id.linLayoutRingBack).setVisibility(
							View.VISIBLE);
					view.findViewById(R.id.viewShowRingBack).setVisibility(
							View.VISIBLE);
					// The two toggle listeners make ring back and text back mutually exclusive.
					// Checking one unchecks the other, which fires that toggle's own listener, and
					// each listener saves both states through updateRingText.
					toggleRingBack = (CheckBox) view
							.findViewById(R.id.switchRingBack);
					toggleRingBack.setOnClickListener(this);
					toggleRingBack
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									if (isChecked && toggleTextBack != null) {
										toggleTextBack.setChecked(false);
									}
									updateRingText();
								}

							});
					// The listener is attached before this call, so restoring the saved state
					// fires it whenever the checked state changes, and the settings are written
					// back.
					setRingOnOff();
				}

				if (SeldalioSharedApplication.getInstance().isTextBackSupported()) {
					view.findViewById(R.id.linLayoutTextBack).setVisibility(
							View.VISIBLE);
					view.findViewById(R.id.viewShowTextBack).setVisibility(
							View.VISIBLE);
					toggleTextBack = (CheckBox) view
							.findViewById(R.id.switchTextBack);
					toggleTextBack.setOnClickListener(this);
					toggleTextBack
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									if (isChecked && toggleRingBack != null) {
										toggleRingBack.setChecked(false);
									}
									updateRingText();
								}

							});
					setTextOnOff();
				}

				// Final guard: if both toggles are still checked, text back is cleared and the
				// result saved, so ring back wins.
				if (toggleRingBack != null && toggleTextBack != null
						&& toggleRingBack.isChecked()
						&& toggleTextBack.isChecked()) {
					toggleTextBack.setChecked(false);
					updateRingText();
				}

			}
		} else {

			String syncErrorText = getString(R.string.error_in_sync);
			textViewErrorText.setText(syncErrorText);
			textViewErrorText.append("\n");
			textViewErrorText.append(SeldalioSharedApplication.getInstance()
					.needHelpCallLink());
			errorLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Each returned request code refreshes its own row whatever the result code, except the home
	 * address, which is handled only on RESULT_FIRST_USER.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (reqCode == REQ_VEH_TYPES) {
			setVehicleTypeText();
		}
		if (reqCode == REQ_PAY_TYPES) {
			setPaymentTypeText();
		}
		if (reqCode == REQ_USER_INFO) {
			setUserName();

			// A result code of 2 from the user info screen restarts at registration, with
			// CLEAR_TOP and NEW_TASK clearing the activities above it.
			if (resultCode == 2) {
				Intent intent = new Intent(getContext(),
						SeldalioSharedRegistrationActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

		}
		if (reqCode == REQ_CODE_BUDDY) {
			setBuddyPhone();
		}

		if ((reqCode == REQ_HOME_ADDRESS)
				&& (resultCode == Activity.RESULT_FIRST_USER)) {
			try {
				// A null data intent or bad JSON throws here, and the catch below logs it, leaving
				// favourites unchanged.
				String sAdd = data.getStringExtra("SEL_ADDRESS");
				if (sAdd != null && sAdd.length() > 0) {
					Gson gson = new Gson();
					Address address = gson.fromJson(sAdd, Address.class);
					if (address != null) {
						// Clears the flag on the previous home first so only one favourite is
						// marked home; -1 means no home is stored.
						int homeId = FavAddress.getInstance()
								.getHomeAddressId();

						if (homeId != -1) {
							Address oldHome = FavAddress.getInstance().getFavAddress()
									.get(homeId);
							oldHome.isHome = false;
							FavAddress.getInstance().update(oldHome, homeId);
						}

						address.isHome = true;

						// Prepends the premise when the address text does not already start with
						// it. Example: premise "Flat 2" with text "High St" gives address "Flat 2
						// High St"; text already starting with "Flat 2 " is left as is.
						if (address != null && address.premise != null
								&& address.premise.length() > 0) {
							if (!address.toString().startsWith(
									address.premise + " ")) {
								address.address = address.premise + " "
										+ address.address;
							}
						}

						// The title is derived from the full address string after the premise has
						// been added.
						address.title = SeldalioSharedFavAddressFragment
								.getTitle(address.toString());
						FavAddress.getInstance().insert(address);
						setHomeAddress();

						// Tells other screens that favourites changed; this fragment listens on a
						// different action, "HomeAddUpdateSettingsIntent", so it does not receive
						// its own broadcast.
						Intent updFavsIntent = new Intent(
								"HomeAddUpdateFavsIntent");
						updFavsIntent.putExtra("FROM_SETTINGS", true);
						getActivity().sendBroadcast(updFavsIntent);
					}
				}
			} catch (Exception ex) {
				LOG.e("Booker", "FavAdd activity result : " + ex.getMessage());
			}
		}
	}

	/**
	 * Dispatches on the clicked view id; note that the payment button's id is spelled
	 * buttonshowPayTypes. The vehicle and payment screens get the current default and SAVEBACK so
	 * they can store the choice themselves.
	 */
	@Override
	public void onClick(View view) {

		int id = view.getId();

		if (id == R.id.buttonShowVehTypes) {
			requestCode = REQ_VEH_TYPES;
			Intent vehIntent = new Intent(getActivity(),
					SeldalioSharedVehTypeActivity.class);
			vehIntent.putExtra("SEL_VT",
					DefaultSettings.getInstance().getSettings().def_vehicle_type);
			vehIntent.putStringArrayListExtra("VEH_TYPES",
					SeldalioSharedApplication.getInstance().getVehicleTypes());
			vehIntent.putExtra("SAVEBACK", true);
			startActivityForResult(vehIntent, requestCode);
		} else if (id == R.id.buttonshowPayTypes) {
			requestCode = REQ_PAY_TYPES;
			Intent payIntent = new Intent(getActivity(),
					SeldalioSharedPayTypeActivity.class);
			payIntent.putExtra("PAY_TYPE",
					DefaultSettings.getInstance().getSettings().def_payment_type);
			payIntent.putExtra("SAVEBACK", true);
			payIntent.putExtra("LOAD_DEF_SET", true);
			startActivityForResult(payIntent, requestCode);
		} else if (id == R.id.buttonShowUserDetails) {
			requestCode = REQ_USER_INFO;
			Intent userIntent = new Intent(getActivity(),
					SeldalioSharedUserInfoActivity.class);
			startActivityForResult(userIntent, requestCode);
		} else if (id == R.id.buttonSetHomeAdd) {
			startQuickAddressSearchActivity();
		} else if (id == R.id.buttonShowBuddy) {
			requestCode = REQ_CODE_BUDDY;
			Intent cpIntent = new Intent(getActivity(),
					SeldalioSharedBuddyActivity.class);
			startActivityForResult(cpIntent, requestCode);
		}
	}

	/**
	 * When a home address exists, the search map is centred on it in edit mode; otherwise a plain
	 * search opens.
	 */
	private void startQuickAddressSearchActivity() {
		Intent qsIntent = new Intent(getActivity(),
				SeldalioSharedQuickSearchActivity.class);
		qsIntent.putExtra("REQ_CODE", REQ_HOME_ADDRESS);
		qsIntent.putExtra("QUICK_BOOKING", false);
		if (FavAddress.getInstance().getHomeAddressId() != -1) {
			Address address = FavAddress.getInstance()
					.getFavAddress()
					.get(FavAddress.getInstance().getHomeAddressId());
			qsIntent.putExtra("CENTER_MAP_LAT", address.latitude);
			qsIntent.putExtra("CENTER_MAP_LNG", address.longitude);
			qsIntent.putExtra("EDIT_MODE", true);
		}
		startActivityForResult(qsIntent, REQ_HOME_ADDRESS);
	}

	/**
	 * Unregisters before calling super while getActivity() is still available; the flag makes a
	 * second call harmless.
	 */
	@Override
	public void onDestroyView() {
		if (receiverRegistered) {
			getActivity().unregisterReceiver(homeUpdReceiver);
			homeUpdReceiver = null;
			receiverRegistered = false;
		}
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no container nothing is inflated, so view stays null and no receiver is registered.
		if (container == null) {
			return null;
		}

		view = inflater.inflate(R.layout.settings, container, false);

		InitialiseControls();

		if (!receiverRegistered) {
			homeUpdReceiver = new HomeAddressUpdateReceiverSettings();
			getActivity().registerReceiver(homeUpdReceiver,
					new IntentFilter("HomeAddUpdateSettingsIntent"));
			receiverRegistered = true;
		}

		return view;
	}

	/**
	 * Shows a label only for a saved payment type the application currently supports. A saved but
	 * unsupported type is reset to -1 and saved. Example: saved card with cards unsupported stores
	 * -1 and leaves the button blank. Any other value, including -1, leaves the text empty without
	 * a reset.
	 */
	public void setPaymentTypeText() {

		int pType = DefaultSettings.getInstance().getSettings().def_payment_type;

		String payTypeText = "";

		boolean resetType = false;

		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();

		if (pType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT) {
			if (app.isAccountSupported()) {
				payTypeText = getString(R.string.account);
			} else {
				resetType = true;
			}
		} else if (pType == SeldalioDefs.PAYMENT_TYPE_CARD) {
			if (app.isCardSupported()) {
				payTypeText = getString(R.string.credit_card);
			} else {
				resetType = true;
			}
		} else if (pType == SeldalioDefs.PAYMENT_TYPE_CASH) {
			if (app.isCashSupported()) {
				payTypeText = getString(R.string.cash);
			} else {
				resetType = true;
			}
		}

		if (resetType) {
			DefaultSettings.getInstance().getSettings().def_payment_type = -1;
			DefaultSettings.getInstance().update();
		}

		// Looked up here rather than in InitialiseControls, so the click listener is attached
		// whenever the text is refreshed.
		buttonShowPayTypes = (Button) view.findViewById(R.id.buttonshowPayTypes);
		buttonShowPayTypes.setOnClickListener(this);
		buttonShowPayTypes.setText(payTypeText);
	}

	/**
	 * Repeats the state checks so the rows are filled only when they are visible; any exception is
	 * logged and the remaining rows are skipped.
	 */
	public void updateControlTexts() {
		try {
			if (SeldalioSharedApplication.getInstance().isSynched()) {
				if (!SeldalioSharedApplication.getInstance().isOffline()) {
					if (!SeldalioSharedApplication.getInstance().isBlackListed()) {
						setPaymentTypeText();
						setVehicleTypeText();
						setHomeAddress();
					}
				}
			}
		} catch (Exception ex) {
			LOG.i("Booker", "updateControlTexts " + ex.getMessage());
		}
	}

	/**
	 * Renders the stored home address as HTML, or clears the button when no home is set.
	 */
	private void setHomeAddress() {

		buttonSetHomeAddress = (Button) view.findViewById(R.id.buttonSetHomeAdd);
		buttonSetHomeAddress.setOnClickListener(this);
		int homeId = FavAddress.getInstance().getHomeAddressId();

		if (homeId != -1) {
			Address address = FavAddress.getInstance().getFavAddress()
					.get(homeId);
			buttonSetHomeAddress.setText(Html.fromHtml(address.toHtmlString()));
		} else {
			buttonSetHomeAddress.setText("");
		}
	}

	private void setRingOnOff() {

		Settings settings = DefaultSettings.getInstance().getSettings();
		toggleRingBack.setChecked(settings.ring_back);
	}

	private void setTextOnOff() {

		Settings settings = DefaultSettings.getInstance().getSettings();
		toggleTextBack.setChecked(settings.text_back);
	}

	/**
	 * Passes "" as the default user name. The drawer title is set only when the host is a
	 * SeldalioSharedActivity; the cast failure is otherwise ignored.
	 */
	private void setUserName() {
		String userName = UserInfo.getInstance().getUserName("");
		buttonShowUserDetails.setText(userName);
		try {
			((SeldalioSharedActivity) getActivity()).setDrawerTitle(userName);
		} catch (Exception ex) {
		}

	}

	/**
	 * Shows the buddy's name first, then the phone, then empty text.
	 */
	private void setBuddyPhone() {
		if (buttonBuddy == null)
			return;
		Settings settings = DefaultSettings.getInstance().getSettings();
		String phone = settings.buddy_phone;
		String cPerson = settings.buddyName;

		if (cPerson != null && cPerson.length() > 0) {
			buttonBuddy.setText(cPerson);
		} else if (phone != null && phone.length() > 0) {
			buttonBuddy.setText(phone);
		} else {
			buttonBuddy.setText("");
		}
	}

	/**
	 * Checks the saved vehicle type against the available list, ignoring case; a null or unknown
	 * type is replaced with the any_vehicle string and saved. Example: saved "Estate" with list
	 * ["saloon","estate"] matches and shows "Estate".
	 */
	private void setVehicleTypeText() {
		buttonShowVehTypes = (Button) view.findViewById(R.id.buttonShowVehTypes);
		buttonShowVehTypes.setOnClickListener(this);
		try {
			String vehType = DefaultSettings.getInstance().getSettings().def_vehicle_type;
			ArrayList<String> vehTypes = SeldalioSharedApplication.getInstance()
					.getVehicleTypes();

			boolean found = false;
			for (String vType : vehTypes) {
				if ((vehType != null) && (vehType.equalsIgnoreCase(vType))) {
					found = true;
					break;
				}
			}

			if (!found) {
				vehType = getString(R.string.any_vehicle);
				DefaultSettings.getInstance().getSettings().def_vehicle_type = vehType;
				DefaultSettings.getInstance().update();
			}
			buttonShowVehTypes.setText(vehType);
		} catch (Exception ex) {
			// On an exception, for example a null type list, the button keeps its previous text.
			LOG.i("Booker", "Error in setVehicleTypeText");
		}
	}

	/**
	 * Copies both toggle states into settings and saves; a null toggle leaves its field unchanged.
	 */
	private void updateRingText() {
		Settings settings = DefaultSettings.getInstance().getSettings();
		if (toggleRingBack != null) {
			settings.ring_back = toggleRingBack.isChecked();
		}
		if (toggleTextBack != null) {
			settings.text_back = toggleTextBack.isChecked();
		}
		DefaultSettings.getInstance().update();
	}

	// One-time migration: enable buddy arrive text for users who already have a buddy phone
	private void SetBuddyArriveTextOnUpgrade() {
		// The "upd_bat" flag in "gprefs" makes this run once. It is committed synchronously before
		// the migration, so a later failure is not retried.
		try {
			String key = "upd_bat";
			SharedPreferences globalPrefs = SeldalioSharedApplication
					.getInstance().getSharedPreferences(
							"gprefs", Context.MODE_PRIVATE);
			boolean updated = globalPrefs.getBoolean(key, false);

			if (!updated) {
				SharedPreferences.Editor editor = globalPrefs.edit();
				editor.putBoolean(key, true);
				editor.commit();

				// Turns on arrive text only for users who already have a buddy phone and whose
				// application flag allows it.
				if (SeldalioSharedApplication.getInstance().canContactBuddy()) {
					Settings settings = DefaultSettings.getInstance()
							.getSettings();
					String phone = settings.buddy_phone;
					if (phone != null && phone.length() > 0) {
						if (SeldalioSharedApplication.getInstance()
								.buddyArriveText()) {
							settings.buddyArriveText = true;
							DefaultSettings.getInstance().update();
						}
					}
				}

			}

		} catch (Exception e) {

		}
	}

	/**
	 * Rebuilds the controls only when an activity is attached and its state has not yet been
	 * saved, so views are not changed after onSaveInstanceState; exceptions are ignored.
	 */
	@Override
	public void update() {

		try {
			FragmentManager fragmentManager = null;
			if (getActivity() != null) {
				fragmentManager = getActivity().getSupportFragmentManager();
			}

			if (fragmentManager != null) {
				if (fragmentManager.isStateSaved() == false) {
					InitialiseControls();
				}
			}
		} catch (Exception ex) {

		}


	}

	/**
	 * Refreshes the home address button when "HomeAddUpdateSettingsIntent" is broadcast; it is
	 * registered in onCreateView and removed in onDestroyView.
	 */
	public class HomeAddressUpdateReceiverSettings extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			setHomeAddress();

		}
	}
}
