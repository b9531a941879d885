package com.seldalio.seldalioShared;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.seldalio.adapters.SeldalioSharedAddressListAdapter;
import com.seldalio.common.Address;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Search;
import com.seldalio.verbs.Verb;
import com.google.gson.Gson;

import java.util.List;

/**
 * Searches addresses as the user types. A chosen address goes back as JSON under "SEL_ADDRESS"
 * with RESULT_FIRST_USER. The back button returns RESULT_CANCELED.
 */
public class SeldalioSharedAddLookupActivity extends
		FragmentActivity implements View.OnClickListener,
		AsyncTaskCompleteListener, AdapterView.OnItemClickListener,
		SeldalioSharedEditDialog.EditDialogDoneListener {
	
	EditText editAddSearchText;
	SeldalioSharedSaveCancelView viewSaveCancelTextSearch;
	TextView tvAddLookupError;
	ListView lvAddSearchResults;
	SeldalioSharedAddressListAdapter addListAdapter;
	ProgressBar pbAddLookup;
	
	TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit starts a new search, and searchAndUpdateResults cancels the one still
			// pending.
			searchAndUpdateResults();
		}
	};
	boolean inProgress = false;
	List<Address> addList = null;
	boolean favAddressSearch = false;
	Address selAddress = null;		// the result waiting for its house number
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addlookup);
		//Setup the title view
		viewSaveCancelTextSearch = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelViewAddLookup);
		viewSaveCancelTextSearch.SetSubTitle(getString(R.string.address_lookup));
		viewSaveCancelTextSearch.SetClickListener(this);
		//Setup the edit field for search
		editAddSearchText = (EditText)findViewById(R.id.editAddLookupText);
		editAddSearchText.addTextChangedListener(searchTextWatcher);
		editAddSearchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editAddSearchText.requestFocus();
		tvAddLookupError = (TextView)findViewById(R.id.textViewAddLookupError);
		pbAddLookup = (ProgressBar)findViewById(R.id.progressBarAddLookup);
		//Color the progress bar red
		pbAddLookup.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		//Setup the address list view and adapters
		addListAdapter = new SeldalioSharedAddressListAdapter(this);
		lvAddSearchResults = (ListView)findViewById(R.id.listViewAddLookupResults);
		lvAddSearchResults.setAdapter(addListAdapter); 
		lvAddSearchResults.setOnItemClickListener(this);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Only the presence of the key is checked, not its value.
			if (bundle.containsKey("FAV_ADD_SEARCH")) {
				favAddressSearch = true;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.imageButtonBack) {
			setResult(Activity.RESULT_CANCELED,null);
			finish();
		}
	}

	//This function is used to get the house number from the user
	//if not supplied in the search address.
	@Override
	public void OnEditDialogDone(int button, String houseNo,String notesText,int fieldId, int groupId) {
		// selAddress was set in onItemClick just before the dialog was shown, so it is the clicked
		// result.
		Address add = selAddress;
		if(houseNo != null && houseNo.length() > 0) {
			// For example "12" and "High Street" give "12 High Street". This changes the list
			// entry itself. An empty house number returns the address unchanged.
			add.address = houseNo + " " + add.address;
		}
		finishAndReturnAddress(add);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if(addList != null) {
			//Dialog to popup for housenumber if the search address results
			//didn't contain any numbers at the beginning.
			String title = getString(R.string.add_house_number);
			//Check if the address already starts with a house number; if yes then don't
			//show the edit dialog
			Address addEntry = addList.get(pos);
			//Return the address selected to the caller of activity
			if(addEntry.address.matches("^\\d+.*")) {
				finishAndReturnAddress(addEntry);
			}
			else {
				selAddress = addEntry;
				SeldalioSharedEditDialog dialog = new SeldalioSharedEditDialog(this,title,null,pos);
				dialog.setClickListener(this);
				dialog.show();
			}
		}
	}

	@Override
	public void onTaskComplete(String json) {
		// Cleared first so a later keystroke does not try to cancel a finished request.
		inProgress = false;
		//Stop progress bar
		pbAddLookup.setVisibility(View.INVISIBLE);
		
		LOG.i("Booker", "Search Results :" + json);
		
		Search search = new Search();
		Object respObj = search.response(json);
		//Put the text if any error
		addList = null;
		if(respObj == null) {
			//Can't contact seldalio server
			lvAddSearchResults.setVisibility(View.INVISIBLE);
			tvAddLookupError.setText(R.string.conn_server_failed);
			tvAddLookupError.setVisibility(View.VISIBLE);
		}
		else if(!search.isErrorObj(respObj) && !search.isOfflineObj(respObj) && !search.isErrorCodeObj(respObj)) {
			search.resp = (Search.SearchResponse)respObj;
			// A count of zero and a count above the match limit both hide the list. Only 1 up to
			// the limit shows results.
			if(search.resp.count == 0) {
				lvAddSearchResults.setVisibility(View.INVISIBLE);
				tvAddLookupError.setText(R.string.no_results_found);
				tvAddLookupError.setVisibility(View.VISIBLE);
			}
			else if(search.resp.count > SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT){
				lvAddSearchResults.setVisibility(View.INVISIBLE);
				tvAddLookupError.setText(R.string.too_many_results);
				tvAddLookupError.setVisibility(View.VISIBLE);
			}
			else {
				tvAddLookupError.setVisibility(View.GONE);
				lvAddSearchResults.setVisibility(View.VISIBLE);
				addList = search.resp.match;
			}
		}
		else {
			//The server's error or offline message
			lvAddSearchResults.setVisibility(View.INVISIBLE);
			if(search.isOfflineObj(respObj))
				tvAddLookupError.setText(((Verb.Offline)respObj).getOfflineMessage(getString(R.string.system_offline)));
			else
				tvAddLookupError.setText(search.isErrorObj(respObj) ? ((Verb.Error)respObj).error : getString(R.string.no_results_found));
			tvAddLookupError.setVisibility(View.VISIBLE);
		}
		// This runs on every branch, so a failed search also clears the old results.
		addListAdapter.setData(addList);
	}
	
	//Create gson object and generate json for the address selected
	private void finishAndReturnAddress(Address address) {
		Gson gson = new Gson();
		String json = gson.toJson(address);
		Intent returnIntent = new Intent();
		returnIntent.putExtra("SEL_ADDRESS",json);
		setResult(Activity.RESULT_FIRST_USER,returnIntent);
		LOG.i("Booker", "Selected Address: " + address.address);
		finish();
	}

	JsonReqRespHandler jsonReq = null;
	private void searchAndUpdateResults() {
		String search_str = editAddSearchText.getText().toString().trim();
		//Search only if more than two characters are typed
		if(search_str.length() <= 2) {
			//drop the pending search: its results are for the longer text
			if(inProgress && jsonReq != null) {
				jsonReq.cancel(true);
			}
			inProgress = false;
			pbAddLookup.setVisibility(View.INVISIBLE);
			tvAddLookupError.setVisibility(View.GONE);
			addListAdapter.setData(null);
		}
		else {
			//cancel the pending search if any
			if(inProgress && jsonReq != null) {
				jsonReq.cancel(true);
			}
			// A new handler for each search, so cancel only reaches the latest request.
			jsonReq = new JsonReqRespHandler(this);
			LOG.i("Booker", "Searching add : " + search_str);
			
			Search obj_out = new Search();
			obj_out.req.address = search_str;
			obj_out.req.matchlimit = SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT;

			jsonReq.sendJSON(this, obj_out, false,null,true);
			// Marks the request pending so the next keystroke can cancel it.
			inProgress = true;
			pbAddLookup.setVisibility(View.VISIBLE);
		}
	}
}
