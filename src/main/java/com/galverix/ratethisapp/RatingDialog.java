/*
 * A dialog with a rating bar, a hidden feedback field and two buttons, configured by a Builder
 * that holds every option. show() counts its calls in shared preferences and shows the dialog only
 * on every session-th one. A rating at or above threshold opens the store listing and closes the
 * dialog; a lower one reveals the feedback field, and the positive button then hands the trimmed
 * text to the form listener.
 */
package com.galverix.ratethisapp;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galverix.beatwave.R;

/** The app's rate-this-app dialog, shown every n-th launch. */
public class RatingDialog extends Dialog {

    private static final String PREFS_NAME = "RatingDialog";
    /**
     * The number of launches counted since the dialog last showed; it is reset to 0 when the
     * dialog shows.
     */
    private static final String KEY_SESSION_COUNT = "session_count";

    private final Builder builder;
    private TextView title;
    private RatingBar ratingBar;
    private EditText feedback;
    private Button negativeButton;
    private Button positiveButton;

    /**
     * Only Builder.build creates the dialog, so builder is never null.
     */
    private RatingDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rating);
        title = (TextView) findViewById(R.id.dialog_rating_title);
        ratingBar = (RatingBar) findViewById(R.id.dialog_rating_rating_bar);
        feedback = (EditText) findViewById(R.id.dialog_rating_feedback);
        negativeButton = (Button) findViewById(R.id.dialog_rating_button_negative);
        positiveButton = (Button) findViewById(R.id.dialog_rating_button_positive);

        // A colour of 0 means none was set, and the layout's own colour stays.
        if (builder.titleTextColor != 0) {
            title.setTextColor(getColor(builder.titleTextColor));
        }
        if (builder.positiveButtonTextColor != 0) {
            positiveButton.setTextColor(getColor(builder.positiveButtonTextColor));
        }
        if (builder.negativeButtonTextColor != 0) {
            negativeButton.setTextColor(getColor(builder.negativeButtonTextColor));
        }
        if (builder.ratingBarColor != 0) {
            ratingBar.setProgressTintList(ColorStateList.valueOf(getColor(builder.ratingBarColor)));
        }

        // Every rating change goes straight through onRated, so picking stars can open the store
        // without a button press.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                onRated(rating);
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive button acts as "rate" until the feedback field appears, and as
                // "submit" after that.
                if (feedback.getVisibility() == View.VISIBLE) {
                    submitFeedback();
                } else {
                    onRated(ratingBar.getRating());
                }
            }
        });
    }

    /** Counts this launch and shows the dialog only on every session-th one. */
    @Override
    public void show() {
        SharedPreferences prefs = builder.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With session 3, the first two calls store 1 and 2, and the third reaches 3, resets the
        // count to 0 and shows the dialog. With the default session of 1, every call shows it and
        // the count stays 0.
        int count = prefs.getInt(KEY_SESSION_COUNT, 0) + 1;
        if (count >= builder.session) {
            prefs.edit().putInt(KEY_SESSION_COUNT, 0).apply();
            super.show();
        } else {
            prefs.edit().putInt(KEY_SESSION_COUNT, count).apply();
        }
    }

    private int getColor(int colorRes) {
        return builder.context.getColor(colorRes);
    }

    private void onRated(float rating) {
        // A rating of 0 does nothing, as when the positive button is pressed before any star is
        // chosen.
        if (rating <= 0) {
            return;
        }
        // With the default threshold of 1, every non-zero rating opens the store; with threshold
        // 4, a rating of 3.5 shows the feedback field instead.
        if (rating >= builder.threshold) {
            openStore();
            dismiss();
        } else {
            feedback.setVisibility(View.VISIBLE);
            positiveButton.setText(R.string.rating_dialog_submit);
        }
    }

    private void openStore() {
        String packageName = builder.context.getPackageName();
        try {
            // The market scheme opens the store app; when no activity handles it, the same listing
            // opens through its web address.
            builder.context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            builder.context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void submitFeedback() {
        String text = feedback.getText().toString().trim();
        // Blank or whitespace-only text leaves the dialog open.
        if (text.isEmpty()) {
            return;
        }
        // Without a form listener the text is dropped, but the dialog still closes.
        if (builder.formListener != null) {
            builder.formListener.onFormSubmitted(text);
        }
        dismiss();
    }

    public static class Builder {

        private final Context context;
        /**
         * By default the dialog shows on every call and sends any non-zero rating to the store.
         */
        private int session = 1;
        private float threshold = 1;
        private int titleTextColor;
        private int positiveButtonTextColor;
        private int negativeButtonTextColor;
        private int ratingBarColor;
        private RatingDialogFormListener formListener;

        public interface RatingDialogFormListener {
            void onFormSubmitted(String feedback);
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder threshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder titleTextColor(int colorRes) {
            this.titleTextColor = colorRes;
            return this;
        }

        public Builder positiveButtonTextColor(int colorRes) {
            this.positiveButtonTextColor = colorRes;
            return this;
        }

        public Builder negativeButtonTextColor(int colorRes) {
            this.negativeButtonTextColor = colorRes;
            return this;
        }

        public Builder ratingBarColor(int colorRes) {
            this.ratingBarColor = colorRes;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener formListener) {
            this.formListener = formListener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
