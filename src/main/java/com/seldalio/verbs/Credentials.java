/*
 * Sends a username, account and password under the verb "credentials". request hands req to the
 * inherited JSONString, and response passes the reply text with CredentialsResponse.class to
 * GetObject; that response carries a valid flag and a references list.
 */
package com.seldalio.verbs;

import com.seldalio.common.References;

import java.util.List;

public class Credentials extends Verb {

    public class CredentialsRequest {
        public String username;
        public String account;
        public String password;
    }

    public class CredentialsResponse {
        public boolean valid;
        public List<References> references;
    }

    public CredentialsRequest req = new CredentialsRequest();
    public CredentialsResponse resp = new CredentialsResponse();

    public Credentials() {
        super("credentials");
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, CredentialsResponse.class);
    }

}
