package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.tasks.Manager;
import com.cyvifen.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import compat.NotificationChannels;

import logging.Log2;

/**
 * Lightweight notification-based progress reporter for the Market (apps store).
 */
public abstract class MarketNotifier
{
	/**
	 * enabled is true for states where a command, download or install is under way, and false for
	 * idle or final states.
	 */
	public enum DownloadState
	{
		STILL_NOT_START(false),
		DOWNLOAD_ERROR(false),
		INSTALL_ERROR(false),
		DOWNLOAD_STOPPED(false),
		INSTALL_FINISH(false),
		GOT_COMMAND(true),
		DOWNLOAD_START(true),
		DOWNLOAD_FINISH(true),
		INSTALL_START(true),
		EDIT_APK(true),
		INSTALL_WAIT_USER(true),
		DOWNLOADING_IN_PROCESS(true);

		private final boolean enabled;

		DownloadState(boolean enabled)
		{
			this.enabled = enabled;
		}

		public boolean isEnabled()
		{
			return enabled;
		}
	}

	private static final String marketTitle = CyviFenApplication.AppBranding.getAppName() + " Market";
	private static WeakReference<NotificationManagerCompat> managerRef;

	// Cached small icon resource id; 0 means not yet resolved.
	private static int cachedIconRes = 0;

	/**
	 * Updates the download/install progress shown in the status-bar notification.
	 * Does nothing when the item is null or its notification is off.
	 *
	 * @param info the entity whose state changed
	 */
	static void showDownloadNotification(PatternHolder.DownloadItem info)
	{
		if (info == null || !info.showNotification) return;

		final String label = buildTitle(info);
		String title = marketTitle;
		Object[] args = {label};
		int titleId;
		String message = null;
		String summary = null;
		boolean spinner = false;
		int max = 0;
		int percent = 0;
		boolean indeterminate = true;
		// By default a tap opens the store page for this package. Some cases below replace p.
		Intent intent = WebSite.createIntent(CyviFenApplication.instance, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).setAction(Intent.ACTION_MAIN);
		intent.putExtra("client_single_page", "apps_store");
		intent.putExtra("package_name", info.packageName);
		// Request code 777 is shared with the INSTALL_FINISH intent. FLAG_UPDATE_CURRENT makes a
		// newer intent replace the extras of the existing one.
		PendingIntent p = PendingIntent.getActivity(CyviFenApplication.instance.getApplicationContext(), 777, intent, CyviFenApplication.pendingIntentFlags | PendingIntent.FLAG_UPDATE_CURRENT);
		Intent launchIntent;
		HashMap map;

		try
		{
			switch (info.getState())
			{
				case DOWNLOAD_ERROR:
					titleId = R.string.shop_notification_download_error;
					// The stack trace is shown only when the debug value is positive. Otherwise
					// message stays null and no expanded text is set.
					if (NsVpnClient.isDebugValuePositive())
						message = Utils.getString(R.string.shop_notification_download_error, label) + "\n" + Log.getStackTraceString(info.getError());
					break;
				case INSTALL_ERROR:
					titleId = R.string.shop_notification_installation_error;
					if (NsVpnClient.isDebugValuePositive())
						message = Utils.getString(R.string.shop_notification_installation_error, label) + "\n" + Log.getStackTraceString(info.getError());
					break;
				case GOT_COMMAND:
				case DOWNLOAD_START:
					titleId = R.string.shop_notification_got_command;
					spinner = true;
					break;
				case DOWNLOAD_FINISH:
					titleId = R.string.shop_notification_download_finished;
					break;
				case INSTALL_START:
				case EDIT_APK:
					titleId = R.string.shop_notification_installation_start;
					spinner = true;
					break;
				case INSTALL_FINISH:
					titleId = R.string.shop_notification_installation_finish;
					launchIntent = Utils.getPackageManager().getLaunchIntentForPackage(info.packageName);
					if (launchIntent != null)
					{
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// A tap opens the installed app if it has a launch activity. Otherwise it
						// falls back to the store page.
						p = PendingIntent.getActivity(CyviFenApplication.instance.getApplicationContext(), 777, launchIntent, CyviFenApplication.pendingIntentFlags | PendingIntent.FLAG_UPDATE_CURRENT);
					}
					break;
				case DOWNLOAD_STOPPED:
					titleId = R.string.shop_notification_download_stopped;
					break;
				case INSTALL_WAIT_USER:
					titleId = R.string.shop_notification_wait_user;
					map = new HashMap();
					map.put("PACKAGE_EXTRA_PATH", info.apkPath);
					map.put("PACKAGE_EXTRA_NAME", info.packageName);
					// A tap runs the install task for the downloaded APK. It uses its own request
					// code, 888.
					intent = Manager.buildTaskIntent("InstallApkFromPath", map, false);
					p = PendingIntent.getService(CyviFenApplication.instance.getApplicationContext(), 888, intent, CyviFenApplication.pendingIntentFlags | PendingIntent.FLAG_UPDATE_CURRENT);
					break;
				case DOWNLOADING_IN_PROCESS:
					final double downloaded = info.getProgress().getPercentage();
					// The progress layout is used only after some percentage is known. At 0 just
					// the plain title is shown.
					if (downloaded > 0)
					{
						titleId = R.string.shop_notification_downloading_percentages;
						// The market title moves to the summary line and the item label becomes
						// the title, e.g. "'Maps' is downloading".
						summary = title;
						title = label + " is downloading";
						max = info.getProgress().getTotalSize();
						// An unknown total (<= 0) gives an indeterminate bar at 0. Otherwise
						// percent holds the downloaded size on the same scale as max, e.g. 500 of
						// 2000.
						indeterminate = max <= 0;
						percent = indeterminate ? 0 : info.getProgress().getDownloadedSize();
						message = Utils.getString(R.string.shop_notification_downloading_in_process, label) + "\n" + Utils.getString(R.string.shop_notification_downloading_percentages, downloaded);
						args = new Object[]{downloaded};
						spinner = true;
					}
					else
						titleId = R.string.shop_notification_downloading_in_process;
					break;
				default:
					// STILL_NOT_START: nothing to show
					return;
			}

			NotificationCompat.Builder mb = buildNotification(title, Utils.getString(titleId, args));
			// Only states that set spinner pass progress values. max and percent stay 0 everywhere
			// else.
			if (spinner) mb.setProgress(max, percent, indeterminate);
			if (message != null)
			{
				NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(message);
				if (summary != null) style.setSummaryText(summary);
				mb.setStyle(style);
			}
			if (p != null)
			{
				try
				{
					mb.setContentIntent(p);
					mb.setAutoCancel(true);
				}
				catch (Exception e)
				{
					Log2.logError("Notifications", "CreateDownloadCommandNotification " + e);
				}
			}
			// All market notifications share id 100, so each call replaces the previous one and
			// only one item shows at a time.
			postNotification(mb);
		}
		catch (Exception ignored) {}
	}

