/*
 * Keeps an in-memory list of recently blocked apps and posts a single system notification for
 * them. addOrUpdateEntry finds an entry by package name and updates it or appends a new one,
 * dropping the oldest past 50. It then posts the notification under id 10000, which opens
 * ShowBlockNotifications, and stamps the app's last block time. Other methods remove entries whose
 * app is now allowed, time-table entries, or entries idle for 24 hours; the first two also cancel
 * the notification. The list is one Vector shared through the lazily created singleton.
 */
package com.cyvifen.android.netsvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.cyvifen.android.apps.AppInfo;
import com.cyvifen.android.utils.Utils;

import java.util.HashMap;
import java.util.Vector;

import app.notification.MarketNotifier;

public class UserNotification {
	/**
	 * Cap on entries; once the list grows past it, the oldest entry is dropped.
	 */
	private final int maxEntries = 50;
	private static NotificationManager notificationManager;
	private static UserNotification instance;
	/**
	 * Kept in insertion order, so firstElement is the oldest entry.
	 */
	private final Vector entries = new Vector(maxEntries);

	/**
	 * Returns null if any step throws.
	 */
	private static Notification buildNotification(
			Context context, CharSequence ticker,
			CharSequence title, CharSequence text, CharSequence subText, Intent intent) {
		try {
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context, createChannel("servernotichannel", R.string.server_noti_name, R.string.server_noti_desc));
	        builder.setContentTitle(title)
					.setContentText(text)
					.setTicker(ticker)
					.setLargeIcon(BitmapFactory.decodeResource(
							CyviFenApplication.instance.getResources(),
							R.drawable.ns_icon_small))
				.setSmallIcon(MarketNotifier.getSmallIcon()).setAutoCancel(true);
			   // The sub-text is set even when it is empty.
			   builder.setSubText(subText); 
		        if (text != null) 		    	   
		        	builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

			if (intent != null) 
				builder.setContentIntent(buildPendingIntent(context, intent));			

			return builder.build();

		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Create a notification channel and return the channel id
	 *
	 * @param chanId channel id string
	 * @param chanNameRes channel name resource string
	 * @param chanDiscRes channel description resource string
	 */
	private static String createChannel (String chanId, int chanNameRes, int chanDiscRes) {
	    // Channels exist only from API 26; below that, the id is returned and nothing is created.
	    if (Build.VERSION.SDK_INT >= 26) {
	        final String NS_NOTIFICATION_CHANNEL_NAME = CyviFenApplication.instance.getString(chanNameRes);
	        final String NS_NOTIFICATION_CHANNEL_DESC = CyviFenApplication.instance.getString(chanDiscRes);
	        NotificationChannel mChannel = new NotificationChannel(
	                chanId, NS_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
	        mChannel.setDescription(NS_NOTIFICATION_CHANNEL_DESC);
	        NotificationManager notificationManager = (NotificationManager) CyviFenApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
	        if (notificationManager != null) {
	            notificationManager.createNotificationChannel(mChannel);
	        }
	    }
	    return chanId;
	}

	public static UserNotification getInstance() {
		// Created on first use; the creation is not synchronized.
		if (instance == null)
			instance = new UserNotification();
		return instance;
	}

	public UserNotification() {

	}
	
    private static NotificationManager getNotificationManager(){
        if (notificationManager==null)
            notificationManager = (NotificationManager) CyviFenApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager;
    }

	private NotificationEntry findEntry(String packageName) {
		try{
			// Linear scan that returns the first entry with a matching package; any exception
			// yields null.
			for (NotificationEntry entry:(Vector<NotificationEntry>) entries){
				if (entry.packageName.equals(packageName)) return entry;
			}
		}catch(Exception e){}

		return null;
	}

	private static PendingIntent buildPendingIntent(Context context,
			Intent intent) {
		if (intent == null)
			return null;
		try {
			// The flags are added to the caller's own Intent object.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Request code 10000 with FLAG_CANCEL_CURRENT cancels any earlier matching
			// PendingIntent before a new one is made.
			return PendingIntent.getActivity(context, 10000, intent,
					PendingIntent.FLAG_CANCEL_CURRENT
							| CyviFenApplication.pendingIntentFlags);
		} catch (Exception e) {
			return null;
		}
	}

	public void addOrUpdateEntry(Context context, AppInfo appState, String packageName, CharSequence message, String type, PendingIntent contentIntent, Intent intent) {
		try {
			NotificationEntry notificationEntry = findEntry(packageName);

			// The display name comes from NsVpnService.formatCauseText, cast to String.
			String appName = (String)NsVpnService.formatCauseText(packageName);
			
			if (notificationEntry == null) {
				try {
					// The icon lookup throws for an unknown package, and then no entry is added.
					entries.add(new NotificationEntry(Utils.getPackageManager().getApplicationIcon(packageName),
									packageName, appName, message, type, contentIntent, intent));
					// Example: the 51st add makes the size 51 > 50, so the oldest entry is removed
					// and the size is back to 50.
					if (entries.size() > maxEntries)
						entries.remove(entries.firstElement());
				} catch (Exception e) {}
			}
			else {
				// An existing entry keeps its icon, name and type; only the message, the intents
				// and updatedAt change.
				notificationEntry.update(message, contentIntent, intent);
			}
				
			try{
				// Always uses id 10000, so each block replaces the previous notification. A tap
				// opens the list of blocked apps.
				showNotification(context,"",CyviFenApplication.AppBranding.getAppName(), 
						String.format(
								context.getResources().getString(R.string.block_cause_notification),
								appName), "", new Intent(context, ShowBlockNotifications.class));
			}
			catch(Throwable t){}
							
			// Set even when adding the entry failed. Seconds, as the VPN's 15-minute rate limit
			// compares it with NetServiceHelper.nowSeconds.
			appState.lastBlockTime = SystemClock.elapsedRealtime() / 1000;
		} catch (Exception e) {}
	}

	/**
	 * appsMap maps package names to AppInfo. Entries whose app has allow level 1 or more are
	 * removed; apps missing from the map stay.
	 */
	public void removeAllowedEntries(HashMap appsMap)
	{
		Vector entriesToRemove = new Vector();
		for (NotificationEntry entry:(Vector<NotificationEntry>) entries){
			AppInfo appState = (AppInfo)appsMap.get(entry.packageName);
			if (appState != null){
				if (appState.getAllowLevel() >= 1)
					entriesToRemove.add(entry);
			}
		}
		
		entries.removeAll(entriesToRemove);
		// Cancels the notification even when nothing was removed.
		cancelNotification();
	}
	
	void removeOldEntries() {
		try {
			// The cutoff uses the same clock, Utils.currentTime, that stamps createdAt and
			// updatedAt.
			long time24hoursAgo = Utils.currentTime()
					- (24 * 60 * 60 * 1000);
			Vector entriesToRemoveVec = new Vector();
			// Prunes the singleton's list, which is this list when called on the singleton.
			Vector userNotificationEntriesVec = UserNotification
					.getInstance().getEntries();

			for (NotificationEntry entry : (Vector<NotificationEntry>) userNotificationEntriesVec) {
				// Compares updatedAt, so an entry refreshed within 24 hours stays however old its
				// creation is.
				if (entry.updatedAt  < time24hoursAgo)
					entriesToRemoveVec.add(entry);
			}
			userNotificationEntriesVec
					.removeAll(entriesToRemoveVec);
		} catch (Exception e) {}
	}

	static class NotificationEntry {
		NotificationEntry(Drawable icon, String packageName, String appName,
				CharSequence message, String type, PendingIntent contentIntent,
				Intent intent) {
			this.icon = icon;
			this.packageName = packageName;
			this.appName = appName;
			this.message = message;
			this.type = type;
			this.contentIntent = contentIntent;
			this.intent = intent;
		}

		void update(CharSequence message, PendingIntent contentIntent,
				Intent intent) {
			// createdAt stays fixed; only updatedAt moves forward.
			updatedAt = Utils.currentTime();
			this.message = message;
			this.contentIntent = contentIntent;
			this.intent = intent;

		}

		Drawable icon;
		String packageName;
		long createdAt = Utils.currentTime();
		/**
		 * A new entry starts with updatedAt equal to its creation time.
		 */
		long updatedAt = createdAt;
		String appName;
		CharSequence message;
		String type;
		PendingIntent contentIntent;
		Intent intent;
	}

	public static void showNotification(Context context, CharSequence ticker,
			CharSequence title, CharSequence text, CharSequence subText, Intent intent) {
		try {
			// Fixed id 10000, shared with cancelNotification, so each post replaces the previous
			// one.
			getNotificationManager().notify(
					10000, buildNotification(context, ticker, title, text, subText, intent));

		} catch (Exception e) {}
	}

	void cancelNotification() {
		try{
			// The block notification's id (showNotification).
			getNotificationManager().cancel(10000);
		}
		catch(Exception e){}
	}

	public void removeTimeTableEntries() {
		Vector entriesToRemove = new Vector();
		for (NotificationEntry entry:(Vector<NotificationEntry>) entries){
			// Removes every entry of type time_table, then cancels the notification.
			if (entry.type.equals("time_table"))
				entriesToRemove.add(entry);
		}
		entries.removeAll(entriesToRemove);
		cancelNotification();
	}

	/**
	 * Returns the live Vector, not a copy; ShowBlockNotifications reads and prunes this same list.
	 */
	Vector getEntries() {
		return entries;
	}
	
	/**
	 * Returns null for an index out of range instead of throwing.
	 */
	NotificationEntry getEntry(int num) {
		try {
			return (NotificationEntry) entries.get(num);
		} catch (Exception e) {
		}
		return null;
	}

}
