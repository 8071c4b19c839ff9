// Stand-in for Firebase Cloud Messaging (not served). getToken gives a registration token
// derived from the device's hardware id, so one device always gets the same token.
package com.google.firebase.messaging;

import com.cyvifen.android.netsvpn.DeviceInfo;

import java.security.MessageDigest;

import r3.g_2;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public g_2 getToken() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("fcm:" + DeviceInfo.getHardwareId()).getBytes("UTF-8"));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02x", b));
            }
            return new g_2(token.toString(), null);
        } catch (Exception e) {
            return new g_2(null, e);
        }
    }
}
