package com.valrotra.OmarAbdullah;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of RSS feeds (RFC 822, with or without the day name, zone as offset or name).
 */
public class DateParser {

    /**
     * Tried in order, and the first that reads the text wins. The last pattern takes times without
     * seconds.
     */
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss z",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm Z",
    };

    /**
     * Returns null for a date that none of the patterns reads; callers show the raw text then.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            // A fresh format on each try, since a SimpleDateFormat holds parse state and cannot be
            // shared between threads.
            try {
                // Month and day names in feeds are English whatever the device's locale.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
