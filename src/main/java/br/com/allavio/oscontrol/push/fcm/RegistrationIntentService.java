/*
 * Fetches the device's FCM registration token when the service is started and passes it to
 * PushRegistrationService. It then stores in default shared preferences whether the push server
 * accepted it. After that it sends a local REGISTRATION_COMPLETE broadcast so the UI learns that
 * registration finished. If the token fetch fails, it stores false and returns without
 * broadcasting.
 */
package br.com.allavio.oscontrol.push.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.allavio.oscontrol.push.PushRegistrationService;
import br.com.allavio.oscontrol.push.QuickstartPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Each name is subscribed as /topics/ plus the name by subscribeTopics.
     */
    private static final String[] TOPICS = {"allavio", "nort-brasil"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The listener captures these preferences and writes to them after onHandleIntent has
        // returned.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Log.i(TAG, "GCM Registration onHandleIntent");

        // getToken is asynchronous, so this listener runs after onHandleIntent has already
        // returned. It runs on a background thread, as the POST to the push server must.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {

                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                Log.i(TAG, "FCM Registration Token: " + token);

                // Records whether the push server took the token.
                sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sendRegistrationToServer(token)).apply();


                // Notify UI that registration has completed.
                Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
                // RegistrationIntentService.this supplies the service as the context, because this
                // inside the listener is the anonymous class.
                LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(registrationComplete);

            }
        });
    }


    private boolean sendRegistrationToServer(String token) {
        // Sends a fixed package name with debug mode off, whatever build is running.
        return PushRegistrationService.onRegister(this, token, "br.com.allavio.oscontrol", false);
    }


    /**
     * subscribeToTopic returns tasks that are not awaited here, so a failed subscription does not
     * reach the caller.
     */
    private void subscribeTopics() throws IOException {
        FirebaseMessaging pubsub = FirebaseMessaging.getInstance();
        for (String topic : TOPICS) {
            pubsub.subscribeToTopic("/topics/" + topic);
        }
    }
}
