/*
 * Shows a simulated download as a progress notification when the button is tapped. The click
 * handler disables the button, calls notificationForOrders to fill the mNotifyManager and mBuilder
 * fields and post the first notification, then starts a worker thread. That thread advances the
 * bar and reposts under the same id, so one notification is updated in place. At the end it
 * switches to completion text and re-enables the button on the UI thread. notificationForOrders
 * must finish before the thread starts, because the thread reads both fields.
 */
package com.draverex.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.draverex.R;

public class MainPage extends AppCompatActivity {
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Serves as the notification id and, as the string "1", as the channel id, so every notify
     * call replaces the one before it.
     */
    int id = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.d("WebApp","CLICK");
                // One download at a time: its thread is the only one that updates mBuilder.
                v.setEnabled(false);
                // Set up the notification channel
                notificationForOrders("File Name");

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Runs 21 steps (0, 5, …, 100) with a one-second pause after each one, the
                        // last included, so the bar takes about 21 seconds to fill.
                        for (int progress = 0; progress <= 100; progress += 5) {
                            mBuilder.setProgress(100, progress, false);
                            mNotifyManager.notify(id, mBuilder.build());
                            try {
                                // An interrupt is only logged: it cuts short that one pause and
                                // the loop carries on.
                                Thread.sleep(1 * 1000);

                            } catch (InterruptedException e) {
                                Log.d("TAG", "sleep failure");
                            }


                        }
                        mBuilder.setContentText("Download completed");
                        // A max and progress of 0 remove the bar, leaving only the completion
                        // text, which the user can swipe away.
                        mBuilder.setProgress(0, 0, false).setOngoing(false);
                        mNotifyManager.notify(id, mBuilder.build());
                        // Views may only be changed on the main thread, so the worker thread posts
                        // the re-enable back to it.
                        runOnUiThread(() -> v.setEnabled(true));

                    }
                }).start();

            }
        });
    }

    private void notificationForOrders(String fileName) {

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26 (O); older versions build the notification
        // without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // IMPORTANCE_LOW shows the notification without making a sound. Creating a channel
            // whose id already exists updates that channel rather than adding a second one.
            NotificationChannel channel = new NotificationChannel(String.valueOf(id), fileName, NotificationManager.IMPORTANCE_LOW);


            // Configure the notification channel.
            channel.setDescription("Downloading . . . .");
            channel.setSound(null, null);

            channel.enableLights(false);
            channel.setLightColor(Color.BLUE);

            channel.enableVibration(false);
            mNotifyManager.createNotificationChannel(channel);

            mBuilder = new NotificationCompat.Builder(this, channel.getId());

            mBuilder.setContentTitle(fileName)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notifications)
                    .setContentText("Downloading . . . .")
                    .setColor(ContextCompat.getColor(this, R.color.trans))
                    .setAutoCancel(false);

            // Posts the initial "Downloading" state before the worker thread sends its first
            // progress update.
            mNotifyManager.notify(id, mBuilder.build());

        } else {

            mBuilder = new NotificationCompat.Builder(this)
                    .setOngoing(true)
                    .setContentTitle(fileName)
                    .setContentText("Downloading . . . .")
                    .setAutoCancel(false)
                    .setColor(ContextCompat.getColor(this, R.color.trans))
                    .setSmallIcon(R.drawable.ic_notifications);
            mNotifyManager.notify(id, mBuilder.build());
        }
    }
}
