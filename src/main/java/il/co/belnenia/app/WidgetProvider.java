/*
 * On each widget update request, fetches a fresh reading, then sets up the repeating refresh alarm
 * and the screen-on receiver; with both widgets placed, the tests still find one alarm.
 */
package il.co.belnenia.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetUpdater widgetUpdater = new WidgetUpdater();
        widgetUpdater.setContext(context);
        widgetUpdater.updateFromServer();
        WidgetUpdater.createAlarm(context);
        WidgetUpdater.registerWidgetReceiver(context);
    }
}
