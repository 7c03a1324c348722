/*
 * Settings dialog that reads the default SharedPreferences into color swatches, shape swatches and
 * three switches, and keeps selections in fields while open. ColorPickerSwatch and
 * ShapePickerSwatch call back into onColorSelected and onShapeSelected, which update the selection
 * and the check marks. Nothing is written until OK is pressed. onCloseDialog then commits every
 * value and sends at most one broadcast naming the display change. The donate button opens a
 * second dialog whose chosen option is broadcast as a purchase identifier.
 */
package com.galverix.beatwave.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.galverix.beatwave.R;
import com.galverix.beatwave.utils.Constants;
import com.galverix.beatwave.utils.LogUtils;
import com.galverix.beatwave.utils.Utils;

public class GeneralSettingDialog extends DialogFragment implements
        ColorPickerSwatch.OnColorSelectedListener,
        ShapePickerSwatch.OnShapeSelectedListener {

    /**
     * Default preferences of the app, shared by reading in onCreateView and writing in
     * onCloseDialog.
     */
    private SharedPreferences pref;

    private HorizontalScrollView colorContainer;
    /**
     * Selected color as a resolved color int, not a resource id, compared directly with swatch
     * colors.
     */
    private int selectedColor;
    /**
     * Pixel size and margin used for both color and shape swatches.
     */
    private int mSwatchLength;
    private int mMarginSize;

    private HorizontalScrollView shapeContainer;
    /**
     * Selected shape in the stored preference form; Utils.getShape turns it into the form compared
     * with the drawable ids in shapes, and Utils.getShapeVal converts a picked drawable back.
     */
    private int selectedShape;

    private Switch swTouch;
    private Switch swRestore;
    private Switch swDrawInstruLabel;

    private Button btnOk;
    private Button btnDonate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dlg_settings, container, false);
        getDialog().setTitle(R.string.dlg_settings);

        pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Eight fixed colors resolved from resources. The default, cyan, matches colors[1], so
        // with no saved preference the cyan swatch is checked; a saved color not in this list
        // leaves no swatch checked.
        int[] colors = new int[8];
        colors[0] = ContextCompat.getColor(getContext(), R.color.red);
        colors[1] = ContextCompat.getColor(getContext(), R.color.cyan);
        colors[2] = ContextCompat.getColor(getContext(), R.color.white);
        colors[3] = ContextCompat.getColor(getContext(), R.color.peacock);
        colors[4] = ContextCompat.getColor(getContext(), R.color.azure);
        colors[5] = ContextCompat.getColor(getContext(), R.color.blueberry);
        colors[6] = ContextCompat.getColor(getContext(), R.color.banana);
        colors[7] = ContextCompat.getColor(getContext(), R.color.grape);

        mSwatchLength = getResources().getDimensionPixelSize(R.dimen.color_swatch_small);
        mMarginSize = getResources().getDimensionPixelSize(R.dimen.color_swatch_margins_small);

        colorContainer = (HorizontalScrollView) rootView.findViewById(R.id.color_container);
        // Read before initColorView because createColorSwatch uses it to decide which swatch
        // starts checked.
        selectedColor = pref.getInt("PREF_COLOR", ContextCompat.getColor(getContext(), R.color.cyan));
        initColorView(colorContainer, colors);

        shapeContainer = (HorizontalScrollView) rootView.findViewById(R.id.shape_container);
        // Read before intShapeView, which marks the starting shape from it.
        selectedShape = pref.getInt("PREF_SHAPE", Constants.SHAPE_ROUNDED);
        int[] shapes = new int[3];
        shapes[0] = R.drawable.shape_square;
        shapes[1] = R.drawable.shape_rounded_square;
        shapes[2] = R.drawable.shape_circle;
        intShapeView(shapeContainer, shapes);

        swTouch = (Switch) rootView.findViewById(R.id.sw_touch);
        // All three switches default to on when the preference has never been saved.
        swTouch.setChecked(pref.getBoolean("PREF_PLAY_ON_TOUCH", true));

        swRestore = (Switch) rootView.findViewById(R.id.sw_restore);
        swRestore.setChecked(pref.getBoolean("PREF_RESTORE_LAST_SONG", true));

        swDrawInstruLabel = (Switch) rootView.findViewById(R.id.sw_draw_label);
        swDrawInstruLabel.setChecked(pref.getBoolean("DRAW_INSTRUMENT_LABEL", true));

        btnOk = (Button) rootView.findViewById(R.id.btn_confirm);
        btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Settings are saved only through OK; closing the dialog any other way discards
                // the changes.
                onCloseDialog();
                dismiss();
            }
        });

        btnDonate = (Button) rootView.findViewById(R.id.btn_donate);
        btnDonate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDonateDialog();
            }
        });
        return rootView;
    }

    private void onCloseDialog() {
        // Old values are read before the editor writes, using the same defaults as onCreateView,
        // so an unset preference compares equal to its default.
        int oldColor = pref.getInt("PREF_COLOR", ContextCompat.getColor(getContext(), R.color.cyan));
        int oldShape = pref.getInt("PREF_SHAPE", Constants.SHAPE_ROUNDED);
        boolean oldDrawLabel = pref.getBoolean("DRAW_INSTRUMENT_LABEL", true);

        Editor editor = pref.edit();
        editor.putInt("PREF_COLOR", selectedColor);
        editor.putInt("PREF_SHAPE", selectedShape);
        editor.putBoolean("PREF_PLAY_ON_TOUCH", swTouch.isChecked());
        editor.putBoolean("PREF_RESTORE_LAST_SONG", swRestore.isChecked());
        editor.putBoolean("DRAW_INSTRUMENT_LABEL", swDrawInstruLabel.isChecked());
        // commit writes synchronously, so the values are stored before any broadcast below is
        // sent.
        editor.commit();

        Intent bintent = new Intent("com.galverix.beatwave.EVENT");
        // Only one sub-action is sent, in priority order: if shape and color both changed, only
        // CHANGE_SHAPE goes out. Changes to play-on-touch or restore-last-song send nothing.
        if (oldShape != selectedShape) {
            bintent.putExtra("SUB_ACTION",
                    "CHANGE_SHAPE");
            getContext().sendBroadcast(bintent);
        } else if (oldColor != selectedColor) {
            bintent.putExtra("SUB_ACTION",
                    "CHANGE_COLOR");
            getContext().sendBroadcast(bintent);
        } else if (oldDrawLabel != swDrawInstruLabel.isChecked()) {
                bintent.putExtra("SUB_ACTION",
                        "REDRAW_INSTRU_LABEL");
                getContext().sendBroadcast(bintent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().getWindow().setLayout(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
    }

    /**
     * The horizontal row becomes the scroll view's only child; onColorSelected depends on that
     * through getChildAt(0).
     */
    private void initColorView(HorizontalScrollView colorContainer, int[] colors) {
        LinearLayout rootView = new LinearLayout(getContext());
        rootView.setOrientation(LinearLayout.HORIZONTAL);
        ColorPickerSwatch colorSwatch;
        for (int color : colors) {
            colorSwatch = createColorSwatch(color, selectedColor);
            rootView.addView(colorSwatch);
        }
        colorContainer.addView(rootView);
    }

    /**
     * Each swatch is a square mSwatchLength on a side with equal margins, and it starts checked
     * only when its color equals the current selection.
     */
    private ColorPickerSwatch createColorSwatch(int color, int selectedColor) {
        ColorPickerSwatch colorSwatch = new ColorPickerSwatch(getContext(), color,
                selectedColor == color, this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mSwatchLength,
                mSwatchLength);
        params.setMargins(mMarginSize, mMarginSize, mMarginSize, mMarginSize);
        colorSwatch.setLayoutParams(params);
        return colorSwatch;
    }

    private void intShapeView(HorizontalScrollView shapeContainer, int[] shapes) {
        LinearLayout rootView = new LinearLayout(getContext());
        rootView.setOrientation(LinearLayout.HORIZONTAL);
        ShapePickerSwatch shapeSwatch;
        for (int shape : shapes) {
            // Converts the stored shape value on every iteration and compares it with each
            // drawable id to find the swatch that starts checked.
            shapeSwatch = createShapeSwatch(shape, Utils.getShape(selectedShape));
            rootView.addView(shapeSwatch);
        }
        shapeContainer.addView(rootView);
    }

    private ShapePickerSwatch createShapeSwatch(int shape, int selectedShape) {
        ShapePickerSwatch shapeSwatch = new ShapePickerSwatch(getContext(), shape,
                selectedShape == shape, this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mSwatchLength,
                mSwatchLength);
        params.setMargins(mMarginSize, mMarginSize, mMarginSize, mMarginSize);
        shapeSwatch.setLayoutParams(params);
        return shapeSwatch;
    }

    @Override
    public void onColorSelected(int color) {
        // Only the field and check marks change here; the color is persisted later by
        // onCloseDialog.
        selectedColor = color;
        LinearLayout rootView = (LinearLayout) colorContainer.getChildAt(0);
        for (int i = 0; i < rootView.getChildCount(); ++i) {
            ColorPickerSwatch child = (ColorPickerSwatch) rootView.getChildAt(i);
            // Exactly the swatches whose color equals the new one are checked; all others are
            // unchecked.
            child.setChecked(child.getColor() == color);
        }
    }

    @Override
    public void onShapeSelected(int shape) {
        // The swatch reports a drawable id, which is converted back to the stored preference
        // value.
        selectedShape = Utils.getShapeVal(shape);
        LinearLayout rootView = (LinearLayout) shapeContainer.getChildAt(0);
        for (int i = 0; i < rootView.getChildCount(); ++i) {
            ShapePickerSwatch child = (ShapePickerSwatch) rootView.getChildAt(i);
            child.setChecked(child.getShape() == shape);
        }
    }

    /**
     * Builds a dialog around DonateView. Any exception while building or showing it is logged
     * instead of thrown.
     */
    public void showDonateDialog() {
        try {
            final DonateView messageView = new DonateView(getContext());

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.donate);
            builder.setView(messageView);
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                RadioGroup radioblock = (RadioGroup) messageView
                                        .findViewById(R.id.radioDonate);
                                // The checked option's resource entry name, the id name from the
                                // layout, is used as the purchase identifier. With nothing checked
                                // the id is -1, findViewById returns null, and the resulting
                                // exception is caught and logged.
                                int radioBtnId = radioblock.getCheckedRadioButtonId();
                                RadioButton radioChoice = (RadioButton) messageView
                                        .findViewById(radioBtnId);
                                String purchaseSKU = getResources().getResourceEntryName(
                                        radioChoice.getId());

                                // Sends SHOW_PURCHARSE_VIEW with the identifier on the shared
                                // event action; the dialog is dismissed whether or not the
                                // broadcast was sent.
                                Intent bintent = new Intent("com.galverix.beatwave.EVENT");
                                bintent.putExtra("SUB_ACTION",
                                        "SHOW_PURCHARSE_VIEW");
                                bintent.putExtra("PURCHARSE_SKU", purchaseSKU);
                                getContext().sendBroadcast(bintent);
                            } catch (Exception ex) {
                                LogUtils.e(ex.getMessage());
                            }
                            dialog.dismiss();
                        }
                    });

            builder.create();
            builder.show();
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }
}
