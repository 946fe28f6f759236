/*
 * List adapter over TV names with one highlighted row. It prefers the app layout "item_cast_tv",
 * with name and check views looked up by resource name. When that layout is missing it falls back
 * to the platform single-choice row. The selected index is stored separately from the names and
 * reset whenever the list is replaced.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class CastTvListAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> names = new ArrayList<>();
    private int selected = -1;
    private int itemLayoutId;

    public CastTvListAdapter(Context c) {
        context = c;
        // getIdentifier returns 0 when the resource does not exist, which triggers the fallback.
        itemLayoutId = c.getResources().getIdentifier("item_cast_tv", "layout", c.getPackageName());
        if (itemLayoutId == 0) {
            itemLayoutId = android.R.layout.simple_list_item_single_choice;
        }
    }

    public void setItems(List<String> list) {
        names.clear();
        if (list != null) names.addAll(list);
        // The selection is reset so an old index cannot highlight a different TV in the new list.
        selected = -1;
        notifyDataSetChanged();
    }

    /**
     * There is no range check; -1 or any out-of-range index simply highlights no row.
     */
    public void setSelected(int index) {
        selected = index;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selected;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public String getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(itemLayoutId, parent, false);
        }
        TextView nameView = convertView.findViewById(
                context.getResources().getIdentifier("cast_item_name", "id", context.getPackageName()));
        TextView checkView = convertView.findViewById(
                context.getResources().getIdentifier("cast_item_check", "id", context.getPackageName()));
        // The name view is used when it exists; otherwise, if the row itself is a TextView, as in
        // the fallback layout, the text goes on the row.
        if (nameView != null) {
            nameView.setText(names.get(position));
        } else if (convertView instanceof TextView) {
            ((TextView) convertView).setText(names.get(position));
        }
        if (checkView != null) {
            checkView.setVisibility(position == selected ? View.VISIBLE : View.GONE);
        }
        // The background is set on every bind, because recycled rows would otherwise keep the
        // highlight of an earlier position.
        convertView.setBackgroundColor(position == selected ? 0xFF2A3A2A : 0x00000000);
        return convertView;
    }
}
