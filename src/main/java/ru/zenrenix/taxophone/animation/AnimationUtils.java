/*
 * Provides static helpers shared by the animation classes: screen and view measurements, factories
 * for ExpandAnimator, RippleAnimation and SwipeGestureHandler, and pass-throughs to
 * BottomSheetHelper for the bottom sheet. The animateHeight* methods all follow one pattern. Each
 * works out a start and end height from current or wrapped measurements and builds a 400 ms
 * ExpandAnimator on HEIGHT. Most also build a 250 ms ALPHA fade from 1 to 0 on another view. The
 * end listener is attached only to the height animator, so because the fade is shorter it has
 * normally finished by the time the listener runs.
 */
package ru.zenrenix.taxophone.animation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.transition.TransitionManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew.CrewCar;
import ru.zenrenix.taxophone.view.adapters.CrewAdapter;
import ru.zenrenix.taxophone.view.view.HorizontalSwipeStackView;
import ru.zenrenix.taxophone.view.view.model.SheetState;

public class AnimationUtils {
    /**
     * Selects which layout field or view property ExpandAnimator.applyValue writes on each frame.
     * The four margins and WIDTH/HEIGHT go into the view's MarginLayoutParams, and ALPHA goes
     * through setAlpha.
     */
    public enum AnimatedProperty {
        MARGIN_TOP, MARGIN_LEFT, MARGIN_RIGHT, MARGIN_BOTTOM,
        WIDTH, HEIGHT, ALPHA
    }

    /**
     * Returns the top edge of the window's visible display frame, in pixels. When the window is
     * laid out below the status bar, this equals the status bar height. BottomSheetHelper adds it
     * to a top-margin dimension to get the fully expanded anchor.
     */
    static int getStatusBarHeight(Activity activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * If the WINDOW_SERVICE lookup returns null, the metrics are never filled and the method
     * returns the DisplayMetrics default width of 0.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        }

