/*
 * Sends a latitude, longitude, session and precision, plus a premise flag that defaults to true,
 * under the verb "location". The constructor takes version from SeldalioDefs.LOCATION_VERSION. The
 * reply is read through GetObject as a LocationResponse holding a count and a match list; match
 * has no initializer, so it is null until assigned.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;
import com.seldalio.conf.SeldalioDefs;

import java.util.List;

public class Location extends Verb {
    public class LocationRequest {
        public double latitude;
        public double longitude;
        public String session;
        public int precision;
        public boolean premise = true;
        public String version = null;

        public LocationRequest() {
            version = SeldalioDefs.LOCATION_VERSION;
        }
    }

    public class LocationResponse {
        public int count;
        public List<Address> match;
    }

    public LocationRequest req = new LocationRequest();
    public LocationResponse resp = new LocationResponse();

    public Location() {
        super("location");
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, LocationResponse.class);
    }
}
