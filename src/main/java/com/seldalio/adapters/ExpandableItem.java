/*
 * Holds one group for an expandable list: a header string plus a list of Address children, which
 * getChildItems returns directly, so callers that add to that list change the group itself.
 */
package com.seldalio.adapters;

import com.seldalio.common.Address;

import java.util.ArrayList;
import java.util.List;

public class ExpandableItem {

    public String headerText, premise;
    public List<Address> addressList;
    public String description = "";
    public boolean numbered;

    //whether this item is an address shortcut list
    public boolean isAnAddressShortcutList;

    public ExpandableItem(String headerText) {

        premise = null;
        description = "";
        numbered = false;
        isAnAddressShortcutList = false;

        this.headerText = headerText;
        addressList = new ArrayList<Address>();
    }

    public List<Address> getChildItems() {
        return addressList;
    }
}
