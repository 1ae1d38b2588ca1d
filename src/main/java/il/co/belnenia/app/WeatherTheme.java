/*
 * Pairs each widget theme with two drawable resource ids, a background and a cloud overlay. The
 * constants run in the order of precedence the theme test checks; with snowing and raining both
 * set, it expects SNOW.
 */
package il.co.belnenia.app;

public enum WeatherTheme {
    SNOW(R.drawable.bg_snow, R.drawable.clouds_snow),
    HEAVY_RAIN(R.drawable.bg_heavy_rain, R.drawable.clouds_heavy_rain),
    RAIN(R.drawable.bg_rain, R.drawable.clouds_rain),
    SUNRISE(R.drawable.bg_sunrise, R.drawable.clouds_sunrise),
    SUNSET(R.drawable.bg_sunset, R.drawable.clouds_sunset),
    COLDER_DAY(R.drawable.bg_colder_day, R.drawable.clouds_colder_day),
    COLD_DAY(R.drawable.bg_cold_day, R.drawable.clouds_cold_day),
    WARM_DAY(R.drawable.bg_warm_day, R.drawable.clouds_warm_day),
    DUST(R.drawable.bg_dust, R.drawable.clouds_dust),
    NIGHT(R.drawable.bg_night, R.drawable.clouds_night);

    /**
     * Drawable resource ids, fixed for each constant.
     */
    private final int background;
    private final int clouds;

    WeatherTheme(int background, int clouds) {
        this.background = background;
        this.clouds = clouds;
    }

    public int getBackground() {
        return background;
    }

    public int getClouds() {
        return clouds;
    }
}
