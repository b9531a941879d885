/*
 * Shows the outcome of the booking held as the application's current job: a confirmation when its
 * jobid is positive, otherwise an error with the return-booking and tracking buttons hidden. The
 * status line and reference number are filled from the same job. A side drawer and most buttons
 * leave by restarting the main SeldalioSharedActivity with a SET_FRAG extra that picks its screen.
 * Other buttons book the return trip, open vehicle tracking for this job, open social links or
 * show app rating.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.utils.LOG;

public class SeldalioSharedBookedViewActivity extends FragmentActivity implements View.OnClickListener {

	LinearLayout linJobBookedResultMain;
	Button buttonViewBookings, buttonBookReturn, buttonTrackVehicle, bFaceBook, bTwitter;
	MenuListAdapter mMenuAdapter;
	private String[] titles;

	TextView		tvBookdStatus;
	ImageView	ivBookedResult;
	TextView		tvBookedRefNum;
	TextView		tvBookedResult;

	TextView	tvRateApp;
	
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	ActionBarDrawerToggle mDrawerToggle;
	LinearLayout mDrawerContainer;
	TextView DrawerTitle;

	SeldalioSharedSaveCancelView viewSaveCancelBooked;

	Job job = null;

	/**
	 * The list position is passed on unchanged as SET_FRAG, so the order of the titles array
	 * decides which screen each drawer row opens.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			gotoHome(position);
		}
	}

	final int TRACK_JOB_REQ = 4;
	boolean DEMO_APP = false;
	
	
	/**
	 * Back first closes an open drawer; only with the drawer closed does it leave for the home
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
			mDrawerLayout.closeDrawer(mDrawerContainer);
		} else {
			gotoHome(SeldalioDefs.FRAG_POS_HOME);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The header back button toggles the drawer and swaps its icon to match: exit while the
		// drawer is open, home while it is closed.
		if (id == R.id.imageButtonBack) {
			if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
				mDrawerLayout.closeDrawer(mDrawerContainer);
				viewSaveCancelBooked.DisplayBackWithHomeIcon(true);
			} else {
				mDrawerLayout.openDrawer(mDrawerContainer);
				viewSaveCancelBooked.DisplayBackWithExitIcon();
			}
		} else if ((id == R.id.buttonBookedViewBookings)) {
			gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		} else if ((id == R.id.buttonBookedViewBookReturn)) {
			bookReturnJob();
		} else if (id == R.id.buttonBookedViewFB) {
			SeldalioSharedApplication.getInstance().openFaceBook();
		} else if (id == R.id.buttonBookedViewTW) {
			SeldalioSharedApplication.getInstance().openTwitter();
		} else if ((id == R.id.buttonBookedViewTrackVehicle)) {
			trackVehicle();
		} else if (id == R.id.textViewBookedRateApp) {
			SeldalioSharedApplication.getInstance().showAppRating();
			tvRateApp.setVisibility(View.GONE);
		}
	}

	/**
	 * The job is made current in the application before the tracking activity starts; FROM_BOOKED
	 * tells that activity where it was opened from.
	 */
	private void trackVehicle() {
		SeldalioSharedApplication.getInstance().initCurrentJob(job, false);
		Intent intent = new Intent(this, SeldalioSharedJobTrackActivity.class);
		intent.putExtra("FROM_BOOKED", true);
		startActivityForResult(intent, TRACK_JOB_REQ);
	}

	/**
	 * Books the same job again through the application, which gets this activity and its fragment
	 * manager to show any UI it needs.
	 */
	private void bookReturnJob() {
		if (job != null)
    		SeldalioSharedApplication.getInstance().bookJobAgain(job, true, false, false, this, getSupportFragmentManager());
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing SeldalioSharedActivity to the top and finishes
	 * the activities above it, this one included, instead of stacking a new copy.
	 */
	private void gotoHome(int pos) {
		Intent intent = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("SET_FRAG", pos);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_layout_booked_updated);

		// Drawer labels; their order is the SET_FRAG value each row sends.
		titles = new String[] { getString(R.string.home), getString(R.string.bookings), getString(R.string.fav_address),
				getString(R.string.settings), getString(R.string.about) };

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView)findViewById(R.id.listview_drawer);
		DrawerTitle = (TextView)findViewById(R.id.drawer_title);
		DrawerTitle.setText(UserInfo.getInstance().getUserName(getString(R.string.welcome)));
		mMenuAdapter = new MenuListAdapter(this, titles);
		mDrawerContainer = (LinearLayout)findViewById(R.id.drawer_container);
		mDrawerList.setAdapter(mMenuAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		mDrawerToggle = new ActionBarDrawerToggle(this, 						/* host Activity */
				mDrawerLayout, 							/* DrawerLayout object */
				R.drawable.side_nav_bar, 				/* nav drawer image to replace 'Up' caret */
				R.string.drawer_open, 					/* "open drawer" description for accessibility */
				R.string.drawer_close)					/* "close drawer" description for accessibility */
		{
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		viewSaveCancelBooked = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelBooked);
		viewSaveCancelBooked.SetSubTitle(getString(R.string.job_status));
		viewSaveCancelBooked.SetClickListener(this);

		buttonTrackVehicle = (Button)findViewById(R.id.buttonBookedViewTrackVehicle);
		buttonTrackVehicle.setOnClickListener(this);
		
		AnimationUtils.loadAnimation(this, R.anim.growfrommiddle);
		
		setAlpha();
		buttonBookReturn = (Button)findViewById(R.id.buttonBookedViewBookReturn);
		ivBookedResult = (ImageView)findViewById(R.id.imageViewBookedResult);
		tvBookdStatus = (TextView)findViewById(R.id.textViewBookedStatus);
		tvBookedRefNum = (TextView)findViewById(R.id.textViewBookedRefNo);
		tvBookedResult = (TextView)findViewById(R.id.textViewBookedResult);
		
		viewSaveCancelBooked.DisplayBackWithHomeIcon(true);

		// With no current job the screen keeps its layout defaults and shows no result.
		job = SeldalioSharedApplication.getInstance().currentJob();
		if(job != null){
			String statusString;
			// A positive jobid means the booking was accepted; zero or negative is treated as a
			// failed booking.
			if (job.jobid > 0) {
				tvBookedResult.setText(getString(R.string.booking_confirmed));
				
				if (DEMO_APP) {
					String demoAppWarning = getString(R.string.demo_app_warning);
					if (demoAppWarning.length() > 0)
						SeldalioSharedAlertDialogFragment.instance(0, demoAppWarning, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0).show(getSupportFragmentManager(), null);				}
			} else {
				buttonBookReturn.setVisibility(View.GONE);
				buttonTrackVehicle.setVisibility(View.GONE);
				tvBookedResult.setText(getString(R.string.booking_error));
				ivBookedResult.setImageResource(R.drawable.cancel);
			}
			statusString = job.getStatusString(this);
			// An empty status string falls back to the job's error text, and the status line is
			// filled only if one of the two is non-empty.
			if (statusString.length() == 0) statusString = job.error;
			if (statusString.length() > 0) {
				tvBookdStatus.setText(getString(R.string.status) + " " + statusString);
			}
			// The reference number is shown even for a failed booking, so it then reads the
			// non-positive jobid.
			tvBookedRefNum.setText(getString(R.string.ref_num) + " " + job.jobid);
		}
	}

	/**
	 * Runs only when the flag resource is "1"; the transparency resource is clamped to the 0..255
	 * alpha range, so for example "300" becomes 255 and "-5" becomes 0. Any exception, such as a
	 * non-numeric resource, is logged, and the alpha changes after it are skipped.
	 */
	private void setAlpha() {
		try {
            if (getString(R.string.booked_screen_transparent_button).equals("1")) {
                int bookedFragTransparency = Integer.parseInt(getString(R.string.booked_screen_button_transparency));
                if (bookedFragTransparency < 0) {
                    bookedFragTransparency = 0;
                }

                if (bookedFragTransparency > 255) {
                    bookedFragTransparency = 255;
                }
                buttonBookReturn.getBackground().setAlpha(bookedFragTransparency);
                buttonTrackVehicle.getBackground().setAlpha(bookedFragTransparency);
                buttonViewBookings.getBackground().setAlpha(bookedFragTransparency);
                bFaceBook.getBackground().setAlpha(bookedFragTransparency);
                bTwitter.getBackground().setAlpha(bookedFragTransparency);
            }
        } catch (Exception e) { LOG.i("BOOKER", "setAlpha " + e.getMessage()); }
	}

	/**
	 * Each social button is visible only when its link is non-null and non-empty.
	 */
	private void showHideFBTW() {
		String lnk = SeldalioSharedApplication.getInstance().getFaceBookLink();
		bFaceBook.setVisibility(lnk!=null && lnk.length()>0 ? View.VISIBLE : View.GONE);
		lnk = SeldalioSharedApplication.getInstance().getTwitterLink();
		bTwitter.setVisibility(lnk!=null && lnk.length()>0 ? View.VISIBLE : View.GONE);
	}
}
