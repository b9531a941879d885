package com.seldalio.seldalioShared;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.seldalio.adapters.SeldalioSharedQuickSearchAddressAdapter;
import com.seldalio.adapters.SeldalioSharedVehTypeExAdapter;
import com.seldalio.adapters.ExpandableItem;
import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.common.Address;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.verbs.ShowFree;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.microsoft.maps.Geopoint;
import com.microsoft.maps.MapCameraChangeReason;
import com.microsoft.maps.MapCameraChangedEventArgs;
import com.microsoft.maps.MapView;
import com.microsoft.maps.OnMapCameraChangedListener;
import com.microsoft.maps.OnMapDragListener;
import com.microsoft.maps.OnMapHoldingListener;
import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedQuickSearchActivity extends FragmentActivity
		implements
			View.OnClickListener,
			MapLocationHelper.LocationChangedListener,
			SeldalioSharedEditDialog.EditDialogDoneListener,
			SeldalioSharedEditDialog.EditDialogDoneListener2,
			ExpandableListView.OnChildClickListener,
			SeldalioSharedFreeVehicles.IFreeVehiclesListener,
			AdapterView.OnItemClickListener,
		OnMapCameraChangedListener,
		OnMapHoldingListener,
		OnMapDragListener,
			EasyPermissions.PermissionCallbacks {
	private static final int RC_LOCATION_FOR_QUICK_SEARCH = 101;

	// vars
	boolean doubleBack = false;

	private String[] titles;

	// layouts & containers
	Animation fi, fo;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	LinearLayout mDrawerContainer;
	MapLocationHelper mapLocationHelper;
	MenuListAdapter mMenuAdapter;
	ActionBarDrawerToggle mDrawerToggle;
	ViewSwitcher vsQuickSearch;
	LinearLayout linQuickSearchSearchFavBar, linQuickSearchMap,
			linQuickSearchSearchResult, linQuickSearchFreeVeh, linQuickSearchAddSearch, linQuickSearchFreeVehList;
	Handler mHandler;
	Runnable mRunnable;
	private GestureDetector vGestureDetector;
	private GestureDetector vEditTextGestureDetector;
	private GestureDetector vEditTextGestureDetector2;
	Address[] addresses;

	// list views & adapters
	ListView lvQuickSearchFreeVeh;
	SeldalioSharedVehTypeExAdapter freeVehAdapter;
	ExpandableListView exlvQuickSearchAddSearch;
	List<ExpandableItem> exAddList, addShortcuts;
	SeldalioSharedQuickSearchAddressAdapter exAddListAdapter;

	// texts
	TextView tvQuickSearchAddError, tvQuickSearchGpsError,
			tvQuickSearchNearest, tvQuickSearchFreeVehETA, tvVehTypeHeading;
	TextView DrawerTitle;
	TextView tvQuickSearchGpsMapStatus;

	// images, buttons, edit vars,
	LinearLayout overflowMenu;
	ImageButton overflowButton;
	ImageButton vehSelDown;
	ViewFlipper vehSelImage;
	ImageButton vehSelUp;
	ImageButton twitterButton;
	ImageButton fbButton;
	Button skipButton;
	Button nextButton;
	ImageView ibQuickSearchCurLoc;
	Button ibQuickSearchFreeVehFilter;
	ImageView IQuickSearchIcon;
	Button bQuickSearchShowFav;
	Button bQuickSearchAddFromHere;
	ImageView bQuickSearchTakeMeHome;
	EditText editQuickSearchAddLookupPremise;
	EditText bQuickSearchAddSearch;
	EditText bQuickSearchDropoffSearch;
	EditText editQuickSearchAddressLookupText;
	Button bQuickSearchVehicleType;
	ImageView imageViewQuickSearchAddCancel;
	ImageView pickupCancel;
	ImageView dropoffCancel;
	Button buttonGpsSearchRefreshClose;
	Button buttonQuickSearchFavs;
	AnimationDrawable loadingAnim;
	ImageView loading_spinner;
	ProgressBar pbQuickSearchAddLookupProgress;

	boolean editMode;
	SearchCountDown searchCountDown;
	TextWatcher searchTextWatcher;
	TextWatcher searchTextWatcherPremise;

	private MapView mapView;
	ImageView pinCursor;
	List<Address> recentAdd;
	List<Address> favAdd;
	ExpandableItem exRecentItem, exFavItem, expandableItemNearby;
	BottomSheetBehavior mBottomSheetBehaviour;
	View bottomSheet;
	Drawable locDrawable;

	Geopoint currentMapCenter = null;
	Geopoint lastMapCenter;

	private CurrentAddressHandler currentAddressHandler;
	AddressLocationMarkers addressLocationMarkers;
	FreeVehicleLocationMarkers freeVehicleLocationMarkers;

	// constants
	final double DEFAULT_ZOOM = 17.0;
	final double ZOOM_50 = 17.0;
	final double ZOOM_20 = 19.0;
	double currentZoomLevel = DEFAULT_ZOOM;
	final int COUNTDOWN_UPDATE_INTERVAL_MILLI = 500;
	final int TAG_REFRESH = 0;
	final int TAG_CLOSE = 1;
	// variables
	Geopoint bestPointSofar = null;
	Address selectedAddress = null;
	Address firstGPSaddress = null;
	int selectionMode = 0;
	boolean mapUpdateAfterSearch = false;
	boolean onCollapse = false;
	boolean canScroll = true;
	boolean canSwipe = true;
	int bestPrecisionSofar = 0;
	boolean gotGpsLocation = false;
	boolean favAddressSearch = false;
	boolean allowDragMarker = false;
	boolean touched = false;
	JsonReqRespHandler jsonTextSearchReq = null;
	JsonReqRespHandler jsonGpsSearchReq = null;
	JsonReqRespHandler jsonRefreshJwtReq = null;
	JsonReqRespHandler jsonAddressReqHandler = null;
	RetryableLocationSearchRequest retryableLocationSearchRequest = null;
	RetryableMatchSearchRequest retryableMatchSearchRequest = null;
	RetryableLocateForGpsSearchRequest retryableLocateForGpsSearchRequest = null;
	RetryableLocateForPremiseSearchRequest retryableLocateForPremiseSearchRequest = null;
	RetryableLocateForTextSearchRequest retryableLocateForTextSearchRequest = null;
	Boolean inProgress = false;
	boolean canAddFavs = false;
	boolean mapLocatorInit = false;
	boolean inputting = false;
	boolean home_button_pressed = false;
	int request_code;
	final int REQ_QUICK_BOOK_PICKUP = 10;
	final int REQ_QUICK_BOOK_DROPOFF = 20;
	final int REQ_QUICK_BOOK_VIA = 30;
	final int FAV_SEARCH_REQ_CODE = 100;
	final int REQ_HOME_ADDRESS = 400;
	boolean searchingAddress;

	int addSearchErrCount = 0;
	int refreshJwtErrCount = 0;
	int gpsSearchErrCount = 0;

	final int CALL_ERR_MAX = 3;

	// vehicle
	SeldalioSharedFreeVehicles fv = null;
	List<ShowFree.FreeVehicle> _freeVehList;
	List<String> vehicleTypes;
	int lastETA = 0;
	double freeVehMapCenterLat = 0, freeVehMapCenterLng = 0;
	int freeVehRadius = 0;

	List<String> _freeVehTypes = null;
	List<Integer> _freeVehEta = null;
	int vehSelMarker = 0;
	int selectedFreeVehTypeIndex = 0, LastSelectedFreeVehTypeIndex = 0;
	String selectedVehicleType = null;
	String lastSelectedVehicleType = null;
	int[] _freeVehColors = null;
	int viaIndex = -1;
	double initWithMapCenterLat = 0, initWithMapCenterLng = 0;
	boolean freeVehListPaused = false;
	boolean vehTypeSelectedFromFreeVehicles = false;
	Button bVehCancel;
	Button bVehConfirm;
	View vehicleActionBar;
	boolean isVehListShowing = false;
	boolean showHomeForBack = false;
	boolean colorFreeVeh = false;
	boolean showFree = false;
	int updatingViaIdx = -1;
	SeldalioSharedSaveCancelView viewSaveCancelQuickSearch;
	boolean isFavShowing = false;
	boolean homeButtonClicked = false;
	String viewTitle = "";
	boolean searchAddressSet = false;
	boolean currentGpsLocSearch = false;
	int editingPD = -1;
	boolean onInitPrem = true, onInitTxt = true;
	boolean showDropOffHint = false;
	boolean firstLocChanged = false;
	String[] searchTexts = {"", "", "", ""};
	boolean fromGpsSearch = false;
	boolean pickupWarn = false;
	int currentMoveReason = 0;

	@Override
	public boolean onMapCameraChanged(MapCameraChangedEventArgs mapCameraChangedEventArgs) {
		if (mapCameraChangedEventArgs.changeReason == MapCameraChangeReason.USER_INTERACTION) {

			if (mapView.getZoomLevel() != currentZoomLevel) {
				currentZoomLevel = mapView.getZoomLevel();
			}

			currentAddressHandler.obtainCurrentAddress();
		}
		return true;
	}

	private class RetryableLocationSearchRequest implements RetryableRequest {
		private boolean _isRetryable;
		private Geopoint bestPoint;
		private int precision;
		private boolean isBingMapsKeyAvailable;

		public RetryableLocationSearchRequest(Geopoint bestPoint, int precision, boolean isBingMapsKeyAvailable) {
			this.initialise(bestPoint, precision, isBingMapsKeyAvailable);
			this.reset();
		}

		public void initialise(Geopoint bestPoint, int precision, boolean isBingMapsKeyAvailable) {
			this.bestPoint = bestPoint;
			this.precision = precision;
			this.isBingMapsKeyAvailable = isBingMapsKeyAvailable;
		}

		@Override
		public boolean isRetryable() {
			return this._isRetryable;
		}

		@Override
		public void retry() {
			sendLocationRequest(bestPoint, precision, isBingMapsKeyAvailable);
			this._isRetryable = false;
		}

		@Override
		public void reset() {
			this._isRetryable = true;
		}

	}

	private class RetryableMatchSearchRequest implements RetryableRequest {
		private boolean _isRetryable;
		private String searchCriteria;

		public RetryableMatchSearchRequest(String searchCriteria) {
			this.initialise(searchCriteria);
			this.reset();
		}

		public void initialise(String searchCriteria) {
			this.searchCriteria = searchCriteria;
		}

		@Override
		public boolean isRetryable() {
			return this._isRetryable;
		}

		@Override
		public void retry() {
			sendMatchRequest(searchCriteria);
			this._isRetryable = false;
		}

		@Override
		public void reset() {
			this._isRetryable = true;
		}

	}

	private class RetryableLocateForGpsSearchRequest implements RetryableRequest {
		private boolean _isRetryable = true;

		@Override
		public boolean isRetryable() {
			return this._isRetryable;
		}

		@Override
		public void retry() {
			locateAddressForGpsSearch(firstGPSaddress);
			this._isRetryable = false;
		}

		@Override
		public void reset() {
			this._isRetryable = true;
		}
	}

	private class RetryableLocateForPremiseSearchRequest implements RetryableRequest {
		private boolean _isRetryable;
		private Address add;
		private String notes;
		private boolean setHome;

		public RetryableLocateForPremiseSearchRequest(Address add, String notes, boolean setHome) {
			this.initialise(add, notes, setHome);
			this.reset();
		}

		public void initialise(Address add, String notes, boolean setHome) {
			this.add = add;
			this.notes = notes;
			this.setHome = setHome;
		}

		@Override
		public boolean isRetryable() {
			return this._isRetryable;
		}

		@Override
		public void retry() {
			locateAddressForPremiseSearch(add, notes, setHome);
			this._isRetryable = false;
		}

		@Override
		public void reset() {
			this._isRetryable = true;
		}

	}

	private class RetryableLocateForTextSearchRequest implements RetryableRequest {
		private boolean _isRetryable = true;

		@Override
		public boolean isRetryable() {
			return this._isRetryable;
		}

		@Override
		public void retry() {
			locateAddressForTextSearch(selectedAddress);
			this._isRetryable = false;
		}

		@Override
		public void reset() {
			this._isRetryable = true;
		}

	}

	@Override
	public void onBackPressed() {
			try{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(getCurrentFocus()!=null && imm!=null) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					imm.hideSoftInputFromInputMethod(getCurrentFocus().getWindowToken(), 0);
				}

			}catch (Exception e){}
		if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
			mDrawerLayout.closeDrawer(mDrawerContainer);
		} else if (mBottomSheetBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
			onInitPrem = true;
			onInitTxt = true;
		} else if (isVehListShowing) {
			showHideFreeVehFilter();
		} else if (showHomeForBack) {
			// a second back press within two seconds exits
			if (doubleBack) {
				finishMe(6);

			} else {
				doubleBack = true;
			}

			Toast.makeText(this, R.string.press_back_exit,
					Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBack = false;
				}
			}, 2000);
		} else {
			finishMe();
		}
	}

	private void finishMe(final int... optional_request_code) {
		if (fv.isRunning()) {
			fv.stop();
		}
		System.gc();

		Intent intent = new Intent();

		int request_code = -1;
		if (optional_request_code.length > 0) {
			request_code = optional_request_code[0];
		}

		if (request_code == -1 && this.request_code == FAV_SEARCH_REQ_CODE) {
			request_code = 2;
		}

		if (request_code == -1 && this.request_code == REQ_HOME_ADDRESS) {
			request_code = 3;
		}

		if (request_code > -1) {
			intent.putExtra("SET_FRAG", request_code);
		}
		LOG.i("BOOKER", "quick search finishMe *** SET_FRAG = " + request_code);

		if (showHomeForBack) {
			intent.putExtra("SHOW_HOME_FOR_BACK", true);
		}

		if ((this.request_code != FAV_SEARCH_REQ_CODE) && (this.request_code != REQ_HOME_ADDRESS)) {
			if (vehTypeSelectedFromFreeVehicles) {
				if (vehicleTypes != null && vehicleTypes.size() > 0
						&& selectedFreeVehTypeIndex >= 0) {
					intent.putExtra("SEL_FREE_VEH_TYPE", this.vehicleTypes
							.get(selectedFreeVehTypeIndex));
					vehTypeSelectedFromFreeVehicles = false;
				}
			}
		}
		this.setResult(0, intent);
		this.finish();
	}

	public void flipSelectionMode() {
		if (selectionMode == 0) {
			setSelectionMode(1);
		} else if (selectionMode == 1) {
			setSelectionMode(0);
		}
	}

	private void setSelectionMode(int mode) {
		setSelectionMode(mode, false);
	}
}
