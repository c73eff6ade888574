/*
 * Resolves the UI language from the "cyroza" shared preferences and builds a context whose
 * configuration uses it. selection feeds current, which feeds wrap; an empty selection means no
 * language is chosen, and current then falls back to English.
 */
package pl.cyroza.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Arrays;
import java.util.Locale;

final class AppLocale {
    static final String[] CODES = {"en", "pl", "de", "fr", "es"}, NAMES = {"English", "Polski", "Deutsch", "Français", "Español"};
    private static final String LANGUAGE = "language";

    static String selection(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("cyroza", Context.MODE_PRIVATE);
        String saved = prefs.getString(LANGUAGE, "");
        if (Arrays.asList(CODES).contains(saved)) return saved;
        // Reached when the stored value is not a listed code. If the language key is absent but
        // other preferences exist, Polish is saved and returned; if the key holds an unlisted code
        // such as "xx", or there are no preferences at all, the result is empty.
        if (!prefs.contains(LANGUAGE) && !prefs.getAll().isEmpty()) {
            select(context, "pl");
            return "pl";
        }
        return "";
    }

    static void select(Context context, String code) {
        context.getSharedPreferences("cyroza", Context.MODE_PRIVATE).edit().putString(LANGUAGE, code).apply();
    }

    static Locale current(Context context) {
        String code = selection(context);
        return Locale.forLanguageTag(code.isEmpty() ? "en" : code);
    }

    static Context wrap(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(current(context));
        return context.createConfigurationContext(configuration);
    }
}
