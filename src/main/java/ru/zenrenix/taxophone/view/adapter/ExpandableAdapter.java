/*
 * Base adapter that animates item views between a collapsed height and their laid-out height.
 * addCollapsedItem measures each view on its first draw, shrinks it and registers it with an
 * animator. expandWhenDrawn and restoreExpandedHeight then act on the item registered for that
 * view, matched by view equality. Expanding through expandItem collapses every other expanded
 * item.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import ru.zenrenix.taxophone.animation.AnimationUtils;
import ru.zenrenix.taxophone.animation.ExpandAnimator;

public abstract class ExpandableAdapter<VH extends RecyclerView.ViewHolder> extends BaseClickAdapter<VH> {

  private ArrayList<ExpandableItem> items = new ArrayList<>();

  private int duration;
  /**
   * expandItem and collapseItem act only while this is WAITING; each animator's end listener sets
   * it back to WAITING.
   */
  private AnimationState state = AnimationState.WAITING;

  private enum ExpandState {
    EXPANDED, COLLAPSED
  }

  private enum AnimationState {
    COLLAPSING, EXPANDING, WAITING
  }

  private void collapseItem(ExpandableItem item) {
    if (state.equals(AnimationState.WAITING)) {
      final ExpandAnimator animator = item.getAnimator();
      item.setState(ExpandState.COLLAPSED);
      animator.setEndListener(() -> state = AnimationState.WAITING);
      animator.reverse();
    }
  }

  private void expandItem(ExpandableItem item) {
    if (state.equals(AnimationState.WAITING)) {
      final ExpandAnimator animator = item.getAnimator();
      item.setState(ExpandState.EXPANDED);
      animator.setEndListener(() -> state = AnimationState.WAITING);
      animator.start();
      // The item is already marked EXPANDED and collapseOthers skips it, so only the other items
      // are reversed.
      collapseOthers(item);
    }
  }

  /**
   * Linear search by view equality; returns null when the view was never registered.
   */
  private ExpandableItem findItem(View view) {
    for (ExpandableItem possibleItem : items) {
      if (possibleItem != null && possibleItem.getView().equals(view)) {
        return possibleItem;
      }
    }
    return null;
  }

  private void collapseOthers(ExpandableItem except) {
    for (ExpandableItem item : items) {
      if (item != null
          && !item.equals(except)
          && item.getState().equals(ExpandState.EXPANDED)) {
        collapseItem(item);
      }
    }
  }

  /**
   * Defers to the next pre-draw pass; if no item is registered for the view by then, nothing
   * expands. The listener removes itself after one run.
   */
  protected void expandWhenDrawn(View view) {
    view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

      @Override
      public boolean onPreDraw() {
        ExpandableItem item = findItem(view);
        if (item != null) {
          expandItem(item);
        }
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
      }
    });
  }

  protected void addCollapsedItem(View view, int collapsedHeight) {
    view.getViewTreeObserver()
        .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
          // Removed first so this runs once per call; a view that is already registered keeps its
          // item and draws normally.
          view.getViewTreeObserver().removeOnPreDrawListener(this);
          if (findItem(view) != null){
            return true;
          }

          // The height laid out before shrinking becomes the expanded height. Example: a view laid
          // out at 300 px with collapsedHeight 80 is set to 80, and its animator runs 80 to 300 on
          // start and 300 to 80 on reverse.
          int expandedHeight = view.getHeight();
          view.getLayoutParams().height = collapsedHeight;
          view.requestLayout();

          ExpandableItem item = new ExpandableItem();
          item.setHeight(expandedHeight);
          item.setState(ExpandState.COLLAPSED);
          item.setView(view);
          item.setAnimator(AnimationUtils.createAnimator(item.getView(),
              AnimationUtils.AnimatedProperty.HEIGHT,
              collapsedHeight,
              item.getHeight(),
              duration)
          );

          items.add(item);
          // Returning false cancels this frame, so the full-height layout is not drawn before the
          // collapsed height takes effect.
          return false;
        }
        });
  }

  /**
   * Jumps to the stored expanded height without animation and marks the item EXPANDED; other items
   * are left as they are.
   */
  protected void restoreExpandedHeight(View view) {
    view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

      @Override
      public boolean onPreDraw() {
        ExpandableItem item = findItem(view);
        if (item != null) {
          view.getLayoutParams().height = item.getHeight();
          view.requestLayout();
          item.setState(ExpandState.EXPANDED);
        }
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
      }
    });
  }

  /**
   * Read when the pre-draw in addCollapsedItem runs, so it must be set before an item's first draw
   * to reach its animator.
   */
  protected void setDuration(int duration) {
    this.duration = duration;
  }

  private class ExpandableItem {

    private View view;
    private int height;
    private ExpandAnimator animator;
    private ExpandState state;

    public ExpandAnimator getAnimator() {
      return animator;
    }

    public void setView(View view) {
      this.view = view;
    }

    public void setState(ExpandState state) {
      this.state = state;
    }

    public void setHeight(int height) {
      this.height = height;
    }

    public void setAnimator(ExpandAnimator animator) {
      this.animator = animator;
    }

    public int getHeight() {
      return height;
    }

    public View getView() {
      return view;
    }

    public ExpandState getState() {
      return state;
    }
  }
}
