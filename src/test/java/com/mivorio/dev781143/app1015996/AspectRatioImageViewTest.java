/*
 * Robolectric tests that measure an AspectRatioImageView built from attributes. Each case sets the
 * adjust attribute, optionally a width ratio tied to a named ancestor, and a drawable of a given
 * intrinsic size, then checks the measured size against the specs. The cases cover scaling both
 * sides, deriving one side from the other, the ancestor cap, and a view with no drawable.
 */
package com.mivorio.dev781143.app1015996;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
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
     * At most 300 pixels, so the view may shrink below this but never measure larger.
     */
    private static final int AT_MOST_300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);

    /** A view with the given attributes and, unless null, a drawable of the given intrinsic size. */
    private static AspectRatioImageView view(String adjust, String widthRatio, int[] drawableSize) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            // The ratio and the ancestor id are added together, so a view given a width ratio
            // always names the ancestor with id recycler.
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioParent, "@id/recycler");
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        if (drawableSize != null) {
            GradientDrawable drawable = new GradientDrawable();
            // A GradientDrawable with a set size reports that size as its intrinsic size, which is
            // all the view's ratio logic reads.
            drawable.setSize(drawableSize[0], drawableSize[1]);
            view.setImageDrawable(drawable);
        }
        return view;
    }

    /**
     * Measures with the given specs and checks both measured sides, in pixels.
     */
    private static void assertMeasures(AspectRatioImageView view, int widthSpec, int heightSpec, int width, int height) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void bothRatiosFitTheDrawableIntoTheSpace() {
        // With both sides adjustable, the 2:1 drawable is scaled until the width fills 300, and
        // the height follows as 100 * 300 / 200 = 150.
        assertMeasures(view("width|height", null, new int[] {200, 100}), AT_MOST_300, AT_MOST_300, 300, 150);
    }

    @Test
    public void oneSideFollowsTheOtherAtTheDrawablesRatio() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        // Width is fixed at 300, so the height follows at the drawable's 2:1 ratio: 300 / 2 = 150.
        assertMeasures(view("width", null, new int[] {200, 100}), exactly300, AT_MOST_300, 300, 150);
        // Height is fixed at 100, so the width follows as 100 * 2 = 200, which is within the
        // AT_MOST 300 limit.
        assertMeasures(view("height", null, new int[] {200, 100}), AT_MOST_300,
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), 200, 100);
    }

    @Test
    public void namedAncestorCapsTheSize() {
        AspectRatioImageView view = view("width|height", "0.5", new int[] {200, 100});
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor's layout params give the 400 that the width ratio is applied to.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The view sits two levels below the named ancestor, so the lookup must reach past the
        // direct parent.
        ancestor.addView(parent);
        parent.addView(view);
        // 400 * 0.5 caps the width at 200, so the 200x100 drawable is not scaled up.
        assertMeasures(view, AT_MOST_300, AT_MOST_300, 200, 100);
    }

    @Test
    public void withoutDrawableItMeasuresAsAnImageView() {
        // With no drawable there is no ratio to keep, and both sides measure 0.
        assertMeasures(view("width|height", null, null), AT_MOST_300, AT_MOST_300, 0, 0);
    }
}
