package com.valrotra.OmarAbdullah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public class ThemeUtils {

  /** The resource id an attribute of the current theme refers to; 0 when it is not set. */
  public static int getAttributeResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // Passing true follows references through to the final value. An attribute that holds a plain
    // value, not a resource, leaves resourceId at 0.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  public static TypedArray getStyledAttributes(Context context, int styleRes) {
    // Index 0 of the returned array is textColorPrimary. getTitleTextColor recycles it.
    return context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.textColorPrimary});
  }

  // the primary text colour of a toolbar theme, which its title uses
  public static int getTitleTextColor(TypedArray attributes) {
    // Black when the style does not set the colour.
    int color = attributes.getColor(0, Color.BLACK);
    // The array is recycled here, so it must not be used after this call.
    attributes.recycle();
    return color;
  }
}
