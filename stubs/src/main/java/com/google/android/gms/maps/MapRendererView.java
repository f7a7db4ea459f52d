// Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves for the support library.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;

/**
 * The view a SupportMapFragment shows: a plain background with the markers drawn at their
 * projected places. Dragging pans the camera; a tap hits the marker under it.
 */
final class MapRendererView extends View {

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    MapRendererView(Context context) {
        super(context);
        map = new GoogleMap(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    GoogleMap getMap() {
        return map;
    }

    // A marker's image stands on its point: the middle of its bottom edge (the API's default anchor)
    Rect markerBounds(Marker marker, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        int w = bitmap != null ? bitmap.getWidth() : 24;
        int h = bitmap != null ? bitmap.getHeight() : 24;
        int left = p.x - Math.round(w * 0.5f);
        int top = p.y - h;
        return new Rect(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(232, 230, 224));
        Projection projection = map.getProjection();
        for (Marker marker : map.getMarkers()) {
            Rect r = markerBounds(marker, projection);
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, r.left, r.top, paint);
            } else {
                // A marker without an icon is drawn here as a red circle 24 pixels wide; the real
                // map shows its default pin image instead.
                paint.setColor(Color.RED);
                canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), r.width() / 2f, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop)
                    dragging = true;
                if (dragging)
                    map.onUserDrag(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging)
                    map.onUserDragEnd();
                else
                    map.onUserTap(event.getX(), event.getY());
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging)
                    map.onUserDragEnd();
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
