/*
 * Keeps app-wide state for the booking screens: the latest Hello sync response, the job being
 * booked, flags and cached content, all reached through the static instance the constructor sets.
 * SyncServer sends a Hello request, and the reply comes back to onTaskComplete. That method
 * replaces the stored response, tells the one registered SyncServerListener, and, when access is
 * OK, starts a voucher check plus background downloads of vehicle images and address shortcuts.
 * Those downloads write files under the app's internal files folder and record their versions in
 * the "version" SharedPreferences. Most accessors read hello.resp directly, so until a reply
 * arrives they return the defaults of a fresh Hello. The class also opens phone, store, Facebook
 * and Twitter intents, and a nested Firebase service turns push payloads into notifications.
 */
package com.seldalio.seldalioShared;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentManager;
import androidx.multidex.MultiDex;

import com.seldalio.common.AccountUser;
import com.seldalio.common.AddressShortcut;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.common.Voucher;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.communication.pushNotificationPayload;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.BaseUrlDecider;
import com.seldalio.utils.DeviceUuidFactory;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.verbs.Credentials;
import com.seldalio.verbs.Hello;
import com.seldalio.verbs.Verb;
import com.seldalio.verbs.Vouchers;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This is singleton class to store master data processed by Hello web service
 */
public class SeldalioSharedApplication extends Application  implements
		AsyncTaskCompleteListener {

	/**
	 * Callback for the result of one sync. The Context passed to SyncServer is cast to this type,
	 * and onTaskComplete calls it at most once per response before dropping it.
	 */
	public interface SyncServerListener {
		void ServerSynched(boolean isOnline);
	}
   
   /**
    * Voucher request in flight. checkVoucherAvailable cancels any earlier one that is still
    * running before it starts a new one, so a stale reply does not overwrite voucherAvailable.
    */
   JsonReqRespHandler jsonVoucherReqHandler;

   /**
    * Upper bound checked by isValidCredentialsResponse. A credentials response carrying five or
    * more references is rejected.
    */
   private final int MAX_NO_OF_ACC_REFS = 4;			// maximum number of account references
   /**
    * Name of the SharedPreferences file that holds the downloaded-content versions and the rating
    * flag.
    */
   private final String VER_FILE = "version";
   /**
    * Key for the vehicle image version. It is written only after ImageDownloader reports success.
    */
   private final String VEH_IMG_VER = "img_ver";
   private final String VEH_IMG_FOLDER = "vtimg";
   /**
    * Key for the address shortcut version. It is reset to an empty string when the server stops
    * sending shortcut details.
    */
   private final String ADD_SHORTCUT_VER = "asc_ver";
   private final String ADD_SHORTCUT_FOLDER = "addsc";
   /**
    * One fixed local file name. Downloaded shortcut JSON is saved here and parsed from here,
    * whatever the server's file name is.
    */
   private final String ADD_SHORTCUT_FILENAME = "shortcuts.txt";
   /**
    * Boolean preference that defaults to true while unset. It is cleared once the store page has
    * been opened.
    */
   private final String SHOW_APP_RATING = "showapp_rate";
   private final boolean FIRE_LOC_BOOSTER = true;
   public final String SELF_CERT_FILE_NAME="self.crt";

   
	/**
	 * Set only by redundantCardCheckCompleted and never cleared in this class, so it stays true
	 * for the rest of the process.
	 */
	private boolean redundantCardCheckPerformed;
   /**
    * Chosen by getSSLHostVerifier from a string resource.
    */
   public static enum HOST_VERIFIER
   	{
   		ALLOW_ALL,			// the platform's host name check
   		BROWSER_COMPAT, 	// Browser compatible host name verification
   		STRICT				// Strict host name verification
   	}

   /**
    * Chosen by allowCertificates from a string resource.
    */
   public static enum ALLOW_CERTIFICATES
   	{
		ALLOW_ALL, 			// the platform's certificate check
		ALLOW_SSC,			// allow only self signed certificates
		ALLOW_CAS			// allow only CA signed certificates
   	}	
	/**
	 * Accepts a response only if it is non-null, marked valid and has a reference list of at most
	 * MAX_NO_OF_ACC_REFS entries. For example, an empty list passes, while five references fail.
	 */
	public boolean isValidCredentialsResponse(Credentials.CredentialsResponse cr) {
		if(cr != null && cr.valid && cr.references != null && cr.references.size() <= MAX_NO_OF_ACC_REFS)
			return true;
		return false;
	}
   /**
    * Returns the object stored by the constructor or by setInstance. It is null until the
    * Application object has been constructed.
    */
   public static SeldalioSharedApplication getInstance() {
		return instance;
	}

	public static void setInstance(SeldalioSharedApplication instance) {
		SeldalioSharedApplication.instance = instance;
	} 
   
	/**
	 * Filled in onCreate and sent as hello.req.id with every sync. It is null before onCreate
	 * runs.
	 */
	private String deviceGuid;
	/**
	 * A single instance, created once in the constructor. It is refilled in place and also serves
	 * as the lock, so every holder of the reference sees later reloads.
	 */
	private final AddressShortcut addShortcuts;			// address shortcuts downloaded from server
	
	/**
	 * Starts a MapLocationHelper whose listener ignores every fix, then stops it after
	 * GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS. Any failure during setup is swallowed, so onCreate is
	 * never interrupted by it.
	 */
	public void fireLocationListenerBooster() 
	{
		try
		{
			final MapLocationHelper mlh = new MapLocationHelper(getApplicationContext(),
					new MapLocationHelper.LocationChangedListener() {
				@Override
				public void onLocationChanged(double latitude, double longitude, int accuracy, boolean isGps) {}
			});
			mlh.init();
			// The Handler binds to the calling thread's Looper. This method is called from
			// onCreate, so the delayed stop runs on the main thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mlh.stop();
				}
			}, SeldalioDefs.GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS);
		}
		catch (Exception e) {

		}
	}
   @Override
   protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
      // MultiDex must be installed here, before any class from a secondary dex file is loaded.
      MultiDex.install(this);
   }

   
	/**
	 * Handler for the current Hello request. It is replaced on each SyncServer call, with this
	 * object as its completion listener.
	 */
	JsonReqRespHandler jsonReq = null;
	/**
	 * Job being booked or rebooked. It stays null until an initCurrentJob overload runs, which is
	 * why isQuoteSupported checks for null.
	 */
	private Job currentJob = null;
	/**
	 * Time of the last response that parsed as non-error, offline replies included.
	 * isResyncRequired measures the elapsed time from it.
	 */
	Date lastSuccessfulSyncDate = null;
	
	/**
	 * This and the other plain accessors read hello.resp without a null check. A fresh Hello
	 * already holds a response object, so before the first reply they return its defaults.
	 */
	public boolean showPredictedRoute()
	{
		return hello.resp.route;
	}
	
	public boolean buddyArriveText()
	{
		return hello.resp.buddyArriveText;
	}
	
	public boolean buddyCompleteText() 
	{
		return hello.resp.buddyCompleteText;
	}
	   
	public int activeJobLimit()
	{
		return hello.resp.activeJobLimit;
	}
	
    public String bingMapsKey()
    {
    	return hello.resp.bingMapsKey;
    }
    
    public boolean isBingMapsKeyAvailable()
    {
    	// Non-null and non-empty counts as available; an empty string counts as missing.
    	return hello.resp.bingMapsKey != null && hello.resp.bingMapsKey.length() > 0;
    }
    
    public void setJwt(String jwt) 
    {
    	// The token lives inside the response object. The next SyncServer or response replaces
    	// hello, and the value set here is dropped with it.
    	hello.resp.jwt = jwt;
    }	
    
    public String jwt()
    {
    	return hello.resp.jwt;
    }	
    
	public Job currentJob() {
		return currentJob;
	}

	/**
	 * Holds both the outgoing request and the latest response. It is replaced on each SyncServer
	 * call, on an offline reply and on a failed reply.
	 */
	private Hello hello = null;
	   
	public String customerPhoneNumber()
	{
		// Falls back to the bundled phone_num resource when the server phone is null, empty or
		// only whitespace.
		return hello.resp.phone == null || hello.resp.phone.trim().length() == 0 ? getString(R.string.phone_num) : hello.resp.phone;
	}
	public String getDeviceGuid() {
		return deviceGuid;
	}

	public List<References> getReferences()
	{
		// Returns the response's own list rather than a copy, so changes made by a caller show up
		// in hello.resp.
		return hello.resp.references;
	}

	
	public ArrayList<String> getVehicleTypes(){
		// Copies the server list, so the insert below does not alter hello.resp. A null list
		// becomes empty.
		ArrayList<String> types = hello.resp.vehicleTypes != null ? new ArrayList<String>(hello.resp.vehicleTypes) : new ArrayList<String>();

		// Index 0 is the "any vehicle" entry, and every server type moves up by one. For example,
		// [A, B] becomes [any, A, B], which matches the index order of getVehiclePassengers,
		// getVehicleLuggage and getVehicleImages(true).
		types.add(0, getString(R.string.any_vehicle));

		return types;
	}
	
	public ArrayList<Integer> getVehiclePassengers()
	{
		ArrayList<Integer> vp = hello.resp.vehiclePassengers != null ? new ArrayList<Integer>(hello.resp.vehiclePassengers) : new ArrayList<Integer>(); 
		// Used when the integer resource is missing or unreadable. It becomes the capacity at
		// index 0, the entry for "any vehicle".
		int any_veh_pass_capacity = 2;
		try {
			any_veh_pass_capacity = getResources().getInteger(R.integer.any_veh_pass_capacity);
		}
		catch (Exception e) {}
		vp.add(0, any_veh_pass_capacity);
		
		return vp;
	}
	
	public ArrayList<Integer> getVehicleLuggage()
	{
		ArrayList<Integer> vl = hello.resp.vehicleLuggage != null ? new ArrayList<Integer>(hello.resp.vehicleLuggage) : new ArrayList<Integer>(); 
		
		// Same fallback as for passengers, giving the luggage value for the "any vehicle" entry at
		// index 0.
		int any_veh_lugg_capacity = 2;
		try {
			any_veh_lugg_capacity = getResources().getInteger(R.integer.any_veh_lugg_capacity);
		}
		catch (Exception e) {}
		
		vl.add(0, any_veh_lugg_capacity);

		return vl;
	}
	
	public HOST_VERIFIER getSSLHostVerifier()
	{
		try{
			String verifier = getString(R.string.host_name_verifier);
			// Compares case-insensitively: "1" gives BROWSER_COMPAT and "2" gives STRICT. Any
			// other value, or a missing resource, falls through to ALLOW_ALL.
			if(verifier.equalsIgnoreCase("1"))
				return HOST_VERIFIER.BROWSER_COMPAT;
			else if(verifier.equalsIgnoreCase("2"))
				return HOST_VERIFIER.STRICT;
		}
		catch (Exception e) {
			
		}
		return HOST_VERIFIER.ALLOW_ALL;
	}
	
	 public ALLOW_CERTIFICATES allowCertificates()
	 {
		 try{
			 String allowCerti = getString(R.string.allow_certficates);
			 // "1" gives ALLOW_SSC and "2" gives ALLOW_CAS. Anything else, or a missing resource,
			 // gives ALLOW_ALL.
			 if(allowCerti.equalsIgnoreCase("1"))
				 return ALLOW_CERTIFICATES.ALLOW_SSC;
			 else if(allowCerti.equalsIgnoreCase("2"))
				 return ALLOW_CERTIFICATES.ALLOW_CAS;
		 }
		 catch (Exception e) {
		}
		 return ALLOW_CERTIFICATES.ALLOW_ALL;
	 }
	 	
	public ArrayList<String> getVehicleImages(boolean includeAny)
	{
		// Returns null, not an empty list, when the server sent no image list. Callers such as
		// ImageDownloader and getVehicleTypeImage check for that.
		if(hello.resp.vehicleImages == null)	return null;
		ArrayList<String> vimg = hello.resp.vehicleImages != null ? new ArrayList<String>(hello.resp.vehicleImages) : new ArrayList<String>(); 
		// The added name is the "any vehicle" string plus ".png", so indices line up with
		// getVehicleTypes. For example, [a.png] becomes [<any>.png, a.png].
		if(includeAny)
			vimg.add(0,getString(R.string.any_vehicle)+".png");		
		return vimg;
	}
	
	private static SeldalioSharedApplication instance;
	/**
	 * Only one listener can wait at a time. A second SyncServer call before the first reply
	 * replaces it, and the earlier caller is not notified.
	 */
	private static SyncServerListener syncServerListener;
	
	/**
	 * True after a reply parsed as non-error, offline replies included, unless its access code was
	 * session-invalid.
	 */
	private boolean isSynched = false;

	private boolean returnBooking = false;
    
	/**
	 * Shows the prompt only while the preference is unset or true and the user has more than one
	 * active job or more than one non-active job. For example, one active and one past job gives
	 * false, and two active jobs give true. Errors give false.
	 */
	public boolean needToShowAppRating()
    {
    	try {
			SharedPreferences prefs = getSharedPreferences(VER_FILE, Context.MODE_PRIVATE);
			boolean showRateAts = prefs.getBoolean(SHOW_APP_RATING, true);
			if(showRateAts)
			{
				if(JobBookings.getInstance().getActiveJobsCount() > 1 
						|| JobBookings.getInstance().getNonActiveJobs().size() > 1)
					return true;
			}
		}
		catch (Exception e) {

		}
    	return false;
    }
	
    /**
     * After commit writes false, needToShowAppRating returns false from then on.
     */
    private void resetShowAppRating()
    {
    	try {
    		SharedPreferences prefs = getSharedPreferences(VER_FILE, Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putBoolean(SHOW_APP_RATING, false);
    		editor.commit();
		}
		catch (Exception e) {

		}
    	
    }
    /**
     * Tries the store app's market link first; if startActivity throws, it opens the store web
     * page instead. The flag is cleared after whichever one starts. NEW_TASK is required because
     * this is an Application context, not an Activity.
     */
    public void showAppRating()
    {
    	try{
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Uri uriWeb = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(goToMarket);
            resetShowAppRating();
        } catch (Exception e) {
        	Intent goToMarketWeb = new Intent(Intent.ACTION_VIEW, uriWeb);
        	goToMarketWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToMarketWeb);
            resetShowAppRating();
        }
    	}catch(Exception e){}
    }

	boolean needToDownloadVTImages()
	{
		try {
			SharedPreferences prefs = getSharedPreferences(VER_FILE, Context.MODE_PRIVATE);
			String curVer = prefs.getString(VEH_IMG_VER, "");
			// Compares the versions case-insensitively against a stored default of "". Any
			// exception, including a null server version, makes the method return true and ask for
			// a download.
			return hello.resp.vehicleImageVersion.compareToIgnoreCase(curVer) != 0;
		}
		catch (Exception e) {
			
		}
		return true;
	}
	
	/**
	 * Decides whether to fetch the shortcut file again. When the server lists both a file name and
	 * a version, it returns true if that version differs from the stored one. For example, stored
	 * "3" and server "4" gives true. When either is missing, it clears the stored version and
	 * returns false, so the next time the server lists a version it no longer matches and a
	 * download follows.
	 */
	boolean needToDownloadAddShortcuts()
	{
		try {
			SharedPreferences prefs = getSharedPreferences(VER_FILE, Context.MODE_PRIVATE);
			String curVer = prefs.getString(ADD_SHORTCUT_VER, "");
			if(!isAddShortcutsRemovedOrNotExists())
			{
				LOG.i("BOOKER", "address shortcut file exists cur Ver= " + curVer);
				return hello.resp.addressShortcutVersion.compareToIgnoreCase(curVer) != 0;
			}
			else
			{
				// server has removed the address shortcuts, just reset the stored version
				saveAddShortcutVersion("");
			}
		}
		catch (Exception e) {
			
		}
		return false;
	}
	
	boolean isAddShortcutsRemovedOrNotExists()
	{
		// True when either the file name or the version is null or blank; both must be present for
		// shortcuts to count as available.
		return  hello.resp.addressShortcutFilename == null || hello.resp.addressShortcutFilename.trim().length() == 0 
				|| hello.resp.addressShortcutVersion == null || hello.resp.addressShortcutVersion.trim().length() == 0;
	}
	
	private void downloadVTImages()
	{
		try {
			// Starts the download without a version check. The new version is saved only in
			// onPostExecute, after the task returns true.
			new ImageDownloader().execute();
		}
		catch (Exception e) {
			LOG.i("BOOKER", "downloadAndSaveVTImages "+e.getMessage());
		}
	}
	
	public String addressShortcutFilename()
	{
		return hello.resp.addressShortcutFilename;
	}
	private void downloadAddShortcuts()
	{
		try {
			// A new version is downloaded and then parsed in AddShortcutsDownloader.onPostExecute.
			// Otherwise the existing local file is parsed here straight away, and that parse also
			// clears the shortcuts when the server has removed them.
			if(needToDownloadAddShortcuts())
			{
				LOG.i("BOOKER", "Downloading new shortcut files");
				new AddShortcutsDownloader().execute();
			}
			else
			{
				LOG.i("BOOKER", "No need to download shortcut files");
				parseAddressShortcuts();
			}
		}
		catch (Exception e) {
			LOG.i("BOOKER", "downloadAddShortcuts " + e.getMessage());
		}		
	}
	
	private void saveVTImageVersion()
	{
		try {
			// A null server version is logged and not stored, so the preference keeps its previous
			// value.
			if(hello.resp.vehicleImageVersion!=null)
			{
				SharedPreferences prefs = getSharedPreferences(VER_FILE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(VEH_IMG_VER, hello.resp.vehicleImageVersion);
				editor.commit();
			}
			else
				LOG.i("BOOKER", "saveVTImageVersion NULL version string");
		}
		catch (Exception e) {
			LOG.i("BOOKER", "saveVTImageVersion " + e.getMessage());
		}
	}
	
	private void saveAddShortcutVersion(String version)
	{
		try {
			// Null is stored as an empty string, and an empty string never equals a non-empty
			// server version.
			if(version == null)	version = "";
			SharedPreferences prefs = getSharedPreferences(VER_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(ADD_SHORTCUT_VER, version);
			editor.commit();
		}
		catch (Exception e) {
			LOG.i("BOOKER", "saveVTImageVersion error " + e.getMessage());
		}
	}
	
	private void parseAddressShortcuts()
	{
		// When the server no longer lists a shortcut file, the in-memory shortcuts are emptied
		// instead of read from disk.
		if(isAddShortcutsRemovedOrNotExists())
		{
			synchronized (addShortcuts) {
				addShortcuts.clearAllShortcuts();	
			}			
		}
		else
		{
			String fileName = getAddShortcutFolder() + "/" + ADD_SHORTCUT_FILENAME;
			try {
				File f = new File(fileName);
				// A missing local file leaves the current shortcuts unchanged.
				if(f.exists())
				{
					LOG.i("BOOKER", "parsing address shortcut " + fileName);
					FileInputStream is = new FileInputStream(fileName);
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder out = new StringBuilder();
					String line;
					// Lines are joined with no separator. That suits JSON, but any newline inside
					// a string value is lost.
					while ((line = reader.readLine()) != null) {
					    out.append(line);
					}
					reader.close();
					// The parsed result is copied into the shared object under its lock, so
					// references held by other code stay valid and see the new data.
					synchronized (addShortcuts) {
						AddressShortcut sh = new Gson().fromJson(out.toString(), AddressShortcut.class);
						addShortcuts.initialise(sh);
						Log.i("BOOKER", "shortcuts" + out.toString());
					}
				}		
			}
			catch (Exception e) {
				LOG.i("BOOKER", "parseAddressShortcuts error " + e.getMessage());
			}
		}
	}
	
	public AddressShortcut getAddressShortcuts()
	{
		// Returns the shared object itself. Its contents change whenever parseAddressShortcuts
		// reinitialises it.
		synchronized (addShortcuts) {
			return addShortcuts;	
		}		
	}
	
	public Bitmap getVehicleTypeImage(int index)
	{
		// Uses the list with "any" at index 0, so index 0 and any out-of-range index end with a
		// null file name and the default drawable.
		List<String> vImages = getVehicleImages(true);
		String fileName = null;
		if(vImages != null)
		{
			try {
				fileName = vImages.get(index);
			}
			catch (Exception e) {

			}		
		}
		return _getVehicleTypeImage(fileName);
	}
	/**
	 * Finds the type's position in getVehicleTypes, case-insensitively, and uses it as an image
	 * index. For example, types [any, A, B] and type "b" give index 2. With no match, i equals the
	 * list size, the lookup fails and the default image is returned.
	 */
	public Bitmap getVehicleTypeImage(String type)
	{
		int i =0;
		for(String t : getVehicleTypes())
		{
			if(t.toLowerCase().equalsIgnoreCase(type))
				break;
			i++;
		}
		return getVehicleTypeImage(i);
	}
	
	public Bitmap _getVehicleTypeImage(String fileName)
	{
		// Decoded first, for two reasons: it is the fallback, and its width and height are the
		// size every downloaded image is scaled to.
		Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.any);		// default icon, also gives the size of vehicle images
		Bitmap curImg = null;		// downloaded image scaled to the size of the default icon
		if(fileName != null && fileName.length() > 0)
		{
			try	{
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inDither=false;
				options.inPurgeable = true;

				// use the downloaded image if the file exists
				String vFolder = getVTImageFolder();
				String imgFile = vFolder + "/" + fileName;
				Bitmap fileImg = null;
				
				File file = new File(imgFile);
				// Tries the exact file first. Otherwise it strips the extension and tries the
				// .png, then the .jpg, version. For example, car.gif tries car.gif, then car.png,
				// then car.jpg.
				if(file.exists()){
					fileImg = BitmapFactory.decodeFile(imgFile, options);
				}	
				else
				{
					// try for png or jpg
					// remove extension
					int index = fileName.lastIndexOf('.');
					// index > 0 keeps a name such as ".png", which starts with a dot, unchanged as
					// the base name.
					if(index > 0) fileName = fileName.substring(0,index);

					String pngFile = vFolder + "/" + fileName + ".png";
					file = new File(pngFile);
					if(file.exists())
					{						
						fileImg = BitmapFactory.decodeFile(pngFile, options);
					}
					else
					{
						String jpgFile = vFolder + "/" + fileName + ".jpg";
						file = new File(jpgFile);
						if(file.exists())
						{	
							fileImg = BitmapFactory.decodeFile(jpgFile, options);
						}
					}
				}
				if(fileImg != null)
				{
					// Scales without filtering to the default icon's size, so every vehicle image
					// matches the bundled one.
					curImg = Bitmap.createScaledBitmap(fileImg, image.getWidth(), image.getHeight(), false);
					System.gc();
				}
			}
			catch (Exception e) {}
		}
		if(curImg == null)
		{
			LOG.i("BOOKER", "VEHICLE IMAGE NULL");
		}
		else
		{
			image = curImg;
		}
		return image;
	}
	
	private String getVTImageFolder()
	{
		String folderName;
		// Creates the subfolder under internal storage on first use. Both the downloader and the
		// image loader build paths from the returned absolute path.
		File folder = new File(getFilesDir(), VEH_IMG_FOLDER);
		if (!folder.exists()) {
			folder.mkdir();
		}	
		folderName = folder.getAbsolutePath();
		return folderName;
	}
	
	private String getAddShortcutFolder()
	{
		String folderName;
		// Shortcut files get their own subfolder, created on first use.
		File folder = new File(getFilesDir(), ADD_SHORTCUT_FOLDER);
		if (!folder.exists()) {
			folder.mkdir();
		}	
		folderName = folder.getAbsolutePath();
		return folderName;
	}

	public void initCurrentJob() {
		this.currentJob = new Job();
	}
	
	public boolean isReturnBooking()
    {
    	return returnBooking;
    }
    
    public void setReturnBooking(boolean returnBooking)
    {
    	this.returnBooking = returnBooking;
    }

	/**
	 * With resetAccountReference true, the job receives the server's reference list itself, not a
	 * copy.
	 */
	public void initCurrentJob(Job job, boolean resetAccountReference) {
		this.currentJob = job;
		if(resetAccountReference)
		{
			currentJob.references = hello.resp.references;
		}
	}

	public boolean isAccountInfoWrong() {
		// access is a single code compared with SeldalioDefs constants, so at most one of the
		// ACCESS_ checks below is true for a given response.
		return hello.resp.access == SeldalioDefs.ACCESS_ACC_INVALID;
	}

	public boolean isAccountSupported() {
		return hello.resp.account;
	}

	public boolean isBlackListed() {
		return hello.resp.access == SeldalioDefs.ACCESS_BLACKLISTED;
	}

	public boolean isCardSupported() {
		return hello.resp.card;
	}
	public boolean isCard3dSupported() {
		return hello.resp.card3d;
	}

	public boolean isCashSupported() {
		return hello.resp.cash;
	}

	public boolean isDestinationRequired() {
		return hello.resp.needDestination;
	}

	public boolean isDesitnationRequiredForCard()
	{
		return hello.resp.needDestinationCard;
	}
	
	public boolean isOffline() {
		return hello.resp.access == SeldalioDefs.ACCESS_OFFLINE;
	}

	public boolean isUserNotActivated() {
		return hello.resp.access == SeldalioDefs.ACCESS_USER_NOT_ACTIVATED;
	}

	public boolean isSessionInvalid() {
		return hello.resp.access == SeldalioDefs.ACCESS_SESSION_INVALID;
	}
	
	public boolean hasRedundantCardCheckBeenDone()
	{
		return redundantCardCheckPerformed;
	}
	
	public void redundantCardCheckCompleted()
	{
		redundantCardCheckPerformed = true;
	}

	public String getOfflineMessage() {
		return hello.resp.offlineMessage;
	}

	public int advanceTimeLimit() {
		return hello.resp.advanceTimeLimit;
	}

	public boolean showFreeVehicles() {
		return hello.resp.freeVehicles;
	}
	public String termsAndConditionsLink()
	{
		return hello.resp.tandcURL;
	}
	public String privacyPolicyLink()
	{
		return hello.resp.privacyURL;
	}
	public boolean canContactBuddy()
	{
		return hello.resp.buddy;
	}
	
	public String cardInfoText()
	{
		return hello.resp.cardInfoText;
	}
	
	public boolean voucherAccepted()
	{
		return hello.resp.voucher;
	}
	
	public boolean showTrackMeButton()
	{
		return hello.resp.trackme;
	}
	
	public List<String> cancelReasons()
	{
		return hello.resp.cancelReason;
	}
	
	public boolean isWifiConnected()
	{
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    // test for connection
	    NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    // A WiFi connection that is still being set up counts as connected.
	    return network != null && network.isConnectedOrConnecting();
	}
	
	public boolean isNetworkOnline()
	{
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    // A null active network means no connection at all, and the method returns false.
	    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	
	public boolean isQuoteSupported()
	{
		if(currentJob != null)
		{
			// True only when the server allows quotes for the job's own payment type. For example,
			// a card job with cardQuotation true gives true even when accountQuotation is false.
			// Any other payment type gives false.
			boolean isQuoteSupported = currentJob.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT && hello.resp.accountQuotation ||
								currentJob.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD && hello.resp.cardQuotation ||
								currentJob.paymentType == SeldalioDefs.PAYMENT_TYPE_CASH && hello.resp.cashQuotation;
			LOG.i("BOOKER", "isQuoteSupported : accQuote: "+(currentJob.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT && hello.resp.accountQuotation)+" cardQuote: "+(currentJob.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD && hello.resp.cardQuotation)+" cashQuote: "+(currentJob.paymentType == SeldalioDefs.PAYMENT_TYPE_CASH && hello.resp.cashQuotation));
			return isQuoteSupported;
		}
		return false;
	}
	
	public boolean isResyncRequired()
    {
    	if(lastSuccessfulSyncDate != null)
    	{
	    	Date currentDate = new Date();
	    	// Whole minutes, rounded down. For example, 119,999 ms counts as 1 minute. No sync yet
	    	// gives false, and a clock moved backwards gives a negative result, which is also
	    	// false.
	    	long diff = currentDate.getTime() - lastSuccessfulSyncDate.getTime();
	    	long diffMins =  diff / (60 * 1000);
	    	return diffMins >= SeldalioDefs.SERVER_SYNC_INTERVAL_MINS; 
    	}
    	return false;
    }
    
	public boolean isRingBackSupported() {
		return hello.resp.ringback;
	}

	public boolean isSynched() {
		return isSynched;
	}

	public boolean isTextBackSupported() {
		return hello.resp.textback;
	}
	
	public boolean canEditJobs()
	{
		return hello.resp.canEdit; 
	}
	
	public boolean canCancelJobs()
	{
		return hello.resp.canCancel;
	}
	
	public boolean isFeedBackEnabled()
	{
		return hello.resp.jobFeedback;
	}
	
	public String getStripePaymentsApiKey() {
		// Unlike the other accessors, this one returns null instead of failing when there is no
		// response.
		if(hello != null && hello.resp != null) {
			return hello.resp.cardApiKey;
		}
		else
			return null;
	}
	public boolean isTelephonySupported()
	{
		 TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		 // PHONE_TYPE_NONE means the device has no phone radio, so call features should be hidden.
		 return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	public String getFaceBookLink()
	{
		if(hello != null && hello.resp != null) 
			return hello.resp.facebookLink;
		return null;
	}
	
	public String getTwitterLink()
	{
		if(hello != null && hello.resp != null)
			return hello.resp.twitterLink;		
		return null;
	}

	public String getTandCLink(){
		return hello.resp.tandcURL;
	}






	/**
	 * Runs before onCreate. It publishes the static instance and creates a Hello whose response
	 * already exists, so accessors do not fail before the first sync.
	 */
	public SeldalioSharedApplication() {
		super();
		instance = this;
		isSynched = false;
		returnBooking = false;
		hello = new Hello();
		redundantCardCheckPerformed = false;
		addShortcuts = new AddressShortcut();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// User and settings must load before the default-vehicle check below reads them.
		UserInfo.getInstance().load();
		DefaultSettings.getInstance().load();
		// An empty default vehicle is replaced by the "any vehicle" string, which matches index 0
		// of getVehicleTypes.
		if(DefaultSettings.getInstance().getSettings().def_vehicle_type.length() == 0)
			DefaultSettings.getInstance().getSettings().def_vehicle_type = getString(R.string.any_vehicle);
		// The device id must exist before any SyncServer call, because it is sent as the request
		// id.
		deviceGuid = new DeviceUuidFactory(this).getDeviceUuid();
	  	AppCenter.start(this, getString(R.string.app_center_analytics_secret),
				Analytics.class, Crashes.class);
		LOG.i("Booker", "On Create is called");
    
		fireLocationListenerBooster();
	}

	/**
	 * Hello response from the server is received here.
	 */
	@Override
	public void onTaskComplete(String result) {
		LOG.i("Booker", "HelloResp: " + result+"len="+result.length());
		
		// Parses the reply into one of three results: an error object, an offline object, or a
		// full HelloResponse. Null signals a reply that could not be parsed.
		Object respObj = hello.response(result);

		if (respObj != null && !hello.isErrorObj(respObj))
		{
			// valid response 
			if(hello.isOfflineObj(respObj))
			{
				// offline message
				hello = new Hello();
				Verb.Offline oObj = (Verb.Offline) respObj;
				hello.resp.access = oObj.access;
				hello.resp.offlineMessage = oObj.offlineMessage;
			}
			else
			{
				hello.resp = (Hello.HelloResponse) respObj;
			}
			synchronized(this){
				isSynched = true;			
			}			
			lastSuccessfulSyncDate = new Date();
			
			// Only a normal ACCESS_OK reply starts the voucher check and the two background
			// downloads.
			if(hello.resp != null && hello.resp.access == SeldalioDefs.ACCESS_OK)
			{
				checkVoucherAvailable();
				downloadVTImages();
				downloadAddShortcuts();
			}
			else if(hello.resp.access == SeldalioDefs.ACCESS_SESSION_INVALID)
			{
				isSynched = false;		// sync failed
			}
		}
		else
		{
			// On failure a fresh Hello is installed, so accessors return defaults instead of the
			// previous response.
			hello = new Hello();
			isSynched = false;				// sync failed
		}

		// The listener is read and cleared before it is called. If the callback starts another
		// SyncServer, the listener it registers is therefore not wiped out afterwards.
		SyncServerListener listener = syncServerListener;
		syncServerListener = null;		// keeps no screen once it is told
		if(listener != null )
			listener.ServerSynched(isSynched);
	}

	public void setAccRefs(List<References> newAccRefs) {
		hello.resp.references = newAccRefs;
	}
	/**
	 * Sync master data with server
	 * @param ctx context that receives the result, must implement SyncServerListener
	 */
	public void SyncServer(Context ctx, boolean showWaitDialog)
	{
		// Drops the previous response. Until the reply reaches onTaskComplete, accessors return
		// defaults. ctx must implement SyncServerListener, or the cast below throws
		// ClassCastException.
		hello = new Hello();
		syncServerListener = (SyncServerListener) ctx;
		
		Settings settings = DefaultSettings.getInstance().getSettings();
		// Account credentials are sent only when the user's default payment type is account.
		if(settings.def_payment_type == SeldalioDefs.PAYMENT_TYPE_ACCOUNT)
		{
			hello.req.user = new AccountUser();
			hello.req.user.account = settings.acc_name;
			hello.req.user.username = settings.acc_user_name;
			hello.req.user.password = settings.acc_user_pwd;
		}
		User ui = UserInfo.getInstance().getUser();
		hello.req.userID = ui.userID;
		// An empty or null session is left out of the request.
		if(ui.session != null && ui.session.length()>0)
		{
			hello.req.session = ui.session;	
		}
		hello.req.id = deviceGuid;
		// This object is the completion listener, so the reply arrives in onTaskComplete.
		jsonReq = new JsonReqRespHandler(this);
		jsonReq.sendJSON(ctx,hello, !showWaitDialog, ctx.getString(R.string.syncing_with_server),true);
	}

	public void SyncServer(Context ctx)
	{
		// Syncs with the showWaitDialog argument false.
		SyncServer(ctx, false);
	}
	
	/**
	 * Removes spaces and dashes before dialling; for example, "01 23-45" dials "012345".
	 * ACTION_CALL starts the call directly, and any failure, such as a missing permission, is only
	 * logged.
	 */
	public void callTaxiCompany()
    {
    	String phnNum = "";
        try 
        {
        	phnNum = customerPhoneNumber();
        	phnNum = phnNum.replaceAll(" " , "");
        	phnNum = phnNum.replaceAll("-", "");
        	phnNum = phnNum.trim();
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.setData(Uri.parse("tel:" + phnNum));
            startActivity(intent);
        }
        catch(Exception e) {
        	LOG.e("BOOKER", "callTaxiCompany " + phnNum + " " + e.getMessage());
        }
    }
	/**
	 * Built once, from the phone number current at the first call. Later syncs do not rebuild it.
	 */
	Spanned needHelpCallLink = null;	
	public Spanned needHelpCallLink()
	{
		if(needHelpCallLink == null)
		{
			needHelpCallLink = getCallLink(getString(R.string.need_help) + " " + getString(R.string.call_us));
		}
		return needHelpCallLink;
	}
	
	/**
	 * Wraps text in a small HTML link whose href is "tel:" plus the cleaned number. For example,
	 * "01 23" becomes href=tel:0123.
	 */
	public Spanned getCallLink(String text)
	{
		String phnNum = customerPhoneNumber();
		phnNum = phnNum.replaceAll(" " , "");
		phnNum = phnNum.replaceAll("-", "");
		phnNum = phnNum.trim();
		phnNum = "tel:" + phnNum;
		return Html.fromHtml("<small><a href="+phnNum+">"+text+"</a></small>");
	}
    public void openFaceBook()
    {
    	String fbLink = getFaceBookLink();
    	if(fbLink != null && fbLink.length() > 0)
    	{
    		try {
    			Uri uri = Uri.parse(fbLink);
    			String lastPart = uri.getLastPathSegment();
    			if(lastPart == null || lastPart.length() == 0)
    				throw new Exception();
    			
    			if(lastPart.matches("^[0-9]+$"))
    			{
    				// last part is numeric
    				_openFaceBook("fb://page/" + lastPart, false);
    			}
    			else if(lastPart.contains("?") || lastPart.contains("="))
    			{
    				_openFaceBook(fbLink, false);
    			}
    			else
    			{
    				// last part is not numeric, send webservice request
    				Toast.makeText(getApplicationContext(), R.string.please_wait_message, Toast.LENGTH_SHORT).show();
    				new FBIDGrabber().execute(lastPart);
    				
    			}    			
    		}
    		catch (Exception e) {
    			_openFaceBook(fbLink, true);
			}
    	}
    }
    private class FBIDGrabber extends AsyncTask<String, Void, Void>
    {
    	String fbgraph = "http://graph.facebook.com/";
    	
		@Override
		protected Void doInBackground(String... params) {
			String uri = null;
	    	String json = "";		// response body
			URL url;
			try 
			{
				url = new URL(fbgraph+params[0]);
				HttpURLConnection con = (HttpURLConnection)url.openConnection();
				con.setReadTimeout(10 * 1000);
				con.setConnectTimeout(10 * 1000);
				con.setRequestMethod("GET");
				con.setDoInput(true);
				con.setDoOutput(false);

				if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String st = "";
					while ((st=reader.readLine()) != null) 
					{
						json+=st;
					}
					reader.close();
				}
				con.disconnect();
				
				if(json != null && json.length() > 0)
				{
					// Quotes are stripped and the text lower-cased so that a reply such as
					// {"error": ...} matches the pattern that starts with {error:.
					String plain = json.replace("\"", "").trim().toLowerCase(Locale.getDefault());
					if(!plain.matches("^\\{error:.*"))
					{
						Gson gson = new Gson();
						FBID fbid = gson.fromJson(json, FBID.class);
						if(fbid != null && fbid.username != null && fbid.username.compareToIgnoreCase(params[0]) == 0)
						{
							// username matches
							if(fbid.id != null)
							{
								// get facebook id
								uri = "fb://page/" + fbid.id;
								LOG.i("BOOKER", "fb link " + uri);
							}
						}
					}
				}				
			}
			catch (Exception e) {}
			
			_openFaceBook(uri == null ? getFaceBookLink() : uri, false);
	
			return null;
		}
    	
    	/**
    	 * Gson fills these fields from the JSON keys id and username.
    	 */
    	class FBID
    	{
    		public String	id;
    		public String	username;		
    	}
    
    }

	private void _openFaceBook(String fbLink, boolean preferWebLink)
    {
    	try{
			if(preferWebLink && !fbLink.startsWith("http://") && !fbLink.startsWith("https://")) {
				fbLink = "http://" + fbLink;
			}
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbLink));
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    		startActivity(intent);
    	}catch (Exception e) {
    		
    		fbLink = getFaceBookLink();
    		if(!fbLink.startsWith("http://") && !fbLink.startsWith("https://"))
    		{
    			fbLink = "http://" + fbLink;
    		}
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbLink));
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    		startActivity(intent);
		}
    }
    public void openTwitter()
    {
    	try {
    		String twLink = getTwitterLink();
    		if(twLink != null && twLink.length() > 0)
    		{
    			// create twitter link based on screen name or user id
    			try {
    		        String parameters = null;
    		        Uri uri = Uri.parse(twLink);
    		        if(twLink.contains("?"))
    		        {
    		        	if(twLink.contains("screen_name"))
    		        	{
    		        		parameters = "screen_name=" + uri.getQueryParameter("screen_name");
    		        	}
    		        	else if(twLink.contains("user_id"))
    		        	{
    		        		parameters = "user_id=" + uri.getQueryParameter("user_id");
    		        	}
    		        	
    		        	if(parameters == null) throw new Exception("Wrong twitter link");
    		    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?"+parameters));
    		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    		    		startActivity(intent);    		        	
    		        }
    		        else
    		        {	// no query parameters, open the link as it is
    		        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twLink));
    		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    		    		startActivity(intent);
    		        }
    			}
    			catch (Exception e) {
    				// scheme not installed, open it in system browser
    				if(!twLink.startsWith("http://") && !twLink.startsWith("https://"))
    				{
    					twLink = "https://" + twLink;
    				}
    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twLink));
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    				startActivity(intent);
				}
    		}
    	}
    	catch (Exception e) {}
    }
	public String versionName()
	{
		// Returned when the package lookup fails.
		String versionName = "0.0";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (Exception e) {}
		return versionName;
	}
	public String packageName()
	{
		String s = "appName";
		try {
			s = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
		}
		catch (Exception e) {}
		return s;
	}
	boolean refreshBookings = false;
	/**
	 * Read-and-clear: the first call after duplicateJob sets the flag returns true, and later
	 * calls return false until it is set again.
	 */
	public boolean refreshBookings()	// return true if bookings needs to be refreshed
	{
		boolean refresh = refreshBookings;
		refreshBookings = false;
		return refresh;
	}
	/**
	 * Return the contact list name for given phone number
	 * Returns null if no contact found
	 * @param phoneNumber
	 * @return
	 */
	public String getContactListName(String phoneNumber)
	{
		String name = null;		
		if(phoneNumber != null)
		{
			String[] projection = new String[] {
					ContactsContract.PhoneLookup.DISPLAY_NAME
					};

			try {
				Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
				Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {	
						name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					}
					cursor.close();
				}	
			}
			catch (Exception e) {
			}
		}
		return name;
	}
	
	/**
	 * Checks, in this order: an unresolved job, a blacklisted device, offline mode, no sync, and
	 * the active job limit. The first that applies shows an OK dialog and stops. Only when none
	 * applies does it copy the job and open the booking screen.
	 */
	public void bookJobAgain(Job job, boolean isReturn, boolean keepDetails, boolean fromEdit, Context ctx, FragmentManager fMgr)
	{
    	if(JobBookings.getInstance().getUnresolvedJob() != null)
    	{
    		SeldalioSharedAlertDialogFragment flashAlert = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.unresolved_job_exists), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
    		flashAlert.show(fMgr, null);
    	}
    	else if(isBlackListed())
    	{
    		SeldalioSharedAlertDialogFragment flashAlert = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.device_blacklisted) + " " + getString(R.string.company_name), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
    		flashAlert.show(fMgr, null);
    	}
    	else if(isOffline())
    	{
    		String offlineMsg = getOfflineMessage();
    		if(offlineMsg == null || offlineMsg.trim().length() == 0)
    			offlineMsg = getString(R.string.system_offline);
    		SeldalioSharedAlertDialogFragment flashAlert = SeldalioSharedAlertDialogFragment.instance(0, offlineMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
    		flashAlert.show(fMgr, null);
    	}
    	else if(!isSynched()){
    		SeldalioSharedAlertDialogFragment flashAlert = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.error_in_sync), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
    		flashAlert.show(fMgr, null);
    	}
		else if(JobBookings.getInstance().isActiveJobLimitReached())
		{
			SeldalioSharedAlertDialogFragment flashAlert = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.active_job_limit_reached), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
			flashAlert.show(fMgr, null);
		}
        else
        {
            setReturnBooking(isReturn);
            // false keeps the copied job's own references, whose values duplicateJob has already
            // blanked, instead of the server list.
            SeldalioSharedApplication.getInstance().initCurrentJob(duplicateJob(job, isReturn, keepDetails), false);
            Intent intent = new Intent(ctx, SeldalioSharedBookJobActivity.class);
            intent.putExtra("RETURN_BOOKING", isReturn);
            intent.putExtra("BOOK_AGAIN",true);
            intent.putExtra("FROM_EDIT_BOOKING",fromEdit);
            if(isReturn) {
				Analytics.trackEvent(getString(R.string.aca_booking_return));
            }
			// Clear back stack and start new activity
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ctx.startActivity(intent);
        }
	}
	/**
	 * Builds a new job from an old one. reverse swaps pickup and dropoff and reverses the via
	 * order. Account jobs copy the user and keep each reference's name and mandatory flag with an
	 * empty value. Card jobs copy the card, or get a blank one. Pickup time is always copied,
	 * while notes and replaces are copied only when keepTimeDetails is true.
	 */
	private Job duplicateJob(Job job, boolean reverse, boolean keepTimeDetails)
	{
		Job newJob = new Job();
		newJob.pickup = reverse ? job.dropoff : job.pickup;
		newJob.dropoff = reverse ? job.pickup : job.dropoff;
		if(job.vias!=null){
			for (int i = 0; i < job.vias.getCount(); i++) {
				newJob.vias.addVia(job.vias.getAddress(i)); // copy vias
			}
			if(reverse){
				newJob.vias.reverse();
			}
		}
		newJob.paymentType = job.paymentType;
		LOG.i("BOOKER","paymentType: "+newJob.paymentType);
		if(job.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT) // account
		{
			newJob.user = new AccountUser(job.user);	
			newJob.references = new ArrayList<References>();
			int count = job.references.size();
			for(int i= 0; i < count; i++)
			{
				References ref = new References();	
				ref.refValue = "";
				ref.mandatory = job.references.get(i).mandatory;
				ref.reference = job.references.get(i).reference;
				newJob.references.add(ref);
			}
		}
		else if(job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {
	         // card
			if(job.card != null) {
				newJob.card = new CreditCard(job.card);
			}
	         else
	         {
	            newJob.card = new CreditCard();
	         }
	      }
	      // Marks the bookings list for a refresh; refreshBookings() reports and clears this flag.
	      refreshBookings = true;
	      newJob.vehicleType = job.vehicleType;
	      newJob.pickuptime = job.pickuptime;
	      if(keepTimeDetails) {
			  newJob.notes = job.notes; // notes are copied only when details are kept
			  newJob.replaces = job.replaces;
		  }
	      newJob.ringback = job.ringback;
	      newJob.textback = job.textback;
	      
		// we need radio button to be tick only one, so make textback as false if ringback is true 
		if(newJob.ringback && newJob.textback)	
			newJob.textback = false;
		
		newJob.passengerCapacity = job.passengerCapacity;
		newJob.luggageCapacity = job.luggageCapacity;
		
// buddy
		Settings settings = DefaultSettings.getInstance().getSettings();
		// Buddy details come from the current settings, not from the old job, and only when a
		// buddy phone is set.
		if(settings.buddy_phone != null && settings.buddy_phone.length() > 0)
		{
			newJob.buddy = settings.buddy_phone;
			newJob.buddyArriveText = settings.buddyArriveText;
			newJob.buddyCompleteText = settings.buddyCompleteText;
		}
		
		return newJob;
	}
	
	/**
	 * Blends each colour channel toward 255 by fraction, keeping alpha. The formula works out to
	 * c*(1-f)+255f, truncated. For example, c=100 and f=0.5 give 177. A fraction of 0 leaves the
	 * colour unchanged, and 1 gives white.
	 */
	public static int lighter(int color, float fraction) {
	    int red = Color.red(color);
	    int green = Color.green(color);
	    int blue = Color.blue(color);
	    red = (int)((red * (1 - fraction) / 255 + fraction) * 255);
	    green = (int)((green  * (1 - fraction) / 255 + fraction) * 255);
	    blue = (int)((blue * (1 - fraction) / 255 + fraction) * 255);
	    return Color.argb(Color.alpha(color), red, green, blue);
	}
	/**
	 * Set together by setCard3dDialogOpen. cancelCard3dDialog clears both, but only when a dialog
	 * is held.
	 */
	boolean card3DOpen = false;
	Dialog card3dDialog = null;
	public void setCard3dDialogOpen(boolean open, Dialog card3dDialog)
	{
		this.card3DOpen = open;
		this.card3dDialog = card3dDialog;		
	}

	public void cancelCard3dDialog()
	{
		try {
			if(card3dDialog != null)
			{
				card3dDialog.cancel();
				card3dDialog = null;
				card3DOpen = false;
			}
		}
		catch (Exception e) {
		}

	}

	public boolean isCard3DDialogOpen()
	{
		return card3DOpen;
	}


    /**
     * Static nested class, so the system can create the service without an enclosing application
     * object.
     */
    public static class CustomFirebaseMessagingService extends FirebaseMessagingService
    {
		@Override
		public void onCreate() {
			LOG.i("BOOKER","onCreate called on CustomFirebaseMessagingService");
			super.onCreate();
		}

		@Override
		public void onMessageReceived(RemoteMessage remoteMessage) {
			Log.d("BOOKER", "From: " + remoteMessage.getFrom());
			Log.d("BOOKER", "Notification Data: " + remoteMessage.getData());
			// Vibration timings in milliseconds: start at once, vibrate 1000, pause 1000, vibrate
			// 1000.
			long[] pattern = {0, 1000, 1000, 1000};

			Gson gson = new Gson();
			pushNotificationPayload fcmPayload = gson.fromJson(remoteMessage.getData().get("body"),pushNotificationPayload.class);
			fcmPayload.setTitle(remoteMessage.getData().get("title"));
			Intent intent = new Intent(this, SeldalioSharedActivity.class);
			if (fcmPayload.getSeldalioAction() == 1) {
				int curjobID = fcmPayload.getSeldalioJob();
				intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
				intent.putExtra("REBOOK_JOB",curjobID);
			}
			if (fcmPayload.getSeldalioAction() == 2) {
				int curjobID = fcmPayload.getSeldalioJob();
				intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
				intent.putExtra("TRACK_JOB",curjobID);
			}
			if (fcmPayload.getSeldalioAction() == 3) {
				int curjobID = fcmPayload.getSeldalioJob();
				intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
				intent.putExtra("VIEW_JOB",curjobID);
				if (fcmPayload.getSeldalioStatus() == SeldalioDefs.STATUS_COMPLETE)
					intent.putExtra("SHOW_FEEDBACK",true);
				intent.putExtra("REFRSH_STATUS",true);
			}
			if (fcmPayload.getSeldalioAction() == 4) {
				int curjobID = fcmPayload.getSeldalioJob();
				intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
				intent.putExtra("VIEW_JOB",curjobID);
				intent.putExtra("REFRSH_STATUS",true);
				if (fcmPayload.getSeldalioStatus() == SeldalioDefs.STATUS_COMPLETE)
					intent.putExtra("SHOW_FEEDBACK",true);
			}
				// A distinct action per notification makes each Intent distinct. Otherwise, with
				// request code 0 and FLAG_UPDATE_CURRENT, a later notification would overwrite the
				// extras of an earlier one's PendingIntent.
				intent.setAction(Long.toString(System.currentTimeMillis())  + fcmPayload.getSeldalioUuid());
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			if (fcmPayload.getSeldalioAction() == 0) {
				pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
			}
			Notification notif;
			String	channelId = getString(R.string.default_notification_channel_id);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Notification.Builder notifBuilder =  new Notification.Builder(this)
						.setSmallIcon(R.drawable.ic_launcher)
						.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
						.setContentTitle( fcmPayload.getTitle())
						.setContentText(fcmPayload.getText())
						.setVibrate(pattern)
						.setAutoCancel(true)
						.setContentIntent(pendingIntent)
						.setPriority(Notification.PRIORITY_HIGH);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					notifBuilder.setChannelId(channelId);

				// A non-blank sound field only switches on the default notification sound; its
				// text is not used as a sound source.
				if (fcmPayload.getSound() != null && fcmPayload.getSound().trim().length() > 0) {
					notifBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				}

				Notification.BigTextStyle bigStyle = new Notification.BigTextStyle(notifBuilder);
				bigStyle.bigText(fcmPayload.getText());
				notif = bigStyle.build();
			}
			else {
				NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_launcher)
						.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
						.setContentTitle(fcmPayload.getTitle())
						.setContentText(fcmPayload.getText())
						.setVibrate(pattern)
						.setAutoCancel(true)
						.setContentIntent(pendingIntent)
						.setPriority(Notification.PRIORITY_HIGH);

				NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(notifBuilder);
				bigStyle.bigText(fcmPayload.getText());
				notifBuilder.setStyle(bigStyle);

					if (fcmPayload.getSound() != null && fcmPayload.getSound().trim().length() > 0) {
						notifBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}
				notif =  notifBuilder.build();
			}
			NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Creating the channel again with the same id does not add a second channel, so
				// doing it for every message is harmless.
				NotificationChannel notifChannel = new NotificationChannel(channelId, getString(R.string.default_notification_channel_name),NotificationManager.IMPORTANCE_DEFAULT);
				manager.createNotificationChannel(notifChannel);
			}
			// The id is fixed at 1, so each new push replaces the notification already shown.
			manager.notify(1, notif);
		}

		@Override
		public void onNewToken(String fcm_registration_token) {
			Log.i("ContentValues", "Refreshed token: " + fcm_registration_token);
			// Stores the refreshed push token in the settings, and update() saves it.
			DefaultSettings.getInstance().getSettings().fcm_registration_token = fcm_registration_token;
			DefaultSettings.getInstance().update();
		}
    }

	SeldalioSharedSettingsFragment settingFragment = null;
	public void setSettingFragment(SeldalioSharedSettingsFragment settingFragment)
	{
		this.settingFragment = settingFragment;
	}
	public SeldalioSharedSettingsFragment getSettingFragment()
	{
		return settingFragment;
	}

	public String getBuddyInfoTextHtml() {
		return getString(R.string.buddy_info_text);
	}
	boolean voucherAvailable = false;
	/**
	 * Only a user with a positive userID is checked. The reply goes to updateVoucherAvailable
	 * through the anonymous listener.
	 */
	public void checkVoucherAvailable(){
		Vouchers vouchers = new Vouchers();
		int userid = UserInfo.getInstance().getUser().userID;
		if(userid>0){
			vouchers.req.userID =userid;
			if (jsonVoucherReqHandler != null && !jsonVoucherReqHandler.isCancelled())
				jsonVoucherReqHandler.cancel(true);
			jsonVoucherReqHandler = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
				@Override
				public void onTaskComplete(String result) {
					LOG.i("BOOKER","Vouchers application: "+result);
					updateVoucherAvailable(result);
				}
			});
			jsonVoucherReqHandler.sendJSON(this, vouchers, false, null,true);

		}
	}
	/**
	 * Sets voucherAvailable to true when at least one voucher has a non-empty validFrom. An error,
	 * offline or unparsable reply, or an empty list, gives false. For example, two vouchers, one
	 * with validFrom "", and one with a date, gives true.
	 */
	public void updateVoucherAvailable(String result){
		Vouchers vouchers = new Vouchers();
		Object respObj = vouchers.response(result);
		if(respObj==null || vouchers.isErrorObj(respObj) || vouchers.isOfflineObj(respObj))
		{
			setIsVoucherAvailable(false);
		}else {
			// valid response
			vouchers.resp = (Vouchers.voucherResponse) respObj;
			if (vouchers.resp.vouchers != null && vouchers.resp.vouchers.size() > 0) {
				setIsVoucherAvailable(false);
				for (Voucher v : vouchers.resp.vouchers) {
					if (!v.validFrom.equals("")) {
						setIsVoucherAvailable(true);
						break;
					}
				}
			} else {
				setIsVoucherAvailable(false);
			}
		}
	}
	public boolean isVoucherAvailable(){
		return voucherAvailable;
	}

	public void setIsVoucherAvailable(boolean isVoucherAvailable){
		this.voucherAvailable = isVoucherAvailable;
	}

	public Certificate getSelfSignedCerfificate() {
		return null;
	}

	/**
	 * Fetches each server image name from the content URL and re-encodes it under the same name.
	 * Names ending in jpg or jpeg are saved as JPEG and the rest as PNG, which ignores the quality
	 * value of 80. A failure on one image is logged and skipped, and the result stays true, so the
	 * version is still saved.
	 */
	private class ImageDownloader extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				String contentUrl = BaseUrlDecider.getInstance().getContentUrl();
				List<String> vImages = getVehicleImages(false);
				if(vImages != null && vImages.size() > 0)
				{
					String vFolder = getVTImageFolder();
					for(String vImage:vImages)
					{
						try {
							URL url = new URL(contentUrl + vImage);
							InputStream in = url.openConnection().getInputStream();
							Bitmap bp = BitmapFactory.decodeStream(in);
							in.close();
							if(bp != null)
							{
								boolean isJpeg = vImage.toLowerCase(Locale.getDefault()).endsWith("jpg") || vImage.toLowerCase().endsWith("jpeg");

								String fileName = vFolder + "/" + vImage;	
								LOG.i("BOOKER", "downloading vt " + fileName);
								FileOutputStream imgStream = new FileOutputStream(fileName);
								bp.compress(isJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 80, imgStream);
								imgStream.close();
								bp.recycle();
							}
							Thread.sleep(2);
						}
						catch (Exception e) {
							LOG.e("BOOKER", "ImageDownloader exception in downloading "+e.getMessage());
						}
					}
				}
				else
				{
					LOG.e("BOOKER", "ImageDownloader no VT images");
				}
			}
			catch (Exception e) {
				LOG.e("BOOKER", "ImageDownloader "+e.getMessage());
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the main thread. The version is saved only after the loop has
			// finished, so an exception outside the loop causes another full download on the next
			// sync.
			if(result)
			{
				saveVTImageVersion();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Downloads the shortcut file as UTF-8 and joins its lines without newlines. The result is
	 * written to the fixed local file. It returns false when no file name is set or any step
	 * fails.
	 */
	private class AddShortcutsDownloader extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try 
			{	
				if(addressShortcutFilename() != null && addressShortcutFilename().length() > 0)
				{
					String alUrlStr = BaseUrlDecider.getInstance().getContentUrl() + addressShortcutFilename();
					URL u = new URL(alUrlStr);
					BufferedReader reader = new BufferedReader(new InputStreamReader(u.openStream(), "UTF-8"), 8192);
					String strLine;
					String response = "";
					while ((strLine = reader.readLine()) != null) { 
						response += strLine;
					} 
					reader.close();
					
					String fileName = getAddShortcutFolder() + "/"+ ADD_SHORTCUT_FILENAME;	
					LOG.i("BOOKER", "saving address shortcut to " + fileName);
					FileOutputStream fos = new FileOutputStream(fileName);
					OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
					BufferedWriter writer = new BufferedWriter(osw, 8192);
					writer.write(response);
					writer.close();
					osw.close();
					fos.close();
				}
				else
					return false;
			}
			catch (Exception e) {
				LOG.e("BOOKER", "AddShortcutsDownloader " + e.getMessage());
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// The version is saved only after the file has been written. A failed download
			// therefore keeps the old version, and the next sync tries again.
			if(result)
			{				
				saveAddShortcutVersion(hello.resp.addressShortcutVersion);
				parseAddressShortcuts();
			}
				
			super.onPostExecute(result);
		}
	}

}
