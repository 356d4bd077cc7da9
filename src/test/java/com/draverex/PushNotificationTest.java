/*
 * Exercises the push path against a local HTTP server that serves a solid red PNG at one path and
 * has no handler at another. Data messages, notification-payload messages and NotificationImage
 * are given picture URLs, and each posted notification is judged by title, text and the colour of
 * its big picture. posted() is the shared wait: it polls until one notification appears, checks
 * its channel and content intent, then clears it for the next case.
 */
package com.draverex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.draverex.activity.MainPage;
import com.draverex.services.MyFirebaseInstanceIDService;
import com.draverex.services.MyFirebaseMessagingService;
import com.draverex.services.NotificationImage;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Native graphics makes Bitmap compress and decode real pixels, which the colour checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushNotificationTest {
    /** The colour of res/drawable/web_icon.png, the picture used when a download fails. */
    private static final int WEB_ICON_BLUE = 0xFF1976D2;

    private HttpServer server;
    private String picture;
    private String missing;
    private NotificationManager manager;

    @Before
    public void servePicture() throws Exception {
        // A solid red image means its top-left pixel alone identifies the downloaded picture.
        Bitmap red = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free loopback port; the URLs below use the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/picture.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        picture = base + "/picture.png";
        // No handler is registered for this path, so requests for it fail.
        missing = base + "/missing.png";
        manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @After
    public void stopServer() {
        // stop(0) closes without waiting for open exchanges, freeing the port after each test.
        server.stop(0);
    }

    @Test
    public void dataMessagePostsNotificationWithItsPicture() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message("", picture));
        assertEquals(Color.RED, (int) postedMessagePicture());

        // An empty image URL still posts the text notification, only without a picture; a URL with
        // no handler falls back to the web_icon picture.
        service.onMessageReceived(message("", ""));
        assertNull(postedMessagePicture());
        service.onMessageReceived(message("", missing));
        assertEquals(WEB_ICON_BLUE, (int) postedMessagePicture());

        // A message arriving during a download leaves the earlier notification's text and picture.
        service.onMessageReceived(message("", picture));
        Bundle late = new Bundle();
        late.putString("title", "Closed");
        // Sent right after the picture message; posted() still finds a single notification titled
        // "Sale".
        service.onMessageReceived(new RemoteMessage(late));
        assertEquals(Color.RED, (int) postedMessagePicture());

        // With no image key at all, a data message is expected to leave nothing posted once the
        // main looper has drained, unlike the empty-string case above.
        service.onMessageReceived(message("", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void notificationPayloadPostsNotificationWithItsPicture() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The same keys under the notification prefix post the same title, body and picture.
        service.onMessageReceived(message("gcm.n.", picture));
        assertEquals(Color.RED, (int) postedMessagePicture());

        // Unlike the data message, a missing image key here still posts a notification, without a
        // picture.
        service.onMessageReceived(message("gcm.n.", null));
        assertNull(postedMessagePicture());
    }

    @Test
    public void tokenRefreshRunsThroughFirebaseInstanceId() {
        // Android creates this provider at process start; Robolectric leaves it to the host.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // Nothing is asserted: the test passes when onTokenRefresh returns without throwing.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
    }

    @Test
    public void notificationImagePostsDownloadedPicture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Constructing NotificationImage is enough to post; the three URLs give red, no picture,
        // and the web_icon blue.
        new NotificationImage(context, picture);
        assertEquals(Color.RED, (int) pictureColour(posted()));
        new NotificationImage(context, "");
        assertNull(pictureColour(posted()));
        new NotificationImage(context, missing);
        assertEquals(WEB_ICON_BLUE, (int) pictureColour(posted()));
    }

    /** A push message: data keys, or with prefix "gcm.n." a notification payload. */
    private static RemoteMessage message(String prefix, String image) {
        Bundle bundle = new Bundle();
        if (!prefix.isEmpty()) {
            // Only notification-payload messages carry the "gcm.n.e" flag; data messages use bare
            // keys.
            bundle.putString("gcm.n.e", "1");
        }
        bundle.putString(prefix + "title", "Sale");
        bundle.putString(prefix + "body", "Half price today");
        if (image != null) {
            bundle.putString(prefix + "image", image);
        }
        bundle.putString("post_id", "42");
        return new RemoteMessage(bundle);
    }

    /**
     * Waits for the download task to post its one notification, checks what every such
     * notification shares, and clears it.
     */
    private Notification posted() throws InterruptedException {
        ShadowNotificationManager shadow = shadowOf(manager);
        // Up to 200 waits of 25 ms, about 5 s, idling the main looper each time so work queued
        // there runs and can notify.
        for (int i = 0; i < 200 && shadow.size() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one notification: a second post, or a leftover from an earlier check, fails
        // here.
        assertEquals(1, shadow.size());
        Notification notification = shadow.getAllNotifications().get(0);
        // Every notification goes to channel "0" at high importance, and its content intent
        // targets MainPage.
        assertEquals("0", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("0").getImportance());
        assertEquals(MainPage.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Clearing lets the next call wait for a fresh notification instead of finding this one.
        manager.cancelAll();
        return notification;
    }

    /** The posted notification of a message from {@link #message}: its picture's colour. */
    private Integer postedMessagePicture() throws InterruptedException {
        Notification notification = posted();
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        return pictureColour(notification);
    }

    private static Integer pictureColour(Notification notification) {
        Bitmap bitmap = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        // Null means no big picture was attached; otherwise the top-left pixel's colour tells
        // which picture was used.
        return bitmap == null ? null : bitmap.getPixel(0, 0);
    }
}
