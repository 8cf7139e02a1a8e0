/*
 * Fills each home-screen widget instance with two buttons that open MainActivity. Each button's
 * intent carries its own action, and the downloads button also carries a mobile_target extra. The
 * layout and view ids are looked up by name at runtime, so each action string must match both an
 * id in the mobile_widget layout and an intent action.
 */
package fr.meltator.tv;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class MobileWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier("mobile_widget", "layout", context.getPackageName()));
            for (String action : new String[] { "widget_home", "widget_downloads" }) {
                // CLEAR_TOP reuses an existing MainActivity, clearing activities above it.
                Intent intent = new Intent(context, MainActivity.class).setAction("fr.meltator.tv." + action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (action.equals("widget_downloads")) intent.putExtra("mobile_target", "downloads");
                // Separate request codes keep the two PendingIntents distinct; UPDATE_CURRENT
                // refreshes an existing one's extras, and IMMUTABLE is mandatory from Android 12.
                PendingIntent pending = PendingIntent.getActivity(context, action.equals("widget_home") ? 36 : 37, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(context.getResources().getIdentifier(action, "id", context.getPackageName()), pending);
            }
            manager.updateAppWidget(id, views);
        }
    }
}
