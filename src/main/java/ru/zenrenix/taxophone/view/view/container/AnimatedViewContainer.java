/*
 * Frame layout base that swaps the content of a child ViewGroup, looked up by id, for a single new
 * view. The swap happens at once, or by fading the new view in from transparent over 250 ms when
 * the animation flag is set. Subclasses set the flag and call the replace, clear and membership
 * helpers. They also receive onWindowAttached once the view reaches a window.
 */
package ru.zenrenix.taxophone.view.view.container;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.animation.AnimationUtils;

public abstract class AnimatedViewContainer extends KeyboardFrameLayout {

	/**
	 * False until a subclass calls setShouldUseAnimationsToReplaceViews, so replacements are
	 * instant by default.
	 */
	private boolean shouldUseAnimationsToReplaceViews;

	public AnimatedViewContainer(Context context) {
		super(context);
	}

	public AnimatedViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AnimatedViewContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Old children are removed at once with no fade-out. The new view is made fully transparent
	 * before it is added, so its first frame does not show at full opacity, and is then animated
	 * to alpha 1.
	 */
	private void replaceViewWithAnimation(ViewGroup container, View newView) {
		container.removeAllViews();
		newView.setAlpha(0);
		container.addView(newView);
		AnimationUtils
				.createAnimator(newView, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250)
				.start();
	}

	protected boolean getShouldUsedAnimationsToReplaceViews() {
		return shouldUseAnimationsToReplaceViews;
	}

	protected boolean isViewAttached() {
		return ViewCompat.isAttachedToWindow(this);
	}

	protected void clearContainer(int containerId) {
		if (getContext() == null) {
			return;
		}
		// An id with no matching view leaves everything untouched.
		ViewGroup container = (ViewGroup) findViewById(containerId);
		if (container != null) {
			container.removeAllViews();
		}
	}

	protected void replaceContainerView(int containerId, View view) {
		if (getContext() == null) {
			return;
		}
		ViewGroup container = (ViewGroup) findViewById(containerId);
		if (container != null) {
			if (shouldUseAnimationsToReplaceViews) {
				replaceViewWithAnimation(container, view);
			} else {
				container.removeAllViews();
				container.addView(view);
			}
		}
	}

	protected boolean isViewInContainer(int containerId, View view) {
		if (getContext() == null) {
			return false;
		}
		// True only when the view is a direct child of the container.
		return ((ViewGroup) findViewById(containerId)).indexOfChild(view) != -1;
	}

	protected abstract void onWindowAttached();

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isViewAttached()) {
			onWindowAttached();
		}
	}

	protected void setShouldUseAnimationsToReplaceViews(boolean shouldUseAnimationsToReplaceViews) {
		this.shouldUseAnimationsToReplaceViews = shouldUseAnimationsToReplaceViews;
	}

}
