package com.valrotra.OmarAbdullah;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens. The subclass's layout is set by its setContentView() hook right
 * after super.onCreate, so the subclass can look up its views as soon as this returns.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  protected Toolbar toolbar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();

    // The toolbar can only be found once setContentView() has inflated the layout. A layout
    // without R.id.toolbar keeps whatever action bar the theme gives.
    if (isToolbarEnabled()) {
      toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // Up leaves a detail screen for its list, or goes to the parent screen where there is one.
      actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
    }

    AppRate.showRateDialogIfMeetsConditions(this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // No swatch is taken from artwork, so the screens get the theme's colours (-1) once their
    // onCreate has built the controls.
    onToolbarSwatchReady(-1, -1);
    // Posting to the decor view runs the ad load in a later main-thread message, after
    // onPostCreate and the rest of the start-up calls have returned.
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        onDelayedAdLoad();
      }
    });
  }

  protected void setToolbarTitle(int titleId) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(titleId);
    } else {
      setTitle(titleId);
    }
  }

  /**
   * Called after the subclass has inflated its own menu: adds an item for each other screen of
   * getParentClassNamesArray(), and the preferences item when the screen handles it.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
    // The check keeps a subclass menu that already holds the preferences item from getting it
    // twice.
    if (showPreferences && menu.findItem(R.id.preferences) == null) {
      menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.options_menu_preferences);
    }
    String[] classNames = getParentClassNamesArray();
    // The label is looked up by the same index in activity_000_classes, so names line up only
    // while getParentClassNamesArray() lists classes in that array's order.
    for (int index = 0; index < classNames.length; index++) {
      String className = getPackageName() + "." + classNames[index];
      // Names are relative to the package, so "Main" becomes getPackageName() + ".Main". The
      // current screen gets no item for itself.
      if (!className.equals(getClass().getName())) {
        menu.add(R.id.parent_screens, Menu.NONE, Menu.NONE, AppResources.getActivityName(this, index))
            .setIntent(new Intent().setClassName(this, className));
      }
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up finishes this screen instead of building a parent intent, so it returns to whatever
    // screen lies below it on the back stack.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    // Only items of the parent_screens group start their intent here; any other item goes to the
    // framework.
    if (item.getGroupId() == R.id.parent_screens && item.getIntent() != null) {
      startActivity(item.getIntent());
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Does nothing here; a subclass overrides it to load its ads.
   */
  public void onDelayedAdLoad() {
  }

  protected abstract void setContentView();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract void onToolbarSwatchReady(int background, int foreground);

  /** Tells whether a screen has a parent screen to go up to. */
  public static class ParentChecker {

    /**
     * Reachable when the manifest names a parent activity for this screen.
     */
    public boolean isReachable(Activity activity, String theme) {
      return android.support.v4.app.NavUtils.getParentActivityName(activity) != null;
    }
  }
}
