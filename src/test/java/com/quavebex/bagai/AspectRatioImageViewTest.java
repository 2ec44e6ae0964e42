/*
 * Checks the sizes AspectRatioImageView measures to. fixToRatio chooses which sides follow the
 * drawable's aspect, padding is taken out before scaling, a drawable with no intrinsic size leaves
 * the specs as given, and a parentId with a heightRatio caps the space through that ancestor. The
 * helpers build each view from a Robolectric attribute set. Every expected size follows from a
 * 200x100 drawable, a 2:1 aspect.
 */
package com.quavebex.bagai;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * Shorthand for the spec mode most checks use.
	 */
	private static final int EXACTLY = MeasureSpec.EXACTLY;

	/** The README example: fits a 200x100 image inside the 400x300 frame, capped at half its width. */
	@Test public void exampleLayoutFitsImageInsideHalfTheFrame() {
		// Inflating against a throwaway FrameLayout gives the root its layout params, and
		// attachToRoot false returns the layout's own root.
		View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.aspect_ratio_example, new FrameLayout(RuntimeEnvironment.getApplication()), false);
		AspectRatioImageView image = root.findViewById(R.id.aspect_ratio_image);
		image.setImageDrawable(sized(200, 100));
		// Only the root is measured; the image gets its size as that root's child.
		root.measure(spec(400, EXACTLY), spec(300, EXACTLY));
		// Without the cap the scale would be 2 (400x200).
		assertSize(image, 200, 100);
	}

	@Test public void eachFixModeSizesFromTheRatio() {
		AspectRatioImageView width = view("width", sized(200, 100));
		width.setPadding(10, 10, 10, 10);
		// The AT_MOST 1000 height leaves room, so the derived height is not clipped.
		width.measure(spec(300, EXACTLY), spec(1000, MeasureSpec.AT_MOST));
		// 280 wide inside the padding gives 140 high, padding added back.
		assertSize(width, 300, 160);

		AspectRatioImageView height = view("height", sized(200, 100));
		// With the height fixed at 150, the width comes from the 2:1 aspect: 150 × 2 = 300, within
		// the AT_MOST 1000.
		height.measure(spec(1000, MeasureSpec.AT_MOST), spec(150, EXACTLY));
		assertSize(height, 300, 150);

		AspectRatioImageView both = view("width|height", sized(200, 100));
		// Both sides free inside 300x300: the scale is the smaller of 300/200 = 1.5 and 300/100 =
		// 3, giving 300x150.
		both.measure(spec(300, EXACTLY), spec(300, EXACTLY));
		assertSize(both, 300, 150);
	}

	@Test public void drawableWithoutSizeKeepsTheGivenSpecs() {
		// A ColorDrawable reports no intrinsic width or height, so there is no aspect, and each
		// mode is expected to return the exact 300x200.
		for (String fix : new String[] { "width", "height", "width|height" }) {
			AspectRatioImageView view = view(fix, new ColorDrawable());
			view.measure(spec(300, EXACTLY), spec(200, EXACTLY));
			assertSize(view, 300, 200);
		}
	}

	/** The height share caps through the matching ancestor; an id no ancestor has caps nothing. */
	@Test public void ancestorCapNarrowsOnlyThroughTheMatchingAncestor() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView capped = attached(activity, R.id.aspect_ratio_frame);
		capped.measure(spec(400, EXACTLY), spec(300, EXACTLY));
		// Space 400x150 (half of 300): scale 1.5.
		assertSize(capped, 300, 150);

		// parentId names aspect_ratio_image, which the frame does not carry, so nothing caps the
		// space. The full 400x300 gives scale min(2, 3) = 2, that is 400x200.
		AspectRatioImageView uncapped = attached(activity, R.id.aspect_ratio_image);
		uncapped.measure(spec(400, EXACTLY), spec(300, EXACTLY));
		assertSize(uncapped, 400, 200);
	}

	/**
	 * The frame always gets aspect_ratio_frame as its id, and parentId decides whether the image's
	 * cap reaches it. Setting the frame as the activity's content gives the image real ancestors
	 * above it.
	 */
	private static AspectRatioImageView attached(Activity activity, int parentId) {
		FrameLayout frame = new FrameLayout(activity);
		frame.setId(R.id.aspect_ratio_frame);
		AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fixToRatio, "width|height")
				.addAttribute(R.attr.parentId, "@id/" + activity.getResources().getResourceEntryName(parentId))
				.addAttribute(R.attr.heightRatio, "0.5").build());
		image.setImageDrawable(sized(200, 100));
		frame.addView(image);
		// The 400x300 params match the specs the test then passes to measure directly.
		activity.setContentView(frame, new ViewGroup.LayoutParams(400, 300));
		return image;
	}

	/**
	 * Holds only fixToRatio, with no parent and the application as context, so no ancestor cap can
	 * apply.
	 */
	private static AspectRatioImageView view(String fix, Drawable drawable) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.fixToRatio, fix).build());
		view.setImageDrawable(drawable);
		return view;
	}

	private static Drawable sized(int width, int height) {
		// A ShapeDrawable's intrinsic size is set here, so the view sees the given width and
		// height as the drawable's aspect.
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		return drawable;
	}

	private static int spec(int size, int mode) {
		return MeasureSpec.makeMeasureSpec(size, mode);
	}

	private static void assertSize(View view, int width, int height) {
		assertEquals("width", width, view.getMeasuredWidth());
		assertEquals("height", height, view.getMeasuredHeight());
	}
}
