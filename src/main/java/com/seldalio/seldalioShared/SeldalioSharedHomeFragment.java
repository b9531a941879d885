/*
 * Home screen fragment that inflates the home layout and puts the user's name into the hosting
 * activity's drawer title. setIndicator shows the number of active jobs as a badge. startBooking
 * hands a booking to the activity, either directly or after a server sync.
 */
package com.seldalio.seldalioShared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldalio.conf.UserInfo;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;

public class SeldalioSharedHomeFragment extends Fragment implements View.OnClickListener {

    SeldalioSharedActivity parentActivity;
    boolean isFbShown = false;
    boolean isTwShown = false;
    ImageButton ibuttonHomeLogo;
    ImageButton ibFb;
    ImageButton ibTw;
    Button buttonHomeFavAdd;
    LinearLayout linSocialNet;
    AnimationSet aset;
    TextView tvHomeIndicator;
    Button buttonHomePrevBookings;
    Button buttonHomeBookJob;


    /**
     * Before a sync, the quick-booking choice is stored with the activity so the booking can
     * resume once the sync finishes. Without a needed resync, the booking goes straight to the
     * activity.
     */
    private void startBooking(boolean isQuickBooking) {
        LOG.i("BOOKER", "startBooking in home fragement *** quick booking ="  + isQuickBooking);

        parentActivity.setBookingFromSplashDoneTrue();
        if (SeldalioSharedApplication.getInstance().isResyncRequired() == true) {
            //1) store either quick or normal booking flag
            //2) start sync with the server
            parentActivity.setStartBookingAfterSync(isQuickBooking);
            SeldalioSharedApplication.getInstance().SyncServer(parentActivity);
        } else {
            parentActivity.startBooking(isQuickBooking);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (container == null) {
            // No containing frame, so there is no reason to create
            // the view hierarchy because it won't be displayed.
            return null;
        }

        View root = inflater.inflate(R.layout.home, container, false);
        InitControls(root);
        return root;

    }

    @Override
    public void onClick(View v) {
    }

    public void setIndicator() {
        try {
            // A count of zero hides the badge, and any exception here is swallowed, so the screen
            // never fails on it.
            int cnt = JobBookings.getInstance().getActiveJobsCount();
            if (tvHomeIndicator != null) {
                tvHomeIndicator.setText(cnt + "");
                tvHomeIndicator.setVisibility(cnt > 0 ? View.VISIBLE :View.GONE);
            }
        } catch (Exception e) {
        }
    }

    private void InitControls(View v) {

        setUserName();
    }

    /**
     * Any failure, such as a host that is not a SeldalioSharedActivity or is not attached yet, is
     * swallowed and the title stays as it was.
     */
    private void setUserName() {
        String s = UserInfo.getInstance().getUserName("");
        try {

            ((SeldalioSharedActivity) getActivity()).setDrawerTitle(s);
        } catch (Exception e) {
        }

    }


}
