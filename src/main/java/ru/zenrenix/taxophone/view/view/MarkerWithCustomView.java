/*
 * Map marker view built from a chosen layout. The layout resource must be set before
 * inflateLayout. The setters only store the image views and text, which are placed into the layout
 * when onWindowAttached runs.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.container.ViewContainer;

public class MarkerWithCustomView extends ViewContainer {

    private ViewGroup containerView;
    private TextView textView;
    private List<ImageView> customViews = new ArrayList<>();
    private String text;
    private int rootLayoutResource;

    public MarkerWithCustomView(Context context) {
        super(context);
    }

    public void inflateLayout () {
        LayoutInflater.from(getContext())
                .inflate(rootLayoutResource, this, true);

        containerView = (ViewGroup) findViewById(R.id.marker_with_custom_view_container);
        textView = (TextView) findViewById(R.id.marker_with_custom_view_text_view);
    }

    @Override
    public void onWindowAttached() {
        // If inflateLayout was never called, both lookups are still null and these steps are
        // skipped.
        if (containerView != null) {
            for (ImageView imageView : customViews) {
                containerView.addView(imageView);
            }
        }
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void setImageViewDrawable(List<ImageView> imageViews) {
        customViews = imageViews;
    }

    public void setRootViewLayoutResource(int layoutResource) {
        rootLayoutResource = layoutResource;
    }

    public void setTextViewString(String text) {
        this.text = text;
    }

}
