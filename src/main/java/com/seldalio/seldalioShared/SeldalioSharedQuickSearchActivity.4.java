package com.seldalio.seldalioShared;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.seldalio.adapters.SeldalioSharedQuickSearchAddressAdapter;
import com.seldalio.common.Address;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.microsoft.maps.Geopoint;
import com.microsoft.maps.MapAnimationKind;
import com.microsoft.maps.MapScene;
import com.microsoft.maps.MapView;
import com.microsoft.maps.OnMapCameraChangedListener;
import com.microsoft.maps.OnMapDragListener;
import com.microsoft.maps.OnMapHoldingListener;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedQuickSearchActivity extends FragmentActivity implements View.OnClickListener, MapLocationHelper.LocationChangedListener,
		SeldalioSharedEditDialog.EditDialogDoneListener, SeldalioSharedEditDialog.EditDialogDoneListener2,
		ExpandableListView.OnChildClickListener, SeldalioSharedFreeVehicles.IFreeVehiclesListener, AdapterView.OnItemClickListener,
		OnMapCameraChangedListener, OnMapHoldingListener, OnMapDragListener, EasyPermissions.PermissionCallbacks {

	Geopoint bestPointSofar; // lat, lon
	int bestPrecisionSofar;

	private MapView mapView;
	boolean home_button_pressed;
	boolean currentGpsLocSearch;
	double currentZoomLevel;
	String[] searchTexts;
	JsonReqRespHandler jsonAddressReqHandler;
	boolean gotGpsLocation;
	boolean searchAddressSet;

	int selectionMode; // 0 = pickup, 1 = dropoff
	boolean showDropOffHint;

	boolean editMode;
	EditText bQuickSearchAddSearch, bQuickSearchDropoffSearch;
	ExpandableListView exlvQuickSearchAddSearch;
	SeldalioSharedQuickSearchAddressAdapter exAddListAdapter;
	Address[] addresses;
	ImageView pickupCancel, dropoffCancel;

	boolean firstLocChanged;

	double initWithMapCenterLat;
	double initWithMapCenterLng;

	int request_code;
	boolean inputting;

	boolean fromGpsSearch;

	boolean pickupWarn;

	public void updateAddresses(Address returnedAddress, boolean fromGpsSearch) {
		if (jsonAddressReqHandler != null) {
			jsonAddressReqHandler.cancel(true);
		}
		this.fromGpsSearch = fromGpsSearch;

		addresses[selectionMode] = returnedAddress;

		String realAddress;
		if (SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable())
			realAddress = returnedAddress.toString();
		else
			realAddress = returnedAddress.address;

		if (selectionMode == 0) { // PICKUP
			if (returnedAddress != null) {
				if (!(realAddress.equals(""))) {
					bQuickSearchAddSearch.setText(returnedAddress.toString());
					searchTexts[0] = returnedAddress.toStringNoPremise();
					searchTexts[2] = returnedAddress.premise;
					pickupCancel.setVisibility(View.VISIBLE);
				} else {
					bQuickSearchAddSearch.setText("");
					pickupCancel.setVisibility(View.GONE);
				}
			}
		} else if (selectionMode == 1) {
			if (returnedAddress != null) {
				if (!(realAddress.equals(""))) {
					bQuickSearchDropoffSearch.setText(returnedAddress.toString());
					searchTexts[1] = returnedAddress.toStringNoPremise();
					searchTexts[3] = returnedAddress.premise;
					dropoffCancel.setVisibility(View.VISIBLE);
				} else {
					bQuickSearchDropoffSearch.setText("");
					dropoffCancel.setVisibility(View.GONE);
				}
			}
		}

		if (SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable())
			realAddress = addresses[0].toString();
		else
			realAddress = addresses[0].address;

		if (realAddress != null) {
			if (!(realAddress.equals(""))) {
				pickupCancel.setVisibility(View.VISIBLE);
			} else {
				pickupCancel.setVisibility(View.GONE);
			}
		} else {
			pickupCancel.setVisibility(View.GONE);
		}

		if (SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable())
			realAddress = addresses[1].toString();
		else
			realAddress = addresses[1].address;

		LOG.i("BOOKER", "Second Address:" + realAddress);
		if (realAddress != null) {
			if (!(realAddress.equals(""))) {
				dropoffCancel.setVisibility(View.VISIBLE);
			} else {
				dropoffCancel.setVisibility(View.GONE);
			}
		} else {
			dropoffCancel.setVisibility(View.GONE);
		}

	}

	@Override
	public void onLocationChanged(double lat, double lng, int precision, boolean fromGps) {
		LOG.i("BOOKER", "QuickSearch OnLocationChanged == editMode = " + editMode + " searchAddressSet = " + searchAddressSet);
		LOG.i("BOOKER", "Lat=" + lat + " Long=" + lng + " pre=" + precision);
		firstLocChanged = true;

		boolean isEditing = editMode;
		if (request_code == 20 && (addresses[1] == null || !addresses[1].isValid())) {
			isEditing = false;
		} else if (currentGpsLocSearch) {
			currentGpsLocSearch = false;
			isEditing = false;
		}

		if (!searchAddressSet && !isEditing && !gotGpsLocation) {
			Geopoint initialCenter = null;
			if (initWithMapCenterLat != 0.0 && initWithMapCenterLng != 0.0) {
				initialCenter = new Geopoint(initWithMapCenterLat, initWithMapCenterLng);
				initWithMapCenterLat = 0.0;
				initWithMapCenterLng = 0.0;
			}

			Geopoint currentPoint = bestPointSofar = new Geopoint(lat, lng);
			bestPrecisionSofar = precision;

			if (precision <= 20) {
				currentZoomLevel = 19.0;
			} else if (precision <= 50) {
				currentZoomLevel = 17.0;
			}

			try {
				if (initialCenter != null) {
					mapView.setScene(MapScene.createFromLocationAndZoomLevel(initialCenter, currentZoomLevel), MapAnimationKind.LINEAR);
				} else {
					mapView.setScene(MapScene.createFromLocation(currentPoint), MapAnimationKind.LINEAR);
				}
			} catch (Exception e) {
				// the scene is set again below without animation
			}

			if (initialCenter != null) {
				mapView.setScene(MapScene.createFromLocationAndZoomLevel(initialCenter, currentZoomLevel), MapAnimationKind.NONE);
			} else {
				mapView.setScene(MapScene.createFromLocationAndZoomLevel(bestPointSofar, currentZoomLevel), MapAnimationKind.NONE);
			}

			LOG.i("BOOKER", "map view zoom =" + currentZoomLevel);
			mapView.getUserLocation().setVisible(true);
			searchAddress(bestPointSofar, precision, false);
		}
	}

	private void expandGroup(final int groupPos, boolean delayed) {

		if (!exAddListAdapter.isEmpty()) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					exlvQuickSearchAddSearch.expandGroup(groupPos);
				}
			}, delayed ? 100 : 0);
		}
	}

	public void showSettingsAlert() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setMessage(R.string.loc_services_not_enabled);

		alertDialog.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				SeldalioSharedQuickSearchActivity.this.startActivity(intent);
			}
		});

		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alertDialog.show();
	}

	private void addressAlert(String message, boolean pickupPremiseNeeded, boolean viaPremiseNeeded) {

		boolean messageEmpty = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.SeldalioAppCompat_AlertDialog));
		builder.setCancelable(false);
		LinearLayout layout = new LinearLayout(this);
		final EditText[] editTexts = new EditText[2];

		final EditText edtViaPremise = new EditText(new ContextThemeWrapper(this, R.style.SeldalioAppCompat_EditText));
		edtViaPremise.getBackground().mutate();
		edtViaPremise.getBackground().setColorFilter(getResources().getColor(R.color.SeldalioSecondaryColor), PorterDuff.Mode.SRC_ATOP);
		edtViaPremise.setHintTextColor(getResources().getColor(R.color.SeldalioHintColor));
		edtViaPremise.setHighlightColor(getResources().getColor(R.color.SeldalioHintColor));
		final EditText edtPickupPremise = new EditText(new ContextThemeWrapper(this, R.style.SeldalioAppCompat_EditText));
		edtPickupPremise.getBackground().mutate();
		edtPickupPremise.getBackground().setColorFilter(getResources().getColor(R.color.SeldalioSecondaryColor), PorterDuff.Mode.SRC_ATOP);
		edtPickupPremise.setHintTextColor(getResources().getColor(R.color.SeldalioHintColor));
		edtPickupPremise.setHighlightColor(getResources().getColor(R.color.SeldalioHintColor));

		edtPickupPremise.setHint(getString(R.string.mandatory));
		if (request_code == 30) {
			edtPickupPremise.setHint(getString(R.string.optional));
		}

		layout.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics()));

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));

		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		layout.setPadding(padding, padding, padding, padding);

		if (message == null || message.trim().length() <= 0) {
			messageEmpty = true;
		} else {
			messageEmpty = false;
		}

		if (!messageEmpty) {
			TextView msg = new TextView(this);
			msg.setTextSize(18);
			msg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			msg.setText(message);
			msg.setGravity(Gravity.CENTER_HORIZONTAL);
			msg.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
			layout.addView(msg);
		}

		pickupWarn = false;

		if (pickupPremiseNeeded || viaPremiseNeeded) {
			if (pickupPremiseNeeded) {
				TextView msgPickup = new TextView(this);
				msgPickup.setTextSize(18);
				msgPickup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				String enterPickupPremiseText = getString(R.string.enter_premise_number);
				if (request_code == 30)
					enterPickupPremiseText = getString(R.string.via) + ": " + enterPickupPremiseText;
				else if (selectionMode == 0 && request_code != 400 && request_code != 100) {
					enterPickupPremiseText = getString(R.string.pickup) + ": " + enterPickupPremiseText;
					pickupWarn = true;
					showDropOffHint = true;
				} else if (selectionMode == 1 && !addresses[0].address.matches("^\\d+.*")
						&& !addresses[0].numbered) {
					if (request_code == 10 || request_code == 20) {
						enterPickupPremiseText = getString(R.string.pickup) + ": " + enterPickupPremiseText;
						pickupWarn = true;
						showDropOffHint = true;
					}
				}
				msgPickup.setText(enterPickupPremiseText);
				msgPickup.setGravity(Gravity.CENTER_HORIZONTAL);
				msgPickup.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
				layout.addView(msgPickup);

				edtPickupPremise.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				edtPickupPremise.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				edtPickupPremise.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(30)
				});
				edtPickupPremise.setLines(3);
				edtPickupPremise.setGravity(Gravity.BOTTOM);
				layout.addView(edtPickupPremise);

				editTexts[0] = edtPickupPremise;

			}
			if (viaPremiseNeeded) {
				TextView msgViaPickup = new TextView(this);
				msgViaPickup.setTextSize(18);
				msgViaPickup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				String enterViaPremiseText = getString(R.string.enter_premise_number);
				if (selectionMode == 1) {
					String addressText = getString(R.string.dropoff) + ": " + enterViaPremiseText;
					enterViaPremiseText = addressText;
				}

				msgViaPickup.setText(enterViaPremiseText);
				msgViaPickup.setGravity(Gravity.CENTER_HORIZONTAL);
				msgViaPickup.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
				layout.addView(msgViaPickup);

				edtViaPremise.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				edtViaPremise.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				edtViaPremise.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(30)
				});
				edtViaPremise.setLines(3);
				edtViaPremise.setGravity(Gravity.BOTTOM);
				edtViaPremise.setHint(getString(R.string.optional));
				layout.addView(edtViaPremise);

				editTexts[1] = edtViaPremise;
			}
		}

		builder.setView(layout);

		if (editTexts[1] != null)
			editTexts[1].requestFocus();
		else if (editTexts[0] != null)
			editTexts[0].requestFocus();

		if (editTexts[1] != null || editTexts[0] != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		// Click handling is done on the button itself so the dialog can stay open
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		if (pickupPremiseNeeded || viaPremiseNeeded) {
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
		}

		inputting = true;

		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

		final Button btnOK = dialog.getButton(-1);
		btnOK.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
		btnOK.setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));

		final boolean emptyMessage = messageEmpty;
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean dismiss = true;
				for (int i = 0; i < editTexts.length; i++) {
					if (addresses[i] == null || editTexts[i] == null)
						continue;
					String s = editTexts[i].getText().toString().trim();
					if (s != null && s.length() > 0) {
						if (pickupWarn && !isPremiseValid(s)) {
							warnPremiseWrong(editTexts[i]);
							return;
						}
						addresses[i].numbered = true;
						addresses[i].premise = s.trim();
					}
					if (i == 1 || request_code == 30)
						addresses[i].numbered = true;
					selectionMode = i;
					if (showDropOffHint) {
						showDropOffHint = false;
						bQuickSearchDropoffSearch.setHint(R.string.search_for_dropoff);
					}
					updateAddresses(addresses[i]);
				}
				LOG.i("BOOKER", "PREMISE EDIT = " + selectionMode);
				if (emptyMessage && selectionMode == 0 && (request_code == 20 || request_code == 10) && addresses[0].numbered) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
					if (!home_button_pressed) {
						flipSelectionMode();
					} else {
						home_button_pressed = false;
						checkAddresses();
					}
				} else if (emptyMessage && selectionMode == 1 && (request_code == 20 || request_code == 10)) {
					checkAddresses();
					InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				} else if (emptyMessage && selectionMode == 1 && viaPremiseNeeded) {
					checkAddresses();
					InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				} else if (emptyMessage && request_code != 20 && request_code != 10) {
					checkAddresses();
					InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				} else if (emptyMessage)
					dismiss = false;

				if (dismiss) {
					dialog.dismiss();
					inputting = false;
				}
			}
		});
		final Button btnCancel = dialog.getButton(-2);
		// The cancel button only exists when a premise has to be entered
		if (btnCancel != null) {
			btnCancel.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
			btnCancel.setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
					dialog.dismiss();
				}
			});
		}

	}

}
