/*
 * Callback that fills a given View with the data of one item.
 */
package ru.zenrenix.taxophone.view.view.model;

import android.view.View;

public interface ItemBinder<Item>
{
    void bind(View view, Item item);
}
