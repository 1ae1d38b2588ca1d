package il.co.belnenia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes both widgets on the minute alarm and when the screen turns on.
 */
public class UpdateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WidgetUpdater widgetUpdater = new WidgetUpdater();
        // The context must be set before updateFromServer, the same order WidgetProvider uses.
        widgetUpdater.setContext(context);
        widgetUpdater.updateFromServer();
    }
}
