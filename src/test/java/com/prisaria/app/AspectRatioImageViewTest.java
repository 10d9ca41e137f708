/*
 * Checks how AspectRatioImageView sizes itself from its drawable's aspect. Each case builds the
 * view from an attribute set holding the aspect flags and, optionally, a width ratio with a
 * reference view id, gives it a 200×100 drawable, measures it and compares the measured size. The
 * reference case first runs detached under a parent with the id, then on screen with no view of
 * that id.
 */
package com.prisaria.app;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String aspect, String widthRatio, String referenceId) {
        // The aspect value is a flag string such as "keepWidthAspect|keepHeightAspect", passed as
        // the attribute would be written in XML.
        final Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, aspect);
        // The width ratio and reference id are always added together; the id uses the "@id/name"
        // resource form.
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceViewId, referenceId);
        }
        final AttributeSet attrs = builder.build();
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 200×100 drawable has a 2:1 aspect, so every expected height is half the content width.
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void keepsTheDrawablesAspectAtTheParentsWidth() {
        final AspectRatioImageView view = view("keepWidthAspect", null, null);
        // Example: an EXACTLY width of 400 with an UNSPECIFIED height gives 400/2 = 200.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // both sides kept, in a vertical scroll: the unbounded height doesn't shrink the image
        final AspectRatioImageView both = view("keepWidthAspect|keepHeightAspect", null, null);
        both.setPadding(8, 8, 8, 8);
        // Padding of 8 on each side leaves 400 for the content: 400/2 = 200 high, plus 16 of
        // padding gives 216.
        both.measure(View.MeasureSpec.makeMeasureSpec(416, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(416, both.getMeasuredWidth());
        assertEquals(216, both.getMeasuredHeight());
    }

    @Test
    public void isCappedByAFractionOfTheReferenceAncestor() {
        final FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // A ratio of 0.5 of the 400-wide ancestor caps the width at 200 inside the AT_MOST 400, so
        // the height becomes 200/2 = 100.
        final AspectRatioImageView view = view("keepWidthAspect|keepHeightAspect", "0.5", "@id/recycler");
        ancestor.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // on screen with no ancestor of that id the walk ends at the window's root
        ancestor.setId(View.NO_ID);
        activity.setContentView(ancestor);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        // Without the id in the tree no cap applies here, so the full AT_MOST width of 400 is used
        // and the height follows at 2:1.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
