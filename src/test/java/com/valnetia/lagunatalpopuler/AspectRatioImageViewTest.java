package com.valnetia.lagunatalpopuler;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawable in the layout is 200x100 px; the enclosing frame is 800x800 px. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private View root;

	@Before
	public void inflate() {
		Context context = RuntimeEnvironment.getApplication();
		// Inflated for a parent, so that the frame keeps its 800x800 layout size.
		root = LayoutInflater.from(context)
				.inflate(R.layout.test_aspect_ratio, new FrameLayout(context), false);
	}

	@Test
	public void adjustingBothFitsTheDrawableIntoTheLimits() {
		View view = measure(R.id.both, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 300);
		assertSize(300, 150, view);
	}

	@Test
	public void enclosingRatioViewShrinksTheWidthLimit() {
		root.measure(spec(MeasureSpec.EXACTLY, 800), spec(MeasureSpec.EXACTLY, 800));
		assertSize(400, 200, root.findViewById(R.id.both_in_ratio_view));
		// The same settings without a ratio view fill the frame's width.
		assertSize(800, 400, root.findViewById(R.id.both));
	}

	@Test
	public void ratioViewThatEnclosesNothingIsIgnoredInAWindow() {
		// the search for the id goes up to the window, whose parent is no view
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
		root.measure(spec(MeasureSpec.EXACTLY, 800), spec(MeasureSpec.EXACTLY, 800));
		assertSize(800, 400, root.findViewById(R.id.sibling_ratio_view));
	}

	@Test
	public void adjustingOneSideDerivesTheOtherFromIt() {
		assertSize(300, 150, measure(R.id.width_only, MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 800));
		assertSize(100, 50, measure(R.id.height_only, MeasureSpec.AT_MOST, 800, MeasureSpec.EXACTLY, 50));
	}

	private View measure(int id, int widthMode, int width, int heightMode, int height) {
		View view = root.findViewById(id);
		view.measure(spec(widthMode, width), spec(heightMode, height));
		return view;
	}

	private static int spec(int mode, int size) {
		return MeasureSpec.makeMeasureSpec(size, mode);
	}

	private static void assertSize(int width, int height, View view) {
		assertEquals("width", width, view.getMeasuredWidth());
		assertEquals("height", height, view.getMeasuredHeight());
	}
}
