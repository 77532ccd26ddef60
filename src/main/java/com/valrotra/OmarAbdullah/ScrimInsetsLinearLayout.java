/*
 * Linear layout that covers the system-window inset areas with a scrim drawable read from the
 * insetForeground attribute of the ScrimInsetsFrameLayout styleable. Insets reach it through
 * fitSystemWindows, which stores them and enables drawing. draw then paints top, bottom, left and
 * right strips over the children, and nothing is painted before the first insets arrive.
 */
package com.valrotra.OmarAbdullah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
        private Drawable scrimDrawable;
        public interface OnInsetsCallback { }
        private OnInsetsCallback insetsCallback;
        /**
         * A null insets value means no strips are drawn; scrimBounds is one Rect reused for all
         * four strips.
         */
        private Rect insets, scrimBounds = new Rect();
        public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs); init(context, attrs, 0);
        }
        public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle); init(context, attrs, defStyle);
        }
        private void init(Context context, AttributeSet attrs, int defStyle) {
            TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
            if (a == null) { return; }
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            // Own drawing starts disabled and is turned on by fitSystemWindows only when a
            // drawable exists.
            setWillNotDraw(true);
        }
        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            int width = getWidth(),
                height = getHeight();
            if (insets != null && scrimDrawable != null) {
                int restoreCount = canvas.save();
                // The translation cancels scrolling, so the strips stay fixed to the view's
                // visible edges.
                canvas.translate(getScrollX(), getScrollY());
                scrimBounds.set(0, 0, width, insets.top);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                scrimBounds.set(0, height - insets.bottom, width, height);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                // Left and right strips run from the bottom of the top strip to the top of the
                // bottom strip. Example: width 1080 with a right inset of 48 puts the right strip
                // at x 1032 to 1080.
                scrimBounds.set(
                    0, insets.top,
                    insets.left, height - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                scrimBounds.set(
                    width - insets.right, insets.top,
                    width, height - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
        }
        @Override
        protected boolean fitSystemWindows(Rect insets) {
            // Stores a copy, so later changes to the caller's Rect do not alter it; returning true
            // marks the insets consumed, so child views do not get them.
            this.insets = new Rect(insets);
            setWillNotDraw(scrimDrawable == null);
            ViewCompat.postInvalidateOnAnimation(this);
            return true;
        }
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (scrimDrawable != null) {
                // Registering the view as callback lets the drawable request redraws while
                // attached; detaching clears it.
                scrimDrawable.setCallback(this);
            }
        }
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (scrimDrawable != null) {
                scrimDrawable.setCallback(null);
            }
        }
        public void setOnInsetsCallback(OnInsetsCallback l) {
            insetsCallback = l;
        }
    }
