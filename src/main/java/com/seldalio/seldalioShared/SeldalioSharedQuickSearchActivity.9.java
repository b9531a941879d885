package com.seldalio.seldalioShared;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.seldalio.adapters.SeldalioSharedQuickSearchAddressAdapter;
import com.seldalio.adapters.ExpandableItem;
import com.seldalio.common.Address;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.verbs.Hello;
import com.seldalio.verbs.Location;
import com.seldalio.verbs.Verb;
import com.microsoft.maps.OnMapCameraChangedListener;
import com.microsoft.maps.OnMapDragListener;
import com.microsoft.maps.OnMapHoldingListener;

import java.util.ArrayList;
import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedQuickSearchActivity extends FragmentActivity implements View.OnClickListener,
                                                                         MapLocationHelper.LocationChangedListener,
                                                                         SeldalioSharedEditDialog.EditDialogDoneListener,
                                                                         SeldalioSharedEditDialog.EditDialogDoneListener2,
                                                                         ExpandableListView.OnChildClickListener,
                                                                         SeldalioSharedFreeVehicles.IFreeVehiclesListener,
                                                                         AdapterView.OnItemClickListener,
                                                                         OnMapCameraChangedListener,
                                                                         OnMapHoldingListener,
                                                                         OnMapDragListener,
                                                                         EasyPermissions.PermissionCallbacks {
  List<ExpandableItem> addShortcuts;
  ImageView bQuickSearchTakeMeHome;
  SeldalioSharedQuickSearchAddressAdapter exAddListAdapter;
  ExpandableItem exFavItem;
  ExpandableItem exRecentItem;
  ExpandableListView exlvQuickSearchAddSearch;
  ExpandableItem expandableItemNearby;
  List<Address> recentAdd;
  int request_code;
  SearchCountDown searchCountDown;
  boolean searchingAddress = false;
  TextView tvQuickSearchGpsError;
  List<ExpandableItem> exAddList;
  Address firstGPSaddress = null;
  JsonReqRespHandler jsonRefreshJwtReq = null;
  JsonReqRespHandler jsonAddressReqHandler = null;
  RetryableLocationSearchRequest retryableLocationSearchRequest = null;
  RetryableLocateForGpsSearchRequest retryableLocateForGpsSearchRequest = null;
  RetryableLocateForPremiseSearchRequest retryableLocateForPremiseSearchRequest = null;
  RetryableLocateForTextSearchRequest retryableLocateForTextSearchRequest = null;
  boolean canAddFavs;
  int refreshJwtErrCount = 0;
  int gpsSearchErrCount = 0;
  boolean isFavShowing = false;

  private interface RetryableRequest {
    boolean isRetryable();

    void retry();

    void reset();
  }

  private class RefreshJwtListener implements AsyncTaskCompleteListener {
    private String failureMsg = "";
    private RetryableRequest retryableRequest = null;

    public RefreshJwtListener(String failureMsg, RetryableRequest retryableRequest) {
      this.failureMsg = failureMsg;
      this.retryableRequest = retryableRequest;
    }

    @Override
    public void onTaskComplete(String result) {
      LOG.i("Booker", "Hello result : " + result);
      Hello hello = new Hello();
      Object obj_resp = hello.response(result);

      if (obj_resp == null) {
        exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
        tvQuickSearchGpsError.setText(R.string.conn_server_failed);
        tvQuickSearchGpsError.setVisibility(View.VISIBLE);
        this.retryableRequest = null;
      } else if (hello.isOfflineObj(obj_resp)) {
        String offlineMsg = ((Verb.Offline) obj_resp).getOfflineMessage(getString(R.string.system_offline));
        exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
        tvQuickSearchGpsError.setText(offlineMsg);
        tvQuickSearchGpsError.append("\n");
        tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
        tvQuickSearchGpsError.setVisibility(View.VISIBLE);
        this.retryableRequest = null;
      } else if (hello.isErrorObj(obj_resp)) {
        refreshJwtErrCount++;
        if (refreshJwtErrCount >= 3) { // let's throw the towel
          refreshJwtErrCount = 0;
          exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
          tvQuickSearchGpsError.setText(this.failureMsg);
          tvQuickSearchGpsError.append("\n");
          tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
          tvQuickSearchGpsError.setVisibility(View.VISIBLE);
          this.retryableRequest = null;
        } else
        // Retry this same request again ...
        {
          if (jsonRefreshJwtReq != null) {
            jsonRefreshJwtReq.cancel(true);
          }
          refreshJwt(this.retryableRequest);
        }
      } else if (!hello.isErrorObj(obj_resp)) {
        if (jsonRefreshJwtReq != null) {
          jsonRefreshJwtReq.cancel(true);
        }
        Hello.HelloResponse resp = (Hello.HelloResponse) obj_resp;
        SeldalioSharedApplication.getInstance().setJwt(resp.jwt);

        // Now retry the request that failed because of the invalid JWT
        if (this.retryableRequest != null) {
          if (this.retryableRequest.isRetryable()) {
            this.retryableRequest.retry();
          } else {
            exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
            tvQuickSearchGpsError.setText(this.failureMsg);
            tvQuickSearchGpsError.append("\n");
            tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
            tvQuickSearchGpsError.setVisibility(View.VISIBLE);
          }
        }
      }

    }

  }

  private class LocationListener implements AsyncTaskCompleteListener {
    @Override
    public void onTaskComplete(String result) {

      LOG.i("Booker", "Gps search result : " + result);
      Location loc = new Location();
      Object obj_resp = loc.response(result);

      searchingAddress = false;

      exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);

      String nearByName = getString(R.string.nearby);
      expandableItemNearby = new ExpandableItem(nearByName);

      if (obj_resp == null) {
        tvQuickSearchGpsError.setText(R.string.conn_server_failed);
        tvQuickSearchGpsError.setVisibility(View.VISIBLE);
        bQuickSearchTakeMeHome.setVisibility(View.GONE);
      } else if (loc.isOfflineObj(obj_resp)) {
        String offlineMsg = ((Verb.Offline) obj_resp).getOfflineMessage(getString(R.string.system_offline));
        tvQuickSearchGpsError.setText(offlineMsg);
        tvQuickSearchGpsError.append("\n");
        tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
        tvQuickSearchGpsError.setVisibility(View.VISIBLE);
        bQuickSearchTakeMeHome.setVisibility(View.GONE);
      } else if (loc.isErrorCodeObj(obj_resp)) {
        int errCode = ((Verb.ErrorCode) obj_resp).errorCode;
        if (errCode == 403) { // forbidden: refresh the JWT and retry
          refreshJwt(retryableLocationSearchRequest);
        } else {
          tvQuickSearchGpsError.setText(R.string.no_results_found);
          tvQuickSearchGpsError.append("\n");
          tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
          tvQuickSearchGpsError.setVisibility(View.VISIBLE);
          bQuickSearchTakeMeHome.setVisibility(View.GONE);
        }
      } else if (!loc.isErrorObj(obj_resp)) {
        if (retryableLocationSearchRequest != null) {
          retryableLocationSearchRequest.reset();
        }

        loc.resp = (Location.LocationResponse) obj_resp;

        if (loc.resp.count == 0) {
          tvQuickSearchGpsError.setText(R.string.no_results_found);
          tvQuickSearchGpsError.setVisibility(View.VISIBLE);
          bQuickSearchTakeMeHome.setVisibility(View.GONE);

          gpsSearchErrCount++;
          if (gpsSearchErrCount >= 3) { // let's throw the towel
            gpsSearchErrCount = 0;
            tvQuickSearchGpsError.append("\n");
            tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
          } else {
            searchCountDown.cancel();
            resumeLocationHelper();
            searchCountDown.start();
          }

        } else if (loc.resp.count > SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT) {
          tvQuickSearchGpsError.setText(R.string.too_many_results);
          tvQuickSearchGpsError.setVisibility(View.VISIBLE);
          bQuickSearchTakeMeHome.setVisibility(View.GONE);

        } else { // We have at least one result
          tvQuickSearchGpsError.setVisibility(View.GONE);
          if (request_code == 10 || request_code == 20) {
            bQuickSearchTakeMeHome.setVisibility(View.VISIBLE);
          }

          if (loc.resp != null && loc.resp.match != null) {
            for (Address s : loc.resp.match) {
              if (s.isValid())
                expandableItemNearby.addressList.add(new Address(s));
            }
          }

          // Now get the deeper detail from the first address entry if it doesn't already have it
          firstGPSaddress = loc.resp.match.get(0);

          boolean bingMapsKeyAvailable = SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable();
          boolean useBingMapsServer = true, useAPS = true;
          if (bingMapsKeyAvailable == false) {// the server would typically fail due to invalid api_key
            useBingMapsServer = false; // so will not use Bing Server
            useAPS = false;
          } else {
            useBingMapsServer = firstGPSaddress.hasValidLatLon() ? false : true; // If GPS provided latLon, no need to make another server call
            useAPS = firstGPSaddress.hasValidPremise() ? false : true; // If GPS provided Premise, no need to make another server call
          }

          if (useBingMapsServer || useAPS) { // the server doesn't return enough details
            if (jsonAddressReqHandler != null) {
              jsonAddressReqHandler.cancel(true);
            }
            if (bingMapsKeyAvailable) {// server would typically fail due to invalid api_key
              if (retryableLocateForGpsSearchRequest == null) {
                retryableLocateForGpsSearchRequest = new RetryableLocateForGpsSearchRequest();
              }
            } else {
              retryableLocateForGpsSearchRequest = null;
            }
            locateAddressForGpsSearch(firstGPSaddress);
          } else { // server returned enough details
            updateAddressDisplayFromGpsSearch(firstGPSaddress);
          }
        }

        synchronized (exAddList) {
          exAddList = new ArrayList<>();

          if (request_code != 30) {
            exAddList.add(expandableItemNearby);
          }

          if (request_code != 100) {
            if (canAddFavs)
              exAddList.add(exFavItem);
          }

          if (recentAdd != null && recentAdd.size() > 0)
            exAddList.add(exRecentItem);

          if (addShortcuts.size() > 0) {
            exAddList.addAll(addShortcuts);
          }
        }

        exAddListAdapter.setData(exAddList);

        if (isFavShowing) {
          if (canAddFavs)
            showFavs();
        } else if (request_code != 30) {
          expandGroup(0, true);
        }
      }

    }
  }

  private class LocateForTextSearchListener implements AsyncTaskCompleteListener {
    @Override
    public void onTaskComplete(String result) {
      processLocateResults(result, retryableLocateForTextSearchRequest, filledAdd -> updateAddressesFromTextSelection(filledAdd));
    }
  }

  private class LocateForPremiseSearchListener implements AsyncTaskCompleteListener {
    public String notes;
    public boolean setHome;

    public LocateForPremiseSearchListener(String notes, boolean setHome) {
      this.notes = notes;
      this.setHome = setHome;
    }

    @Override
    public void onTaskComplete(String result) {
      processLocateResults(result, retryableLocateForPremiseSearchRequest, filledAdd -> {
        updateAddressesFromPremiseSearch(notes, setHome, filledAdd);
        finishPremiseSearch();
      });
    }
  }

  private class RetryableLocateForPremiseSearchRequest implements RetryableRequest {
    private boolean _isRetryable;
    private Address add;
    private String notes;
    private boolean setHome;

    public RetryableLocateForPremiseSearchRequest(Address add, String notes, boolean setHome) {
      initialise(add, notes, setHome);
      reset();
    }

    public void initialise(Address add, String notes, boolean setHome) {
      this.add = add;
      this.notes = notes;
      this.setHome = setHome;
    }

    public boolean isRetryable() {
      return this._isRetryable;
    }

    public void retry() {
      locateAddressForPremiseSearch(this.add, this.notes, this.setHome);
      this._isRetryable = false;
    }

    public void reset() {
      this._isRetryable = true;
    }
  }

  private class RetryableLocateForGpsSearchRequest implements RetryableRequest {
    private boolean _isRetryable = true;

    public boolean isRetryable() {
      return this._isRetryable;
    }

    public void retry() {
      locateAddressForGpsSearch(firstGPSaddress);
      this._isRetryable = false;
    }

    public void reset() {
      this._isRetryable = true;
    }
  }
}
