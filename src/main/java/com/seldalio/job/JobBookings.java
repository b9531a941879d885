/*
 * Caches booked jobs in memory, split into active and non-active maps keyed by database row id,
 * and mirrors changes into the JobBookings table through DatabaseHelper as serialized strings. The
 * first getInstance call loads every row once. After that, insert, update and the delete methods
 * write to the database and adjust the maps. Loading and insert both put the newest rows first,
 * matching the descending id order in which rows are read.
 */
package com.seldalio.job;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.LOG;
import com.seldalio.utils.Serializer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobBookings {

	private final static String TAG = "Booker";
	
	private static JobBookings jobBookings = null;
	/**
	 * Lazily builds the single instance and fills both maps from the database on that first call
	 * only.
	 */
	public static JobBookings getInstance() {
		if ( jobBookings == null ) {
			jobBookings = new JobBookings();
			jobBookings.load();
		}
		return jobBookings;
	}
	private JobBookings() {}
	
	private Map<Integer, String> jobsStrings = null;
	private final DatabaseHelper dbHelper = DatabaseHelper.getInstance();
	
	private Map<Integer, Job> activeJobs = new LinkedHashMap<Integer, Job>();
	private Map<Integer, Job> nonActiveJobs = new LinkedHashMap<Integer, Job>();

	public void delete(int rowId, boolean active) {
		if ( active ) activeJobs.remove(rowId);
		else nonActiveJobs.remove(rowId);
		dbHelper.delete("JobBookings", rowId);
	}
	public void deleteAll() {
		activeJobs.clear();
		nonActiveJobs.clear();
		dbHelper.deleteAll("JobBookings");
	}
	/**
	 * Deletes each non-active row by id, then empties the map; active jobs are left alone.
	 */
	public void deleteAllNonActiveJobs() {
		for ( Map.Entry<Integer, Job> entry : nonActiveJobs.entrySet() ) {
			dbHelper.delete("JobBookings", entry.getKey());
		}
		nonActiveJobs.clear();
	}
	public List<Integer> getActiveJobIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for ( Map.Entry<Integer, Job> entry : activeJobs.entrySet() ) {
			Job job = entry.getValue();
			if ( job.jobStatus.status != SeldalioDefs.STATUS_UNKNOWN ) {
				ids.add(job.jobid);
			}
		}
		return ids;
	}
	public List<Integer> getActiveJobRouteIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for ( Map.Entry<Integer, Job> entry : activeJobs.entrySet() ) {
			// resolved active jobs that still lack a predicted route
			Job job = entry.getValue();
			if ( job.jobStatus.status != SeldalioDefs.STATUS_UNKNOWN && !job.isPredictedRouteAvailable() ) ids.add(job.jobid);
		}
		return ids;
	}
	public Map<Integer, Job> getActiveJobs() {
		return activeJobs;
	}
	public int getActiveJobsCount() {
		return activeJobs.size();
	}
	public Map<Integer, Job> getNonActiveJobs() {
		return nonActiveJobs;
	}
	/**
	 * Returns the first active entry, newest first, whose status is still STATUS_UNKNOWN, or null
	 * when there is none.
	 */
	public Map.Entry<Integer, Job> getUnresolvedJob() {
		for ( Map.Entry<Integer, Job> entry : activeJobs.entrySet() ) {
			Job job = entry.getValue();
			if ( job.jobStatus.status == SeldalioDefs.STATUS_UNKNOWN ) {
				return entry;
			}
		}
		return null;
	}
	public int insert(Job job) {
		int row = -1;
		String sjob = Serializer.serialize(job);
		if ( sjob != null ) {
			// The job is cached only when both serialization and the insert succeed; otherwise -1
			// is returned and the maps are untouched.
			row = dbHelper.insert("JobBookings", "JobBookings", sjob);
			if ( row != -1 ) {
				// Rebuilding the map puts the new row first: active rows 5 and 3 plus a new row 6
				// give the order 6, 5, 3. A map returned earlier by getActiveJobs stops being the
				// live one.
				Map<Integer, Job> newJobs = new LinkedHashMap<Integer, Job>();
				newJobs.put(row, job);
				newJobs.putAll(activeJobs);
				activeJobs = newJobs;
			}
		}
		return row;
	}
	public boolean isActiveJobLimitReached() {
		int limit = SeldalioSharedApplication.getInstance().activeJobLimit();
		if (activeJobs != null && activeJobs.size() >= limit) return true;
		return false;
	}
	private void load() {
		jobsStrings = dbHelper.getValues("JobBookings");
		activeJobs.clear();
		nonActiveJobs.clear();
		for ( Map.Entry<Integer, String> mapEntry : jobsStrings.entrySet() ) {
			Integer jobRow = mapEntry.getKey();
			Job job = getJob(mapEntry.getValue());
			if ( job != null ) {
				// Cancelled and complete jobs are non-active; every other status, including
				// unknown, counts as active. Rows that fail to deserialize are skipped but stay in
				// the table.
				if ( job.jobStatus.status != SeldalioDefs.STATUS_CANCELLED && job.jobStatus.status != SeldalioDefs.STATUS_COMPLETE ) {
					activeJobs.put(jobRow, job);
				} else {
					nonActiveJobs.put(jobRow, job);
				}
			}
		}
	}
	public void update(Job job, int row) {
		String sjob = Serializer.serialize(job);
		if ( sjob != null ) {
			if ( dbHelper.updateRow("JobBookings", row, "JobBookings", sjob) > 0 ) {
				// Cancelled or complete jobs leave the active map and go first among the
				// non-active ones; other statuses replace the active entry in place, or append it
				// if it is absent.
				if ( job.jobStatus.status == SeldalioDefs.STATUS_CANCELLED || job.jobStatus.status == SeldalioDefs.STATUS_COMPLETE ) {
					activeJobs.remove(row);
					Map<Integer, Job> nonJobs = new LinkedHashMap<Integer, Job>();
					nonJobs.put(row, job);
					nonJobs.putAll(nonActiveJobs);
					nonActiveJobs = nonJobs;
				} else {
					activeJobs.put(row, job);
				}
			}
		}
	}
	private Job getJob(String serializedJob) {
		Job job = null;
		if ( serializedJob != null ) {
			try {
				job = (Job)Serializer.deserialize(serializedJob);
			} catch (Exception e) {
				LOG.e(TAG, "Error inJobBookings getJob: " + e.getMessage());
			}
		}
		return job;
	}
}
