/*
 * Handles Firebase Cloud Messaging callbacks for the app. A new registration token is posted, with
 * the stored company number and user id, to insertRegID.php by RegIdUploadTask on the thread pool.
 * Each incoming message becomes a high-priority notification whose text is the data payload's
 * "message" value, with an optional picture downloaded from the "picture" URL. Posting it also
 * sets MainLoginActivity's unread-message and rota-acknowledgement flags, and a "<userId> LOGOUT"
 * message deletes the app's local files.
 */
package com.apps.oneplansoftware.oneplan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

	
	/**
	 * Called when a new registration token is generated; the token is sent
	 * to the server.
	 */
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		
		Log.e("NEW_TOKEN", token);
		
		// The upload runs on the thread pool and is skipped when no user id is stored.
		sendTokenToServer(token);
		
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		
		// getNotification returns null when the message carries only a data payload; the code
		// below uses it only for the picture summary and checks for null before that use.
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		
		final Map<String, String> data = remoteMessage.getData();

		Log.d("FROM", remoteMessage.getFrom());
		
		showNotification(notification,data);

		
	}

	private void showNotification(RemoteMessage.Notification notification, Map<String, String> data) {

		Bundle bundle = new Bundle();
		// The picture URL is also handed to MainLoginActivity as an extra, so tapping the
		// notification passes it on.
		bundle.putString("picture", data.get("picture"));
	
		Intent intent = new Intent(this, MainLoginActivity.class);

		intent.putExtras(bundle);
		
		// The text comes from the data payload's "message" key; without it the text is empty and
		// the logout check below does not match.
		String message = data.get("message");
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras with those of the latest message.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Uri defaultSoundUri= RingtoneManager. getDefaultUri( RingtoneManager. TYPE_NOTIFICATION);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
				.setContentTitle("Care Rota")
				.setSmallIcon(R.drawable.appicon)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);
		
		try {
			String picture = data.get("picture");
			if (picture != null && !"".equals(picture)) {
				URL url = new URL(picture);
				// The image is fetched on the thread running this callback before the notification
				// is posted; on an IOException the trace is printed and the big-text style set
				// above stays in use.
				Bitmap bigPicture = BitmapFactory.decodeStream(url
						.openConnection().getInputStream());
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(
						bigPicture);
				if (notification != null) {
					bigPictureStyle.setSummaryText(notification.getBody());
				}
				// A builder holds one style, so the picture style replaces the big-text style.
				builder.setStyle(bigPictureStyle);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


		// Since android Oreo notification channel is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id matches the one given to the builder above; creating a channel that
			// already exists does not add a second one.
			NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id),
					"FCM",
					NotificationManager.IMPORTANCE_DEFAULT);
			
			channel.setDescription("Firebase Cloud Messaging");
			channel.setShowBadge(true);
			channel.canShowBadge();
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);
			channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
			mNotificationManager.createNotificationChannel(channel);
		}
		
		// Every message uses notification id 0, so a new message replaces the one still shown.
		mNotificationManager.notify(0, builder.build());

		// Both flags are set for every message, whatever its content.
		MainLoginActivity.unreadMessages = true;
		MainLoginActivity.rotaAckRequested = true;

		OnePlanStorage store = new OnePlanStorage(getApplicationContext());

		// A logout message for this user wipes all local files
		if ((store.getUserId()+" LOGOUT").equals(message)) {
			// Only the top level of the files directory is walked, and File.delete does not remove
			// a directory that still has contents.
			File[] files = getFilesDir().listFiles();

			if (files != null) {
				for(File f : files)
					f.delete();
			}
		}
	}
	
	/**
	 * Sends the registration token to the server.
	 * 
	 * @param token
	 *            The new token.
	 */
	
	private void sendTokenToServer(String token) {
		RegIdUploadTask registerTask = new RegIdUploadTask();
		registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
	}

	private class RegIdUploadTask extends AsyncTask<String, Void, String> {
		private OnePlanStorage userStore;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			userStore = new OnePlanStorage(getApplicationContext());

			try {
				// With no stored user id the task returns null without contacting the server.
				if (userStore.getUserId() != null) {
					if (userStore.getUserId() != null) {
						URL url = new URL(OnePlan.server + "/ob/app/insertRegID.php");
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

						urlConnection.setRequestMethod("POST");
						urlConnection.setDoOutput(true);

						DataOutputStream ds = new DataOutputStream(urlConnection.getOutputStream());

						String data = "cnumber=" + userStore.getCompanyNumber() + "&iduser=" + userStore.getUserId() + "&regid=" + params[0];

						ds.writeBytes(data);

						String response = "";
						// Status 200 returns the body lines joined without separators, any other
						// status returns an empty string, and an exception returns "true".
						if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

							String line = "";
							BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
							while ((line = br.readLine()) != null) {
								response += line;
							}

							return response;
						}
						return response;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				return "true";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!"true".equals(result)) {
			} else {

			}
		}
	}
	
	
}
