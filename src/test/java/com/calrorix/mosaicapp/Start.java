/*
 * Launches Opengl_Video through Robolectric with a launcher intent and calls its GL renderer by
 * hand. It then prints the screen title, the title and wrapped intent of the first activity it
 * started, and the view tree under the content frame. The activity must have started an intent
 * carrying EXTRA_INTENT during setup, or the extra reads fail.
 */
package com.calrorix.mosaicapp;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would, with Robolectric as its host, and prints what the
 * screen shows. It is run by the README's start command, not by the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Opengl_Video activity = Robolectric.buildActivity(Opengl_Video.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The one part of the host Robolectric lacks: the GL surface.
        GLSurfaceView surface = activity.findViewById(R.id.video_surface);
        // The renderer is taken from GLSurfaceView's private mRenderer field and called on the
        // test thread with null GL arguments, so it must not touch those arguments.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(surface, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, surface.getWidth(), surface.getHeight());

        System.out.println("Screen: " + activity.getTitle());
        // This is null when the activity started nothing, and the next line would then throw.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The two-argument getParcelableExtra exists only from API 33.
        Intent asked = picker.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("Asked for: " + picker.getCharSequenceExtra(Intent.EXTRA_TITLE)
                + " (" + asked.getAction() + ", " + asked.getType() + ")");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // The label is a TextView's text, else the content description, else empty.
        String label = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view.getContentDescription() != null ? " \"" + view.getContentDescription() + "\"" : "";
        // getResourceEntryName gives the short id, such as video_surface, and views without an id
        // show none.
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + label);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The tree is printed depth-first, with two more spaces of indent per level.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
