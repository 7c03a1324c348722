package com.galverix.beatwave.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galverix.beatwave.R;

import java.util.List;

/**
 * Rows of drumkits: icon, name and a mark on the selected one. Each row's tag is its position,
 * and a tap on a row goes to the listener.
 */
public class DrumkitAdapter extends ArrayAdapter<DrumkitModel> {
    private final View.OnClickListener listener;

    public DrumkitAdapter(List<DrumkitModel> data, Context context, View.OnClickListener listener) {
        super(context, R.layout.item_drumkit, data);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_drumkit, parent, false);
        }
        DrumkitModel model = getItem(position);
        ((ImageView) view.findViewById(R.id.drumkit_icon)).setImageResource(model.getIcon());
        ((TextView) view.findViewById(R.id.drumkit_name)).setText(model.getName());
        view.findViewById(R.id.drumkit_selected).setVisibility(
                model.isSelected() ? View.VISIBLE : View.INVISIBLE);
        view.setTag(position);
        view.setOnClickListener(listener);
        return view;
    }
}
