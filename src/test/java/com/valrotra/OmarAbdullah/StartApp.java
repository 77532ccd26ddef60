/*
 * Boots the app and its launcher screen under Robolectric through AppHost, then waits for the list
 * to fill. It prints what the screen shows: the application and screen class names, the action bar
 * title, the visible texts, and the toolbar menu titles. It asserts nothing; an empty list is
 * reported as a printed line instead of a failure.
 */
package com.valrotra.OmarAbdullah;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: Robolectric is the host. It boots the application and its
 * launcher screen from the manifest, lets the screen load its list, and prints what it shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @After
    public void shutDown() {
        // Runs after the test, so AppHost is shut down even if the printing fails.
        AppHost.shutDown();
    }

    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        try {
            // The wait ends once the list has at least one row.
            AppHost.pumpUntil(() -> list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        } catch (AssertionError e) {
            // If the list never fills and the wait fails with an AssertionError, a note is printed
            // and the printing still runs.
            System.out.println("(the list stayed empty)");
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("screen: " + activity.getClass().getSimpleName());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("toolbar title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        print(activity.getWindow().getDecorView(), "  ");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = toolbar != null ? toolbar.getMenu() : null;
        if (menu != null) {
            System.out.print("menu:");
            for (int i = 0; i < menu.size(); i++) {
                System.out.print(" [" + menu.getItem(i).getTitle() + "]");
            }
            System.out.println();
        }
    }

    // visible texts, one line each; list rows are marked with "-"
    private static void print(View view, String indent) {
        // An invisible view and all its children are skipped; the Toolbar is skipped too, because
        // its title and menu are printed separately.
        if (view.getVisibility() != View.VISIBLE || view instanceof Toolbar) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children of a RecyclerView get "- " added to their indent, so every text inside
                // a row carries the marker.
                print(group.getChildAt(i), indent + (view instanceof RecyclerView ? "- " : ""));
            }
        }
    }
}
