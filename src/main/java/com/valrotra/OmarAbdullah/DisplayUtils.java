package com.valrotra.OmarAbdullah;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DisplayUtils {

  public static int resolveAttr(Context context, int attr) {
    return ThemeUtils.getAttributeResourceId(context, attr);
  }

  /** The background colour of a toolbar theme (its colorPrimary, else the app theme's). */
  public static int getThemeColor(Context context, int styleRes) {
    // A style without colorPrimary falls back to the app theme's colour. The value is read before
    // recycle hands the array back.
    TypedArray a = context.obtainStyledAttributes(styleRes, new int[] {R.attr.colorPrimary});
    int color = a.getColor(0, getColorAttr(context, R.attr.colorPrimary));
    a.recycle();
    return color;
  }

  // black or white, whichever reads better on the colour
  public static int getContrastColor(int color) {
    // Channels are weighted by how bright they look. Pure red gives 0.299, which is below 0.5, so
    // the result is white.
    double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    return luminance > 0.5 ? Color.BLACK : Color.WHITE;
  }

  /** Halfway between the two colours. */
  public static int blendColor(int color1, int color2) {
    // Every channel, alpha included, is averaged with integer division, so 255 and 0 give 127.
    return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
        (Color.red(color1) + Color.red(color2)) / 2,
        (Color.green(color1) + Color.green(color2)) / 2,
        (Color.blue(color1) + Color.blue(color2)) / 2);
  }

  public static int getColorAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    // The true flag follows an attribute that points at another resource through to its final
    // value.
    context.getTheme().resolveAttribute(attr, value, true);
    return value.data;
  }

  public static boolean isLandscape(Context context) {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  // the screen's width when held upright, whatever the current orientation
  public static int getPortraitWidthPx(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // The shorter side is the upright width, so a 1920x1080 screen held sideways gives 1080.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
