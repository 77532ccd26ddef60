package com.valrotra.OmarAbdullah;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play positions (milliseconds), durations (seconds) and download sizes.
 */
public class TimeFormat {

  /** "m:ss", or "h:mm:ss" from one hour on. */
  public static String formatPosition(int milliseconds) {
    // Truncates toward zero: 59999 ms shows as "0:59".
    int seconds = milliseconds / 1000;
    if (seconds >= 3600) {
      // Locale.US keeps ASCII digits in every locale. For example, 3725 s gives "1:02:05".
      return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }

  public static String formatDuration(int seconds) {
    // The int product overflows above Integer.MAX_VALUE / 1000 seconds, about 596 hours.
    return formatPosition(seconds * 1000);
  }

  public static String formatDownloadProgress(Context context, long doneBytes, long totalBytes, String template) {
    return String.format(template, Formatter.formatShortFileSize(context, doneBytes),
        Formatter.formatShortFileSize(context, totalBytes));
  }

  public static String formatDownloadProgress(Context context, long doneBytes, String template) {
    return String.format(template, Formatter.formatShortFileSize(context, doneBytes));
  }

  // Progress bars take ints; kilobytes keep any file size in range.
  public static int toProgressUnits(long bytes) {
    // Truncates below a whole KiB. The int result holds sizes up to 2^31 KiB, which is 2 TiB.
    return (int) (bytes / 1024);
  }
}
