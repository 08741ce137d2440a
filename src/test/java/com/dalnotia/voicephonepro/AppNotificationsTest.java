/*
 * Checks the app-notification path from end to end, along with the screen that picks which apps
 * are read. Before each test a fake app labelled Chat is installed with a launcher activity, and
 * NotificationReader is recorded as an enabled listener. post() drives the listener service
 * directly, then lets the main looper run so the resulting broadcast reaches the app's receivers.
 * runServices() afterwards returns what the speech engine was given.
 */
package com.dalnotia.voicephonepro;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppNotificationsTest extends AppTestBase {

    @Before
    public void chatApp() {
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new android.content.pm.ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        ComponentName launcher = new ComponentName(chat.packageName, chat.packageName + ".Main");
        // Adds a MAIN/LAUNCHER filter on an activity of the package to the shadow package manager,
        // so queries for launchable activities can find it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Android records granted notification access as flattened component names in this secure
        // setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationReader.class).flattenToString());
    }

    private void post(String packageName, String ticker) {
        // The content text "See you" is what gets read when the ticker is null, as the second post
        // in the first test shows.
        Notification notification = new Notification.Builder(app).setContentText("See you").setTicker(ticker).build();
        // A fresh service instance is set up for every post. The arguments give notification id 1,
        // no tag and uid 10001, posted under the test's own user.
        Robolectric.setupService(NotificationReader.class).onNotificationPosted(new StatusBarNotification(packageName, packageName,
                1, null, 10001, 0, 0, notification, Process.myUserHandle(), 0));
        idle();
    }

    @Test
    public void notificationOfAChosenAppIsSpoken() {
        // The spoken form joins the prefix "Notice", the label "Chat" and the text with colons.
        // The third post comes from a package outside APPSET_KEY, so nothing is spoken for it.
        pref.edit().putBoolean("ReadApps", true).putString("AppNotificationMessage", "Notice")
                .putStringSet(SubSettings.APPSET_KEY, Collections.singleton("com.example.chat")).commit();
        post("com.example.chat", "Lunch at one?");
        post("com.example.chat", null);
        post("com.example.other", "Not this one");
        assertEquals(Arrays.asList("Notice:Chat:Lunch at one?", "Notice:Chat:See you"), runServices());
    }

    @Test
    public void appsScreenListsAppsAndSelectsAllOrNone() {
        // Runs the screen's AsyncTask work inline, so the app list is already loaded by the time
        // idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SubSettings apps = open("AppSettings");
        idle();
        assertEquals("Access to notifications is allowed", apps.findPreference("AllowNotifyAccess").getSummary());
        // The progress bar is hidden once loading has finished.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        // The apps list is taken to be the last preference on the screen.
        PreferenceGroup list = (PreferenceGroup) apps.getPreferenceScreen().getPreference(apps.getPreferenceScreen().getPreferenceCount() - 1);
        Set<String> listed = new HashSet<>();
        for (int i = 0; i < list.getPreferenceCount(); i++) listed.add(list.getPreference(i).getKey());
        assertTrue(listed.containsAll(Arrays.asList("com.example.chat", app.getPackageName())));
        assertEquals("Chat", ((CheckBoxPreference) apps.findPreference("com.example.chat")).getTitle());

        shadowOf(activity).clickMenuItem(R.id.selectAll);
        // Select all stores exactly the keys that are listed, which include at least Chat and this
        // app itself.
        assertEquals(listed, pref.getStringSet(SubSettings.APPSET_KEY, null));
        shadowOf(activity).clickMenuItem(R.id.clearAll);
        assertTrue(pref.getStringSet(SubSettings.APPSET_KEY, null).isEmpty());
    }
}
