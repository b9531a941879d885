/*
 * Sends match text, a result cap, a shortcut count and a position under the verb "match", then
 * reads the reply through GetObject as a MatchResponse. MatchResponse exposes its results through
 * AddLookupResults, so callers can handle it the same way as a Search reply.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;
import com.seldalio.conf.SeldalioDefs;

import java.util.ArrayList;
import java.util.List;

public class Match extends Verb {
    public class MatchRequest {
        public int max, shortcuts;
        public String match;
        public String version = null;
        public double latitude, longitude;

        /**
         * Version comes from SeldalioDefs.MATCH_VERSION, and shortcuts is set to 0, the value an
         * int field already holds.
         */
        public MatchRequest() {
            version = SeldalioDefs.MATCH_VERSION;
            shortcuts = 0;
        }
    }

    public class MatchResponse implements AddLookupResults {
        public List<Address> results = new ArrayList<Address>();
        public int count = 0;

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public List<Address> getMatch() {
            return results;
        }
    }

    public MatchRequest req = new MatchRequest();
    public MatchResponse resp = new MatchResponse();

    public Match() {
        super("match");
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, MatchResponse.class);
    }
}
