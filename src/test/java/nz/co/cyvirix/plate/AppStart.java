package nz.co.cyvirix.plate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import nz.co.cyvirix.plate.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the app's launcher activity against the REST stand-in, under Robolectric as
 * its host. Prints what the screen shows and writes a picture of it to target/start.png. Not a test:
 * its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("REST stand-in at " + StandIn.server().baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView deals = (ListView) activity.findViewById(R.id.list_deals);
        StandIn.waitFor(() -> deals.getAdapter().getCount() > 2);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        StringBuilder pages = new StringBuilder("Pages:");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pages.append(" [").append(pager.getAdapter().getPageTitle(i)).append(']');
        }
        System.out.println(pages);
        // The header and the loading footer are rows without texts.
        for (int i = 0; i < deals.getAdapter().getCount(); i++) {
            View row = deals.getAdapter().getView(i, null, deals);
            TextView name = (TextView) row.findViewById(R.id.text_deal_name);
            if (name != null) {
                TextView times = (TextView) row.findViewById(R.id.text_from_time_to_time);
                System.out.println("Deal: " + name.getText() + " | "
                        + ((TextView) row.findViewById(R.id.text_place)).getText()
                        + (times.getVisibility() == View.VISIBLE ? " | " + times.getText() : ""));
            }
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Opened on top: " + next.getComponent().getShortClassName());
        }

        // Let the photos arrive from the stand-in before the picture is taken.
        long until = System.currentTimeMillis() + 3000;
        StandIn.waitFor(() -> System.currentTimeMillis() > until);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
    }
}
