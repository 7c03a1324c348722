/*
 * Builds one TextView for each name and tags it with its index, colouring the one at selectedItem
 * cyan and the rest in the text colour. onClick reads the tag back to decide between selecting the
 * item and calling the listener.
 */
package com.galverix.beatwave.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galverix.beatwave.R;

import java.util.Arrays;

/**
 * A row of names, one selected. Tapping another name selects it; tapping the selected name
 * calls the listener with its index.
 */
public class HorizontalPicker extends LinearLayout implements View.OnClickListener {

    public interface OnItemClicked {
        void onItemClicked(int index);
    }

    /**
     * Empty until setValues, so getSelectedValue and the lookup by name work before any list is
     * set.
     */
    private String[] values = new String[0];
    /**
     * -1 means nothing is selected, and since no child has that index, none is cyan.
     */
    private int selectedItem = -1;
    private OnItemClicked listener;

    public HorizontalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValues(String[] values) {
        this.values = values;
        removeAllViews();
        for (int i = 0; i < values.length; i++) {
            TextView item = new TextView(getContext());
            item.setText(values[i]);
            item.setTextSize(18);
            item.setPadding(16, 8, 16, 8);
            item.setTag(i);
            item.setOnClickListener(this);
            addView(item);
        }
        // The old index is kept across a new list, so it may now point to another name, or past
        // the end, where nothing gets coloured.
        setSelectedItem(selectedItem);
    }

    public void setSelectedItem(int index) {
        selectedItem = index;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(getContext().getColor(
                    i == index ? R.color.cyan : R.color.text_color));
        }
    }

    public void setSelectedItem(String value) {
        // A name that is not in the list gives an indexOf of -1, which clears the selection.
        setSelectedItem(Arrays.asList(values).indexOf(value));
    }

    public String getSelectedValue() {
        return selectedItem >= 0 && selectedItem < values.length ? values[selectedItem] : null;
    }

    public void setOnItemClickedListener(OnItemClicked listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        int index = (Integer) view.getTag();
        if (index != selectedItem) {
            setSelectedItem(index);
        } else if (listener != null) {
            listener.onItemClicked(index);
        }
    }
}
