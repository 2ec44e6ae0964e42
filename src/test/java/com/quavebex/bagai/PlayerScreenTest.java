/*
 * Checks what a fresh launch shows: the toolbar title, the visible controls, the five titles of
 * the expanded shipped playlist and the first track playing.
 */
package com.quavebex.bagai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	/** A fresh launch: title, controls, the expanded shipped playlist, and the first track playing. */
	@Test public void screenOpensAndPlaysTheFirstTrack() {
		Audio542902 activity = Host.<Audio542902>launch(null).get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The adapter may still be null or empty until the expanded playlist arrives, so the test
		// waits for five items.
		Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);

		assertEquals("Bagai Music", String.valueOf(((Toolbar)activity.findViewById(R.id.toolbar)).getTitle()));
		for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		AudioListAdapter adapter = (AudioListAdapter)list.getAdapter();
		String[] titles = { "Morning Tone", "Evening Tone", "Noon Tone", "Night Tone", "Bagai Live" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], adapter.getItem(i).title);
		}

		// Playback starts asynchronously; a visible pause button marks it as playing, and play is
		// expected to be GONE rather than invisible.
		Host.until(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("Morning Tone", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		// 0:03 comes from the 3000 ms length Host reports for local sources.
		assertEquals("0:03", ((TextView)activity.findViewById(R.id.time_total)).getText().toString());
		assertNotNull(Host.service(AudioService.class).getCurrentItem());
		assertEquals("tone_a.ogg", Host.service(AudioService.class).getCurrentItem().url);
	}
}
