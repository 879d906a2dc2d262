package com.evvovio.piper.util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Resolve the users locale to a supported language.
 */
public class LanguageResolver {
    /**
     * Holds every language code passed to the constructor; duplicates collapse in the set.
     */
    private Set<String> supportedLanguages;

    public LanguageResolver(String[] supportedLanguages) {
        this.supportedLanguages = new HashSet<String>();
        for (String lang: supportedLanguages) {
            this.supportedLanguages.add(lang);
        }
    }

    /**
     * @return String the language code that should be used, or "en" if the locale's language is not supported
     */
    public String resolveLanguage() {
        // Only the language part of the default locale is used, lower-cased with Locale.US so the
        // result does not depend on the device's own casing rules.
        String locale = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        if (locale.equals("iw")){
            // Android reports Hebrew as "iw"
            locale = "he";
        }
        // Any language not passed to the constructor falls back to "en", even when "en" itself was
        // not listed.
        if (!this.supportedLanguages.contains(locale)){
            locale = "en";
        }

        return locale;
    }
}
