/*
 * Holds the icon and label views of one ItemListAdapter cell, kept as the cell's tag.
 */
package com.melbelix.ui;

import android.widget.TextView;

final class ItemHolder {
    BitmapView icon;
    TextView label;

    final ItemListAdapter adapter;

    ItemHolder(ItemListAdapter adapter) {
        this.adapter = adapter;
    }
};
