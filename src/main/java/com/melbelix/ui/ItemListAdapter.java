/*
 * Shows a list of Pet objects as vertical cells, each an icon above a one-line name tinted by the
 * pet's rarity. getView builds a cell and its ItemHolder once and stores the holder as the view's
 * tag. When the list passes a recycled view back, both are reused and only the icon, text and
 * colour are rebound. Every element of items must be a Pet, since getView casts without a check.
 */
package com.melbelix.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbelix.pet.Pet;

import java.util.ArrayList;

public final class ItemListAdapter extends BaseAdapter {

    private ArrayList items;
    private Context context;

    public ItemListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        View view;
        if (convertView == null) {
            holder = new ItemHolder(this);
            holder.icon = new BitmapView(context);
            holder.label = new TextView(context);
            holder.label.setSingleLine(true);
            holder.label.setEllipsize(TextUtils.TruncateAt.END);
            holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Fixed 70 by 80 pixel size; FIT_CENTER scales the animation to fit while keeping its
            // aspect ratio.
            holder.icon.setLayoutParams(new AbsListView.LayoutParams(70, 80));

            view = view = new LinearLayout(context);
            ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) view).setGravity(Gravity.CENTER_HORIZONTAL);
            ((LinearLayout) view).addView(holder.icon);
            ((LinearLayout) view).addView(holder.label);
            // The holder is kept as the tag so the else branch can recover the child views without
            // rebuilding them.
            view.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
            view = convertView;
        }
        Pet item = (Pet) items.get(position);
        holder.icon.setData(item.getAnimation());
        StringBuffer showName = new StringBuffer();
        // The label reads, for example, LV.5-Name, with the level taken from getKind2 cast to int.
        showName.append("LV." + (int) item.getKind2() + "-" + item.getName());

        holder.label.setText(showName.toString());
        // rarityHex must supply six hex digits after the ff alpha prefix, or substring throws; for
        // example 33cc66 gives ff33cc66, parsed pairwise to alpha 255, red 51, green 204, blue
        // 102.
        String c = "ff" + Pet.rarityHex(item.quality);
        int alpha = Integer.valueOf(c.substring(0, 2), 16).intValue();
        int red = Integer.valueOf(c.substring(2, 4), 16).intValue();
        int green = Integer.valueOf(c.substring(4, 6), 16).intValue();
        int blue = Integer.valueOf(c.substring(6, 8), 16).intValue();
        int color = Color.argb(alpha, red, green, blue);
        holder.label.setTextColor(color);
        return view;
    }
}
