/*
 * Adds a second, item-level click listener beside the inherited one; subclasses bind it through
 * bindItemClick.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ItemClickAdapter<VH extends RecyclerView.ViewHolder> extends BaseClickAdapter<VH> {

  private ItemClickListener itemClickListener;

  /**
   * Also uses setOnClickListener, so on a view that is also passed to bindClickListener only the
   * later binding stays.
   */
  protected void bindItemClick(View view, int index) {
    view.setOnClickListener(v -> {
      if (itemClickListener != null) {
        itemClickListener.onItemClick(index);
      }
    });
  }

  /**
   * Overloads the inherited setClickListener, so a lambda argument needs a cast to pick one.
   */
  public void setClickListener(ItemClickListener listener) {
    itemClickListener = listener;
  }

  public interface ItemClickListener {

    void onItemClick(int index);
  }
}
