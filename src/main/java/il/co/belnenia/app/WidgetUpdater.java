/*
 * Fetches weather JSON from a server URL kept in shared preferences, parses it with Gson, turns it
 * into display strings and a WeatherTheme, and pushes the result to the small and large
 * home-screen widgets through RemoteViews. setContext must be called before updateFromServer,
 * because every preference lookup, resource lookup and widget update reads the stored context. The
 * network callback fills the instance fields and then calls updateUI. updateUI builds both layouts
 * only when its six checked fields are set, and each layout then goes through updateWidget. Static
 * helpers schedule a repeating broadcast alarm and register a screen-on receiver.
 */
package il.co.belnenia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Locale;

import org.json.JSONObject;

public final class WidgetUpdater {

    public static final String PREFS_NAME = "wit_player_shared_preferences";
    public static final String TEMPERATURE_PREF_KEY = "widgetKeyTempType";
    public static final String CELSIUS = "CELCIUS";
    public static final String LANGUAGE_PREF_KEY = "widgetKey";
    public static final String HE = "he";
    public static final String SERVER_PREF_KEY = "widgetKeyServer";
    /**
     * Current time text with the seconds stripped, e.g. "14:05"; updateUI does not check it for
     * null.
     */
    private String time;
    private String subtitle = null;
    public String temperature = null;
    public String title = null;
    public String clothesUrl = null;
    public String weatherUrl = null;
    private WeatherTheme weatherTheme = null;
    private Context context;
    /**
     * Static, so the guard in registerWidgetReceiver holds for every instance in the process.
     */
    private static boolean isRegistered;

    /**
     * Older Java locales report Hebrew as "iw", so it is mapped to "he" to compare equal with the
     * stored widget language.
     */
    private String getDefaultLanguage() {
        String language = Locale.getDefault().getLanguage();
        return language.equals("iw") ? "he" : language;
    }

    /**
     * Returns "0" only when the stored language is "en". A missing preference defaults to Hebrew
     * and gives "1". The value selects the "0" or "1" variant of the sig texts.
     */
    private String getLang(Context context) {
        if (getPrefString(context, LANGUAGE_PREF_KEY, HE).equals("en")) {
            return "0";
        }
        return "1";
    }

