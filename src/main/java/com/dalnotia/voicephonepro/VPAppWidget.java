/*
 * Builds the home screen widget's view: the app name as text and a button labelled on or off from
 * the "EnableVoicePhone" preference, which defaults to on. Tapping the button opens MainActivity
 * with its toggle action, and onUpdate redraws each widget ID the system passes in.
 */
package com.dalnotia.voicephonepro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class VPAppWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // widgetText first holds the app name for the title, then is reused for the button label.
        CharSequence widgetText = context.getString(R.string.app_name);
        boolean vpEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("EnableVoicePhone", true);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(MainActivity.ACTION_TOGGLE_STATE);
        // Request code 0 and no flags, so every widget instance shares one pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.vpapp_widget);
        views.setTextViewText(R.id.appwidget_text, widgetText);
        views.setOnClickPendingIntent(R.id.appwidget_button, pendingIntent);
        if (vpEnabled) {
            widgetText = context.getString(R.string.vp_on);
            views.setTextViewText(R.id.appwidget_button, widgetText);
        } else {
            widgetText = context.getString(R.string.vp_off);
            views.setTextViewText(R.id.appwidget_button, widgetText);
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Also tells the manager the button's data changed after the full view update.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.appwidget_button);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
