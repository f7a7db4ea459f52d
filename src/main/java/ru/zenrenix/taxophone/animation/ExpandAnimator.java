/*
 * Animates one integer-valued view property (a margin, width, height or alpha) between two values
 * using a ValueAnimator with accelerate-decelerate easing. Every frame goes through applyValue,
 * which writes to the target's layout params or alpha and then requests a layout. start plays from
 * the from value to the to value, and reverse plays back. A call made while a run is in flight is
 * remembered and replayed when that run ends. The optional end listener is called at the end of
 * every run in either direction.
 */
package ru.zenrenix.taxophone.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import ru.zenrenix.taxophone.animation.AnimationUtils.AnimatedProperty;

public class ExpandAnimator implements Animator.AnimatorListener {

    private ValueAnimator animator;
    private int fromValue;
    private int toValue;
    private View target;
    private AnimatedProperty property;
    private int duration;

    private AnimationEndListener endListener;

    /**
     * running is set only through the animator's start and end callbacks. Until onAnimationStart
     * fires, another start or reverse call creates a new ValueAnimator instead of queueing.
     */
    private boolean running;

    /**
     * lastDirection is the direction of the run that was actually launched. pendingDirection is
     * the direction most recently requested, even if that request arrived mid-run. onAnimationEnd
     * compares the two to decide whether to launch the opposite run.
     */
    private AnimationDirection lastDirection;
    private AnimationDirection pendingDirection;


    public interface AnimationEndListener {
        void onEnd();
    }

    public enum AnimationDirection {
        ANIMATED, REVERSED
    }

    public ExpandAnimator(View target, AnimatedProperty property, int fromValue, int toValue, int duration) {
        this.target = target;
        this.property = property;
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.duration = duration;
    }

    private void applyValue(float value) {
        if (target == null) {
            return;
        }
        // The cast to MarginLayoutParams happens before the property is checked. This means even
        // an ALPHA-only target must have margin layout params. requestLayout is also issued for
        // alpha frames.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        if (property.equals(AnimatedProperty.MARGIN_TOP)) {
            params.topMargin = Math.round(value);
        } else if (property.equals(AnimatedProperty.MARGIN_BOTTOM)) {
            params.bottomMargin = Math.round(value);
        } else if (property.equals(AnimatedProperty.MARGIN_LEFT)) {
            params.leftMargin = Math.round(value);
        } else if (property.equals(AnimatedProperty.MARGIN_RIGHT)) {
            params.rightMargin = Math.round(value);
        } else if (property.equals(AnimatedProperty.HEIGHT)) {
            params.height = Math.round(value);
        } else if (property.equals(AnimatedProperty.WIDTH)) {
            params.width = Math.round(value);
        } else if (property.equals(AnimatedProperty.ALPHA)) {
            target.setAlpha(value);
        }
        target.requestLayout();
    }

    /**
     * While a run is in flight, start only records ANIMATED as pending. If a reverse is running,
     * it is followed by a forward run when it ends.
     */
    public void start() {
        if (!running) {
            lastDirection = AnimationDirection.ANIMATED;
            animator = ValueAnimator.ofFloat(fromValue, toValue);
            animator.setDuration(duration);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(valueAnimator -> {
                float animatedValue = (float) valueAnimator.getAnimatedValue();
                applyValue(animatedValue);
            });
            animator.addListener(this);
            animator.start();
        }

        pendingDirection = AnimationDirection.ANIMATED;
    }

    public void setEndListener(AnimationEndListener endListener) {
        this.endListener = endListener;
    }

    public void reverse() {
        if (!running) {
            lastDirection = AnimationDirection.REVERSED;
            animator = ValueAnimator.ofFloat(toValue, fromValue);
            animator.setDuration(duration);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(valueAnimator -> {
                float animatedValue = (float) valueAnimator.getAnimatedValue();
                applyValue(animatedValue);
            });
            animator.addListener(this);
            animator.start();
        }

        pendingDirection = AnimationDirection.REVERSED;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        running = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // endListener fires on every completed run, including a queued replay, before the queued
        // direction is checked. A listener can therefore see onEnd more than once for a single
        // start.
        running = false;

        if (endListener != null) {
            endListener.onEnd();
        }

        // For example, calling reverse during a forward run sets pendingDirection to REVERSED.
        // When the forward run ends, this branch launches the reverse run.
        if (lastDirection.equals(AnimationDirection.ANIMATED)
                && pendingDirection != null
                && pendingDirection.equals(AnimationDirection.REVERSED)) {
            reverse();
        } else if (lastDirection.equals(AnimationDirection.REVERSED)
                && pendingDirection != null
                && pendingDirection.equals(AnimationDirection.ANIMATED)) {
            start();

        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
