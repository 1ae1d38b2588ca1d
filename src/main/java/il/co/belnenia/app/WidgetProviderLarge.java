package il.co.belnenia.app;

/**
 * The large widget; WidgetUpdater tells it from the small one by its class.
 */
public class WidgetProviderLarge extends WidgetProvider {
}
