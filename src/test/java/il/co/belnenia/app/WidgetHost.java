/*
 * Runs both widgets against the station named by the station system property, then waits for each
 * one, prints its texts and renders it to a PNG. WidgetTest reuses its static helpers and installs
 * the same shadow.
 */
package il.co.belnenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen: places a small and a large widget, prints their texts and draws them to target/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.ShadowHomeScreen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetHost {

    /** The widget service's part that Robolectric lacks: a provider's update reaches its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowHomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the id-based update for each widget id registered under that provider's
            // component, so an update from the small provider leaves the large widget's views
            // alone.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** The widget once all that was sent has been received and answered. */
    static View shown(int widgetId) throws InterruptedException {
        // The first idle runs queued main-thread work, which may start fetches.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls until no thread named AndroidNetworking is alive; getAsJSONObject gives each
        // request thread that name, and the thread posts its answer to the main looper before it
        // ends.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AndroidNetworking"))) {
            Thread.sleep(10);
        }
        // The second idle runs that posted onResponse or onError, so its effect is in place before
        // the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return widgets().getViewFor(widgetId);
    }

    static String text(int widgetId, int viewId) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) widgets().getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    static String texts(int widgetId) {
        return text(widgetId, R.id.title_template) + "|" + text(widgetId, R.id.title_text) + "|"
                + text(widgetId, R.id.subtitle_text) + "|" + text(widgetId, R.id.textClock);
    }

    @Test
    public void run() throws Exception {
        // commit writes synchronously, so the station URL is stored before the first widget is
        // placed and fetches.
        RuntimeEnvironment.getApplication().getSharedPreferences(WidgetUpdater.PREFS_NAME, 0).edit()
                .putString(WidgetUpdater.SERVER_PREF_KEY, System.getProperty("station")).commit();
        show("small", widgets().createWidget(WidgetProvider.class, R.layout.widget_layout_small), 300);
        show("large", widgets().createWidget(WidgetProviderLarge.class, R.layout.widget_layout_large), 600);
    }

    private void show(String name, int widgetId, int width) throws Exception {
        View widget = shown(widgetId);
        System.out.println(name + " widget: " + texts(widgetId));
        // EXACTLY specs force the widget to width by 300 pixels, whatever its layout asks, before
        // layout and draw.
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, 300);
        Bitmap bitmap = Bitmap.createBitmap(width, 300, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(bitmap));
        // The target directory must already exist; otherwise FileOutputStream throws
        // FileNotFoundException.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/widget-" + name + ".png"));
    }
}
