/*
 * Asks for the payment and status outcome of a job under the verb "resolvestatus", using the job
 * number, uuid and a payment confirmation string. The reply is read through GetObject as a list of
 * Resolve entries and a list of Status entries. verbVersion has no default and stays null unless
 * set.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;
import com.seldalio.common.Status;

import java.util.List;

public class ResolveStatus extends Verb {

    public class ResolveStatusRequest {
        public String verbVersion;
        public String payConf;
        public int job;
        public String uuid;
    }

    public class Resolve {
        public String card;
        public boolean authorised;
        public String authCode;
        public int payID;
        public String expiry;
        public double price;
        public int priceAvailable;
        public String review = "";
        public String payUrl = "";
        public String error = "";
        public Address pickup = null;
        public Address dropoff = null;
        public List<Address> via = null;

        /**
         * True only when the entry is not authorised, payUrl is non-empty, and card is null or
         * blank. For example, authorised false, payUrl "p" and card "  " give true, while any card
         * text such as "1234" gives false.
         */
        public boolean needsToAuth() {
            return (!authorised && payUrl != null && payUrl.length() > 0 && (card == null || (card.trim()
                    .length() == 0)));
        }

        public boolean isAuthorised() {
            return authorised;
        }

        public String getCardError() {
            return error;
        }
    }

    public class ResolveStatusResponse {
        public List<Resolve> resolve;
        public List<Status> status;
    }

    public ResolveStatusRequest req = new ResolveStatusRequest();
    public ResolveStatusResponse resp = new ResolveStatusResponse();

    public ResolveStatus() {
        super("resolvestatus");
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, ResolveStatusResponse.class);
    }
}
