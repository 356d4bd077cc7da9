/*
 * Downloads an image from a URL and then posts a notification showing it, as a self-starting
 * AsyncTask. The constructor stores the context and calls execute at once. doInBackground fetches
 * the bitmap, falling back to the bundled web_icon drawable on any exception. onPostExecute then
 * posts, on the main thread, a high-importance notification on channel "0" with a random id. The
 * notification has no title or text, only the icon, sound, colour and the picture when there is
 * one. Tapping it opens MainPage.
 */
package com.draverex.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.draverex.R;
import com.draverex.activity.MainPage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * The suppressed lint warning concerns the task holding a Context in a field while it runs.
 */
@SuppressLint("StaticFieldLeak")
public class NotificationImage extends AsyncTask<String, Void, Bitmap> {
    private Context context;

    /**
     * AsyncTask.execute must be called on the main thread, so this constructor must be called
     * there too; the URL is passed as the single parameter.
     */
    public NotificationImage(Context context, String image) {
        this.context = context;
        execute(image);
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        String image = strings[0];
        // An empty URL skips the download and returns a null bitmap, which gives a notification
        // without a picture.
        if (image.isEmpty()) {
            return null;
        } else {
            return getBitmapfromUrl(image);
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        notificationForOrders(bitmap);
    }

    private Bitmap getBitmapfromUrl(String imageurl) {
        Bitmap bitmap;
        try {
            URL url = new URL(imageurl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Decoding the fallback drawable uses the stored context, because an AsyncTask has no
            // resources of its own.
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.web_icon);
        }
        return bitmap;
    }

    private Intent setIntent() {
        Intent intent = new Intent(context, MainPage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private void notificationForOrders(Bitmap bitmap) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Random random = new Random();
        // The id, from 0 to 999, is also the request code. A repeated value replaces the earlier
        // notification and refreshes its PendingIntent through FLAG_UPDATE_CURRENT.
        int id = random.nextInt(1000);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id /* Request code */, setIntent(),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String ids = "0";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // The channel id "0" is the same one the messaging service uses, so creating it here
            // renames that shared channel to "title".
            NotificationChannel notificationChannel = new NotificationChannel(ids, "title", importance);

            notificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ids);
            // No content title or text is set, so only the icon and, when present, the picture
            // show.
            builder.setSmallIcon(R.drawable.ic_notifications)   // required
                    .setSound(soundUri)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setColor(ContextCompat.getColor(context, R.color.trans))
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setContentIntent(resultPendingIntent);
            if (bitmap != null) {
                builder.setStyle(
                        new NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                );
            }

            notificationManager.notify(id, builder.build());
        } else {

            // Before API 26 there are no channels, so the sound is set directly on the builder.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)  // required
                    .setColor(ContextCompat.getColor(context, R.color.trans))
                    .setSound(soundUri)
                    .setSmallIcon(R.drawable.ic_notifications) // required
                    .setOngoing(true)
                    .setContentIntent(resultPendingIntent)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));

            if (bitmap != null) {
                builder.setStyle(
                        new NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                );
            }

            notificationManager.notify(id, builder.build());

        }
    }
}
