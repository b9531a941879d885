/*
 * Supplies rows for a list of jobs taken from the JobBookings singleton, either its active or its
 * non-active map, as chosen once in the constructor. The map's keys are copied into an array so
 * that a list position maps to a job id, which serves as the row id and as the lookup key for
 * getItem and getView. Rows are built in code on first use and then reused through a ViewHolder
 * tag. refreshData must be called to pick up later changes to the bookings.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.seldalio.seldalioShared.R;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;

import java.util.Map;

public class SeldalioSharedJobsAdapter extends BaseAdapter {

    Context context;
    int textColor, padding;
    /**
     * Keyed by job id; the keys array follows this map's key order, so the two are always replaced
     * together.
     */
    Map<Integer, Job> jobList = null;
    FragmentManager manager;
    boolean active;
    /**
     * Position-to-job-id table: keys[i] is the id shown on row i.
     */
    Integer[] keys;

    public SeldalioSharedJobsAdapter(Context context, boolean active) {

        this.manager = ((FragmentActivity) context).getSupportFragmentManager();

        this.context = context;
        this.active = active;
        if (active)
            jobList = JobBookings.getInstance().getActiveJobs();
        else
            jobList = JobBookings.getInstance().getNonActiveJobs();

        // Snapshot of the current key order; later changes to the bookings appear only after
        // refreshData rebuilds it.
        keys = jobList.keySet().toArray(new Integer[jobList.size()]);
        // 2 dp converted to pixels for this screen's density, used as row and chevron padding; for
        // example, at density 3.0 this is 6 px.
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        textColor = context.getResources().getColor(R.color.SeldalioSecondaryColor);

        Log.i("BOOKER", "ACTIVE_JOBS: " + getCount());
    }

    /**
     * Caches the four text views of a built row so a reused row needs no view lookups.
     */
    static class ViewHolder {
        TextView tvRefTime, tvStatus, tvPickup, tvDropoff;
    }

    //manually update the data for the list view
    public void refreshData() {
        // Re-reads the same kind of map, active or not, that the constructor chose.
        if (active)
            jobList = JobBookings.getInstance().getActiveJobs();
        else
            jobList = JobBookings.getInstance().getNonActiveJobs();

        // A null map leaves the old keys in place, but getCount then returns 0.
        if (jobList != null)
            keys = jobList.keySet().toArray(new Integer[jobList.size()]);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null map counts as an empty list instead of throwing.
        return jobList == null ? 0 : jobList.size();
    }

    @Override
    public Object getItem(int position) {
        Log.i("BOOKER", "JOB_ID = " + keys[position]);
        return jobList.get(keys[position]);
    }

    @Override
    public long getItemId(int position) {
        // The job id itself is the row id, so the id follows the job rather than its position.
        return keys[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            //create the row
            holder = new ViewHolder();
            LinearLayout holderLayout = new LinearLayout(context);
            holderLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holderLayout.setOrientation(LinearLayout.HORIZONTAL);
            holderLayout.setBaselineAligned(false);//make truncation be displayed

            holderLayout.setPadding(padding, padding, padding, padding);

            //create the left linear layout with the job details
            LinearLayout textLayout = new LinearLayout(context);
            // Zero width with a weight lets the text column take all the width left after the
            // chevron column, which only wraps its content.
            textLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            textLayout.setOrientation(LinearLayout.VERTICAL);

            // One params object is shared by all four text views, so each spans the column width
            // and is as tall as its text.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tvTime = new TextView(context);
            tvTime.setLayoutParams(layoutParams);
            tvTime.setTextColor(textColor);
            tvTime.setTypeface(null, Typeface.BOLD);
            textLayout.addView(tvTime);

            TextView tvJobStatus = new TextView(context);
            tvJobStatus.setLayoutParams(layoutParams);
            // One line, ellipsized at the end with horizontal scrolling on, so long text is cut
            // with an ellipsis instead of wrapping.
            tvJobStatus.setEllipsize(TruncateAt.END);
            tvJobStatus.setLines(1);
            tvJobStatus.setHorizontallyScrolling(true);
            tvJobStatus.setTextColor(textColor);

            textLayout.addView(tvJobStatus);

            TextView tvPickup = new TextView(context);
            tvPickup.setLayoutParams(layoutParams);
            tvPickup.setEllipsize(TruncateAt.END);
            tvPickup.setLines(1);
            tvPickup.setHorizontallyScrolling(true);
            tvPickup.setTextColor(textColor);
            textLayout.addView(tvPickup);

            TextView tvDropoff = new TextView(context);
            tvDropoff.setLayoutParams(layoutParams);
            tvDropoff.setEllipsize(TruncateAt.END);
            tvDropoff.setLines(1);
            tvDropoff.setHorizontallyScrolling(true);
            tvDropoff.setTextColor(textColor);
            textLayout.addView(tvDropoff);

            //create the right linear layout for the details button
            LinearLayout buttonLayout = new LinearLayout(context);
            buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            buttonLayout.setGravity(Gravity.CENTER);
            buttonLayout.setPadding(padding, padding, padding, padding);

            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setImageResource(R.drawable.chevron_right);
            buttonLayout.addView(imageView);

            holderLayout.addView(textLayout);
            holderLayout.addView(buttonLayout);

            holder.tvRefTime = tvTime;
            holder.tvStatus = tvJobStatus;
            holder.tvPickup = tvPickup;
            holder.tvDropoff = tvDropoff;

            // The holder is stored as the row's tag, and the reuse branch below depends on every
            // recycled row having been built here.
            holderLayout.setTag(holder);

            convertView = holderLayout;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //populate the widgets with job data if there are any
        if (jobList != null && jobList.size() > 0) {

            // Looks up the job by id through keys; a missing job leaves a reused row showing its
            // previous text.
            Job job = jobList.get(keys[position]);
            if (job != null) {

                String bookedTime;
                // An empty pickup time falls back to the booked time, then to the ASAP text; for
                // example, with pickuptime "" and bookedTime null, the row reads the job id, " - "
                // and the ASAP string.
                if (job.pickuptime.length() == 0) {
                    bookedTime = job.bookedTime;
                    if (bookedTime == null || bookedTime.length() == 0)
                        bookedTime = context.getString(R.string.asap);
                } else
                    bookedTime = job.getFormattedPickupTime(context);

                // For example, job id 42 with a formatted time of 10:30 gives "42 - 10:30".
                holder.tvRefTime.setText(job.jobid + " - " + bookedTime);

                String status = context.getString(R.string.status) + " " + job.getStatusString(context);
                holder.tvStatus.setText(status);

                holder.tvPickup.setText(job.pickup.toString());

                String dropOffString = job.dropoff.toString();
                // An empty drop-off address is replaced by the no-drop-off text so the line is
                // never blank.
                if (dropOffString.length() == 0)
                    dropOffString = context.getString(R.string.no_dropoff_selected);

                holder.tvDropoff.setText(dropOffString);
            }
        }

        return convertView;
    }
}
