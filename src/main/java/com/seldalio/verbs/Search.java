/*
 * Sends free-text address search, a position and a match limit under the verb "search". The reply
 * is read through GetObject as a SearchResponse, which exposes its match list through
 * AddLookupResults.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;
import com.seldalio.conf.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class Search extends Verb {
    public class SearchRequest {
        public double latitude, longitude;
        public int matchlimit;
        public String address;
        public int userID;

        /**
         * userID is read from the current user when the request is built, which happens as Search
         * is constructed.
         */
        public SearchRequest() {
            userID = UserInfo.getInstance().getUser().userID;
        }
    }

    public class SearchResponse implements AddLookupResults {
        public List<Address> match = new ArrayList<Address>();
        public int count = 0;

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public List<Address> getMatch() {
            return match;
        }

    }

    public SearchRequest req = new SearchRequest();
    public SearchResponse resp = new SearchResponse();

    public Search() {
        super("search");
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, SearchResponse.class);
    }
}
