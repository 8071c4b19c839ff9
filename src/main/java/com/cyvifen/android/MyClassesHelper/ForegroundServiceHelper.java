/*
 * Promotes services to the foreground and starts services with a fallback. A service's
 * onStartCommand passes itself, as a ServiceHost, to startForegroundIfNeeded. That method marks
 * the service running and, only when the intent carries the IS_FOREGROUND_SERVICE extra, builds
 * the notification on its channel and calls startForeground. startServiceWithFallback is the other
 * half: when a plain start fails or returns null on Android O and later, it sets that same extra
 * and calls startForegroundService, so the started service then promotes itself.
 */
package com.cyvifen.android.MyClassesHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.utils.Utils;

import java.util.Objects;

import logging.Log2;

import notifications.Watchdog;

import compat.ChannelGuard;
import compat.NotificationChannels;

public abstract class ForegroundServiceHelper {

    /**
     * Channel id shared by channel creation and the notification builder; both must use the same
     * value for the notification to land on the created channel.
     */
    private static String channelId = "service_notification";

    /**
     * Registers the channel each time a notification is built; any error is logged at debug level
     * and swallowed, so building still goes ahead.
     */
    private static void createNotificationChannel(Service context) {
        try {
            final NotificationManager notificationManager = (NotificationManager) Objects.requireNonNull(context.getSystemService(Context.NOTIFICATION_SERVICE));
            ChannelGuard.ensure();

            final NotificationChannel notificationChannel = NotificationChannels.create(channelId,
                    context.getString(R.string.service_notification_channel_name),
                    NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setDescription(context.getString(R.string.service_notification_channel_description));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(notificationChannel);
        } catch (Throwable thr) {
            Utils.logDebug("createChannel: " + thr);
        }
    }

    private static Notification buildNotification(Service context) {
        createNotificationChannel(context);
        ChannelGuard.ensure();
        return Watchdog.createBuilder(context, channelId)
                .setContentTitle(context.getString(R.string.service_notification_content_title))
                .setContentText(context.getString(R.string.service_notification_content_text))
                .build();
    }

    /**
     * The running flag is set on the first call whatever the intent holds, so later calls on a
     * running host return at once and cannot promote it. The service classes clear it again in
     * onDestroy. A null intent or a missing extra leaves the service in the background.
     */
    public static void startForegroundIfNeeded(ServiceHost serviceHost, Intent intent) {
        try {
            if (serviceHost.isRunning()) {
                return;
            } else {
                serviceHost.setRunning(true);
            }

            boolean isForegroundService = intent != null && intent.getBooleanExtra("IS_FOREGROUND_SERVICE", false);
            if (!isForegroundService) {
                return;
            }

            Utils.logInfo("HelperServices", serviceHost.getName() + " - myStartForegroundIfNeeded - IS_FOREGROUND_SERVICE", 3);
        } catch (Throwable thr) {
            Log2.logWarning("HelperServices", "On 'myStartForegroundIfNeeded' " + thr);
            return;
        }

        try {
            Notification notification = buildNotification(serviceHost.getService());
            // Notification id 2. Failures in building or promoting are logged.
            serviceHost.getService().startForeground(2, notification);
        } catch (Throwable t) {
            Log2.logWarning("HelperServices", serviceHost.getName() + " - startForeground failed: " + t);
        }
    }

    public static ComponentName startService(Intent intent) {
        return startServiceWithFallback(intent, true);
    }

    /**
     * Returns the started component, or null when both starts fail. With throwOnFallback true,
     * error texts are collected and logged; with false, failures stay silent. Example: the plain
     * start throws X and the foreground start throws Y, so the logged error reads "X, e2: Y".
     */
    public static ComponentName startServiceWithFallback(Intent intent, boolean throwOnFallback) {
        String error = null;
        ComponentName componentName = null;
        try {

            componentName = CyviFenApplication.instance.startService(intent);
            // A null result counts as failure and falls through to the foreground attempt, but
            // records no error text.
            if (componentName != null) {
                return componentName;
            }

        } catch (Throwable e) {
            if (throwOnFallback) {
                error = e.toString();
            }
        }

        // Fall back to a foreground service start
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // This is the extra startForegroundIfNeeded checks for, so the started service
                // promotes itself, as Android requires after startForegroundService.
                intent.putExtra("IS_FOREGROUND_SERVICE", true);
                componentName = CyviFenApplication.instance.startForegroundService(intent);

            } catch (Exception e) {
                if (throwOnFallback) {
                    StringBuilder sb = new StringBuilder();
                    if (error != null) {
                        sb.append(error).append(", ");
                    }
                    sb.append("e2: " + e.toString());
                    error = sb.toString();
                }
            }
        }

        if (componentName == null) {
            if (error != null) {
                Log2.logError("HelperServices", "myStartServiceForegroundIfNeeded got error: " + error + "\nintent: " + Utils.intentToString(intent));
            }
        }

        return componentName;
    }

    /**
     * Helper interface for a foreground service
     */
    public interface ServiceHost {
        Service getService();

        void setRunning(boolean running);

        String getName();

        boolean isRunning();
    }
}
