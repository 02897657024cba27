/*
 * Looks up display texts for one locale, which is fixed when the object is built. The constructor
 * has ResourcesUtil turn a user, request or locale into a Locale and load that locale's bundle
 * once, and both getString methods read from it. The formatting overload builds on the plain
 * lookup, so a missing key still comes back as the key, and the key is then used as the pattern.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The user-visible texts (ServiceDeskResources.properties) in the locale of a user, a web
 * request or a given locale. A key without text shows as the key itself.
 */
public class SDResourceBundle {

    private ResourceBundle bundle;

    private Locale locale;

    public SDResourceBundle() {
        this(Locale.getDefault());
    }

    /**
     * For a user id, an HttpServletRequest or a Locale.
     */
    public SDResourceBundle(Object userOrLocale) {
        ResourcesUtil resourcesUtil = ResourcesUtil.getInstance();
        this.locale = resourcesUtil.getLocale(userOrLocale);
        // The locale is kept as well as the bundle, because getString(key, arguments) formats
        // numbers and dates with it.
        this.bundle = resourcesUtil.getResourceBundle(this.locale);
    }

    public static SDResourceBundle getDefaultLocaleResourceBundle() {
        return new SDResourceBundle(Locale.getDefault());
    }

    public String getString(Object key) {
        if (key == null) {
            return null;
        }
        try {
            return bundle.getString(key.toString());
        } catch (MissingResourceException e) {
            return key.toString();
        }
    }

    /**
     * The text with {0}, {1}... replaced by the arguments (an array, or one value).
     */
    public String getString(String key, Object arguments) {
        String text = getString(key);
        if (arguments == null) {
            return text;
        }
        // A lone value is wrapped, so getString("k", 5) fills {0} with 5.
        Object[] args = arguments instanceof Object[] ? (Object[]) arguments : new Object[]{arguments};
        try {
            return new MessageFormat(text, locale).format(args);
        } catch (IllegalArgumentException e) {
            // A malformed pattern, such as an unmatched brace, makes MessageFormat throw, and the
            // unformatted text is returned.
            return text;
        }
    }
}
