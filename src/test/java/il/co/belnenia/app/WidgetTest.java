/*
 * Checks the widgets end to end against a local HTTP server that serves stubs/weatherjson.txt,
 * with chosen keys rewritten for each test. Each test places widgets through the shadow widget
 * manager and triggers refreshes. It then waits through WidgetHost.shown and compares the texts,
 * drawable names, paddings, layout order and alarm that result. The server URL is stored before
 * any widget is placed, so every fetch reaches this server.
 */
package il.co.belnenia.app;

import static il.co.belnenia.app.WidgetHost.shown;
import static il.co.belnenia.app.WidgetHost.text;
import static il.co.belnenia.app.WidgetHost.texts;
import static il.co.belnenia.app.WidgetHost.widgets;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.ShadowHomeScreen.class)
public class WidgetTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer station;
    /**
     * The body for every request, read at request time, so a serve call between refreshes changes
     * the next answer.
     */
    private String reading;

    @Before
    public void startStation() throws Exception {
        // Each test is a new process.
        ReflectionHelpers.setStaticField(WidgetUpdater.class, "isRegistered", false);
        // Loads the unchanged reading first, since the handler reads it on every request.
        serve();
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/", exchange -> {
            byte[] body = reading.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        context.getSharedPreferences(WidgetUpdater.PREFS_NAME, 0).edit()
                .putString(WidgetUpdater.SERVER_PREF_KEY, "http://127.0.0.1:" + station.getAddress().getPort()).commit();
    }

    @After
    public void stopStation() {
        station.stop(0);
    }

    /** Serves stubs/weatherjson.txt with each key set to the JSON value after it. */
    private void serve(String... keysAndValues) throws Exception {
        reading = Files.readString(Paths.get("stubs/weatherjson.txt"));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Each call starts again from the file, so no changes carry over. The pattern takes
            // the quoted key, a colon and one space, then everything up to the next comma or
            // closing brace, so a value can hold neither. The value goes in raw, so strings need
            // their own quotes: serve("temp", "30") sets temp to the number 30.
            reading = reading.replaceAll("(\"" + keysAndValues[i] + "\": )[^,}]+", "$1" + keysAndValues[i + 1]);
        }
    }

    private int place(boolean large) throws Exception {
        // createWidget runs the provider's update, which starts a fetch; shown waits for it to
        // land.
        int widgetId = large ? widgets().createWidget(WidgetProviderLarge.class, R.layout.widget_layout_large)
                : widgets().createWidget(WidgetProvider.class, R.layout.widget_layout_small);
        shown(widgetId);
        return widgetId;
    }

    private View refresh(int widgetId) throws Exception {
        // Takes the same path as the alarm and screen-on broadcasts; onReceive ignores its Intent,
        // so an empty one serves.
        new UpdateBroadcastReceiver().onReceive(context, new Intent());
        return shown(widgetId);
    }

    private String drawable(View widget, int viewId) {
        View view = widget.findViewById(viewId);
        // ImageViews are read by their drawable and other views by their background; the shadow's
        // source resource id becomes a name such as bg_cold_day.
        return context.getResources().getResourceEntryName(shadowOf(
                view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId());
    }

    private static int firstHalf(View large) {
        // NO_ID for the mirrored order and small_widget_root for the plain one, as the tests below
        // expect.
        return ((ViewGroup) large.findViewById(R.id.large_widget_root)).getChildAt(0).getId();
    }

    @Test
    public void placedWidgetsShowTheReading() throws Exception {
        int large = place(true);
        for (int widgetId : new int[] {place(false), large}) {
            View widget = widgets().getViewFor(widgetId);
            assertEquals("21.5°|טוב לריצה|עננות קלה|12:34", texts(widgetId));
            // The large layout also has a view with the small root's id, so the same four lookups
            // work on both sizes.
            assertEquals("bg_cold_day clouds_cold_day partly_cloudy shirt", drawable(widget, R.id.small_widget_root) + " "
                    + drawable(widget, R.id.clouds) + " " + drawable(widget, R.id.weather_image) + " " + drawable(widget, R.id.clothing_image));
        }
        // A Hebrew widget takes the mirrored layout on an English device, not on a Hebrew ("iw") one.
        assertEquals(View.NO_ID, firstHalf(shown(large)));
        Locale.setDefault(new Locale("iw"));
        assertEquals(R.id.small_widget_root, firstHalf(refresh(large)));
    }

    @Test
    public void themeFollowsFlagsInOrderAndDayBands() throws Exception {
        int small = place(false);
        // Each case is the expected background, then key and value pairs. Snow beats rain, rain
        // with wind is heavy rain, and sunrise beats sunset. A temp of 18 gives the colder day and
        // 22 the cold day, but 22.1 gives the warm day. islight 0 gives dust when dusty, else
        // night even at 40. Flags sent as 1 and as "1" count alike.
        String[][] cases = {{"bg_snow", "issnowing", "1", "israining", "\"1\""}, {"bg_heavy_rain", "israining", "\"1\"", "iswindy", "true"},
                {"bg_rain", "israining", "1"}, {"bg_sunrise", "issunrise", "true", "issunset", "true"}, {"bg_sunset", "issunset", "true"},
                {"bg_colder_day", "temp", "18"}, {"bg_cold_day", "temp", "22"}, {"bg_warm_day", "temp", "22.1"},
                {"bg_dust", "islight", "0", "isdusty", "true"}, {"bg_night", "islight", "\"0\"", "temp", "40"}};
        for (String[] theme : cases) {
            serve(Arrays.copyOfRange(theme, 1, theme.length));
            assertEquals(theme[0], drawable(refresh(small), R.id.small_widget_root));
        }
    }

    @Test
    public void entriesWithoutBothTitlesAreSkippedAndSecondsTrimmed() throws Exception {
        int small = place(false);
        // An empty sigtitle0 blanks both the title and subtitle lines, and 8:05:09 shows as 8:05.
        serve("sigtitle0", "\"\"", "time", "\"8:05:09\"");
        refresh(small);
        assertEquals("21.5°|||8:05", texts(small));
    }

    @Test
    public void paddingSquaresTheWidgetAndTheLargeOnesHalf() throws Exception {
        int small = place(false);
        int large = place(true);
        // Small 200 by 120: (200 - 120) / 2 = 40 on each side squares the content at 120. Large
        // 300 by 100: each half is 150 wide, and (150 - 100) / 2 = 25 squares it at 100.
        size(small, 200, 120);
        size(large, 300, 100);
        View parent = refresh(small).findViewById(R.id.small_parent);
        assertEquals("40 0 40 0", parent.getPaddingLeft() + " " + parent.getPaddingTop() + " " + parent.getPaddingRight() + " " + parent.getPaddingBottom());
        // The one refresh of the small widget also repainted the large one, which is read here
        // without its own refresh.
        assertEquals(25, shown(large).findViewById(R.id.large_widget_root).getPaddingRight());
    }

    private void size(int widgetId, int width, int height) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(widgetId, options);
    }

    @Test
    public void alarmAndScreenOnShowNewerReadings() throws Exception {
        int small = place(false);
        place(true);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Two placements, each running createAlarm, still leave a single alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(60_000, alarm.getIntervalMs());
        // The first trigger falls one minute from now, with two seconds of slack for the test's
        // own run time.
        assertEquals(System.currentTimeMillis() + 60_000, alarm.getTriggerAtMs(), 2_000);
        serve("temp", "30");
        alarms.fireAlarm(alarm);
        shown(small);
        assertEquals("30°", text(small, R.id.title_template));
        serve("temp", "31");
        // Screen-on reaches the receiver that was registered when the widgets were placed.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shown(small);
        assertEquals("31°", text(small, R.id.title_template));
    }

    @Test
    public void tapOpensChoicesThatTheNextRefreshTakes() throws Exception {
        widgets().getViewFor(place(false)).findViewById(R.id.small_widget_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        // setup runs onCreate, which checks the Hebrew and Celsius defaults, since nothing is
        // stored yet.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("true true", ((Checkable) activity.findViewById(R.id.hebrew)).isChecked() + " "
                + ((Checkable) activity.findViewById(R.id.celsius)).isChecked());
        // Each click saves at once through apply, so no separate save step is needed.
        activity.findViewById(R.id.english).performClick();
        activity.findViewById(R.id.fahrenheit).performClick();
        // A newly placed widget fetches with the new choices: 21.5 °C is 70.7 °F, shown as 71°.
        int large = place(true);
        assertEquals("71°|Good for a run|Light clouds|12:34", texts(large));
        // With English chosen, the large widget puts small_widget_root first.
        assertEquals(R.id.small_widget_root, firstHalf(shown(large)));
    }
}
