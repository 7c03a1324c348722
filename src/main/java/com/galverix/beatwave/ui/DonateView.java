package com.galverix.beatwave.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.galverix.beatwave.R;

/**
 * The donation amounts: RadioGroup radioDonate, one RadioButton a product, each button's
 * resource entry name being the product id.
 */
public class DonateView extends FrameLayout {
    public DonateView(Context context) {
        super(context);
        inflate(context, R.layout.view_donate, this);
    }
}
