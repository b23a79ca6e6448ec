/*
 * Adapter listing props as vertical cells, each a 38-pixel IconView above a one-line, ellipsized
 * label. A ListHolder stored as the view tag lets recycled cells skip construction, and each call
 * rebinds the icon frame and the label from the item at that position.
 */
package com.melbelix.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;

import java.util.List;

public final class ListItemAdapter extends BaseAdapter {

    private List items;
    private Context context = null;

    public ListItemAdapter(Context context, List items) {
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
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ListHolder holder;
        if (convertView == null) {
            holder = new ListHolder(this);
            holder.icon = new IconView(context);
            holder.label = new TextView(context);
            holder.label.setSingleLine(true);
            holder.label.setEllipsize(TextUtils.TruncateAt.END);
            holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.icon.setLayoutParams(new AbsListView.LayoutParams(38, 38));

            view = view = new LinearLayout(context);
            ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) view).setGravity(Gravity.CENTER_HORIZONTAL);
            ((LinearLayout) view).addView(holder.icon);
            ((LinearLayout) view).addView(holder.label);
            view.setTag(holder);
        } else {
            holder = (ListHolder) convertView.getTag();
            view = convertView;
        }

        PropsBase item = (PropsBase) items.get(position);
        // The slot picks the frame cell and the rank index picks the strip column that IconView
        // draws.
        holder.icon.setFrame(item.getSlot(), item.getRankIndex());
        StringBuffer showName = new StringBuffer();
        showName.append(item.getName());
        // 类型1为装备，显示强化等级
        if (item.getType() == 1
                && ((EquipmentProps) item).getEquipGrade() > 0) {
            showName.append("(+" + (int) ((EquipmentProps) item).getEquipGrade() + ")  ");
        }
        holder.label.setText(showName.toString());
        return view;
    }
}
