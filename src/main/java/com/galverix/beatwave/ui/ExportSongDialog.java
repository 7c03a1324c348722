/*
 * Shows a two-tab dialog. The first tab collects a file name, sample rate and sample depth and
 * starts a native export through JniWrapper. The second tab lists exported WAV files and previews
 * them with a MediaPlayer. A BroadcastReceiver registered in onCreateView listens on the app's
 * "com.galverix.beatwave.EVENT" action: it finishes the export when progress reaches 100, and it
 * handles the PLAY_SONG and STOP_SONG requests that ExportedSongAdapter rows send. exportState,
 * playingExportedSong and currPos are shared between the click handlers, the receiver and the
 * completion listener. onDismiss unregisters the receiver and may restart song playback.
 */
package com.galverix.beatwave.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.galverix.beatwave.R;
import com.galverix.beatwave.jni.JniInterface;
import com.galverix.beatwave.jni.JniWrapper;
import com.galverix.beatwave.utils.Commons;
import com.galverix.beatwave.utils.Constants;
import com.galverix.beatwave.utils.FileUtils;
import com.galverix.beatwave.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class ExportSongDialog extends DialogFragment {

    private ListView lvSongs;
    /**
     * True once loadExportedSongs has filled or hidden the list, so the folder is scanned at most
     * once per created view; files exported later do not appear until the view is created again.
     */
    private boolean isLoadedSongs;
    /**
     * Whether the caller reported song playback as running when the dialog opened; onDismiss uses
     * it to decide whether to call JniWrapper.startSong.
     */
    private boolean playingState;
    private ExportState exportState;

    private Spinner spinSampleHz;
    private Spinner spinSampleDepth;
    private EditText txtFileName;
    private Button btnExport;
    private TextView lbNoSong;

    private ExportProgressReceiver receiver;
    /**
     * Index into paths of the song selected for preview, or -1 when none is selected.
     */
    private int playingExportedSong;
    /**
     * Playback position in milliseconds saved when a preview is paused, or -1 to start from the
     * beginning; PLAY_SONG seeks to it only when it is above 0.
     */
    private int currPos;
    private List<String> paths;
    private List<String> names;
    /**
     * Set to true when any preview starts and never set back to false until onCreateView runs
     * again, so one preview is enough to make onDismiss restart the song.
     */
    private boolean playSong;
    private MediaPlayer mp;

    public ExportSongDialog() {
    }

    /**
     * Stores the flag in the fragment arguments rather than in a field, because the framework
     * keeps arguments when it re-creates the fragment through the no-argument constructor.
     */
    public ExportSongDialog(boolean playingState) {
        Bundle args = new Bundle();
        args.putBoolean("PLAYING_STATE", playingState);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playingState = getArguments().getBoolean("PLAYING_STATE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dlg_record, container, false);
        // The no-title feature must be requested before the dialog's content view is installed,
        // which is why this runs inside onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final TabHost host = (TabHost) rootView.findViewById(R.id.record_tabs);
        host.setup();

        //Tab 1
        TabSpec spec = host.newTabSpec(getResources().getString(R.string.export_new_song));
        spec.setContent(R.id.tab_new_record);
        spec.setIndicator(getResources().getString(R.string.export_new_song));
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec(getResources().getString(R.string.export_exported_song));
        spec.setContent(R.id.tab_recorded);
        spec.setIndicator(getResources().getString(R.string.export_exported_song));
        host.addTab(spec);
        isLoadedSongs = false;

        host.setCurrentTab(0);
        // Setting a listener on the second tab's indicator replaces TabWidget's own tab-switching
        // listener. The handler therefore loads the list first and then switches tabs itself.
        host.getTabWidget().getChildAt(1).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadExportedSongs();
                host.setCurrentTab(1);
            }
        });

        spinSampleHz = (Spinner) rootView.findViewById(R.id.export_samplehz);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.export_samplehz, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSampleHz.setAdapter(adapter);
        // The selected item's text is later parsed with Integer.parseInt, so every entry in the
        // sample-rate and sample-depth arrays must be a plain integer string, or export throws
        // NumberFormatException.
        spinSampleHz.setSelection(Constants.DEFAULT_EXPORT_HZ_POS);

        spinSampleDepth = (Spinner) rootView.findViewById(R.id.export_sampledepth);
        adapter = ArrayAdapter.createFromResource(getContext(), R.array.export_sampledepth,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSampleDepth.setAdapter(adapter);
        spinSampleDepth.setSelection(Constants.DEFAULT_EXPORT_DEPTH_POS);

        txtFileName = (EditText) rootView.findViewById(R.id.export_filename);
        // Prefills the file name with the current song's name from the native side.
        txtFileName.setText(JniWrapper.getSongName());

        btnExport = (Button) rootView.findViewById(R.id.btn_export);
        btnExport.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Export is gated on this purchase identifier; without it, the click opens the
                // purchase view instead. The host activity must be a BaseActivity for these casts.
                if (((BaseActivity) getActivity()).isPurchased("com.galverix.beatwave.export_song")) {
                    // Clicks do nothing unless storage permission is granted and the state is
                    // START, so a second click while EXPORTING, or any click after FINISHED, is
                    // ignored.
                    if (Commons.isStoragePermissionGranted(getActivity())
                            && ExportState.START == exportState) {
                        final String fileName = txtFileName.getText().toString().trim();
                        // The name is trimmed first, so a name of only spaces counts as empty,
                        // shakes the field and shows a toast without exporting.
                        if (fileName.isEmpty()) {
                            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                            txtFileName.startAnimation(shake);
                            Toast.makeText(getContext(), R.string.export_file_name_required,
                                    Toast.LENGTH_LONG).show();
                            return;
                        } else if (FileUtils.checkExportedSongExists(fileName)) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.file_exists)
                                    .setMessage(R.string.overwrite_file)
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                                    // The dialog cannot be cancelled while exporting;
                                                    // the receiver makes it cancelable again at 100%
                                                    // progress. If exportSong returns false, state,
                                                    // cancelability and button text are rolled back to
                                                    // START.
                                                    setCancelable(false);
                                                    exportState = ExportState.EXPORTING;
                                                    btnExport.setText(R.string.exporting);
                                                    if (!JniWrapper.exportSong(fileName,
                                                            Integer.parseInt(spinSampleHz.getSelectedItem()
                                                                    .toString()),
                                                            Integer.parseInt(spinSampleDepth.getSelectedItem()
                                                                    .toString()))) {
                                                        setCancelable(true);
                                                        exportState = ExportState.START;
                                                        btnExport.setText(R.string.export);
                                                    }
                                                }
                                            }).create().show();
                        } else {
                            // Same sequence as the overwrite branch. For example, selected items
                            // "44100" and "16" pass 44100 and 16 to the native export.
                            setCancelable(false);
                            exportState = ExportState.EXPORTING;
                            btnExport.setText(R.string.exporting);
                            if (!JniWrapper.exportSong(fileName,
                                    Integer.parseInt(spinSampleHz.getSelectedItem().toString()),
                                    Integer.parseInt(spinSampleDepth.getSelectedItem().toString()))) {
                                setCancelable(true);
                                exportState = ExportState.START;
                                btnExport.setText(R.string.export);
                            }
                        }
                    }
                } else {
                    ((BaseActivity) getActivity()).showPurchaseView("com.galverix.beatwave.export_song");
                }
            }
        });

        lbNoSong = (TextView) rootView.findViewById(R.id.no_exported_song);
        lvSongs = (ListView) rootView.findViewById(R.id.lst_songs);

        // Registered on the fragment's context here and unregistered in onDismiss; a second
        // onCreateView would register another receiver instance.
        receiver = new ExportProgressReceiver();
        IntentFilter filter = new IntentFilter("com.galverix.beatwave.EVENT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        getContext().registerReceiver(receiver, filter);

        exportState = ExportState.START;

        // -1 in both fields means no preview is selected and there is no saved position.
        playingExportedSong = -1;
        currPos = -1;
        playSong = false;
        // A new player for each created view; onDetach releases it, after which it cannot be
        // reused.
        mp = new MediaPlayer();
        mp.setLooping(false);
        // When a preview ends, the row icon is reset and the index and position are cleared, so
        // tapping play again reloads the file and starts from 0.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                updateStatePlayingSong(playingExportedSong, true);
            }
        });
        return rootView;
    }

    /**
     * Puts the row's icon back to play and its tag back to "PLAY", so the adapter's next click
     * sends PLAY_SONG. A negative idx skips the view work. isComplete additionally forgets the
     * selected index and saved position.
     */
    private void updateStatePlayingSong(int idx, boolean isComplete) {
        if (idx >= 0) {
            // Looks up the row by child index in the ListView; if no such child view exists, only
            // the state fields are updated.
            ViewGroup item = (ViewGroup) lvSongs.getChildAt(idx);
            if (item != null) {
                ImageView iconPlay = (ImageView) item.findViewById(R.id.play_icon);
                if (iconPlay != null) {
                    iconPlay.setImageResource(R.drawable.icon_play);
                    iconPlay.setTag("PLAY");
                }
            }
        }
        if (isComplete) {
            playingExportedSong = -1;
            currPos = -1;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pauses a running preview before releasing the player, which frees its native resources.
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.pause();
            }
            mp.release();
        }
    }

    private void loadExportedSongs() {
        if (!isLoadedSongs) {
            // Names are derived from paths in the same order, so index i in names, paths and the
            // adapter always refers to the same file.
            paths = FileUtils.getLstExportedSongs();
            if (!paths.isEmpty()) {
                names = new ArrayList<String>();
                for (String path : paths) {
                    // Keeps the text after the last separator and removes ".wav", so
                    // "/a/b/mysong.wav" becomes "mysong". Backslash is the fallback separator;
                    // with neither separator, lastIndexOf returns -1 and the whole string is kept.
                    if (path.indexOf('/') >= 0) {
                        names.add(path.substring(path.lastIndexOf('/') + 1)
                                .replace(".wav", ""));
                    } else {
                        names.add(path.substring(path.lastIndexOf('\\') + 1).replace(".wav",
                                ""));
                    }
                }
                lvSongs.setVisibility(View.VISIBLE);
                lbNoSong.setVisibility(View.GONE);
                // The adapter shows names but acts on paths for sharing, and it sends row
                // positions that the receiver checks against paths.
                lvSongs.setAdapter(new ExportedSongAdapter(getActivity(), names, paths));
            } else {
                lbNoSong.setVisibility(View.VISIBLE);
                lvSongs.setVisibility(View.GONE);
            }
            isLoadedSongs = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stretches the dialog window to full width with content height each time the dialog
        // resumes.
        getDialog().getWindow().setLayout(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Restarts the song only if the caller reported it playing and an export was started or a
        // preview played. For example, playingState true and exportState FINISHED restarts it;
        // playingState false never does.
        if (((exportState != ExportState.START) || playSong) && playingState) {
            JniWrapper.startSong();
        }
        // An exception from unregistering is printed rather than thrown, so dismissal always
        // completes.
        try {
            getContext().unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private class ExportProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receiverIntent) {
            Bundle extras = receiverIntent.getExtras();
            // Broadcasts on the shared action without extras are ignored; other sub-actions, such
            // as those sent by GeneralSettingDialog, fall through every branch.
            if (extras == null) {
                return;
            }
            String subAction = extras.getString("SUB_ACTION");
            if ("EXPORT_PROGRESS".equals(subAction)) {
                int progress = extras.getInt("EXPORT_PROGRESS");
                // Only a value of exactly 100 acts: the dialog becomes cancelable, the state moves
                // to FINISHED, the native export is stopped and the button shows the finished
                // text. Other progress values are ignored.
                if (progress == 100) {
                    setCancelable(true);
                    exportState = ExportState.FINISHED;
                    JniInterface.stop_export_song();
                    btnExport.setText(R.string.export_finished);
                }
            } else if ("PLAY_SONG".equals(subAction)) {
                if (paths != null && !paths.isEmpty()) {
                    // A missing song_pos defaults to -1 and, like any index outside paths, is
                    // ignored.
                    int songPos = extras.getInt("song_pos", -1);
                    if (songPos < 0 || songPos >= paths.size()) {
                        return;
                    }
                    int oldIdx = playingExportedSong;
                    playingExportedSong = songPos;

                    // Song playback is stopped before the preview starts, so the two do not play
                    // together.
                    JniWrapper.stopSong();
                    try {
                        // A different row reloads the player and drops the saved position. For the
                        // same row, the player resumes: row 2 paused at 5000 ms and tapped again
                        // starts, then seeks to 5000.
                        if (oldIdx != playingExportedSong) {
                            updateStatePlayingSong(oldIdx, false);
                            mp.reset();
                            mp.setDataSource(paths.get(playingExportedSong));
                            mp.prepare();
                            currPos = -1;
                        }
                        mp.start();
                        if (currPos > 0) {
                            mp.seekTo(currPos);
                        }
                        playSong = true;

                    } catch (Exception ex) {
                        LogUtils.e(ex.getMessage(), ex);
                        updateStatePlayingSong(playingExportedSong, true);
                    }
                } else {
                    playingExportedSong = -1;
                }
            } else if ("STOP_SONG".equals(subAction)) {
                // STOP_SONG is ignored when no list is loaded or no preview is selected.
                if (paths == null || paths.isEmpty()
                        || playingExportedSong < 0) {
                    return;
                }
                // Saves the position only if the player is actually running. The index is kept, so
                // the next PLAY_SONG for the same row resumes rather than reloads.
                if (mp.isPlaying()) {
                    mp.pause();
                    currPos = mp.getCurrentPosition();
                }
                updateStatePlayingSong(playingExportedSong, false);
            }
        }
    }

    /**
     * START accepts export clicks, EXPORTING lasts while the native export runs, and FINISHED
     * follows 100% progress and blocks further exports in this dialog.
     */
    enum ExportState {
        START, // start
        EXPORTING, // is exporting
        FINISHED // finished exporting
    }
}
