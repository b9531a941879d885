/*
 * Sends a JSON verb request over HTTP and reports the response to an AsyncTaskCompleteListener.
 * sendJSON builds the endpoint URL from the server_url string resource. It can show a progress
 * dialog, then passes the request body to execute from HttpCommunication. onPostExecute later
 * closes the dialog and forwards the result string to the callback. The context, dialog and bearer
 * token are kept in instance fields, so setAuthBearerJwt must be called before sendJSON for the
 * token to be sent.
 */
package com.seldalio.communication;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedProgressDialogFragment;
import com.seldalio.seldalioShared.R;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Verb;
import com.seldalio.verbs.Wrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonReqRespHandler extends HttpCommunication 
{
	/**
	 * Holds the dialog only when sendJSON was asked to show one; otherwise it stays null, which
	 * cancelProgressDlg checks.
	 */
	SeldalioSharedProgressDialogFragment pdf = null;
	Context _context = null;
	private final AsyncTaskCompleteListener callback;
	private final boolean isSecure;
	private String authBearerJwt = null;

	/**
	 * Uses no password hashing and does not upgrade the URL to https.
	 */
	public JsonReqRespHandler(AsyncTaskCompleteListener callback) {
	    this(callback, false, false);
	}

	public JsonReqRespHandler(AsyncTaskCompleteListener callback, boolean hashPwd, boolean isSecure) {
		super(hashPwd);
		this.callback = callback;
		this.isSecure = isSecure;
	}

	public void sendJSON(Context context, Verb verb, boolean showProgDlg, String message, boolean isAddressVerb)
	{
		if(context == null) LOG.i("BOOKER", "CONTEXT INVALID");

		_context = context;
		Wrapper request = new Wrapper(verb);
		String url = context.getString(R.string.server_url);
		// Non-address verbs go to a host-only base URL: the scheme, port and path of server_url
		// are dropped and http is forced, before the secure flag may upgrade it.
		if (!isAddressVerb) url = toAddressSeachWSUrl(url);		// convert to address search 
		String urlEnd = isAddressVerb ? SeldalioDefs.SMART_SERVER_ISAPI_DLL : SeldalioDefs.ADDRESS_SEARCH_WEB_SERVICE;
		
		LOG.i("BOOKER", "url: " + url);
		// Only a leading http: is rewritten, so a URL that already starts with https is left as it
		// is.
		if(this.isSecure)
			url = url.replaceFirst("^http:", "https:");
		if(!url.endsWith("/"))
			url = url + "/";
		// The result is base, one slash, endpoint, a question mark and then the verb name.
		url += urlEnd + "?";
		url = url + request.verbName();
		
		Log.i("Print****", ""+url);
		setUrl(url);

		if(showProgDlg)  {
			try {
				if(message == null || message.length() == 0)
					message = context.getString(R.string.please_wait_message);
				pdf = SeldalioSharedProgressDialogFragment.instance(message);
				pdf.show(((FragmentActivity)context).getSupportFragmentManager(), null);
			}
			catch (Exception e){
				// Dismisses only while the fragment manager can still commit, since dismissing a
				// dialog fragment after its state is saved throws.
				if (pdf != null && pdf.getActivity() != null && !pdf.getActivity().getSupportFragmentManager().isStateSaved()) {
					pdf.dismiss();
				}
			}
		}
		String send = isAddressVerb ? request.request() : request.requestData();
		
		LOG.i("Booker" , "Wrapper request = " + send + "\n URL = " + url);

		// Address verbs send the body alone; other verbs also pass the bearer token, which is null
		// unless set beforehand.
		if(isAddressVerb) execute(new String[]{ send });
		else execute(new String[]{ send, authBearerJwt });
	}
	
	/**
	 * Group 2 of URL_EXTRACTOR is the host, so from a scheme, host, port and path only the host
	 * survives.
	 */
	private String toAddressSeachWSUrl(String url) {
		Pattern urlExtractor = Pattern.compile(SeldalioDefs.URL_EXTRACTOR);
		Matcher m = urlExtractor.matcher(url);
		m.find();
		return String.format("http://%s/", m.group(2));
	}

	/**
	 * Always shows the progress dialog and uses the address-verb endpoint and body.
	 */
	public void sendJSON(Context context, Verb verb, String message)
	{
		sendJSON(context, verb, true, message, true);
	}
	
	@Override
	protected void onPostExecute(String result) 
	{
		super.onPostExecute(result);
		
		// Closes the dialog before handing the result on; any dismissal error is swallowed in
		// cancelProgressDlg.
		cancelProgressDlg();
		
		callback.onTaskComplete(result);
	}
	
	void cancelProgressDlg() {
		try { 
			if(pdf != null)
				pdf.dismiss(); 
		}
		catch (Exception e){}
	}

	public void setAuthBearerJwt(String jwt) {
		this.authBearerJwt = jwt;
	}
}
