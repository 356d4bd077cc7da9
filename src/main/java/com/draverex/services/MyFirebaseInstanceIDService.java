/*
 * Receives registration-token refreshes from Firebase Instance ID, logs the event without the
 * token, builds a SharedPreference with this service as its context and hands the new token to
 * sendRegistrationToServer.
 */
package com.draverex.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.draverex.utils.SharedPreference;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseInstanceID";

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // The token itself is not written to logcat
        Log.d(TAG, "Refreshed token received");
        new SharedPreference(this);
        sendRegistrationToServer(refreshedToken);
    }


    private void sendRegistrationToServer(String token) {
    }
}