    private String getPrefString(Context context, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public void updateFromServer() {
        // A failed request reaches the empty onError, which leaves all fields and widgets as they
        // were.
        AndroidNetworking.get(getPrefString(context, SERVER_PREF_KEY, "https://www.weather-station.example/weatherjson.txt"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        // Integer-typed model fields go through IntegerTypeAdapter instead of
                        // Gson's default handling.
                        gsonBuilder.registerTypeAdapter(Integer.class, new IntegerTypeAdapter());
                        Gson gson = gsonBuilder.create();
                        Models.Temperature temperature = gson.fromJson(response.toString(), Models.Temperature.class);
                        // Only the first forecast hour is used; an empty forecast list makes
                        // get(0) throw inside this callback.
                        weatherUrl = temperature.getJws().getForecastHours().get(0).getIcon();
                        clothesUrl = temperature.getJws().getForecastHours().get(0).getCloth();
                        WidgetUpdater.this.temperature = String.format("%s°", getTemp(temperature));
                        // The lookbehind removes a seconds group that follows H:MM, e.g. "9:07:12"
                        // becomes "9:07"; a time without seconds is unchanged.
                        time = temperature.getJws().getCurrent().getTime().replaceAll("(?<=\\d:\\d{2}):\\d{2}", "");
                        title = getTitleByLang(getSigRunWalkWeather(temperature.getJws()));
                        subtitle = getSubtitleByLang(getSigRunWalkWeather(temperature.getJws()));
                        weatherTheme = getWeatherTheme(temperature.getJws());
                        // Runs last so that updateUI sees every field from this response.
                        updateUI();
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }

    /**
     * Returns the server value unchanged for Celsius, which is also the default. Otherwise it
     * converts and rounds, e.g. "25" gives 25*9/5+32 = 77 and "77". A non-numeric value throws
     * NumberFormatException.
     */
    private String getTemp(Models.Temperature temperature) {
        String temperatureValue = temperature.getJws().getCurrent().getTemp();
        if (getPrefString(context, TEMPERATURE_PREF_KEY, CELSIUS).equals(CELSIUS)) {
            return temperatureValue;
        } else {
            double fahrenheit = Double.parseDouble(temperatureValue) * 9.0 / 5.0 + 32.0;
            return String.valueOf(Math.round(fahrenheit));
        }
    }

    /**
     * Picks the first entry whose two titles are both non-null and non-empty. Returns null when
     * there is none, and the title and subtitle then become "".
     */
    private Models.Temperature.JWS.SigRunWalkweather getSigRunWalkWeather(Models.Temperature.JWS jws) {
        for (Models.Temperature.JWS.SigRunWalkweather sigRunWalkWeather : jws.getStates().getSigweather()) {
            if (sigRunWalkWeather.getSigtitle0() == null || sigRunWalkWeather.getSigtitle0().isEmpty() ||
                    sigRunWalkWeather.getSigtitle1() == null || sigRunWalkWeather.getSigtitle1().isEmpty()) {
                continue;
            }
            return sigRunWalkWeather;
        }
        return null;
    }


    /**
     * Checks run in priority order: snow, rain (HEAVY_RAIN when windy), sunrise, sunset, then
     * daylight bands. For example 20.0 gives COLD_DAY, because it is above 18 and at most 22. Any
     * islight value other than 1 or 0 falls through to NIGHT. The temperature is parsed before any
     * check, so a non-numeric value throws even when snowing.
     */
    private WeatherTheme getWeatherTheme(Models.Temperature.JWS jws) {
        double temp = Double.parseDouble(jws.getCurrent().getTemp());
        if (jws.getStates().isIssnowing() == 1) {
            return WeatherTheme.SNOW;
        } else if (jws.getStates().isIsraining() == 1) {
            if (jws.getCurrent().isIswindy()) {
                return WeatherTheme.HEAVY_RAIN;
            }

            return WeatherTheme.RAIN;
        } else if (jws.getCurrent().isIssunrise()) {
            return WeatherTheme.SUNRISE;
        } else if (jws.getCurrent().isIssunset()) {
            return WeatherTheme.SUNSET;
        } else if (jws.getCurrent().isIslight() == 1) {
            if (temp <= 18.0) {
                return WeatherTheme.COLDER_DAY;
            } else if (temp <= 22.0) {
                return WeatherTheme.COLD_DAY;
            } else {
                return WeatherTheme.WARM_DAY;
            }
        } else if (jws.getCurrent().isIslight() == 0) {
            if (jws.getCurrent().isIsdusty()) {
                return WeatherTheme.DUST;
            }

            return WeatherTheme.NIGHT;
        }
        return WeatherTheme.NIGHT;
    }

    /**
     * The null entry maps to "" rather than null so that updateUI does not stop on it; the chosen
     * entry's titles are already known to be non-empty.
     */
    private String getTitleByLang(Models.Temperature.JWS.SigRunWalkweather sigRunWalkWeather) {
        if (sigRunWalkWeather == null) {
            return "";
        }

        if ("0".equals(getLang(context))) {
            return sigRunWalkWeather.getSigtitle0();
        } else {
            return sigRunWalkWeather.getSigtitle1();
        }
    }

    /**
     * The sigext fields are not filtered by getSigRunWalkWeather, so a null one here makes
     * updateUI return without drawing.
     */
    private String getSubtitleByLang(Models.Temperature.JWS.SigRunWalkweather sigRunWalkWeather) {
        if (sigRunWalkWeather == null) {
            return "";
        }
        if ("0".equals(getLang(context))) {
            return sigRunWalkWeather.getSigext0();
        } else {
            return sigRunWalkWeather.getSigext1();
        }
    }

    /**
     * Each early return skips the redraw and leaves the widgets showing their earlier content.
     */
    private void updateUI() {
        if (temperature == null) {
            return;
        }

        if (clothesUrl == null) {
            return;
        }

        if (weatherUrl == null) {
            return;
        }

        if (title == null) {
            return;
        }

        if (subtitle == null) {
            return;
        }


        if (weatherTheme == null) {
            return;
        }

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_small);
        // The large layout depends on whether the widget language matches the device language.
        RemoteViews largeViews = new RemoteViews(context.getPackageName(), getLargeWidgetLayoutByLangCompatibility());

        updateWidget(views, WidgetProvider.class);
        updateWidget(largeViews, WidgetProviderLarge.class);
    }

    /**
     * The widget language defaults to "he", so on a Hebrew device with no preference stored the
     * normal large layout is used.
     */
    private int getLargeWidgetLayoutByLangCompatibility() {
        String deviceDefaultLanguage = getDefaultLanguage();
        String widgetLanguage = getPrefString(context, LANGUAGE_PREF_KEY, HE);

        if (widgetLanguage.equals(deviceDefaultLanguage)) {
            return R.layout.widget_layout_large;
        } else {
            return R.layout.widget_layout_large_opposite;
        }
    }

    /**
     * Cancelling first makes repeated calls replace the schedule instead of adding one. The
     * matching PendingIntent has the same receiver, action and request code 0. The first broadcast
     * fires one minute from now, then once every 60 000 ms. FLAG_IMMUTABLE is added only from API
     * 23, where it exists.
     */
    public static void createAlarm(Context context) {
        Intent intent = new Intent(context, UpdateBroadcastReceiver.class);
        intent.setAction("il.co.belnenia.app.APPWIDGET_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        long delay = 60 * 1000;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, delay, pendingIntent);
    }

    /**
     * Tapping either widget root launches the app's own launcher activity.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Takes the last path segment, keeps the text before the first "_", then drops the extension,
     * e.g. "a/b/shirt_2.png" gives "shirt_2.png", then "shirt".
     */
    private String getClothingName() {
        String[] arr = clothesUrl.split("/");
        return getFilenameWithoutExtension(arr[arr.length - 1].split("_")[0]);
    }


    /**
     * Keeps everything before the first dot, e.g. "sun.png" gives "sun".
     */
    private String getFilenameWithoutExtension(String filename) {
        return filename.split("\\.")[0];
    }

    private void updateWidget(RemoteViews view, Class provider) {

        // Instruct the widget manager to update the widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        ComponentName thisWidget = new ComponentName(context, provider);
        // Padding is computed before the content is set, on the same RemoteViews that is sent to
        // all instances of this provider.
        setPaddingToForceProportion(view, provider, appWidgetManager, thisWidget);
        view.setTextViewText(R.id.title_template, temperature);
        view.setTextViewText(R.id.title_text, title + getArrowsByLang(context));
        view.setTextViewText(R.id.subtitle_text, subtitle);
        view.setTextViewText(R.id.textClock, time);
        // The background is set through the setBackgroundResource method called by name, using the
        // theme's drawable id.
        view.setInt(R.id.small_widget_root, "setBackgroundResource", weatherTheme.getBackground());
        setImageFromName(view, getFilenameWithoutExtension(weatherUrl), R.id.weather_image);
        setImageFromName(view, getClothingName(), R.id.clothing_image);
        setImageFromId(view, weatherTheme.getClouds(), R.id.clouds);
        view.setOnClickPendingIntent(R.id.small_widget_root, getPendingIntent());
        view.setOnClickPendingIntent(R.id.large_widget_root, getPendingIntent());

        appWidgetManager.updateAppWidget(thisWidget, view);
    }

    /**
     * Pads the longer side so the content area becomes square. The large widget's width is halved
     * first, e.g. width 300 and height 120 give 150 against 120, so 15 on the left and 15 on the
     * right. Each pass overwrites the same view's padding, so the last widget id's values are the
     * ones sent.
     */
    private void setPaddingToForceProportion(RemoteViews view, Class provider, AppWidgetManager appWidgetManager, ComponentName thisWidget) {
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            if (provider.equals(WidgetProviderLarge.class)) {
                minWidth /= 2;
            }
            int paddingLeft = 0;
            int paddingTop = 0;
            int paddingRight = 0;
            int paddingBottom = 0;
            // Padding is half the difference on each side, e.g. minWidth 200 and minHeight 120
            // give 40 on the left and 40 on the right.
            if (minWidth > minHeight) {
                paddingLeft = (minWidth - minHeight) / 2;
                paddingRight = (minWidth - minHeight) / 2;
            } else {
                paddingTop = (minHeight - minWidth) / 2;
                paddingBottom = (minHeight - minWidth) / 2;
            }
            if (provider.equals(WidgetProvider.class)) {
                view.setViewPadding(R.id.small_parent, paddingLeft, paddingTop, paddingRight, paddingBottom);
            } else {
                view.setViewPadding(R.id.large_widget_root, paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        }
    }

    private void setImageFromId(RemoteViews view, int resId, int imageViewId) {
        view.setImageViewResource(imageViewId, resId);
    }

    /**
     * getIdentifier returns 0 when no drawable has that name.
     */
    public static int getDrawableIdByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
    }

    private void setImageFromName(RemoteViews view, String resName, int imageViewId) {
        // Resource names are lowercase, so the name is lowercased with the root locale to avoid
        // locale-specific case rules.
        view.setImageViewResource(imageViewId, getDrawableIdByName(context, resName.toLowerCase(Locale.ROOT)));
    }

    public static void registerWidgetReceiver(Context context) {
        // Only the first call registers; later calls do nothing while the static flag is set.
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            UpdateBroadcastReceiver receiver = new UpdateBroadcastReceiver();
            // register the receiver in your application context
            context.getApplicationContext().registerReceiver(receiver, filter);
            isRegistered = true;
        }
    }


    /**
     * Always returns "", so the title text is shown with nothing added.
     */
    private String getArrowsByLang(Context context) {
        return "";
    }

    /**
     * Must be called before any instance method that reads the context.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
