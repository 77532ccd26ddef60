package com.valrotra.OmarAbdullah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: Robolectric is the host. It boots the application from the
 * manifest, opens the screen and prints what it shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("screen: " + activity.getClass().getSimpleName());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("toolbar title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        print(activity.getWindow().getDecorView(), "  ");
    }

    // visible texts, one line each, indented by depth
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || view instanceof Toolbar) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + (view instanceof android.support.v7.widget.RecyclerView ? "- " : ""));
            }
        }
    }
}
