/*
 * Picks the UI language and translates literal strings through a JSON catalog that init loads once
 * from catalog.json. The language comes from the saved preference when it names an entry of TAGS,
 * otherwise from the system locale list. It is kept in the shared current field, which tag, t and
 * message read. Simplified and Traditional Chinese look text up directly. Other languages first
 * map the text to English, then look that English up in the per-language table under core. wrap
 * builds a localized context, and save stores the choice and, on Android 13 and later, passes it
 * to LocaleManager.
 */
package com.fenbenex.app;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Small local catalog that falls back to the original text when no translation exists. */
public final class L {
    /**
     * Index-aligned with NAMES, so entry i here is labelled by entry i there; "auto" is accepted
     * by save and means follow the system locales.
     */
    public static final String[] TAGS = {"auto","zh-CN","zh-TW","en","es","pt","fr","de","ja","ko","ru","ar"};
    public static final String[] NAMES = {"System / 系统","简体中文","繁體中文","English","Español","Português","Français","Deutsch","日本語","한국어","Русский","العربية"};
    /**
     * Set only after every table has parsed, so a failed load leaves it false and the next init
     * tries again.
     */
    private static boolean loaded;
    /**
     * These start empty, so lookups made before a successful load return the input unchanged.
     * zh-CN is read with optJSONObject and may become null, which t checks. The other three use
     * getJSONObject, so a missing one throws and aborts the load.
     */
    private static JSONObject chinese = new JSONObject(), english = new JSONObject(), traditional = new JSONObject(), core = new JSONObject();
    private static final List<String> fragments = new ArrayList<>();
    private static String current = "en";
    private L() {}

    /**
     * Loads the catalog only once but recomputes current on every call, so a language saved since
     * the last call takes effect the next time init or wrap runs.
     */
    public static synchronized void init(Context context) {
        if (!loaded) {
            try {
                JSONObject root = new JSONObject(new String(DemoAssets.bytes(context, "catalog.json"), StandardCharsets.UTF_8));
                chinese = root.optJSONObject("zh-CN"); english = root.getJSONObject("en");
                traditional = root.getJSONObject("zh-TW"); core = root.getJSONObject("core");
                // Every English key becomes a fragment candidate for message.
                Iterator<String> iterator = english.keys();
                while (iterator.hasNext()) fragments.add(iterator.next());
                // Longest fragments first so they are replaced before their substrings
                Collections.sort(fragments, (a, b) -> Integer.compare(b.length(), a.length()));
                loaded = true;
            } catch (Exception ignored) { }
        }
        current = choose(context.getSharedPreferences("vh_locale", Context.MODE_PRIVATE).getString("language", "auto"), context.getResources().getConfiguration().getLocales());
    }

    /**
     * A saved tag wins only if it is listed in TAGS and is not "auto". Otherwise the locale list
     * is walked in order and the first supported language wins. Example: saved "auto" with locales
     * [it-IT, fr-FR] skips Italian and returns "fr"; an unlisted saved value such as "xx" is
     * ignored the same way.
     */
    public static String choose(String saved, LocaleList locales) {
        if (saved != null && !saved.equals("auto")) for (String tag : TAGS) if (tag.equals(saved)) return tag;
        for (int i = 0; i < locales.size(); i++) {
            Locale locale = locales.get(i); String language = locale.getLanguage();
            // Chinese is split by script first, then region: zh-Hant, zh-TW, zh-HK or zh-MO give
            // "zh-TW", and any other zh, such as zh-SG or one with no country, gives "zh-CN".
            if (language.equals("zh")) return locale.getScript().equals("Hant") || locale.getCountry().matches("TW|HK|MO") ? "zh-TW" : "zh-CN";
            for (String tag : TAGS) if (tag.equals(language)) return tag;
        }
        return "en";
    }

    public static Context wrap(Context context) {
        init(context); Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // Layout direction follows the locale, so choosing "ar" also makes the layout
        // right-to-left.
        Locale locale = Locale.forLanguageTag(current); configuration.setLocales(new LocaleList(locale)); configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }

    public static String tag() { return current; }
    /**
     * Null becomes an empty string. Other languages use a two-step lookup: with current "fr", the
     * text is first mapped to its English entry (or kept), then that English is looked up in
     * core's "fr" table (or kept). A language with no table under core ends at the English text.
     */
    public static synchronized String t(String text) {
        if (text == null) return "";
        if (current.equals("zh-CN")) return chinese != null ? chinese.optString(text, text) : text;
        if (current.equals("zh-TW")) return traditional.optString(text, text);
        String englishText = english.optString(text, text);
        JSONObject target = core.optJSONObject(current); return target != null ? target.optString(englishText, englishText) : englishText;
    }

    /**
     * For composed text that has no whole entry. If t changed anything, or the language is zh-CN,
     * that result is returned. Otherwise each catalog fragment longer than one character is
     * replaced in turn, longest first, in the partly translated string. Example: if "A: 404" has
     * no entry but "A" does, the result is t("A") followed by ": 404".
     */
    public static synchronized String message(String text) {
        String translated = t(text);
        if (!translated.equals(text) || current.equals("zh-CN")) return translated;
        for (String fragment : fragments) if (fragment.length() > 1 && translated.contains(fragment)) translated = translated.replace(fragment, t(fragment));
        return translated;
    }
    public static void save(Context context, String choice) {
        // Only values listed in TAGS, "auto" included, are stored; anything else returns without
        // writing or reporting an error.
        boolean ok = false; for (String tag : TAGS) ok |= tag.equals(choice); if (!ok) return;
        context.getSharedPreferences("vh_locale", Context.MODE_PRIVATE).edit().putString("language", choice).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            // An empty list clears the per-app locale, so the system setting applies again.
            if (manager != null) manager.setApplicationLocales(choice.equals("auto") ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(choice));
        }
    }
}
