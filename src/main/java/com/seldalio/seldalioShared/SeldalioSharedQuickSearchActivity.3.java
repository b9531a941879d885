package com.seldalio.seldalioShared;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ViewSwitcher;
import androidx.fragment.app.FragmentActivity;

import com.seldalio.adapters.SeldalioSharedQuickSearchAddressAdapter;
import com.seldalio.adapters.ExpandableItem;
import com.seldalio.common.Address;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.maps.Geopoint;
import com.microsoft.maps.OnMapCameraChangedListener;
import com.microsoft.maps.OnMapDragListener;
import com.microsoft.maps.OnMapHoldingListener;
import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedQuickSearchActivity extends FragmentActivity implements View.OnClickListener,
		MapLocationHelper.LocationChangedListener, SeldalioSharedEditDialog.EditDialogDoneListener,
		SeldalioSharedEditDialog.EditDialogDoneListener2, ExpandableListView.OnChildClickListener,
		SeldalioSharedFreeVehicles.IFreeVehiclesListener, AdapterView.OnItemClickListener, OnMapCameraChangedListener,
		OnMapHoldingListener, OnMapDragListener, EasyPermissions.PermissionCallbacks {

		List<ExpandableItem> exAddList;
		SeldalioSharedQuickSearchAddressAdapter exAddListAdapter;
		JsonReqRespHandler jsonAddressReqHandler;
		Button buttonGpsSearchRefreshClose;
		int request_code;
		int selectionMode = 0;
		EditText editQuickSearchAddressLookupText;
		EditText bQuickSearchDropoffSearch;
		Address selectedAddress;
		ExpandableListView exlvQuickSearchAddSearch;
		ExpandableItem expandableItemNearby;
		Address firstGPSaddress;
		ViewSwitcher vsQuickSearch;
		boolean pickupWarn;
		View bottomSheet;
		BottomSheetBehavior mBottomSheetBehaviour;
		Button nextButton;
		String viewTitle;
		boolean homeButtonClicked;
		boolean searchAddressSet;
		boolean fromGpsSearch;

		RetryableLocateForTextSearchRequest retryableLocateForTextSearchRequest;

		private class RetryableLocateForTextSearchRequest implements RetryableRequest {
			private boolean _isRetryable = true;

			@Override
			public boolean isRetryable() {
				return _isRetryable;
			}

			@Override
			public void retry() {
				locateAddressForTextSearch(selectedAddress);
				_isRetryable = false;
			}

			@Override
			public void reset() {
				_isRetryable = true;
			}
		}


		RetryableLocateForPremiseSearchRequest retryableLocateForPremiseSearchRequest;
		private class RetryableLocateForPremiseSearchRequest implements RetryableRequest {
			private Address add;
			private String notes;
			private boolean setHome;

			private boolean _isRetryable;

			public RetryableLocateForPremiseSearchRequest(Address add, String notes, boolean setHome) {
				initialise(add, notes, setHome);
				reset();
			}

			public void initialise(Address add, String notes, boolean setHome) {
				this.add = add;
				this.notes = notes;
				this.setHome = setHome;
			}

			@Override
			public boolean isRetryable() {
				return _isRetryable;
			}

			@Override
			public void retry() {
				locateAddressForPremiseSearch(add, notes, setHome);
				_isRetryable = false;
			}

			@Override
			public void reset() {
				_isRetryable = true;
			}
		}

		private void checkAddresses(boolean useHomeAddress) {
			String alertText = null;
			boolean premiseNeeded = true;
			boolean secondPremiseNeeded = false;
			if (request_code != 20 && request_code != 10) {
				if (addresses[0].address.equals("")) {
					addressAlert(getString(R.string.valid_address_required), false, false);
				} else if (!addresses[0].address.matches("^\\d+.*") && !addresses[0].isNumbered()) {
					addressAlert(null, true, false);
				} else {
					finishAndReturnAddress(addresses[0]);
				}
			} else {
				int invalidIndex = -1;
				boolean homeNotSet = false;
				if (useHomeAddress) {
					int homeAddressId = FavAddress.getInstance().getHomeAddressId();
					if (homeAddressId == -1) {
						homeNotSet = true;
					} else {
						Address home = (Address) FavAddress.getInstance().getFavAddress().get(homeAddressId);
						setSelectionMode(1);
						updateAddresses(home);
						setSelectionMode(0);
					}
				}
				boolean pickupValid = !addresses[0].address.equals("")
						&& (addresses[0].address.matches("^\\d+.*") || addresses[0].isNumbered());
				boolean dropoffValid = pickupValid && (!addresses[1].address.equals("")
						&& (addresses[1].address.matches("^\\d+.*") || addresses[1].isNumbered())
						|| !SeldalioSharedApplication.getInstance().isDestinationRequired()
						&& addresses[1].address.equals(""));
				if (pickupValid && dropoffValid) {
					finishAndReturnAddress(addresses[0], addresses[1]);
				} else if (homeNotSet) {
					addressAlert(getString(R.string.home_add_not_set), false, false);
				} else if (!pickupValid || !dropoffValid) {
					String invalidText = null;
					if (addresses[0].address.equals("")) {
						invalidText = getString(R.string.invalid_pickup);
						invalidIndex = 0;
					}
					if (addresses[1].address.equals("")) {
						invalidText = getString(R.string.invalid_dropoff);
						invalidIndex = 1;
					}
					if (addresses[0].address.equals("") && addresses[1].address.equals("")) {
						alertText = getString(R.string.valid_address_required);
						premiseNeeded = false;
					} else if (invalidIndex == 0 || addresses[0].address.matches("^\\d+.*") || addresses[0].numbered) {
						if (invalidIndex != 1 && !addresses[1].address.matches("^\\d+.*") && !addresses[1].numbered) {
							// pickup is fine, drop-off still needs a premise
							premiseNeeded = false;
							secondPremiseNeeded = true;
						} else {
							alertText = invalidText;
							premiseNeeded = false;
						}
					}
					addressAlert(alertText, premiseNeeded, secondPremiseNeeded);
				}
			}
		}

		// 0 = valid, 1 = missing, 2 = no premise number
		public int checkAddress(int index) {
			if (addresses[index] == null)
				return 1;
			if (addresses[index].address.equals(""))
				return 1;
			if (!addresses[index].address.matches("^\\d+.*") && !addresses[index].isNumbered())
				return 2;
			return 0;
		}

		private void showSearchView() {
			if (((Integer) buttonGpsSearchRefreshClose.getTag()).intValue() == 0) {
				vsQuickSearch.showNext();
				buttonGpsSearchRefreshClose.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gps, 0, 0, 0);
			}
			bottomSheet.setVisibility(View.VISIBLE);
			mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
		}

		private void collapseAllListGroupExclude(String header) {
			collapseAllListGroupExclude(header, false);
		}

		private void collapseAllListGroupExclude(String header, boolean expandMatching) {
			try {
				int groupCount = exAddListAdapter.getGroupCount();
				for (int i = 0; i < groupCount; i++) {
					if (header != null) {
						if (exAddList.get(i).headerText.compareToIgnoreCase(header) != 0)
							exlvQuickSearchAddSearch.collapseGroup(i);
						if (expandMatching && exAddList.get(i).headerText.compareToIgnoreCase(header) == 0)
							exlvQuickSearchAddSearch.expandGroup(i);
					} else {
						exlvQuickSearchAddSearch.collapseGroup(i);
					}
				}
			} catch (Exception ex) {
			}
		}

		private void removeListGroupIfExists(String header) {
			try {
				int groupCount = exAddListAdapter.getGroupCount();
				for (int i = 0; i < groupCount; i++) {
					if (exAddList.get(i).headerText.compareToIgnoreCase(header) == 0) {
						exAddList.remove(i);
						exlvQuickSearchAddSearch.removeViewAt(i);
						return;
					}
				}
			} catch (Exception ex) {
			}
		}

		private void addNearbyIfNotExists() {
			if (exAddList.get(0).headerText.compareToIgnoreCase(getString(R.string.nearby)) != 0) {
				if (expandableItemNearby != null && expandableItemNearby.getChildItems().size() > 0)
					exAddList.add(0, expandableItemNearby);
			}
		}

		private void setPointAndSearchAddress(Geopoint pt) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					int accuracy = (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS;
					searchAddress(pt, accuracy, false);
				}
			}, 50L);
		}

		@Override
		public void OnEditDialogDone(int edittext, String edittext2, String edittext3, int parentposition, int childposition, boolean ishome){
			_OnEditDialogDone(edittext, edittext2, edittext3, parentposition, childposition, ishome);
		}

		@Override
		public void OnEditDialogDone(int edittext, String edittext2, String edittext3, int parentposition, int childposition){
			_OnEditDialogDone(edittext, edittext2, edittext3, parentposition, childposition, false);
		}

		boolean inputting;

		private void _OnEditDialogDone(int edittext, String edittext2, String edittext3, int parentposition, int childposition, boolean ishome) {
			if(selectedAddress!=null && selectedAddress.isValid())
				updateAddresses(selectedAddress);
			boolean foundPremise = (exAddList!=null && exAddList.size()>0);
			Address add = addresses[selectionMode];
			if(add!=null) {
				if (edittext2 != null && edittext2.length() > 0) {
					ExpandableItem ei;
					String premise = "";

					if (foundPremise) {
						try {
							ei = exAddList.get(childposition);
							if (ei != null && ei.premise != null && ei.premise.length() > 0)
								premise = ei.premise + " ";
						} catch (Exception ex) {
							Log.i("BOOKER", "Exception: "+ex.toString());
						}
					}

					add.numbered = true;
					add.premise = premise + edittext2.trim();

					LOG.i("BOOKER", "NUMBERED CHECK: " + add.numbered);
				}

				if (SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable() && (!add.hasValidLatLon() || add.hasValidPremise())) {
					retryLocateForPremiseSearchRequest(edittext3, ishome, add);
				} else {
					retryableLocateForPremiseSearchRequest = null;
					updateAddressesFromPremiseSearch(edittext3, ishome, add);
				}
			}

			finishPremiseSearch();
		}

		private void retryLocateForPremiseSearchRequest(String edittext3, boolean ishome, Address add) {
			if (retryableLocateForPremiseSearchRequest == null)
				retryableLocateForPremiseSearchRequest = new RetryableLocateForPremiseSearchRequest(add, edittext3, ishome);
			else
				retryableLocateForPremiseSearchRequest.initialise(add, edittext3, ishome);
			locateAddressForPremiseSearch(add, edittext3, ishome);
		}

		private void finishPremiseSearch() {
			inputting = false;
			if (showDropOffHint) {
				showDropOffHint = false;
				bQuickSearchDropoffSearch.setHint(R.string.search_for_dropoff);
			}
			mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}

		private void updateAddressesFromPremiseSearch(String edittext3, boolean ishome, Address add) {
			if(request_code == 100){
				add.notes = (edittext3 == null ? "" : edittext3);
				add.isHome = ishome;
				add.numbered = true;
				updateAddresses(add);
				checkAddresses();
			}
			if(request_code == 400){
				add.notes = (edittext3 == null ? "" : edittext3);
				add.numbered = true;
				updateAddresses(add);
				checkAddresses();
			}
			if(request_code==30 || selectionMode==1){
				add.numbered = true;
			}
			updateAddresses(add);
			if(selectionMode==1){
				flipSelectionMode();
				setSelectionMode(1);
			} else if(selectionMode==0){
				setSelectionMode(0, true);
				searchAddressSet = true;
			}
			nextButton.setEnabled(true);
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// only called for child clicks
			Log.i("BOOKER","CHILD VIEW CLICKED");
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editQuickSearchAddressLookupText.getWindowToken(), 0);
			setPremiseAndFinish(childPosition, groupPosition, false, false, true);
			return true;
		}
	
		boolean showDropOffHint;

	private void setPremiseAndFinish(int childPosition, int groupPosition, boolean fromGpsSearch, boolean homeButtonClicked) {
		setPremiseAndFinish(childPosition, groupPosition, fromGpsSearch, homeButtonClicked, false);
	}
			
		private void setPremiseAndFinish(int childPosition, int groupPosition, boolean fromGpsSearch, boolean homeButtonClicked, boolean fromChildClick){
			boolean mandatoryPremise = true;
			boolean showPremiseDialog = false;
			String pick = getString(R.string.enter_premise_number);
			pickupWarn = false;
			if(request_code==30) {
				pick = getString(R.string.via) + ": " + pick;
			}else if(selectionMode==0 && request_code!=400 && request_code!=100){
				pick = getString(R.string.pickup)+": "+pick;
				pickupWarn = true;
				showDropOffHint = true;
			}else if(selectionMode==1 && request_code!=400 && request_code!=100){
				pick = getString(R.string.dropoff)+": "+pick;
			}
			this.homeButtonClicked = homeButtonClicked;
			boolean shouldTryToMatchPremise = (!homeButtonClicked);
			boolean foundPremise = (exAddList!=null && exAddList.size()>0);
			if (shouldTryToMatchPremise) {
				if (!fromGpsSearch) {
					if (foundPremise) { // had some items to select from?
						ExpandableItem ei = exAddList.get(groupPosition);
						selectedAddress = new Address((Address) ei.getChildItems().get(childPosition));

						LOG.i("BOOKER", "NUMBERED? " + ei.numbered);

						Analytics.trackEvent(ei.isAnAddressShortcutList ? getString(R.string.aca_address_shortcut_select) :
								getString(R.string.aca_address_search_select));

						if (ei.numbered)
							selectedAddress.numbered = true;

						String premise = ei.premise;
						String description = ei.description;

						if (description != null && description.trim().length() > 0) {
							pick = description + "?";
							showPremiseDialog = true;
							mandatoryPremise = false;
							updateAddresses(selectedAddress);
						} else if (premise != null && premise.trim().length() > 0) {
							pick = premise + "?";
							showPremiseDialog = true;
							mandatoryPremise = false;
							updateAddresses(selectedAddress);
						} else {
							// if a number then accept it automatically
							if (!selectedAddress.address.matches("^\\d+.*") &&
									!selectedAddress.isNumbered()) {
								showPremiseDialog = true;
							} else {
								// go straight in
								boolean shouldPerformGeocodeRequest = SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable();
								if (!shouldPerformGeocodeRequest || selectedAddress.hasValidLatLon()) {
									updateAddressesFromTextSelection(selectedAddress);
								} else { // selected address does not have latlon
									if (jsonAddressReqHandler != null)
										jsonAddressReqHandler.cancel(true);
									if (shouldPerformGeocodeRequest) {
										if (retryableLocateForTextSearchRequest == null)
											retryableLocateForTextSearchRequest = new RetryableLocateForTextSearchRequest();
									} else {
										retryableLocateForTextSearchRequest = null;
									}
									locateAddressForTextSearch(selectedAddress);
								}
							}
						}
					}
				} else if (firstGPSaddress != null) { // from gps search
					selectedAddress = firstGPSaddress;
					if (firstGPSaddress.address.matches("^\\d+.*")) {
						updateAddresses(firstGPSaddress);
						if (selectionMode == 0)
							setSelectionMode(1);
						else if (selectionMode == 1)
							setSelectionMode(0);
					} else { // didnt match premise
						if (!addresses[selectionMode].numbered)
							updateAddresses(firstGPSaddress);
						showPremiseDialog = true;
					}
				}

				if (showPremiseDialog) {
					String title = null;
					if (homeButtonClicked) {
						title = viewTitle;
					} else {
						title = pick;
						pick = null;
					}

					Log.i("BOOKER","Dialog Details: "+title+", "+pick+", "+childPosition+", "+groupPosition);

					inputting = true;
					SeldalioSharedEditDialog dialog = new SeldalioSharedEditDialog(this, title, pick,
							childPosition, groupPosition);
					dialog.setClickListener(this);
					dialog.setHintText(getString(R.string.optional));
					if (selectionMode==0 && request_code!=30 && mandatoryPremise){
						if(pickupWarn)
							dialog.warnIfPremiseWrong();
						dialog.setHintText(getString(R.string.mandatory));
						dialog.isMandatory = true;
					}
					dialog.show();
				}
			} else if (homeButtonClicked && !addresses[0].address.equals("")) {
				int selectedFav = FavAddress.getInstance().getHomeAddressId();
				if (selectedFav != -1) {
					Address ad = (Address) FavAddress.getInstance().getFavAddress().get(selectedFav);
					finishAndReturnAddress(addresses[0], ad);
				}
			} else if (foundPremise && !addresses[0].address.equals("")) {
				finishAndReturnAddress(addresses[0]);
			}
		}

		private void updateAddressesFromTextSelection(Address selectedAddress) {
			if (fromGpsSearch) fromGpsSearch = false;
			updateAddresses(selectedAddress);
			inputting = false;
			if(selectionMode==1){
				flipSelectionMode();
				setSelectionMode(1);
			} else if(selectionMode==0){
				setSelectionMode(0, true);
				searchAddressSet = true;
			}
			nextButton.setEnabled(true);
			mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}

		public void updateAddresses(Address address) {
			updateAddresses(address, false);
		}

		Address[] addresses;
}