        return displaymetrics.widthPixels;
    }

    /**
     * Measures the view with AT_MOST 2000 px on both axes, so the returned wrap-content height is
     * capped at 2000 px. The call overwrites the view's measured size until the next layout pass.
     * For that reason, callers that read getMeasuredHeight on the same view afterwards see this
     * measurement.
     */
    public static int getWrappedHeight(final View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        return v.getMeasuredHeight();
    }


    /**
     * The cast requires the view's layout params to be MarginLayoutParams. WIDTH, HEIGHT and ALPHA
     * fall to the default branch and yield 0.
     */
    public static int getMargin(AnimatedProperty property, View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        switch (property) {
            case MARGIN_TOP:
                return layoutParams.topMargin;
            case MARGIN_BOTTOM:
                return layoutParams.bottomMargin;
            case MARGIN_LEFT:
                return layoutParams.leftMargin;
            case MARGIN_RIGHT:
                return layoutParams.rightMargin;
            default:
                return 0;
        }
    }

    public static SwipeGestureHandler createSwipeController(HorizontalSwipeStackView horizontalSwipeStackView,
                                                            ViewGroup previous,
                                                            ViewGroup current,
                                                            ViewGroup next) {
        return new SwipeGestureHandler(horizontalSwipeStackView, previous, current, next);
    }

    public static RippleAnimation createRippleWave(ViewGroup container) {
        return new RippleAnimation(container);
    }

    public static ExpandAnimator createAnimator(View target, AnimatedProperty property, int from, int to, int duration) {
        return new ExpandAnimator(target, property, from, to, duration);
    }

    /**
     * Forwards the touch to BottomSheetHelper, which keeps drag state in static fields across
     * calls. The caller must store the returned SheetState and pass it back on the next event,
     * because the method returns the given state unchanged except on ACTION_UP.
     */
    public static SheetState handleSheetTouch(MotionEvent event,
                                              View backup,
                                              View scrollViewCarList,
                                              View mainLayout,
                                              View peek,
                                              View buttonsLayout,
                                              Activity hostActivity,
                                              SheetState sheetState) {
        return BottomSheetHelper.handleTouch(event, backup, scrollViewCarList, mainLayout, peek, buttonsLayout, hostActivity, sheetState);
    }

    /**
     * Fades the list out over 150 ms, then swaps in the data while the list is invisible, then
     * fades it back in over 150 ms. setCrews runs before setAdapter so that the adapter is
     * attached with the new list already in place. The fade-in animator is created inside the end
     * listener, so it starts only after the fade-out has finished.
     */
    public static void swapAdapterAnimated(RecyclerView recyclerView, CrewAdapter adapter, List<CrewCar> crews) {
        ExpandAnimator expandAnimator = AnimationUtils.createAnimator(recyclerView, AnimatedProperty.ALPHA, 1, 0, 150);
        expandAnimator.setEndListener(() -> {
            ExpandAnimator expandAnimator1 = AnimationUtils.createAnimator(recyclerView, AnimatedProperty.ALPHA, 0, 1, 150);
            adapter.setCrews(crews);
            recyclerView.setAdapter(adapter);
            expandAnimator1.start();
        });
        expandAnimator.start();
    }

    public static void collapseSheetViews(View header, View content, View fillerHeader, View peekCount, View buttons, View activityAvailableCrewMainLayoutContainer) {
        BottomSheetHelper.collapseSheetViews(header, content, fillerHeader, peekCount, buttons, activityAvailableCrewMainLayoutContainer);
    }

    public static void expandSheetViews(View header, View content, View fillerHeader, View mainContentLayout, View peekCount, View buttons, View activityAvailableCrewMainLayoutContainer, Activity activity, View bottomButtons, View activityAvailableCrewBottomButtonContainer, SheetState sheetState) {
        BottomSheetHelper.expandSheetViews(header, content, fillerHeader, peekCount, buttons, activityAvailableCrewMainLayoutContainer, activity, bottomButtons, mainContentLayout, activityAvailableCrewBottomButtonContainer, sheetState);
    }

    public static void showSingleItemViews(View header, View content, View fillerHeader, View peekCount, View buttons,
                                           View activityAvailableCrewMainLayoutContainer,
                                           View activityAvailableCrewBottomButtonContainer,
                                           View activityAvailableCrewBottomContainer,
                                           SheetState sheetState) {
        BottomSheetHelper.showSingleItemViews(header, content, fillerHeader, peekCount, buttons, activityAvailableCrewMainLayoutContainer, activityAvailableCrewBottomButtonContainer, activityAvailableCrewBottomContainer, sheetState);
    }

    public static void animateHeightSequence(View mainContainer, View view, View activityAvailableCrewBottomButtonContainer,
                                             View bottom, View bottomLimit,
                                             ExpandAnimator.AnimationEndListener animationEndListener,
                                             boolean isFillerHeaderVisible) {
        // from is the view's last measured height. For example, with a container 1600 px high and
        // a bottomLimit wrapping to 200, wrapHeight is 1400. If the filler header is visible and
        // bottom wraps to 120, the target becomes 1280; otherwise it stays at 1400.
        int from = view.getMeasuredHeight();
        int wrapHeight = mainContainer.getHeight() - getWrappedHeight(bottomLimit);
        int to = isFillerHeaderVisible ? wrapHeight - getWrappedHeight(bottom) : wrapHeight;

        ExpandAnimator expandAnimator = AnimationUtils.createAnimator(view, AnimatedProperty.HEIGHT, from, to, 400);
        expandAnimator.setEndListener(animationEndListener);
        ExpandAnimator fillerBottomAlphaAnimator = AnimationUtils.createAnimator(activityAvailableCrewBottomButtonContainer, AnimatedProperty.ALPHA, 1, 0, 250);
        fillerBottomAlphaAnimator.start();
        expandAnimator.start();
    }

    /**
     * Grows or shrinks the container from its last measured height to the wrap height of the from
     * view, while fading the to view out. Only the height animator reports completion to the
     * listener.
     */
    public static void animateHeightWithFade(View activityAvailableCrewMainLayoutContainer, View from, View to, ExpandAnimator.AnimationEndListener listener) {
        int h1 = activityAvailableCrewMainLayoutContainer.getMeasuredHeight();
        int h2 = getWrappedHeight(from);
        ExpandAnimator expandAnimator = AnimationUtils.createAnimator(activityAvailableCrewMainLayoutContainer, AnimatedProperty.HEIGHT, h1, h2, 400);
        expandAnimator.setEndListener(listener);
        ExpandAnimator fadeAnimator = AnimationUtils.createAnimator(to, AnimatedProperty.ALPHA, 1, 0, 250);
        fadeAnimator.start();
        expandAnimator.start();
    }

    /**
     * The height animation starts at the wrap height of the button container, not at the
     * container's current height, and ends at 0. The container may therefore jump to that size on
     * the first frame.
     */
    public static void animateHeightAndFade(View activityAvailableCrewMainLayoutContainer, View activityAvailableCrewBottomButtonContainer, ExpandAnimator.AnimationEndListener listener) {
        int from = getWrappedHeight(activityAvailableCrewBottomButtonContainer);
        int to = 0;
        ExpandAnimator expandAnimator = AnimationUtils.createAnimator(activityAvailableCrewMainLayoutContainer, AnimatedProperty.HEIGHT, from, to, 400);
        ExpandAnimator fillerBottomAlphaAnimator = AnimationUtils.createAnimator(activityAvailableCrewBottomButtonContainer, AnimatedProperty.ALPHA, 1, 0, 250);
        expandAnimator.setEndListener(listener);
        fillerBottomAlphaAnimator.start();
        expandAnimator.start();
    }

    /**
     * Animates the container from the wrap height of mainLayout to the last measured height of
     * layoutMainContent, while fading mainLayout out.
     */
    public static void animateHeightRange(View activityAvailableCrewMainLayoutContainer, View mainLayout, View layoutMainContent, ExpandAnimator.AnimationEndListener listener) {
        int from = getWrappedHeight(mainLayout);
        int to = layoutMainContent.getMeasuredHeight();
        ExpandAnimator expandAnimator = AnimationUtils.createAnimator(activityAvailableCrewMainLayoutContainer, AnimatedProperty.HEIGHT, from, to, 400);
        ExpandAnimator fillerBottomAlphaAnimator = AnimationUtils.createAnimator(mainLayout, AnimatedProperty.ALPHA, 1, 0, 250);
        expandAnimator.setEndListener(listener);
        fillerBottomAlphaAnimator.start();
        expandAnimator.start();
    }

    /**
     * Starts from a height of 0 rather than the current height, then grows to layoutMainContent's
     * measured height.
     */
    public static void animateHeightToMeasured(View activityAvailableCrewMainLayoutContainer, View layoutMainContent, ExpandAnimator.AnimationEndListener listener) {
        int to = layoutMainContent.getMeasuredHeight();
        ExpandAnimator expandAnimator = AnimationUtils.createAnimator(activityAvailableCrewMainLayoutContainer, AnimatedProperty.HEIGHT, 0, to, 400);
        expandAnimator.setEndListener(listener);
        expandAnimator.start();
    }

    /**
     * Moves the container from the wrap height of the bottom container to the wrap height of the
     * button container, fading the bottom container out along the way.
     */
    public static void animateHeightBetween(View activityAvailableCrewMainLayoutContainer, View activityAvailableCrewBottomButtonContainer, View activityAvailableCrewBottomContainer, ExpandAnimator.AnimationEndListener listener) {
        int from = getWrappedHeight(activityAvailableCrewBottomContainer);
        int to = getWrappedHeight(activityAvailableCrewBottomButtonContainer);
        ExpandAnimator expandAnimator = AnimationUtils.createAnimator(activityAvailableCrewMainLayoutContainer, AnimatedProperty.HEIGHT, from, to, 400);
        ExpandAnimator fillerBottomAlphaAnimator = AnimationUtils.createAnimator(activityAvailableCrewBottomContainer, AnimatedProperty.ALPHA, 1, 0, 250);
        expandAnimator.setEndListener(listener);
        fillerBottomAlphaAnimator.start();
        expandAnimator.start();
    }

    public static void animateHeightDown(View mainContainer, View layoutButtonContainer, ExpandAnimator.AnimationEndListener listener) {
        // Starts at the container's current laid-out height, not its measured one. The listener is
        // set after start, but it still runs, because ExpandAnimator only reads endListener when
        // the animation ends.
        int from = mainContainer.getHeight();
        int to = 0;
        ExpandAnimator expandAnimator = AnimationUtils.createAnimator(mainContainer, AnimatedProperty.HEIGHT, from, to, 400);
        ExpandAnimator fillerBottomAlphaAnimator = AnimationUtils.createAnimator(layoutButtonContainer, AnimatedProperty.ALPHA, 1, 0, 250);

        expandAnimator.start();
        expandAnimator.setEndListener(listener);
        fillerBottomAlphaAnimator.start();
    }

    /**
     * Grows the container from 0 to the wrap height of containerHost, with no accompanying fade.
     */
    public static void animateHeightFromZero(View mainContainer, View containerHost, ExpandAnimator.AnimationEndListener listener) {
        int from = 0;
        int to = getWrappedHeight(containerHost);
        ExpandAnimator expandAnimator = AnimationUtils.createAnimator(mainContainer, AnimatedProperty.HEIGHT, from, to, 400);
        expandAnimator.setEndListener(listener);
        expandAnimator.start();
    }

    /**
     * beginDelayedTransition must run before setLayoutParams so the transition captures the
     * pre-change layout. With it in that order, the height change inside container is animated
     * rather than applied in one jump.
     */
    public static void setViewHeight(ViewGroup container, View view, int finalHeight) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = finalHeight;
        TransitionManager.beginDelayedTransition(container);
        view.setLayoutParams(layoutParams);
    }

}
