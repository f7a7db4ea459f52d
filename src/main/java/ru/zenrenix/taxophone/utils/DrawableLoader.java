/*
 * Static drawing helpers built on the application context. getDrawable and its aliases load a
 * resource tinted with the accent through getTintedDrawable; tint and tintImage recolour an
 * ImageView; createBitmap and getBitmapFromView render a detached view.
 */
package ru.zenrenix.taxophone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Loads the "active" icons tinted with the accent colour, tints drawables and image views, and
 * renders detached views (map markers) to bitmaps.
 */
public class DrawableLoader {

    /**
     * The drawable tinted with the accent colour.
     */
    public static Drawable getDrawable(int drawableRes) {
        return getTintedDrawable(drawableRes, R.color.accent);
    }

    /**
     * load and loadDrawable are aliases of getDrawable; all three give the same accent-tinted
     * result.
     */
    public static Drawable load(int drawableRes) {
        return getDrawable(drawableRes);
    }

    public static Drawable loadDrawable(int drawableRes) {
        return getDrawable(drawableRes);
    }

    /**
     * The drawable tinted with the given colour resource; a mutated copy, so other users of the
     * same drawable keep their colour.
     */
    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        Context context = TaxophoneApplication.getAppContext();
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // Callers must be ready for null here.
        if (drawable == null) {
            return null;
        }
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    /**
     * Tints the image of the view with the given colour value.
     */
    public static void tint(ImageView imageView, int color) {
        if (imageView == null || imageView.getDrawable() == null) {
            return;
        }
        Drawable drawable = DrawableCompat.wrap(imageView.getDrawable()).mutate();
        DrawableCompat.setTint(drawable, color);
        // Set back on the view because wrap may return a new object that the view does not hold
        // yet.
        imageView.setImageDrawable(drawable);
    }

    public static void tintImage(ImageView imageView, int color) {
        tint(imageView, color);
    }

    /**
     * Measures, lays out and draws a view that is not attached to a window.
     */
    public static Bitmap createBitmap(View view) {
        // UNSPECIFIED lets the view take the size it wants, since there is no parent to impose
        // one.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        // At least 1 px each way, because Bitmap.createBitmap rejects a zero width or height,
        // which is what an empty view measures to.
        int width = Math.max(view.getMeasuredWidth(), 1);
        int height = Math.max(view.getMeasuredHeight(), 1);
        // Layout must come before draw; otherwise a detached view has zero bounds and draws
        // nothing.
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    public static Bitmap getBitmapFromView(View view) {
        return createBitmap(view);
    }
}
