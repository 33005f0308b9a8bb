/*
 * Checks how AspectRatioImageView sizes itself from its drawable's proportions under the
 * attributes adjust, targetViewId and widthRatio. viewWith gives each view a 600x400 bitmap. Each
 * test then calls measure directly with chosen MeasureSpecs and reads the measured size, so
 * neither a layout pass nor a window is needed.
 */
package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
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

	private final Context context = RuntimeEnvironment.getApplication();

	private AspectRatioImageView viewWith(AttributeSet attrs) {
		AspectRatioImageView view = new AspectRatioImageView(context, attrs);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
				Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
		drawable.setTargetDensity(context.getResources().getDisplayMetrics().densityDpi);
		view.setImageDrawable(drawable);
		return view;
	}

	@Test
	public void widthAdjustingGivesHeightFromDrawableRatio() {
		AspectRatioImageView view = viewWith(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width").build());
		// The width is fixed at 300 and the height is only capped at 1000, so the height follows
		// the drawable's 3:2 ratio: 300 * 400 / 600 = 200.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void ancestorWithTargetIdCapsTheContent() {
		AspectRatioImageView view = viewWith(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.targetViewId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());
		// The target carries android.R.id.content, the id that targetViewId names. It is the
		// view's grandparent, not its direct parent, so the view has to be found through its
		// ancestors. The target is never measured itself, so the 200 in the cap can only come from
		// its 200x200 layout params.
		FrameLayout target = new FrameLayout(context);
		target.setId(android.R.id.content);
		target.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
		FrameLayout inner = new FrameLayout(context);
		target.addView(inner);
		inner.addView(view);
		// These AT_MOST specs are far larger than the target, so the width limit comes from the
		// target and not from the parent specs.
		view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// Width capped to 200 * 0.5 = 100; the 600x400 drawable scales by 1/6 to 100x67.
		assertEquals(100, view.getMeasuredWidth());
		assertEquals(67, view.getMeasuredHeight());
	}
}
