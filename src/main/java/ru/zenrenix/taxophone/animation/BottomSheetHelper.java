/*
 * Runs the bottom sheet with three resting states: fully expanded, single item and fully
 * collapsed. handleTouch resizes the content view as the finger moves, then on release picks the
 * next SheetState. That choice depends on how far the finger travelled and how close the release
 * point is to three anchors. The collapse, expand and single-item methods then animate the sheet's
 * views into the layout for the chosen state. Drag progress and the peek height live in static
 * fields, so every sheet shares them. Calling showSingleItemViews rewrites peekHeight, which
 * changes the anchors the next handleTouch release measures against.
 */
package ru.zenrenix.taxophone.animation;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.model.SheetState;

public class BottomSheetHelper {
    /**
     * Drag state lives in static fields, so every caller shares it. startY, deltaY and initHeight
     * are null between gestures. They are filled on the first ACTION_MOVE and cleared on
     * ACTION_UP, so a gesture with no ACTION_UP leaves stale values for the next one.
     */
    private static Float startY;
    private static Float deltaY;
    private static Integer initHeight;
    private static Integer peekHeight;

    public static SheetState handleTouch(MotionEvent event,
                                         View header,
                                         View content,
                                         View mainLayout,
                                         View peek,
                                         View buttons,
                                         Activity hostActivity,
                                         SheetState sheetState) {
        // peekHeight is measured only once, on the first touch, unless showSingleItemViews has
        // already set it. After that the cached value is reused by every later release
        // calculation.
        if (peekHeight == null) {
            peekHeight = AnimationUtils.getWrappedHeight(peek);
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Float newY = event.getRawY();

            // The first move of a gesture snapshots the content height and the finger position.
            // Later moves resize relative to that snapshot, not relative to the previous move.
            initHeight = initHeight == null ? content.getHeight() : initHeight;
            startY = startY == null ? newY : startY;
            deltaY = newY - startY;

            // Moving the finger up makes deltaY negative, which grows the content. For example,
            // with initHeight 600, startY 1200 and a raw Y of 1000, deltaY is -200 and the height
            // becomes 800.
            content.getLayoutParams().height = initHeight - deltaY.intValue();

            content.requestLayout();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Three screen-Y anchors are used. The first is the fully expanded top (status bar
            // height plus the top-margin dimension). The second, expandedHeight, is the main
            // layout height minus header, peek and buttons. The third, holdHeight, is that value
            // plus the peek. For example, 1800 - 200 - 150 - 100 gives 1350, and holdHeight is
            // 1500.
            int fullExpandedHeight = AnimationUtils.getStatusBarHeight(hostActivity) + Math.round(hostActivity.getResources().getDimension(R.dimen.activity_available_crew_main_container_top_margin));
            int expandedHeight = mainLayout.getHeight() - header.getHeight() - peekHeight - buttons.getHeight();
            int holdHeight = expandedHeight + peekHeight;

            // A drag of more than 150 px counts as a deliberate swipe. Its direction decides the
            // state, and the release point is checked only against expandedHeight. Shorter drags,
            // and releases with no move at all (deltaY null), instead snap to the nearest anchor.
            if (deltaY != null && Math.abs(deltaY) > 150) {
                // Both flags compare against expandedHeight. If the raw Y equals it exactly,
                // neither flag is set and the incoming state is returned unchanged.
                boolean isAboveHoldState = event.getRawY() > expandedHeight;
                boolean isBelowExpandState = event.getRawY() < expandedHeight;

                if (deltaY < 0) {
                    if (isBelowExpandState) {
                        sheetState = SheetState.FULLY_EXPANDED_STATE;
                    } else if (isAboveHoldState) {
                        sheetState = SheetState.SINGLE_ITEM_STATE;
                    }
                } else {
                    if (isBelowExpandState) {
                        sheetState = SheetState.SINGLE_ITEM_STATE;
                    } else if (isAboveHoldState) {
                        sheetState = SheetState.FULLY_COLLAPSED_VIEW_STATE;
                    }
                }

            } else {
                // Finds the nearest anchor by comparing distances in order. With a fully expanded
                // top of 100 and the anchors 1350 and 1500: a release at Y 400 gives 300 < 950, so
                // the sheet goes FULLY_EXPANDED. At Y 1400, 1300 is not less than 50, but 50 <
                // 100, so it goes SINGLE_ITEM. At Y 1480, 130 is not less than 20, so it goes
                // FULLY_COLLAPSED.
                float deltaFullExpand = Math.abs(event.getRawY() - fullExpandedHeight);
                float deltaExpand = Math.abs(event.getRawY() - expandedHeight);
                float deltaHold = Math.abs(event.getRawY() - holdHeight);

                if (deltaFullExpand < deltaExpand) {
                    sheetState = SheetState.FULLY_EXPANDED_STATE;
                } else if (deltaExpand < deltaHold) {
                    sheetState = SheetState.SINGLE_ITEM_STATE;
                } else {
                    sheetState = SheetState.FULLY_COLLAPSED_VIEW_STATE;
                }
            }

            // Clearing these fields makes the next ACTION_MOVE start a fresh gesture. peekHeight
            // is deliberately left cached.
            startY = null;
            deltaY = null;
            initHeight = null;
        }

        return sheetState;
    }

    /**
     * Shrinks the header to the buttons' height, and the content to 0 height. Each alpha animator
     * runs from 1 to 0 regardless of the current alpha, so the guards skip views already at 0.
     * Without them, a hidden view would flash back to full opacity before fading.
     */
    public static void collapseSheetViews(View header, View content, View fillerHeader, View peekCount, View buttons, View activityAvailableCrewMainLayoutContainer) {
        int to = buttons.getHeight();

        ExpandAnimator expandAnimator = AnimationUtils.createAnimator(header, AnimationUtils.AnimatedProperty.HEIGHT, header.getHeight(), to, 250);
        expandAnimator.start();

        if (content.getHeight() != 0) {
            ExpandAnimator contentHideAnimator = AnimationUtils.createAnimator(content, AnimationUtils.AnimatedProperty.HEIGHT, content.getHeight(), 0, 250);
            contentHideAnimator.start();
        }

        if (content.getAlpha() != 0.0f) {
            ExpandAnimator contentAlphaAnimator = AnimationUtils.createAnimator(content, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
            contentAlphaAnimator.start();
        }
        if (peekCount.getAlpha() != 0.0f) {
            ExpandAnimator headAlphaAnimator = AnimationUtils.createAnimator(peekCount, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
            headAlphaAnimator.start();
        }
        if (fillerHeader.getAlpha() != 0.0f) {
            ExpandAnimator alphaUp = AnimationUtils.createAnimator(fillerHeader, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
            alphaUp.start();
        }
        if (activityAvailableCrewMainLayoutContainer.getAlpha() != 0.0f) {
            ExpandAnimator collapseButtonsHideAnimator = AnimationUtils.createAnimator(activityAvailableCrewMainLayoutContainer, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
            collapseButtonsHideAnimator.start();
        }
    }

    public static void expandSheetViews(View header, View content, View fillerHeader, View peekCount, View buttons, View activityAvailableCrewMainLayoutContainer, Activity activity, View bottomButtons, View mainContentLayout, View activityAvailableCrewBottomButtonContainer, SheetState sheetState) {
        // The content target is the filler header height minus the header height and the
        // top-margin dimension. For example, 1700 - 200 - 40 gives 1660.
        int to = fillerHeader.getHeight() - header.getHeight() - Math.round(activity.getResources().getDimension(R.dimen.activity_available_crew_main_container_top_margin));

        ExpandAnimator expandAnimator = AnimationUtils.createAnimator(content, AnimationUtils.AnimatedProperty.HEIGHT, content.getHeight(), to, 250);
        expandAnimator.start();

        // When coming from any state other than fully expanded, and the bottom buttons are not yet
        // visible, this swaps views in sequence. mainContentLayout fades out and is set to GONE.
        // Only then do the bottom buttons become visible, starting at alpha 0 and fading in over
        // 450 ms.
        if (bottomButtons.getVisibility() != View.VISIBLE && !SheetState.FULLY_EXPANDED_STATE.equals(sheetState)) {
            ExpandAnimator bottomHideAnimator = AnimationUtils.createAnimator(mainContentLayout, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250);
            bottomHideAnimator.setEndListener(() -> {
                mainContentLayout.setVisibility(View.GONE);
                bottomButtons.setAlpha(0.0f);
                bottomButtons.setVisibility(View.VISIBLE);
                ExpandAnimator bottomShowAnimator = AnimationUtils.createAnimator(bottomButtons, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 450);
                bottomShowAnimator.start();
            });
            bottomHideAnimator.start();
        }

        peekCount.setVisibility(View.VISIBLE);
        // A peek height under 10 px is treated as collapsed. The view grows from 0 to its wrap
        // height, and fades in once the growth ends, but only if it is not already fully opaque.
        if (peekCount.getHeight() < 10) {
            ExpandAnimator fillerFillerHeader = AnimationUtils.createAnimator(peekCount, AnimationUtils.AnimatedProperty.HEIGHT, 0, AnimationUtils.getWrappedHeight(peekCount), 250);
            ExpandAnimator fillerAlpha = AnimationUtils.createAnimator(peekCount, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150);
            fillerFillerHeader.setEndListener(() -> {
                if (peekCount.getAlpha() != 1.0f) {
                    fillerAlpha.start();
                }
            });
            fillerFillerHeader.start();
        }
        if (activityAvailableCrewMainLayoutContainer.getAlpha() != 1.0f) {
            ExpandAnimator headAlphaAnimator = AnimationUtils.createAnimator(activityAvailableCrewMainLayoutContainer, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150);
            headAlphaAnimator.start();
        }
        if (buttons.getAlpha() != 1.0f) {
            ExpandAnimator fillerHeaderAlphaAnimator = AnimationUtils.createAnimator(buttons, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150);
            fillerHeaderAlphaAnimator.start();
        }
        if (activityAvailableCrewBottomButtonContainer.getAlpha() != 1.0f) {
            ExpandAnimator expandedButtonsShowAnimator = AnimationUtils.createAnimator(activityAvailableCrewBottomButtonContainer, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150);
            expandedButtonsShowAnimator.start();
        }
    }

    public static void showSingleItemViews(View header, View content, View fillerHeader, View peekCount, View buttons,
                                           View activityAvailableCrewMainLayoutContainer,
                                           View mainContentLayout,
                                           View activityAvailableCrewBottomButtonContainer,
                                           SheetState sheetState) {

        // When the content carries this tag, its height is taken as 0 instead of its measured wrap
        // height. The value is written to the shared static peekHeight that handleTouch reuses.
        if (content.getTag() != null && content.getTag().equals("ANIMATOR_SHOULD_CONSIDER_VIEW_IS_ZERO_HEIGHT_TAG")) {
            peekHeight = 0;
        } else {
            peekHeight = AnimationUtils.getWrappedHeight(content);
        }

        // The cast truncates the float sum, and += on an int also truncates the added dimension.
        // For example, a peekHeight of 300 plus an 8.0 margin gives 308. With the buttons visible
        // and a 48.0 margin added, the header target becomes 356.
        int to = (int) (peekHeight + content.getContext().getResources().getDimension(R.dimen.smallest_margin));

        if (buttons.getVisibility() == View.VISIBLE) {
            to += content.getContext().getResources().getDimension(R.dimen.extra_extra_large_margin);
        }

        ExpandAnimator expandAnimator = AnimationUtils.createAnimator(header, AnimationUtils.AnimatedProperty.HEIGHT, header.getHeight(), to, 250);
        expandAnimator.start();

        // The swap runs unless the sheet is already in single-item state with mainContentLayout at
        // alpha 0. It fades mainContentLayout out, sets it to GONE, and then fades the content in
        // from 0 over 450 ms.
        if (!SheetState.SINGLE_ITEM_STATE.equals(sheetState) || mainContentLayout.getAlpha() != 0.0f) {
            ExpandAnimator fillerBottomHideAnimator = AnimationUtils.createAnimator(mainContentLayout, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 250);
            fillerBottomHideAnimator.setEndListener(() -> {
                mainContentLayout.setVisibility(View.GONE);
                content.setAlpha(0.0f);
                content.setVisibility(View.VISIBLE);
                ExpandAnimator fillerAlphaAnimator = AnimationUtils.createAnimator(content, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 450);
                fillerAlphaAnimator.start();
            });
            fillerBottomHideAnimator.start();
        }

        // A filler header with nonzero height is animated down to 0. One that is already 0 is
        // simply set to GONE.
        if (fillerHeader.getHeight() != 0) {
            ExpandAnimator layoutMainContentHideAnimator = AnimationUtils.createAnimator(fillerHeader, AnimationUtils.AnimatedProperty.HEIGHT, fillerHeader.getHeight(), 0, 250);
            layoutMainContentHideAnimator.start();
        } else {
            fillerHeader.setVisibility(View.GONE);
        }

        if (fillerHeader.getAlpha() != 0.0f) {
            ExpandAnimator layoutMainContentAlphaAnimator = AnimationUtils.createAnimator(fillerHeader, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
            layoutMainContentAlphaAnimator.start();
        }

        if (activityAvailableCrewMainLayoutContainer.getAlpha() != 0.0f) {
            ExpandAnimator collapseFillerAlphaAnimator = AnimationUtils.createAnimator(activityAvailableCrewMainLayoutContainer, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
            collapseFillerAlphaAnimator.start();
        }
        if (peekCount.getAlpha() != 0.0f) {
            ExpandAnimator collapseHeadAlphaAnimator = AnimationUtils.createAnimator(peekCount, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
            collapseHeadAlphaAnimator.start();
        }
        if (activityAvailableCrewBottomButtonContainer.getAlpha() != 0.0f) {
            ExpandAnimator collapseFillerHeaderAlphaAnimator = AnimationUtils.createAnimator(activityAvailableCrewBottomButtonContainer, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);
            collapseFillerHeaderAlphaAnimator.start();
        }
    }

}
