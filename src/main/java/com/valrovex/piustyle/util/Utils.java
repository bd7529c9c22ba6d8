/*
 * Keeps a count badge on one layer of a layer-list icon. setBadgeCount reuses or creates a
 * BadgeDrawable, sets its count and puts it in the ic_badge layer, and BadgeDrawable paints a
 * circle with the number, sized from its bounds.
 */
package com.valrovex.piustyle.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.valrovex.piustyle.R;

public class Utils {

    /**
     * Puts the count on the ic_badge layer of the given layer-list, reusing the badge drawn there
     * before. A count of zero or less shows no badge.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, int count) {
        BadgeDrawable badge;
        // Reusing the badge already in the layer keeps one instance per icon, so repeated calls
        // only change its count; any other drawable in that layer is replaced by a new badge.
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }
        badge.setCount(count);
        // mutate gives this icon its own state, so swapping the layer does not show on other
        // drawables loaded from the same resource.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    /**
     * A red circle with the count in white, in the top right corner of its bounds.
     */
    public static class BadgeDrawable extends Drawable {
        private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int mCount;

        public BadgeDrawable(Context context) {
            mBadgePaint.setColor(0xFFD32F2F);
            mTextPaint.setColor(0xFFFFFFFF);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            // Multiplying by scaledDensity makes the size follow the user's font-size setting, as
            // sp units do.
            mTextPaint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
        }

        public int getCount() {
            return mCount;
        }

        public void setCount(int count) {
            mCount = count;
            // invalidateSelf asks the host to redraw, so a new count shows with no further call.
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            // The drawable stays in its layer with a count of zero or less but paints nothing, so
            // the badge is hidden.
            if (mCount <= 0) {
                return;
            }
            Rect bounds = getBounds();
            // For 48×48 bounds the radius is 12 and the center sits 12 in from the right and top
            // edges, so the circle touches both and spans half the width.
            float radius = Math.min(bounds.width(), bounds.height()) / 4f;
            float centerX = bounds.right - radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, mBadgePaint);
            // Ascent is negative and descent positive, so this centers the glyphs vertically on
            // the circle: ascent -10 and descent 3 put the baseline at centerY + 3.5.
            canvas.drawText(String.valueOf(mCount), centerX, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
