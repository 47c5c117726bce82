package com.privinor.popularsong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class Audio167247Test {

    @Test
    public void opensWithItsToolbarControlsAndList() throws Exception {
        MediaServer.ensureRunning();
        ServiceHost host = new ServiceHost();
        Audio167247 activity = Robolectric.buildActivity(Audio167247.class).setup().get();
        host.idle();

        assertEquals(activity.getString(R.string.Audio167247_activity_title), activity.getSupportActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.seekbar));

        // The asset, the stream, and the podcast's two episodes, each a row with its title.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        assertEquals(4, list.getChildCount());

        for (String title : new String[] { "Placeholder tune", "Stand-in radio", "Episode 2", "Episode 1" }) {
            ArrayList<View> rows = new ArrayList<>();
            list.findViewsWithText(rows, title, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(title, 1, rows.size());
        }
    }
}
