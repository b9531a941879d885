/*
 * Carries a cancel call for one job under the verb "cancel". CancelRequest holds the job number,
 * user id, session and a reason that starts empty, and its constructor sets verbVersion to "1.0".
 * request passes req to the inherited JSONString, and response reads the reply through GetObject
 * as a CancelResponse, whose needsRefund starts false.
 */
package com.seldalio.verbs;

public class Cancel extends Verb {

    public class CancelRequest {
        public int job;
        public int userID;
        public String session;
        public String verbVersion = null;
        public String reason = "";

        public CancelRequest() {
            verbVersion = "1.0";
        }
    }

    public class CancelResponse {
        public int status;
        public int access;
        public boolean needsRefund = false;
    }

    public CancelRequest req = new CancelRequest();
    public CancelResponse resp = new CancelResponse();

    public Cancel() {
        super("cancel");
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, CancelResponse.class);
    }
}
