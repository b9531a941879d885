/*
 * Builds the hello exchange, which reports device identity and reads back the service's feature
 * settings. HelloRequest's constructor fills verbVersion "1.0" plus the version name and package
 * name from the shared application singleton; id, userID, session and user are left for the
 * caller. request passes req to the inherited JSONString, and response reads the reply through
 * GetObject only as a HelloResponse, so nothing in this class fills herr.
 */
package com.seldalio.verbs;

import com.seldalio.common.AccountUser;
import com.seldalio.common.References;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

import java.util.ArrayList;
import java.util.List;

public class Hello extends Verb {
    public class HelloRequest {
        public String id;
        public int userID;
        public String session;
        public AccountUser user = null;
        public String verbVersion = null;
        public String version = null;
        public String app = null;
        public String device = "AndroidPhone";

        /**
         * Package-private, so only code in this package builds it; the application singleton must
         * be ready when a Hello is created, because req is set in its field declaration.
         */
        HelloRequest() {
            verbVersion = "1.0";
            version = SeldalioSharedApplication.getInstance().versionName();
            app = SeldalioSharedApplication.getInstance().packageName();
        }
    }

    /**
     * Most flags default to false, but jobFeedback and needDestinationCard default to true;
     * session, cardApiKey, bingMapsKey, jwt and addressShortcutVersion start as empty strings, and
     * the lists start empty rather than null.
     */
    public class HelloResponse {
        public int activeJobLimit;

        public int access;

        public boolean cash = false, card = false, account = false;
        public boolean card3d = false;
        public boolean cashQuotation = false, cardQuotation = false, accountQuotation = false;
        public String phone, tandcURL;
        public String privacyURL;
        public String twitterLink, facebookLink, addressShortcutFilename;
        public String offlineMessage;
        public boolean needDestination;
        public List<String> vehicleTypes = new ArrayList<String>();
        public List<String> vehicleImages = new ArrayList<String>();
        public List<Integer> vehicleLuggage = new ArrayList<Integer>();
        public List<Integer> vehiclePassengers = new ArrayList<Integer>();
        public String vehicleImageVersion;
        public List<References> references = new ArrayList<References>();
        public List<String> cancelReason = new ArrayList<String>();
        public boolean ringback = false;
        public boolean textback = false;
        public int advanceTimeLimit = 0;
        public boolean freeVehicles = false;
        public String addressShortcutVersion = "";
        public boolean canCancel = false;
        public boolean canEdit = false;
        public boolean buddy = false;
        public boolean trackme = false;
        public boolean voucher = false;
        public boolean route = false;
        public boolean buddyArriveText, buddyCompleteText;
        public String session = "";
        public String cardApiKey = "";
        public boolean jobFeedback = true;
        public boolean needDestinationCard = true;
        public String bingMapsKey = "";
        public String jwt = "";
        public String cardInfoText;

    }

    /**
     * Holds only an access code, and no method here parses a reply into it.
     */
    public class HelloError {
        public int access;
    }

    public HelloRequest req = new HelloRequest();
    public HelloResponse resp = new HelloResponse();
    public HelloError herr = new HelloError();

    public Hello() {
        super("hello");
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, HelloResponse.class);
    }
}
