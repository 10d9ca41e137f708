package com.prisaria.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself from its drawable's aspect ratio, optionally capped by a fraction
 * of the size of an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView
{
    private final boolean keepWidthAspect;
    private final boolean keepHeightAspect;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The aspect attribute holds bit flags, so a value of 3 sets both keepWidthAspect and
        // keepHeightAspect.
        keepWidthAspect = (typedArray.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 1) == 1;   /* Bit value 1 for keepWidthAspect */
        keepHeightAspect = (typedArray.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 2) == 2;  /* Bit value 2 for keepHeightAspect */
        // -1 means no reference view, which skips the ancestor lookup in onMeasure.
        parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, -1); /* Id of the view to use as reference when calculating max dimensions */
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);          /* Max width = widthRatio * parent width */
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);        /* Max height = heightRatio * parent height */
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = 0;
        int h = 0;

        /* MeasureSpec mode */
        final int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        /* MeasureSpec size */
        final int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
        // Sizes are kept without padding from here on, e.g. a spec width of 400 with 16 + 16
        // padding gives 368.
        double viewWidth = w = specWidthSize - paddingWidth;
        double viewHeight = h = specHeightSize - paddingHeight;

        // The lookup runs only when a ratio differs from 1, so with both ratios at 1 a reference
        // id has no effect.
        if ((parentViewId != -1) &&
            ((widthRatio != 1) || (heightRatio != 1)))
        {
            // Get width and height of "parent" view:
            // The logic below doesn't neccessarily go through all views,
            // so there's no real overhead (except some extra comparisons) to 
            // traversing larger view hierarchies.
            View parent = (this.getParent() instanceof View) ? (View)this.getParent() : null;
            // Walks up from the direct parent and stops at the first id match; with no match, or
            // at the root, whose parent is no View, the spec sizes stay.
            while (parent != null)
            {
                if (parent.getId() == parentViewId)
                {
                    double parentWidth, parentHeight;
                    ViewGroup.LayoutParams vlp = parent.getLayoutParams();
                    if (vlp != null)
                    {
                        // A positive layout size is used directly; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's last measured size is used instead.
                        parentWidth = ((vlp.width > 0) ? vlp.width : parent.getMeasuredWidth());
                        parentHeight = ((vlp.height > 0) ? vlp.height : parent.getMeasuredHeight());

                        // E.g. ratio 0.5 on an 800 px ancestor with 32 px padding caps the width
                        // at 368.
                        parentWidth = (widthRatio * parentWidth) - paddingWidth;
                        parentHeight = (heightRatio * parentHeight) - paddingHeight;

                        // The cap only shrinks; a non-positive cap is ignored.
                        if ((parentWidth > 0) && (viewWidth > parentWidth))
                            viewWidth = parentWidth;
                        if ((parentHeight > 0) && (viewHeight > parentHeight))
                            viewHeight = parentHeight;
                    }
                    break;
                }
                parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
            }
        }

        Drawable drw = this.getDrawable();
        if (drw != null)
        {
            if ((keepWidthAspect) && (keepHeightAspect))
            {
                /* Resize image given both max width and height */
                double dw = drw.getIntrinsicWidth();
                double dh = drw.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1 and fall through to the default
                // measure.
                if ((dw > 0) && (dh > 0))
                {
                    /* Find resize factor; an UNSPECIFIED side gives no bound, and with neither
                       side bounded the intrinsic size stays */
                    double rw = (specWidthMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(viewWidth / dw);
                    double rh = (specHeightMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(viewHeight / dh);
                    double r = (Math.min(rw, rh) == Double.MAX_VALUE) ? 1 : Math.min(rw, rh);

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    viewWidth = (r * dw) + 0.5;
                    viewHeight = (r * dh) + 0.5;

                    w = (int)viewWidth + paddingWidth;
                    h = (int)viewHeight + paddingHeight;

                    // EXACTLY forces the computed size whatever mode the parent asked for.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (keepWidthAspect)
            {
                /* Resize image given max width */
                double dw = drw.getIntrinsicWidth();
                if (dw > 0)
                {
                    // Width follows the parent's spec; height follows the ratio, e.g. 368 wide for
                    // 200x100 gives 184 plus padding.
                    viewHeight = viewWidth * drw.getIntrinsicHeight() / dw;
                    h = (int)(viewHeight + 0.5) + paddingHeight;

                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (keepHeightAspect)
            {
                /* Resize image given max height */
                double dh = drw.getIntrinsicHeight();
                if (dh > 0)
                {
                    // Mirror of the width case: height follows the spec and width follows the
                    // ratio.
                    viewWidth = viewHeight * drw.getIntrinsicWidth() / dh;
                    w = (int)(viewWidth + 0.5) + paddingWidth;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached with no drawable, no flags set, or no intrinsic size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
