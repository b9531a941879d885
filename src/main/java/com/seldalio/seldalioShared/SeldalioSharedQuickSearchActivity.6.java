package com.seldalio.seldalioShared;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.seldalio.adapters.SeldalioSharedQuickSearchAddressAdapter;
import com.seldalio.adapters.SeldalioSharedVehTypeExAdapter;
import com.seldalio.adapters.ExpandableItem;
import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.common.Address;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Recents;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.microsoft.maps.MapRenderMode;
import com.microsoft.maps.MapView;
import com.microsoft.maps.OnMapCameraChangedListener;
import com.microsoft.maps.OnMapDragListener;
import com.microsoft.maps.OnMapHoldingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedQuickSearchActivity extends FragmentActivity implements View.OnClickListener,
        MapLocationHelper.LocationChangedListener, SeldalioSharedEditDialog.EditDialogDoneListener,
        SeldalioSharedEditDialog.EditDialogDoneListener2, ExpandableListView.OnChildClickListener,
        SeldalioSharedFreeVehicles.IFreeVehiclesListener, AdapterView.OnItemClickListener,
        OnMapCameraChangedListener, OnMapHoldingListener, OnMapDragListener,
        EasyPermissions.PermissionCallbacks {

    Handler mHandler;
    SeldalioSharedSaveCancelView viewSaveCancelQuickSearch;
    MenuListAdapter mMenuAdapter;
    private String[] titles;
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    LinearLayout mDrawerContainer;
    ActionBarDrawerToggle mDrawerToggle;
    Button buttonGpsSearchRefreshClose;
    EditText editQuickSearchAddLookupPremise;
    TextView tvQuickSearchGpsMapStatus;
    View bottomSheet;
    ViewSwitcher vsQuickSearch;
    ImageView pickupCancel;
    ImageView dropoffCancel;
    //bottom sheet
    Address[] addresses;
    ExpandableListView exlvQuickSearchAddSearch;
    EditText editQuickSearchAddressLookupText;
    ProgressBar pbQuickSearchAddLookupProgress;
    TextView tvQuickSearchAddError;
    ImageView imageViewQuickSearchAddCancel;
    SeldalioSharedQuickSearchAddressAdapter exAddListAdapter;
    List<Address> favAdd;
    List<Address> recentAdd;
    List<ExpandableItem> exAddList;
    ExpandableItem exFavItem, exRecentItem;
    List<ExpandableItem> addShortcuts;
    ImageView pinCursor;
    BottomSheetBehavior mBottomSheetBehaviour;
    int selectionMode;
    Button nextButton;
    EditText bQuickSearchDropoffSearch;
    EditText bQuickSearchAddSearch;
    boolean mapUpdateAfterSearch;
    private GestureDetector vGestureDetector;
    private GestureDetector vEditTextGestureDetector;
    private GestureDetector vEditTextGestureDetector2;
    int request_code;
    boolean editMode;
    boolean onCollapse;
    boolean favAddressSearch;
    boolean allowDragMarker;
    boolean canAddFavs;

    boolean inputting;
    LinearLayout linQuickSearchAddSearch, linQuickSearchSearchFavBar, linQuickSearchMap, overflowMenu;
    SeldalioSharedVehTypeExAdapter freeVehAdapter;
    TextView tvQuickSearchFreeVehETA;
    ListView lvQuickSearchFreeVeh;
    ViewFlipper vehSelImage;

    TextView tvQuickSearchGpsError;
    LinearLayout linQuickSearchFreeVeh, linQuickSearchFreeVehList;
    TextView tvVehTypeHeading;
    Button ibQuickSearchFreeVehFilter, bVehCancel, bVehConfirm, buttonQuickSearchFavs;
    TextView DrawerTitle;
    ImageView IQuickSearchIcon;
    Button bQuickSearchShowFav, bQuickSearchVehicleType;
    ImageView bQuickSearchTakeMeHome;
    SeldalioSharedFreeVehicles fv;
    int vehSelMarker;
    ImageButton vehSelDown, vehSelUp, overflowButton, fbButton, twitterButton;
    int selectedFreeVehTypeIndex;
    String selectedVehicleType;
    int[] _freeVehColors;
    boolean vehTypeSelectedFromFreeVehicles, showHomeForBack, showFree, colorFreeVeh;
    int updatingViaIdx;
    ImageView ibQuickSearchCurLoc;
    View vehicleActionBar;
    String viewTitle;
    boolean searchAddressSet;
    Animation fi;
    Animation fo;
    int editingPD; // 0 for pickup, 1 for dropoff
    List<String> vehicleTypes;
    boolean onInitPrem, onInitTxt;
    TextWatcher searchTextWatcherPremise, searchTextWatcher;
    Runnable mRunnable;
    String[] searchTexts = new String[4]; // Cache of the most recent search texts
    AddressLocationMarkers addressLocationMarkers;
    private CurrentAddressHandler currentAddressHandler;
    private MapView mapView;
    SearchCountDown searchCountDown;


    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings({"unchecked"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        searchAddressSet = false;

        setContentView(R.layout.drawer_layout_search_updated);

        linQuickSearchSearchFavBar = findViewById(R.id.linQuickSearchSearchFavBar);
        editMode = getIntent().getBooleanExtra("EDIT_MODE", false);

        LOG.i("BOOKER", "QuickSearch OnCreate == editMode = " + editMode + " editingPD " + editingPD);

        if (editMode)
            inputting = true;

        addresses = new Address[2];
        addresses[0] = new Address();
        addresses[1] = new Address();

        mapUpdateAfterSearch = false;

        vGestureDetector = new GestureDetector(this, new CarouselGestureListener());
        vEditTextGestureDetector = new GestureDetector(this, new editTextSwipeListener());
        vEditTextGestureDetector2 = new GestureDetector(this, new editTextSwipeListener2());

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
        mBottomSheetBehaviour.setPeekHeight(30);
        mBottomSheetBehaviour.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    bottomSheet.setVisibility(View.INVISIBLE);
                    if (request_code == 20 || request_code == 10)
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
                    Address a = (addresses != null) ? addresses[selectionMode] : null;
                    if (a != null && a.premise != null && a.premise.length() > 0) {
                        editQuickSearchAddLookupPremise.setText(a.premise);
                    }
                    editQuickSearchAddressLookupText.setText(a.toStringNoPremise());

                    // When it is moved to the pickup, change the heading to display "pickup"
                    if (selectionMode == 0 && (request_code == 20 || request_code == 10)) {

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

                    if (selectionMode == 1 && (request_code == 20 || request_code == 10)) {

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
        buttonGpsSearchRefreshClose.setTag(0);

        viewSaveCancelQuickSearch = findViewById(R.id.viewSaveCancelQuickSearch);
        showHomeForBack = getIntent().getBooleanExtra("SHOW_HOME_FOR_BACK", false);

        if (showHomeForBack) // show home icon instead of hamburger
            viewSaveCancelQuickSearch.DisplayBackWithHomeIcon(true);
        else
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);

        viewSaveCancelQuickSearch.SetClickListener(this);
        request_code = getIntent().getIntExtra("REQ_CODE", -1);
        selectedVehicleType = getIntent().getStringExtra("SELECTED_VEH_TYPE");
        String pickupHere = getString(R.string.pickup_here);
        @SuppressLint("ResourceType") int pickupPinImage = R.drawable.chevronrightwhite;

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
                vEditTextGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        pickupCancel = findViewById(R.id.pickupCancel);
        pickupCancel.setOnClickListener(this);

        dropoffCancel = findViewById(R.id.dropoffCancel);
        dropoffCancel.setOnClickListener(this);

        if ((editMode && request_code != 400) ||
                (request_code == 400 &&
                        FavAddress.getInstance().getHomeAddressId() != -1)) {
            pickupCancel.setVisibility(View.VISIBLE);
            if (request_code != 30 &&
                    request_code != 400)
                dropoffCancel.setVisibility(View.VISIBLE);

        }

        bQuickSearchDropoffSearch = findViewById(R.id.QuickSearchDropoffSearch);
        bQuickSearchDropoffSearch.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                vEditTextGestureDetector2.onTouchEvent(event);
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

        if (request_code == 10) {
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
        } else if (request_code == 20) {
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

        } else if (request_code == 100) // update favourite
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
        } else if (request_code == 30) {
            editingPD = 0;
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
        } else if (request_code == 400) {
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

        if ((request_code != 10) ||
                (request_code != 20)) {
            bQuickSearchTakeMeHome.setVisibility(View.GONE);
        }

        if (request_code == 100) { // update favourite
            bQuickSearchShowFav.setVisibility(View.GONE);
            bQuickSearchVehicleType.setVisibility(View.GONE);
            bQuickSearchTakeMeHome.setVisibility(View.GONE);
        }

        viewSaveCancelQuickSearch.SetSubTitle(viewTitle);

        ibQuickSearchCurLoc = findViewById(R.id.fab_current);
        ibQuickSearchCurLoc.setOnClickListener(this);

        onInitPrem = true;
        onInitTxt = true;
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
        editQuickSearchAddressLookupText.setInputType(524288);

        editQuickSearchAddLookupPremise = findViewById(R.id.editQuickSearchAddLookupPremise);
        editQuickSearchAddLookupPremise.setInputType(524288);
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

        Map<Integer, Address> favAdds = FavAddress.getInstance().getFavAddress();
        // We need to convert this array into list, cos we need to pass it on to the Item for expandable list
        favAdd = new ArrayList<>();
        for (Map.Entry<Integer, Address> entry : favAdds.entrySet())
            favAdd.add(entry.getValue());
        exFavItem = new ExpandableItem(getString(R.string.fav_address));
        exFavItem.addressList = favAdd;
        canAddFavs = true;
        if (request_code != 100) // update favourite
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

        searchCountDown = new SearchCountDown(SeldalioDefs.GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS, 500);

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

                    if (!SeldalioSharedApplication.getInstance().hasRedundantCardCheckBeenDone()) {
                        removeRedundantCreditCards();
                    }
                }
            }
        }, 100);

        fv = new SeldalioSharedFreeVehicles(this, this);

        linQuickSearchFreeVeh = findViewById(R.id.linQuickSearchFreeVeh);
        linQuickSearchFreeVehList = findViewById(R.id.linQuickSearchFreeVehList);

        ibQuickSearchFreeVehFilter = findViewById(R.id.vehicleButton);
        ibQuickSearchFreeVehFilter.setOnClickListener(this);
        ibQuickSearchFreeVehFilter.setText(selectedVehicleType);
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

        if (request_code == 100 ||
                request_code == 400) {
            tvQuickSearchFreeVehETA.setVisibility(View.GONE);
        } else {
            vehicleTypes = SeldalioSharedApplication.getInstance().getVehicleTypes();
            freeVehAdapter = new SeldalioSharedVehTypeExAdapter(this, vehicleTypes);
            lvQuickSearchFreeVeh.setAdapter(freeVehAdapter);
            freeVehAdapter.setSelectedVehicleType(selectedVehicleType);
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
            if (showFree) {
                if ((request_code == 10 ||
                        request_code == 20) ||
                        (request_code == 30 && updatingViaIdx == 0)) {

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

            updateEtaText();
            setSelectedVehicleType(0);
        }
        fi = AnimationUtils.loadAnimation(this, R.anim.fadein);
        fo = AnimationUtils.loadAnimation(this, R.anim.fadeout);
    }

    private class editTextSwipeListener2 extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onClick(bQuickSearchDropoffSearch);
            return true;
        }
    }

    private class editTextSwipeListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onClick(bQuickSearchAddSearch);
            return true;
        }
    }

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            finishMe(position);
        }
    }

}
