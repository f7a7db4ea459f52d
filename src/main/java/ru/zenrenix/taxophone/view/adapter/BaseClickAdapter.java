/*
 * Base RecyclerView adapter that lets subclasses attach one shared, index-based click listener to
 * item views.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseClickAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

  private ClickListener clickListener;

  public void setClickListener(ClickListener listener) {
    clickListener = listener;
  }

  /**
   * The index is captured at bind time, but the listener is read on each click, so it can be set
   * or replaced later.
   */
  protected void bindClickListener(View view, int index) {
    view.setOnClickListener(v -> {
      if (clickListener != null) {
        clickListener.onClick(index);
      }
    });
  }

  public interface ClickListener {

    void onClick(int index);
  }
}
