package com.seldalio.conf;

import com.seldalio.common.CreditCard;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the user's settings. With 3d secure support the cards list is used; without it the single
 * card field is used. Every card method below checks the mode first.
 */
public class Settings implements Serializable{

    /**
     * Changing this value stops previously serialized Settings from being deserialized.
     */
    public static final long serialVersionUID = 4421010770719522716L;
    
    public String buddyName = null;
    public String buddy_phone = null;
    public List<CreditCard> cards = null;
    public boolean ring_back = false;
    public boolean text_back = false;
    public String def_vehicle_type = "";
    public int def_payment_type = -1;
    public String   acc_name = "";
    public String   acc_user_name = "";
    public String   acc_user_pwd = "";
    public boolean buddyArriveText = false;
    public boolean buddyCompleteText = false;
    public String fcm_registration_token = "";


    // Single card used when 3d secure mode is off; in 3d secure mode the cards list is used.
    @Deprecated
    public CreditCard card = new CreditCard();

    /**
     * The cards list is non-null after construction. Deserialization does not run this
     * constructor, so a stored null list stays null; the null checks below cover that case.
     */
    public Settings(){
        initCards();
    }

    /*
     * Only in 3d secure mode: drops the single legacy card if it has a non 3d secure pan.
     * Returns true if the card was dropped.
     */
    public boolean clearLegacyNon3dSecureCard() {
        // Without 3d secure support nothing is dropped and false is returned.
        if(!SeldalioSharedApplication.getInstance().isCard3dSupported())
            return false;

        boolean retVal = (this.card != null && this.card.hasLegacyNon3dSecurePan());
        if (retVal) {
            this.card = null;
        }

        return retVal;
    }

    /*
     * Returns the default card, or null if there is none.
     */
    public CreditCard getDefaultCard() {
        if(!SeldalioSharedApplication.getInstance().isCard3dSupported())
            return this.card;

        // The catch also covers a null cards list: the loop throws and null is returned.
        try {
            for (CreditCard card : cards) {
                if (card.isDefault)
                    return card;
            }
        } catch (Exception e) {}

        return null;
    }

    public void setDefaultCard(CreditCard card) {
        // Without 3d secure support the given card replaces the single card, so card must be
        // non-null.
        if(!SeldalioSharedApplication.getInstance().isCard3dSupported()) {
            this.card = card;
            this.card.isDefault = true;
            return;
        }

        if(null == cards)
            return;

        // Every card whose pan matches, ignoring case, becomes default and all others are cleared.
        // Several cards with the same pan would all become default. Every pan must be non-null.
        for (CreditCard c: cards)
           c.isDefault = c.pan.equalsIgnoreCase(card.pan);
    }

    public void removeDefaultCard() {
        if(!SeldalioSharedApplication.getInstance().isCard3dSupported()) {
            this.card = null;
            return;
        }
        if(null == cards)
            return;

        CreditCard d = getDefaultCard();
        if (null != d)
            d.isDefault = false;

        // Clearing every flag also covers a list that had more than one default.
        for (CreditCard c: cards)
            c.isDefault = false;
    }

    /**
     * Creates the list only when it is null, and returns the live list rather than a copy.
     */
    public List<CreditCard> initCards() {
        if (null == cards)
            cards = new ArrayList<>();
        return cards;
    }

    /*
     * non3d mode: settings.card.pan == card.pan
     * 3d secure: if one of the cards of the list has same pan as this card.
     */
    public boolean cardExists(CreditCard testCard) {
        boolean retVal = false;
        if(!SeldalioSharedApplication.getInstance().isCard3dSupported())
            return this.card != null && this.card.pan.equalsIgnoreCase(testCard.pan);

        if(cards == null)
            return retVal;

        // The loop does not stop at the first hit; the result is true if any pan matches, ignoring
        // case.
        for (CreditCard c: cards)
            if (c.pan.equalsIgnoreCase(testCard.pan))
                retVal = true;

        return retVal;

    }

    /**
     * Without 3d mode nothing is removed.
     * With 3d mode it removes all cards that do not have a valid token.
     * @return true if any cards were removed.
     */
    public boolean removeLegacyCards() {
        boolean retVal = false;
        if(!SeldalioSharedApplication.getInstance().isCard3dSupported())
            return false;

        // The size is taken before removing so that a change in size tells whether anything was
        // dropped. The cards list must be non-null here.
        int sz = cards.size();
        for (Iterator<CreditCard> iterator = cards.iterator(); iterator.hasNext(); ) {
            CreditCard card = iterator.next();
            // Remove the current element from the iterator and the list.
            if (!card.hasValidToken()) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // cards.remove would raise mid-loop.
                iterator.remove();
            }
        }
        retVal = (sz != cards.size());

        return retVal;
    }

}
