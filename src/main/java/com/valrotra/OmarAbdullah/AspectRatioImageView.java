/*
 * Image view that sizes itself to its drawable's aspect ratio. The constructor reads XML
 * attributes: which axes to fit, an optional ancestor id, and width and height ratios. onMeasure
 * starts from the offered space minus padding and may cap it at a fraction of that ancestor's
 * size. It then derives one or both dimensions from the drawable's intrinsic size. Without a
 * usable drawable, it falls back to normal ImageView measuring.
 */
package com.valrotra.OmarAbdullah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** An ImageView that takes care of maintaining the aspect ratio of the source image. */
public class AspectRatioImageView extends ImageView {
  private final boolean fitWidth;
  private final boolean fitHeight;
  private final int ratioViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    TypedArray a =
        context.obtainStyledAttributes(
            attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
    // fitToRatio is a bit set: 1 fits width, 2 fits height and 3 fits both. The default 0 enables
    // neither.
    fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fitToRatio, 0) & 1) == 1;
    fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fitToRatio, 0) & 2) == 2;
    // -1 means there is no ancestor to cap against, which skips the whole cap step.
    ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int paddingX = getPaddingLeft() + getPaddingRight();
    int paddingY = getPaddingTop() + getPaddingBottom();

    // The spec size is used whatever its mode, so an AT_MOST bound is treated as the target.
    double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
    double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

    // limit maximum width and height to parent bounds

    if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      View parent = (View) getParent();
      while (parent != null) {
        // The first ancestor whose id matches ends the walk, even if it has no layout params.
        if (parent.getId() == ratioViewId) {
          ViewGroup.LayoutParams lp = parent.getLayoutParams();
          if (lp != null) {
            // A fixed positive width wins. MATCH_PARENT and WRAP_CONTENT are negative and fall
            // back to the measured width. Example: width 400, widthRatio 0.5 and padding 20 give
            // maxw 180.
            double pw = (lp.width > 0) ? lp.width : parent.getMeasuredWidth();
            double maxw = pw * widthRatio - paddingX;
            double maxh = (lp.height > 0)
                ? lp.height * heightRatio - paddingY
                : parent.getMeasuredHeight() * heightRatio - paddingY;
            // A cap only ever shrinks the target. A non-positive cap, such as one from a
            // still-unmeasured ancestor, is ignored.
            if (maxw > 0.0 && targetWidth > maxw) {
              targetWidth = maxw;
            }
            if (maxh > 0.0 && targetHeight > maxh) {
              targetHeight = maxh;
            }
          }
          break;
        }
        // The window root's parent is no View: an id that matches no ancestor ends the walk there.
        parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
      }
    }

    Drawable d = getDrawable();

    if (d != null) {
      if (fitWidth && fitHeight) {
        double w = d.getIntrinsicWidth();
        double h = d.getIntrinsicHeight();
        if (w > 0.0 && h > 0.0) {
          // The smaller scale keeps the image within both targets. Example: a 200x100 drawable
          // with a 300x300 target gives scales 1.5 and 3, so it is scaled 1.5 to 300x150.
          double scale = Math.min(Math.abs(targetWidth / w), Math.abs(targetHeight / h));
          w *= scale;
          h *= scale;
          // Adding 0.5 rounds to the nearest pixel before truncation. Padding is added back
          // because the targets excluded it.
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingX, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingY, MeasureSpec.EXACTLY));
          return;
        }
      } else if (fitWidth) {
        double w = d.getIntrinsicWidth();
        if (w > 0.0) {
          // height follows the drawable's aspect ratio at the target width
          double h = d.getIntrinsicHeight();
          // Example: target width 300 with a 200x100 drawable gives h = 150. The width spec is
          // passed through unchanged.
          h = targetWidth * h / w;
          super.onMeasure(
              widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingY, MeasureSpec.EXACTLY));
          return;
        }
      } else if (fitHeight) {
        double h = d.getIntrinsicHeight();
        if (h > 0.0) {
          // width follows the drawable's aspect ratio at the target height
          double w = d.getIntrinsicWidth();
          // Example: target height 150 with a 200x100 drawable gives w = 300. The height spec is
          // passed through unchanged.
          w = targetHeight * w / h;
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
          return;
        }
      }
    }
    // Reached with no drawable, with no fit bits set, or when the needed intrinsic size is
    // non-positive, for example a drawable reporting -1.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
