/*
 * Checks custom views and a library setting outside any screen. It covers AspectRatioImageView's
 * measured size under each flag value, and DetachingRecyclerView dropping its adapter once it
 * leaves its parent. It also covers the decode format that Glide takes from the manifest. Each
 * test builds its own bare Activity, so nothing is shared between the tests.
 */
package com.dev.app.meryam.fariss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * Builds the view from attributes that name the content id as its ratio parent, gives it a
	 * 200x100 drawable (2:1), and puts it in a 300x600 parent with that id.
	 */
	private static AspectRatioImageView imageView(String flags, String widthRatio, String heightRatio) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.flags, flags)
				.addAttribute(R.attr.parentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.heightRatio, heightRatio)
				.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(android.R.id.content);
		// This 300 px width is the ancestor size that the width ratio is taken of.
		parent.setLayoutParams(new ViewGroup.LayoutParams(300, 600));
		parent.addView(view);
		return view;
	}

	private static void measure(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
	}

	@Test
	public void aspectRatioImageViewKeepsTheDrawablesRatioWithinItsAncestorsShare() {
		// flags 1: the height follows the width; the ancestor's 300 px times 0.5 caps the width
		// that the height is derived from: 150 * 100 / 200.
		AspectRatioImageView byWidth = imageView("1", "0.5", "1.0");
		// Measured with exact specs, so the width stays at the 400 given while the height comes
		// from the capped 150.
		measure(byWidth, 400, 1000);
		assertEquals(400, byWidth.getMeasuredWidth());
		assertEquals(75, byWidth.getMeasuredHeight());

		// flags 3: fit inside 400x100 without distortion, so the height limits it.
		AspectRatioImageView both = imageView("3", "1.0", "1.0");
		// With the 2:1 drawable, the full 400 width would need a height of 200; the 100 limit
		// gives 100 * 200 / 100 = 200 wide.
		measure(both, 400, 100);
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());

		// flags 2: the width follows the height.
		AspectRatioImageView byHeight = imageView("2", "1.0", "1.0");
		// The width comes from the height: 50 * 200 / 100 = 100.
		measure(byHeight, 1000, 50);
		assertEquals(100, byHeight.getMeasuredWidth());
		assertEquals(50, byHeight.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		};
		recycler.setAdapter(adapter);
		// Setting it as content attaches it, and the adapter must still be there.
		activity.setContentView(recycler);
		assertSame(adapter, recycler.getAdapter());
		((ViewGroup) recycler.getParent()).removeView(recycler);
		// Removing it from its parent detaches it, after which the adapter must be gone.
		assertNull(recycler.getAdapter());
	}

	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesToArgb8888() throws Exception {
		// Glide.get builds the shared instance, reading the module declared in the manifest.
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// getDecodeFormat is not public, so it is reached by reflection.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
	}
}
