/*
 * Helpers that put a view into a container found by id: one appends it and asks for layout and
 * redraw, the other removes all existing children first.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;

/**
 * интерфейс для работы с выводом элементов активити напрямую в контейнеры
 */

public abstract class ViewContainerActivity extends FragmentHostActivity {

    protected void addViewToContainer(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        container.addView(view);
        container.requestLayout();
        container.invalidate();
    }

    protected void replaceViewInContainer(int containerId, View view) {
        // The id must name a ViewGroup in the current layout; otherwise findViewById returns null.
        ViewGroup container = findViewById(containerId);
        container.removeAllViews();
        container.addView(view);
    }
}
