/*
 * Hosts the beat-matrix screen: it builds the views, starts the native audio engine through
 * JniWrapper, and keeps the app-wide song model, the MatrixView and the engine in step.
 * initActivity(Bundle) builds the views before initAudioEngine, because loading or creating a song
 * writes into patternView, instrumentPicker and instruLabelView. A main-thread Handler polls
 * engine events every 200 ms and, while playing, refreshes the pattern indicators every 50 ms.
 * Dialogs report back through com.galverix.beatwave.EVENT broadcasts, which BeatwaveReceiver
 * dispatches on their SUB_ACTION extra. The receiver is registered only between onResume and
 * onPause.
 */
package com.galverix.beatwave.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.galverix.beatwave.BeatwaveApp;
import com.galverix.beatwave.R;
import com.galverix.beatwave.jni.JniInterface;
import com.galverix.beatwave.jni.JniWrapper;
import com.galverix.beatwave.utils.Constants;
import com.galverix.beatwave.utils.FileUtils;
import com.galverix.beatwave.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class BeatwaveActivity extends BaseActivity {
    /**
     * Path of the open song, or empty for an unsaved new song; it is persisted as LAST_SONG and
     * handed to SongSessionDialog.
     */
    private String currSong;
    private Runnable eventConsumer;
    private Handler handler;
    private MatrixViewLabel instruLabelView;
    /**
     * Index of the pattern chosen with the grid buttons, parsed from the clicked button's tag.
     */
    private int currentPattern;
    private ImageView btnStart;
    private PatternIndicator indic1;
    private PatternIndicator indic2;
    private PatternIndicator indic3;
    private PatternIndicator indic4;
    private MatrixView patternView;
    private BeatwaveReceiver receiver;
    /**
     * Fragment manager used to show the DialogFragments opened from BeatwaveClickListener.
     */
    private FragmentManager fm = getSupportFragmentManager();
    private HorizontalPicker instrumentPicker;
    private List<String> lstDrumkits;
    /**
     * Name of the drumkit last applied; DrumkitsDialog compares its entries against it to mark the
     * current one.
     */
    private String selectedDrumkit;
    private Runnable updateIndicator;
    /**
     * True while the engine is playing; onStop and onResume read it to stop and restart playback
     * without changing it.
     */
    private boolean isPlaying;;

    @Override
    public void initActivity(Bundle icicle) {
        // The views must exist first, since initAudioEngine refreshes the matrix, picker and
        // labels from the loaded or new song.
        initActivity();
        initAudioEngine();
        showInterstitial();
    }

    private BeatwaveApp getApp() {
        return (BeatwaveApp) getApplication();
    }

    private void initActivity() {
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.activity_main);
            isPlaying = false;
            handler = new Handler();
            // Reschedules itself every 50 ms until toggleMatrixTimeIndicator(false) removes it
            // from the handler.
            updateIndicator = new Runnable() {
                @Override
                public void run() {
                    updateMatrixIndicator();
                    handler.postDelayed(this, 50);
                }
            };
            // Polls the engine's event queue on the main thread every 200 ms for the whole life of
            // the activity; onDestroy removes it.
            eventConsumer = new Runnable() {
                @Override
                public void run() {
                    eventConsumer();
                    handler.postDelayed(this, 200);
                }
            };

            handler.postDelayed(eventConsumer, 100);
            receiver = new BeatwaveReceiver();

            ImageView imageView = (ImageView) findViewById(R.id.background_gif);
            Glide
                    .with(this)
                    .load(R.drawable.bg_star_field)
                    .into(imageView);

            RelativeLayout matrixContainer = (RelativeLayout)findViewById(R.id.matrix_container);
            patternView = (MatrixView) matrixContainer.findViewById(R.id.tone_matrix);
            // The matrix starts on whichever pattern the app-wide song model has selected.
            patternView.changePattern(getApp().getSong().getSelectedPatIdx(), getApp().getSong().getSelectedPattern());
            instruLabelView = (MatrixViewLabel) matrixContainer.findViewById(R.id.tone_matrix_label);

            View settingView = findViewById(R.id.setting_panel);
            initSettingView(settingView);

        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    private void updateMatrixIndicator() {
        // updateIndicator returns the index of the pattern being played; only an index inside the
        // pattern count changes the indicators, so for example 2 shows indic3 and hides the other
        // three, while an out-of-range result leaves them as they were.
        int currPattern = patternView.updateIndicator();
        if(currPattern != -1 && currPattern >=0 && currPattern<Constants.DEF_TOTAL_PATTERNS){
            indic1.setVisibility(currPattern==0 ? View.VISIBLE : View.INVISIBLE);
            indic2.setVisibility(currPattern==1 ? View.VISIBLE : View.INVISIBLE);
            indic3.setVisibility(currPattern==2 ? View.VISIBLE : View.INVISIBLE);
            indic4.setVisibility(currPattern==3 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void eventConsumer() {
        JniWrapper.consumeEvent();
    }

    private void toggleMatrixTimeIndicator(boolean start) {
        try {
            // A zero delay runs the first refresh on the next pass of the message loop.
            if (start) {
                handler.postDelayed(updateIndicator, 0);
            } else {
                // Removing the pending refresh first and then hiding all four indicators leaves no
                // stale play position on screen.
                handler.removeCallbacks(updateIndicator);
                indic1.setVisibility(View.INVISIBLE);
                indic2.setVisibility(View.INVISIBLE);
                indic3.setVisibility(View.INVISIBLE);
                indic4.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void initSettingView(View settingView) {
        currentPattern = 0;
        btnStart = (ImageView) settingView.findViewById(R.id.btn_start);
        indic1 = (PatternIndicator) settingView.findViewById(R.id.pat_indic_0);
        indic2 = (PatternIndicator) settingView.findViewById(R.id.pat_indic_1);
        indic3 = (PatternIndicator) settingView.findViewById(R.id.pat_indic_2);
        indic4 = (PatternIndicator) settingView.findViewById(R.id.pat_indic_3);
        final ImageView grid_1 = (ImageView) settingView.findViewById(R.id.grid_0);
        final ImageView grid_2 = (ImageView) settingView.findViewById(R.id.grid_1);
        final ImageView grid_3 = (ImageView) settingView.findViewById(R.id.grid_2);
        final ImageView grid_4 = (ImageView) settingView.findViewById(R.id.grid_3);
        ImageView btnReset = (ImageView) settingView.findViewById(R.id.btn_reset);
        // One listener serves the four grid buttons and the start and reset buttons, dispatching
        // on the view id.
        View.OnClickListener clickListenter = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_start:
                        tooglePlayState(!isPlaying);
                        break;

                    case R.id.grid_0:
                    case R.id.grid_1:
                    case R.id.grid_2:
                    case R.id.grid_3:
                        // Each grid button's tag holds its pattern index, e.g. tag "2" selects the
                        // third pattern; the model is updated before the matrix asks it for the
                        // selected pattern.
                        currentPattern = Integer.parseInt(view.getTag().toString());
                        getApp().getSong().setSelectedPatIdx(currentPattern);                        
                        patternView.changePattern(currentPattern, getApp().getSong().getSelectedPattern());
                        // All four icons are reset to idle before the clicked one is marked
                        // active, so exactly one grid icon is highlighted.
                        grid_1.setImageResource(R.drawable.icon_idle_grid);
                        grid_2.setImageResource(R.drawable.icon_idle_grid);
                        grid_3.setImageResource(R.drawable.icon_idle_grid);
                        grid_4.setImageResource(R.drawable.icon_idle_grid);
                        ((ImageView) view).setImageResource(R.drawable.icon_active_grid);
                        break;

                    case R.id.btn_reset:
                        // The current part is cleared only after OK; the cancel button has no
                        // listener and just closes the dialog.
                        new AlertDialog.Builder(BeatwaveActivity.this)
                                .setTitle(R.string.clear_pattern)
                                .setIcon(R.drawable.ic_launcher)
                                .setMessage(R.string.quest_clear_pattern)
                                .setNegativeButton(android.R.string.cancel, null) // dismisses by default
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        patternView.clearCurrentPart();
                                    }
                                })
                                .create()
                                .show();
                        break;
                }
            }
        };
        grid_1.setOnClickListener(clickListenter);
        grid_2.setOnClickListener(clickListenter);
        grid_3.setOnClickListener(clickListenter);
        grid_4.setOnClickListener(clickListenter);
        btnStart.setOnClickListener(clickListenter);
        btnReset.setOnClickListener(clickListenter);

        // A second listener opens dialogs for the toolbar and drumkit icons by their tags and also
        // handles picker item clicks.
        BeatwaveClickListener showDialogListener = new BeatwaveClickListener();
        instrumentPicker = (HorizontalPicker) settingView.findViewById(R.id.instrument_picker);
        lstDrumkits = FileUtils.getLstDrumkits(this);
        instrumentPicker.setValues(lstDrumkits.toArray(new String[lstDrumkits.size()]));
        instrumentPicker.setOnItemClickedListener(showDialogListener);
        // Default picker selection; initAudioEngine replaces it when a saved song is restored.
        selectedDrumkit = "GMkit";
        instrumentPicker.setSelectedItem(selectedDrumkit);

        ImageView addInstrument = (ImageView) settingView.findViewById(R.id.icon_add_instrument);
        addInstrument.setOnClickListener(showDialogListener);

        ImageView loadInstrument = (ImageView) settingView.findViewById(R.id.icon_load_instrument);
        loadInstrument.setOnClickListener(showDialogListener);

        ImageView imgView = (ImageView)findViewById(R.id.tool_setting);
        imgView.setOnClickListener(showDialogListener);
        imgView = (ImageView)findViewById(R.id.tool_export);
        imgView.setOnClickListener(showDialogListener);
        imgView = (ImageView)findViewById(R.id.tool_mixer);
        imgView.setOnClickListener(showDialogListener);
        imgView = (ImageView)findViewById(R.id.tool_song);
        imgView.setOnClickListener(showDialogListener);
    }

    private void initAudioEngine() {
        try {
            // The engine gets the asset manager, the asset root and a "beatwave" directory on
            // external storage.
            File beatwaveDir = new File(Environment.getExternalStorageDirectory(),"beatwave");
            JniWrapper.setupBeatwave(getAssets(), "file://android_asset", beatwaveDir.getAbsolutePath());
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            String songPath = "";
            // Restoring the last song is on unless the preference has been set to false.
            boolean restoreLastSong = pref.getBoolean("PREF_RESTORE_LAST_SONG", true);
            if (restoreLastSong) {
                songPath = pref.getString("LAST_SONG", "");
            }

            // Paths under the bundled asset data are not checked on disk; any other path is
            // dropped if its file is gone, so a deleted song falls back to a new song.
            if (!songPath.isEmpty() && !songPath.startsWith("file://android_asset/data")) {
                File song = new File(songPath);
                if (!song.exists()) {
                    songPath = "";
                }
            }

            if (!songPath.isEmpty()) {
                // The engine returns the loaded song's notes, which replace the model's notes
                // before the matrix is redrawn.
                short[] notes = JniWrapper.loadSong(songPath);
                getApp().getSong().updateNotes(notes);
                patternView.changePattern(getApp().getSong().getSelectedPatIdx(), getApp().getSong().getSelectedPattern(), true);
                currSong = songPath;
                // The first drumkit the engine reports for the loaded song becomes the picker
                // selection.
                selectedDrumkit = JniWrapper.getLstDrumkits()[0];
                instrumentPicker.setSelectedItem(selectedDrumkit);
            } else {
                // A new song gets the default drumkit and the kick/snare kit loaded into the
                // engine.
                JniWrapper.newSong();
                JniInterface.replace_instruments(0, 16, FileUtils.getDefaultDrumkit());
                JniInterface.replace_instruments(19, 2, FileUtils.getKickSnareDrumkit());

                currSong = "";
            }

            // In both branches the labels show the names from the engine's instrument list 0.
            String[] instruments = JniWrapper.getLstInstruments(0);
            instruLabelView.updateInstruments(instruments);
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    /**
     * The parameter shadows the field, which is only assigned once the engine and indicator have
     * been switched.
     */
    private void tooglePlayState(boolean isPlaying) {
        if (isPlaying) {
            // On start the engine runs before the indicator begins; on stop the indicator is
            // removed before the engine stops.
            btnStart.setImageResource(R.drawable.icon_pause);
            JniWrapper.startSong();
            toggleMatrixTimeIndicator(true);
        } else {
            btnStart.setImageResource(R.drawable.icon_play);
            toggleMatrixTimeIndicator(false);
            JniWrapper.stopSong();
        }
        this.isPlaying = isPlaying;
    }

    @Override
    protected void onStop() {
        // Playback is stopped while hidden, but isPlaying keeps its value so onResume can restart
        // it.
        if (this.isPlaying) {
            JniWrapper.stopSong();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with registration in onResume; unregistering a receiver that is
        // not registered throws.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Matches the broadcasts sent by the dialogs, which carry this action and, as implicit
        // intents, the default category.
        IntentFilter filter = new IntentFilter("com.galverix.beatwave.EVENT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(receiver, filter);
        if (this.isPlaying) {
            JniWrapper.startSong();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The views release their resources before the callbacks are removed and the engine is
        // closed.
        patternView.destroyApp();
        instruLabelView.destroyApp();

        try {
            handler.removeCallbacks(updateIndicator);
        } catch (Exception e) {
            // ignore
        }
        try {
            handler.removeCallbacks(eventConsumer);
        } catch (Exception e) {
            // ignore
        }

        // Closing the engine only after both callbacks are removed means no queued poll calls
        // consumeEvent afterwards.
        JniWrapper.closeBeatwave();
        super.onDestroy();
        // Ends the whole process once the activity is destroyed.
        System.exit(0);
    }

    /**
     * Stays true for two seconds after the first back press.
     */
    boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {
        // Only a second press inside that window performs the normal back action.
        if(doubleBackToExitPressedOnce){
            super.onBackPressed();
        }else{
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.press_back_twice, Toast.LENGTH_SHORT).show();
            // Clears the flag after 2000 ms, so a later press starts a new window.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
    }

    /**
     * Maps clickable views to dialogs by their string tag; the tag also becomes the fragment tag.
     */
    private class BeatwaveClickListener implements View.OnClickListener, HorizontalPicker.OnItemClicked {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            DialogFragment dlg = null;
            if ("DLG_DRUMKITS".equals(tag)) {

            } else if ("DLG_EXPORT_SONG".equals(tag)) {
                // The export dialog is told whether the song is currently playing.
                dlg = new ExportSongDialog(isPlaying);
            } else if ("DLG_SETTINGS".equals(tag)) {
                dlg = new GeneralSettingDialog();
            } else if ("DLG_MIXER".equals(tag)) {
                // The mixer gets the names from the engine's instrument list 0.
                dlg = new MixerDialog(JniWrapper.getLstInstruments(0));
            } else if ("DLG_SONG_SESSION".equals(tag)) {
                // The song session dialog gets the current path, which is empty for an unsaved
                // song.
                dlg = new SongSessionDialog(currSong);
            } else if ("DLG_ADD_DRUMKIT".equals(tag)) {
                dlg = new AddDrumkitDialog();
            } else if ("BTN_LOAD_DRUMKIT".equals(tag)) {
                // Applies the picker's current value straight away, with no dialog: the kit is
                // loaded into the engine, the labels are refreshed and dlg stays null.
                selectedDrumkit = instrumentPicker.getSelectedValue();
                JniInterface.replace_instruments(0, 16,
                        FileUtils.getDrumkitPath(getApplicationContext(), selectedDrumkit));
                instruLabelView.updateInstruments(JniWrapper.getLstInstruments(0));
            }
            if (dlg != null) {
                dlg.show(fm, tag.toString());
            }
        }

        @Override
        public void onItemClicked(int index) {
            // Any picker item opens the drumkit list, whatever index was clicked, with the current
            // list and selection.
            DialogFragment dlg = new DrumkitsDialog(lstDrumkits, selectedDrumkit);
            dlg.show(fm, "DLG_DRUMKITS");
        }
    };

    /**
     * Applies the EVENT broadcasts sent by the dialogs, updating the same song, view and
     * preference state the activity set up.
     */
    private class BeatwaveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Broadcasts without extras carry no SUB_ACTION and are ignored.
            if (extras == null) {
                return;
            }
            String subAction = extras.getString("SUB_ACTION");

            if ("RANDOMIZE_NOTES".equals(subAction)) {
                // Randomizing starts from a stopped, empty and unsaved song with the play button
                // and indicators reset.
                JniWrapper.stopSong();
                JniWrapper.newSong();
                currSong = "";
                btnStart.setImageResource(R.drawable.icon_play);
                isPlaying = false;
                toggleMatrixTimeIndicator(false);

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                // Persisting an empty LAST_SONG makes the next launch start a new song instead of
                // restoring an old one.
                editor.putString("LAST_SONG", currSong);
                editor.commit();

                Random rand = new Random();
                // A random index in [0, size) selects both the picker entry and the drumkit name.
                int drumkit = rand.nextInt(lstDrumkits.size());

                selectedDrumkit = lstDrumkits.get(drumkit);
                instrumentPicker.setSelectedItem(drumkit);

                JniInterface.replace_instruments(0, 16, FileUtils.getDrumkitPath(context, selectedDrumkit));
                JniInterface.replace_instruments(19, 2, FileUtils.getKickSnareDrumkit());
                // generate random pattern
                List<Integer> patterns = new ArrayList<>();
                List<int[]> lstRows = new ArrayList<>();
                List<int[]> lstCols = new ArrayList<>();
                // The three lists are filled as out-parameters, with one entry per pattern at the
                // same position.
                short[] notes = generateRandomNotes(patterns, lstRows, lstCols);
                // The model is updated before updateJniNotes, which reads each pattern's max
                // selected column from it.
                getApp().getSong().updateNotes(notes);
                patternView.changePattern(getApp().getSong().getSelectedPatIdx(), getApp().getSong().getSelectedPattern(), true);
                updateJniNotes(patterns, lstRows, lstCols);

                String[] instruments = JniWrapper.getLstInstruments(0);
                instruLabelView.updateInstruments(instruments);

            } else if ("SONG_CHANGED".equals(subAction)) {
                btnStart.setImageResource(R.drawable.icon_play);
                isPlaying = false;
                toggleMatrixTimeIndicator(false);
                // The notes and song path come from the broadcast sender; the path is then
                // persisted for the next launch.
                short[] notes = extras.getShortArray("SONG_CHANGED_NOTES");
                currSong = extras.getString("CURR_SONG_PATH");
                getApp().getSong().updateNotes(notes);
                patternView.changePattern(getApp().getSong().getSelectedPatIdx(), getApp().getSong().getSelectedPattern(), true);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("LAST_SONG", currSong);
                editor.commit();

                // This local array shadows the field; it is the engine's drumkit list for the
                // song, and its first entry is selected.
                String[] lstDrumkits = JniWrapper.getLstDrumkits();
                selectedDrumkit = lstDrumkits[0];
                instrumentPicker.setSelectedItem(selectedDrumkit);

                String[] instruments = JniWrapper.getLstInstruments(0);
                instruLabelView.updateInstruments(instruments);

            } else if ("DRUMKIT_CHANGED".equals(subAction)) {
                // The index refers to the field lstDrumkits, the same list and order
                // DrumkitsDialog was given, so it selects both the picker item and the name.
                int drumkit = extras.getInt("DRUMKIT");
                instrumentPicker.setSelectedItem(drumkit);
                selectedDrumkit = lstDrumkits.get(drumkit);
                JniInterface.replace_instruments(0, 16,
                        FileUtils.getDrumkitPath(getApplicationContext(), selectedDrumkit));
                String[] instruments = JniWrapper.getLstInstruments(0);
                instruLabelView.updateInstruments(instruments);
            } else if ("NEWSONG_SAVED".equals(subAction)) {
                // The newly saved path is persisted so the next launch restores this song.
                currSong = extras.getString("CURR_SONG_PATH");
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("LAST_SONG", currSong);
                editor.commit();
            } else if ("SHOW_PURCHARSE_VIEW".equals(subAction)) {
                String sku = extras.getString("PURCHARSE_SKU");
                showPurchaseView(sku);
            }
        }

        /**
         * Fills the three out-lists per pattern and returns every generated note index as one
         * array.
         */
        private short[] generateRandomNotes(List<Integer> patterns, List<int[]> lstRows, List<int[]> lstCols){
            List<Short> notes = new ArrayList<>();
            // A note index is pattern*1620 + row*90 + col; e.g. pattern 1, row 2, col 5 gives 1620
            // + 180 + 5 = 1805.
            int notesPerPattern = 1620;
            int notesPerRow = 90;
            Random rand = new Random();

            for(int i = 0; i<Constants.DEF_TOTAL_PATTERNS; i++){
                Set<Short> tmpNotes = new HashSet<>();
                List<Integer> tmpRows = new ArrayList<>();
                List<Integer> tmpCols = new ArrayList<>();
                for(int j =0; j<Constants.DEF_TOTAL_PARTS; j++){
                    // Between 15 and 34 notes are placed in each part.
                    int totalNotes = rand.nextInt(20) + 15;
                    for(int k=0; k<totalNotes; k++){
                        int row = rand.nextInt(Constants.DEF_TOTAL_ROWS);
                        // Part j's columns start at j*DEF_TOTAL_COLS, so each part's notes stay in
                        // its own band of columns.
                        int col = rand.nextInt(Constants.DEF_TOTAL_COLS) + j * Constants.DEF_TOTAL_COLS;
                        short note = (short) ((notesPerPattern * i) + (row * notesPerRow) + col);
                        // Draws again until the cell is unused; the set is rebuilt for each
                        // pattern, so uniqueness holds only within a pattern.
                        while(tmpNotes.contains(note)){
                            row = rand.nextInt(Constants.DEF_TOTAL_ROWS);
                            col = rand.nextInt(Constants.DEF_TOTAL_COLS) + j * Constants.DEF_TOTAL_COLS;
                            note = (short) ((notesPerPattern * i) + (row * notesPerRow) + col);
                        }
                        // Rows and columns stay parallel to each other, but the result's note
                        // order follows the set's iteration order, not this order.
                        tmpRows.add(row);
                        tmpCols.add(col);
                        tmpNotes.add(note);
                    }                    
                }
                patterns.add(i);                
                int rows[] = new int[tmpRows.size()];
                // Both arrays are sized from tmpRows because the two lists always grow together.
                int cols[] = new int[tmpRows.size()];
                for(int k=0; k<rows.length; k++){
                    rows[k] = tmpRows.get(k);
                    cols[k] = tmpCols.get(k);
                }
                lstRows.add(rows);
                lstCols.add(cols);               
                notes.addAll(tmpNotes);
            }
            short[] result = new short[notes.size()];
            for(int i=0; i<result.length; i++){
                result[i] = notes.get(i);
            }
            return result;
        }

        /**
         * For each generated pattern, sends its rows and columns to the engine together with the
         * pattern's max selected column taken from the model.
         */
        private void updateJniNotes(List<Integer> lstPattern, List<int[]> lstRows, List<int[]> lstCols){
            for(int i=0; i<lstPattern.size(); i++){
                int maxCol = getApp().getSong().getPattern(lstPattern.get(i)).getMaxSelectedCol();
                JniWrapper.addOrDeleteNotes(lstPattern.get(i), maxCol, lstRows.get(i), lstCols.get(i), "drumkit_name", false);
            }
        }
    }
}
