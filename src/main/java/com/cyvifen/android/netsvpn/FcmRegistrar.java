package com.cyvifen.android.netsvpn;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cyvifen.android.utils.Utils;

import logging.Logger;

/**
 * Keeps one FCM registration id, stores it under "registration_id" and reports it to the server
 * until the server confirms it. A confirmed id is recorded under "registration_id_sent".
 */
public class FcmRegistrar {

    private static FcmRegistrar instance;
    private ServerClient.ServerRequest regSender = null;
    private String regid = null;
    private FirebaseMessaging firebaseMessaging;

    private FcmRegistrar() {
        init();
    }

    private void init() {
        try {
            if (checkPlayServices()) {
                firebaseMessaging = FirebaseMessaging.getInstance();
                // A stored id counts only if it carries the current version stamp. Otherwise this
                // is empty and a new token is requested.
                String cRegid = getRegid(false);
                if (Utils.isNullOrEmpty(cRegid)) {
                    registerInBackground();
                } else if (!cRegid.equals(SharedPreferencesManager.getString("registration_id_sent", ""))) {
                    onRegidReceived(cRegid);
                }
            } else
                Utils.log("Fcm", "No valid Google Play Services APK found", 2);
        } catch (Throwable e) {
            Utils.logError("Fcm", "Start get error: " + e, 2);
        }
    }

    private boolean checkPlayServices() {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(CyviFenApplication.appContext);
            if (result != ConnectionResult.SUCCESS) {
                Logger.warning("Fcm", "No valid Google Play Services APK found (rc: " + result + ")");
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    public static FcmRegistrar getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new FcmRegistrar();
        return instance;
    }

    private void registerInBackground() {
        new Thread("register fcm in background") {
            @Override
            public void run() {
                try {
                    if (null == firebaseMessaging)
                        firebaseMessaging = FirebaseMessaging.getInstance();

                    firebaseMessaging.getToken().addOnCompleteListener(this::handleRegisterResult);
                } catch (Exception e) {
                    Utils.logError("Fcm", "registerInBackground get error: " + e, 3);
                }
            }

            private void handleRegisterResult(Task<String> regTask) {
                try {
                    if (!regTask.isSuccessful()) {
                        Utils.logError("Fcm", "registerInBackground task get error: " + regTask.getException(), 3);
                        return;
                    }

                    String fcmToken = regTask.getResult();
                    if (Utils.isNullOrEmpty(fcmToken))
                        Utils.logError("Fcm", "cannot get regid after register state", 3);
                    else {
                        Utils.log("Fcm", "get fcm id (length: " + fcmToken.length() + ")", 0);
                        onRegidReceived(fcmToken);
                    }

                } catch (Exception e) {
                    Utils.logError("Fcm", "cannot get regid - error in addOnSuccessListener: " + e, 3);
                }
            }
        }.start();
    }

    /**
     * Synchronized so that at most one sender runs. A different id stops the running sender and
     * starts a new one.
     */
    private synchronized void sendRegidToServerIfNeeded() {
        if (TextUtils.isEmpty(regid)) {
            Logger.debug("Fcm", "sendRegidToServerIfNeeded - regid is null");
            return;
        }

        if (SharedPreferencesManager.getString("registration_id_sent", "").equals(regid)) {
            Logger.debug("Fcm", "sendRegidToServerIfNeeded - regid already sent");
            return;
        }

        if (regSender != null) {
            if (regSender.getData().equals(regid)) {
                Logger.debug("Fcm", "sendRegidToServerIfNeeded - regid in sending");
                return;
            } else {
                Logger.debug("Fcm", "sendRegidToServerIfNeeded - new regid - stop old sending");
                regSender.stop();
            }
        }

        final ServerClient.ServerRequest sender = regSender = new ServerClient.ServerRequest("trf", regid);
        new Thread("sendRegidToServer") {
            @Override
            public void run() {
                boolean rc = false;
                // Retries every 600000 ms (10 minutes) until the server answers "pcr" = "1" and
                // the id is committed, or until the request is stopped. A failed commit resends at
                // once, without the wait. Each thread sends only its own request and id.
                while (!rc && !sender.stopped) {
                    ServerClient.send(sender);

                    if (sender.connected) {
                        String pcrStr = sender.getResponseParam("pcr");
                        if (pcrStr.length() > 0 && pcrStr.equals("1")) {
                            // Uses commit rather than apply, so the loop ends only once the
                            // confirmed id is on disk.
                            rc = SharedPreferencesManager.getInstance().putStringCommit("registration_id_sent", sender.getData());
                            continue;
                        }
                    }

                    SystemClock.sleep(600000);
                }
                synchronized (FcmRegistrar.this) {
                    if (regSender == sender) regSender = null;
                }
            }
        }.start();
    }

    private static void storeRegid(String cRegid) {
        if (Utils.isNullOrEmpty(cRegid))
            return;

        if (!cRegid.equals(SharedPreferencesManager.getString("registration_id", ""))) {
            SharedPreferencesManager.getInstance().putString("registration_id", cRegid);
        }

        // Must match the stamp getRegid compares. A stored id with any other stamp is treated as
        // absent.
        int ver = 4115;
        if (ver != SharedPreferencesManager.getInt("registration_id_app_version", -1)) {
            SharedPreferencesManager.getInstance().putInt("registration_id_app_version", ver);
        }
    }

    /**
     * Returns the in-memory id first. pureConf returns the stored id without the version check.
     * Otherwise returns "" when nothing is stored, the stamp differs or reading fails.
     */
    public String getRegid(boolean pureConf) {
        if (regid != null) return regid;
        String cRegid = "";
        try {
            cRegid = SharedPreferencesManager.getString("registration_id", "");
            if (pureConf) return cRegid;
            if (cRegid.length() == 0) return "";

            int ver = 4115;
            if (ver != SharedPreferencesManager.getInt("registration_id_app_version", 0)) {
                return "";
            }
        } catch (Exception e) {
        }
        return cRegid;
    }

    void onRegidReceived(String cRegid) {
        // The id is set in memory before sending, because sendRegidToServerIfNeeded reads the
        // field.
        regid = cRegid;
        storeRegid(cRegid);
        sendRegidToServerIfNeeded();
    }
}
