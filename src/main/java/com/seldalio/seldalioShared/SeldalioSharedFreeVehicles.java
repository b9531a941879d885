/*
 * Polls the server for free vehicles around a center point on a 15-second fixed-rate timer, and
 * changes how often a request actually goes out to match how fast the server answered last time.
 * Each timer run adds 15 to a seconds counter. Once the counter reaches the current latency value,
 * a ShowFree request is sent; otherwise the listener only gets a tick. The reply comes back
 * through onTaskComplete, which resets the latency and hands the vehicle list to the listener.
 * Call start before anything fires; updateParams may move the search area while running, and stop
 * cancels the timer.
 */
package com.seldalio.seldalioShared;

import android.content.Context;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.ShowFree;

import java.util.Timer;
import java.util.TimerTask;

public class SeldalioSharedFreeVehicles implements AsyncTaskCompleteListener {

    /**
     * Each value is a number of seconds used twice: as the upper bound of response time in
     * calcLatency and as the counter threshold in canFire. UNKNOWN is never assigned in this
     * class.
     */
    public enum CONNECTION_SPEED {
        UNKNOWN(-1),
        VERY_FAST(2),
        FAST(6),
        MEDIUM(10),
        SLOW(20),
        VERY_SLOW(30);

        private int value;

        CONNECTION_SPEED(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static int getValue(CONNECTION_SPEED c) {
            return c.getValue();
        }
    }
    final int TICK_INTERVAL = 15; //15 seconds time interval -  max, if server is very slow then latency will extend to 30 sec
    //a request fires only when the accumulated ticks reach the latency, otherwise it waits for the next tick
    private CONNECTION_SPEED latency = CONNECTION_SPEED.MEDIUM; //depends on server speed

    private Timer timer;
    FreeVehicleTimerTask timerTask;

    boolean isStopped = false;
    /**
     * Seconds accumulated since the last request went out; canFire adds TICK_INTERVAL per run and
     * clears the counter when a request fires.
     */
    private long ticks = 0;
    private Context context;

    /**
     * Time the latest request was sent, which onTaskComplete uses to measure the round trip.
     */
    private long startMilli;

    //params
    private double centerLat = 0.0;
    /**
     * Center and radius are written and read under this object's lock, so send copies a consistent
     * set even when updateParams runs on another thread.
     */
    private double centerLng = 0.0;
    private int radius;

    private IFreeVehiclesListener freeVehiclesListener = null;

    public SeldalioSharedFreeVehicles(Context context, IFreeVehiclesListener freeVehiclesListener) {
        this.context = context;
        this.freeVehiclesListener = freeVehiclesListener;
        // Starts stopped; the timer exists only between start and stop.
        isStopped = true;
    }
    public interface IFreeVehiclesListener {
        public void OnFreeVehicleTick(boolean fire);
        public void OnFreeVehicleList(ShowFree.FreeVehicleResponse vehicles);
    }


    @Override
    public void onTaskComplete(String result) {
        LOG.i("Booker", "ShowFree :" + result);
        ShowFree sf = new ShowFree();
        Object retObj  = sf.response(result);

        // On a null or error reply, the pace depends only on the network type: MEDIUM (10) on
        // Wi-Fi, otherwise SLOW (20). The listener is told the tick may fire.
        if (retObj == null || sf.isErrorObj(retObj) || sf.isErrorCodeObj(retObj)) {
            //connection error
            LOG.i("Booker", "ShowFree connection error");
            latency = SeldalioSharedApplication.getInstance().isWifiConnected() ? CONNECTION_SPEED.MEDIUM : CONNECTION_SPEED.SLOW;
            freeVehiclesListener.OnFreeVehicleTick(true);
        } else {
            if (sf.isOfflineObj(retObj)) {
                //status offline, may be not valid user
                LOG.i("Booker", "ShowFree offline");
                // Offline backs off to the slowest step, and the listener gets a tick with false
                // instead of a list.
                latency = CONNECTION_SPEED.VERY_SLOW;
                freeVehiclesListener.OnFreeVehicleTick(false);
            } else {
                //got free vehicles

                //based on time taken by server to respond, calculate latency, this will decide how many times we fall thru
                long curMilli = System.currentTimeMillis();
                // Whole seconds, truncated: a 2,999 ms round trip counts as 2 and lands in
                // VERY_FAST.
                long secs = (curMilli - startMilli) / 1000;

                calcLatency(secs);

                //send free vehicle list to booker activity
                ShowFree.FreeVehicleResponse freeVehicles = (ShowFree.FreeVehicleResponse)retObj;
                freeVehiclesListener.OnFreeVehicleList(freeVehicles);
            }
        }
    }


