/*
 * Builds and carries the booking call for one job, along with the shape of its reply. The
 * constructor passes the verb name "book" to the base class. BookRequest's constructor preloads
 * the user id, session, app and verbVersion; initReq then copies the job's payment, contact,
 * address and option fields into req. request hands req to the inherited JSONString, and response
 * passes the reply text with BookResponse.class to GetObject and returns the result without
 * assigning resp. initReq has to run before request, or only the constructor's defaults go out.
 */
package com.seldalio.verbs;

import com.seldalio.common.AccountUser;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.job.Job;
import com.seldalio.utils.LOG;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Book extends Verb {

    /**
     * Serializable holder for the booking reply; as an inner class, each instance is tied to an
     * enclosing Book.
     */
    public class BookResponse implements Serializable {

        private static final long serialVersionUID = 2L;
        public int jobID;
        public double price;
        public double surcharge;
        public double basePrice;
        public double voucherValue;
        public int access;
        public int priceAvailable;
        public String authCode;
        public boolean authorised;
        public String review = "";
        public String error;
        public Address pickup = null;
        public Address dropoff = null;
        public List<Address> via = new ArrayList<Address>();
        public String payUrl = "";
        public String payID = "";
        public String guruLink = null;
        public String guruText = null;
        public String jwtQuote = "";
        public double preAuthLimit = 0;
    }

    /**
     * Name/value pair sent for each account reference; initReq fills name from
     * References.reference and value from refValue.
     */
    private class BookRefs {
        public String name;
        public String value;
    }

    /**
     * Outgoing booking payload; replaces and voucherID stay null unless initReq finds a positive
     * replacement id or a non-null voucher.
     */
    public class BookRequest implements Serializable {
        private static final long serialVersionUID = 1L;
        public String device;
        public String session;
        public String id;
        public String pushID;
        public boolean book;
        public Integer replaces = null;
        public String uuid;
        public String payment;
        public String buddy = null;
        public Integer voucherID = null;
        public AccountUser user = new AccountUser();
        public CreditCard card = new CreditCard();
        public String name;
        public String email;
        public String phone;
        public List<BookRefs> references = new ArrayList<BookRefs>();
        public Address pickup = new Address();
        public Address dropoff = new Address();
        public List<Address> via = new ArrayList<Address>();
        public String vehicleType;
        public String time;
        public String localTime;
        public boolean ringback;
        public boolean textback;
        public String notes;
        public String version = null;
        public String verbVersion = null;
        public int userID;
        public String returnUrl = null;
        public boolean buddyArriveText, buddyCompleteText;
        public String jwtQuote = "";

        /**
         * Field initializers, including the empty jwtQuote, run before this body, so assigning app
         * here holds even though app is declared after the constructor. verbVersion is "6.0" only
         * when a map key is available and 3D card support is on; every other combination gives
         * "1.0".
         */
        public BookRequest() {
            userID = UserInfo.getInstance().getUser().userID;
            session = UserInfo.getInstance().getUser().session;
            app = SeldalioSharedApplication.getInstance().packageName();
            if (SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable()) {
                verbVersion = SeldalioSharedApplication.getInstance().isCard3dSupported() ? "6.0" : "1.0";
            } else {
                verbVersion = "1.0";
            }
            jwtQuote = "";
        }

        public String app;
    }

    public BookRequest req = new BookRequest();
    public BookResponse resp = new BookResponse();

    public Book() {
        super("book");
    }

    /**
     * Copies one job into req; book false leaves jwtQuote at its prior value and replaces unset.
     * The payment type decides what survives: user and references are nulled unless the job pays
     * by account, and card is nulled unless it pays by card.
     */
    public void initReq(Job job, boolean book) {
        boolean passAddressWithPremises;
        req.device = "AndroidPhone";
        req.id = job.deviceid;
        req.book = book;
        req.uuid = job.jobuuid;
        req.payment = job.paymentTypeStr;
        // The push token comes from the stored settings and is logged under the BOOKER tag.
        req.pushID = DefaultSettings.getInstance().getSettings().fcm_registration_token;
        LOG.i("BOOKER", "PUSHID = " + req.pushID);
        // payment type 2: account
        if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT && job.user.isValid()) {
            // Account details go out only for account payment with a valid user; each job
            // reference becomes a BookRefs entry appended to req.references.
            req.user = job.user;
            for (References ref : job.references) {
                BookRefs refer = new BookRefs();
                refer.name = ref.reference;
                refer.value = ref.refValue;
                req.references.add(refer);
            }
        } else {
            // In any other case neither user nor references are sent.
            req.user = null;
            req.references = null;
        }
        // payment type 1: card
        if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {
            // With card payment but no job.card, req.card keeps its current value, initially the
            // empty CreditCard from the field initializer.
            if (job.card != null) {
                req.card = new CreditCard(job.card);
                // 3D Support
                if (SeldalioSharedApplication.getInstance().isCard3dSupported()) {
                    job.card.updateToken();
                    req.card.pan = req.card.getPan();
                    if (job.card.token == null || job.card.token.length() == 0) {
                        req.card = null;
                    }
                }
            }
        } else {
            req.card = null;
        }
        req.version = "1.0";
        req.name = job.name;
        req.email = job.email;
        req.phone = job.phone;

        // Always true here; it is passed as the second Address constructor argument for pickup and
        // dropoff, while vias use the one-argument copy.
        passAddressWithPremises = true;

        req.pickup = new Address(job.pickup, passAddressWithPremises);
        parseAddWithPremise(req.pickup);
        // An invalid dropoff leaves req.dropoff as the empty Address from the field initializer.
        if (job.dropoff.isValid()) {
            req.dropoff = new Address(job.dropoff, passAddressWithPremises);
            parseAddWithPremise(req.dropoff);
        }
        // Vias are rebuilt into a new list only when job.vias is non-null and has entries;
        // otherwise req.via keeps its initial empty list.
        if (job.vias != null) {
            int numVias = job.vias.getCount();
            if (numVias > 0) {
                req.via = new ArrayList<Address>();
                for (int i = 0; i < numVias; i++) {
                    Address via = new Address(job.vias.getAddress(i));
                    parseAddWithPremise(via);
                    req.via.add(via);
                }
            }
        }
        req.vehicleType = job.vehicleType;
        req.localTime = job.pickuptime;
        req.ringback = job.ringback;
        req.textback = job.textback;
        req.notes = job.notes;
        req.buddy = job.buddy;
        req.buddyArriveText = job.buddyArriveText;
        req.buddyCompleteText = job.buddyCompleteText;
        if (job.voucherID != null) {// null default.
            req.voucherID = job.voucherID;
        }
        if (book)// set for booking.
        {
            req.jwtQuote = job.jwtQuote;
        }
        // A replacement id is sent only when booking and positive; for example replaces 0 leaves
        // req.replaces null, while 42 with book true sends 42.
        if (book && job.replaces > 0)
        {
            req.replaces = job.replaces;
        }
        // The session is read again from the current user, picking up any change since the
        // constructor ran.
        req.session = UserInfo.getInstance().getUser().session;
    }

    /**
     * Prefixes the premise and a space to address unless toStringNoPremise already starts with
     * that prefix; a null address or a null or empty premise is left alone. For example, with
     * premise "Flat 2" and toStringNoPremise not beginning "Flat 2 ", an address of "Main Road"
     * becomes "Flat 2 Main Road".
     */
    private void parseAddWithPremise(Address addWithPremis) {
        if (addWithPremis != null && addWithPremis.premise != null && addWithPremis.premise.length() > 0) {
            if (!addWithPremis.toStringNoPremise().startsWith(addWithPremis.premise + " ")) {
                addWithPremis.address = addWithPremis.premise + " " + addWithPremis.address;
            }
        }
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, BookResponse.class);
    }
}
