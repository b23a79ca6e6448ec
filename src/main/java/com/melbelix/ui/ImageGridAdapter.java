/*
 * Grid adapter with one cell per sequence of a single animation player loaded in the constructor;
 * each cell shows its sequence through a SpriteView.
 */
package com.melbelix.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alveza.anim.AnimPlayer;

public final class ImageGridAdapter extends BaseAdapter {

    private Context context;
    private AnimPlayer grid;
    private int itemCount = 0;

    public ImageGridAdapter(Context c) {
        context = c;
        grid = AnimPlayer.createPlayer(606935214);
        grid.scheduleLoad();
        // The item count is read straight after scheduleLoad, so the grid has as many cells as
        // getSequenceCount reports at that moment.
        itemCount = grid.getSequenceCount();
    }

    @Override
    public final int getCount() {
        return itemCount;
    }

    @Override
    public final Object getItem(int position) {
        return 0;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        SpriteView imageView;
        if (convertView == null) {
            imageView = new SpriteView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Cells are sized at twice the player's right and bottom bounds; recycled views keep
            // the size they were built with.
            int width = grid.getBoundsRight() * 2;
            int height = grid.getBoundsBottom() * 2;
            imageView.setLayoutParams(new AbsListView.LayoutParams(width, height));
        } else {
            imageView = (SpriteView) convertView;
        }
        AnimPlayer data = new AnimPlayer();
        // Each cell draws from its own copy of the player, so choosing a sequence for one position
        // leaves the others alone; the position is used directly as the sequence index.
        data = grid.copy();
        data.scheduleLoad();
        imageView.bind(data, position);
        return imageView;
    }
}
