package com.seldalio.seldalioShared;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;
import com.seldalio.common.Address;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.verbs.Locate;
import com.seldalio.verbs.Match;
import com.seldalio.verbs.Search;
import com.seldalio.verbs.ShowFree;
import com.seldalio.verbs.Verb;
import com.microsoft.maps.Geopoint;
import com.microsoft.maps.MapElement;
import com.microsoft.maps.MapElementLayer;
import com.microsoft.maps.MapFlyout;
import com.microsoft.maps.MapIcon;
import com.microsoft.maps.MapImage;
import com.microsoft.maps.MapView;
import com.microsoft.maps.OnMapCameraChangedListener;
import com.microsoft.maps.OnMapDragListener;
import com.microsoft.maps.OnMapHoldingListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.collections4.ListUtils;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedQuickSearchActivity extends FragmentActivity implements View.OnClickListener, MapLocationHelper.LocationChangedListener, SeldalioSharedEditDialog.EditDialogDoneListener, SeldalioSharedEditDialog.EditDialogDoneListener2, ExpandableListView.OnChildClickListener, SeldalioSharedFreeVehicles.IFreeVehiclesListener, AdapterView.OnItemClickListener, OnMapCameraChangedListener, OnMapHoldingListener, OnMapDragListener, EasyPermissions.PermissionCallbacks {

    private MapView mapView;

    ImageView ibQuickSearchCurLoc;
    Geopoint currentMapCenter = null, bestPointSofar;
    int selectionMode;
    ImageView bQuickSearchTakeMeHome;
    TextView tvQuickSearchGpsError;
    SearchCountDown searchCountDown;
    boolean canScroll;
    JsonReqRespHandler jsonGpsSearchReq;
    RetryableMatchSearchRequest retryableMatchSearchRequest;
    RetryableLocateForGpsSearchRequest retryableLocateForGpsSearchRequest;
    Boolean inProgress;
    int gpsSearchErrCount;
    List<String> vehicleTypes;
    int[] _freeVehColors;
    boolean colorFreeVeh;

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
                    if (gpsSearchErrCount >= 3) {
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

    private class FreeVehicleLocationMarkers {

        private MapElementLayer freeVehicleLocationLayer;
        private ArrayList<MapIcon> newMarkers = null;
        Bitmap freeVehBitmap = null;

        FreeVehicleLocationMarkers() {
            freeVehicleLocationLayer = new MapElementLayer();
            newMarkers = new ArrayList<>();
            freeVehBitmap = BitmapFactory.decodeResource(getResources(), colorFreeVeh ? R.drawable.freeveh : R.drawable.freevehicle);
            freeVehBitmap.setDensity(240);
        }

        public void clear() {
            newMarkers.clear();
        }

        public void add(ShowFree.FreeVehicle freeVehicle) {
            try {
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

    /**
     * Handles clicks on drawer items
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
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
            try {
                if (bestPointSofar != null) {
                    ibQuickSearchCurLoc.setVisibility(mapView.isLocationInView(bestPointSofar) ? View.GONE : View.VISIBLE);
                }
            } catch (Exception ex) {

            }
            try {
                long curTime = System.currentTimeMillis();
                if ((lastTime != 0) && (curTime - lastTime < DELAY) && (handler != null) && (runnable != null) && canScroll) {
                    handler.removeCallbacks(runnable);
                }
                lastTime = curTime;
                handler = new Handler();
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

    private class AddLookupListener implements AsyncTaskCompleteListener {

        @Override
        public void onTaskComplete(String result) {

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
