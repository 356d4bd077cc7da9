/*
 * Turns each incoming Firebase Cloud Messaging message into a high-importance notification, with a
 * downloaded picture when one is given. onMessageReceived reads the title, body and image URL into
 * instance fields, from the notification payload if there is one and otherwise from the data map.
 * If none of the three is null, it starts MyDownloader. MyDownloader copies those fields, fetches
 * the picture off the main thread and then calls notificationForOrders on the main thread. Each
 * notification gets a random id and a tap intent that opens MainPage.
 */
package com.draverex.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.draverex.R;
import com.draverex.activity.MainPage;
import com.draverex.utils.MyApplication;
import com.draverex.utils.SharedPreference;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    SharedPreference sharedPreference = MyApplication.getAppSharedPreference();
    /**
     * These hold the values of the latest message and keep them between messages; post_id is read
     * only from the data map and is only logged.
     */
    String type = "", title = "", body = "", image = "", post_id = "";
    Map<String, String> mapData;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("WebApp", remoteMessage.toString());
        mapData = remoteMessage.getData();
        // When a notification payload is present, its title, body and image are used and the data
        // map is not consulted for them.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            Uri imageUrl = remoteMessage.getNotification().getImageUrl();
            // A missing image URL ends up as the empty string rather than null, so the message
            // still passes the check below and is shown without a picture.
            image = imageUrl != null ? imageUrl.toString() : null;
            if (image == null) {
                image = "";
            }
            Log.d("WebApp", title + "\n" + body + "\n" + image);
        } else if (mapData != null) {
            // Map.get returns null for a missing key. For example, data {title, body} with no
            // "image" key leaves image null, and no notification is posted.
            title = mapData.get("title");
            body = mapData.get("body");
            image = mapData.get("image");
            post_id = mapData.get("post_id");
            Log.d("WebApp", post_id + " " + title + "\n" + body + "\n" + image);
        }
        if (title != null && body != null && image != null) {
            // execute runs doInBackground on a background thread and onPostExecute on the main
            // thread; the task takes no parameters and reads its own copied fields.
            new MyDownloader().execute();   // create a task to download image then show the notification
        }
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing MainPage is brought to the top and receives the
     * intent through onNewIntent instead of being recreated.
     */
    private Intent setIntent() {
        Intent intent = new Intent(this, MainPage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * The field initialisers run when onMessageReceived constructs the task, so a later message
     * that overwrites the service fields does not change this notification.
     */
    private class MyDownloader extends AsyncTask<String, Void, Bitmap> {
        // This message's own text and picture, kept apart from the fields that the next message sets.
        private final String title = MyFirebaseMessagingService.this.title,
                body = MyFirebaseMessagingService.this.body, image = MyFirebaseMessagingService.this.image;

        @Override
        protected Bitmap doInBackground(String... strings) {
            if (image.isEmpty()) {
                return null;
            } else {
                return getBitmapfromUrl(image);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            notificationForOrders(bitmap, title, body);
        }
    }

    /**
     * Any exception, such as a malformed URL or a network error, falls back to the bundled
     * web_icon drawable. A response that BitmapFactory cannot decode returns null instead, and the
     * notification is then shown without a picture.
     */
    private Bitmap getBitmapfromUrl(String imageurl) {
        Bitmap bitmap;
        try {
            URL url = new URL(imageurl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream, and the finally block disconnects even if
            // decoding throws.
            try (InputStream input = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.web_icon);
        }
        return bitmap;
    }

    private void notificationForOrders(Bitmap bitmap, String title, String body) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Random random = new Random();
        // A random id from 0 to 999 lets separate messages show side by side; if two messages draw
        // the same id, the later one replaces the earlier. The same value is the PendingIntent
        // request code. FLAG_UPDATE_CURRENT refreshes a matching intent, and FLAG_ONE_SHOT lets it
        // fire only once.
        int id = random.nextInt(1000);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, id /* Request code */, setIntent(),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every message uses channel "0". Re-creating that channel renames it to the current
            // title and updates its description.
            String ids = "0";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(ids, title, importance);

            notificationChannel.setDescription(body);
            notificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ids);
            builder.setContentTitle(title)  // required
                    .setSmallIcon(R.drawable.ic_notifications)   // required
                    .setContentText(body) // required
                    .setSound(soundUri)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setColor(ContextCompat.getColor(this, R.color.trans))
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setContentIntent(resultPendingIntent);
            // With no bitmap, the notification shows only its title and text.
            if (bitmap != null) {
                builder.setStyle(
                        new NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                );
            }

            notificationManager.notify(id, builder.build());
        } else {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(title) // required
                    .setContentText(body)
                    .setAutoCancel(true)  // required
                    .setColor(ContextCompat.getColor(this, R.color.trans))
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
