package com.seldalio.seldalioShared;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.seldalio.adapters.SeldalioSharedQuickSearchAddressAdapter;
import com.seldalio.adapters.ExpandableItem;
import com.seldalio.common.AccountUser;
import com.seldalio.common.Address;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.verbs.AddLookupResults;
import com.seldalio.verbs.Hello;
import com.seldalio.verbs.Locate;
import com.seldalio.verbs.Match;
import com.seldalio.verbs.Search;
import com.seldalio.verbs.Verb;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.maps.Geopoint;
import com.microsoft.maps.OnMapCameraChangedListener;
import com.microsoft.maps.OnMapDragListener;
import com.microsoft.maps.OnMapHoldingListener;

import java.util.ArrayList;
import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedQuickSearchActivity extends FragmentActivity
        implements View.OnClickListener, MapLocationHelper.LocationChangedListener,
        SeldalioSharedEditDialog.EditDialogDoneListener, SeldalioSharedEditDialog.EditDialogDoneListener2,  ExpandableListView.OnChildClickListener,
        SeldalioSharedFreeVehicles.IFreeVehiclesListener, AdapterView.OnItemClickListener, OnMapCameraChangedListener,
        OnMapHoldingListener, OnMapDragListener, EasyPermissions.PermissionCallbacks {
    EditText editQuickSearchAddLookupPremise;
    EditText editQuickSearchAddressLookupText;
    ProgressBar pbQuickSearchAddLookupProgress;
    TextView tvQuickSearchAddError;
    TextView tvQuickSearchGpsError;
    ImageView imageViewQuickSearchAddCancel;
    ImageView bQuickSearchTakeMeHome;
    SeldalioSharedQuickSearchAddressAdapter exAddListAdapter;
    List<ExpandableItem> exAddList;
    List<ExpandableItem> addShortcuts;

    List<Address> recentAdd;
    ExpandableItem expandableItemNearby, exFavItem, exRecentItem;
    ExpandableListView exlvQuickSearchAddSearch;
    int selectionMode;
    int request_code;
    boolean inputting;
    Address[] addresses;
    boolean canAddFavs;
    boolean mapUpdateAfterSearch;
    int bestPrecisionSofar;
    int addSearchErrCount, gpsSearchErrCount;
    Geopoint currentMapCenter = null;
    SearchCountDown searchCountDown;
    Boolean inProgress;

    JsonReqRespHandler jsonTextSearchReq;
    JsonReqRespHandler jsonGpsSearchReq, jsonRefreshJwtReq; // use this for the GPS Search
    RetryableMatchSearchRequest retryableMatchSearchRequest;

    private interface RetryableRequest {
        boolean isRetryable();
        void retry();
        void reset();
    }

    private interface UpdateAddressDisplayFromTextSearch { // becomes the callback for locate so that additional processing can be passed into it
        void updateDisplay(Address address);
    }

    private class RetryableMatchSearchRequest implements RetryableRequest {
        private String searchCriteria;
        private boolean _isRetryable;

        public RetryableMatchSearchRequest(String searchCriteria) {
            initialise(searchCriteria);
            reset();
        }

        public void initialise(String searchCriteria) {
            this.searchCriteria = searchCriteria;
        }

        @Override
        public boolean isRetryable() {
            return _isRetryable;
        }

        @Override
        public void retry() {
            sendMatchRequest(this.searchCriteria);
            _isRetryable = false;
        }

        @Override
        public void reset() {
            _isRetryable = true;
        }
    }

    private class LocateForTextSearchListener implements AsyncTaskCompleteListener {
        public void onTaskComplete(String result) {
            processLocateResults(result, retryableLocateForTextSearchRequest, (address) -> updateAddressesFromTextSelection(address));
        }
    }

    private class LocateForPremiseSearchListener implements AsyncTaskCompleteListener {
        public String notes;
        public boolean setHome;
        public LocateForPremiseSearchListener(String notes, boolean setHome) {
            this.notes = notes;
            this.setHome = setHome;
        }
        public void onTaskComplete(String result) {
            processLocateResults(result, retryableLocateForPremiseSearchRequest, (address) -> {
                updateAddressesFromPremiseSearch(notes, setHome, address);
                finishPremiseSearch();
            });
        }
    }

    private class AddMatchListener implements AsyncTaskCompleteListener {
        public void onTaskComplete(String result) {
            synchronized (inProgress) {
                inProgress = false;
            }
            try {
                Match matchVerb = new Match();
                LOG.i("Booker", "Match Results :" + result);
                processAddLookupResults(matchVerb, result, retryableMatchSearchRequest);
            } catch(Exception ex) {
                LOG.i("BOOKER", "AddLookupListener onTaskComplete =" + ex.getMessage());
            }
        }
    }

    private float getAZoomLevelFromBestPrecision() {
        return (bestPrecisionSofar > 50 && bestPrecisionSofar <= 20) ? 19.0f : 17.0f;
    }

    // removes the premise from the start of the address text
    private void splitAddressPremise(Address address) {
        if (address != null && address.premise != null && address.premise.length() > 0
                && address.toString().startsWith(address.premise)) {
            address.address = address.address.replace(address.premise, "").trim();
        }
    }

    public boolean isJobLimitReached() {
        return JobBookings.getInstance().isActiveJobLimitReached() && SeldalioSharedApplication.getInstance().isSynched();
    }

    private void updateAddressPremise() {
        String premise = editQuickSearchAddLookupPremise.getText().toString().trim();
        if (addresses != null) {
            Address address = addresses[selectionMode];
        }
        if (editQuickSearchAddressLookupText.getText().toString().trim().length() > 0) {
            searchAndUpdateResults();
        }
    }

    protected void searchAndUpdateResults() {
        String addressText = editQuickSearchAddressLookupText.getText().toString().trim();
        String premise = editQuickSearchAddLookupPremise.getText().toString().trim();
        String searchCriteria = (premise.length() > 0 ? premise + " " : "") + addressText;
        Address address = addresses != null ? addresses[selectionMode] : null;
        int length = searchCriteria.length();

        if (length <= 2) {
            if (imageViewQuickSearchAddCancel != null) {
                imageViewQuickSearchAddCancel.setVisibility(View.VISIBLE);
            }
            tvQuickSearchAddError.setVisibility(View.GONE);
            exAddList = new ArrayList<ExpandableItem>();
            if (length == 0 && expandableItemNearby != null) {
                exAddList.add(expandableItemNearby);
            }
            if (request_code != 100 && canAddFavs)
                exAddList.add(exFavItem);
            if (recentAdd != null && recentAdd.size() > 0 ) {
                exAddList.add(exRecentItem);
            }
            if (addShortcuts.size() > 0)
                exAddList.addAll(addShortcuts);
            exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);
            exAddListAdapter.setData(exAddList);
            collapseAllListGroupExclude(getString(R.string.nearby));
        } else {
            if (address != null && (address.toString().equals(searchCriteria) || addressText.length() == 0)) {
                return;
            }
            if (inProgress && jsonTextSearchReq != null) {
                jsonTextSearchReq.cancel(true);
            }
            if (SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable()) {
                if (retryableMatchSearchRequest == null) {
                    retryableMatchSearchRequest = new RetryableMatchSearchRequest(searchCriteria);
                } else {
                    retryableMatchSearchRequest.initialise(searchCriteria);
                }
                sendMatchRequest(searchCriteria);
            } else {
                jsonTextSearchReq = new JsonReqRespHandler(new AddLookupListener());
                LOG.i("BOOKER", "Searching add for string *** : " + searchCriteria);
                Search search = new Search();
                search.req.address = searchCriteria;
                search.req.matchlimit = SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT;
                if (currentMapCenter != null) {
                    search.req.latitude = currentMapCenter.getPosition().getLatitude();
                    search.req.longitude = currentMapCenter.getPosition().getLongitude();
                }
                synchronized (inProgress) {
                    jsonTextSearchReq.sendJSON(this, search, false, null, true);
                    inProgress = true;
                }
            }
        }
    }

    private void sendMatchRequest(String searchCriteria) {
        jsonTextSearchReq = new JsonReqRespHandler(new AddMatchListener());

        LOG.i("BOOKER", "Searching add for string *** : " + searchCriteria);
        Match match = new Match();
        match.req.match = searchCriteria;
        match.req.max = SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT;

        if (currentMapCenter != null) {
            match.req.latitude = currentMapCenter.getPosition().getLatitude();
            match.req.longitude = currentMapCenter.getPosition().getLongitude();
        }

        synchronized (inProgress) {
            jsonTextSearchReq.setAuthBearerJwt(SeldalioSharedApplication.getInstance().jwt());
            jsonTextSearchReq.sendJSON(this, match, false, null, false);
            inProgress = true;
        }
    }

    private class AddLookupListener implements AsyncTaskCompleteListener {
        public void onTaskComplete(String result) {
            synchronized (inProgress) {
                inProgress = false;
            }
            try {
                Search searchVerb = new Search();
                LOG.i("Booker", "Search Results :" + result);
                processAddLookupResults(searchVerb, result, null);
            } catch(Exception ex) {
                LOG.i("BOOKER", "AddLookupListener onTaskComplete =" + ex.getMessage());
            }
        }
    }

    private void processAddLookupResults(Verb verb, String result, RetryableRequest retryableRequest) {
        pbQuickSearchAddLookupProgress.setVisibility(View.INVISIBLE);

        exAddList = new ArrayList<ExpandableItem>();
        ExpandableItem exSearchItem2 = new ExpandableItem(getString(R.string.search_results));
        tvQuickSearchAddError.setVisibility(View.GONE);

        Object respObj = verb.response(result);

        if (respObj == null) {
            exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
            tvQuickSearchAddError.setText(R.string.conn_server_failed);
            tvQuickSearchAddError.setVisibility(View.VISIBLE);
        } else if (verb.isOfflineObj(respObj)) {
            Verb.Offline offline = (Verb.Offline) respObj;
            String offlineMessage = offline.getOfflineMessage(getString(R.string.system_offline));
            exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
            tvQuickSearchAddError.setText(offlineMessage);
            tvQuickSearchAddError.append("\n");
            tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
            tvQuickSearchAddError.setVisibility(View.VISIBLE);
        } else if (verb.isErrorCodeObj(respObj)) {
            Verb.ErrorCode errorCode = (Verb.ErrorCode) respObj;
            if (errorCode.errorCode == 403) { // we need to refresh the JWT
                refreshJwt(retryableRequest);
            } else {
                exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
                tvQuickSearchAddError.setText(R.string.no_results_found);
                tvQuickSearchAddError.append("\n");
                tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                tvQuickSearchAddError.setVisibility(View.VISIBLE);
            }
        } else if (!verb.isErrorObj(respObj)) {
            if (retryableRequest != null) {
                retryableRequest.reset();
            }
            AddLookupResults results = (AddLookupResults) respObj;
            if (results.getCount() == 0) {
                try { exSearchItem2.addressList = results.getMatch(); } catch(Exception ex) {}
                exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
                tvQuickSearchAddError.setText(R.string.no_results_found);
                tvQuickSearchAddError.setVisibility(View.VISIBLE);
                Analytics.trackEvent(getString(R.string.aca_address_search_zero_results));
                if (++addSearchErrCount >= 3) {
                    addSearchErrCount = 0;
                    tvQuickSearchAddError.append("\n");
                    tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                }
            } else if (results.getCount() > SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT) {
                exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
                tvQuickSearchAddError.setText(R.string.too_many_results);
                tvQuickSearchAddError.setVisibility(View.VISIBLE);
                if (++addSearchErrCount >= 3) {
                    addSearchErrCount = 0;
                    tvQuickSearchAddError.append("\n");
                    tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                }
            } else {
                tvQuickSearchAddError.setVisibility(View.GONE);
                exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);
                if (results.getMatch() != null)
                    exSearchItem2.addressList = results.getMatch();
                Analytics.trackEvent(getString(R.string.aca_address_search));
            }
        }
        exAddList.add(exSearchItem2);
        if (request_code != 100 && canAddFavs)
            exAddList.add(exFavItem);
        if (recentAdd != null && recentAdd.size() > 0 ) {
            exAddList.add(exRecentItem);
        }

        if (addShortcuts.size() > 0)
            exAddList.addAll(addShortcuts);

        exAddListAdapter.setData(exAddList);
        collapseAllListGroupExclude(getString(R.string.search_results), true);
    }

    private void locateAddressForGpsSearch(Address resp) {
        jsonGpsSearchReq = new JsonReqRespHandler(new LocateForGpsSearchListener());
        Locate locate = new Locate();
        locate.req.address = resp.address;
        locate.req.postcode = resp.postcode;
        jsonGpsSearchReq.setAuthBearerJwt(SeldalioSharedApplication.getInstance().jwt());
        jsonGpsSearchReq.sendJSON(this, locate, false, null, false);
    }

    private void locateAddressForTextSearch(Address resp) {
        jsonTextSearchReq = new JsonReqRespHandler(new LocateForTextSearchListener());
        Locate locate = new Locate();
        locate.req.address = resp.address;
        locate.req.postcode = resp.postcode;
        jsonTextSearchReq.setAuthBearerJwt(SeldalioSharedApplication.getInstance().jwt());
        jsonTextSearchReq.sendJSON(this, locate, true, getString(R.string.please_wait_message), false);
    }

    private void locateAddressForPremiseSearch(Address resp, String notes, boolean setHome) {
        jsonTextSearchReq = new JsonReqRespHandler(new LocateForPremiseSearchListener(notes, setHome));
        Locate locate = new Locate();
        locate.req.address = resp.address;
        locate.req.postcode = resp.postcode;
        jsonTextSearchReq.setAuthBearerJwt(SeldalioSharedApplication.getInstance().jwt());
        jsonTextSearchReq.sendJSON(this, locate, true, getString(R.string.please_wait_message), false);
    }

    public void refreshJwt(RetryableRequest retryableRequest) {
        jsonRefreshJwtReq = new JsonReqRespHandler(new RefreshJwtListener(getString(R.string.no_results_found), retryableRequest));
        Hello hello = new Hello();
        Settings settings = DefaultSettings.getInstance().getSettings();
        if (settings.def_payment_type == 2) {
            hello.req.user = new AccountUser();
            hello.req.user.account = settings.acc_name;
            hello.req.user.username = settings.acc_user_name;
            hello.req.user.password = settings.acc_user_pwd;
        }
        User user = UserInfo.getInstance().getUser();
        hello.req.userID = user.userID;

        if (user.session != null && user.session.length() > 0) {
            hello.req.session = user.session;
        }
        hello.req.id = SeldalioSharedApplication.getInstance().getDeviceId_2();
        jsonRefreshJwtReq.sendJSON(this, hello, true, getString(R.string.please_wait_message), true);
    }

    private void updateAddressDisplayFromGpsSearch(Address addressFromGps) {
        if (!inputting) {
            if (!mapUpdateAfterSearch) {
                updateAddresses(addressFromGps, true);
            }
            mapUpdateAfterSearch = false; // reinitialise by allowing a subsequent call to update
        }
    }

    private void processLocateResults(String result, RetryableRequest retryableRequest, UpdateAddressDisplayFromTextSearch updateAddressDisplayFromTextSearch ) {
        LOG.i("Booker", "Locate result : " + result);
        Locate locateVerb = new Locate();
        Object respObject = locateVerb.response(result);

        if (respObject == null) {
            tvQuickSearchGpsError.setText(R.string.conn_server_failed);
            tvQuickSearchGpsError.setVisibility(View.VISIBLE);
        } else if (locateVerb.isOfflineObj(respObject)) {
            Verb.Offline offline = (Verb.Offline) respObject;
            String offlineMessage = offline.getOfflineMessage(getString(R.string.system_offline));
            tvQuickSearchGpsError.setText(offlineMessage);
            tvQuickSearchGpsError.append("\n");
            tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
            tvQuickSearchGpsError.setVisibility(View.VISIBLE);
        } else if (locateVerb.isErrorCodeObj(respObject)) {
            Verb.ErrorCode errorCode = (Verb.ErrorCode) respObject;
            if (errorCode.errorCode == 403) {
                refreshJwt(retryableRequest);
            } else {
                tvQuickSearchGpsError.setText(R.string.no_results_found);
                tvQuickSearchGpsError.append("\n");
                tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                tvQuickSearchGpsError.setVisibility(View.VISIBLE);
                bQuickSearchTakeMeHome.setVisibility(View.GONE);
            }
        }else if (!locateVerb.isErrorObj(respObject)) { /* no more errors encountered */
            if (retryableRequest != null) {
                retryableRequest.reset();
            }
            locateVerb.resp = (Locate.LocateResponse) respObject;
            if (locateVerb.resp.count == 0) {
                tvQuickSearchGpsError.setText(R.string.no_results_found);
                tvQuickSearchGpsError.setVisibility(View.VISIBLE);

                if (++gpsSearchErrCount >= 3) {
                    gpsSearchErrCount = 0;
                    tvQuickSearchGpsError.append("\n");
                    tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                } else { // keep searching
                    searchCountDown.cancel();
                    resumeLocationHelper();
                    searchCountDown.start();
                }
            } else { // we have responses
                if (locateVerb.resp == null || locateVerb.resp.results == null) {
                    return;
                }
                if (jsonTextSearchReq != null) {
                    jsonTextSearchReq.cancel(true);
                }
                updateAddressDisplayFromTextSearch.updateDisplay(locateVerb.resp.results.get(0));
            }
        }
    }

}
