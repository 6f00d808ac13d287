/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads an adjust
 * bit mask, an optional ancestor id and two ratios from XML attributes. onMeasure starts from the
 * space the measure specs offer minus padding. It may then cap that space by a fraction of the
 * named ancestor's size, and it picks a sizing mode from the adjust bits before handing exact
 * specs to ImageView's own measuring. Without a drawable, or with no adjust bits set, it measures
 * like a plain ImageView.
 */
package com.mivorio.dev781143.app1015996;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int ratioParentId;
    /**
     * These are fractions of the named ancestor's width and height, used as caps. Both default to
     * 1.0, and while both stay 1.0 the ancestor is ignored even if ratioParent is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute adjust is a bit mask. Bit value 1 enables adjustWidth and bit value 2 enables
        // adjustHeight, so a value of 3 enables both.
        adjustWidth  = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor is named, and onMeasure then skips the ancestor search.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int pl = getPaddingLeft();
        final int pr = getPaddingRight();
        final int pt = getPaddingTop();
        final int pb = getPaddingBottom();
        final int wp = pl + pr;
        final int hp = pt + pb;

        // This is the available content size: the spec size minus horizontal or vertical padding.
        // It is kept as a double so the scaling below is not truncated early.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - wp;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - hp;
        if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Search up the tree looking for the parent.
            ViewParent parent = getParent();
            while (parent != null) {
                if (parent instanceof View) {
                    View v = (View)parent;
                    if (v.getId() == ratioParentId) {
                        // We have found the parent. Cap the image's dimensions based on the parent's.
                        ViewGroup.LayoutParams plp = v.getLayoutParams();
                        if (plp != null) {
                            double pw;
                            double ph;

                            // A positive layout width is a fixed pixel size. MATCH_PARENT and
                            // WRAP_CONTENT are negative, so the ancestor's last measured size is
                            // used instead. Example: a width of 400 with widthRatio 0.5 and 20
                            // padding gives 180, which caps a maxWidth of 300.
                            pw = (plp.width > 0 ? (double)plp.width : v.getMeasuredWidth()) * widthRatio;
                            ph = (plp.height > 0 ? (double)plp.height : v.getMeasuredHeight()) * heightRatio;
                            pw -= wp;
                            ph -= hp;
                            // A cap only lowers the limit and never raises it. A cap that padding
                            // pushed to zero or below is ignored.
                            if (pw > 0 && maxWidth > pw) {
                                maxWidth = pw;
                            }
                            if (ph > 0 && maxHeight > ph) {
                                maxHeight = ph;
                            }
                        }
                        break;
                    }
                    parent = v.getParent();
                } else {
                    // A parent that is not a View ends the search without a match.
                    parent = null;
                }
            }
        }

        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else if (adjustWidth && adjustHeight) {
            double w = d.getIntrinsicWidth();
            double h = d.getIntrinsicHeight();
            // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without an
            // intrinsic size. Such drawables fall back to normal measuring.
            if (w > 0 && h > 0) {
                // The scale fits the drawable inside both limits. Example: a 200x100 drawable in
                // 300x300 gives scale min(1.5, 3) = 1.5, so the result is 300x150 plus padding.
                // The + 0.5 rounds before the int cast.
                double scale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
                w = w * scale + 0.5;
                h = h * scale + 0.5;
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int)w + wp, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)h + hp, MeasureSpec.EXACTLY));
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else if (adjustWidth) {
            double w = d.getIntrinsicWidth();
            if (w > 0) {
                double h = d.getIntrinsicHeight();
                // The width spec is kept, and the height is made exact at maxWidth times
                // height/width. Example: a 200x100 drawable with maxWidth 300 gives 150.5, so the
                // height is 150 plus vertical padding.
                w = maxWidth * h / w + 0.5;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)w + hp, MeasureSpec.EXACTLY));
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else if (adjustHeight) {
            double h = d.getIntrinsicHeight();
            if (h > 0) {
                double w = d.getIntrinsicWidth();
                // This is the mirror case: the height spec is kept, and the width is made exact at
                // maxHeight times width/height. For example, a 200x100 drawable with maxHeight 50
                // gives a width of 100 plus horizontal padding.
                h = maxHeight * w / h + 0.5;
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)h + wp, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
