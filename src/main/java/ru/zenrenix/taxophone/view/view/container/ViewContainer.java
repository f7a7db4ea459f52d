/*
 * Abstract layer over AnimatedViewContainer that only forwards the four standard view
 * constructors. Subclasses inherit the view-swapping and keyboard helpers and must still implement
 * onWindowAttached.
 */
package ru.zenrenix.taxophone.view.view.container;

import android.content.Context;
import android.util.AttributeSet;

public abstract class ViewContainer extends AnimatedViewContainer {

	public ViewContainer(Context context) {
		super(context);
	}

	public ViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ViewContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

}
