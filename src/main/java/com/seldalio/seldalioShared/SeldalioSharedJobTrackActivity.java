/*
 * Shows the application's current job on a map and keeps its status current by polling the server.
 * onCreate draws the pickup and dropoff markers, shows the stored status and sends the first
 * JobStatus request. Each reply updates the job, refreshes the labels and vehicle marker, and then
 * either schedules the next poll through handlerPoll or, once the job is complete or cancelled,
 * calls stopTracking. With the track-me option on, device locations are also sent as TrackMe
 * requests. The tracking flag gates both reply handling and location sending.
 */
package com.seldalio.seldalioShared;

import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.microsoft.maps.Geopoint;
import com.microsoft.maps.MapAnimationKind;
import com.microsoft.maps.MapElementLayer;
import com.microsoft.maps.MapIcon;
import com.microsoft.maps.MapImage;
import com.microsoft.maps.MapRenderMode;
import com.microsoft.maps.MapScene;
import com.microsoft.maps.MapView;
import com.seldalio.common.Address;
import com.seldalio.common.Status;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.verbs.JobStatus;
import com.seldalio.verbs.TrackMe;

import java.util.ArrayList;

public class SeldalioSharedJobTrackActivity extends FragmentActivity implements MapLocationHelper.LocationChangedListener {

	/**
	 * The delay is counted from each reply (15000 ms is 15 s), so a slow reply stretches the
	 * cycle.
	 */
	static final int POLL_INTERVAL_MILLISECS = 15000;

	Job job = null;
	MapView mapView;
	MapElementLayer trackLayer = new MapElementLayer();
	MapIcon vehicleIcon = null;
	TextView tvTrackStatus, tvTrackDriver, tvTrackVehicle;
	MapLocationHelper mapLocationHelper = null;
	Handler handlerPoll = new Handler();
	/**
	 * Cleared in stopTracking and never set again, so replies or location fixes that arrive later
	 * are ignored.
	 */
	boolean tracking = true;

	Runnable pollStatus = new Runnable() {
		@Override
		public void run() {
			requestJobStatus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_track);
		// pickup, dropoff and jobStatus are read from this job without checks, so a current job
		// with a status must exist before this activity starts.
		job = SeldalioSharedApplication.getInstance().currentJob();
		tvTrackStatus = (TextView) findViewById(R.id.textViewJobTrackStatus);
		tvTrackDriver = (TextView) findViewById(R.id.textViewJobTrackDriver);
		tvTrackVehicle = (TextView) findViewById(R.id.textViewJobTrackVehicle);

		mapView = new MapView(getApplicationContext(), MapRenderMode.VECTOR);
		mapView.setCredentialsKey(SeldalioSharedApplication.getInstance().bingMapsKey());
		// The MapView needs the activity's lifecycle forwarded to it; this call and the onStart to
		// onDestroy overrides below do that.
		mapView.onCreate(savedInstanceState);
		((FrameLayout) findViewById(R.id.map_view)).addView(mapView);
		// Markers added to trackLayer later, including the vehicle icon, appear on this map
		// through the attached layer.
		mapView.getLayers().add(trackLayer);
		addAddressIcon(job.pickup, R.drawable.pickup_icon_v2);
		addAddressIcon(job.dropoff, R.drawable.dropoff_icon_v2);

		if (SeldalioSharedApplication.getInstance().showTrackMeButton()) {
			mapLocationHelper = new MapLocationHelper(this, this);
			mapLocationHelper.init();
		}
		showStatus();
		requestJobStatus();
	}

	private void addAddressIcon(Address address, int drawableId) {
		if (address == null || !address.isValid())
			return;
		MapIcon icon = new MapIcon();
		icon.setLocation(new Geopoint(address.latitude, address.longitude));
		icon.setImage(new MapImage(BitmapFactory.decodeResource(getResources(), drawableId)));
		// Anchor (0.5, 1.0) puts the bottom centre of the pin on the address, so the tip marks the
		// spot. The vehicle icon uses (0.5, 0.5) to centre on its position instead.
		icon.setNormalizedAnchorPoint(new PointF(0.5f, 1.0f));
		trackLayer.getElements().add(icon);
	}

	private void requestJobStatus() {
		JobStatus js = new JobStatus();
		js.req.job.add(job.jobid);
		// The route is requested only while the job has no predicted route, so once one is stored
		// it is reused from the job.
		if (SeldalioSharedApplication.getInstance().showPredictedRoute() && !job.isPredictedRouteAvailable()) {
			js.req.route = new ArrayList<Integer>();
			js.req.route.add(job.jobid);
		}
		new JsonReqRespHandler(new JobStatusListener()).sendJSON(this, js, false, null, true);
	}

