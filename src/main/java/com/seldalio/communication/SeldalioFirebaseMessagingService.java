/*
 * Turns incoming push messages into system notifications and keeps the messaging registration
 * token. onMessageReceived parses the message's body data entry as JSON into a
 * pushNotificationPayload. It picks activity extras from the payload's action code, wraps them in
 * a PendingIntent, and builds the notification with the compat or platform builder depending on
 * API level. onNewToken stores a new token in the shared DefaultSettings and persists it at once.
 */
package com.seldalio.communication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedActivity;
import com.seldalio.seldalioShared.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

public class SeldalioFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "FCM_Service";


	@Override
	public void onMessageReceived(RemoteMessage message) {
		Log.d("BOOKER", "From: " + message.getFrom());
		Log.d("BOOKER", "Notification Data: " + message.getData());

		PendingIntent contentIntent;
		Notification notification;

		// Vibration pattern in milliseconds: no delay, then one second on, one second off, one
		// second on.
		long[] arrayMilli = {0, 1000, 1000, 1000};
		// The title arrives as its own data entry, not inside the JSON body, so it is copied in
		// separately.
		pushNotificationPayload pushPayload = new Gson().fromJson(message.getData().get("body"), pushNotificationPayload.class);
		pushPayload.setTitle(message.getData().get("title"));

		Intent intent = new Intent(this, SeldalioSharedActivity.class);
		// Actions 1 to 3 open the previous-bookings fragment and pass the job number under
		// REBOOK_JOB, TRACK_JOB or VIEW_JOB; action 4 opens that fragment with no job.
		if(pushPayload.getSeldalioAction()==1){
			int key = pushPayload.getSeldalioJob();
			intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			intent.putExtra("REBOOK_JOB",key);
		}
		if(pushPayload.getSeldalioAction()==2){
			int key = pushPayload.getSeldalioJob();
			intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			intent.putExtra("TRACK_JOB",key);
		}
		if(pushPayload.getSeldalioAction()==3){
			int key = pushPayload.getSeldalioJob();
			intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			intent.putExtra("VIEW_JOB",key);
		}

		if(pushPayload.getSeldalioAction()==4){
			intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		}
		// A unique action per message keeps PendingIntents apart. With request code 0 and
		// FLAG_UPDATE_CURRENT, intents that are equal would share one PendingIntent, and an older
		// notification would pick up the newer extras.
		intent.setAction(Long.toString(System.currentTimeMillis()) + pushPayload.getSeldalioUuid());
		contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Action 0 replaces the intent with an empty one, so the tap carries no target activity
		// and no extras.
		if(pushPayload.getSeldalioAction()==0){
			contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		}

		// Below Lollipop the compat builder is used; the other branch uses the platform builder.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			NotificationCompat.Builder nBuild= new NotificationCompat.Builder(this);
			nBuild.setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
					.setContentTitle(pushPayload.getTitle())
					.setContentText(pushPayload.getText())
					.setVibrate(arrayMilli)
					.setAutoCancel(true).setContentIntent(contentIntent)
					.setPriority(Notification.PRIORITY_HIGH)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(pushPayload.getText()));
			// Any non-blank sound value turns on the default notification sound; the value itself
			// does not pick the tone.
			if (pushPayload.getSound()!=null && pushPayload.getSound().trim().length()>0)
				nBuild.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			notification = nBuild.build();
		} else {
			String id = getString(R.string.default_notification_channel_id);
			Notification.Builder builder = new Notification.Builder(this);
			builder.setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
					.setContentTitle(pushPayload.getTitle())
					.setContentText(pushPayload.getText())
					.setVibrate(arrayMilli)
					.setAutoCancel(true).setContentIntent(contentIntent)
					.setPriority(Notification.PRIORITY_HIGH);
			// Channels exist only from Oreo on, so the channel id from the string resource is set
			// only there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				builder.setChannelId(id);
			if (pushPayload.getSound()!=null && pushPayload.getSound().trim().length()>0)
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			notification = (new Notification.BigTextStyle(builder).bigText(pushPayload.getText())).build();
		}

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 means each new notification replaces the one still shown.
		mNotificationManager.notify(1, notification);
	}


	@Override
	public void onNewToken(String fcm_registration_token) {
		Log.i(TAG, "Refreshed token: " + fcm_registration_token);
		// Writes into the singleton's in-memory settings; update then serialises them to the
		// database so the token survives a restart.
		DefaultSettings.getInstance().getSettings().fcm_registration_token = fcm_registration_token;
		DefaultSettings.getInstance().update();
	}
}
