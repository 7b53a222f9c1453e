package com.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Wraps a base context so that its resources use the language chosen in the app. A null locale
 * leaves the base context as it is.
 */
public class CalberioContextWrapper extends ContextWrapper {

    public CalberioContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, Locale locale) {
        if (locale == null) {
            return new CalberioContextWrapper(context);
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        Locale.setDefault(locale);
        config.setLocale(locale);
        config.setLocales(new LocaleList(locale));
        return new CalberioContextWrapper(context.createConfigurationContext(config));
    }
}
