/*
 * Sends the current job, the user's contact details and a position under the verb "trackme".
 * TrackMeRequest's constructor reads the stored user, the app's current job and the buddy phone
 * from settings, so all of these must be available when TrackMe is constructed. setLatLng then
 * replaces the zero position before request passes req to JSONString.
 */
package com.seldalio.verbs;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

public class TrackMe extends Verb {
    public class TrackMeRequest {
        public int job;
        public String name;
        public String phone;
        public String email;

        public String session;
        public int userID;
        public String app;
        public double latitude;
        public double longitude;
        public String buddy = null;
        /**
         * Set by a field initializer, so the device guid is read before the constructor body runs.
         */
        public String id = SeldalioSharedApplication.getInstance().getDeviceGuid();
        public String device = "AndroidPhone";

        public TrackMeRequest() {
            latitude = 0d;
            longitude = 0d;
            User user = UserInfo.getInstance().getUser();
            name = user.name;
            phone = user.phone;
            email = user.email;
            session = user.session;
            userID = UserInfo.getInstance().getUser().userID;
            app = SeldalioSharedApplication.getInstance().packageName();
            // currentJob() is dereferenced directly, so it must return a job when TrackMe is
            // constructed.
            job = SeldalioSharedApplication.getInstance().currentJob().jobid;
            String buddy_mobile = DefaultSettings.getInstance().getSettings().buddy_phone;
            // The buddy phone is sent only when buddy contact is allowed and the stored number is
            // non-blank; the untrimmed value is what goes out, so " 555 " stays padded.
            if (SeldalioSharedApplication.getInstance().canContactBuddy()
					&& buddy_mobile != null
					&& buddy_mobile.trim().length() > 0) {
                buddy = buddy_mobile;
            }
        }

        public void setLatLng(double lat, double lon) {
            latitude = lat;
            longitude = lon;
        }
    }

    public class TrackMeResponse {
        public int p;
    }

    public TrackMeRequest req = new TrackMeRequest();
    public TrackMeResponse resp = new TrackMeResponse();

    public TrackMe() {
        super("trackme");
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, TrackMeResponse.class);
    }
}
