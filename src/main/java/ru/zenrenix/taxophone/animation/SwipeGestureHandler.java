/*
 * Drives a horizontally swiping stack with three reusable slots, previous, current and next, that
 * are rebound to items around currentIndex. Flings detected by SwipeGestureListener come back as
 * onSwipePrevious or onSwipeNext. Each animates a left margin over 300 ms, then rebinds all three
 * slots to the new index and resets the moved slot's margin. The slide width is the current slot's
 * width, read lazily because it is 0 before layout.
 */
package ru.zenrenix.taxophone.animation;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.HorizontalSwipeStackView;

public class SwipeGestureHandler implements SwipeGestureListener.SwipeListener {
    private HorizontalSwipeStackView stackView;
    private GestureDetector gestureDetector;
    private ViewGroup previousView;
    private ViewGroup currentView;
    private ViewGroup nextView;

    public SwipeGestureHandler(HorizontalSwipeStackView stackView,
                               ViewGroup previousView,
                               ViewGroup currentView,
                               ViewGroup nextView) {
        gestureDetector = new GestureDetector(stackView.getContext(), new SwipeGestureListener(this));
        this.stackView = stackView;
        this.previousView = previousView;
        this.currentView = currentView;
        this.nextView = nextView;
        // Before the current slot has been laid out its width is 0, so selectItem and both swipe
        // callbacks reread it while it is still 0.
        this.viewWidth = this.currentView.getWidth();
    }

    private int currentIndex;

    private int viewWidth;

    private void showNext() {
        if (currentIndex < stackView.getItems().size() - 1) {
            final int targetIndex = currentIndex + 1;
            stackView.selectItemAt(targetIndex);

            // The next slot slides in from a left margin of viewWidth to 0. Its margin is set back
            // to viewWidth after rebinding, so the slot waits off to the right showing the new
            // following item.
            ExpandAnimator nextAnimator = AnimationUtils.createAnimator(nextView, AnimationUtils.AnimatedProperty.MARGIN_LEFT, viewWidth, 0, 300);
            nextAnimator.setEndListener(() -> {
                // currentIndex changes only when the animation ends. A second swipe that arrives
                // mid-animation is therefore computed from the old index.
                currentIndex = targetIndex;

                stackView.bindItemView(currentIndex, currentView);

                if (currentIndex > 0) {
                    stackView.bindItemView(currentIndex - 1, previousView);
                }

                if (currentIndex < stackView.getItems().size() - 1) {
                    stackView.bindItemView(currentIndex + 1, nextView);
                }

                ((ViewGroup.MarginLayoutParams) nextView.getLayoutParams()).leftMargin = viewWidth;
                nextView.requestLayout();
            });
            nextAnimator.start();
        }
    }


    public void selectItem(int position) {
        updateItemPosition(position);

        if (viewWidth == 0) {
            viewWidth = this.currentView.getWidth();
        }
    }

    public void handleTouch(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
    }

    private void showPrevious() {
        if (currentIndex > 0) {
            final int targetIndex = currentIndex - 1;
            stackView.selectItemAt(targetIndex);

            // The current slot slides right from margin 0 to viewWidth. After rebinding, its
            // margin returns to 0, so it sits back in place showing the new current item.
            ExpandAnimator animator = AnimationUtils.createAnimator(currentView, AnimationUtils.AnimatedProperty.MARGIN_LEFT, 0, viewWidth, 300);
            animator.setEndListener(() -> {
                currentIndex = targetIndex;

                stackView.bindItemView(currentIndex, currentView);

                if (currentIndex > 0) {
                    stackView.bindItemView(currentIndex - 1, previousView);
                }

                if (currentIndex < stackView.getItems().size() - 1) {
                    stackView.bindItemView(currentIndex + 1, nextView);
                }

                ((ViewGroup.MarginLayoutParams) currentView.getLayoutParams()).leftMargin = 0;
                currentView.requestLayout();
            });
            animator.start();
        }
    }

    public void updateItemPosition(int position) {
        // Positions outside the item list, or a null list, are ignored. At index 0 the previous
        // slot is left unbound, and at the last index the next slot is left unbound.
        if (stackView.getItems() != null && position >= 0 && position < stackView.getItems().size()) {
            currentIndex = position;

            if (currentIndex != 0) {
                stackView.bindItemView(currentIndex - 1, previousView);
            }

            if (currentIndex >= 0 && currentIndex < stackView.getItems().size()) {
                stackView.bindItemView(currentIndex, currentView);
            }

            if (currentIndex < stackView.getItems().size() - 1) {
                stackView.bindItemView(currentIndex + 1, nextView);
            }
        }
    }

    @Override
    public void onSwipePrevious() {
        if (viewWidth == 0) {
            viewWidth = this.currentView.getWidth();
        }
        showPrevious();
    }

    @Override
    public void onSwipeNext() {
        if (viewWidth == 0) {
            viewWidth = this.currentView.getWidth();
        }
        showNext();
    }
}
