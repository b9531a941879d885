/*
 * Sends a postcode and address text under the verb "locate". LocateRequest's constructor takes its
 * version from SeldalioDefs.LOCATE_VERSION. The reply is read through GetObject as a
 * LocateResponse, whose results list starts empty and whose count starts at zero.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;
import com.seldalio.conf.SeldalioDefs;

import java.util.ArrayList;
import java.util.List;

public class Locate extends Verb {
    public class LocateRequest {
        public String version = null;
        public String postcode;
        public String address;

        public LocateRequest() {
            version = SeldalioDefs.LOCATE_VERSION;
        }
    }

    public class LocateResponse {
        public List<Address> results = new ArrayList<Address>();
        public int count = 0;
    }

    public LocateRequest req = new LocateRequest();
    public LocateResponse resp = new LocateResponse();

    public Locate() {
        super("locate");
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, LocateResponse.class);
    }
}