	private class JobStatusListener implements AsyncTaskCompleteListener {
		@Override
		public void onTaskComplete(String result) {
			// A reply that arrives after stopTracking is dropped, so no further poll is posted.
			if (!tracking)
				return;
			JobStatus js = new JobStatus();
			Object resp = js.response(result);
			// Only a parsed JobStatusResponse is applied. Null, error, offline and errorCode
			// replies are just logged, and polling still continues below.
			if (resp != null && !js.isErrorObj(resp) && !js.isOfflineObj(resp) && !js.isErrorCodeObj(resp)) {
				for (Status s : ((JobStatus.JobStatusResponse) resp).status) {
					if (s.job == job.jobid) {
						// A reply without a route keeps the predicted route the job already has,
						// so the stored status does not lose it.
						if (s.route == null && job.isPredictedRouteAvailable())
							s.route = job.getPredictedRoute();
						job.jobStatus = s;
						// A job with a local database id above zero also has its stored booking
						// updated.
						if (job.dbId > 0)
							JobBookings.getInstance().update(job, job.dbId);
					}
				}
				showStatus();
			} else {
				LOG.i("BOOKER", "track: no job status " + result);
			}
			// The decision reads job.jobStatus, so after a failed reply the previous status
			// decides. Polling stops only at STATUS_COMPLETE or STATUS_CANCELLED.
			if (job.jobStatus.status == SeldalioDefs.STATUS_COMPLETE || job.jobStatus.status == SeldalioDefs.STATUS_CANCELLED)
				stopTracking();
			else
				handlerPoll.postDelayed(pollStatus, POLL_INTERVAL_MILLISECS);
		}
	}

	private void showStatus() {
		Status s = job.jobStatus;
		tvTrackStatus.setText(job.getStatusString(this));
		// Driver and vehicle rows are shown only when the server allows it and the status lies
		// from STATUS_ACCEPTED to STATUS_POB inclusive. The texts are set in every case, but the
		// rows are hidden with GONE otherwise.
		boolean showDriver = s.canShowDriverInfo && s.status >= SeldalioDefs.STATUS_ACCEPTED && s.status <= SeldalioDefs.STATUS_POB;
		tvTrackDriver.setText(s.driverName + " " + s.driverBadge);
		tvTrackVehicle.setText(s.vehicle + " " + s.vehicleReg);
		tvTrackDriver.setVisibility(showDriver ? View.VISIBLE : View.GONE);
		tvTrackVehicle.setVisibility(showDriver ? View.VISIBLE : View.GONE);
		// A position of exactly 0,0 counts as no position, so the vehicle marker is neither
		// created nor moved.
		if (showDriver && (s.latitude != 0 || s.longitude != 0)) {
			Geopoint vehicle = new Geopoint(s.latitude, s.longitude);
			// The marker is created on the first known position and only moved afterwards, so this
			// activity adds a single vehicle icon to the layer.
			if (vehicleIcon == null) {
				vehicleIcon = new MapIcon();
				vehicleIcon.setImage(new MapImage(BitmapFactory.decodeResource(getResources(), R.drawable.freevehicle)));
				vehicleIcon.setNormalizedAnchorPoint(new PointF(0.5f, 0.5f));
				trackLayer.getElements().add(vehicleIcon);
			}
			vehicleIcon.setLocation(vehicle);
			// Each update recentres the map on the vehicle with a linear animation.
			mapView.setScene(MapScene.createFromLocation(vehicle), MapAnimationKind.LINEAR);
		}
	}

	@Override
	public void onLocationChanged(double latitude, double longitude, int accuracy, boolean isMovingVehicle) {
		if (!tracking)
			return;
		TrackMe trackMe = new TrackMe();
		trackMe.req.setLatLng(latitude, longitude);
		// trackMeCount counts the fixes sent for this job. The server's reply is only logged.
		job.trackMeCount++;
		new JsonReqRespHandler(new AsyncTaskCompleteListener() {
			@Override
			public void onTaskComplete(String result) {
				LOG.i("BOOKER", "trackme: " + result);
			}
		}).sendJSON(this, trackMe, false, null, true);
	}

	/**
	 * Runs from a final status and again from onDestroy. Removing the callbacks again and the
	 * isRunning check make the second run do nothing more.
	 */
	private void stopTracking() {
		tracking = false;
		handlerPoll.removeCallbacks(pollStatus);
		if (mapLocationHelper != null && mapLocationHelper.isRunning())
			mapLocationHelper.stop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mapView.onStop();
	}

	@Override
	protected void onDestroy() {
		// Tracking stops first, so no queued poll or location update acts on a screen whose map is
		// being destroyed.
		stopTracking();
		super.onDestroy();
		mapView.onDestroy();
	}
}
