package il.co.belnenia.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioGroup;

/** Chooses the widgets' language and temperature unit, which they take at their next refresh. */
public class MainActivity extends Activity {

    public static final String FAHRENHEIT = "FAHRENHEIT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Nothing stored means Hebrew and Celsius; each pair is a button and the value it saves.
        bind(R.id.language, WidgetUpdater.LANGUAGE_PREF_KEY, WidgetUpdater.HE, R.id.english, "en", R.id.hebrew, WidgetUpdater.HE);
        bind(R.id.unit, WidgetUpdater.TEMPERATURE_PREF_KEY, WidgetUpdater.CELSIUS, R.id.celsius, WidgetUpdater.CELSIUS, R.id.fahrenheit, FAHRENHEIT);
    }

    /** Shows the stored value as chosen (any but the first means the other) and saves a choice at once. */
    private void bind(int groupId, String key, String defaultValue, int firstId, String first, int otherId, String other) {
        SharedPreferences prefs = getSharedPreferences(WidgetUpdater.PREFS_NAME, MODE_PRIVATE);
        RadioGroup group = findViewById(groupId);
        // Any stored value but first checks the other button, so an unknown language shows as
        // Hebrew.
        group.check(prefs.getString(key, defaultValue).equals(first) ? firstId : otherId);
        // Set after check, so showing the stored choice does not save it again.
        group.setOnCheckedChangeListener((view, checkedId) -> prefs.edit().putString(key, checkedId == firstId ? first : other).apply());
    }
}
