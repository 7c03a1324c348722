/*
 * An ImageView showing one shape drawable, framed by its background through an 8-pixel padding
 * while checked; a tap passes the drawable resource id to the listener, and Utils.getShapeVal
 * turns that id back into the stored value.
 */
package com.galverix.beatwave.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.galverix.beatwave.R;

/**
 * A swatch showing one cell shape drawable, framed while checked; a tap hands its drawable id to
 * the listener.
 */
public class ShapePickerSwatch extends ImageView implements View.OnClickListener {

    public interface OnShapeSelectedListener {
        void onShapeSelected(int shape);
    }

    private final int shape;
    private final OnShapeSelectedListener listener;

    public ShapePickerSwatch(Context context, int shape, boolean checked,
            OnShapeSelectedListener listener) {
        super(context);
        this.shape = shape;
        this.listener = listener;
        // shape is a drawable resource id, as Utils.getShape returns, not a Constants.SHAPE_*
        // value.
        setImageResource(shape);
        setPadding(8, 8, 8, 8);
        setChecked(checked);
        setOnClickListener(this);
    }

    public int getShape() {
        return shape;
    }

    public void setChecked(boolean checked) {
        setBackgroundColor(checked ? getContext().getColor(R.color.selected_pattern_part) : Color.TRANSPARENT);
    }

    @Override
    public void onClick(View view) {
        listener.onShapeSelected(shape);
    }
}
