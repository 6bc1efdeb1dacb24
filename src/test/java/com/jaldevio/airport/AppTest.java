/*
 * Builds the Audio196804 activity under Robolectric and checks its first screen, then walks from
 * the toolbar menu to the about screen and back. Host.setUp prepares shared state before each
 * build, and Host.idle runs after setup, before any view is read.
 */
package com.jaldevio.airport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Audio196804 screen;

    @Before
    public void start() {
        Host.setUp();
        // setup drives the activity through create, start, resume and visible before it is
        // returned.
        screen = Robolectric.buildActivity(Audio196804.class).setup().get();
        Host.idle();
    }

    /**
     * Throws ClassCastException when the id names a view that is not a TextView, and
     * NullPointerException when the view is absent.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startsOnThePlayerScreenWithItsTracks() {
        assertEquals("Airport Sounds", screen.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Boarding Call", text(list.getChildAt(0), R.id.row_title));
        // Before any playback, play shows, pause is gone and the current time reads 0:00, which
        // TimeUtils.format(0) gives.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(screen.findViewById(android.R.id.content), R.id.time_current));
    }

    @Test
    public void aboutOpensFromTheMenuAndShowsItsFields() {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.about, 0);
        // The menu action only records a started intent in the shadow application; the test builds
        // that intent's activity itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        View root = about.findViewById(android.R.id.content);
        assertEquals("About Airport", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", text(root, R.id.app_version));
        assertEquals("Developed by Example Developer", text(root, R.id.app_developer));
        assertEquals("Build version 5.0.8/428", text(root, R.id.build_version));
        assertEquals("Copyright 2017", text(root, R.id.copyright));
        // Clicking home must finish the about screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
