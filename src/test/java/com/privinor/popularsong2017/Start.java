/*
 * Opens the activity with its services hosted and the media server running, lays the window out at
 * a fixed size, prints the title and the list rows, and writes a PNG of the screen. It asserts
 * nothing, because the output is meant for a person to read.
 */
package com.privinor.popularsong2017;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.MediaServer;

/**
 * The start: opens Audio167247 with Robolectric as its host and the stand-in media server running,
 * prints the rows that the list shows, and saves the screen to target/screen.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        MediaServer.ensureRunning();
        ServiceHost host = new ServiceHost();
        Audio167247 activity = Robolectric.buildActivity(Audio167247.class).setup().get();
        host.idle();

        View screen = activity.getWindow().getDecorView();
        // 720 by 1280 pixels is the configured 360dp by 640dp at xhdpi, where one dp is two
        // pixels.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                       View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);

        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

        for (int x = 0; x < list.getChildCount(); x++) {
            View row = list.getChildAt(x);
            // A row may be a TextView itself or a layout that holds android.R.id.text1, and when
            // it is neither, the row view itself is printed.
            TextView text = (row instanceof TextView) ? (TextView) row : (TextView) row.findViewById(android.R.id.text1);
            // Only the children the RecyclerView has laid out are printed, numbered from 1.
            System.out.println("Row " + (x + 1) + ": " + ((text != null) ? text.getText() : row));
        }

        // The bitmap takes the size just laid out, and NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root when Maven runs
        // the test.
        File file = new File("target/screen.png");

        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
