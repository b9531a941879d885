/*
 * Asks for the status of a list of job ids under the verb "jobstatus". job starts as an empty list
 * ready for ids to be added, while route starts null. The reply is read through GetObject as a
 * JobStatusResponse holding a Status list.
 */
package com.seldalio.verbs;

import com.seldalio.common.Status;

import java.util.ArrayList;
import java.util.List;

public class JobStatus extends Verb {

    public class JobStatusRequest {
        public List<Integer> job = new ArrayList<Integer>();
        public List<Integer> route;
    }

    public class JobStatusResponse {
        public List<Status> status;
    }

    public JobStatusRequest req = new JobStatusRequest();
    public JobStatusResponse resp = new JobStatusResponse();

    public JobStatus() {
        super("jobstatus");
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, JobStatusResponse.class);
    }
}
