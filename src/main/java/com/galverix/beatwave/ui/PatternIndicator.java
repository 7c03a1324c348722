package com.galverix.beatwave.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Marks the pattern that is playing; the layout gives its look, the activity shows or hides it.
 */
public class PatternIndicator extends View {
    public PatternIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
