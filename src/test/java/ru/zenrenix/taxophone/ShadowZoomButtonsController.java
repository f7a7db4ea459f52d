/*
 * Robolectric shadow, registered through AppTestBase's @Config, that replaces
 * ZoomButtonsController's enable and visibility setters, so map code that calls them runs without
 * the real controls.
 */
package ru.zenrenix.taxophone;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric builds the framework's zoom buttons without their controls, so osmdroid's map
 * cannot switch them; here they only keep their state.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

    /**
     * Each method body is empty, so these calls have no effect and store nothing.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
