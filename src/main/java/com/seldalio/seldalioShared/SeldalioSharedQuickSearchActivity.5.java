package com.seldalio.seldalioShared;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;
import com.seldalio.common.Address;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.verbs.Location;
import com.google.gson.Gson;
import com.microsoft.maps.GPSMapLocationProvider;
import com.microsoft.maps.Geopoint;
import com.microsoft.maps.MapAnimationKind;
import com.microsoft.maps.MapRenderMode;
import com.microsoft.maps.MapScene;
import com.microsoft.maps.MapUserInterfaceOptions;
import com.microsoft.maps.MapView;
import com.microsoft.maps.OnMapCameraChangedListener;
import com.microsoft.maps.OnMapDragListener;
import com.microsoft.maps.OnMapHoldingListener;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedQuickSearchActivity extends FragmentActivity implements View.OnClickListener,
        MapLocationHelper.LocationChangedListener, SeldalioSharedEditDialog.EditDialogDoneListener,
        SeldalioSharedEditDialog.EditDialogDoneListener2, ExpandableListView.OnChildClickListener,
        SeldalioSharedFreeVehicles.IFreeVehiclesListener, AdapterView.OnItemClickListener, OnMapCameraChangedListener,
        OnMapHoldingListener, OnMapDragListener, EasyPermissions.PermissionCallbacks
            {
    int request_code;
    Geopoint currentMapCenter = null;
    boolean searchingAddress;
    TextView tvQuickSearchGpsMapStatus;
    Button nextButton;
    Geopoint lastMapCenter;
    MapLocationHelper mapLocationHelper;
    private MapView mapView;
    FreeVehicleLocationMarkers freeVehicleLocationMarkers;
    SearchCountDown searchCountDown;
    boolean gotGpsLocation;
    boolean vehTypeSelectedFromFreeVehicles;
    int selectedFreeVehTypeIndex;
    boolean mapLocatorInit;
    double initWithMapCenterLat, initWithMapCenterLng;
    boolean editMode;
    boolean homeButtonClicked;
    int viaIndex;
    List<String> vehicleTypes;
    JsonReqRespHandler jsonAddressReqHandler;
    RetryableLocationSearchRequest retryableLocationSearchRequest;


    private class RetryableLocationSearchRequest implements RetryableRequest {
        private Geopoint bestPoint;
        private int precision;
        private boolean isBingMapsKeyAvailable;
        private boolean _isRetryable;

        public RetryableLocationSearchRequest(Geopoint bestPoint, int precision, boolean isBingMapsKeyAvailable) {
            initialise(bestPoint, precision, isBingMapsKeyAvailable);
            reset();
        }

        public void initialise(Geopoint bestPoint, int precision, boolean isBingMapsKeyAvailable) {
            this.bestPoint = bestPoint;
            this.precision = precision;
            this.isBingMapsKeyAvailable = isBingMapsKeyAvailable;
        }

        @Override
        public boolean isRetryable() {
            return _isRetryable;
        }

        @Override
        public void retry() {
            sendLocationRequest(bestPoint, precision, isBingMapsKeyAvailable);
            _isRetryable = false;
        }

        @Override
        public void reset() {
            _isRetryable = true;
        }
    }

    public static class AlertMsgDialogFragment extends AppCompatDialogFragment {
        public String message = "";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).setMessage(message);
            return builder.create();
        }
    }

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
            if (request_code == 30) returnIntent.putExtra("VIA_INDEX", viaIndex);
            LOG.i("BOOKER", "vehTypeSelectedFromFreeVehicles = " + vehTypeSelectedFromFreeVehicles);
            if ((request_code != 100)
                    && (request_code != 400) && vehTypeSelectedFromFreeVehicles) {
                if ((vehicleTypes != null) && vehicleTypes.size() > 0 && selectedFreeVehTypeIndex >= 0) {
                    returnIntent.putExtra("SEL_FREE_VEH_TYPE", vehicleTypes.get(selectedFreeVehTypeIndex));
                    vehTypeSelectedFromFreeVehicles = false;
                }
            }
            setResult(1, returnIntent);
        } catch (Exception e) {}
        finish();
    }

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
        return s.matches(".*[a-zA-Z0-9]+.*");
    }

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
        if (request_code == 30) viaIndex = getIntent().getIntExtra("VIA_INDEX", -1);
        freeVehicleLocationMarkers = new FreeVehicleLocationMarkers();
        initWithMapCenterLat = getIntent().getDoubleExtra("CENTER_MAP_LAT", 0.0D);
        initWithMapCenterLng = getIntent().getDoubleExtra("CENTER_MAP_LNG", 0.0D);
        initLocationHelper();
    }

    private void removeRedundantCreditCards() {
        boolean removeCardsFlag = DefaultSettings.getInstance().getSettings().removeLegacyCards();
        boolean clearNon3DSecureCardFlag = DefaultSettings.getInstance().getSettings().clearLegacyNon3dSecureCard();
        if (removeCardsFlag || clearNon3DSecureCardFlag) {
            DefaultSettings.getInstance().update();
            showRemoveRedundantCardsMesssage();
        }
        SeldalioSharedApplication.getInstance().redundantCardCheckCompleted();
    }

    private void showRemoveRedundantCardsMesssage() {
        AlertMsgDialogFragment dlg = ((AlertMsgDialogFragment) getSupportFragmentManager().findFragmentByTag("AlertMessage"));
        if (dlg == null) {
            dlg = new AlertMsgDialogFragment();
            dlg.message = getString(R.string.redundant_cards_removed);
            dlg.show(getSupportFragmentManager(),"AlertMessage");
        }
    }

    @AfterPermissionGranted(101)
    private void initLocationHelper() {
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            if ((mapLocationHelper == null) || mapLocationHelper.init()) {
                LOG.i("BOOKER", "QuickSearch OnCreate == editMode = " + editMode + " search countdown starting");
                mapLocatorInit = true;
                searchCountDown.start();
                searchingAddress = true;
                if (mapView != null) {
                    mapView.getUserLocation().startTracking(new GPSMapLocationProvider.Builder(getApplicationContext()).build());
                }
            } else showSettingsAlert();
        } else EasyPermissions.requestPermissions(this, getString(R.string.rationale_location), 101, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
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
            TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
            tv.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
            tv.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            toast.getView().setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));
        } catch (Exception e) {}
        toast.show();
    }

    private void searchAddress(Geopoint point, int precision, boolean startOffGPSLocationSearch) {
        try {
            if ((point == null) || (precision > (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS)) {
                if (startOffGPSLocationSearch || (precision <= (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS))
                    tvQuickSearchGpsMapStatus.setText(R.string.gps_locate_error);
                LOG.i("BOOKER", "Searching address at lat == null best point so far ");
                searchingAddress = false;
                gotGpsLocation = false;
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

    private void sendLocationRequest(Geopoint point, int precision, boolean isBingMapsKeyAvailable) {
        Location cl = new Location();
        cl.req.latitude = point.getPosition().getLatitude();
        cl.req.longitude = point.getPosition().getLongitude();
        cl.req.precision = precision;
        cl.req.version = isBingMapsKeyAvailable ? "2.0" : "1.0";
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

}
