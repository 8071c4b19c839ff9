// Stand-in for Firebase Cloud Messaging (not served). getToken gives a registration token
// derived from the device's hardware id, so one device always gets the same token.
package com.google.firebase.messaging;

import com.cyvifen.android.netsvpn.DeviceInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.MessageDigest;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("fcm:" + DeviceInfo.getHardwareId()).getBytes("UTF-8"));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02x", b));
            }
            return Tasks.forResult(token.toString());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
