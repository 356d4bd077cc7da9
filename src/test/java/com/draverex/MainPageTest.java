/*
 * Runs MainPage through one full download: it confirms the manifest launches MainPage, clicks the
 * button, checks the channel, then polls notification 1 until its text reads "Download completed".
 * While polling it checks the downloading text and ongoing flag and records each distinct progress
 * value, so a run must show 0, 5, …, 100 in order.
 */
package com.draverex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.draverex.activity.MainPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    @Test
    public void downloadButtonRunsOngoingProgressNotificationToCompletion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.draverex");
        assertEquals(MainPage.class.getName(), launch.getComponent().getClassName());
        // setup() carries the activity through create, start and resume, so onCreate has already
        // attached the click listener.
        MainPage page = Robolectric.buildActivity(MainPage.class, launch).setup().get();
        assertTrue(page.getSupportActionBar().isShowing());

        long clicked = System.currentTimeMillis();
        // The click posts notification 1 before the worker thread starts, so it already exists at
        // the first read below.
        page.findViewById(R.id.button).performClick();

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("1");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());

        ShadowNotificationManager shadow = shadowOf(manager);
        List<Integer> progress = new ArrayList<>();
        Notification notification = shadow.getNotification(1);
        // Polling every 50 ms against one-second steps sees each value many times; only changes
        // are recorded, and only while the max is 100.
        while (!"Download completed".equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
            assertTrue("not completed in time", System.currentTimeMillis() - clicked < 30_000);
            assertEquals("Downloading . . . .", notification.extras.getString(Notification.EXTRA_TEXT));
            assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            if (notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 100) {
                int value = notification.extras.getInt(Notification.EXTRA_PROGRESS);
                if (progress.isEmpty() || progress.get(progress.size() - 1) != value) {
                    progress.add(value);
                }
            }
            Thread.sleep(50);
            notification = shadow.getNotification(1);
        }
        // The completion notify comes after 21 one-second sleeps, one per step from 0 to 100, so
        // at least 20 s must have passed.
        assertTrue(System.currentTimeMillis() - clicked >= 20_000);
        // Entry i must be 5·i, e.g. the sixth recorded value must be 25, so a missed or
        // out-of-order step fails.
        for (int i = 0; i < progress.size(); i++) {
            assertEquals(5 * i, (int) progress.get(i));
        }
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

        // Every update reused id 1, so one notification exists; the finished one keeps channel "1"
        // and its title but has no bar (max 0).
        assertEquals(1, shadow.size());
        assertEquals("1", notification.getChannelId());
        assertEquals("File Name", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The finished download can be swiped away.
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
    }
}
