/*
 * Read view of an address lookup reply, giving a result count and its matching addresses.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;

import java.util.List;

public interface AddLookupResults {

    int getCount();

    List<Address> getMatch();
}
