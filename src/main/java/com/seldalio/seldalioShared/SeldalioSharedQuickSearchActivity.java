/*
 * Lets the user choose a pickup and drop-off, or a single via, favourite or home address, on a map
 * or from a text search in a bottom sheet. It returns the choice to the caller as Gson JSON extras
 * on the result intent. Location fixes from MapLocationHelper, the GPS countdown and user map
 * moves all end in searchAddress, which sends a Location request. LocationListener fills the
 * Nearby group and may write the first match into the active address slot. Typing sends Match or
 * Search requests whose results rebuild exAddList. Picking a row goes through setPremiseAndFinish,
 * an optional premise dialog and a Locate call for coordinates, then checkAddresses validates and
 * finishes. All steps share addresses[] indexed by selectionMode, and a 403 reply triggers
 * refreshJwt, which resends the request held in a retryable holder once.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.seldalio.adapters.ExpandableItem;
import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.adapters.SeldalioSharedQuickSearchAddressAdapter;
import com.seldalio.adapters.SeldalioSharedVehTypeExAdapter;
import com.seldalio.common.AccountUser;
import com.seldalio.common.Address;
import com.seldalio.common.AddressShortcut;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Recents;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.verbs.AddLookupResults;
import com.seldalio.verbs.Hello;
import com.seldalio.verbs.Locate;
import com.seldalio.verbs.Location;
import com.seldalio.verbs.Match;
import com.seldalio.verbs.Search;
import com.seldalio.verbs.ShowFree;
import com.seldalio.verbs.Verb;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.maps.GPSMapLocationProvider;
import com.microsoft.maps.Geopoint;
import com.microsoft.maps.Geoposition;
import com.microsoft.maps.MapAnimationKind;
import com.microsoft.maps.MapCameraChangeReason;
import com.microsoft.maps.MapCameraChangedEventArgs;
import com.microsoft.maps.MapDragEventArgs;
import com.microsoft.maps.MapElement;
import com.microsoft.maps.MapElementLayer;
import com.microsoft.maps.MapFlyout;
import com.microsoft.maps.MapHoldingEventArgs;
import com.microsoft.maps.MapIcon;
import com.microsoft.maps.MapImage;
import com.microsoft.maps.MapRenderMode;
import com.microsoft.maps.MapScene;
import com.microsoft.maps.MapUserInterfaceOptions;
import com.microsoft.maps.MapUserLocation;
import com.microsoft.maps.MapView;
import com.microsoft.maps.OnMapCameraChangedListener;
import com.microsoft.maps.OnMapDragListener;
import com.microsoft.maps.OnMapHoldingListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.collections4.ListUtils;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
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
	/**
	 * Both resumeLocationHelper and initLocationHelper are annotated with this code, so
	 * EasyPermissions calls them again when the requested permissions are granted.
	 */
	private static final int RC_LOCATION_FOR_QUICK_SEARCH = 101;

	// vars
	boolean doubleBack = false;

	/**
	 * Drawer labels; the clicked position is passed unchanged to finishMe as SET_FRAG, so the
	 * caller must interpret positions in this same order.
	 */
	private String[] titles;

	// layouts & containers
	Animation fi, fo;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	LinearLayout mDrawerContainer;
	MapLocationHelper mapLocationHelper;
	MenuListAdapter mMenuAdapter;
	ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Switches between the map side and the search side; the tag on buttonGpsSearchRefreshClose
	 * tells the code which side is showing (TAG_REFRESH means the map side).
	 */
	ViewSwitcher vsQuickSearch;
	LinearLayout linQuickSearchSearchFavBar, linQuickSearchMap,
			linQuickSearchSearchResult, linQuickSearchFreeVeh, linQuickSearchAddSearch, linQuickSearchFreeVehList;
	Handler mHandler;
	Runnable mRunnable;
	private GestureDetector vGestureDetector;
	private GestureDetector vPickupGestureDetector;
	private GestureDetector vDropoffGestureDetector;
	/**
	 * Two slots indexed by selectionMode: 0 is the pickup or the single address of via, favourite
	 * and home modes, 1 is the drop-off. onCreate fills both with empty Address objects before any
	 * listener can read them, and intent extras may replace them.
	 */
	Address[] addresses;

	// list views & adapters
	ListView lvQuickSearchFreeVeh;
	SeldalioSharedVehTypeExAdapter freeVehAdapter;
	ExpandableListView exlvQuickSearchAddSearch;
	/**
	 * exAddList backs the expandable search list and is replaced by a new list in several places,
	 * so exAddListAdapter.setData must follow each replacement. addShortcuts is built once in
	 * onCreate and appended to every rebuilt list.
	 */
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

	/**
	 * Read from the EDIT_MODE extra; while true, onLocationChanged does not overwrite the
	 * addresses with a GPS result, and the map set-up in onCreate switches to editingPD.
	 */
	boolean editMode;
	/**
	 * Times out the wait for a GPS fix; when it finishes, the best fix so far is searched, or the
	 * map centre if there is none.
	 */
	SearchCountDown searchCountDown;
	TextWatcher searchTextWatcher;
	TextWatcher searchTextWatcherPremise;

	private MapView mapView;
	ImageView pinCursor;
	List<Address> recentAdd;
	List<Address> favAdd;
	ExpandableItem exRecentItem, exFavItem, expandableItemNearby;
	//bottom sheet
	BottomSheetBehavior mBottomSheetBehaviour;
	View bottomSheet;
	Drawable locDrawable;

	/**
	 * Last map centre used to bias text searches and as the point of the debounced centre search.
	 */
	Geopoint currentMapCenter = null;
	Geopoint lastMapCenter;

	private CurrentAddressHandler currentAddressHandler;
	AddressLocationMarkers addressLocationMarkers;
	FreeVehicleLocationMarkers freeVehicleLocationMarkers;

	// constants
	final double DEFAULT_ZOOM = 17.0;
	/**
	 * Zoom levels named after the precision thresholds in onLocationChanged: a fix of 20 m or
	 * better uses ZOOM_20 (19), one of 50 m or better uses ZOOM_50 (17).
	 */
	final double ZOOM_50 = 17.0;
	final double ZOOM_20 = 19.0;
	double currentZoomLevel = DEFAULT_ZOOM;
	final int COUNTDOWN_UPDATE_INTERVAL_MILLI = 500;
	/**
	 * Values stored as the tag of buttonGpsSearchRefreshClose; onClick reads the tag to decide
	 * between restarting the GPS search and closing the search view.
	 */
	final int TAG_REFRESH = 0;
	final int TAG_CLOSE = 1;
	// variables
	Geopoint bestPointSofar = null; // lat, lon
	/**
	 * Copy of the row the user picked; the text-search retry holder and the edit dialog callback
	 * read it when they run, not when they are created.
	 */
	Address selectedAddress = null;
	/**
	 * First match of the latest Location response; the GPS locate retry holder reads this field
	 * when it resends.
	 */
	Address firstGPSaddress = null;
	/**
	 * Also used directly as the index into addresses[], so any value other than 0 or 1 would break
	 * every method that writes the active slot.
	 */
	int selectionMode = 0; // 0 = pickup, 1 = dropoff
	/**
	 * Set when setSelectionMode forces a search at a chosen address, so that the GPS result from
	 * that search refreshes the Nearby list without overwriting the chosen address;
	 * updateAddressDisplayFromGpsSearch clears it after one use.
	 */
	boolean mapUpdateAfterSearch = false;
	boolean onCollapse = false;
	boolean canScroll = true;
	boolean canSwipe = true;
	/**
	 * Precision in metres of bestPointSofar; 0 means no fix yet, and
	 * getAZoomLevelFromBestPrecision maps it to a zoom level.
	 */
	int bestPrecisionSofar = 0;
	/**
	 * Set by sendLocationRequest; while true, onLocationChanged ignores further fixes, and the
	 * refresh button clears it to allow a new search.
	 */
	boolean gotGpsLocation = false;
	boolean favAddressSearch = false;
	boolean allowDragMarker = false;
	boolean touched = false;
	/**
	 * jsonTextSearchReq is shared by the Search, Match and the text and premise Locate requests,
	 * so starting one of these replaces the handle to the previous one; the GPS search keeps its
	 * own handle.
	 */
	JsonReqRespHandler jsonTextSearchReq = null;
	JsonReqRespHandler jsonGpsSearchReq = null; // use this for the GPS Search
	JsonReqRespHandler jsonRefreshJwtReq = null;
	JsonReqRespHandler jsonAddressReqHandler = null;
	/**
	 * Retry holders passed to refreshJwt on a 403 reply; they are created only while
	 * isBingMapsKeyAvailable() is true and set to null otherwise, so no retry happens without the
	 * key.
	 */
	RetryableLocationSearchRequest retryableLocationSearchRequest = null;
	RetryableMatchSearchRequest retryableMatchSearchRequest = null;
	RetryableLocateForGpsSearchRequest retryableLocateForGpsSearchRequest = null;
	RetryableLocateForPremiseSearchRequest retryableLocateForPremiseSearchRequest = null;
	RetryableLocateForTextSearchRequest retryableLocateForTextSearchRequest = null;
	/**
	 * True while a Search or Match request is outstanding; a new search cancels that request, and
	 * both search listeners clear the flag when they complete.
	 */
	Boolean inProgress = false;
	boolean canAddFavs = false;
	boolean mapLocatorInit = false;
	/**
	 * True while a premise dialog or an edit is open; updateAddressDisplayFromGpsSearch does
	 * nothing while it is set, so GPS results cannot replace what the user is entering.
	 */
	boolean inputting = false;
	boolean home_button_pressed = false;
	/**
	 * Read from the REQ_CODE extra and chosen among the constants below: pickup and drop-off
	 * requests show both fields, the via, favourite and home requests show one field, and any
	 * other value only changes the title to the GPS search one.
	 */
	int request_code;
	final int REQ_QUICK_BOOK_PICKUP = 10;
	final int REQ_QUICK_BOOK_DROPOFF = 20;
	final int REQ_QUICK_BOOK_VIA = 30;
	final int FAV_SEARCH_REQ_CODE = 100;
	final int REQ_HOME_ADDRESS = 400;
	/**
	 * True from the moment a location search starts until LocationListener gets a reply; the
	 * refresh button is ignored while it is set.
	 */
	boolean searchingAddress;

	/**
	 * Counters of consecutive failed calls; when one reaches CALL_ERR_MAX it is reset to 0 and a
	 * help link is appended to the error text. For example, the third search in a row with no
	 * results shows the link.
	 */
	int addSearchErrCount = 0;
	int refreshJwtErrCount = 0;
	int gpsSearchErrCount = 0;

	final int CALL_ERR_MAX = 3;

	// vehicle
	SeldalioSharedFreeVehicles fv = null;
	/**
	 * Lists from the latest free-vehicle response. _freeVehEta is indexed one ahead of
	 * _freeVehTypes: entry 0 serves selection index 0 and the type at position i of _freeVehTypes
	 * uses entry i + 1 (see updateEtaText).
	 */
	List<ShowFree.FreeVehicle> _freeVehList;
	List<String> vehicleTypes;
	int lastETA = 0;
	double freeVehMapCenterLat = 0, freeVehMapCenterLng = 0;
	int freeVehRadius = 0; //meters

	List<String> _freeVehTypes = null;
	List<Integer> _freeVehEta = null;
	/**
	 * Carousel position in vehicleTypes; setSelectedVehicleType wraps it modulo the list size.
	 */
	int vehSelMarker = 0;
	/**
	 * Snapshot taken when the vehicle list opens, so the cancel button can restore the earlier
	 * selection.
	 */
	int selectedFreeVehTypeIndex = 0, LastSelectedFreeVehTypeIndex = 0;
	String selectedVehicleType = null;
	String lastSelectedVehicleType = null;
	/**
	 * 32 tint colours; rotateFreeVehicle indexes them by the vehicle type bit chosen from a
	 * vehicle's mask.
	 */
	int[] _freeVehColors = null;
	/**
	 * Via position from the VIA_INDEX extra, read in initMap and returned unchanged as VIA_INDEX.
	 */
	int viaIndex = -1;
	/**
	 * Optional start centre from the CENTER_MAP_LAT/LNG extras; 0.0 means not given, and
	 * onLocationChanged uses it once and then zeroes it.
	 */
	double initWithMapCenterLat = 0, initWithMapCenterLng = 0;
	/**
	 * Set by onPause when the free-vehicle poller was running, so onResume knows to restart it.
	 */
	boolean freeVehListPaused = false;
	boolean vehTypeSelectedFromFreeVehicles = false;
	Button bVehCancel;
	Button bVehConfirm;
	View vehicleActionBar;
	boolean isVehListShowing = false;
	/**
	 * From the SHOW_HOME_FOR_BACK extra; when true, back shows a home icon and opens the drawer,
	 * and leaving needs a double back press.
	 */
	boolean showHomeForBack = false;
	boolean colorFreeVeh = false;
	boolean showFree = false;
	/**
	 * Via index from the intent; free-vehicle polling in a via request only starts when this is 0.
	 */
	int updatingViaIdx = -1;
	SeldalioSharedSaveCancelView viewSaveCancelQuickSearch;
	boolean isFavShowing = false;
	boolean homeButtonClicked = false;
	String viewTitle = "";
	/**
	 * Set once an address has been chosen through the search or premise paths; after that, new
	 * location fixes no longer replace the addresses.
	 */
	boolean searchAddressSet = false;
	/**
	 * One-shot flag from the current-location button that lets the next fix through
	 * onLocationChanged even in edit mode.
	 */
	boolean currentGpsLocSearch = false;
	/**
	 * Passed to setSelectionMode by the map set-up in onCreate when editMode is on.
	 */
	int editingPD = -1; // 0 for pickup, 1 for dropoff
	/**
	 * Each flag makes its text watcher skip its next change and is then cleared; onBackPressed
	 * sets both again so the text written when the sheet reopens does not start a search.
	 */
	boolean onInitPrem = true, onInitTxt = true;
	/**
	 * Set when a pickup premise prompt is shown, so the drop-off field's hint can be replaced once
	 * that premise is done.
	 */
	boolean showDropOffHint = false;
	boolean firstLocChanged = false;
	/**
	 * Layout: [0] pickup text without premise, [1] drop-off text without premise, [2] pickup
	 * premise, [3] drop-off premise; the bottom sheet callback copies them back into the lookup
	 * fields when it expands.
	 */
	String[] searchTexts = {"", "", "", ""}; // Cache of the most recent search texts
	boolean fromGpsSearch = false;
	/**
	 * When true, premise entries are checked by isPremiseValid; it is set only for prompts about a
	 * pickup premise.
	 */
	boolean pickupWarn = false;
	int currentMoveReason = 0;

	@Override
	public boolean onMapCameraChanged(MapCameraChangedEventArgs mapCameraChangedEventArgs) {
		// Only user gestures lead to a search here, so scenes set by code (location fixes,
		// setSelectionMode) do not start another address search from this listener.
		if (mapCameraChangedEventArgs.changeReason == MapCameraChangeReason.USER_INTERACTION) {

			// The zoom the user picked is remembered so later scene changes in onLocationChanged
			// keep it.
			if (mapView.getZoomLevel() != currentZoomLevel) {
				currentZoomLevel = mapView.getZoomLevel();
			}

			// The search is debounced by CurrentAddressHandler, so a burst of camera events during
			// one gesture produces a single search of the final centre.
			currentAddressHandler.obtainCurrentAddress();
			// The free-vehicle poller is given the new centre and radius so it covers the area now
			// in view.
			updateFreeVehParams();
		}
		return true;
	}

	/**
	 * Holds the arguments of the last Location request so RefreshJwtListener can resend it after a
	 * new JWT. The flag allows one retry: retry() clears it and reset(), called on a successful
	 * reply, sets it again. So if the retried request also gets a 403, the second JWT refresh sees
	 * it as not retryable and shows the failure text.
	 */
	private class RetryableLocationSearchRequest implements RetryableRequest {
		private boolean _isRetryable;
		private Geopoint bestPoint;
		private int precision;
		private boolean isBingMapsKeyAvailable;

		/**
		 * initialise then reset, so a new holder always starts as retryable.
		 */
		public RetryableLocationSearchRequest(Geopoint bestPoint, int precision, boolean isBingMapsKeyAvailable) {
			this.initialise(bestPoint, precision, isBingMapsKeyAvailable);
			this.reset();
		}

		/**
		 * Reuses the holder for a new request without touching the flag, so a holder whose retry
		 * has been spent stays non-retryable until a successful reply calls reset.
		 */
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

	/**
	 * Retry holder for a Match text search, with the same one-retry rule as the location holder;
	 * it keeps the criteria string that is resent.
	 */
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

	/**
	 * Retry holder for the Locate call of a GPS search; it starts retryable and reads
	 * firstGPSaddress only when retry runs, so it resends whatever match is current then.
	 */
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

	/**
	 * Retry holder for the Locate call after a premise was entered; it keeps the address, notes
	 * and home flag so the resend can still update the favourite or home entry.
	 */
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

	/**
	 * Retry holder for the Locate call of a picked text result; it reads selectedAddress when
	 * retry runs.
	 */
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
			// The keyboard is hidden before any other handling; failures are ignored because there
			// may be no focused window.
			try{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(getCurrentFocus()!=null && imm!=null) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					imm.hideSoftInputFromInputMethod(getCurrentFocus().getWindowToken(), 0);
				}

			}catch (Exception e){}
		// Checked in order: open drawer, expanded sheet, open vehicle list, the double-press exit
		// when showHomeForBack is on, and otherwise a plain finish. Each press handles only the
		// first case that applies.
		if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
			mDrawerLayout.closeDrawer(mDrawerContainer);
		} else if (mBottomSheetBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
			// Lets the watchers skip the text the sheet callback writes into the lookup fields
			// when the sheet opens again.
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

			// The toast shows on both presses, so the exiting press shows it too.
			Toast.makeText(this, R.string.press_back_exit,
					Toast.LENGTH_SHORT).show();
			// Ends the two-second window for the second press.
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

	/**
	 * Leaves with RESULT_CANCELED. SET_FRAG is the explicit argument if given, else 2 for a
	 * favourite request or 3 for a home request; with neither it is left out. For example, drawer
	 * row 1 gives SET_FRAG 1, and back during a favourite request gives 2. The free-vehicle poller
	 * is stopped first.
	 */
	private void finishMe(final int... optionalFragPos) {
		if (fv.isRunning()) {
			fv.stop();
		}
		System.gc();

		Intent intent = new Intent();

		int fragPos = -1;
		if (optionalFragPos.length > 0) {
			fragPos = optionalFragPos[0];
		}

		if (fragPos == -1 && this.request_code == FAV_SEARCH_REQ_CODE) {
			fragPos = 2;
		}

		if (fragPos == -1 && this.request_code == REQ_HOME_ADDRESS) {
			fragPos = 3;
		}

		if (fragPos > -1) {
			intent.putExtra("SET_FRAG", fragPos);
		}
		LOG.i("BOOKER", "quick search finishMe *** SET_FRAG = " + fragPos);

		if (showHomeForBack) {
			intent.putExtra("SHOW_HOME_FOR_BACK", true);
		}

		// A vehicle type picked here is passed back only for booking and via requests, and only
		// after the user changed it; the flag is cleared once it has been sent.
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
		this.setResult(RESULT_CANCELED, intent);
		this.finish();
	}

	/**
	 * Swaps pickup and drop-off modes; any other value is left unchanged.
	 */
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

	/**
	 * Switches the active slot and updates the title, map pin image, ETA visibility, field text
	 * and focus to match. Swiping is blocked for 100 ms and the two address icons are redrawn. If
	 * the slot has coordinates the map jumps there; with force it also searches that point,
	 * setting mapUpdateAfterSearch so the result refreshes Nearby without replacing the chosen
	 * address.
	 */
	private void setSelectionMode(int mode, boolean force)
	{
		selectionMode = mode;
		canSwipe = false;
		if (mode == 0)
		{
            // The title only changes in booking modes; via, favourite and home keep the title set
            // in onCreate.
            if (request_code != FAV_SEARCH_REQ_CODE && request_code != REQ_HOME_ADDRESS && request_code != REQ_QUICK_BOOK_VIA) {
                setDropOffTitle(false);
            }

            if (request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF) {
				LOG.i("BOOKER", "PICKUP SET");
				pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.map_pin_2x));
                tvQuickSearchFreeVehETA.setVisibility(View.VISIBLE);
			}
			
			// A null slot shows an empty field rather than throwing.
			if (addresses[0] !=null)
				bQuickSearchAddSearch.setText(addresses[0].toString());
			else
				bQuickSearchAddSearch.setText("");
			
			
			bQuickSearchAddSearch.requestFocus();
		}
		else if (mode == 1)
		{
			LOG.i("BOOKER", "** DROP OFF SET");

            if (request_code != FAV_SEARCH_REQ_CODE && request_code != REQ_HOME_ADDRESS && request_code != REQ_QUICK_BOOK_VIA) {
                setDropOffTitle(true);
            }
            if (request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF) {
				pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.pickup_icon_v2));
			}

            tvQuickSearchFreeVehETA.setVisibility(View.INVISIBLE);
			if (addresses[1] != null)
				bQuickSearchDropoffSearch.setText(addresses[1].toString());
			else
				bQuickSearchDropoffSearch.setText("");

			bQuickSearchDropoffSearch.requestFocus();
		}
		// Swiping stays blocked for 100 ms after a mode change.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				LOG.i("BOOKER", "** Can Swipe");
				canSwipe = true;
			}
		}, 100);

        // Redraws both address icons so the one for the newly active slot is hidden and the other
        // is shown.
        if(addressLocationMarkers != null)
            overlayPins();

		// mode must be 0 or 1 here, because it indexes addresses[].
		if (mode >= 0) {
            Address address=addresses[mode];
            if (address != null && mapView != null)
            {
                if (address.hasValidLatLon())
                {
                    Geopoint point=new Geopoint(address.latitude, address.longitude);
                    // Zoom is 19 for a fix of 20 m or better and 17 otherwise, via
                    // getAZoomLevelFromBestPrecision.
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

    /**
     * Passes every slot with its index to drawAddressLocation, which moves each icon to its
     * address and hides the icon of the active slot; the argument is not read.
     */
    private void overlayPins(String... fromLocator) {
        if (addressLocationMarkers != null)
        {
            for (int i = 0; i < addresses.length; i++) {
                Address address = addresses[i];
                addressLocationMarkers.drawAddressLocation(address, i);
            }
        }
    }

    /**
     * Sets viewTitle as well as the subtitle, so later code that reads viewTitle (such as the
     * premise dialog for the home button) sees the same text.
     */
    private void setDropOffTitle(boolean on) {
		if (on)
			viewTitle = getString(R.string.select_dropoff);
		else
			viewTitle = getString(R.string.app_name);
		viewSaveCancelQuickSearch.SetSubTitle(viewTitle);
	}

    @AfterPermissionGranted(RC_LOCATION_FOR_QUICK_SEARCH)
    private void resumeLocationHelper() {

        // Storage permissions are requested with location ones, so the helper resumes only when
        // all four are granted.
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(this, perms)) {
            if (mapLocationHelper != null)
                mapLocationHelper.resume();
        } else {
            // If any permission is missing, the request is made instead and EasyPermissions calls
            // this method again after a grant, through the annotation.
            EasyPermissions.requestPermissions(
                    this, getString(R.string.rationale_location), RC_LOCATION_FOR_QUICK_SEARCH, perms);
        }
    }

    @Override
	public void onClick(View v) {
		// One handler serves every view that registered this activity as listener; it dispatches
		// on the view id.
		int id = v.getId();
		LOG.i("BOOKER", id + " Clicked");
		
		// Any click except on the menu itself closes the overflow menu.
		if (id != R.id.overflowMenu)
			overflowMenu.setVisibility(View.GONE);

		
		 // Without showHomeForBack, back collapses an expanded sheet or finishes; with it, the
		 // button opens or closes the drawer instead.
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
			// Clears both lookup fields; in booking modes, while editing the drop-off, the Recents
			// group is expanded again.
			editQuickSearchAddressLookupText.setText("");
			editQuickSearchAddLookupPremise.setText("");
			editQuickSearchAddressLookupText.requestFocus();
			// reload recent address
			if (selectionMode == 1 && (request_code == REQ_QUICK_BOOK_DROPOFF || request_code == REQ_QUICK_BOOK_PICKUP))
				this.collapseAllListGroupExclude(getString(R.string.recents), true);
		 }
		else if (id == R.id.pickupCancel)
		{
			// The mode is set before updateAddresses so the empty address goes into slot 0, and
			// set again after so the field and map pin show the cleared state. An address text of
			// "" makes checkAddress report the slot as missing.
			setSelectionMode(0);
			Address address = new Address();
			address.address = "";
			searchTexts[2] = searchTexts[0] = "";
			updateAddresses(address);
			setSelectionMode(0);
		}
		else if (id == R.id.dropoffCancel)
		{
			// Same sequence as the pickup cancel, applied to slot 1 and its search text cache
			// entries.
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
                    (request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF))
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

            // With TAG_REFRESH the button restarts the GPS search: the list is cleared, the
            // searching status is shown and the countdown and location helper restart. It does
            // nothing while a search is still running. With TAG_CLOSE it hides the keyboard and
            // returns to the map side.
            if ((Integer)buttonGpsSearchRefreshClose.getTag() == TAG_REFRESH)
            {
                if (!searchingAddress) {
                    ibQuickSearchCurLoc.setVisibility(View.GONE);
                    gotGpsLocation = false;
					exAddListAdapter.setData(null);
					tvQuickSearchGpsMapStatus.setVisibility(View.VISIBLE);
					tvQuickSearchGpsMapStatus.setText(R.string.searching_add_gps);
					tvQuickSearchGpsError.setVisibility(View.GONE);

                    if (request_code != FAV_SEARCH_REQ_CODE && request_code != REQ_HOME_ADDRESS)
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
                buttonGpsSearchRefreshClose.setTag(TAG_REFRESH);
                buttonGpsSearchRefreshClose.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sync, 0, 0, 0);
                buttonQuickSearchFavs.setVisibility(View.GONE);

                // The location helper is started if the map set-up has not started it yet.
                if (!mapLocatorInit)
                    initLocationHelper();
            }
		}
		else if (id == R.id.buttonQuickSearchAddSearch)
		{
            // Tapping the pickup field in drop-off mode switches back to pickup; in pickup mode
            // the search view opens only when the field already had focus, so the first tap just
            // focuses it.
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
                // The drop-off field opens only when the pickup is valid; checkAddress returns 1
                // for a missing pickup and 2 for one without a premise number, and each case gets
                // its own alert.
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
            // home_button_pressed lets the premise dialog's OK handler validate and return instead
            // of moving to the drop-off.
            home_button_pressed = true;
            // Passing true makes checkAddresses copy the stored home favourite into the drop-off
            // slot first.
            checkAddresses(true);
        }
		else if (id == R.id.fab_current)
        {
			Log.i("Current**", ""+bestPointSofar);
			// Clearing searchAddressSet lets the next fix replace the pickup again.
			searchAddressSet = false;

            // With a known fix the map recentres on it and that point is searched; otherwise, if
            // GPS is on, the helper restarts and currentGpsLocSearch lets its next fix through
            // even in edit mode.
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
            // Remembers the current choice so the cancel button can restore it.
            LastSelectedFreeVehTypeIndex = selectedFreeVehTypeIndex;
            lastSelectedVehicleType = selectedVehicleType;

            showHideFreeVehFilter();
        }
		else if (id == R.id.vehCancelButton)
        {
            // The list is closed first; the adapter selection, carousel position and labels are
            // then rolled back to the snapshot, and setSelectedVehicleType(0) refreshes the labels
            // without animating the carousel.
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
			// isFavShowing makes later list rebuilds in LocationListener open the favourites group
			// again.
			isFavShowing = true;
			showSearchView();
			showFavs();
		}
	}

	/**
	 * Closes the vehicle list with the slide-up animation after refreshing the ETA for the newly
	 * chosen type.
	 */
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
        // -1 means no home address is stored.
        int homeAddressId = FavAddress.getInstance().getHomeAddressId();
        if (homeAddressId == -1)
        {
            Toast.makeText(this, R.string.home_add_not_set, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only runs with a pickup entered; the home-button flag makes setPremiseAndFinish skip
        // matching and return the pickup with the home favourite.
        if (bQuickSearchAddSearch.getText().length() > 0)
			setPremiseAndFinish(0, 0, true, true);
	}

	private void showFavs() {
		try
		{
			// The favourites group can sit first or second (second when Nearby is at the top); it
			// is expanded and scrolled into view, and other groups are collapsed.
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
			// A toast tells the user when favourites cannot be added; errors from the list are
			// only logged.
			if (!canAddFavs)
				Toast.makeText(this, getString(R.string.fav_not_added), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			LOG.i("BOOKER", "error in show fav "+e.getMessage());
		}
	}

	/**
	 * Toggles the vehicle list by its current visibility and scrolls to the selected type when
	 * opening; with no vehicle types it does nothing.
	 */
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

		/**
		 * Validates before returning. Via, favourite and home modes check only slot 0: an empty
		 * text gets an alert, text without a leading digit that is not flagged numbered asks for a
		 * premise, and anything else is returned. Booking modes check both slots; the drop-off
		 * passes when it is numbered, or when it is empty and no destination is required. For
		 * example, pickup "12 High St" with an empty, optional drop-off returns two addresses.
		 */
		private void checkAddresses(boolean useHomeAddress) {
			String alertText = null;
			boolean premiseNeeded = true;
			boolean secondPremiseNeeded = false;
			if (request_code != REQ_QUICK_BOOK_DROPOFF && request_code != REQ_QUICK_BOOK_PICKUP) {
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
				// With useHomeAddress, the stored home favourite is written into the drop-off slot
				// and the mode returns to pickup before validation.
				if (useHomeAddress) {
					int homeAddressId = FavAddress.getInstance().getHomeAddressId();
					if (homeAddressId == -1) {
						homeNotSet = true;
					} else {
						Address home = FavAddress.getInstance().getFavAddress().get(homeAddressId);
						setSelectionMode(1);
						updateAddresses(home);
						setSelectionMode(0);
					}
				}
				// A premise counts as present when the text starts with a digit or the address is
				// flagged numbered; for example "High St" unflagged fails, "7 High St" passes.
				boolean pickupValid = !addresses[0].address.equals("")
						&& (addresses[0].address.matches("^\\d+.*") || addresses[0].isNumbered());
				boolean dropoffValid = pickupValid && (!addresses[1].address.equals("")
						&& (addresses[1].address.matches("^\\d+.*") || addresses[1].isNumbered())
						|| !SeldalioSharedApplication.getInstance().isDestinationRequired()
						&& addresses[1].address.equals(""));
				if (pickupValid && dropoffValid && !homeNotSet) {
					finishAndReturnAddress(addresses[0], addresses[1]);
				} else if (homeNotSet) {
					addressAlert(getString(R.string.home_add_not_set), false, false);
				} else if (!pickupValid || !dropoffValid) {
					// invalidIndex records the empty slot; when both are empty the drop-off (1)
					// wins, which matters for the branch below.
					String invalidText = null;
					if (addresses[0].address.equals("")) {
						invalidText = getString(R.string.invalid_pickup);
						invalidIndex = 0;
					}
					if (addresses[1].address.equals("")) {
						invalidText = getString(R.string.invalid_dropoff);
						invalidIndex = 1;
					}
					// Both slots empty gives a generic message with no premise fields.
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
			// Same rule as checkAddresses for one slot; for example "10 Main Rd" returns 0, ""
			// returns 1 and "Main Rd" unflagged returns 2.
			if (addresses[index] == null)
				return 1;
			if (addresses[index].address.equals(""))
				return 1;
			if (!addresses[index].address.matches("^\\d+.*") && !addresses[index].isNumbered())
				return 2;
			return 0;
		}

		private void showSearchView() {
			// The switch only happens while the map side is showing; the tag itself is left at
			// TAG_REFRESH here.
			if (((Integer) buttonGpsSearchRefreshClose.getTag()).intValue() == TAG_REFRESH) {
				vsQuickSearch.showNext();
				buttonGpsSearchRefreshClose.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gps, 0, 0, 0);
			}
			bottomSheet.setVisibility(View.VISIBLE);
			// Expanding the sheet runs its callback, which fills the lookup fields from the cache
			// and rebuilds the groups.
			mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
		}

		private void collapseAllListGroupExclude(String header) {
			collapseAllListGroupExclude(header, false);
		}

		/**
		 * With a null header every group is collapsed; otherwise groups whose header differs
		 * (ignoring case) are collapsed, and with expandMatching the matching one is expanded. The
		 * loop runs over the adapter's count while reading exAddList, and any exception is
		 * ignored.
		 */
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

		/**
		 * Removes only the first group whose header matches, ignoring case, then notifies the
		 * adapter; errors are ignored.
		 */
		private void removeListGroupIfExists(String header) {
			try {
				int groupCount = exAddListAdapter.getGroupCount();
				for (int i = 0; i < groupCount; i++) {
					if (exAddList.get(i).headerText.compareToIgnoreCase(header) == 0) {
						exAddList.remove(i);
						exAddListAdapter.notifyDataSetChanged();
						return;
					}
				}
			} catch (Exception ex) {
			}
		}

		private void addNearbyIfNotExists() {
			// Puts the cached Nearby group back at the top when the first group is something else
			// and Nearby has entries; exAddList must not be empty, because element 0 is read.
			if (exAddList.get(0).headerText.compareToIgnoreCase(getString(R.string.nearby)) != 0) {
				if (expandableItemNearby != null && expandableItemNearby.getChildItems().size() > 0)
					exAddList.add(0, expandableItemNearby);
			}
		}

		private void setPointAndSearchAddress(Geopoint pt) {
			// The search runs 50 ms later with GPS_SEARCH_ACCURACY_PRECISION_METERS as precision,
			// which exactly meets the gate in searchAddress, so the point is always searched
			// rather than sent down the map-centre fallback.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					int accuracy = (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS;
					searchAddress(pt, accuracy, false);
				}
			}, 50L);
		}

		@Override
		public void OnEditDialogDone(int button, String houseNo, String notesText, int fieldId, int groupId, boolean ishome){
			// Both dialog callbacks funnel into one handler; the variant without ishome passes
			// false.
			_OnEditDialogDone(button, houseNo, notesText, fieldId, groupId, ishome);
		}

		@Override
		public void OnEditDialogDone(int button, String houseNo, String notesText, int fieldId, int groupId){
			_OnEditDialogDone(button, houseNo, notesText, fieldId, groupId, false);
		}

		/**
		 * Called when the premise dialog closes. The picked row is written to the active slot, an
		 * entered house number becomes the premise (prefixed by the group's premise, e.g. "Flat"
		 * and "3" give "Flat 3") and marks the address numbered. With the map key and either no
		 * coordinates or a premise, a Locate request fills the details; otherwise the slot is
		 * updated at once. The sheet collapses either way.
		 */
		private void _OnEditDialogDone(int button, String houseNo, String notesText, int fieldId, int groupId, boolean ishome) {
			if(selectedAddress!=null && selectedAddress.isValid())
				updateAddresses(selectedAddress);
			boolean foundPremise = (exAddList!=null && exAddList.size()>0);
			Address add = addresses[selectionMode];
			if(add!=null) {
				// An empty or null house number leaves the premise and numbered flag as they were.
				if (houseNo != null && houseNo.length() > 0) {
					ExpandableItem ei;
					String premise = "";

					if (foundPremise) {
						try {
							ei = exAddList.get(groupId);
							if (ei != null && ei.premise != null && ei.premise.length() > 0)
								premise = ei.premise + " ";
						} catch (Exception ex) {
							Log.i("BOOKER", "Exception: "+ex.toString());
						}
					}

					add.numbered = true;
					add.premise = premise + houseNo.trim();

					LOG.i("BOOKER", "NUMBERED CHECK: " + add.numbered);
				}

				// Geocoding is needed when coordinates are missing, and also when a premise was
				// set, because the premise changes the address sent to Locate.
				if (SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable() && (!add.hasValidLatLon() || add.hasValidPremise())) {
					retryLocateForPremiseSearchRequest(notesText, ishome, add);
				} else {
					// Without a Locate call there is nothing to retry, so the holder is dropped.
					retryableLocateForPremiseSearchRequest = null;
					updateAddressesFromPremiseSearch(notesText, ishome, add);
				}
			}

			finishPremiseSearch();
		}

		/**
		 * One holder is kept and re-initialised with the new arguments; the Locate request is sent
		 * directly here, not through retry(), so the holder's retry stays unspent.
		 */
		private void retryLocateForPremiseSearchRequest(String notesText, boolean ishome, Address add) {
			if (retryableLocateForPremiseSearchRequest == null)
				retryableLocateForPremiseSearchRequest = new RetryableLocateForPremiseSearchRequest(add, notesText, ishome);
			else
				retryableLocateForPremiseSearchRequest.initialise(add, notesText, ishome);
			locateAddressForPremiseSearch(add, notesText, ishome);
		}

		/**
		 * Ends premise entry: inputting is cleared so GPS results may update again, the drop-off
		 * hint is restored if a pickup prompt changed it, and the sheet collapses.
		 */
		private void finishPremiseSearch() {
			inputting = false;
			if (showDropOffHint) {
				showDropOffHint = false;
				bQuickSearchDropoffSearch.setHint(R.string.search_for_dropoff);
			}
			mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}

		/**
		 * Favourite and home requests store the notes (null becomes ""), mark the address numbered
		 * and validate at once through checkAddresses, which may finish the activity. A favourite
		 * also records the home flag.
		 */
		private void updateAddressesFromPremiseSearch(String notesText, boolean ishome, Address add) {
			if(request_code == FAV_SEARCH_REQ_CODE){
				add.notes = (notesText == null ? "" : notesText);
				add.isHome = ishome;
				add.numbered = true;
				updateAddresses(add);
				checkAddresses();
			}
			if(request_code == REQ_HOME_ADDRESS){
				add.notes = (notesText == null ? "" : notesText);
				add.numbered = true;
				updateAddresses(add);
				checkAddresses();
			}
			// Via and drop-off addresses are accepted without a premise, so they are marked
			// numbered here.
			if(request_code==REQ_QUICK_BOOK_VIA || selectionMode==1){
				add.numbered = true;
			}
			updateAddresses(add);
			// In drop-off mode the flip to pickup and back refreshes both fields before staying on
			// the drop-off. In pickup mode the map recentres and the point is searched with
			// mapUpdateAfterSearch set, and searchAddressSet stops later fixes from replacing the
			// pickup.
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
			// The keyboard is hidden before the dialog or result, then the pick is handled as a
			// list selection; returning true marks the click as consumed.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editQuickSearchAddressLookupText.getWindowToken(), 0);
			setPremiseAndFinish(childPosition, groupPosition, false, false, true);
			return true;
		}

	private void setPremiseAndFinish(int childPosition, int groupPosition, boolean fromGpsSearch, boolean homeButtonClicked) {
		setPremiseAndFinish(childPosition, groupPosition, fromGpsSearch, homeButtonClicked, false);
	}

		/**
		 * Handles a picked list row or the first GPS match. The dialog prompt gets a via, pickup
		 * or drop-off prefix. A group with a description or premise asks for an optional premise.
		 * An address without a leading digit or numbered flag asks for a mandatory one. A numbered
		 * address is accepted at once, after a Locate call if the map key is set and coordinates
		 * are missing. With the home button, matching is skipped and the pickup is returned with
		 * the home favourite.
		 */
		private void setPremiseAndFinish(int childPosition, int groupPosition, boolean fromGpsSearch, boolean homeButtonClicked, boolean fromChildClick){
			boolean mandatoryPremise = true;
			boolean showPremiseDialog = false;
			String pick = getString(R.string.enter_premise_number);
			pickupWarn = false;
			// pickupWarn and showDropOffHint are set only for a pickup prompt in booking modes, so
			// only pickup premises are checked for letters or digits.
			if(request_code==REQ_QUICK_BOOK_VIA) {
				pick = getString(R.string.via) + ": " + pick;
			}else if(selectionMode==0 && request_code!=REQ_HOME_ADDRESS && request_code!=FAV_SEARCH_REQ_CODE){
				pick = getString(R.string.pickup)+": "+pick;
				pickupWarn = true;
				showDropOffHint = true;
			}else if(selectionMode==1 && request_code!=REQ_HOME_ADDRESS && request_code!=FAV_SEARCH_REQ_CODE){
				pick = getString(R.string.dropoff)+": "+pick;
			}
			// The parameter is copied to the field because finishAndReturnAddress sends it back as
			// HOME_CLICKED.
			this.homeButtonClicked = homeButtonClicked;
			boolean shouldTryToMatchPremise = (!homeButtonClicked);
			boolean foundPremise = (exAddList!=null && exAddList.size()>0);
			if (shouldTryToMatchPremise) {
				if (!fromGpsSearch) {
					if (foundPremise) { // had some items to select from?
						ExpandableItem ei = exAddList.get(groupPosition);
						// The row is copied, so later changes such as an added premise do not
						// alter the list entry.
						selectedAddress = new Address(ei.getChildItems().get(childPosition));

						LOG.i("BOOKER", "NUMBERED? " + ei.numbered);

						Analytics.trackEvent(ei.isAnAddressShortcutList ? getString(R.string.aca_address_shortcut_select) :
								getString(R.string.aca_address_search_select));

						if (ei.numbered)
							selectedAddress.numbered = true;

						String premise = ei.premise;
						String description = ei.description;

						// A description takes priority over a group premise as the prompt; both
						// make the premise optional, and the address is stored before the dialog
						// opens.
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
								// Without the map key no geocoding is possible, so the address is
								// used as it is; with coordinates already present it is not
								// needed.
								if (!shouldPerformGeocodeRequest || selectedAddress.hasValidLatLon()) {
									updateAddressesFromTextSelection(selectedAddress);
								} else { // selected address does not have latlon
									// The pending location request is cancelled so its reply
									// cannot overwrite the selection while Locate runs.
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
					// A GPS match starting with a digit is accepted and the mode swaps; otherwise
					// a premise is asked, and the slot is only overwritten when it is not already
					// numbered.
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
					// For the home button the dialog title is the screen title and pick is the
					// message; otherwise the prompt is the title and the message is null.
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
					// The premise is mandatory only for a pickup outside via mode with no
					// description or group premise; isMandatory and the mandatory hint are set
					// together.
					if (selectionMode==0 && request_code!=REQ_QUICK_BOOK_VIA && mandatoryPremise){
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
					Address ad = FavAddress.getInstance().getFavAddress().get(selectedFav);
					finishAndReturnAddress(addresses[0], ad);
				}
			} else if (foundPremise && !addresses[0].address.equals("")) {
				finishAndReturnAddress(addresses[0]);
			}
		}

		/**
		 * Applies a picked text result. In drop-off mode the flip to pickup and back refreshes
		 * both fields while staying on the drop-off; in pickup mode the chosen point is searched
		 * with mapUpdateAfterSearch set so the Nearby list refreshes without replacing the pickup.
		 * The sheet then collapses.
		 */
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

	/**
	 * Writes the address into the active slot and refreshes its field, the search text cache and
	 * the cancel icons. Any pending location request is cancelled first, so a late GPS reply
	 * cannot overwrite the address just set. With the map key the full toString() text decides
	 * emptiness, otherwise the raw address text.
	 */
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
					// The cache keeps the address text and premise apart so they can be shown in
					// separate lookup fields when the sheet opens.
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

		// Both cancel icons are then recomputed from both slots, because the inactive slot's icon
		// may be out of date.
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
		// Applies a fix only while no address was chosen, no edit is in progress and no location
		// request has yet been sent for a fix. A drop-off request without a valid drop-off, or a
		// fix requested by the current-location button, is let through even in edit mode.
		LOG.i("BOOKER", "QuickSearch OnLocationChanged == editMode = " + editMode + " searchAddressSet = " + searchAddressSet);
		LOG.i("BOOKER", "Lat=" + lat + " Long=" + lng + " pre=" + precision);
		firstLocChanged = true;

		boolean isEditing = editMode;
		if (request_code == REQ_QUICK_BOOK_DROPOFF && (addresses[1] == null || !addresses[1].isValid())) {
			isEditing = false;
		} else if (currentGpsLocSearch) {
			currentGpsLocSearch = false;
			isEditing = false;
		}

		if (!searchAddressSet && !isEditing && !gotGpsLocation) {
			Geopoint initialCenter = null;
			// The start centre from the intent is used for the first accepted fix only and then
			// cleared.
			if (initWithMapCenterLat != 0.0 && initWithMapCenterLng != 0.0) {
				initialCenter = new Geopoint(initWithMapCenterLat, initWithMapCenterLng);
				initWithMapCenterLat = 0.0;
				initWithMapCenterLng = 0.0;
			}

			Geopoint currentPoint = bestPointSofar = new Geopoint(lat, lng);
			bestPrecisionSofar = precision;

			// Fixes worse than 50 m keep the current zoom; for example precision 35 sets 17 and
			// precision 10 sets 19.
			if (precision <= 20) {
				currentZoomLevel = ZOOM_20;
			} else if (precision <= 50) {
				currentZoomLevel = ZOOM_50;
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

			// The scene is set again without animation, so the map ends at the right place even if
			// the animated call failed.
			if (initialCenter != null) {
				mapView.setScene(MapScene.createFromLocationAndZoomLevel(initialCenter, currentZoomLevel), MapAnimationKind.NONE);
			} else {
				mapView.setScene(MapScene.createFromLocationAndZoomLevel(bestPointSofar, currentZoomLevel), MapAnimationKind.NONE);
			}

			LOG.i("BOOKER", "map view zoom =" + currentZoomLevel);
			// The poller gets the new centre and radius, the user location marker is shown and the
			// fix is searched; a fix coarser than GPS_SEARCH_ACCURACY_PRECISION_METERS falls back
			// to the map centre inside searchAddress.
			updateFreeVehParams();
			mapView.getUserLocation().setVisible(true);
			searchAddress(bestPointSofar, precision, false);
		}
	}

	private void expandGroup(final int groupPos, boolean delayed) {

		// Expansion is posted, after 100 ms when delayed, otherwise on the next loop pass; nothing
		// happens when the adapter is empty.
		if (!exAddListAdapter.isEmpty()) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					exlvQuickSearchAddSearch.expandGroup(groupPos);
				}
			}, delayed ? 100 : 0);
		}
	}

	/**
	 * Offers to open the system location settings when the location helper could not start.
	 */
	public void showSettingsAlert() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setMessage(R.string.loc_services_not_enabled);

		alertDialog.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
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

	/**
	 * Builds an alert with an optional message and up to two premise fields. editTexts[0] is the
	 * pickup field and editTexts[1] the drop-off field, matching the addresses[] slots that the OK
	 * handler writes. The dialog cannot be cancelled, and the OK listener is replaced after show()
	 * so invalid input keeps it open.
	 */
	private void addressAlert(String message, boolean pickupPremiseNeeded, boolean dropoffPremiseNeeded) {

		boolean messageEmpty = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.SeldalioAppCompat_AlertDialog));
		builder.setCancelable(false);
		LinearLayout layout = new LinearLayout(this);
		final EditText[] editTexts = new EditText[2];

		final EditText edtDropoffPremise = new EditText(new ContextThemeWrapper(this, R.style.SeldalioAppCompat_EditText));
		edtDropoffPremise.getBackground().mutate();
		edtDropoffPremise.getBackground().setColorFilter(getResources().getColor(R.color.SeldalioSecondaryColor), PorterDuff.Mode.SRC_ATOP);
		edtDropoffPremise.setHintTextColor(getResources().getColor(R.color.SeldalioHintColor));
		edtDropoffPremise.setHighlightColor(getResources().getColor(R.color.SeldalioHintColor));
		final EditText edtPickupPremise = new EditText(new ContextThemeWrapper(this, R.style.SeldalioAppCompat_EditText));
		edtPickupPremise.getBackground().mutate();
		edtPickupPremise.getBackground().setColorFilter(getResources().getColor(R.color.SeldalioSecondaryColor), PorterDuff.Mode.SRC_ATOP);
		edtPickupPremise.setHintTextColor(getResources().getColor(R.color.SeldalioHintColor));
		edtPickupPremise.setHighlightColor(getResources().getColor(R.color.SeldalioHintColor));

		// The pickup premise is mandatory except in via mode.
		edtPickupPremise.setHint(getString(R.string.mandatory));
		if (request_code == REQ_QUICK_BOOK_VIA) {
			edtPickupPremise.setHint(getString(R.string.optional));
		}

		// 300 dp is converted to pixels for the current display density.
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

		// Cleared here and set again only when the prompt is about a pickup premise, so earlier
		// prompts do not make the OK handler check input.
		pickupWarn = false;

		if (pickupPremiseNeeded || dropoffPremiseNeeded) {
			if (pickupPremiseNeeded) {
				TextView msgPickup = new TextView(this);
				msgPickup.setTextSize(18);
				msgPickup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				String enterPickupPremiseText = getString(R.string.enter_premise_number);
				if (request_code == REQ_QUICK_BOOK_VIA)
					enterPickupPremiseText = getString(R.string.via) + ": " + enterPickupPremiseText;
				else if (selectionMode == 0 && request_code != REQ_HOME_ADDRESS && request_code != FAV_SEARCH_REQ_CODE) {
					enterPickupPremiseText = getString(R.string.pickup) + ": " + enterPickupPremiseText;
					pickupWarn = true;
					showDropOffHint = true;
				} else if (selectionMode == 1 && !addresses[0].address.matches("^\\d+.*")
						&& !addresses[0].numbered) {
					if (request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF) {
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
				// Premise entries are limited to 30 characters and shown as a three-line field
				// with suggestions off.
				edtPickupPremise.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(30)
				});
				edtPickupPremise.setLines(3);
				edtPickupPremise.setGravity(Gravity.BOTTOM);
				layout.addView(edtPickupPremise);

				editTexts[0] = edtPickupPremise;

			}
			if (dropoffPremiseNeeded) {
				TextView msgDropoffPremise = new TextView(this);
				msgDropoffPremise.setTextSize(18);
				msgDropoffPremise.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				String enterDropoffPremiseText = getString(R.string.enter_premise_number);
				if (selectionMode == 1) {
					enterDropoffPremiseText = getString(R.string.dropoff) + ": " + enterDropoffPremiseText;
				}

				msgDropoffPremise.setText(enterDropoffPremiseText);
				msgDropoffPremise.setGravity(Gravity.CENTER_HORIZONTAL);
				msgDropoffPremise.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
				layout.addView(msgDropoffPremise);

				edtDropoffPremise.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				edtDropoffPremise.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				edtDropoffPremise.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(30)
				});
				edtDropoffPremise.setLines(3);
				edtDropoffPremise.setGravity(Gravity.BOTTOM);
				edtDropoffPremise.setHint(getString(R.string.optional));
				layout.addView(edtDropoffPremise);

				editTexts[1] = edtDropoffPremise;
			}
		}

		builder.setView(layout);

		// Focus goes to the drop-off field when present, otherwise to the pickup field, and the
		// keyboard is forced open when any field exists.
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

		if (pickupPremiseNeeded || dropoffPremiseNeeded) {
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
		}

		inputting = true;

		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

		// The button listener is set after show(), because getButton returns null before the
		// dialog is shown.
		final Button btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		btnOK.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
		btnOK.setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));

		// The listener needs a final copy of the flag.
		final boolean emptyMessage = messageEmpty;
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean dismiss = true;
				// Slots without a field are skipped. A non-empty entry must pass isPremiseValid
				// when pickupWarn is set, otherwise the field shakes and the dialog stays open.
				// Each processed slot becomes the active mode in turn, so the last processed slot
				// decides the branches below.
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
					// Drop-off and via slots are marked numbered even with a blank entry, so an
					// optional premise left blank still passes checkAddress.
					if (i == 1 || request_code == REQ_QUICK_BOOK_VIA)
						addresses[i].numbered = true;
					selectionMode = i;
					if (showDropOffHint) {
						showDropOffHint = false;
						bQuickSearchDropoffSearch.setHint(R.string.search_for_dropoff);
					}
					updateAddresses(addresses[i]);
				}
				LOG.i("BOOKER", "PREMISE EDIT = " + selectionMode);
				// After a pickup premise in booking mode the keyboard hides and the mode moves on
				// to the drop-off, unless the home button started this flow, in which case the
				// addresses are validated and returned.
				if (emptyMessage && selectionMode == 0 && (request_code == REQ_QUICK_BOOK_DROPOFF || request_code == REQ_QUICK_BOOK_PICKUP) && addresses[0].numbered) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
					if (!home_button_pressed) {
						flipSelectionMode();
					} else {
						home_button_pressed = false;
						checkAddresses();
					}
				} else if (emptyMessage && selectionMode == 1 && (request_code == REQ_QUICK_BOOK_DROPOFF || request_code == REQ_QUICK_BOOK_PICKUP)) {
					checkAddresses();
					InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				} else if (emptyMessage && selectionMode == 1 && dropoffPremiseNeeded) {
					checkAddresses();
					InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				} else if (emptyMessage && request_code != REQ_QUICK_BOOK_DROPOFF && request_code != REQ_QUICK_BOOK_PICKUP) {
					checkAddresses();
					InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				} else if (emptyMessage)
					dismiss = false;

				// A dialog that shows a message is always dismissed once the entries are applied.
				if (dismiss) {
					dialog.dismiss();
					inputting = false;
				}
			}
		});
		final Button btnCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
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

    /**
     * Returns with RESULT_FIRST_USER, which tells the caller apart from the cancelled result of
     * finishMe. The first address goes in SEL_ADDRESS and the second, when given, in SEL_ADDRESS2,
     * both as Gson JSON. Nothing is returned while the active job limit is reached. finish() runs
     * even if building the intent throws.
     */
    private void finishAndReturnAddress(Address... address) {
        if (isJobLimitReached()) {
            LOG.i("BOOKER", "JOB LIMIT REACHED");
            Toast.makeText(this, R.string.active_job_limit_reached, Toast.LENGTH_LONG).show();
            return;
        }
        System.gc();
        try {
            Intent returnIntent = new Intent();
            String addressJson = new Gson().toJson(address[0]);
            String address2Json = "";
            returnIntent.putExtra("SEL_VT", selectedFreeVehTypeIndex);
            returnIntent.putExtra("SEL_ADDRESS", addressJson);
            if (address.length > 1) {
                address2Json = new Gson().toJson(address[1]);
                returnIntent.putExtra("SEL_ADDRESS2", address2Json);
            }
            Log.i("BOOKER", "ADDRESS 1: " + addressJson + "ADDRESS 2: " + address2Json);
            returnIntent.putExtra("HOME_CLICKED", homeButtonClicked);
            if (request_code == REQ_QUICK_BOOK_VIA) returnIntent.putExtra("VIA_INDEX", viaIndex);
            LOG.i("BOOKER", "vehTypeSelectedFromFreeVehicles = " + vehTypeSelectedFromFreeVehicles);
            // The free-vehicle type follows the same rule as in finishMe: only outside favourite
            // and home requests, and only after the user picked a type.
            if ((request_code != FAV_SEARCH_REQ_CODE)
                    && (request_code != REQ_HOME_ADDRESS) && vehTypeSelectedFromFreeVehicles) {
                if ((vehicleTypes != null) && vehicleTypes.size() > 0 && selectedFreeVehTypeIndex >= 0) {
                    returnIntent.putExtra("SEL_FREE_VEH_TYPE", vehicleTypes.get(selectedFreeVehTypeIndex));
                    vehTypeSelectedFromFreeVehicles = false;
                }
            }
            setResult(RESULT_FIRST_USER, returnIntent);
        } catch (Exception e) {}
        finish();
    }

    /**
     * Shows the invalid-address toast at the top of the screen, shakes the field through
     * translationX keyframes for 100 ms, and vibrates for 100 ms when a vibrator exists; errors
     * are ignored.
     */
    private void warnPremiseWrong(View view) {
        try {
            Toast toast = Toast.makeText(this, R.string.invalid_address, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
            ObjectAnimator.ofFloat(view, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0).setDuration(100).start();
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(100);
        } catch (Exception e) {}
    }

    private boolean isPremiseValid(String s) {
        // Needs at least one ASCII letter or digit anywhere; for example "Flat 2" passes and "--"
        // fails.
        return s.matches(".*[a-zA-Z0-9]+.*");
    }

    /**
     * Runs from the delayed runnable in onCreate once mapView is attached. It sets the gestures,
     * registers the camera listener, recentres with the precision-based zoom, reads the via index
     * and start centre extras and starts the location helper. The start centre is read before the
     * helper starts, so the first fix can use it.
     */
    private void initMap() {
        MapUserInterfaceOptions map = mapView.getUserInterfaceOptions();
        map.setZoomButtonsVisible(false);
        map.setZoomGestureEnabled(true);
        map.setRotateGestureEnabled(false);
        map.setCompassButtonVisible(false);
        map.setTiltButtonVisible(false);
        map.setTiltGestureEnabled(false);
        mapView.addOnMapCameraChangedListener(this);
        lastMapCenter = mapView.getCenter();
        mapLocationHelper = new MapLocationHelper(this);
        mapView.setScene(MapScene.createFromLocationAndZoomLevel(lastMapCenter, getAZoomLevelFromBestPrecision()), MapAnimationKind.LINEAR);
        if (request_code == REQ_QUICK_BOOK_VIA) viaIndex = getIntent().getIntExtra("VIA_INDEX", -1);
        freeVehicleLocationMarkers = new FreeVehicleLocationMarkers();
        initWithMapCenterLat = getIntent().getDoubleExtra("CENTER_MAP_LAT", 0.0D);
        initWithMapCenterLng = getIntent().getDoubleExtra("CENTER_MAP_LNG", 0.0D);
        initLocationHelper();
    }

    /**
     * Runs only while the application reports the check as not done; settings are updated and a
     * message shown only when either legacy card flag is set, and the check is marked complete in
     * every case.
     */
    private void removeRedundantCreditCards() {
        boolean removeCardsFlag = DefaultSettings.getInstance().getSettings().removeLegacyCards();
        boolean clearNon3DSecureCardFlag = DefaultSettings.getInstance().getSettings().clearLegacyNon3dSecureCard();
        if (removeCardsFlag || clearNon3DSecureCardFlag) {
            DefaultSettings.getInstance().update();
            showRemoveRedundantCardsMessage();
        }
        SeldalioSharedApplication.getInstance().redundantCardCheckCompleted();
    }

    private void showRemoveRedundantCardsMessage() {
        // Looking up the tag first stops a second copy of the message from being shown.
        AlertMsgDialogFragment dlg = ((AlertMsgDialogFragment) getSupportFragmentManager().findFragmentByTag("AlertMessage"));
        if (dlg == null) {
            dlg = new AlertMsgDialogFragment();
            dlg.message = getString(R.string.redundant_cards_removed);
            dlg.show(getSupportFragmentManager(),"AlertMessage");
        }
    }

    @AfterPermissionGranted(RC_LOCATION_FOR_QUICK_SEARCH)
    private void initLocationHelper() {
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // A null helper counts as started; a helper whose init fails leads to the location
            // settings alert instead.
            if ((mapLocationHelper == null) || mapLocationHelper.init()) {
                LOG.i("BOOKER", "QuickSearch OnCreate == editMode = " + editMode + " search countdown starting");
                mapLocatorInit = true;
                // The countdown starts with the helper, so a search still happens (with the best
                // fix or the map centre) when no good fix arrives in time.
                searchCountDown.start();
                searchingAddress = true;
                if (mapView != null) {
                    mapView.getUserLocation().startTracking(new GPSMapLocationProvider.Builder(getApplicationContext()).build());
                }
            } else showSettingsAlert();
        } else EasyPermissions.requestPermissions(this, getString(R.string.rationale_location), RC_LOCATION_FOR_QUICK_SEARCH, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // After a permanent denial the system would not ask again, so the app settings screen is
        // offered instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            Log.d("BOOKER", "returned from settings dialog");
        }
    }

    private void toastMe(String s) {
        toastMe(s, false);
    }

    private void toastMe(String s, boolean showShort) {
        Toast toast = Toast.makeText(this, s, showShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        try {
            // Styling goes through the toast's view; if that fails the toast is still shown,
            // unstyled.
            TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
            tv.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
            tv.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            toast.getView().setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));
        } catch (Exception e) {}
        toast.show();
    }

    /**
     * Searches the address at a point. A missing point or one whose precision is worse than
     * GPS_SEARCH_ACCURACY_PRECISION_METERS falls back to the current map centre after 1 s. The
     * error status is shown when the countdown started the search or when the point was null. A
     * good point stops the helper and countdown and sends a Location request through a retry
     * holder when the map key is set.
     */
    private void searchAddress(Geopoint point, int precision, boolean startOffGPSLocationSearch) {
        try {
            if ((point == null) || (precision > (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS)) {
                if (startOffGPSLocationSearch || (precision <= (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS))
                    tvQuickSearchGpsMapStatus.setText(R.string.gps_locate_error);
                LOG.i("BOOKER", "Searching address at lat == null best point so far ");
                searchingAddress = false;
                gotGpsLocation = false;
                // If the map view does not exist yet it is created and attached here before the
                // map centre is searched.
                if (mapView == null) {
                    mapView = new MapView(getApplicationContext(), MapRenderMode.VECTOR);
                    mapView.setCredentialsKey(SeldalioSharedApplication.getInstance().bingMapsKey());
                    FrameLayout mapViewContainer = findViewById(R.id.map_view);
                    mapViewContainer.addView(mapView);
                    searchForCurrentCentrePoint();
                } else {
                    searchForCurrentCentrePoint();
                }
            } else {
                LOG.i("BOOKER", "Searching address at lat ==" + point.getPosition().getLatitude() + " lng = " + point.getPosition().getLongitude() + " pre = " + precision);
                if (mapLocationHelper != null && mapLocationHelper.isRunning()) mapLocationHelper.stop();
                searchCountDown.cancel();
                tvQuickSearchGpsMapStatus.setVisibility(View.GONE);
                currentMapCenter = mapView.getCenter();
                LOG.i("Booker", "GPS Address Searching precision ==" + precision);
                // Only requests sent with the map key carry a JWT, so only they can get a 403 that
                // needs the retry holder.
                boolean isBingMapsKeyAvailable = SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable();
                if (isBingMapsKeyAvailable) {
                    if (retryableLocationSearchRequest == null) {
                        retryableLocationSearchRequest = new RetryableLocationSearchRequest(point, precision, isBingMapsKeyAvailable);
                    } else {
                        retryableLocationSearchRequest.initialise(point, precision, isBingMapsKeyAvailable);
                    }
                } else retryableLocationSearchRequest = null;
                sendLocationRequest(point, precision, isBingMapsKeyAvailable);
            }
        } catch (Exception e) {
            LOG.i("BOOKER", "searchAddress exception " + e.getMessage());
        }
    }

    /**
     * Builds the Location verb from the point and precision and picks the version constant by
     * whether the map key is set. Any earlier request on the same handle is cancelled. Setting
     * gotGpsLocation stops onLocationChanged from sending more requests until a refresh clears it.
     */
    private void sendLocationRequest(Geopoint point, int precision, boolean isBingMapsKeyAvailable) {
        Location cl = new Location();
        cl.req.latitude = point.getPosition().getLatitude();
        cl.req.longitude = point.getPosition().getLongitude();
        cl.req.precision = precision;
        cl.req.version = isBingMapsKeyAvailable ? SeldalioDefs.BING_MAPS_LOCATION_VERSION : SeldalioDefs.LOCATION_VERSION;
        try {
            if (jsonAddressReqHandler != null) jsonAddressReqHandler.cancel(true);
        } catch (Exception e) {}
        nextButton.setEnabled(true);
        jsonAddressReqHandler = new JsonReqRespHandler(new LocationListener());
        if (isBingMapsKeyAvailable) {
            jsonAddressReqHandler.setAuthBearerJwt(SeldalioSharedApplication.getInstance().jwt());
        }
        jsonAddressReqHandler.sendJSON(this, cl, false, null, !isBingMapsKeyAvailable);
        searchingAddress = true;
        gotGpsLocation = true;
    }

    /**
     * After 1000 ms the saved centre is searched through setPointAndSearchAddress, whose fixed
     * precision passes the gate; a null centre starts no search.
     */
    private void searchForCurrentCentrePoint() {
        currentMapCenter = mapView.getCenter();
        if (currentMapCenter != null) {
            searchingAddress = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                LOG.i("BOOKER", "searchAddress no valid gps using map center - getting addresses");
                setPointAndSearchAddress(currentMapCenter);
                nextButton.setEnabled(true);
                }
            }, 1000);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings({"unchecked"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // searchAddressSet starts false, so the first fix may fill the pickup.
        super.onCreate(savedInstanceState);
        searchAddressSet = false;

        setContentView(R.layout.drawer_layout_search_updated);

        linQuickSearchSearchFavBar = findViewById(R.id.linQuickSearchSearchFavBar);
        editMode = getIntent().getBooleanExtra("EDIT_MODE", false);

        LOG.i("BOOKER", "QuickSearch OnCreate == editMode = " + editMode + " editingPD " + editingPD);

        if (editMode)
            inputting = true;

        // Both slots exist before any listener can run, so later code may read
        // addresses[i].address without a null check here.
        addresses = new Address[2];
        addresses[0] = new Address();
        addresses[1] = new Address();

        mapUpdateAfterSearch = false;

        // The pickup and drop-off fields route every touch through these detectors and return
        // true, so they never take typing; a confirmed single tap is sent to onClick instead.
        vGestureDetector = new GestureDetector(this, new CarouselGestureListener());
        vPickupGestureDetector = new GestureDetector(this, new PickupTapListener());
        vDropoffGestureDetector = new GestureDetector(this, new DropoffTapListener());

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        overflowButton = findViewById(R.id.overflowButton);
        overflowButton.setOnClickListener(this);

        overflowMenu = findViewById(R.id.overflowMenu);

        fbButton = findViewById(R.id.fbButton);
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeldalioSharedApplication.getInstance().openFaceBook();
            }
        });

        twitterButton = findViewById(R.id.twitterButton);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeldalioSharedApplication.getInstance().openTwitter();
            }
        });

        // Each social button is shown only when its link is non-empty.
        String faceLink = SeldalioSharedApplication.getInstance().getFaceBookLink();
        int visibleFaceLink = (faceLink != null) && (faceLink.length() > 0) ? View.VISIBLE : View.GONE;
        fbButton.setVisibility(visibleFaceLink);
        String twitLink = SeldalioSharedApplication.getInstance().getTwitterLink();
        int visibleTwitLink = (twitLink != null) && (twitLink.length() > 0) ? View.VISIBLE : View.GONE;
        twitterButton.setVisibility(visibleTwitLink);

        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);
        pinCursor = findViewById(R.id.imageViewTarget);

        // Get list items from strings.xml
        titles = new String[]{
                getString(R.string.home),
                getString(R.string.bookings),
                getString(R.string.fav_address),
                getString(R.string.settings),
                getString(R.string.about)
        };

        // Get the ListView and Bind it with the Drawer items
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.listview_drawer);
        DrawerTitle = findViewById(R.id.drawer_title);
        DrawerTitle.setText(UserInfo.getInstance().getUserName(getString(R.string.welcome)));
        mMenuAdapter = new MenuListAdapter(SeldalioSharedQuickSearchActivity.this, titles);
        mDrawerContainer = findViewById(R.id.drawer_container);
        mDrawerList.setAdapter(mMenuAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Activate Navigation Drawer Toggle
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.side_nav_bar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                viewSaveCancelQuickSearch.DisplayBackWithHomeIcon(true);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                viewSaveCancelQuickSearch.DisplayBackWithExitIcon();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        bottomSheet = findViewById(R.id.search_sheet);
        bottomSheet.setVisibility(View.INVISIBLE);
        mBottomSheetBehaviour = BottomSheetBehavior.from(bottomSheet);
        // A 30 px peek height; the sheet also starts invisible until the search view is opened.
        mBottomSheetBehaviour.setPeekHeight(30);
        mBottomSheetBehaviour.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                // On collapse the sheet hides, the title returns to the mode's title, and both
                // lookup fields are cleared while onCollapse is true, so the watchers do not start
                // searches for that clearing.
                if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    bottomSheet.setVisibility(View.INVISIBLE);
                    if (request_code == REQ_QUICK_BOOK_DROPOFF || request_code == REQ_QUICK_BOOK_PICKUP)
                        viewTitle = getString(R.string.app_name);
                    if (selectionMode == 1)
                        setDropOffTitle(true);

                    onCollapse = true;
                    viewSaveCancelQuickSearch.SetSubTitle(viewTitle);
                    editQuickSearchAddLookupPremise.setText("");
                    editQuickSearchAddressLookupText.setText("");
                } else if (BottomSheetBehavior.STATE_DRAGGING == newState || BottomSheetBehavior.STATE_EXPANDED == newState) {

                    onCollapse = false;
                    bottomSheet.setVisibility(View.VISIBLE);
                    // On expand the lookup fields are filled from the active slot and then from
                    // the search text cache. In booking modes the pickup side drops old search
                    // results and reopens Nearby, while the drop-off side reopens Recents.
                    Address a = (addresses != null) ? addresses[selectionMode] : null;
                    if (a != null && a.premise != null && a.premise.length() > 0) {
                        editQuickSearchAddLookupPremise.setText(a.premise);
                    }
                    editQuickSearchAddressLookupText.setText(a.toStringNoPremise());

                    // When it is moved to the pickup, change the heading to display "pickup"
                    if (selectionMode == 0 && (request_code == REQ_QUICK_BOOK_DROPOFF || request_code == REQ_QUICK_BOOK_PICKUP)) {

                        viewTitle = getString(R.string.pickup);
                        if (searchTexts[2] != null && searchTexts[2].length() > 0) {
                            editQuickSearchAddLookupPremise.setText(searchTexts[2]);
                        }
                        if (searchTexts[0] != null && searchTexts[0].length() > 0) {
                            editQuickSearchAddressLookupText.setText(searchTexts[0]);
                        }
                        removeListGroupIfExists(getString(R.string.search_results));
                        addNearbyIfNotExists();
                        collapseAllListGroupExclude(getString(R.string.nearby), true);
                        exAddListAdapter.notifyDataSetChanged();
                    }

                    if (selectionMode == 1 && (request_code == REQ_QUICK_BOOK_DROPOFF || request_code == REQ_QUICK_BOOK_PICKUP)) {

                        viewTitle = getString(R.string.dropoff);

                        if (searchTexts[3] != null && searchTexts[3].length() > 0) {
                            editQuickSearchAddLookupPremise.setText(searchTexts[3]);
                        }
                        if (searchTexts[1] != null && searchTexts[1].length() > 0) {
                            editQuickSearchAddressLookupText.setText(searchTexts[1]);
                        }
                        collapseAllListGroupExclude(getString(R.string.recents), true);
                    }
                    viewSaveCancelQuickSearch.SetSubTitle(viewTitle);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        vsQuickSearch = findViewById(R.id.viewSwitcherQuickSearch);

        buttonGpsSearchRefreshClose = findViewById(R.id.buttonQuickSearchRefreshClose);
        buttonGpsSearchRefreshClose.setOnClickListener(this);
        buttonGpsSearchRefreshClose.setTag(TAG_REFRESH);

        viewSaveCancelQuickSearch = findViewById(R.id.viewSaveCancelQuickSearch);
        // Without this extra the drawer is locked closed, so only the back arrow is available.
        showHomeForBack = getIntent().getBooleanExtra("SHOW_HOME_FOR_BACK", false);

        if (showHomeForBack) // show home icon instead of hamburger
            viewSaveCancelQuickSearch.DisplayBackWithHomeIcon(true);
        else
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);

        viewSaveCancelQuickSearch.SetClickListener(this);
        // Read here, after the bottom sheet callback was registered; the callback only reads it
        // later, when the sheet changes state.
        request_code = getIntent().getIntExtra("REQ_CODE", -1);
        selectedVehicleType = getIntent().getStringExtra("SELECTED_VEH_TYPE");
        String pickupHere = getString(R.string.pickup_here);
        @SuppressLint("ResourceType") int pickupPinImage = R.drawable.chevronrightwhite;

        // Free vehicle icons are tinted by type only when the color_free_veh_types resource is
        // "1".
        colorFreeVeh = getString(R.string.color_free_veh_types).equals("1");

        tvQuickSearchFreeVehETA = findViewById(R.id.textViewQuickSearchFreeVehETA);
        tvQuickSearchFreeVehETA.setOnClickListener(this);
        tvQuickSearchFreeVehETA.setVisibility(View.GONE);
        tvQuickSearchFreeVehETA.setMovementMethod(LinkMovementMethod.getInstance());
        tvQuickSearchFreeVehETA.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));

        IQuickSearchIcon = findViewById(R.id.pickupPinImage);

        bQuickSearchAddSearch = findViewById(R.id.buttonQuickSearchAddSearch);
        bQuickSearchAddSearch.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                vPickupGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        pickupCancel = findViewById(R.id.pickupCancel);
        pickupCancel.setOnClickListener(this);

        dropoffCancel = findViewById(R.id.dropoffCancel);
        dropoffCancel.setOnClickListener(this);

        // In edit mode (outside home requests), or for a home request with a home address stored,
        // the clear icons start visible; single-address requests never show the drop-off one.
        if ((editMode && request_code != REQ_HOME_ADDRESS) ||
                (request_code == REQ_HOME_ADDRESS &&
                        FavAddress.getInstance().getHomeAddressId() != -1)) {
            pickupCancel.setVisibility(View.VISIBLE);
            if (request_code != REQ_QUICK_BOOK_VIA &&
                    request_code != REQ_HOME_ADDRESS)
                dropoffCancel.setVisibility(View.VISIBLE);

        }

        bQuickSearchDropoffSearch = findViewById(R.id.QuickSearchDropoffSearch);
        bQuickSearchDropoffSearch.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                vDropoffGestureDetector.onTouchEvent(event);
                return true;
            }
        });

        vehSelDown = findViewById(R.id.vehSelDown);
        vehSelDown.setOnClickListener(this);

        vehSelUp = findViewById(R.id.vehSelUp);
        vehSelUp.setOnClickListener(this);

        tvQuickSearchGpsMapStatus = findViewById(R.id.textViewQuickSearchGpsMapStatus);
        tvQuickSearchGpsMapStatus.setText(R.string.searching_add_gps);
        tvQuickSearchGpsMapStatus.setAlpha(0.8f);

        tvQuickSearchGpsError = findViewById(R.id.textViewQuickSearchGpsError);
        tvQuickSearchGpsError.setMovementMethod(LinkMovementMethod.getInstance());
        tvQuickSearchGpsError.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));

        linQuickSearchMap = findViewById(R.id.linQuickSearchMap);

        bQuickSearchShowFav = findViewById(R.id.buttonQuickSearchShowAddSearchAndFav);
        bQuickSearchShowFav.setOnClickListener(this);

        bQuickSearchVehicleType = findViewById(R.id.buttonQuickSearchVehicleType);
        bQuickSearchVehicleType.setOnClickListener(this);


        bQuickSearchTakeMeHome = findViewById(R.id.fab_home);
        bQuickSearchTakeMeHome.setOnClickListener(this);

        // Each request code sets the title, field hints, icons and which widgets are shown.
        // Addresses passed in the extras replace the empty slots, and splitAddressPremise strips
        // the premise from the address text so it is not shown twice.
        if (request_code == REQ_QUICK_BOOK_PICKUP) {
            LOG.i("BOOKER", "QuickSearch OnCreate == editMode = " + editMode + "req code Pickup");
            viewTitle = getString(R.string.app_name);
            pickupPinImage = R.drawable.gps_pickup;
            if (this.getIntent().getExtras().get("PICKUP_ADDRESS") != null) {
                Address a = (Address) this.getIntent().getExtras().get("PICKUP_ADDRESS");
                this.addresses[0] = a;
                splitAddressPremise(this.addresses[0]);
                bQuickSearchAddSearch.setText(this.addresses[0].toString());
            }
            {
                if (this.getIntent().getExtras().get("DROPOFF_ADDRESS") != null) {
                    Address a = (Address) this.getIntent().getExtras().get("DROPOFF_ADDRESS");
                    this.addresses[1] = a;
                    splitAddressPremise(this.addresses[1]);
                    bQuickSearchDropoffSearch.setText(this.addresses[1].toString());
                }
            }
            editingPD = 0;
            bQuickSearchAddSearch.requestFocus();
        } else if (request_code == REQ_QUICK_BOOK_DROPOFF) {
            LOG.i("BOOKER", "QuickSearch OnCreate == editMode = " + editMode + "req code Dropoff");
            viewTitle = getString(R.string.app_name);
            pickupHere = getString(R.string.dropoff_here);
            pickupPinImage = R.drawable.gps_dropoff;

            if (this.getIntent().getExtras().get("PICKUP_ADDRESS") != null) {
                Address a = (Address) this.getIntent().getExtras().get("PICKUP_ADDRESS");
                this.addresses[0] = a;
                splitAddressPremise(this.addresses[0]);
                bQuickSearchAddSearch.setText(this.addresses[0].toString());
            }
            {
                if (this.getIntent().getExtras().get("DROPOFF_ADDRESS") != null) {
                    Address a = (Address) this.getIntent().getExtras().get("DROPOFF_ADDRESS");
                    this.addresses[1] = a;
                    splitAddressPremise(this.addresses[1]);
                    bQuickSearchDropoffSearch.setText(this.addresses[1].toString());
                }
            }
            editingPD = 1;
            bQuickSearchDropoffSearch.requestFocus();

        } else if (request_code == FAV_SEARCH_REQ_CODE) // update favourite
        {
            viewTitle = getString(R.string.add_fav_address);
            pickupHere = getString(R.string.fav_here);
            pickupPinImage = R.drawable.gps_fav;
            tvQuickSearchFreeVehETA.setText(getString(R.string.fav_here));
            bQuickSearchAddSearch.setHint("Search for Address");
            bQuickSearchDropoffSearch.setVisibility(View.GONE);
            this.findViewById(R.id.dropoffPinImage).setVisibility(View.GONE);
            this.findViewById(R.id.vehicleActionBar).setVisibility(View.GONE);
            this.findViewById(R.id.vehLinLayout).setVisibility(View.GONE);
            IQuickSearchIcon.setImageDrawable(getResources().getDrawable(R.drawable.faveicon));
            pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.faveicon));
            nextButton.setText(R.string.add);
        } else if (request_code == REQ_QUICK_BOOK_VIA) {
            editingPD = 0;
            // The via index controls whether free vehicles are polled below; only via 0 polls.
            updatingViaIdx = this.getIntent().getIntExtra("VIA_INDEX", -1);

            viewTitle = getString(R.string.via);
            int totalVia = this.getIntent().getIntExtra("VIA_TOTAL_COUNT", 0);
            if (this.getIntent().getExtras().get("VIA_ADDRESS") != null) {
                Address viaAddress = (Address) this.getIntent().getExtras().get("VIA_ADDRESS");
                this.addresses[0] = viaAddress;
                splitAddressPremise(this.addresses[0]);
                selectionMode = 0;

                bQuickSearchAddSearch.setText(this.addresses[0].toString());
            }
            tvQuickSearchFreeVehETA.setText(getString(R.string.via_here));
            bQuickSearchAddSearch.setHint("Search for Via Address");
            IQuickSearchIcon.setImageDrawable(getResources().getDrawable(R.drawable.viaicon));
            pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.viaicon));
            bQuickSearchDropoffSearch.setVisibility(View.GONE);
            this.findViewById(R.id.vehLinLayout).setVisibility(View.GONE);
            this.findViewById(R.id.dropoffPinImage).setVisibility(View.GONE);
            this.findViewById(R.id.vehicleActionBar).setVisibility(View.GONE);
        } else if (request_code == REQ_HOME_ADDRESS) {
            editingPD = 0;
            bQuickSearchVehicleType.setVisibility(View.GONE);
            bQuickSearchTakeMeHome.setVisibility(View.GONE);
            viewTitle = getString(R.string.home_here);
            tvQuickSearchFreeVehETA.setText(getString(R.string.home_here));
            bQuickSearchAddSearch.setHint(R.string.home_address);
            IQuickSearchIcon.setImageDrawable(getResources().getDrawable(R.drawable.homeicon));
            pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.homeicon));
            bQuickSearchDropoffSearch.setVisibility(View.GONE);
            this.findViewById(R.id.dropoffPinImage).setVisibility(View.GONE);
            this.findViewById(R.id.vehicleActionBar).setVisibility(View.GONE);
            this.findViewById(R.id.vehLinLayout).setVisibility(View.GONE);

            // The home request starts from the stored home favourite when one exists.
            int homeId = FavAddress.getInstance().getHomeAddressId();
            if (homeId != -1) {
                Address a = FavAddress.getInstance().getFavAddress().get(homeId);
                this.addresses[0] = a;
                splitAddressPremise(this.addresses[0]);
                bQuickSearchAddSearch.setText(this.addresses[0].toString());
            }
            nextButton.setText(R.string.add);
        } else {
            viewTitle = getString(R.string.gps_search);
        }

        // The home shortcut button is shown only in pickup and drop-off requests.
        if ((request_code != REQ_QUICK_BOOK_PICKUP) &&
                (request_code != REQ_QUICK_BOOK_DROPOFF)) {
            bQuickSearchTakeMeHome.setVisibility(View.GONE);
        }

        if (request_code == FAV_SEARCH_REQ_CODE) { // update favourite
            bQuickSearchShowFav.setVisibility(View.GONE);
            bQuickSearchVehicleType.setVisibility(View.GONE);
            bQuickSearchTakeMeHome.setVisibility(View.GONE);
        }

        viewSaveCancelQuickSearch.SetSubTitle(viewTitle);

        ibQuickSearchCurLoc = findViewById(R.id.fab_current);
        ibQuickSearchCurLoc.setOnClickListener(this);

        onInitPrem = true;
        onInitTxt = true;
        // Searches run only after the first change and never while the sheet is collapsing; see
        // onInitTxt and onCollapse.
        searchTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!onInitTxt && !onCollapse)
                    searchAndUpdateResults();
                onInitTxt = false;
            }
        };

        linQuickSearchAddSearch = findViewById(R.id.linQuickSearchAddSearch);

        editQuickSearchAddressLookupText = findViewById(R.id.editQuickSearchAddLookupText);
        editQuickSearchAddressLookupText.addTextChangedListener(searchTextWatcher);
        // Suggestions are turned off so the keyboard does not change the address text being
        // searched.
        editQuickSearchAddressLookupText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        editQuickSearchAddLookupPremise = findViewById(R.id.editQuickSearchAddLookupPremise);
        editQuickSearchAddLookupPremise.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The premise field re-runs the search when it changes, under the same skip rules as the
        // address watcher.
        searchTextWatcherPremise = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!onInitPrem && !onCollapse)
                    updateAddressPremise();
                onInitPrem = false;
            }
        };

        editQuickSearchAddLookupPremise.addTextChangedListener(searchTextWatcherPremise);

        pbQuickSearchAddLookupProgress = findViewById(R.id.progressBarQuickSearchAddLookup);
        tvQuickSearchAddError = findViewById(R.id.textViewQuickSearchAddError);
        tvQuickSearchAddError.setMovementMethod(LinkMovementMethod.getInstance());
        tvQuickSearchAddError.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));
        imageViewQuickSearchAddCancel = findViewById(R.id.imageViewQuickSearchAddCancel);
        if (imageViewQuickSearchAddCancel != null)
            imageViewQuickSearchAddCancel.setOnClickListener(this);

        // Initiate Expandable List
        exAddList = new ArrayList<>();

        // Favourites come from a map and are copied into a list because ExpandableItem holds a
        // list.
        Map<Integer, Address> favAdds = FavAddress.getInstance().getFavAddress();
        // We need to convert this array into list, cos we need to pass it on to the Item for expandable list
        favAdd = new ArrayList<>();
        for (Map.Entry<Integer, Address> entry : favAdds.entrySet())
            favAdd.add(entry.getValue());
        exFavItem = new ExpandableItem(getString(R.string.fav_address));
        exFavItem.addressList = favAdd;
        // Favourites are left out of favourite requests; recents are added only when there are
        // any, then every shortcut group.
        canAddFavs = true;
        if (request_code != FAV_SEARCH_REQ_CODE) // update favourite
            exAddList.add(exFavItem);

        // Add recents
        exRecentItem = new ExpandableItem(getString(R.string.recents));

        recentAdd = Recents.getInstance().getRecents();
        if (recentAdd != null && recentAdd.size() > 0) {
            exRecentItem.addressList = recentAdd;
            exAddList.add(exRecentItem);
        }

        // Add the address shortcuts
        addShortcuts = getAddShortcuts();
        if (addShortcuts.size() > 0) {
            exAddList.addAll(addShortcuts);
        }
        exAddListAdapter = new SeldalioSharedQuickSearchAddressAdapter(this, exAddList);
        exlvQuickSearchAddSearch = findViewById(R.id.listViewQuickSearchAddSearch);
        exlvQuickSearchAddSearch.setAdapter(exAddListAdapter);
        exlvQuickSearchAddSearch.setOnChildClickListener(this);
        // Opening an empty favourites group shows a toast instead of an empty list.
        exlvQuickSearchAddSearch.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (exAddList != null) {
                    if (exAddList.get(groupPosition).headerText != null &&
                            exAddList.get(groupPosition).headerText.equals(getString(R.string.fav_address))) {
                        // user clicked on favourite, check if the list has elements and display the message
                        if (exAddList.get(groupPosition).addressList != null &&
                                exAddList.get(groupPosition).addressList.size() == 0)
                            Toast.makeText(SeldalioSharedQuickSearchActivity.this, R.string.fav_not_added, Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });
        // Returning false keeps the default expand and collapse on header taps.
        exlvQuickSearchAddSearch.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return false;
            }
        });

        buttonQuickSearchFavs = findViewById(R.id.buttonQuickSearchShowFav);
        buttonQuickSearchFavs.setOnClickListener(this);

        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("FAV_ADD_SEARCH")) {
                favAddressSearch = true;
            }
            allowDragMarker = b.getBoolean("ALLOW_DRAG_MARKER", false);
        }
        if (editMode) {
            tvQuickSearchGpsMapStatus.setVisibility(View.GONE);
            if (nextButton != null)
                nextButton.setEnabled(true);
        }

        // The countdown is created before the map set-up runs, because initLocationHelper starts
        // it.
        searchCountDown = new SearchCountDown(SeldalioDefs.GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS, COUNTDOWN_UPDATE_INTERVAL_MILLI);

        // The map view is created now but attached 100 ms later, once the layout exists; initMap
        // and the edit-mode selection run only after it is attached.
        if (mapView == null) {
            mapView = new MapView(getApplicationContext(), MapRenderMode.VECTOR);
            mapView.setCredentialsKey(SeldalioSharedApplication.getInstance().bingMapsKey());
            mapView.onCreate(savedInstanceState);
        }

        // Attach the map view once the layout is ready
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FrameLayout vp = findViewById(R.id.map_view);
                if (vp != null) {
                    vp.removeAllViews();

                    vp.addView(mapView);
                    LOG.i("BOOKER", "QuickSearch OnCreate == editMode = " + editMode + " init map to run " +
                            " editingPD= " + editingPD);
                    initMap();
                    if (editMode)
                        setSelectionMode(editingPD);

                    // Legacy card clean-up runs once, when the application says it has not been
                    // done.
                    if (!SeldalioSharedApplication.getInstance().hasRedundantCardCheckBeenDone()) {
                        removeRedundantCreditCards();
                    }
                }
            }
        }, 100);

        // This activity is both the context and the listener for free-vehicle updates.
        fv = new SeldalioSharedFreeVehicles(this, this);

        linQuickSearchFreeVeh = findViewById(R.id.linQuickSearchFreeVeh);
        linQuickSearchFreeVehList = findViewById(R.id.linQuickSearchFreeVehList);

        ibQuickSearchFreeVehFilter = findViewById(R.id.vehicleButton);
        ibQuickSearchFreeVehFilter.setOnClickListener(this);
        ibQuickSearchFreeVehFilter.setText(selectedVehicleType);
        // The default type comes from the current job's vehicle type, matched case-insensitively
        // against the application's list; any error is logged and index 0 is kept.
        selectedFreeVehTypeIndex = 0;
        // Select the default vehicle type from the current job
        try{
            String vehicleTypeSelectedInTheMessage = SeldalioSharedApplication.getInstance().currentJob().vehicleType;
            List<String> varClusterVehicleTypes =   SeldalioSharedApplication.getInstance().getVehicleTypes();
            if(vehicleTypeSelectedInTheMessage != null && varClusterVehicleTypes != null){
                int varClusterVehicleTypesSize = varClusterVehicleTypes.size();
                if(varClusterVehicleTypesSize > 0){
                    for(int i=0; i< varClusterVehicleTypesSize; i++){
                        if(varClusterVehicleTypes.get(i).equalsIgnoreCase(vehicleTypeSelectedInTheMessage)){
                            selectedFreeVehTypeIndex =  i;
                            break;
                        }
                    }
                }
            }
        }catch (Exception e){
            LOG.e("BOOKER","Error in freeveh default selection "+e.getMessage());
        }
        lvQuickSearchFreeVeh = findViewById(R.id.listViewQuickSearchFreeVeh);
        lvQuickSearchFreeVeh.setOnItemClickListener(this);
        linQuickSearchFreeVehList.setVisibility(View.GONE);

        bVehCancel = findViewById(R.id.vehCancelButton);
        bVehCancel.setOnClickListener(this);
        bVehCancel.setVisibility(View.GONE);

        bVehConfirm = findViewById(R.id.vehConfirmButton);
        bVehConfirm.setOnClickListener(this);
        bVehConfirm.setVisibility(View.GONE);

        tvVehTypeHeading = findViewById(R.id.textViewSearchFreeVehHeading);
        tvVehTypeHeading.setOnClickListener(this);

        _freeVehColors = getRandomColors();

        addressLocationMarkers = new AddressLocationMarkers();

        currentAddressHandler = new CurrentAddressHandler();

        vehTypeSelectedFromFreeVehicles = false;
        showFree = SeldalioSharedApplication.getInstance().showFreeVehicles();

        // Vehicle type set-up happens only outside favourite and home requests, so in those modes
        // vehicleTypes stays null.
        if (request_code == FAV_SEARCH_REQ_CODE ||
                request_code == REQ_HOME_ADDRESS) {
            tvQuickSearchFreeVehETA.setVisibility(View.GONE);
        } else {
            vehicleTypes = SeldalioSharedApplication.getInstance().getVehicleTypes();
            freeVehAdapter = new SeldalioSharedVehTypeExAdapter(this, vehicleTypes);
            lvQuickSearchFreeVeh.setAdapter(freeVehAdapter);
            freeVehAdapter.setSelectedVehicleType(selectedVehicleType);
            // A SELECTED_VEH_TYPE extra overrides the job's default, matched case-insensitively.
            if (selectedVehicleType != null) {
                int count = 0;
                for (String curVehType : vehicleTypes) {
                    if (curVehType.equalsIgnoreCase(selectedVehicleType)) {
                        selectedFreeVehTypeIndex = count;
                        vehSelMarker = count;
                        break;
                    }
                    count++;
                }
            }
            // Polling starts 100 ms later, only when free vehicles are enabled, for pickup and
            // drop-off requests and for the first via; onStop removes the pending start.
            if (showFree) {
                if ((request_code == REQ_QUICK_BOOK_PICKUP ||
                        request_code == REQ_QUICK_BOOK_DROPOFF) ||
                        (request_code == REQ_QUICK_BOOK_VIA && updatingViaIdx == 0)) {

                    this.mHandler = new Handler();

                    mRunnable = new Runnable() {
                        public void run() {
                            startFreeVehRequest(false);
                        }
                    };
                    mHandler.postDelayed(mRunnable, 100);
                }
            }
            vehSelImage = findViewById(R.id.vehSelImage);
            // One carousel image per type in vehicleTypes order, so the ViewFlipper child index
            // equals vehSelMarker.
            for (int i = 0; i < vehicleTypes.size(); i++) {
                View carouselItem = inflater.inflate(R.layout.vehicle_carousel_item, null);

                ImageView iv = (ImageView) carouselItem;

                Bitmap vehImage = SeldalioSharedApplication.getInstance().getVehicleTypeImage(i);
                iv.setImageBitmap(vehImage);
                vehSelImage.addView(carouselItem);
            }

            vehSelImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    vGestureDetector.onTouchEvent(event);
                    return true;
                }
            });

            // A delta of 0 syncs the labels and overlays without animating the carousel.
            updateEtaText();
            setSelectedVehicleType(0);
        }
        fi = AnimationUtils.loadAnimation(this, R.anim.fadein);
        fo = AnimationUtils.loadAnimation(this, R.anim.fadeout);
    }

    /**
     * Turns a confirmed single tap on the drop-off field into the same path as a click.
     */
    private class DropoffTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onClick(bQuickSearchDropoffSearch);
            return true;
        }
    }

    /**
     * Turns a confirmed single tap on the pickup field into the same path as a click.
     */
    private class PickupTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onClick(bQuickSearchAddSearch);
            return true;
        }
    }

    private interface UpdateAddressDisplayFromTextSearch { // becomes the callback for locate so that additional processing can be passed into it
        void updateDisplay(Address address);
    }

    private float getAZoomLevelFromBestPrecision() {
        // Precision from 1 to 20 m gives 19; anything else, including 0 for no fix, gives 17.
        return (bestPrecisionSofar > 0 && bestPrecisionSofar <= 20) ? 19.0f : 17.0f;
    }

    // removes the premise from the start of the address text
    private void splitAddressPremise(Address address) {
        // Only applies when toString() begins with the premise; for example premise "12" with
        // address "12 High St" leaves address "High St".
        if (address != null && address.premise != null && address.premise.length() > 0
                && address.toString().startsWith(address.premise)) {
            address.address = address.address.replace(address.premise, "").trim();
        }
    }

    public boolean isJobLimitReached() {
        // The limit counts only once bookings are synched.
        return JobBookings.getInstance().isActiveJobLimitReached() && SeldalioSharedApplication.getInstance().isSynched();
    }

    private void updateAddressPremise() {
        // A premise change re-runs the search only when there is address text to search with.
        String premise = editQuickSearchAddLookupPremise.getText().toString().trim();
        if (addresses != null) {
            Address address = addresses[selectionMode];
        }
        if (editQuickSearchAddressLookupText.getText().toString().trim().length() > 0) {
            searchAndUpdateResults();
        }
    }

    /**
     * The search key is the premise, a space and the address text; for example "4" and "High" give
     * "4 High". Keys of 2 characters or fewer restore the default groups, adding Nearby only for
     * an empty key. Longer keys send a Match request with a JWT when the map key is set, or a
     * Search otherwise, both biased by the map centre.
     */
    protected void searchAndUpdateResults() {
        String addressText = editQuickSearchAddressLookupText.getText().toString().trim();
        String premise = editQuickSearchAddLookupPremise.getText().toString().trim();
        String searchCriteria = (premise.length() > 0 ? premise + " " : "") + addressText;
        Address address = addresses != null ? addresses[selectionMode] : null;
        int length = searchCriteria.length();

        // Any outstanding search is cancelled so a late reply cannot replace the default list.
        if (length <= 2) {
            if (inProgress && jsonTextSearchReq != null) {
                jsonTextSearchReq.cancel(true);
            }
            if (imageViewQuickSearchAddCancel != null) {
                imageViewQuickSearchAddCancel.setVisibility(View.VISIBLE);
            }
            tvQuickSearchAddError.setVisibility(View.GONE);
            exAddList = new ArrayList<ExpandableItem>();
            if (length == 0 && expandableItemNearby != null) {
                exAddList.add(expandableItemNearby);
            }
            if (request_code != FAV_SEARCH_REQ_CODE && canAddFavs)
                exAddList.add(exFavItem);
            if (recentAdd != null && recentAdd.size() > 0 ) {
                exAddList.add(exRecentItem);
            }
            if (addShortcuts.size() > 0)
                exAddList.addAll(addShortcuts);
            exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);
            exAddListAdapter.setData(exAddList);
            collapseAllListGroupExclude(getString(R.string.nearby));
        } else {
            // No request is sent when the key equals the active address's text or the address text
            // is empty.
            if (address != null && (address.toString().equals(searchCriteria) || addressText.length() == 0)) {
                return;
            }
            if (inProgress && jsonTextSearchReq != null) {
                jsonTextSearchReq.cancel(true);
            }
            // Match requests carry a JWT and can be retried after a 403; Search requests get no
            // retry holder.
            if (SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable()) {
                if (retryableMatchSearchRequest == null) {
                    retryableMatchSearchRequest = new RetryableMatchSearchRequest(searchCriteria);
                } else {
                    retryableMatchSearchRequest.initialise(searchCriteria);
                }
                sendMatchRequest(searchCriteria);
            } else {
                jsonTextSearchReq = new JsonReqRespHandler(new AddLookupListener());
                LOG.i("BOOKER", "Searching add for string *** : " + searchCriteria);
                Search search = new Search();
                search.req.address = searchCriteria;
                search.req.matchlimit = SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT;
                if (currentMapCenter != null) {
                    search.req.latitude = currentMapCenter.getPosition().getLatitude();
                    search.req.longitude = currentMapCenter.getPosition().getLongitude();
                }
                synchronized (inProgress) {
                    jsonTextSearchReq.sendJSON(this, search, false, null, true);
                    inProgress = true;
                }
            }
        }
    }

    /**
     * Also used by RetryableMatchSearchRequest.retry, so it must not depend on the lookup fields'
     * current text.
     */
    private void sendMatchRequest(String searchCriteria) {
        jsonTextSearchReq = new JsonReqRespHandler(new AddMatchListener());

        LOG.i("BOOKER", "Searching add for string *** : " + searchCriteria);
        Match match = new Match();
        match.req.match = searchCriteria;
        match.req.max = SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT;

        if (currentMapCenter != null) {
            match.req.latitude = currentMapCenter.getPosition().getLatitude();
            match.req.longitude = currentMapCenter.getPosition().getLongitude();
        }

        synchronized (inProgress) {
            jsonTextSearchReq.setAuthBearerJwt(SeldalioSharedApplication.getInstance().jwt());
            jsonTextSearchReq.sendJSON(this, match, false, null, false);
            inProgress = true;
        }
    }

    /**
     * Turns a Search or Match reply into a new group list with Search Results first, then
     * favourites, recents and shortcuts. A null reply, offline state or error shows its message; a
     * 403 refreshes the JWT and resends through retryableRequest. Zero results and more than
     * ADDRESS_TEXT_MATCH_LIMIT results count towards the help link.
     */
    private void processAddLookupResults(Verb verb, String result, RetryableRequest retryableRequest) {
        pbQuickSearchAddLookupProgress.setVisibility(View.INVISIBLE);

        exAddList = new ArrayList<ExpandableItem>();
        ExpandableItem exSearchItem = new ExpandableItem(getString(R.string.search_results));
        tvQuickSearchAddError.setVisibility(View.GONE);

        Object respObj = verb.response(result);

        if (respObj == null) {
            exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
            tvQuickSearchAddError.setText(R.string.conn_server_failed);
            tvQuickSearchAddError.setVisibility(View.VISIBLE);
        } else if (verb.isOfflineObj(respObj)) {
            Verb.Offline offline = (Verb.Offline) respObj;
            String offlineMessage = offline.getOfflineMessage(getString(R.string.system_offline));
            exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
            tvQuickSearchAddError.setText(offlineMessage);
            tvQuickSearchAddError.append("\n");
            tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
            tvQuickSearchAddError.setVisibility(View.VISIBLE);
        } else if (verb.isErrorCodeObj(respObj)) {
            Verb.ErrorCode errorCode = (Verb.ErrorCode) respObj;
            if (errorCode.errorCode == 403) { // we need to refresh the JWT
                refreshJwt(retryableRequest);
            } else {
                exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
                tvQuickSearchAddError.setText(R.string.no_results_found);
                tvQuickSearchAddError.append("\n");
                tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                tvQuickSearchAddError.setVisibility(View.VISIBLE);
            }
        } else if (!verb.isErrorObj(respObj)) {
            // A successful reply makes the retry holder retryable again.
            if (retryableRequest != null) {
                retryableRequest.reset();
            }
            AddLookupResults results = (AddLookupResults) respObj;
            if (results.getCount() == 0) {
                try { exSearchItem.addressList = results.getMatch(); } catch(Exception ex) {}
                exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
                tvQuickSearchAddError.setText(R.string.no_results_found);
                tvQuickSearchAddError.setVisibility(View.VISIBLE);
                Analytics.trackEvent(getString(R.string.aca_address_search_zero_results));
                if (++addSearchErrCount >= CALL_ERR_MAX) {
                    addSearchErrCount = 0;
                    tvQuickSearchAddError.append("\n");
                    tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                }
            } else if (results.getCount() > SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT) {
                exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
                tvQuickSearchAddError.setText(R.string.too_many_results);
                tvQuickSearchAddError.setVisibility(View.VISIBLE);
                if (++addSearchErrCount >= CALL_ERR_MAX) {
                    addSearchErrCount = 0;
                    tvQuickSearchAddError.append("\n");
                    tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                }
            } else {
                tvQuickSearchAddError.setVisibility(View.GONE);
                exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);
                if (results.getMatch() != null)
                    exSearchItem.addressList = results.getMatch();
                Analytics.trackEvent(getString(R.string.aca_address_search));
            }
        } else {
            exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
            tvQuickSearchAddError.setText(((Verb.Error) respObj).error);
            tvQuickSearchAddError.setVisibility(View.VISIBLE);
        }
        // The list is rebuilt on every path, so favourites and recents stay available after an
        // error.
        exAddList.add(exSearchItem);
        if (request_code != FAV_SEARCH_REQ_CODE && canAddFavs)
            exAddList.add(exFavItem);
        if (recentAdd != null && recentAdd.size() > 0 ) {
            exAddList.add(exRecentItem);
        }

        if (addShortcuts.size() > 0)
            exAddList.addAll(addShortcuts);

        exAddListAdapter.setData(exAddList);
        collapseAllListGroupExclude(getString(R.string.search_results), true);
    }

    /**
     * Locate fills the details of the first GPS match from its address text and postcode, on the
     * GPS handle, without a wait message.
     */
    private void locateAddressForGpsSearch(Address resp) {
        jsonGpsSearchReq = new JsonReqRespHandler(new LocateForGpsSearchListener());
        Locate locate = new Locate();
        locate.req.address = resp.address;
        locate.req.postcode = resp.postcode;
        jsonGpsSearchReq.setAuthBearerJwt(SeldalioSharedApplication.getInstance().jwt());
        jsonGpsSearchReq.sendJSON(this, locate, false, null, false);
    }

    /**
     * Locate for a picked text result shows the please-wait message while it runs.
     */
    private void locateAddressForTextSearch(Address resp) {
        jsonTextSearchReq = new JsonReqRespHandler(new LocateForTextSearchListener());
        Locate locate = new Locate();
        locate.req.address = resp.address;
        locate.req.postcode = resp.postcode;
        jsonTextSearchReq.setAuthBearerJwt(SeldalioSharedApplication.getInstance().jwt());
        jsonTextSearchReq.sendJSON(this, locate, true, getString(R.string.please_wait_message), false);
    }

    /**
     * Sends the premise in front of the address when it is valid, so the located result reflects
     * the house number.
     */
    private void locateAddressForPremiseSearch(Address resp, String notes, boolean setHome) {
        jsonTextSearchReq = new JsonReqRespHandler(new LocateForPremiseSearchListener(notes, setHome));
        Locate locate = new Locate();
        locate.req.address = (resp.hasValidPremise() ? resp.premise + " " : "") + resp.address;
        locate.req.postcode = resp.postcode;
        jsonTextSearchReq.setAuthBearerJwt(SeldalioSharedApplication.getInstance().jwt());
        jsonTextSearchReq.sendJSON(this, locate, true, getString(R.string.please_wait_message), false);
    }

    /**
     * Sends a Hello to get a new JWT; RefreshJwtListener then resends retryableRequest. Account
     * credentials are added when def_payment_type is 2, and the session only when it is non-empty.
     */
    public void refreshJwt(RetryableRequest retryableRequest) {
        jsonRefreshJwtReq = new JsonReqRespHandler(new RefreshJwtListener(getString(R.string.no_results_found), retryableRequest));
        Hello hello = new Hello();
        Settings settings = DefaultSettings.getInstance().getSettings();
        if (settings.def_payment_type == 2) {
            hello.req.user = new AccountUser();
            hello.req.user.account = settings.acc_name;
            hello.req.user.username = settings.acc_user_name;
            hello.req.user.password = settings.acc_user_pwd;
        }
        User user = UserInfo.getInstance().getUser();
        hello.req.userID = user.userID;

        if (user.session != null && user.session.length() > 0) {
            hello.req.session = user.session;
        }
        hello.req.id = SeldalioSharedApplication.getInstance().getDeviceGuid();
        jsonRefreshJwtReq.sendJSON(this, hello, true, getString(R.string.please_wait_message), true);
    }

    private void updateAddressDisplayFromGpsSearch(Address addressFromGps) {
        // Nothing changes while the user is entering data. A result from a forced search clears
        // mapUpdateAfterSearch without changing the addresses, and the next result updates them
        // again.
        if (!inputting) {
            if (!mapUpdateAfterSearch) {
                updateAddresses(addressFromGps, true);
            }
            mapUpdateAfterSearch = false; // reinitialise by allowing a subsequent call to update
        }
    }

    /**
     * Shared by the text and premise Locate listeners. Errors show in the GPS error text, and a
     * 403 refreshes the JWT and resends. Zero results count towards the help link and otherwise
     * restart the GPS search. On success the text handle is cancelled and the first result goes to
     * the caller's callback.
     */
    private void processLocateResults(String result, RetryableRequest retryableRequest, UpdateAddressDisplayFromTextSearch updateAddressDisplayFromTextSearch ) {
        LOG.i("Booker", "Locate result : " + result);
        Locate locateVerb = new Locate();
        Object respObject = locateVerb.response(result);

        if (respObject == null) {
            tvQuickSearchGpsError.setText(R.string.conn_server_failed);
            tvQuickSearchGpsError.setVisibility(View.VISIBLE);
        } else if (locateVerb.isOfflineObj(respObject)) {
            Verb.Offline offline = (Verb.Offline) respObject;
            String offlineMessage = offline.getOfflineMessage(getString(R.string.system_offline));
            tvQuickSearchGpsError.setText(offlineMessage);
            tvQuickSearchGpsError.append("\n");
            tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
            tvQuickSearchGpsError.setVisibility(View.VISIBLE);
        } else if (locateVerb.isErrorCodeObj(respObject)) {
            Verb.ErrorCode errorCode = (Verb.ErrorCode) respObject;
            if (errorCode.errorCode == 403) {
                refreshJwt(retryableRequest);
            } else {
                tvQuickSearchGpsError.setText(R.string.no_results_found);
                tvQuickSearchGpsError.append("\n");
                tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                tvQuickSearchGpsError.setVisibility(View.VISIBLE);
                bQuickSearchTakeMeHome.setVisibility(View.GONE);
            }
        }else if (!locateVerb.isErrorObj(respObject)) { /* no more errors encountered */
            if (retryableRequest != null) {
                retryableRequest.reset();
            }
            locateVerb.resp = (Locate.LocateResponse) respObject;
            if (locateVerb.resp.count == 0) {
                tvQuickSearchGpsError.setText(R.string.no_results_found);
                tvQuickSearchGpsError.setVisibility(View.VISIBLE);

                if (++gpsSearchErrCount >= CALL_ERR_MAX) {
                    gpsSearchErrCount = 0;
                    tvQuickSearchGpsError.append("\n");
                    tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                } else { // keep searching
                    searchCountDown.cancel();
                    resumeLocationHelper();
                    searchCountDown.start();
                }
            } else { // we have responses
                if (locateVerb.resp == null || locateVerb.resp.results == null) {
                    return;
                }
                if (jsonTextSearchReq != null) {
                    jsonTextSearchReq.cancel(true);
                }
                updateAddressDisplayFromTextSearch.updateDisplay(locateVerb.resp.results.get(0));
            }
        }
    }

	@Override
	public void OnFreeVehicleList(final ShowFree.FreeVehicleResponse response) {
		// Stores the poller's lists, turns the loading pin back into the normal pin in booking
		// pickup mode, and redraws the ETA and vehicle icons.
		_freeVehEta = response.eta;
		_freeVehList = response.vehicle;
		_freeVehTypes = response.vehicleType;


		if(selectionMode==0 && (request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF))
			pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.map_pin_2x));


		updateEtaText();
		overlayFreeVehicles();
	}

	/**
	 * Shows the ETA for the selected type as HTML with a line break. Index 0 uses entry 0;
	 * otherwise the type is looked up in _freeVehTypes and entry i + 1 is used. For example, a
	 * type at position 2 reads entry 3. A negative ETA shows as unavailable, and errors such as a
	 * short list are logged while the text stays empty.
	 */
	private void updateEtaText() {
		String eta = "";
		if (showFree && _freeVehEta != null && _freeVehEta.size() > 0) {
			 try {
				 int c = selectedFreeVehTypeIndex >= 0 ? selectedFreeVehTypeIndex : 0;
				 boolean found = selectedFreeVehTypeIndex==0;
				 int i = 0;
				 if(!found && _freeVehTypes != null){
					 for (String vehicleType : _freeVehTypes){
						 if (selectedVehicleType != null && vehicleType.equalsIgnoreCase(selectedVehicleType)) {
							 found = true;
							 c = i + 1;
							 break;
						 }
						 i++;
					 }
				 }
				 if (found) {
					 if ((lastETA = _freeVehEta.get(c)) < 0)
						 eta = getString(R.string.vehicle_unavailable);
					 else {
						 overlayPins(lastETA + "");
						 eta =  lastETA
								  + "<br/>" + getString(R.string.min);
					 }
				 }
			 }catch (Exception e){
				 LOG.i("BOOKER", "updateEtaText "+e.getMessage());
			 }
		}
		tvQuickSearchFreeVehETA.setText(Html.fromHtml(eta));
		if(selectionMode==0 && request_code == REQ_QUICK_BOOK_PICKUP)
			tvQuickSearchFreeVehETA.setVisibility(View.VISIBLE);
	}

	private void overlayFreeVehicles() {
		try {
			// An empty list leaves the current icons on the map.
			synchronized (_freeVehList) {
				if (_freeVehList.size() > 0) {
					freeVehicleLocationMarkers.clear();
					for (ShowFree.FreeVehicle _freeVehicle : _freeVehList) {
						// With index 0 every vehicle is drawn; otherwise a vehicle is drawn only
						// when bit vtc of its mask is set, vtc being the type's position in
						// _freeVehTypes. For example, mask 5 (binary 101) with vtc 2 gives (5 >>>
						// 2) & 1 = 1, so it is drawn.
						if (selectedFreeVehTypeIndex > 0) {
							boolean found = false;
							int vtc = 0;
							for (String s : _freeVehTypes) {
								if (s.equalsIgnoreCase(selectedVehicleType)) {
									found = true;
									break;
								}
								vtc++;
							}
							if (found && ((_freeVehicle.mask >>> vtc) & 1) == 1)
								freeVehicleLocationMarkers.add(_freeVehicle);
						} else
							freeVehicleLocationMarkers.add(_freeVehicle);
					}

					// Icons are diffed against those already on the map, so unchanged vehicles are
					// not redrawn.
					freeVehicleLocationMarkers.drawFreeVehicles();
				}
			}
		}
		catch (Exception e){
			LOG.i("BOOKER", "overlayFreeVehicles error "+e.getMessage());
		}
	}

	@Override
	public void OnFreeVehicleTick(boolean fire){
		LOG.i("Booker", "OnFreeVehicleTick");

		// Each tick sends the current centre and radius to the poller.
		updateFreeVehParams();
	}

	/**
	 * Moves the carousel by delta and wraps; for example with 4 types, position 0 and delta -1
	 * give (0 - 1 + 4) % 4 = 3. An empty vehicleTypes list makes the modulo throw
	 * ArithmeticException. Deltas of +1 and -1 animate the flipper; 0 only syncs labels and
	 * overlays.
	 */
	public void setSelectedVehicleType (int delta) {
		vehSelMarker = (vehSelMarker + delta + vehicleTypes.size()) % vehicleTypes.size();	// wraps round as the carousel does
		selectedVehicleType = vehicleTypes.get(vehSelMarker);
		selectedFreeVehTypeIndex = vehSelMarker;
		if(selectedFreeVehTypeIndex<0)
			selectedFreeVehTypeIndex =0;
		if(selectedFreeVehTypeIndex >=0)
			vehTypeSelectedFromFreeVehicles = true;
		ibQuickSearchFreeVehFilter.setText(selectedVehicleType);
		updateEtaText();
		overlayFreeVehicles();

		if(delta==1) {
			vehSelImage.setInAnimation(this, R.anim.left_enter);
			vehSelImage.setOutAnimation(this, R.anim.right_out);
			vehSelImage.showNext();
		}
		else if (delta==-1){
			vehSelImage.setInAnimation(this, R.anim.right_enter);
			vehSelImage.setOutAnimation(this,R.anim.left_out);
			vehSelImage.showPrevious();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// A tapped row becomes the selection, the carousel moves to it and the list closes as if
		// confirmed.
		if(vehicleTypes != null && vehicleTypes.size() > 0) {
			selectedVehicleType = vehicleTypes.get(position);
			selectedFreeVehTypeIndex = position;
			LOG.i("BOOKER", "selectedVehicleType= "+selectedVehicleType+" selectedFreeVehTypeIndex=" + selectedFreeVehTypeIndex);
			if (selectedFreeVehTypeIndex < 0)
				selectedFreeVehTypeIndex = 0;
			if (selectedFreeVehTypeIndex >= 0)
				vehTypeSelectedFromFreeVehicles = true;
			freeVehAdapter.setSelectedVehicleType(selectedVehicleType);
			vehSelMarker = position;
			setSelectedVehicleType(0);
			OnVehicleConfirm();

		}
	}

	/**
	 * Restarts the poller from scratch: a running one is stopped and its ETA cleared. In booking
	 * pickup mode with no ETA shown, the pin becomes a loading animation until the first response.
	 * The poller then starts with the current centre and radius.
	 */
	private void startFreeVehRequest(boolean showWaitMessage){
		if (fv.isRunning()) {
			fv.stop();

			tvQuickSearchFreeVehETA.setText("");
			tvQuickSearchFreeVehETA.setVisibility(View.GONE);
			lastETA = 0;
			updateFreeVehButtons(true);
			removeFreeVehOverlays(true);
		}


		if(tvQuickSearchFreeVehETA.getText().toString().equals("") && (selectionMode == 0 && (request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF))) {
			pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.gps_loading_anim));
			loadingAnim = (AnimationDrawable) pinCursor.getDrawable();
			loadingAnim.start();
		}

		updateFreeVehParams();
		updateFreeVehButtons(false);
		if (showWaitMessage == true) {
			Toast toast = Toast.makeText(this, R.string.please_wait_message,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		fv.start(freeVehMapCenterLat, freeVehMapCenterLng, freeVehRadius);
	}

	/**
	 * The centre and radius are read on the UI thread; the radius is the great-circle distance
	 * from the centre to the northwest corner, so it covers the visible map. Without a map nothing
	 * happens, and errors are ignored.
	 */
	private void updateFreeVehParams(){
		try{

			if(mapView == null)
				return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					Geoposition nw = mapView.getBounds().getNorthwestCorner();
					Geoposition pos = mapView.getCenter().getPosition();


					freeVehMapCenterLat = pos.getLatitude();
					freeVehMapCenterLng = pos.getLongitude();
					freeVehRadius = (int) distFrom(freeVehMapCenterLat, freeVehMapCenterLng,
							nw.getLatitude(), nw.getLongitude());
					fv.updateParams(freeVehMapCenterLat, freeVehMapCenterLng, freeVehRadius);
				}
			});
		} catch(Exception ex){}


	}

	/**
	 * Haversine distance in metres on a sphere of radius 6,371,000 m; for example a 0.01 degree
	 * latitude difference gives about 1112 m.
	 */
	private double distFrom(double lat1, double lng1, double lat2, double lng2) {
		double earthRadius = 6371000.0;
		double dLat = Math.toRadians(lat2-lat1);
		double dLng = Math.toRadians(lng2-lng1);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
						Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		return earthRadius * c;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// EasyPermissions routes the result to onPermissionsGranted or onPermissionsDenied and to
		// the methods annotated with the request code.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	protected void onPause(){

		// A running poller is stopped and remembered, so onResume restarts it.
		if(fv!=null && fv.isRunning()){
			freeVehListPaused = true;

			fv.stop();
			updateFreeVehButtons(true);
			LOG.i("BOOKER", "FreeVeh list is paused");
		}
		super.onPause();
		if(mapView != null)
			mapView.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();

		if(mapView != null)
			mapView.onStart();
	}

	@Override
	protected void onResume(){
		// The poller is restarted before the map view resumes.
		if(freeVehListPaused == true){
			freeVehListPaused = false;
			startFreeVehRequest(false);
		}
		super.onResume();
		if(mapView != null)
			mapView.onResume();

	}

	@Override
	protected void onStop(){

		try {
			// The pending first poll posted in onCreate is removed so it cannot start after the
			// activity stops.
			if (mHandler != null)
				mHandler.removeCallbacks(mRunnable);
			if (fv != null) {
				fv.stop();
			}
			updateFreeVehButtons(true);
		} catch (Exception e) {
		}
		super.onStop();
		if(mapView != null)
			mapView.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mapView != null)
			mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy(){
		// Stops the countdown and location helper and hides and stops user location tracking
		// before destroying the map view.
		super.onDestroy();
		if (searchCountDown != null)
			searchCountDown.cancel();
		if (mapLocationHelper != null)
			mapLocationHelper.stop();
		if(mapView != null) {
			MapUserLocation mapUserLocation = mapView.getUserLocation();
			mapUserLocation.setVisible(false);
			mapUserLocation.stopTracking();
			mapView.onDestroy();
		}
	}

	private void updateFreeVehButtons(boolean hideAll){

		// Only hiding is done here; false leaves the views as they are.
		if(hideAll){
			tvQuickSearchFreeVehETA.setVisibility(View.GONE);
			linQuickSearchFreeVehList.setVisibility(View.GONE);

		}
	}

	/**
	 * Makes 32 fully saturated, full-brightness colours. Each hue is a value from the seeded
	 * generator (0 to 1) plus an unseeded Math.random() * 180, so hues fall between 0 and 181
	 * degrees and differ between runs.
	 */
	public static int[] getRandomColors(){
		float[] hsv = new float[3];
		int[] colors = new int[32];
		Random r = new Random(180);
		for(int i = 0; i < 32  ; i ++){
			hsv[0] = r.nextFloat()+(float) (Math.random() * 180.0);
			hsv[1] = 1f;
			hsv[2] = 1f;
			colors[i] =  Color.HSVToColor(hsv);
		}
		return colors;
	}

	private class SearchCountDown extends CountDownTimer{

		public SearchCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * When time runs out the helper is stopped and the best fix is searched with
		 * startOffGPSLocationSearch set, so the error status shows if the fix is missing or too
		 * coarse.
		 */
		@Override
		public void onFinish() {
			//stop forcefully if it were running
			if (mapLocationHelper != null && mapLocationHelper.isRunning())
				mapLocationHelper.stop();

			if(bestPointSofar!=null)
				LOG.i("BOOKER", "QuickSearch SearchCountDown onFinish == editMode = "+ editMode +" bestPointSofar =" + bestPointSofar.getPosition().getLatitude() + " ," + bestPointSofar.getPosition().getLongitude());
			else
				LOG.i("BOOKER", "QuickSearch SearchCountDown onFinish == editMode = " + editMode);
			searchAddress(bestPointSofar, bestPrecisionSofar, true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * get list of address shortcuts from the application
	 */
	private List<ExpandableItem> getAddShortcuts(){
		// Each shortcut group becomes a numbered list group flagged as a shortcut list, carrying
		// the description and premise that setPremiseAndFinish uses for its optional prompt.
		List<ExpandableItem> items = new ArrayList<ExpandableItem>();
		AddressShortcut shortcuts = SeldalioSharedApplication.getInstance().getAddressShortcuts();
		for(AddressShortcut._group g : shortcuts.group){
			ExpandableItem item = new ExpandableItem(g.name);
			item.numbered = true;
			item.description = g.description;
			item.premise = g.premise;
			item.addressList = g.shortcut;
			item.isAnAddressShortcutList = true;
			items.add(item);
		}
		return items;
	}

	private boolean isGpsEnabled(){
		// Only the GPS provider is checked, not the network provider.
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void removeFreeVehOverlays(boolean removeAll){
	}

	@Override
	public boolean onMapDrag(MapDragEventArgs mapDragEventArgs) {
		return true;
	}

	@Override
	public boolean onMapHolding(MapHoldingEventArgs mapHoldingEventArgs) {
		return true;
	}

  /**
   * Contract for requests that may be resent once after a JWT refresh: retry resends and spends
   * the retry, and reset makes it retryable again after a success.
   */
  private interface RetryableRequest {
    boolean isRetryable();

    void retry();

    void reset();
  }

  /**
   * Handles the Hello reply. A null or offline reply shows an error and drops the retry. An error
   * reply sends Hello again until refreshJwtErrCount reaches CALL_ERR_MAX, then gives up and
   * resets the counter. Success stores the JWT and resends the failed request if its retry is
   * unspent, otherwise shows failureMsg.
   */
  private class RefreshJwtListener implements AsyncTaskCompleteListener {
    private String failureMsg = "";
    private RetryableRequest retryableRequest = null;

    public RefreshJwtListener(String failureMsg, RetryableRequest retryableRequest) {
      this.failureMsg = failureMsg;
      this.retryableRequest = retryableRequest;
    }

    @Override
    public void onTaskComplete(String result) {
      LOG.i("Booker", "Hello result : " + result);
      Hello hello = new Hello();
      Object obj_resp = hello.response(result);

      if (obj_resp == null) {
        exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
        tvQuickSearchGpsError.setText(R.string.conn_server_failed);
        tvQuickSearchGpsError.setVisibility(View.VISIBLE);
        this.retryableRequest = null;
      } else if (hello.isOfflineObj(obj_resp)) {
        String offlineMsg = ((Verb.Offline) obj_resp).getOfflineMessage(getString(R.string.system_offline));
        exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
        tvQuickSearchGpsError.setText(offlineMsg);
        tvQuickSearchGpsError.append("\n");
        tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
        tvQuickSearchGpsError.setVisibility(View.VISIBLE);
        this.retryableRequest = null;
      } else if (hello.isErrorObj(obj_resp) || hello.isErrorCodeObj(obj_resp)) {
        refreshJwtErrCount++;
        if (refreshJwtErrCount >= CALL_ERR_MAX) { // let's throw the towel
          refreshJwtErrCount = 0;
          exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
          tvQuickSearchGpsError.setText(this.failureMsg);
          tvQuickSearchGpsError.append("\n");
          tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
          tvQuickSearchGpsError.setVisibility(View.VISIBLE);
          this.retryableRequest = null;
        } else
        // Retry this same request again ...
        {
          // The previous Hello handle is cancelled before a new Hello is sent with the same retry
          // holder.
          if (jsonRefreshJwtReq != null) {
            jsonRefreshJwtReq.cancel(true);
          }
          refreshJwt(this.retryableRequest);
        }
      } else if (!hello.isErrorObj(obj_resp)) {
        if (jsonRefreshJwtReq != null) {
          jsonRefreshJwtReq.cancel(true);
        }
        Hello.HelloResponse resp = (Hello.HelloResponse) obj_resp;
        // The new JWT is stored in the application, so every later request picks it up.
        SeldalioSharedApplication.getInstance().setJwt(resp.jwt);

        // Now retry the request that failed because of the invalid JWT
        if (this.retryableRequest != null) {
          if (this.retryableRequest.isRetryable()) {
            this.retryableRequest.retry();
          } else {
            exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
            tvQuickSearchGpsError.setText(this.failureMsg);
            tvQuickSearchGpsError.append("\n");
            tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
            tvQuickSearchGpsError.setVisibility(View.VISIBLE);
          }
        }
      }

    }

  }

  /**
   * Handles a Location reply. It builds the Nearby group from valid matches, takes the first match
   * and either shows it or sends Locate for missing coordinates or premise. It then rebuilds the
   * group list: Nearby (not in via mode), favourites, recents and shortcuts. Errors and 403s
   * follow the same pattern as the other listeners.
   */
  private class LocationListener implements AsyncTaskCompleteListener {
    @Override
    public void onTaskComplete(String result) {

      LOG.i("Booker", "Gps search result : " + result);
      Location loc = new Location();
      Object obj_resp = loc.response(result);

      // Cleared first, so the refresh button works again whatever the reply was.
      searchingAddress = false;

      exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);

      String nearByName = getString(R.string.nearby);
      // A new Nearby group per reply, so an empty or failed reply leaves it empty.
      expandableItemNearby = new ExpandableItem(nearByName);

      if (obj_resp == null) {
        tvQuickSearchGpsError.setText(R.string.conn_server_failed);
        tvQuickSearchGpsError.setVisibility(View.VISIBLE);
        bQuickSearchTakeMeHome.setVisibility(View.GONE);
      } else if (loc.isOfflineObj(obj_resp)) {
        String offlineMsg = ((Verb.Offline) obj_resp).getOfflineMessage(getString(R.string.system_offline));
        tvQuickSearchGpsError.setText(offlineMsg);
        tvQuickSearchGpsError.append("\n");
        tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
        tvQuickSearchGpsError.setVisibility(View.VISIBLE);
        bQuickSearchTakeMeHome.setVisibility(View.GONE);
      } else if (loc.isErrorCodeObj(obj_resp)) {
        int errCode = ((Verb.ErrorCode) obj_resp).errorCode;
        if (errCode == 403) { // forbidden: refresh the JWT and retry
          refreshJwt(retryableLocationSearchRequest);
        } else {
          tvQuickSearchGpsError.setText(R.string.no_results_found);
          tvQuickSearchGpsError.append("\n");
          tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
          tvQuickSearchGpsError.setVisibility(View.VISIBLE);
          bQuickSearchTakeMeHome.setVisibility(View.GONE);
        }
      } else if (!loc.isErrorObj(obj_resp)) {
        if (retryableLocationSearchRequest != null) {
          retryableLocationSearchRequest.reset();
        }

        loc.resp = (Location.LocationResponse) obj_resp;

        if (loc.resp.count == 0) {
          tvQuickSearchGpsError.setText(R.string.no_results_found);
          tvQuickSearchGpsError.setVisibility(View.VISIBLE);
          bQuickSearchTakeMeHome.setVisibility(View.GONE);

          // Zero results count towards CALL_ERR_MAX; below it the countdown and helper restart to
          // try a new fix.
          gpsSearchErrCount++;
          if (gpsSearchErrCount >= CALL_ERR_MAX) { // let's throw the towel
            gpsSearchErrCount = 0;
            tvQuickSearchGpsError.append("\n");
            tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
          } else {
            searchCountDown.cancel();
            resumeLocationHelper();
            searchCountDown.start();
          }

        } else if (loc.resp.count > SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT) {
          tvQuickSearchGpsError.setText(R.string.too_many_results);
          tvQuickSearchGpsError.setVisibility(View.VISIBLE);
          bQuickSearchTakeMeHome.setVisibility(View.GONE);

        } else { // We have at least one result
          tvQuickSearchGpsError.setVisibility(View.GONE);
          if (request_code == REQ_QUICK_BOOK_PICKUP || request_code == REQ_QUICK_BOOK_DROPOFF) {
            bQuickSearchTakeMeHome.setVisibility(View.VISIBLE);
          }

          if (loc.resp != null && loc.resp.match != null) {
            // Only valid matches are copied into Nearby, as new Address objects.
            for (Address s : loc.resp.match) {
              if (s.isValid())
                expandableItemNearby.addressList.add(new Address(s));
            }
          }

          // Now get the deeper detail from the first address entry if it doesn't already have it
          firstGPSaddress = loc.resp.match.get(0);

          boolean bingMapsKeyAvailable = SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable();
          boolean useBingMapsServer = true, useAPS = true;
          if (bingMapsKeyAvailable == false) {// the server would typically fail due to invalid api_key
            useBingMapsServer = false; // so will not use Bing Server
            useAPS = false;
          } else {
            useBingMapsServer = firstGPSaddress.hasValidLatLon() ? false : true; // If GPS provided latLon, no need to make another server call
            useAPS = firstGPSaddress.hasValidPremise() ? false : true; // If GPS provided Premise, no need to make another server call
          }

          // A Locate call is made when coordinates or premise are missing and the map key is set;
          // without the key both flags are false and the match is used as it is.
          if (useBingMapsServer || useAPS) { // the server doesn't return enough details
            if (jsonAddressReqHandler != null) {
              jsonAddressReqHandler.cancel(true);
            }
            if (bingMapsKeyAvailable) {// server would typically fail due to invalid api_key
              if (retryableLocateForGpsSearchRequest == null) {
                retryableLocateForGpsSearchRequest = new RetryableLocateForGpsSearchRequest();
              }
            } else {
              retryableLocateForGpsSearchRequest = null;
            }
            locateAddressForGpsSearch(firstGPSaddress);
          } else { // server returned enough details
            updateAddressDisplayFromGpsSearch(firstGPSaddress);
          }
        }

        // The list is rebuilt for every successful reply, including one with no results.
        synchronized (exAddList) {
          exAddList = new ArrayList<>();

          if (request_code != REQ_QUICK_BOOK_VIA) {
            exAddList.add(expandableItemNearby);
          }

          if (request_code != FAV_SEARCH_REQ_CODE) {
            if (canAddFavs)
              exAddList.add(exFavItem);
          }

          if (recentAdd != null && recentAdd.size() > 0)
            exAddList.add(exRecentItem);

          if (addShortcuts.size() > 0) {
            exAddList.addAll(addShortcuts);
          }
        }

        exAddListAdapter.setData(exAddList);

        // After the rebuild the favourites group is reopened if it was showing; otherwise, except
        // in via mode, the first group (Nearby) is expanded after 100 ms.
        if (isFavShowing) {
          if (canAddFavs)
            showFavs();
        } else if (request_code != REQ_QUICK_BOOK_VIA) {
          expandGroup(0, true);
        }
      }

    }
  }

  private class LocateForTextSearchListener implements AsyncTaskCompleteListener {
    @Override
    public void onTaskComplete(String result) {
      // A located result is applied as a text selection.
      processLocateResults(result, retryableLocateForTextSearchRequest, filledAdd -> updateAddressesFromTextSelection(filledAdd));
    }
  }

  /**
   * Keeps the notes and home flag of the premise dialog so the located address can still update a
   * favourite or home entry.
   */
  private class LocateForPremiseSearchListener implements AsyncTaskCompleteListener {
    public String notes;
    public boolean setHome;

    public LocateForPremiseSearchListener(String notes, boolean setHome) {
      this.notes = notes;
      this.setHome = setHome;
    }

    @Override
    public void onTaskComplete(String result) {
      // The premise search also needs the sheet collapsed and hints restored after the update.
      processLocateResults(result, retryableLocateForPremiseSearchRequest, filledAdd -> {
        updateAddressesFromPremiseSearch(notes, setHome, filledAdd);
        finishPremiseSearch();
      });
    }
  }

    /**
     * Handles the Locate reply for the first GPS match; on success the result goes through
     * updateAddressDisplayFromGpsSearch, so inputting and mapUpdateAfterSearch can still block it.
     */
    private class LocateForGpsSearchListener implements AsyncTaskCompleteListener {
        public LocateForGpsSearchListener() {
        }

        @Override
        public void onTaskComplete(String result) {

            LOG.i("Booker", "Locate result : " + result);

            /**
             * Handles the result of locate service call
             * Gets the error code in case of error and displays the error message
             * When service returns some results, the first one is shown
             */
            Locate locate = new Locate();
            Object respObject = locate.response(result);
            if (respObject == null) {
                // we got null response - display error message
                tvQuickSearchGpsError.setText(R.string.conn_server_failed);
                tvQuickSearchGpsError.setVisibility(View.VISIBLE);
            } else if (locate.isOfflineObj(respObject)) {
                // server is down - show offline message
                Verb.Offline offline = (Verb.Offline) respObject;
                String message = offline.getOfflineMessage(getString(R.string.system_offline));
                tvQuickSearchGpsError.setText(message);
                tvQuickSearchGpsError.append("\n");
                tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                tvQuickSearchGpsError.setVisibility(View.VISIBLE);
            } else if (locate.isErrorCodeObj(respObject)) {
                // we got Error response - if error is because of jwt then refresh the token, else show error message
                Verb.ErrorCode error = (Verb.ErrorCode) respObject;
                if (error.errorCode == 403) {
                    refreshJwt(retryableLocateForGpsSearchRequest);
                } else {
                    tvQuickSearchGpsError.setText(R.string.no_results_found);
                    tvQuickSearchGpsError.setVisibility(View.VISIBLE);
                    bQuickSearchTakeMeHome.setVisibility(View.GONE);
                    tvQuickSearchGpsError.append("\n");
                    tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                }
            } else if (!locate.isErrorObj(respObject)) {
                // Locate search was successfully return from server - get results and populate main screen addresses & map
                if (retryableLocateForGpsSearchRequest != null) {
                    retryableLocateForGpsSearchRequest.reset();
                }
                locate.resp = (Locate.LocateResponse) respObject;
                if (locate.resp.count == 0) {
                    tvQuickSearchGpsError.setText(R.string.no_results_found);
                    tvQuickSearchGpsError.setVisibility(View.VISIBLE);
                    gpsSearchErrCount++;
                    if (gpsSearchErrCount >= CALL_ERR_MAX) {
                        gpsSearchErrCount = 0;
                        tvQuickSearchGpsError.append("\n");
                        tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                    } else {
                        searchCountDown.cancel();
                        resumeLocationHelper();
                        searchCountDown.start();
                    }
                } else {
                    if (locate.resp != null && locate.resp.results != null && locate.resp.count > 0) {
                        if (jsonGpsSearchReq != null) {
                            jsonGpsSearchReq.cancel(true);
                        }
                        Address mAddress = locate.resp.results.get(0);
                        updateAddressDisplayFromGpsSearch(mAddress);
                    }
                }
            }
        }
    }

    /**
     * Keeps the free-vehicle icons on one map layer. add() builds icons into newMarkers, and
     * drawFreeVehicles diffs them against the layer by tag, which is the vehicle's hashCode. Icons
     * not in the new set are removed and new ones added, and the layer is added to the map once.
     */
    private class FreeVehicleLocationMarkers {

        private MapElementLayer freeVehicleLocationLayer;
        private ArrayList<MapIcon> newMarkers = null;
        Bitmap freeVehBitmap = null;

        FreeVehicleLocationMarkers() {
            freeVehicleLocationLayer = new MapElementLayer();
            newMarkers = new ArrayList<>();
            // The tintable image is used when type colouring is on, the plain one otherwise; it is
            // decoded once and marked high density.
            freeVehBitmap = BitmapFactory.decodeResource(getResources(), colorFreeVeh ? R.drawable.freeveh : R.drawable.freevehicle);
            freeVehBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
        }

        public void clear() {
            newMarkers.clear();
        }

        public void add(ShowFree.FreeVehicle freeVehicle) {
            try {
                // Vehicles with no speed are drawn at 90 degrees, moving ones at their reported
                // heading; the anchor is the bottom centre of the image.
                MapImage mapImage = rotateFreeVehicle(freeVehicle.vel <= 0 ? 90 : freeVehicle.dir, freeVehicle.mask);
                MapIcon mapIcon = new MapIcon();
                mapIcon.setLocation(new Geopoint(freeVehicle.lat, freeVehicle.lng));
                if (mapImage != null)
                    mapIcon.setImage(mapImage);
                mapIcon.setNormalizedAnchorPoint(new PointF(0.5F, 1.0F));
                mapIcon.setTag(freeVehicle.hashCode());
                newMarkers.add(mapIcon);
            } catch (Exception e) {
                LOG.i("BOOKER", "Error in drawFreeVehicle " + e.getMessage());
            }
        }

        public void drawFreeVehicles() {
            try {
                ArrayList<MapIcon> currentMarkers = new ArrayList<>();
                IterableUtils.forEach(freeVehicleLocationLayer.getElements(), mapElement -> currentMarkers.add((MapIcon) mapElement));
                // Icons match when their tags are equal; current icons without a match in the new
                // set are removed, and new icons without a match on the layer are added.
                List<MapIcon> itemsToRemove = ListUtils.selectRejected(currentMarkers, mapIcon -> (isVehicleOfInterest(mapIcon, newMarkers.iterator())));
                List<MapIcon> itemsToAdd = ListUtils.selectRejected(newMarkers, mapIcon -> (isVehicleOfInterest(mapIcon, currentMarkers.iterator())));

                //remove
                IterableUtils.forEach(itemsToRemove, itemToRemove -> {
                    MapElement element = IterableUtils.find(freeVehicleLocationLayer.getElements(), mapElement -> ((MapIcon) mapElement).getTag().equals(itemToRemove.getTag()));
                    if (element != null) freeVehicleLocationLayer.getElements().remove(element);
                });
                //add
                IterableUtils.forEach(itemsToAdd, itemToAdd -> freeVehicleLocationLayer.getElements().add(itemToAdd));

                if (!mapView.getLayers().contains(freeVehicleLocationLayer))
                    mapView.getLayers().add(freeVehicleLocationLayer);
            } catch (Exception e) {
                LOG.i("BOOKER", "Error in drawFreeVehicle " + e.getMessage());
            }
        }

        private boolean isVehicleOfInterest(MapIcon vehicleToFind, Iterator<MapIcon> fVlist) {
            return IteratorUtils.find(fVlist, vehicle -> vehicle.getTag().equals(vehicleToFind.getTag())) != null;
        }

        // rotate FreeVehicle
        private MapImage rotateFreeVehicle(int angle, int vehicleTypesMask) {
            try {

                Matrix matrix = new Matrix();

                int h = freeVehBitmap.getHeight();
                int w = freeVehBitmap.getWidth();

                matrix.postScale(1.25f, 1.25f);
                matrix.postRotate(angle, w / 2, h / 2);

                Bitmap rotatedBitmap = Bitmap.createBitmap(freeVehBitmap, 0, 0, w, h, matrix, true);

                if (colorFreeVeh && vehicleTypesMask > 0) {
                    Canvas canvas = new Canvas(rotatedBitmap);

                    android.graphics.Paint paint = new Paint();
                    if (vehicleTypes != null) {
                        int nofTypes = vehicleTypes.size(), colorToUse = 0;
                        for (int i = 0; i < nofTypes; i++) {
                            if ((vehicleTypesMask >>> i & 0x1) == 1)    // if vehicle type is set in mask
                                colorToUse = i;
                        }
                        if (colorToUse >= 0 && colorToUse < 32) {
                            paint.setColorFilter(new LightingColorFilter(_freeVehColors[colorToUse], 1));  //color filter
                            canvas.drawBitmap(rotatedBitmap, 0, 0, paint);
                        }
                    }
                }

                return new MapImage(rotatedBitmap);

            } catch (Exception e) {
                LOG.i("BOOKER", "Error in rotateFreeVehicle " + e.getMessage());
                return null;
            }
        }
    }

    /* The click listener for ListView in the navigation drawer */
    /**
     * Handles clicks on drawer items
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * The drawer row's position is returned as SET_FRAG.
         */
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            finishMe(position);
        }
    }

    /**
     * Debounces map movement notifications: the address search for the map center is only
     * triggered once no further movement was reported within the delay.
     */
    private class CurrentAddressHandler {

        /**
         * 250 ms debounce window. handler and runnable keep the last pending search so a quick
         * follow-up move can cancel it.
         */
        final int DELAY = 250;
        long lastTime = 0;
        Handler handler = null;
        Runnable runnable = null;

        private CurrentAddressHandler() {
        }

        /**
         * This is method which will be called when user stops touching to screen and gets current  locations
         */
        public void obtainCurrentAddress() {
            // The current-location button is shown only when the best fix is out of view.
            try {
                if (bestPointSofar != null) {
                    ibQuickSearchCurLoc.setVisibility(mapView.isLocationInView(bestPointSofar) ? View.GONE : View.VISIBLE);
                }
            } catch (Exception ex) {

            }
            try {
                long curTime = System.currentTimeMillis();
                // A move within 250 ms of the last one cancels the pending search, so only the
                // last centre is searched; canScroll must also be true.
                if ((lastTime != 0) && (curTime - lastTime < DELAY) && (handler != null) && (runnable != null) && canScroll) {
                    handler.removeCallbacks(runnable);
                }
                lastTime = curTime;
                handler = new Handler();
                // The centre is read now and searched when the runnable fires, through
                // setPointAndSearchAddress with its fixed precision.
                currentMapCenter = mapView.getCenter();
                runnable = new Runnable() {

                    @Override
                    public void run() {
                        // try to get nearest with the center point
                        LOG.i("BOOKER", "touch up - getting addresses");
                        setPointAndSearchAddress(currentMapCenter);
                    }
                };

                handler.postDelayed(runnable, DELAY);
            } catch (Exception e) {
                LOG.i("BOOKER", "Error in touch up " + e.getMessage());
            }
        }
    }

    /**
     * Switches the selected vehicle type on horizontal scrolling
     */
    private class CarouselGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {

            // One scroll step must exceed 80 px to change type, so slow drags do nothing and each
            // fast step past the threshold moves one type.
            final float SCROLL_THRESHOLD = 80;

            Log.i("BOOKER", "Distance X = " + distanceX);
            if (distanceX > SCROLL_THRESHOLD) {
                setSelectedVehicleType(-1);
            } else if (distanceX < -1 * SCROLL_THRESHOLD) {
                setSelectedVehicleType(1);
            }
            return true;
        }
    }

    public static class AlertMsgDialogFragment extends AppCompatDialogFragment {
        /**
         * Set by the caller before show(); the dialog cannot be cancelled and the OK button only
         * closes it.
         */
        public String message = "";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // 1. Instantiate an AlertDialog.Builder with its constructor
            setCancelable(false);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

            // 2. Chain together various setter methods to set the dialog characteristics
            builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int idx) {
                }
            }).setMessage(message);

            // 3. Get the AlertDialog from create()
            return builder.create();
        }
    }

    /**
     * This class holds map location pushpins
     */
    private class AddressLocationMarkers {
        /**
         * Two icons start at (0, 0) with tags 0 and 1, matching the addresses[] indexes used by
         * drawAddressLocation.
         */
        private MapElementLayer addressesLocationLayer;

        AddressLocationMarkers() {
            Geopoint point = new Geopoint(0, 0);
            addressesLocationLayer = new MapElementLayer();
            MapIcon dropOffIcon = new MapIcon();
            dropOffIcon.setNormalizedAnchorPoint(new PointF(.5f, .9f));
            dropOffIcon.setImage(new MapImage(BitmapFactory.decodeResource(getResources(), R.drawable.dropoff_icon_v2)));
            dropOffIcon.setLocation(point);
            dropOffIcon.setTag(0);
            addressesLocationLayer.getElements().add(dropOffIcon);


            MapIcon pickUpIcon = new MapIcon();
            pickUpIcon.setImage(new MapImage(BitmapFactory.decodeResource(getResources(), R.drawable.pickup_icon_v2)));
            pickUpIcon.setLocation(point);
            pickUpIcon.setTag(1);
            pickUpIcon.setNormalizedAnchorPoint(new PointF(0.5f, 0.9f));
            addressesLocationLayer.getElements().add(pickUpIcon);

        }

        /**
         * Moves the icon whose tag equals the index to the address and attaches a flyout. It shows
         * the icon only for a non-null address that is not the active slot, since the map pin
         * marks the active one. The layer is added to the map on first use.
         */
        public void drawAddressLocation(Address address, int iCurrAddressLocationBoxSel) {
            try {
                IteratorUtils.forEach(addressesLocationLayer.getElements().iterator(), mapElement -> {
                    MapIcon addressLocationIcon = ((MapIcon) mapElement);
                    if (((Integer) addressLocationIcon.getTag()).intValue() == iCurrAddressLocationBoxSel) {
                        if (address != null) {
                            addressLocationIcon.setLocation(new Geopoint(address.latitude, address.longitude));
                            MapFlyout mapFlyout = new MapFlyout();
                            mapFlyout.setDescription(getString(R.string.min));
                            addressLocationIcon.setFlyout(mapFlyout);
                        }
                        addressLocationIcon.setVisible((address != null) && (iCurrAddressLocationBoxSel != selectionMode));
                    }
                });

                if (!mapView.getLayers().contains(addressesLocationLayer))
                    mapView.getLayers().add(addressesLocationLayer);

            } catch (
                    Exception e) {
                LOG.i("BOOKER", "Error in drawAddressLocation " + e.getMessage());
            }
        }
    }

    /**
     * Handles a Search reply with no retry holder, so a 403 refreshes the JWT but nothing is
     * resent.
     */
    private class AddLookupListener implements AsyncTaskCompleteListener {

        @Override
        public void onTaskComplete(String result) {

            // inProgress is cleared before processing, so a failure in processing cannot leave it
            // set.
            synchronized (inProgress) {
                inProgress = false;
            }

            try {
                Search search = new Search();
                LOG.i("Booker", "Search Results :" + result);
                processAddLookupResults(search, result, null);
            } catch (Exception e) {
                LOG.i("BOOKER", "AddLookupListener onTaskComplete =" + e.getMessage());
            }
        }
    }

    /**
     * Handles a Match reply; the Match holder lets a 403 resend the same criteria once after the
     * JWT refresh.
     */
    private class AddMatchListener implements AsyncTaskCompleteListener {

        @Override
        public void onTaskComplete(String result) {

            synchronized (inProgress) {
                inProgress = false;
            }

            try {
                Match search = new Match();
                LOG.i("Booker", "Match Results :" + result);
                processAddLookupResults(search, result, retryableMatchSearchRequest);
            } catch (Exception e) {
                LOG.i("BOOKER", "AddLookupListener onTaskComplete =" + e.getMessage());
            }
        }
    }
}
