/*
 * Voucher lookup under the verb name vouchers. req is serialised as the request body, and a reply
 * is parsed into a voucherResponse or one of Verb's error objects.
 */
package com.seldalio.verbs;

import com.seldalio.common.Voucher;

import java.util.ArrayList;
import java.util.List;

public class Vouchers extends Verb {

    public class voucherRequest {
        public int userID;
        public String promoCode = null;
    }

    public class voucherResponse {
        public int voucherError;
        /**
         * Starts as an empty list. Because inner response classes are built through their
         * constructor, a reply without vouchers keeps this empty list.
         */
        public List<Voucher> vouchers = new ArrayList<Voucher>();
    }

    public voucherRequest req = new voucherRequest();
    public voucherResponse resp = new voucherResponse();

    public Vouchers() {
        super("vouchers");
    }

    @Override
    public String request() {
        return JSONString(req);
    }

    @Override
    public Object response(String in) {
        return GetObject(in, voucherResponse.class);
    }
}
