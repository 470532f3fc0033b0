/*
 * Builds store and product web links tagged with the calling app's package name as the campaign
 * source. Each store link is a fixed template whose [APP] token is replaced. getEasyStreamUrl also
 * maps the default locale to a site language code. The URL builders are static; the lazily created
 * singleton only carries a text value with plain, unsynchronized accessors.
 */
package app.support;

import java.util.Locale;

public class StoreLinks {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile StoreLinks instance;
    private String text = "";
    private long lastTime = 0;

    private StoreLinks() {
    }

    public static StoreLinks getInstance() {
        if (instance == null) {
            synchronized (StoreLinks.class) {
                if (instance == null) {
                    instance = new StoreLinks();
                }
            }
        }
        return instance;
    }

    public static String getAirburnUrl(String packageName) {
        // Example: packageName "a.b" yields "utm_source=a.bAdZone"; replace swaps every occurrence
        // of the token.
        return "https://play.google.com/store/apps/details?id=com.vendor.airburn&referrer=utm_source=[APP]AdZone&utm_campaign=AirBurn".replace("[APP]", packageName);
    }

    public static String getBiuUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=com.vendor.android.biu&referrer=utm_source=[APP]AdZone&utm_campaign=BIU".replace("[APP]", packageName);
    }

    public static String getConsolidatorUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=com.vendor.consolidator&referrer=utm_source=[APP]AdZone&utm_campaign=DS".replace("[APP]", packageName);
    }

    public static String extractPackageName(String url) {
        // Only the fixed prefix is removed, so "…details?id=x.y&referrer=z" becomes
        // "x.y&referrer=z". AppIntents.launchApp later cuts that string at "&referrer".
        return url.replace("https://play.google.com/store/apps/details?id=", "");
    }

    public static String getStreamingPlayerUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=com.vendor.streamingplayer&referrer=utm_source=[APP]AdZone&utm_campaign=NSP".replace("[APP]", packageName);
    }

    public static String getReceiverUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=com.vendor.MediaHomeReceiver&referrer=&utm_source=[APP]AdZone&utm_campaign=Receiver".replace("[APP]", packageName);
    }

    public static String getKwikSyncUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=com.vendor.android.kwiksync&referrer=utm_source=[APP]AdZone&utm_campaign=WiFiTransfer".replace("[APP]", packageName);
    }

    private static boolean isSameLocale(Locale first, Locale second) {
        // Compares only country and language, so variants and scripts are ignored and a null
        // locale never matches. Locale.GERMAN has an empty country, so it matches plain "de" but
        // not "de_AT".
        return first != null && second != null && first.getCountry().equals(second.getCountry()) && first.getLanguage().equals(second.getLanguage());
    }

    // Picks the site language code for the default locale; "se" is kept for Swedish, "enu" is the fallback.
    public static String getEasyStreamUrl(String packageName) {
        Locale locale = Locale.getDefault();
        String language = "se";
        // The first matching branch wins. de_AT matches neither German check and ends as "enu";
        // zh_CN gives "cn", while zh_HK gives "enu".
        if (isSameLocale(locale, Locale.GERMANY) || isSameLocale(locale, Locale.GERMAN)) {
            language = "de";
        } else if (locale.toString().startsWith("es_ES")) {
            language = "es";
        } else if (isSameLocale(locale, Locale.FRENCH) || isSameLocale(locale, Locale.FRANCE) || locale.equals(Locale.CANADA_FRENCH)) {
            language = "fr";
        } else if (isSameLocale(locale, Locale.ITALIAN) || isSameLocale(locale, Locale.ITALY)) {
            language = "it";
        } else if (isSameLocale(locale, Locale.JAPANESE) || isSameLocale(locale, Locale.JAPAN)) {
            language = "jp";
        } else if (isSameLocale(locale, Locale.KOREAN) || isSameLocale(locale, Locale.KOREA)) {
            language = "Kr";
        } else if (locale.toString().startsWith("nl_NL") || locale.toString().startsWith("nl_AW")) {
            language = "nl";
        } else if (locale.toString().startsWith("pl_PL") || locale.toString().startsWith("pt_BR")) {
            language = "br";
        } else if (locale.toString().startsWith("ru_RU")) {
            language = "ru";
        } else if (isSameLocale(locale, Locale.SIMPLIFIED_CHINESE)) {
            language = "cn";
        } else if (isSameLocale(locale, Locale.TAIWAN)) {
            language = "tw";
        } else if (locale.toString().startsWith("cs")) {
            language = "cs";
        } else if (!locale.toString().startsWith("sv")) {
            language = "enu";
        }
        // Only the vlang value changes with locale; the rest of the template is fixed apart from
        // the [APP] token.
        return "https://www.vendor.example/enu/products/vendor-easystream/?vlang=[LANGUAGE]&utm_source=[APP]AdZone&utm_campaign=NSS".replace("[APP]", packageName).replace("[LANGUAGE]", language);
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
