/*
 * Launches Audio542902, waits for the list to fill, prints the title, rows, status, times and play
 * or pause button to standard output, then renders the whole window into a PNG. The printed values
 * and the picture are taken after the same wait, so they show one moment of the screen. Nothing is
 * asserted: the test fails only if a view is missing, a cast does not hold, the wait never ends or
 * the file cannot be written.
 */
package com.quavebex.bagai;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README: mvn -B test -Dtest=AppStart): launches the app the way the launcher
 * does, lets it run for a few seconds, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
	@Test public void start() throws Exception {
		Audio542902 activity = Host.<Audio542902>launch(null).get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Both checks are needed: the adapter is set some time after launch, and getItemCount on a
		// null adapter would throw.
		Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		// Lets a further 1500 ms pass so the status, times and button show the state after
		// start-up rather than the first frame.
		Host.run(1500);

		View decor = activity.getWindow().getDecorView();
		System.out.println("Title:   " + ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// The cast relies on the list's adapter being an AudioListAdapter; any other adapter
			// ends the test with a ClassCastException.
			AudioItem item = ((AudioListAdapter)list.getAdapter()).getItem(i);
			System.out.println("Row " + (i + 1) + ":   " + item.title + "  [" + item.url + "]");
		}
		System.out.println("Status:  " + text(activity, R.id.track_title));
		System.out.println("Time:    " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
		// Only the pause view's visibility is checked; any state other than VISIBLE prints "Play".
		System.out.println("Button:  " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "Pause" : "Play"));

		// Measures with EXACTLY specs at the window's current size and lays out again, so the
		// drawing below uses up-to-date bounds.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if the target
		// folder does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen:  target/screen.png");
	}

	/**
	 * String.valueOf turns a null text into "null" instead of throwing.
	 */
	private static String text(Audio542902 activity, int id) {
		return String.valueOf(((TextView)activity.findViewById(id)).getText());
	}
}
