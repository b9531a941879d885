package com.seldalio.seldalioShared;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import androidx.fragment.app.FragmentActivity;
import com.seldalio.adapters.SeldalioSharedVehTypeExAdapter;
import com.seldalio.adapters.ExpandableItem;
import com.seldalio.common.Address;
import com.seldalio.common.AddressShortcut;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.verbs.ShowFree;
import com.microsoft.maps.Geopoint;
import com.microsoft.maps.Geoposition;
import com.microsoft.maps.MapDragEventArgs;
import com.microsoft.maps.MapHoldingEventArgs;
import com.microsoft.maps.MapUserLocation;
import com.microsoft.maps.MapView;
import com.microsoft.maps.OnMapCameraChangedListener;
import com.microsoft.maps.OnMapDragListener;
import com.microsoft.maps.OnMapHoldingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedQuickSearchActivity extends FragmentActivity implements View.OnClickListener,
		MapLocationHelper.LocationChangedListener, SeldalioSharedEditDialog.EditDialogDoneListener,
		SeldalioSharedEditDialog.EditDialogDoneListener2, ExpandableListView.OnChildClickListener,
		SeldalioSharedFreeVehicles.IFreeVehiclesListener,
		AdapterView.OnItemClickListener, OnMapCameraChangedListener, OnMapHoldingListener, OnMapDragListener,
		EasyPermissions.PermissionCallbacks {



	SeldalioSharedFreeVehicles fv;
	double freeVehMapCenterLat;
	double freeVehMapCenterLng;
	int freeVehRadius;//meters
	boolean freeVehListPaused;

	private MapView mapView;

	boolean editMode;
	boolean showFree;
	int selectedFreeVehTypeIndex;
	String selectedVehicleType;
	List<String>vehicleTypes;
	List<ShowFree.FreeVehicle> _freeVehList;
	List<String> _freeVehTypes;
	List<Integer> _freeVehEta;
	FreeVehicleLocationMarkers freeVehicleLocationMarkers;
	boolean vehTypeSelectedFromFreeVehicles;

	Button ibQuickSearchFreeVehFilter;
	LinearLayout linQuickSearchFreeVehList;
	TextView tvQuickSearchFreeVehETA;

	Address selectedAddress = null;
	SeldalioSharedVehTypeExAdapter freeVehAdapter;
	int vehSelMarker;
	EditText bQuickSearchDropoffSearch;
	EditText bQuickSearchAddSearch;
	int selectionMode;
	AnimationDrawable loadingAnim;
	Handler mHandler;
	Runnable mRunnable;
	ImageView pinCursor;
	MapLocationHelper mapLocationHelper;
	ViewFlipper vehSelImage;
	Geopoint bestPointSofar;
	int bestPrecisionSofar;
	int lastETA;
	int request_code;


	@Override
	public void OnFreeVehicleList(final ShowFree.FreeVehicleResponse response) {
		_freeVehEta = response.eta;
		_freeVehList = response.vehicle;
		_freeVehTypes = response.vehicleType;


		if(selectionMode==0 && (request_code == 10 || request_code == 20))
			pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.map_pin_2x));


		updateEtaText();
		overlayFreeVehicles();
	}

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
		if(selectionMode==0 && request_code == 10)
			tvQuickSearchFreeVehETA.setVisibility(View.VISIBLE);
	}

	private void overlayFreeVehicles() {
		try {
			synchronized (_freeVehList) {
				if (_freeVehList.size() > 0) {
					freeVehicleLocationMarkers.clear();
					for (ShowFree.FreeVehicle _freeVehicle : _freeVehList) {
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

					freeVehicleLocationMarkers.drawFreeVehicles();
				}
			}
		}
		catch (Exception e){
			LOG.i("BOOKER", "overlayFreeVehicles error "+e.getMessage());
		}
	}




	@Override
	public void OnFreeVehicleTick(boolean firstRun){
		LOG.i("Booker", "OnFreeVehicleTick");

		updateFreeVehParams();
	}

	public void setSelectedVehicleType (int delta) {
		vehSelMarker+=delta;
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
	public void onItemClick(AdapterView<?> parent, View view, int groupPosition, long id) {

		if(vehicleTypes != null && vehicleTypes.size() > 0) {
			selectedVehicleType = vehicleTypes.get(groupPosition);
			selectedFreeVehTypeIndex = groupPosition;
			LOG.i("BOOKER", "selectedVehicleType= "+selectedVehicleType+" selectedFreeVehTypeIndex=" + selectedFreeVehTypeIndex);
			if (selectedFreeVehTypeIndex < 0)
				selectedFreeVehTypeIndex = 0;
			if (selectedFreeVehTypeIndex >= 0)
				vehTypeSelectedFromFreeVehicles = true;
			freeVehAdapter.setSelectedVehicleType(selectedVehicleType);
			vehSelMarker = groupPosition;
			setSelectedVehicleType(0);
			OnVehicleConfirm();

		}
	}

	private void startFreeVehRequest(boolean showWaitMessage){
		if (fv.isRunning()) {
			fv.stop();

			tvQuickSearchFreeVehETA.setText("");
			tvQuickSearchFreeVehETA.setVisibility(View.GONE);
			lastETA = 0;
			updateFreeVehButtons(true);
			removeFreeVehOverlays(true);
		}


		if(tvQuickSearchFreeVehETA.getText().toString().equals("") && (selectionMode == 0 && (request_code == 10 || request_code == 20))) {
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

		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}


	@Override
	protected void onPause(){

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
		super.onDestroy();
		if(mapView != null) {
			MapUserLocation mapUserLocation = mapView.getUserLocation();
			mapUserLocation.setVisible(false);
			mapUserLocation.stopTracking();
			mapView.onDestroy();
		}
	}

	private void updateFreeVehButtons(boolean hideAll){

		if(hideAll){
			tvQuickSearchFreeVehETA.setVisibility(View.GONE);
			linQuickSearchFreeVehList.setVisibility(View.GONE);

		}
	}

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

	private interface RetryableRequest
	{
		public void retry();
		public boolean isRetryable();
		public void reset();
	}

	private interface UpdateAddressDisplayFromTextSearch
	{
		public void updateDisplay(Address address);
	}

	private class RetryableLocateForTextSearchRequest implements RetryableRequest {
		private boolean _isRetryable = true;

		@Override
		public void retry() {
			locateAddressForTextSearch(selectedAddress);
			_isRetryable = false;
		}

		@Override
		public boolean isRetryable() {
			return _isRetryable;
		}

		@Override
		public void reset() {
			_isRetryable = true;
		}
	}

	private class RetryableMatchSearchRequest implements RetryableRequest {
		private String searchCriteria;
		private boolean _isRetryable;

		public RetryableMatchSearchRequest(String searchCriteria) {
			initialise(searchCriteria);
			reset();
		}

		public void initialise(String searchCriteria){
			this.searchCriteria = searchCriteria;
		}

		@Override
		public void retry() {
			sendMatchRequest(searchCriteria);
			_isRetryable = false;
		}

		@Override
		public boolean isRetryable() {
			return _isRetryable;
		}

		@Override
		public void reset() {
			_isRetryable = true;
		}
	}

	private class RetryableLocationSearchRequest implements RetryableRequest
	{
		private Geopoint bestPoint;
		private int precision;
		private boolean isBingMapsKeyAvailable;
		private boolean _isRetryable;
		public RetryableLocationSearchRequest(Geopoint bestPoint, int precision, boolean isBingMapsKeyAvailable) {
			initialise(bestPoint, precision, isBingMapsKeyAvailable);
			reset();
		}

		public void initialise(Geopoint bestPoint, int precision, boolean isBingMapsKeyAvailable){
			this.bestPoint = bestPoint;
			this.precision = precision;
			this.isBingMapsKeyAvailable = isBingMapsKeyAvailable;
		}

		@Override
		public void retry() {
			sendLocationRequest(bestPoint, precision, isBingMapsKeyAvailable);
			_isRetryable = false;
		}

		@Override
		public boolean isRetryable() {
			return _isRetryable;
		}

		@Override
		public void reset() {
			_isRetryable = true;
		}
	}

	private class SearchCountDown extends CountDownTimer{

		public SearchCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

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

	private class editTextSwipeListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			onClick(bQuickSearchAddSearch);
			return true;
		}
	}

	private class editTextSwipeListener2 extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			onClick(bQuickSearchDropoffSearch);
			return true;
		}
	}

	/**
	 * get list of address shortcuts from the application
	 */
	private List<ExpandableItem> getAddShortcuts(){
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
}
