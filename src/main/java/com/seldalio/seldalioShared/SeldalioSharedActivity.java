/*
 * Hosts the app's main screen, a drawer-driven pager of five pages (home, bookings, favourite
 * addresses, settings, about), and acts on launch extras that track, view, rebook, edit or delete
 * a stored job. Server sync results arrive in ServerSynched, which warns about offline,
 * blacklisted or bad-account states and may start a booking queued by setStartBookingAfterSync.
 * Job refresh runs in stages: updateJobStatus first resolves any unresolved job through
 * ResolveStatusListener, then updateActiveJobStatus asks for the status of active jobs and
 * JobStatusListener writes the answers into JobBookings and refreshes the bookings lists. Alert
 * dialogs report back to onAlertDialogDone by their request id, and several paths end in a phone
 * call gated by the CALL_PHONE permission through EasyPermissions. Much of the state lives in the
 * SeldalioSharedApplication and JobBookings singletons, plus the static setStartBooking flag.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.seldalio.adapters.SeldalioSharedViewStatePagerAdapter;
import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.common.Address;
import com.seldalio.common.Status;
import com.seldalio.common.Vias;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.utils.nonSwipableViewPager;
import com.seldalio.verbs.JobStatus;
import com.seldalio.verbs.ResolveStatus;
import com.seldalio.verbs.Verb;
import com.google.gson.Gson;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedActivity extends AppCompatActivity
		implements ActionBar.TabListener,SeldalioSharedApplication.SyncServerListener,SeldalioSharedAlertDialogFragment.AlertDialogListener, EasyPermissions.PermissionCallbacks {

	private static final int RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_ACTIVITY = 901;

	ActionBar.Tab tab;
	/**
	 * Pager holding the five fragments; position changes go through setViewPagerPosition rather
	 * than swipes.
	 */
	nonSwipableViewPager viewPager;

    /**
     * References to the pager's fragments, taken from the adapter by FRAG_POS_* index in onCreate
     * and used to refresh lists and settings after network replies.
     */
    SeldalioSharedJobBookingsFragment bookings;
    SeldalioSharedFavAddressFragment favAddress;
    SeldalioSharedAboutFragment about;
    SeldalioSharedSettingsFragment settings;
    SeldalioSharedViewStatePagerAdapter pagerAdapter;

	SeldalioSharedHomeFragment home;

	/**
	 * Kept from onCreateOptionsMenu so setViewPagerPosition can rebuild the items for the new
	 * page.
	 */
	Menu menu;

	/**
	 * Menu item ids matched in onOptionsItemSelected; onCreateOptionsMenu here adds only
	 * MENU_ADD_ID, on the favourites page.
	 */
	final int MENU_INFO_ID = 10;
	final int MENU_SETTINGS_ID = 11;
	final int MENU_ADD_ID = 12;
	final int MENU_SYNC_ID = 13;
	
	/**
	 * Request ids given to alert dialogs; onAlertDialogDone switches on them to choose the
	 * follow-up, such as a page change or a call.
	 */
	final int REQ_USER_REG = 0;
	final int REQ_BOOK=1;
	final int REQ_SYNC = 2;
	final int REQ_OFFLINE = 3;
	final int REQ_BLACKLISTED = 4;
    final int REQ_RESOLVE_STATUS = 5;
    final int REQ_UPDATE_STATUS = 6;
    final int REQ_ACC_INFO_WRONG  = 7;
	final int REQ_EDIT_JOB = 8;

    /**
     * Tag of the last selected action bar tab, read to decide whether the sync item refreshes jobs
     * and how updatedJobStatus changes.
     */
    String currenTabTag = "";

	/**
	 * Request code for the favourite address search; onActivityResult only stores an address when
	 * this code comes back with RESULT_FIRST_USER.
	 */
	final int FAV_SEARCH_REQ_CODE = 100;

	Toolbar actionBar;
	/**
	 * Sent to the booking screen as SHOW_HOME_FOR_BACK.
	 */
	boolean showHomeForBack = true;

	LinearLayout mDrawerContainer;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	ActionBarDrawerToggle mDrawerToggle;
	MenuListAdapter mMenuAdapter;
	ImageButton  fbButton, twitterButton;
	/**
	 * Page titles in the same order as getFragmentList, so titles[pos] labels pager page pos and a
	 * drawer row index doubles as a page index.
	 */
	private String[] titles;
	TextView DrawerTitle;

	/**
	 * Last quick-booking choice, read by startBookingOrShowReg when it builds the booking intent
	 * and kept so a deferred booking can reuse it.
	 */
	private boolean quickBooking = false;
	/**
	 * Restored from saved state in onCreate and changed by the tab callbacks.
	 */
	private boolean updatedJobStatus = false;

	/**
	 * Instance field, so it starts false in every new activity; it stops the splash-launch booking
	 * from running twice within one instance.
	 */
	private boolean bookingFromSplashDone = false;
	
	/**
	 * Static, so a booking queued by one instance is picked up by whichever instance gets the next
	 * ServerSynched call; cleared when that call starts the booking.
	 */
	private static boolean setStartBooking = false;
	/**
	 * Set true in onStop and cleared in onRestart and at the end of onCreate.
	 */
	boolean boostLoc = false;
	/**
	 * frag_pos is the starting page taken from the launch intent; currentPos is the last position
	 * given to setViewPagerPosition and drives onCreateOptionsMenu.
	 */
	int frag_pos = 0;
    int currentPos = 0;

	/**
	 * Bundle key for updatedJobStatus across activity recreation.
	 */
	private final String UPDATED_JOB_STATUS = "UPDATED_JOB_STATUS";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_layout_main);

		// Only a recreated activity has a bundle; a fresh launch keeps the field's default false.
		if (savedInstanceState != null) {
			updatedJobStatus = savedInstanceState.getBoolean(UPDATED_JOB_STATUS, false);
		}
		LOG.i("BOOKER","On CREATE *****");

		// Set up the action bar.
			actionBar = findViewById(R.id.seldalio_toolbar);
			setSupportActionBar(actionBar);

		viewPager = findViewById(R.id.pager);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The drawer header shows whatever getUserName returns when given the welcome string.
        String userName = UserInfo.getInstance().getUserName(getString(R.string.welcome));

		actionBar.setNavigationIcon(R.drawable.ic_menu_white);
		actionBar.setNavigationContentDescription(R.string.drawer_open);
		titles = new String[]{getString(R.string.home),getString(R.string.bookings),getString(R.string.fav_address),getString(R.string.settings),getString(R.string.about)};
		//initDrawer
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.listview_drawer);

			DrawerTitle = findViewById(R.id.drawer_title);
		DrawerTitle.setText(userName);
		mMenuAdapter = new MenuListAdapter(this, titles);

		mDrawerContainer = findViewById(R.id.drawer_container);

		fbButton = findViewById(R.id.fbButton);
		fbButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SeldalioSharedApplication.getInstance().openFaceBook();
			}
		});

		twitterButton = findViewById(R.id.twitterButton);
		twitterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SeldalioSharedApplication.getInstance().openTwitter();
			}
		});

		String faceBookLink = SeldalioSharedApplication.getInstance().getFaceBookLink();
		// Each social button is hidden when its link is null or empty, so no button opens a blank
		// link.
		fbButton.setVisibility(faceBookLink != null && faceBookLink.length() > 0 ? View.VISIBLE : View.GONE);
		String twitterLink = SeldalioSharedApplication.getInstance().getTwitterLink();
		twitterButton.setVisibility(twitterLink != null && twitterLink.length() > 0 ? View.VISIBLE : View.GONE);

		mDrawerList.setAdapter(mMenuAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// The toggle swaps the toolbar's navigation icon and its spoken description between the
		// menu and exit forms as the drawer opens and closes.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.side_nav_bar,R.string.drawer_open,R.string.drawer_close){
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				actionBar.setNavigationIcon(R.drawable.ic_menu_white);
				actionBar.setNavigationContentDescription(R.string.drawer_open);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				actionBar.setNavigationIcon(R.drawable.ic_exit_white);
				actionBar.setNavigationContentDescription(R.string.drawer_close);
			}

		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);



        // The adapter's page order comes from getFragmentList; the casts below work only while
        // each FRAG_POS_* constant indexes the fragment of the matching type, otherwise they throw
        // ClassCastException.
        pagerAdapter = new SeldalioSharedViewStatePagerAdapter(fragmentManager,getFragmentList());
        
		viewPager.setAdapter(pagerAdapter);
        
        settings = (SeldalioSharedSettingsFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_SETTINGS);
        bookings = (SeldalioSharedJobBookingsFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		favAddress = (SeldalioSharedFavAddressFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_FAV_ADD);
		home = (SeldalioSharedHomeFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_HOME);
		about = (SeldalioSharedAboutFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_ABOUT);

		// Starts a sync when the application has none yet, passing this activity, which implements
		// SyncServerListener and so can receive ServerSynched.
		if (!SeldalioSharedApplication.getInstance().isSynched()) {
			SeldalioSharedApplication.getInstance().SyncServer(this, true);
		}

        Bundle extras = getIntent().getExtras();
        
        // Launch extras are handled only when SET_FRAG is present; the one-argument
        // setViewPagerPosition also starts a booking when that position is the home page.
        if (extras != null && extras.containsKey("SET_FRAG")) {
            frag_pos = extras.getInt("SET_FRAG");
        	setViewPagerPosition(frag_pos);
            // TRACK_JOB holds a server job id; each active job with that id is made current, its
            // map key is copied into dbId, and the tracking screen opens with request code 4.
            if (extras.containsKey("TRACK_JOB")) {
                Map<Integer,Job> jobs = JobBookings.getInstance().getActiveJobs();
                // Keys are copied to an array so the loop can index them; the (int) casts on
                // keys[i] unbox the Integer map keys used as local storage ids.
                Object []keys = jobs.keySet().toArray(new Integer[jobs.size()]);
                for(int i = 0; i < keys.length; i++) {
                    if (jobs.get(keys[i]).jobid == extras.getInt("TRACK_JOB")) {
                        Job job = jobs.get(keys[i]);
                        job.dbId = (int) keys[i];
						SeldalioSharedApplication.getInstance().initCurrentJob(job,false);
						Analytics.trackEvent(getString(R.string.aca_booking_track));
                        startActivityForResult(new Intent(SeldalioSharedActivity.this, SeldalioSharedJobTrackActivity.class), 4);
                    }
                }
            }
			// VIEW_JOB searches active jobs first and falls back to non-active ones only when none
			// matched; JOB_ID_KEY carries the local map key, not the server job id.
			if (extras.containsKey("VIEW_JOB")) {
				Log.i("BOOKER","VIEW JOB: " + extras.getInt("VIEW_JOB"));
				Map<Integer,Job> jobs = JobBookings.getInstance().getActiveJobs();
				Object []keys = jobs.keySet().toArray(new Integer[jobs.size()]);
				boolean found = false;
				for(int i = 0; i < keys.length; i++) {
					if (jobs.get(keys[i]).jobid == extras.getInt("VIEW_JOB")) {
						Job job = jobs.get(keys[i]);
						SeldalioSharedApplication.getInstance().initCurrentJob(job,false);
						Intent intent = new Intent(SeldalioSharedActivity.this, SeldalioSharedBookConfirmActivity.class);
						if (extras.containsKey("SHOW_FEEDBACK")) {
							intent.putExtra("SHOW_FEEDBACK", extras.getBoolean("SHOW_FEEDBACK", false));
						}
						if (extras.containsKey("REFRSH_STATUS")) {
							intent.putExtra("REFRSH_STATUS", true);
						}
						intent.putExtra("JOB_ID_KEY", (int)keys[i]);
						// Active jobs open in normal mode (PREV_BOOK_VIEW_MODE false), while the
						// non-active fallback below opens them in previous-booking mode.
						intent.putExtra("PREV_BOOK_VIEW_MODE", false);
						startActivity(intent);
						found = true;
					}
				}
				if (!found) {
					Map<Integer,Job> nonActiveJobs = JobBookings.getInstance().getNonActiveJobs();
					keys = nonActiveJobs.keySet().toArray(new Integer[nonActiveJobs.size()]);
					for(int i = 0; i < keys.length; i++) {
						if (nonActiveJobs.get(keys[i]).jobid == extras.getInt("VIEW_JOB")) {
							Job job = nonActiveJobs.get(keys[i]);
							SeldalioSharedApplication.getInstance().initCurrentJob(job,false);
							Intent intent = new Intent(SeldalioSharedActivity.this, SeldalioSharedBookConfirmActivity.class);
							intent.putExtra("PREV_BOOK_VIEW_MODE",true);
							intent.putExtra("JOB_ID_KEY",(int)keys[i]);
							if (extras.containsKey("SHOW_FEEDBACK")) {
								intent.putExtra("SHOW_FEEDBACK", extras.getBoolean("SHOW_FEEDBACK", false));
							}
							if (extras.containsKey("REFRSH_STATUS")) {
								intent.putExtra("REFRSH_STATUS", true);
							}
							startActivity(intent);
						}
					}
				}
			}
			// VIEW_JOB_DONE follows the same active-then-non-active search as VIEW_JOB and adds
			// SHOW_DONE to the confirm screen's intent.
			if (extras.containsKey("VIEW_JOB_DONE")) {
				Log.i("BOOKER","VIEW JOB: " + extras.getInt("VIEW_JOB_DONE"));
				Map<Integer,Job> jobs = JobBookings.getInstance().getActiveJobs();
				Object []keys = jobs.keySet().toArray(new Integer[jobs.size()]);
				boolean found = false;
				for(int i = 0; i < keys.length; i++) {
					if (jobs.get(keys[i]).jobid == extras.getInt("VIEW_JOB_DONE")) {
						Job job = jobs.get(keys[i]);
						SeldalioSharedApplication.getInstance().initCurrentJob(job,false);
						Intent intent = new Intent(SeldalioSharedActivity.this, SeldalioSharedBookConfirmActivity.class);
						intent.putExtra("PREV_BOOK_VIEW_MODE",false);
						intent.putExtra("SHOW_DONE",true);
						intent.putExtra("JOB_ID_KEY", (int)keys[i]);
						startActivity(intent);
						found = true;
					}
				}
				if (!found) {
					Map<Integer,Job> nonActiveJobs = JobBookings.getInstance().getNonActiveJobs();
					keys = nonActiveJobs.keySet().toArray(new Integer[nonActiveJobs.size()]);
					for(int i = 0; i < keys.length; i++) {
						if (nonActiveJobs.get(keys[i]).jobid == extras.getInt("VIEW_JOB_DONE")) {
							Job job = nonActiveJobs.get(keys[i]);
							SeldalioSharedApplication.getInstance().initCurrentJob(job,false);
							Intent intent = new Intent(SeldalioSharedActivity.this, SeldalioSharedBookConfirmActivity.class);
							intent.putExtra("PREV_BOOK_VIEW_MODE",true);
							intent.putExtra("SHOW_DONE",true);
							intent.putExtra("JOB_ID_KEY", (int)keys[i]);
							startActivity(intent);
						}
					}
				}
			} else if (extras.containsKey("REBOOK_JOB")) {
				Log.i("BOOKER","REBOOK JOB: " + extras.getInt("REBOOK_JOB"));
				Map<Integer,Job> jobs = JobBookings.getInstance().getActiveJobs();
				Object []keys = jobs.keySet().toArray(new Integer[jobs.size()]);
				boolean found = false;
				for(int i = 0; i < keys.length; i++) {
					if (jobs.get(keys[i]).jobid == extras.getInt("REBOOK_JOB")) {
						Job job = jobs.get(keys[i]);
						SeldalioSharedApplication.getInstance().initCurrentJob(job,false);
						Analytics.trackEvent(getString(R.string.aca_booking_again));
						// With REBOOK_JOB2 the job is rebooked at once through bookJobAgain;
						// without it the confirm screen opens with REBOOK set so the user can
						// review first.
						if (extras.containsKey("REBOOK_JOB2")) {
							SeldalioSharedApplication.getInstance().bookJobAgain(job, false,false,false, this,getSupportFragmentManager());
						} else {
							Intent intent = new Intent(SeldalioSharedActivity.this, SeldalioSharedBookConfirmActivity.class);
							intent.putExtra("PREV_BOOK_VIEW_MODE",false);
							intent.putExtra("REBOOK",true);
							intent.putExtra("JOB_ID_KEY", (int)keys[i]);
							startActivity(intent);
						}
						found = true;
					}
				}
				if (!found) {
					Map<Integer,Job> nonActiveJobs = JobBookings.getInstance().getNonActiveJobs();
					keys = nonActiveJobs.keySet().toArray(new Integer[nonActiveJobs.size()]);
					for(int i = 0; i < keys.length; i++) {
						if (nonActiveJobs.get(keys[i]).jobid == extras.getInt("REBOOK_JOB")) {
							Job job = nonActiveJobs.get(keys[i]);
							SeldalioSharedApplication.getInstance().initCurrentJob(job,false);
							Analytics.trackEvent(getString(R.string.aca_booking_again));
							if (extras.containsKey("REBOOK_JOB2")) {
								// Same direct rebook as for active jobs, except the third argument
								// to bookJobAgain is true for a non-active job.
								SeldalioSharedApplication.getInstance().bookJobAgain(job, false,true,false, this,getSupportFragmentManager());
							} else {
								Intent intent = new Intent(SeldalioSharedActivity.this, SeldalioSharedBookConfirmActivity.class);
								intent.putExtra("PREV_BOOK_VIEW_MODE",false);
								intent.putExtra("REBOOK",true);
								intent.putExtra("JOB_ID_KEY", (int)keys[i]);
								startActivity(intent);
							}
						}
					}
				}
			}
			// EDIT_JOB looks only at active jobs; a job whose status is POB, unknown, accepted or
			// arrived gets an alert instead of an edit.
			if (extras.containsKey("EDIT_JOB")) {
				Log.i("BOOKER","VIEW JOB: " + extras.getInt("EDIT_JOB"));
				Map<Integer,Job> jobs = JobBookings.getInstance().getActiveJobs();
				Object []keys = jobs.keySet().toArray(new Integer[jobs.size()]);
				for(int i = 0; i < keys.length; i++) {
					Log.i("BOOKER", "Iteration: " + i);
					if (jobs.get(keys[i]).jobid == extras.getInt("EDIT_JOB")) {
						Job job = jobs.get(keys[i]);
						if (job.jobStatus.status == SeldalioDefs.STATUS_POB || job.jobStatus.status == SeldalioDefs.STATUS_UNKNOWN ||
								job.jobStatus.status == SeldalioDefs.STATUS_ACCEPTED || job.jobStatus.status == SeldalioDefs.STATUS_ARRIVED) {
							// REQ_EDIT_JOB sends the user to the bookings page in
							// onAlertDialogDone, whatever button was pressed.
							SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(REQ_EDIT_JOB,getString(R.string.unable_to_edit_booking), null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,0);
							fragment.setClickListener(this);
							fragment.show(getSupportFragmentManager(), "alert");
						} else {
							// Setting replaces to the job's own id before rebooking, and passing
							// true as the last bookJobAgain argument, make the new booking stand
							// in for the old one.
							job.replaces = job.jobid;
							SeldalioSharedApplication.getInstance().bookJobAgain(job, false,true,true, this,getSupportFragmentManager());
						}
					}
				}
			}
            // DELETE_JOB looks only at non-active jobs and removes each match by its local map
            // key.
            if (extras.containsKey("DELETE_JOB")) {
                Map<Integer,Job> nonActiveJobs = JobBookings.getInstance().getNonActiveJobs();
                Object []keys = nonActiveJobs.keySet().toArray(new Integer[nonActiveJobs.size()]);
                for(int i = 0; i < keys.length; i++) {
                    if (nonActiveJobs.get(keys[i]).jobid == extras.getInt("DELETE_JOB")) {
                        Job job = nonActiveJobs.get(keys[i]);
                        job.dbId = (int)keys[i];
						JobBookings.getInstance().delete(job.dbId,false);
                    }
                }
            }
        } else {
			LOG.i("BOOKER","*** finally here at home");
            // Without SET_FRAG the activity lands on home without starting a booking, because
            // startBookingIfHome is false.
            setViewPagerPosition(SeldalioDefs.FRAG_POS_HOME, false);
            frag_pos = SeldalioDefs.FRAG_POS_HOME;
        }

		showHomeForBack = true;
		boolean fromSplashScreen = getIntent().getBooleanExtra("FROM_SPLASH_SCREEN",false);
		boolean splashSynched = getIntent().getBooleanExtra("SPLASH_SYNCED",false);
		LOG.i("BOOKER","OnCreate *** from_spash = " + fromSplashScreen + " splash_synced = " + splashSynched + " bookingFromSplashDone " + bookingFromSplashDone);
		// On a first launch from the splash screen a quick booking is queued and ServerSynched is
		// called with the splash's sync result. Example: FROM_SPLASH_SCREEN true and SPLASH_SYNCED
		// true with the app online and not blacklisted shows no message, so ServerSynched clears
		// the queue and calls startBooking(true).
		if (fromSplashScreen && !bookingFromSplashDone) {
			bookingFromSplashDone = true;
			setStartBookingAfterSync(true);
			ServerSynched(splashSynched);
		}

		boostLoc = false;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Always writes true, so a recreated activity comes back with updatedJobStatus set.
		updatedJobStatus = true;
		outState.putBoolean(UPDATED_JOB_STATUS, true);
	}



	/**
	 * The order of this list fixes each fragment's pager position and must stay in step with
	 * titles and the FRAG_POS_* constants.
	 */
	private ArrayList<Fragment> getFragmentList() {
        ArrayList<Fragment> fm = new ArrayList<Fragment>();
       
        fm.add(Fragment.instantiate(this, SeldalioSharedHomeFragment.class.getName()));
        fm.add(Fragment.instantiate(this, SeldalioSharedJobBookingsFragment.class.getName()));
        fm.add(Fragment.instantiate(this, SeldalioSharedFavAddressFragment.class.getName()));
        fm.add(Fragment.instantiate(this, SeldalioSharedSettingsFragment.class.getName()));
        fm.add(Fragment.instantiate(this, SeldalioSharedAboutFragment.class.getName()));

        return fm;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// The menu is rebuilt from empty on every call, including the direct calls from
		// setViewPagerPosition, so items never pile up.
		menu.clear();

		// Opening the settings page retries the server sync when the app is still unsynced.
		if (currentPos == SeldalioDefs.FRAG_POS_SETTINGS && !SeldalioSharedApplication.getInstance().isSynched()) {
			SeldalioSharedApplication.getInstance().SyncServer(this);
		}
		// The bookings page refreshes job statuses 50 ms later through a Handler on the calling
		// thread's looper, so menu creation itself is not held up; any exception while posting is
		// dropped.
		if (currentPos == SeldalioDefs.FRAG_POS_PREV_BOOKINGS) { // this is really bookings page
			try {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						updateJobStatus();
					}
				}, 50);
			}catch (Exception e) {}
		}

		// The favourites page gets an always-visible Add action, handled as MENU_ADD_ID in
		// onOptionsItemSelected.
		if (currentPos == SeldalioDefs.FRAG_POS_FAV_ADD) {
			menu.add(0, MENU_ADD_ID, 0, null).setTitle(R.string.add).setIcon(R.drawable.seldalio_material_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}



		return true;

	}

	/**
	 * Starting a booking when the target is the home page is the default for callers such as the
	 * drawer and dialog handlers.
	 */
	public void setViewPagerPosition(final int pos) {
		setViewPagerPosition(pos, true);
	}

	public void setViewPagerPosition(final int pos, boolean startBookingIfHome) {
		LOG.i("BOOKER", "POS = " + pos);
		// The home position does not move the pager; it only starts a booking if asked, so
		// returning home means opening the booking screen.
		if (pos == SeldalioDefs.FRAG_POS_HOME) {
			LOG.i("BOOKER","setViewPagerPosition startBooking ***");
			if (startBookingIfHome){
				startBooking(true);
			}
		} else if(pos == 6){
			onBackPressed();
		}else{
			// The page change is posted 100 ms later; the title is set at once from titles[pos],
			// so pos must be a valid index into titles (0 to 4). Example: drawer row 1 gives
			// titles[1], the bookings title.
			viewPager.postDelayed(new Runnable() {

				@Override
				public void run() {
					viewPager.setCurrentItem(pos,false);
				}
			}, 100);

			invalidateOptionsMenu();
			mDrawerLayout.closeDrawer(mDrawerContainer);
			TextView drawerTitle = actionBar.findViewById(R.id.toolbar_title);
			drawerTitle.setText(titles[pos]);
			setTitle("");
		}
        // currentPos is updated on every branch, including home and position 6, so the menu
        // rebuilt below matches the requested position.
        currentPos = pos;
		if(menu != null) {
			onCreateOptionsMenu(menu);
		}
	}

	public void setDrawerTitle(String title) {
		DrawerTitle.setText(title);
	}

	/**
	 * Queues a booking for the next ServerSynched call and records whether it should be a quick
	 * booking.
	 */
	public void setStartBookingAfterSync(boolean quickBooking) {
		setStartBooking = true;
		this.quickBooking = quickBooking;
	}

	@Override
	public void onBackPressed(){
		if(mDrawerLayout.isDrawerOpen(mDrawerContainer)){
			mDrawerLayout.closeDrawer(mDrawerContainer);
		}else if (viewPager.getCurrentItem() != SeldalioDefs.FRAG_POS_HOME){
			setViewPagerPosition(SeldalioDefs.FRAG_POS_HOME);
			return;
		}
		super.onBackPressed();
	}


	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

		viewPager.setCurrentItem(tab.getPosition());

		// The previous tag is kept so the bookings check below can see which tab the user came
		// from.
		String tempTab = currenTabTag;
		currenTabTag =(String)tab.getTag();
		invalidateOptionsMenu();
		if ( currenTabTag == "BOOKINGS") {
			if (!(tempTab == "WELCOME" && updatedJobStatus)) {
				updatedJobStatus = true;
			}
		}


	}



	public SeldalioSharedFavAddressFragment getFavFragment(){
		return  favAddress;
	}
	
	
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Leaving the bookings tab clears updatedJobStatus.
		if ( currenTabTag == "BOOKINGS") {
			updatedJobStatus = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == MENU_SETTINGS_ID) {
			setViewPagerPosition(SeldalioDefs.FRAG_POS_SETTINGS);
		} else if (id == MENU_SYNC_ID) {
			// The sync item only logs while the settings tab is current; on any other tab it
			// refreshes job statuses.
			if ( currenTabTag == "SETTINGS") {
				LOG.i("BOOKER","Syncing from settings");
			} else {
				LOG.i("BOOKER","Updating job status from bookings");
				updateJobStatus();
			}
		} else if (id == MENU_ADD_ID) {			
			// New favourites are refused with an alert once FavAddress reports its limit;
			// otherwise the address search opens and its result comes back in onActivityResult.
			if (FavAddress.getInstance().isMaxLimitReached()) {
                SeldalioSharedAlertDialogFragment.instance(0,getString(R.string.fav_add_limit_reached), getString(R.string.fav_address), SeldalioSharedAlertDialogFragment.BUTTON_OK, 0).show(getSupportFragmentManager(), null);
            }else {
				Analytics.trackEvent(getString(R.string.aca_address_fav_create));
				startQuickAddressSearchActivity();
			}
		} else if (id == MENU_INFO_ID) {
			setViewPagerPosition(SeldalioDefs.FRAG_POS_ABOUT);
		} else if (id == android.R.id.home){
			if(mDrawerLayout.isDrawerOpen(mDrawerContainer)){
				mDrawerLayout.closeDrawer(mDrawerContainer);
			}else {
				mDrawerLayout.openDrawer(mDrawerContainer);
			}
		}
		// Returns false for every item.
		return false;
	}

	@Override
	public void ServerSynched(boolean synched) {
		boolean showMsg = false;
		String errorMsg = "";
		// Only one message is shown, chosen in order: offline, then wrong account info (checked
		// only when accounts are supported), then blacklisted.
		if (synched) {
			LOG.i("Booker","Synched and updading settings");
			if (SeldalioSharedApplication.getInstance().isOffline()) {
				errorMsg = SeldalioSharedApplication.getInstance().getOfflineMessage();
				// An empty or blank server offline message falls back to the generic offline text.
				if (errorMsg == null || errorMsg.trim().length() == 0)
					errorMsg = getString(R.string.system_offline);
				showMsg = true;
			} else if (SeldalioSharedApplication.getInstance().isAccountSupported() && SeldalioSharedApplication.getInstance().isAccountInfoWrong()) {
				errorMsg = getString(R.string.invalid_acc_info);
				showMsg = true;
			} else if (SeldalioSharedApplication.getInstance().isBlackListed()) {
				errorMsg = getString(R.string.device_blacklisted) + " " + getString(R.string.company_name);
				showMsg = true;
			}

			if (showMsg) {
				SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment
						.instance(0, errorMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
				fragment.show(getSupportFragmentManager(), null);
			}
		}
		
		// The settings page is refreshed after every sync, successful or not.
		settings.update();
		
		try{
            // The pager is not notified once the fragment manager has saved its state; any
            // exception here is only logged.
            if( !getSupportFragmentManager().isStateSaved() ) {
                pagerAdapter.notifyDataSetChanged();
            }
        }catch (Exception e) {
			LOG.i("BOOKER","ServerSynched " + e.getMessage());
		}
		

		// A queued booking starts only when no warning was shown; the flag is cleared first so it
		// runs once, and after a warning it stays queued for a later sync.
		if (setStartBooking && !showMsg) {
			setStartBooking = false;
			startBooking(quickBooking);
		}

	}

    /**
     * True only for a completed job whose price is still estimated or a lower bound, meaning the
     * server may have a final price.
     */
    private boolean isACompletedJobWithAnEstimatedPrice(Job job) {
        return job!= null && job.jobStatus.status == SeldalioDefs.STATUS_COMPLETE &&
                (job.priceAvailable == SeldalioDefs.PRICE_ESTIMATED || job.priceAvailable == SeldalioDefs.PRICE_ATLEAST);
    }

    /**
     * Replaces the job's vias with a new list when the resolve carries any; a null or empty via
     * list leaves the old vias in place.
     */
    private void updateVias(ResolveStatus.Resolve resolve, Job job){
		if (resolve.via != null && !resolve.via.isEmpty()){
			job.vias = new Vias();
			for(Address address : resolve.via){
				job.vias.addVia(address);
			}
		}
	}

    /**
     * Each address is overwritten only when the resolve supplies it, so null fields never erase
     * stored pickup, vias or dropoff.
     */
    private void updateAddresses(ResolveStatus.Resolve resolve, Job job){
		if (resolve.pickup != null){
			job.pickup = resolve.pickup;
		}
		updateVias(resolve,job);
		if (resolve.dropoff != null){
			job.dropoff = resolve.dropoff;
		}
	}

    /**
     * Scans the history list in order and stops at the first completed job with an estimated
     * price. Example: with three rows where row 1 matches, it returns row 1's item id as an int
     * (the JobBookings key) with its job, and row 2 is never checked.
     */
    private Pair<Integer, Job> obtainCompletedJobEntryRequiringUpdate() {

        int loopEnd = bookings.jobHistoryAdapter.getCount();
        Pair<Integer, Job> entry = null;

        for(int i = 0 ; i < loopEnd && entry == null ; i++){
            Job tmpJob = (Job)bookings.jobHistoryAdapter.getItem(i);
            if(isACompletedJobWithAnEstimatedPrice(tmpJob)){
                entry = new Pair<Integer, Job>((int) bookings.jobHistoryAdapter.getItemId(i),tmpJob);
            }
        }
        return entry;
    }

    /**
     * Refreshes at most one completed job per call, asking the server by job id for its final
     * price and addresses.
     */
    public void updateCompletedJobStatus() {

        try {

            final Pair<Integer, Job> entry = obtainCompletedJobEntryRequiringUpdate();
            if(entry != null) {
                LOG.i("BOOKER", ", refreshing completed job by resolve status..");
                JsonReqRespHandler resolveResp = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
                    @Override
                    public void onTaskComplete(String result) {
                        if (result != null) {
                            LOG.i("BOOKER", "resolve status=" + result);
                        }

                        ResolveStatus rs = new ResolveStatus();
                        Object obj = rs.response(result);
                        if (obj != null){
                            if (!rs.isErrorObj(obj) && !rs.isOfflineObj(obj)) {
                                JobBookings jobBookings = JobBookings.getInstance();

                                rs.resp = (ResolveStatus.ResolveStatusResponse) obj;
                                // An empty resolve list leaves the job unchanged; error and
                                // offline replies are ignored without a dialog.
                                if (rs.resp.resolve == null || rs.resp.resolve.isEmpty())
                                    return;
                                // Only the first resolve entry is used; price fields are copied,
                                // addresses merged, and the job saved under the key found by the
                                // scan before the history list is redrawn.
                                ResolveStatus.Resolve resolve = rs.resp.resolve.get(0);
                                Job job = entry.second;
                                job.priceAvailable = resolve.priceAvailable;
                                job.price = resolve.price;

                                updateAddresses(resolve, job);

                                jobBookings.update(job, entry.first);
                                bookings.jobHistoryAdapter.refreshData();
                            }
                        }
                    }
                });
                ResolveStatus rs = new ResolveStatus();
                rs.req.job = entry.second.jobid;
                resolveResp.sendJSON(this, rs, getString(R.string.getting_job_status));
            }
        }catch(Exception e) {
            LOG.i("Booker", "updateJobStatus " + e.getMessage());
        }

    }

	/**
	 * Works in two stages: an unresolved job is resolved first, and its listener, created with
	 * true, then asks for the active jobs' statuses; with no unresolved job the active refresh
	 * runs directly.
	 */
	public void updateJobStatus(){
		try {
			Map.Entry<Integer, Job> entry = JobBookings.getInstance().getUnresolvedJob();
			if (entry != null) {
				JsonReqRespHandler unresolvedJobStatus = new JsonReqRespHandler(new ResolveStatusListener(true));
				ResolveStatus rs = new ResolveStatus();
				// The request always carries the job's uuid, and adds the server job id only when
				// it is positive.
				rs.req.uuid = entry.getValue().jobuuid;
				if (entry.getValue().jobid > 0)
					rs.req.job = entry.getValue().jobid;
				unresolvedJobStatus.sendJSON(this, rs, getString(R.string.getting_unresolved_job_status));
			} else {
				updateActiveJobStatus(false, false);
			}
		}catch(Exception e) {
			LOG.i("Booker", "updateJobStatus " + e.getMessage());
		}
	}

	/**
	 * Null, error and offline replies each show a dialog tagged REQ_UPDATE_STATUS whose call
	 * button reaches contactTaxiCompany through onAlertDialogDone.
	 */
	private void onJobStatusUpdate(String result, boolean background, boolean gotoBooking){
		if (result != null) {
			LOG.i("BOOKER", "job status=" + result);
		}
		JobStatus js = new JobStatus();
		Object obj = js.response(result);
    	if (obj == null) {
			SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(REQ_UPDATE_STATUS, getString(R.string.conn_server_failed), getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			fragment.setClickListener(this);
			fragment.show(getSupportFragmentManager(), null);
		} else if (js.isErrorObj(obj)) {
			SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(REQ_UPDATE_STATUS, getString(R.string.error_in_sync), getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			fragment.setClickListener(this);
			fragment.show(getSupportFragmentManager(), null);
		} else if (js.isOfflineObj(obj)) {
			SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(REQ_UPDATE_STATUS, ((Verb.Offline) obj).getOfflineMessage(getString(R.string.system_offline)), null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			fragment.setClickListener(this);
			fragment.show(getSupportFragmentManager(), null);
		} else {
			try {
				JobBookings jobBookings = JobBookings.getInstance();

				// Every active row is matched against every returned status by server job id.
				// Example: rows for jobs 10 and 11 with a reply holding only job 11 update only
				// the second row.
				js.resp = (JobStatus.JobStatusResponse) obj;
				int size = bookings.activeJobsAdapter.getCount();

				for (int i = 0; i < size; i++) {
					Job job = (Job) bookings.activeJobsAdapter.getItem(i);
					// The row's item id is used as the JobBookings key for the update below.
					int jobId = (int) bookings.activeJobsAdapter.getItemId(i);
					for (Status status : js.resp.status) {
						if (job.jobid == status.job) {
							// A predicted route already held by the job is copied into the new
							// status before the status replaces the old one, so the route
							// survives.
							if (job.isPredictedRouteAvailable()) {
								status.route = job.getPredictedRoute();
							}
							job.jobStatus = status;
							jobBookings.update(job, jobId);
						}
					}
				}

				try {
					// Both lists are redrawn after all statuses are stored; failures during the
					// redraw are dropped so gotoBooking below still runs.
					bookings.activeJobsAdapter.refreshData();
					Thread.sleep(10);
					bookings.jobHistoryAdapter.refreshData();
				} catch (Exception e) {
				}

				if (gotoBooking) {
					startBookingAfterCheckingJobLimitReached();
				}
			} catch (Exception e) {
				LOG.i("Booker", "onJobStatusUpdate " + e.getMessage());
			}
		}
	}

	/**
	 * Goes straight to startBookingOrShowReg.
	 */
	private void startBookingAfterCheckingJobLimitReached() {
		startBookingOrShowReg();
	}

	private void onResolveStatusUpdate(String result, boolean updateActiveJobStatusRequired){
		try {
        	LOG.i("Booker", "Resolve Status result: " + result);
        	ResolveStatus rs = new ResolveStatus();
        	Object obj = rs.response(result);
        	// Any failed reply shows a dialog and clears this flag, so no active-job refresh
        	// follows a failed resolve.
        	boolean updateActiveJobs = true;
        	if (obj == null) {
        		updateActiveJobs = false;
    			SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(REQ_SYNC, getString(R.string.error_in_connection), getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
    			fragment.setClickListener(this);
    			fragment.show(getSupportFragmentManager(), null);
        	} else if (rs.isErrorObj(obj)) {
        		String errorMsg = getString(R.string.error_in_sync);
        		try {
        			Verb.Error error = (Verb.Error) obj;
        			// The server's own error text replaces the generic sync error when it is
        			// present and not empty.
        			if (error != null && error.error != null && error.error.length() > 0)
        				errorMsg = error.error;
        		}catch(Exception e){}

        		updateActiveJobs = false;
    			SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(REQ_SYNC, errorMsg, getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
    			fragment.setClickListener(this);
    			fragment.show(getSupportFragmentManager(), null);
    		} else if (rs.isOfflineObj(obj)) {
        		updateActiveJobs = false;
    			SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(REQ_OFFLINE, ((Verb.Offline)obj).getOfflineMessage(getString(R.string.system_offline)), null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
    			fragment.setClickListener(this);
    			fragment.show(getSupportFragmentManager(), null);
    		} else {
    			rs.resp = (ResolveStatus.ResolveStatusResponse)obj;
    			JobBookings jobBookings = JobBookings.getInstance();
    			// Only the first status is read, and the unresolved job is fetched again from
    			// JobBookings, so it must still be the one the request was sent for.
    			Status status = rs.resp.status.get(0);
    			Map.Entry<Integer, Job> entry = jobBookings.getUnresolvedJob();
    			// A known status turns the local entry into a normal job: the status and server
    			// job id are stored and resolve details copied over.
    			if (status.status != SeldalioDefs.STATUS_UNKNOWN) {
    				Job job = entry.getValue();
    				job.jobStatus = status;
    				job.jobid = status.job;

                    try {
                        if(rs.resp.resolve != null) {
                            ResolveStatus.Resolve resolve = rs.resp.resolve.get(0);
                            if(resolve != null){
                                job.authorised = resolve.authorised;
                                job.priceAvailable = resolve.priceAvailable;
                                job.price = resolve.price;
								job.review = resolve.review;
                                if(resolve.pickup != null){
                                    job.pickup = resolve.pickup;
                                }
                                if(resolve.dropoff != null){
                                    job.dropoff = resolve.dropoff;
                                }
                                // Vias are merged by index, not replaced: an existing slot is
                                // overwritten, extra ones are appended, and null entries are
                                // skipped. Example: a job with one via and a resolve with two gets
                                // slot 0 replaced and slot 1 added.
                                if(resolve.via != null && resolve.via.size() > 0){
                                    if(job.vias == null)
                                        job.vias = new Vias();
                                    for(int i = 0 ;  i < resolve.via.size() ; i++) {
                                        Address via = resolve.via.get(i);
                                        if(via != null){
                                            if(i < job.vias.getCount())
                                                job.vias.setVia(i,via);
                                            else
                                                job.vias.addVia(via);
                                        }
                                    }
                                }
                            }
                        }
                    }catch (Exception e){}

    				jobBookings.update(job, entry.getKey());
    				Thread.sleep(10);
    			} else {
    				// A status of unknown deletes the local entry, passing true to delete, and
    				// redraws the active list.
    				Integer jobPos = entry.getKey();
    				if (jobPos!= null) {
						jobBookings.delete(jobPos,true);
						bookings.activeJobsAdapter.refreshData();
    				}
    			}
    		}
			if (updateActiveJobStatusRequired && updateActiveJobs)
				updateActiveJobStatus(false, false);
        } catch (Exception e) {
        	LOG.i("Booker", "unresolved exception : " + e.getMessage());
        }
	}

	/**
	 * Does nothing when there are no active jobs, so gotoBooking can only lead to a booking when
	 * at least one active job exists.
	 */
	private void updateActiveJobStatus(boolean showDialog, boolean gotoBooking) {
		List<Integer> activeJobIds = JobBookings.getInstance().getActiveJobIds();
		LOG.i("Booker", "Updating active jobs status " + activeJobIds.size());
		if (activeJobIds.size() > 0) {
			JsonReqRespHandler updateStatus = new JsonReqRespHandler(new JobStatusListener(showDialog, gotoBooking));
			JobStatus js = new JobStatus();
			js.req.job = activeJobIds;
			// Route ids are requested only when predicted routes are on and at least one active
			// job has a route id.
			if (SeldalioSharedApplication.getInstance().showPredictedRoute()){
				List<Integer>activeJobRoutIDS = JobBookings.getInstance().getActiveJobRouteIds();
				if(activeJobRoutIDS.size() > 0){
					js.req.route = activeJobRoutIDS;
				}
			}
			// The third sendJSON argument is the inverse of showDialog.
			updateStatus.sendJSON(this, js, !showDialog, getString(R.string.getting_job_status),true);

		}
	}

	private void startQuickAddressSearchActivity() {
        Intent intent = new Intent(this, SeldalioSharedQuickSearchActivity.class);
        // QUICK_BOOKING false is sent with the favourite request code so the result comes back to
        // the favourite branch of onActivityResult.
        intent.putExtra("REQ_CODE", FAV_SEARCH_REQ_CODE);
        intent.putExtra("QUICK_BOOKING", false);
        startActivityForResult(intent, FAV_SEARCH_REQ_CODE);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any returned intent holding SET_FRAG of 0 or more moves the pager; a null intent throws
    	// here and is silently skipped.
    	try {
			int pos = data.getIntExtra("SET_FRAG",-1);
			if (pos >= 0) {
				LOG.i("BOOKER","SETTING FRAG POS FROM ACTIVITY");
				setViewPagerPosition(pos);
			}
		}catch (Exception e) {}
    	if (requestCode == FAV_SEARCH_REQ_CODE && resultCode == RESULT_FIRST_USER) {
    		try {
    			String addressString = data.getStringExtra("SEL_ADDRESS");
    			if (addressString != null && addressString.length() > 0) {
    				Gson gson = new Gson();
    				Address selAddress = gson.fromJson(addressString, Address.class);
    				if (selAddress != null) {
						// When the new address is marked home, the stored home loses that mark
						// first, so at most one favourite stays home.
						if (selAddress.isHome) {
							int homeID = FavAddress.getInstance().getHomeAddressId();
							if(homeID != -1){
								Address tmpAddress = FavAddress.getInstance().getFavAddress().get(homeID);
								tmpAddress.isHome = false;
								FavAddress.getInstance().update(tmpAddress,homeID);
							}
						}
    					// The premise is put in front of the address unless the address's toString
    					// already begins with the premise and a space, so it is never added twice.
    					if (selAddress != null && selAddress.premise != null && selAddress.premise.length() > 0 && !(selAddress.toString().startsWith(selAddress.premise + " "))) {
            				selAddress.address = selAddress.premise + " " + selAddress.address;
            			}
        				selAddress.title = SeldalioSharedFavAddressFragment.getTitle(selAddress.toString());
        				FavAddress.getInstance().insert(selAddress);
            			
            			// After the insert, the selection is cleared, other screens are told
            			// through the HomeAddUpdateFavsIntent broadcast, the list redraws and the
            			// favourites page is shown.
            			favAddress.favAddAdapter.setSelectedItem(-1);
            			sendBroadcast(new Intent("HomeAddUpdateFavsIntent"));
            			favAddress.favAddAdapter.notifyDataSetChanged();
            			setViewPagerPosition(SeldalioDefs.FRAG_POS_FAV_ADD);
    				}
    			}
    		} catch (Exception e) {
    			LOG.e("Booker", "FavAdd activity result : " + e.getMessage());
    		}
    	} else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE){
			Log.d("BOOKER","returned from settings dialog");
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Sets both fields for callers outside this class; bookingFromSplashDone is read only in
	 * onCreate.
	 */
	public void setBookingFromSplashDoneTrue() {
		bookingFromSplashDone = true;
		showHomeForBack = true;
	}

	public void startBooking(final boolean quickBooking){
		LOG.i("BOOKER","startBooking *** quick booking =" + quickBooking);
		this.quickBooking = quickBooking;

		SeldalioSharedApplication seldalio = SeldalioSharedApplication.getInstance();		
		UserInfo.getInstance().getUser().isUserInfoMissing();
		// Checks run in a fixed order: not synced, offline, blacklisted, wrong account info,
		// unresolved job; the first hit shows a dialog with its own request id and no booking
		// starts.
		if (!seldalio.isSynched()) {
			SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(REQ_SYNC, getString(R.string.error_in_sync), null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			fragment.setClickListener(this);
			fragment.show(getSupportFragmentManager(), null);
		} else if (seldalio.isOffline()) {
			String offlineMsg = SeldalioSharedApplication.getInstance().getOfflineMessage();
			if (offlineMsg == null || offlineMsg.trim().length() == 0)
				offlineMsg = getString(R.string.system_offline);
			SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(REQ_OFFLINE, offlineMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			fragment.setClickListener(this);
			fragment.show(getSupportFragmentManager(), null);
		} else if (seldalio.isBlackListed()) {
			SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(REQ_BLACKLISTED, getString(R.string.device_blacklisted) + " " + getString(R.string.company_name), null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			fragment.setClickListener(this);
			fragment.show(getSupportFragmentManager(), null);
		} else if (SeldalioSharedApplication.getInstance().isAccountSupported() && SeldalioSharedApplication.getInstance().isAccountInfoWrong()) {
			SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(REQ_ACC_INFO_WRONG, getString(R.string.invalid_acc_info), null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			fragment.setClickListener(this);
			fragment.show(getSupportFragmentManager(), null);
		}else if (JobBookings.getInstance().getUnresolvedJob() != null) {
			SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(REQ_RESOLVE_STATUS, getString(R.string.unresolved_job_exists), null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			fragment.setClickListener(this);
			fragment.show(getSupportFragmentManager(), null);
		} else {
			startBookingOrShowReg();
			
			updateActiveJobStatus(true, false);
		}
	}
	
	private void startBookingOrShowReg() {
		try {
			LOG.i("BOOKER","startBookingOrShowReg ***");
			SeldalioSharedApplication seldalio = SeldalioSharedApplication.getInstance();
			
			// The current job and return-booking flag are reset before launch so the booking
			// screen starts from an empty job.
			seldalio.initCurrentJob();
			seldalio.setReturnBooking(false);
			Intent intent = new Intent(this, SeldalioSharedBookJobActivity.class);
			intent.putExtra("QUICK_BOOKING", quickBooking);
			intent.putExtra("SHOW_HOME_FOR_BACK", showHomeForBack);

			startActivityForResult(intent, 0);
			// Zero transition resources turn off the switch animation.
			overridePendingTransition(0, 0);
		} catch(Exception e) {
			LOG.e("BOOKER","startBookingOrShowReg error = " + e.getMessage());
		}
	}
	
	
	@Override
	public void onAlertDialogDone(int requestId, int buttons, int clickedBtn) {
		// Request ids decide the follow-up; for REQ_EDIT_JOB the call button is ignored and only
		// the bookings page is shown.
		if (requestId == REQ_USER_REG || requestId == REQ_ACC_INFO_WRONG) {
			setViewPagerPosition(SeldalioDefs.FRAG_POS_SETTINGS);
		} else if (requestId == REQ_RESOLVE_STATUS) {
			setViewPagerPosition(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			if (clickedBtn == SeldalioSharedAlertDialogFragment.ALERT_CALL)
				contactTaxiCompany();
		} else if (requestId == REQ_EDIT_JOB) {
			setViewPagerPosition(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		} else if(requestId == REQ_SYNC || requestId == REQ_OFFLINE || requestId == REQ_BLACKLISTED || requestId == REQ_UPDATE_STATUS || requestId == REQ_BOOK) {
			if (clickedBtn == SeldalioSharedAlertDialogFragment.ALERT_CALL) {
				contactTaxiCompany();
			}
		}
	}
	
	/**
	 * When the permission is missing, EasyPermissions asks for it and, once it is granted, calls
	 * this method again through the annotation, so the call still happens.
	 */
	@AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_ACTIVITY)
	private void contactTaxiCompany() {
		String[] perms = {Manifest.permission.CALL_PHONE};
		if (EasyPermissions.hasPermissions(this, perms)) {
			SeldalioSharedApplication.getInstance().callTaxiCompany();
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_call), RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_ACTIVITY, perms);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions needs the raw result to fire onPermissionsGranted or onPermissionsDenied
		// and to rerun the annotated method.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Log.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		LOG.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
		// Only a permanent denial opens the app settings screen, since a plain denial can still be
		// asked for again.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}
	
	/**
	 * The clicked row index is used directly as the pager position, which holds because the drawer
	 * rows come from titles in page order.
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
				long l) {
			setViewPagerPosition(i);
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The active list is redrawn only when the application reports that bookings need
			// refreshing; any exception is swallowed.
			if (SeldalioSharedApplication.getInstance().refreshBookings())
				bookings.activeJobsAdapter.refreshData();
		}catch (Exception e) {
		}
		
	}

	@Override
	protected void onRestart() {
		// Clears the flag that onStop set.
		if (boostLoc == true) {
			
			boostLoc = false;
		}
		super.onRestart();
	}

	@Override
	protected void onStop() {
		boostLoc = true;
		super.onStop();
	}

	/**
	 * Carries the flags of one status request through to onJobStatusUpdate when its reply arrives.
	 */
	private class JobStatusListener implements AsyncTaskCompleteListener {
		boolean background, gotoBooking;
		public JobStatusListener(boolean background, boolean gotoBooking) {
			this.background = background;
			this.gotoBooking = gotoBooking;
		}
		@Override
		public void onTaskComplete(String result) {
			onJobStatusUpdate(result, background, this.gotoBooking);
		}
	}
	
	/**
	 * checkActiveJobs tells onResolveStatusUpdate whether an active-job status request should
	 * follow a successful resolve.
	 */
	public class ResolveStatusListener implements AsyncTaskCompleteListener {
		boolean checkActiveJobs;
		public ResolveStatusListener(boolean checkActiveJobs) {
			this.checkActiveJobs = checkActiveJobs;
		}
		@Override
		public void onTaskComplete(String result) {
			onResolveStatusUpdate(result, checkActiveJobs);
		}
	}
}
