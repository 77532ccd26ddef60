/*
 * Looks up display names from resources and the package manager, where getActivityName turns an
 * index into the activity_000_classes array into the label the manifest gives that activity.
 */
package com.valrotra.OmarAbdullah;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class AppResources {

  public static int getDefaultAppNameId(Context context) {
    return R.string.app_name;
  }

  public static String getAppName(Context context, int appNameId) {
    return context.getString(appNameId);
  }

  /** The manifest label of the screen at this index of activity_000_classes. */
  public static String getActivityName(Context context, int index) {
    String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
    // An index outside the array, negative included, gives null instead of an exception.
    if (index < 0 || index >= classNames.length) {
      return null;
    }
    try {
      ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
      return context.getPackageManager().getActivityInfo(name, 0).loadLabel(context.getPackageManager()).toString();
    } catch (PackageManager.NameNotFoundException e) {
      // A class the package manager cannot find is shown by its bare class name from the array.
      return classNames[index];
    }
  }
}