	private static void postNotification(NotificationCompat.Builder mb)
	{
		getNotificationManager().notify(100, mb.build());
	}

	private static NotificationCompat.Builder buildNotification(CharSequence title, CharSequence message)
	{
		// Channels exist only from API 26. The id must match the one passed to the builder below.
		if (Build.VERSION.SDK_INT >= 26)
			ensureChannel("MARKET_CHANNEL", R.string.market_channel_name, R.string.market_channel_description);

		return new NotificationCompat.Builder(CyviFenApplication.instance, "MARKET_CHANNEL")
				.setSmallIcon(getSmallIcon())
				.setContentTitle(title)
				.setContentText(message);
	}

	private static void ensureChannel(String channelId, int nameRes, int descriptionRes)
	{
		createChannel(channelId, CyviFenApplication.instance.getString(nameRes), CyviFenApplication.instance.getString(descriptionRes));
	}

	private static void createChannel(String channelId, String channelName, String description)
	{
		NotificationChannel channel = NotificationChannels.create(channelId, channelName,
			NotificationManager.IMPORTANCE_LOW);
		channel.setDescription(description);
		NotificationManager nm = (NotificationManager) CyviFenApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
			nm.createNotificationChannel(channel);
	}

	public static int getSmallIcon()
	{
		// Resolved once. The drawable "ns_icon_small_noti" is preferred when present, since
		// getIdentifier returns 0 when a name is not found.
		if (cachedIconRes == 0)
		{
			int res = CyviFenApplication.instance.getResources().getIdentifier("ns_icon_small_noti", "drawable", CyviFenApplication.instance.getPackageName());
			cachedIconRes = (res > 0) ? res : R.drawable.ns_icon_small;
		}
		return cachedIconRes;
	}

	public static NotificationManagerCompat getNotificationManager()
	{
		// The manager is held weakly, so one collected since the last call is made again.
		NotificationManagerCompat manager = managerRef == null ? null : managerRef.get();
		if (manager == null)
		{
			try
			{
				managerRef = new WeakReference<>(manager = NotificationManagerCompat.from(CyviFenApplication.instance));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}


		return manager;
	}

	private static String buildTitle(PatternHolder.DownloadItem info)
	{
		String appName = info.appInfo.name;
		String cmdName = info.displayName;
		// The display name wins unless empty, and the result is wrapped in single quotes, e.g.
		// "'Maps'".
		return "'" + (Utils.isEmpty(cmdName) ? appName : cmdName) + "'";
	}
}
