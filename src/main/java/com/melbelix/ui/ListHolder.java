/*
 * Holds the icon and label views of one ListItemAdapter cell, kept as the cell's tag.
 */
package com.melbelix.ui;

import android.widget.TextView;

final class ListHolder {

    IconView icon;
    TextView label;

    final ListItemAdapter adapter;

    ListHolder(ListItemAdapter adapter) {
        this.adapter = adapter;
    }
};