    /**
     * Picks the first step whose value the measured seconds do not exceed: 8 s gives MEDIUM (10),
     * and 21 s falls through to VERY_SLOW.
     */
    private void calcLatency(long secs) {
        if (secs <= CONNECTION_SPEED.getValue(CONNECTION_SPEED.VERY_FAST)) {
            //verry fast
            latency = CONNECTION_SPEED.VERY_FAST;
        } else if (secs > CONNECTION_SPEED.getValue(CONNECTION_SPEED.VERY_FAST) && secs <= CONNECTION_SPEED.getValue(CONNECTION_SPEED.FAST)) {
            //fast
            latency = CONNECTION_SPEED.FAST;
        } else if (secs > CONNECTION_SPEED.getValue(CONNECTION_SPEED.FAST) && secs <= CONNECTION_SPEED.getValue(CONNECTION_SPEED.MEDIUM)) {
            //MEDIUM
            latency = CONNECTION_SPEED.MEDIUM;
        } else if (secs > CONNECTION_SPEED.getValue(CONNECTION_SPEED.MEDIUM) && secs <= CONNECTION_SPEED.getValue(CONNECTION_SPEED.SLOW)) {
            //SLOW
            latency = CONNECTION_SPEED.SLOW;
        } else {
            //VERY SLOW
            latency = CONNECTION_SPEED.VERY_SLOW;
        }
    }

    public void start(double latitude, double longitude, int radius) {

        isStopped = false;
        centerLat = latitude;
        centerLng = longitude;
        this.radius = radius;
        timer = new Timer();
        // This is the starting guess before any reply is measured. FAST (6) and MEDIUM (10) are
        // both below one tick of 15, so the first run, scheduled with no delay, always sends a
        // request.
        latency = SeldalioSharedApplication.getInstance().isWifiConnected() ? CONNECTION_SPEED.FAST : CONNECTION_SPEED.MEDIUM;
        timerTask = new FreeVehicleTimerTask();
        timer.scheduleAtFixedRate(timerTask, 0, TICK_INTERVAL * 1000);
    }

    public void updateParams(double latitude, double longitude, int radius) {
        synchronized(this) {
            centerLat = latitude;
            centerLng = longitude;
            this.radius = radius;
        }
    }
    /**
     * A cancelled Timer cannot be reused, which is why start creates a new Timer and task each
     * time.
     */
    public void stop() {
        isStopped = true;
        if (timer != null) {
            timer.cancel();
            timerTask = null;
            timer = null;
        }
    }

    public boolean isRunning() {
        return !isStopped;
    }

    private boolean canFire() {
        ticks += TICK_INTERVAL;
        // Because each run adds 15, VERY_FAST, FAST and MEDIUM fire on every run. At SLOW (20),
        // the first run makes 15 and only ticks; the second makes 30, sends, and clears the
        // counter, the same pace as VERY_SLOW.
        if (!isStopped && ticks >= latency.getValue()) {
            ticks = 0;
            return true;
        }
        return false;
    }

    /**
     * Runs on the Timer's own background thread, so the tick callback below reaches the listener
     * off the main thread.
     */
    private class FreeVehicleTimerTask extends TimerTask {

        @Override
        public void run() {

            //allow command to fire only if latency calculated based on server cmd execution speed till now
            if (canFire() == true) {
                send();
            } else {
                freeVehiclesListener.OnFreeVehicleTick(true);
            }
        }
    }

    private void send() {

        // Stamped before the request is built, so the measured time covers the whole exchange
        // until onTaskComplete.
        startMilli = System.currentTimeMillis();

        // This object is the completion listener, so the server reply arrives in onTaskComplete.
        JsonReqRespHandler jrr = new JsonReqRespHandler(this);
        ShowFree sf = new ShowFree();
        synchronized(this) {
            sf.req.latitude = centerLat;
            sf.req.longitude = centerLng;
            sf.req.radius = radius;
        }
        jrr.sendJSON(context, sf, false, null, true);
    }


}
