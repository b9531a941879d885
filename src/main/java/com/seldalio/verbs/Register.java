/*
 * Carries registration data between the stored user record and the service under the verb
 * "Register". RegisterRequest's constructor snapshots the current user and device details, callers
 * adjust its fields, and its updatewithCurrent writes them back to the user and saves.
 * RegisterResponse.updatewithCurrent merges only non-null strings, a positive userID and a
 * non-null marketing flag, then saves again. req and resp are built in field initializers, so the
 * user singleton must exist when Register is constructed.
 */
package com.seldalio.verbs;

import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.LOG;

public class Register extends Verb {

    public class RegisterRequest {
        public String name;
        public String email;
        public String phone;
        public String device = "android";
        public String id;
        public String password;
        public String smsCode;
        public int userID, phase;
        public String session;
        public String app;
        public String version;
        public Boolean prefBookNotify = null;
        public Boolean prefGenNotify = null;
        public Boolean prefPromNotify = null;
        public Boolean prefMarketEmail = null;
        public String verbVersion = "1.0";
        /**
         * The four preference flags start null to mark that no choice was made. updatewithCurrent
         * applies prefMarketEmail only when it is non-null, and never writes back the other three.
         */
        RegisterRequest() {
            User user = UserInfo.getInstance().getUser();
            userID = user.userID;
            name = user.name;
            phone = user.phone;
            email = user.email;
            password = user.password;
            session = user.session;
            id = SeldalioSharedApplication.getInstance().getDeviceGuid();
            app = SeldalioSharedApplication.getInstance().packageName();
            version = SeldalioSharedApplication.getInstance().versionName();
            prefBookNotify = null;
            prefGenNotify = null;
            prefPromNotify = null;
            prefMarketEmail = null;
        }

        /**
         * Autoboxes the flag, so after this call prefMarketEmail is non-null and updatewithCurrent
         * will apply it.
         */
        public void setAllowMarketingEmails(boolean prefMarketEmail) {
            this.prefMarketEmail = prefMarketEmail;
        }

        /**
         * Writes every request field back to the user unconditionally, so a null name or session
         * here replaces the stored value. Every field is assigned before UserInfo.update is
         * called.
         */
        public void updatewithCurrent() {
            LOG.i("BOOKER", "UPDATING TO REQUEST:  " + phase + " "
                    + userID);
            User user = UserInfo.getInstance().getUser();

            user.name = name;
            user.phone = phone;
            user.password = password;
            user.userID = userID;
            user.email = email;
            user.session = session;
            if (prefMarketEmail!=null) {
                user.setAllowMarketingEmails(prefMarketEmail);
            }
            UserInfo.getInstance().update();
        }
    }

    public class RegisterResponse {
        public int userID;
        public int phase;
        public String email;
        public String name;
        public String session;
        public int smsSent;
        public int emailSent;
        public int userStatus;
        public int registerError;
        public String phone;
        public int lockedMins;
        public Boolean prefBookNotify = null;
        public Boolean prefGenNotify = null;
        public Boolean prefPromNotify = null;
        public Boolean prefMarketEmail = null;

        /**
         * Merges the reply into the user: null strings and a userID of zero or less keep the
         * stored values. For example, a reply with userID 0 and session "x" changes only the
         * session before update() saves it.
         */
        public void updatewithCurrent() {
            LOG.i("BOOKER", "UPDATING TO RESPONSE: " + registerError + " "
                    + phase + " " + userID + " " + userStatus + " "
                    + lockedMins);

            if (name != null) {
                UserInfo.getInstance().getUser().name = name;
            }
            if (phone != null) {
                UserInfo.getInstance().getUser().phone = phone;
            }
            if (userID > 0) {
                UserInfo.getInstance().getUser().userID = userID;
            }
            if (email != null) {
                UserInfo.getInstance().getUser().email = email;
            }
            if (session != null) {
                UserInfo.getInstance().getUser().session = session;
            }
            if (prefMarketEmail != null){
                UserInfo.getInstance().getUser().setAllowMarketingEmails(prefMarketEmail);
            }
            UserInfo.getInstance().update();
        }

    }

    public RegisterRequest req = new RegisterRequest();
    public RegisterResponse resp = new RegisterResponse();

    public Register() {
        super("Register");
    }

    /**
     * Picks up a userID that RegisterResponse.updatewithCurrent may have stored since req was
     * built.
     */
    public void UpdateRegisterID() {
        req.userID = UserInfo.getInstance().getUser().userID;
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, RegisterResponse.class);
    }

    /**
     * Passes resp as held in this field to JSONString; response() does not assign it.
     */
    public String responseString() {
        return JSONString(resp);
    }
}
