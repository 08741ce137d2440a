/*
 * Drives the main activity's navigation and its home-screen widget. The first test opens the Calls
 * screen and checks its title, a preference and a stored default. It then shows that both Back and
 * the Up arrow return to the main settings with the app's title. The second test creates a widget
 * and clicks its button. It feeds the resulting intent to a newly built MainActivity, then checks
 * that the stored state flipped and the widget was redrawn.
 */
package com.dalnotia.voicephonepro;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void entryOpensItsScreenAndBackReturns() {
        SubSettings calls = open("CallSettings");
        assertEquals("Calls", activity.getSupportActionBar().getTitle());
        assertNotNull(calls.findPreference("EnableCID"));
        // Opening the screen leaves the repeat count stored as "1".
        assertEquals("1", pref.getString("CIDRepeat", null));

        activity.onBackPressed();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof MainActivity.MainSettings);
        assertEquals("Voice Phone Pro", activity.getSupportActionBar().getTitle());

        open("ReminderSettings");
        assertEquals("Reminders", activity.getSupportActionBar().getTitle());
        assertTrue(activity.onSupportNavigateUp());
        idle();
        assertEquals("Voice Phone Pro", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void widgetShowsStateAndItsButtonTogglesIt() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(VPAppWidget.class, R.layout.vpapp_widget);
        TextView button = shadowOf(widgets).getViewFor(id).findViewById(R.id.appwidget_button);
        assertEquals("On", button.getText().toString());
        assertEquals("Voice Phone Pro", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString());

        button.performClick();
        Intent toggle = shadowOf(app).getNextStartedActivity();
        assertEquals("com.voicephonepro.action.togglestate", toggle.getAction());
        // The widget button only starts the activity with the toggle action; building MainActivity
        // with that intent is what flips EnableVoicePhone.
        Robolectric.buildActivity(MainActivity.class, toggle).setup();
        assertEquals(false, pref.getBoolean("EnableVoicePhone", true));
        // The view is fetched again because the widget is redrawn after the toggle.
        button = shadowOf(widgets).getViewFor(id).findViewById(R.id.appwidget_button);
        assertEquals("Off", button.getText().toString());
    }
}
