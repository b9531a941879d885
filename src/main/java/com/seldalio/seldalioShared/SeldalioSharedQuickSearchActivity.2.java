package com.seldalio.seldalioShared;
import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.seldalio.adapters.SeldalioSharedQuickSearchAddressAdapter;
import com.seldalio.adapters.SeldalioSharedVehTypeExAdapter;
import com.seldalio.adapters.ExpandableItem;
import com.seldalio.common.Address;
import com.seldalio.conf.FavAddress;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.microsoft.maps.Geopoint;
import com.microsoft.maps.MapAnimationKind;
import com.microsoft.maps.MapScene;
import com.microsoft.maps.MapView;
import com.microsoft.maps.OnMapCameraChangedListener;
import com.microsoft.maps.OnMapDragListener;
import com.microsoft.maps.OnMapHoldingListener;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedQuickSearchActivity extends FragmentActivity implements View.OnClickListener,
        MapLocationHelper.LocationChangedListener,
		SeldalioSharedEditDialog.EditDialogDoneListener,SeldalioSharedEditDialog.EditDialogDoneListener2,
		ExpandableListView.OnChildClickListener,SeldalioSharedFreeVehicles.IFreeVehiclesListener,AdapterView.OnItemClickListener,
        OnMapCameraChangedListener, OnMapHoldingListener, OnMapDragListener, EasyPermissions.PermissionCallbacks {


	SeldalioSharedVehTypeExAdapter freeVehAdapter;

	List<String> vehicleTypes;
	
	int selectedFreeVehTypeIndex;
	int LastSelectedFreeVehTypeIndex;
	String selectedVehicleType;
	String lastSelectedVehicleType;
	boolean isVehListShowing;
	boolean showHomeForBack;
	boolean isFavShowing;
	boolean inputting;

    private MapView mapView;

    EditText bQuickSearchAddSearch, bQuickSearchDropoffSearch;
    ImageView bQuickSearchTakeMeHome;
	EditText editQuickSearchAddressLookupText;
	EditText editQuickSearchAddLookupPremise;
	int selectionMode;
	Button buttonGpsSearchRefreshClose, buttonQuickSearchFavs;
	TextView tvQuickSearchGpsMapStatus, tvQuickSearchGpsError, tvQuickSearchFreeVehETA;
	DrawerLayout mDrawerLayout;
	LinearLayout mDrawerContainer;
	LinearLayout overflowMenu;
	LinearLayout linQuickSearchFreeVeh;
	LinearLayout linQuickSearchFreeVehList;
	ListView lvQuickSearchFreeVeh;
	Address[] addresses;
	SeldalioSharedQuickSearchAddressAdapter exAddListAdapter;
	List<ExpandableItem> exAddList;
	ExpandableListView  exlvQuickSearchAddSearch;
	SeldalioSharedSaveCancelView viewSaveCancelQuickSearch;
	MapLocationHelper mapLocationHelper;
	SearchCountDown searchCountDown;
	boolean gotGpsLocation;
	ViewSwitcher vsQuickSearch;
    ImageView ibQuickSearchCurLoc;
    boolean mapUpdateAfterSearch;
    BottomSheetBehavior mBottomSheetBehaviour;
    int request_code;
    boolean searchingAddress;
    Geopoint bestPointSofar;
    int bestPrecisionSofar;
    boolean searchAddressSet;

	int vehSelMarker;
	String viewTitle;
	boolean canSwipe;
	boolean canAddFavs;
	ImageView pinCursor;
    AddressLocationMarkers addressLocationMarkers;

    boolean mapLocatorInit = false;

    boolean currentGpsLocSearch;

    boolean home_button_pressed;
	
	String [] searchTexts;


	private void setSelectionMode(int mode, boolean force)
	{
		selectionMode = mode;
		canSwipe = false;
		if (mode == 0)
		{
            if (request_code != 100 && request_code != 400 && request_code != 30) {
                setDropOffTitle(false);
            }

            if (request_code == 10 || request_code == 20) {
				LOG.i("BOOKER", "PICKUP SET");
				pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.map_pin_2x));
                tvQuickSearchFreeVehETA.setVisibility(View.VISIBLE);
			}
			
			if (addresses[0] !=null)
				bQuickSearchAddSearch.setText(addresses[0].toString());
			else
				bQuickSearchAddSearch.setText("");
			
			
			bQuickSearchAddSearch.requestFocus();
		}
		else if (mode == 1)
		{
			LOG.i("BOOKER", "** DROP OFF SET");

            if (request_code != 100 && request_code != 400 && request_code != 30) {
                setDropOffTitle(true);
            }
            if (request_code == 10 || request_code == 20) {
				pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.pickup_icon_v2));
			}

            tvQuickSearchFreeVehETA.setVisibility(View.INVISIBLE);
			if (addresses[1] != null)
				bQuickSearchDropoffSearch.setText(addresses[1].toString());
			else
				bQuickSearchDropoffSearch.setText("");

			bQuickSearchDropoffSearch.requestFocus();
		}
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				LOG.i("BOOKER", "** Can Swipe");
				canSwipe = true;
			}
		}, 100);

        if(addressLocationMarkers != null)
            overlayPins();

		if (mode >= 0) {
            Address address=addresses[mode];
            if (address != null && mapView != null)
            {
                if (address.hasValidLatLon())
                {
                    Geopoint point=new Geopoint(address.latitude, address.longitude);
                    mapView.setScene(MapScene.createFromLocationAndZoomLevel(point, getAZoomLevelFromBestPrecision()), MapAnimationKind.NONE);

                    if (force)
                    {
                        mapUpdateAfterSearch = true;
                        setPointAndSearchAddress(point);
                    }
                }
            }
		}
	}

    private void overlayPins(String... fromLocator) {
        if (addressLocationMarkers != null)
        {
            for (int i = 0; i < addresses.length; i++) {
                Address address = addresses[i];
                addressLocationMarkers.drawAddressLocation(address, i);
            }
        }
    }


    private void setDropOffTitle(boolean on) {
		if (on)
			viewTitle = getString(R.string.select_dropoff);
		else
			viewTitle = getString(R.string.app_name);
		viewSaveCancelQuickSearch.SetSubTitle(viewTitle);
	}

    @AfterPermissionGranted(101)
    private void resumeLocationHelper() {

        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(this, perms)) {
            if (mapLocationHelper != null)
                mapLocationHelper.resume();
        } else {
            EasyPermissions.requestPermissions(
                    this, getString(R.string.rationale_location), 101, perms);
        }
    }

    @Override
	public void onClick(View v) {
		int id = v.getId();
		LOG.i("BOOKER", id + " Clicked");
		
		if (id != R.id.overflowMenu)
			overflowMenu.setVisibility(View.GONE);

		
		 if (id == R.id.imageButtonBack) {
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getCurrentFocus() != null && imm != null) {
					imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
					imm.hideSoftInputFromInputMethod(this.getCurrentFocus().getWindowToken(), 0);
				}
			} catch (Exception ignored) {}

				if (!showHomeForBack)
					if (mBottomSheetBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED)
						mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
					else
						finishMe();
				else if (mDrawerLayout.isDrawerOpen(mDrawerContainer))
					mDrawerLayout.closeDrawer(mDrawerContainer);
				else
					mDrawerLayout.openDrawer(mDrawerContainer);
		 }
		 else if (id == R.id.imageViewQuickSearchAddCancel) {
			editQuickSearchAddressLookupText.setText("");
			editQuickSearchAddLookupPremise.setText("");
			editQuickSearchAddressLookupText.requestFocus();
			// reload recent address
			if (selectionMode == 1 && (request_code == 20 || request_code == 10))
				this.collapseAllListGroupExclude(getString(R.string.recents), true);
		 }
		else if (id == R.id.pickupCancel)
		{
			setSelectionMode(0);
			Address address = new Address();
			address.address = "";
			searchTexts[2] = searchTexts[0] = "";
			updateAddresses(address);
			setSelectionMode(0);
		}
		else if (id == R.id.dropoffCancel)
		{
			setSelectionMode(1);
			Address address = new Address();
			address.address  = "";
			searchTexts[3] = searchTexts[1] = "";
			updateAddresses(address);
			setSelectionMode(1);
		}
        else if (id == R.id.overflowButton)
        {
            int visibility = overflowMenu.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
            overflowMenu.setVisibility(visibility);
        }
        else if (id == R.id.nextButton) {
		    // if no destination, but need is set, proceed to setting
            if (!bQuickSearchDropoffSearch.hasFocus() &&
                    bQuickSearchDropoffSearch.getText().toString().trim().length() == 0 &&
                    SeldalioSharedApplication.getInstance().isDestinationRequired() &&
                    (request_code == 10 || request_code == 20))
            {
                setSelectionMode(1);
                bQuickSearchDropoffSearch.requestFocus();
            }
            else
                checkAddresses();
        }
		else if (id == R.id.vehSelDown)
			setSelectedVehicleType(-1);
		else if (id == R.id.vehSelUp)
			setSelectedVehicleType(+1);
		else if (id == R.id.buttonQuickSearchRefreshClose) {

			LOG.i("Booker", "Gps search refresh clicked :"+searchingAddress);

            if ((Integer)buttonGpsSearchRefreshClose.getTag() == 0)
            {
                if (!searchingAddress) {
                    ibQuickSearchCurLoc.setVisibility(View.GONE);
                    gotGpsLocation = false;
					exAddListAdapter.setData(null);
					tvQuickSearchGpsMapStatus.setVisibility(View.VISIBLE);
					tvQuickSearchGpsMapStatus.setText(R.string.searching_add_gps);
					tvQuickSearchGpsError.setVisibility(View.GONE);

                    if (request_code != 100 && request_code != 400)
                        bQuickSearchTakeMeHome.setVisibility(View.VISIBLE);

				    searchCountDown.cancel();
                    resumeLocationHelper();
					searchCountDown.start();
				}
            }
            else {
                try {
                    InputMethodManager inputManager = (InputMethodManager) v.getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                } catch (Exception ignored) {
                }

                vsQuickSearch.showPrevious();
                buttonGpsSearchRefreshClose.setTag(0);
                buttonGpsSearchRefreshClose.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sync, 0, 0, 0);
                buttonQuickSearchFavs.setVisibility(View.GONE);

                if (!mapLocatorInit)
                    initLocationHelper();
            }
		}
		else if (id == R.id.buttonQuickSearchAddSearch)
		{
            setDropOffTitle(false);
            if (selectionMode == 1) {
                setSelectionMode(0);
                bQuickSearchAddSearch.requestFocus();
            } else {
                if (bQuickSearchAddSearch.hasFocus()) showSearchView();
                bQuickSearchAddSearch.requestFocus();
            }
		}
		else if (id == R.id.QuickSearchDropoffSearch) {

			LOG.i("BOOKER", "DROP OFF CLICKED");
            setDropOffTitle(true);
            if (selectionMode == 0) {
                int res = checkAddress(0);
                if (res == 0) {
                    setSelectionMode(1);
                    bQuickSearchDropoffSearch.requestFocus();
                    showSearchView();// show search view
                } else if (res == 1)// addresses[0] is still but set it as invalid
                    addressAlert(getString(R.string.invalid_pickup), false, false);
                else if (res == 2) // for some reason, addresses[0] is still not set
                    addressAlert(null, true, false);
            } else {
                bQuickSearchDropoffSearch.requestFocus();
                showSearchView();// show search view
            }
        }
		else if (id == R.id.fab_home)
        {
            home_button_pressed = true;
            checkAddresses(true);
        }
		else if (id == R.id.fab_current)
        {
			Log.i("Current**", ""+bestPointSofar);
			searchAddressSet = false;

            if (bestPointSofar!= null) {
                mapView.setScene(MapScene.createFromLocation(bestPointSofar),
                        MapAnimationKind.LINEAR);
                inputting = false;
                searchAddress(bestPointSofar, bestPrecisionSofar, false);
            }
            else if (isGpsEnabled()) {
                searchAddressSet = false;
                currentGpsLocSearch = true;

                if (mapLocationHelper != null && mapLocatorInit)
                {
                    mapLocationHelper.stop();
                    searchCountDown.cancel();
                }
                initLocationHelper();
            }
        }
		else if (id == R.id.buttonQuickSearchShowFav)
			showFavs();
		else if (id == R.id.vehicleButton)
        {
            LastSelectedFreeVehTypeIndex = selectedFreeVehTypeIndex;
            lastSelectedVehicleType = selectedVehicleType;

            showHideFreeVehFilter();
        }
		else if (id == R.id.vehCancelButton)
        {
            showHideFreeVehFilter();

            if (!freeVehAdapter.getSelectedVehicleType().equals(lastSelectedVehicleType))
                freeVehAdapter.setSelectedVehicleType(lastSelectedVehicleType);

            vehSelMarker = LastSelectedFreeVehTypeIndex;
            setSelectedVehicleType(0);
        }
		else if (id == R.id.vehConfirmButton)
			OnVehicleConfirm();
		else if (id == R.id.buttonQuickSearchVehicleType || id == R.id.textViewSearchFreeVehHeading) {
            // no action for these views
        }
		else if (id == R.id.buttonQuickSearchShowAddSearchAndFav)
        {
			isFavShowing = true;
			showSearchView();
			showFavs();
		}
	}

	private void OnVehicleConfirm() {
		updateEtaText();
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.slideup);
		linQuickSearchFreeVehList.startAnimation(anim);
		linQuickSearchFreeVehList.setVisibility(View.GONE);
		linQuickSearchFreeVeh.setVisibility(View.GONE);
		isVehListShowing = false;
	}

	private void setHomeAddressAndFinish() {
        int homeAddressId = FavAddress.getInstance().getHomeAddressId();
        if (homeAddressId == -1)
        {
            Toast.makeText(this, R.string.home_add_not_set, Toast.LENGTH_SHORT).show();
            return;
        }

        if (bQuickSearchAddSearch.getText().length() > 0)
			setPremiseAndFinish(0, 0, true, true);
	}

	private void showFavs() {
		try
		{
			String item = getString(R.string.fav_address);
			collapseAllListGroupExclude(item);
			if (exAddList.size() > 0){
				if (exAddList.get(0).headerText.compareToIgnoreCase(item) == 0)
				{
					exlvQuickSearchAddSearch.expandGroup(0);
					exlvQuickSearchAddSearch.setSelectionFromTop(0, 0);
				}
				else if (exAddList.size() > 1 && exAddList.get(1).headerText.compareToIgnoreCase(item) == 0){
					exlvQuickSearchAddSearch.expandGroup(1);
					exlvQuickSearchAddSearch.setSelectionFromTop(exAddList.get(0).addressList.size(), 0);
				}
			}
			if (!canAddFavs)
				Toast.makeText(this, getString(R.string.fav_not_added), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			LOG.i("BOOKER", "error in show fav "+e.getMessage());
		}
	}

	private void showHideFreeVehFilter() {
		if (vehicleTypes != null && vehicleTypes.size() > 0)
		{
			int vis = linQuickSearchFreeVehList.getVisibility();
			LOG.i("BOOKER", "VEH LIST is "+vis);
			if (vis == View.GONE)
			{
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.slidedown);
				linQuickSearchFreeVehList.setVisibility(View.VISIBLE);
				linQuickSearchFreeVehList.startAnimation(anim);
				if (selectedFreeVehTypeIndex>=0)
					lvQuickSearchFreeVeh.smoothScrollToPosition(selectedFreeVehTypeIndex);

				isVehListShowing = true;
				linQuickSearchFreeVeh.setVisibility(View.VISIBLE);
			}
			else
			{
				Animation anim = AnimationUtils.loadAnimation(this,R.anim.slideup);
				linQuickSearchFreeVehList.startAnimation(anim);
				linQuickSearchFreeVehList.setVisibility(View.GONE);
				linQuickSearchFreeVeh.setVisibility(View.GONE);
				isVehListShowing = false;
			}
		}
	}

	private void checkAddresses() {
		checkAddresses(false);
	}

}
