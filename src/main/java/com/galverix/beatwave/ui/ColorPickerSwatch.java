/*
 * An ImageView filled with one colour, whose background shows through an 8-pixel padding as a
 * frame while checked; a tap passes the colour to the listener given at construction.
 */
package com.galverix.beatwave.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.galverix.beatwave.R;

/**
 * A swatch of one colour, framed while checked; a tap hands its colour to the listener.
 */
public class ColorPickerSwatch extends ImageView implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final OnColorSelectedListener listener;

    public ColorPickerSwatch(Context context, int color, boolean checked,
            OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        setImageDrawable(new ColorDrawable(color));
        // The padding leaves a border of background around the colour, and setChecked paints that
        // border.
        setPadding(8, 8, 8, 8);
        setChecked(checked);
        setOnClickListener(this);
    }

    public int getColor() {
        return color;
    }

    public void setChecked(boolean checked) {
        setBackgroundColor(checked ? getContext().getColor(R.color.selected_pattern_part) : Color.TRANSPARENT);
    }

    @Override
    public void onClick(View view) {
        // The listener is called without a null check, so one must be given.
        listener.onColorSelected(color);
    }
}
