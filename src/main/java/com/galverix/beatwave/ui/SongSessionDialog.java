/*
 * A dialog fragment that lets the user browse the song list and start a new song, or save, load,
 * randomize, delete or share songs. onCreateView builds two parallel lists from
 * FileUtils.getLstSongs: full paths and bare display names, both indexed by currSong. Swipes on
 * the disc icon and the arrow buttons move that index, and toogleShareBtn keeps the share icon in
 * step with it. Each action calls the native wrappers and then broadcasts a
 * "com.galverix.beatwave.EVENT" intent whose SUB_ACTION tells other components what changed.
 * currSongPath arrives through the fragment arguments and decides whether Save overwrites a file
 * or asks for a name.
 */
package com.galverix.beatwave.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galverix.beatwave.R;
import com.galverix.beatwave.jni.JniInterface;
import com.galverix.beatwave.jni.JniWrapper;
import com.galverix.beatwave.utils.Commons;
import com.galverix.beatwave.utils.FileUtils;
import com.galverix.beatwave.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SongSessionDialog extends DialogFragment {

	/**
	 * Path of the song open in the engine. A null, empty or bundled-asset value means there is no
	 * writable file yet, so Save asks for a name instead of overwriting.
	 */
	private String currSongPath;

	/**
	 * Display names, parallel to lstSongPaths: the same index is the same song. Each name is the
	 * file name without its directory and without ".h2song".
	 */
	private List<String> lstSongs;
	private List<String> lstSongPaths;
	/**
	 * Index into both lists. It is kept within 0..size-1 while the lists are non-empty and is 0
	 * when they are empty.
	 */
	private int currSong;

	private Button btnNew;
	private Button btnSave;
	private Button btnLoad;
	private Button btnRandom;
	private Button btnDelete;
	private ImageView btnSongNext;
	private ImageView btnSongPrev;
	private TextView txtSongName;
	private ImageView iconDisc;
	private ImageView btnShare;

	/**
	 * Android recreates fragments through a public no-argument constructor, so one must exist
	 * alongside the one below.
	 */
	public SongSessionDialog() {
	}

	/**
	 * The path goes into the arguments bundle rather than a field so that onCreate can read it
	 * back after the fragment is recreated.
	 */
	public SongSessionDialog(String currSongPath) {
		Bundle args = new Bundle();
		args.putString("CURR_SONG_PATH", currSongPath);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currSongPath = getArguments().getString("CURR_SONG_PATH");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dlg_session, container,
				false);
		getDialog().setTitle(R.string.dlg_song_session);

		iconDisc = (ImageView) rootView.findViewById(R.id.icon_disc);
		btnShare = (ImageView) rootView.findViewById(R.id.share_icon);
		btnNew = (Button) rootView.findViewById(R.id.btn_new_song);
		btnSave = (Button) rootView.findViewById(R.id.btn_save_song);
		btnLoad = (Button) rootView.findViewById(R.id.btn_load_song);
		btnRandom = (Button) rootView.findViewById(R.id.btn_random_song);
		btnDelete = (Button) rootView.findViewById(R.id.btn_del_song);
		btnSongNext = (ImageView) rootView.findViewById(R.id.btn_song_next);
		btnSongPrev = (ImageView) rootView.findViewById(R.id.btn_song_prev);
		txtSongName = (TextView) rootView.findViewById(R.id.txt_song_name);

		ButtonClickListener listener = new ButtonClickListener();
		btnNew.setOnClickListener(listener);
		btnSave.setOnClickListener(listener);
		btnLoad.setOnClickListener(listener);
		btnRandom.setOnClickListener(listener);
		btnDelete.setOnClickListener(listener);
		btnSongNext.setOnClickListener(listener);
		btnSongPrev.setOnClickListener(listener);
		btnShare.setOnClickListener(listener);

		// Swiping right moves to the previous song and swiping left to the next, the same as the
		// arrow buttons.
		iconDisc.setOnTouchListener(new OnSwipeTouchListener(getContext()) {

			@Override
			public void onSwipeRight() {
				if (currSong >= 1) {
					currSong--;
					txtSongName.setText(lstSongs.get(currSong));
					Random rand = new Random();
					// nextInt(106) yields 0..105, so each channel falls in 150..255 and the
					// MULTIPLY tint only lightly colours the disc.
					iconDisc.setColorFilter(
							Color.rgb(rand.nextInt(106) + 150,
									rand.nextInt(106) + 150,
									rand.nextInt(106) + 150),
							PorterDuff.Mode.MULTIPLY);
					toogleShareBtn();
				}
			}

			@Override
			public void onSwipeLeft() {
				// On an empty list size()-1 is -1, so a swipe does nothing.
				if (currSong < lstSongs.size() - 1) {
					currSong++;
					txtSongName.setText(lstSongs.get(currSong));
					Random rand = new Random();
					iconDisc.setColorFilter(
							Color.rgb(rand.nextInt(106) + 150,
									rand.nextInt(106) + 150,
									rand.nextInt(106) + 150),
							PorterDuff.Mode.MULTIPLY);
					toogleShareBtn();					
				}
			}
		});

		// Names are derived from paths, e.g. ".../Beat.h2song" becomes "Beat". replace removes
		// every ".h2song" in the name, not just the suffix.
		lstSongPaths = FileUtils.getLstSongs(getContext());
		lstSongs = new ArrayList<String>();
		for (String fileName : lstSongPaths) {
			lstSongs.add(fileName.substring(fileName.lastIndexOf('/') + 1)
					.replace(".h2song", ""));
		}
		// Preselect the song whose name matches the engine's current song name, or the first song
		// if none matches.
		currSong = 0;
		if (!lstSongs.isEmpty()) {
			String playingSong = JniWrapper.getSongName();
			for (int i = 0; i < lstSongs.size(); i++) {
				if (lstSongs.get(i).equals(playingSong)) {
					currSong = i;
					break;
				}
			}
			txtSongName.setText(lstSongs.get(currSong));
		} else
			txtSongName.setText(R.string.session_nosong);
		
		toogleShareBtn();

		return rootView;
	}


	@Override
    public void onResume() {

        super.onResume();

        // Stretches the dialog window to the full screen width, with the height following its
        // content.
        getDialog().getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

    }
	
	/**
	 * Hides the share icon for bundled asset songs, which have no file on disk to send, and while
	 * the list is empty.
	 */
	private void toogleShareBtn() {
        // The bounds check keeps lstSongPaths.get from throwing when the list is empty or not yet
        // built.
        if (lstSongs != null && !lstSongs.isEmpty()
        		&& currSong >= 0 && currSong < lstSongs.size()) {
        	String songPath = lstSongPaths.get(currSong);
			// bundled demo songs cannot be shared
			if (songPath.startsWith("file://android_asset/data"))
				btnShare.setVisibility(View.GONE);
			else
				btnShare.setVisibility(View.VISIBLE);
        } else
			btnShare.setVisibility(View.GONE);
	}
	
	/**
	 * A single listener serves every button and tells them apart by comparing the clicked view
	 * with the fields.
	 */
	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (btnNew == v) {

				// Resets the engine to an empty song with the default and kick/snare drumkits.
				// Deleting the open song runs the same sequence.
				JniWrapper.stopSong();
				JniWrapper.newSong();
				JniInterface.replace_instruments(0, 16,
						FileUtils.getDefaultDrumkit());
				JniInterface.replace_instruments(19, 2,
						FileUtils.getKickSnareDrumkit());

				// Sends the same SONG_CHANGED event as Load, but with a one-element {-1} note
				// array and an empty path in place of a loaded song's notes and file.
				short[] notes = { -1 };
				Intent bintent = new Intent("com.galverix.beatwave.EVENT");
				bintent.putExtra("SUB_ACTION", "SONG_CHANGED");
				bintent.putExtra("SONG_CHANGED_NOTES", notes);
				bintent.putExtra("CURR_SONG_PATH", "");
				getContext().sendBroadcast(bintent);

				dismiss();
				Toast.makeText(getContext(), R.string.new_song_ok,
						Toast.LENGTH_LONG).show();
			} else if (btnSave == v) {
				// Without a writable file, the user is prompted for a name. If storage permission
				// is not granted, the click does nothing.
				if (currSongPath == null || currSongPath.isEmpty()
						|| currSongPath.startsWith("file://android_asset/data")) {
					if (Commons.isStoragePermissionGranted(getActivity())) {

						LayoutInflater layoutInflaterAndroid = LayoutInflater
								.from(getContext());
						View promptsView = layoutInflaterAndroid.inflate(
								R.layout.dlg_input_song, null);
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								getContext());
						alertDialogBuilder.setView(promptsView);
						final EditText txtSongName = (EditText) promptsView
								.findViewById(R.id.txtSongName);
						final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												String songName = txtSongName
														.getText().toString()
														.trim();
												
												String displayName;

												// displayName is the bare name and songName
												// the file name. Typing either "Beat" or
												// "Beat.h2song" gives "Beat" and "Beat.h2song".
												if (!songName.endsWith(".h2song")) {
													displayName = songName;
													songName += ".h2song";
												} else
													displayName = songName
															.replace(".h2song", "");

												// A duplicate name shows a toast and returns without
												// dismissing, so the prompt stays open for another
												// try.
												if (lstSongs
														.contains(displayName)) {
													Toast.makeText(
															getContext(),
															Utils.getMessage(
																	getContext()
																			.getResources()
																			.getString(
																					R.string.save_song_exists),
																	displayName),
															Toast.LENGTH_LONG)
															.show();
													return;
												} else
													songName = FileUtils.getSongPath(songName);

												// An empty typed name leaves displayName empty, so
												// both dialogs close without saving. For example, ""
												// becomes ".h2song" with an empty displayName.
												if (songName.isEmpty()
														|| songName.length() <= 7
														|| displayName.isEmpty()) {
													dialog.dismiss();
													dismiss();
												} else {
													// The song name is set before saving so that the
													// file and the toast below both carry displayName.
													JniWrapper
															.setSongName(displayName);
													JniWrapper.saveSong(songName);

													// Later saves from this dialog instance overwrite
													// the new file instead of prompting again.
													currSongPath = songName;

													Intent bintent = new Intent(
															"com.galverix.beatwave.EVENT");
													bintent.putExtra(
															"SUB_ACTION",
															"NEWSONG_SAVED");
													bintent.putExtra(
															"CURR_SONG_PATH",
															currSongPath);
													getContext()
															.sendBroadcast(
																	bintent);

													dialog.dismiss();
													dismiss();
													Toast.makeText(
															getContext(),
															Utils.getMessage(
																	getContext()
																			.getResources()
																			.getString(
																					R.string.save_song_ok),
																	JniWrapper.getSongName()),
															Toast.LENGTH_LONG)
															.show();
												}
											}
										};
						// The positive listener is null here because a builder listener would
						// always close the dialog. The real handler is attached after show.
						alertDialogBuilder
								.setCancelable(false)
								.setPositiveButton(android.R.string.ok, null)
								.setNegativeButton(android.R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});

						final AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
						// Set after show, so that only a save or an empty name closes the prompt.
						alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
								new View.OnClickListener() {
									public void onClick(View view) {
										okListener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
									}
								});
					}
				} else {
					// The song already has a file, so it is overwritten in place with no prompt.
					JniWrapper.saveSong(currSongPath);
					Toast.makeText(
							getContext(),
							Utils.getMessage(getContext().getResources()
									.getString(R.string.save_song_ok),
									JniWrapper.getSongName()),
							Toast.LENGTH_LONG).show();
					dismiss();
				}
			} else if (btnLoad == v) {
				// Asset paths are passed as they are. A disk path is used only while its file
				// still exists; otherwise nothing happens and the dialog stays open.
				if (!lstSongs.isEmpty()) {
					String songPath = null;
					if (lstSongPaths.get(currSong).startsWith(
							"file://android_asset/data"))
						songPath = lstSongPaths.get(currSong);
					else {
						File songFile = new File(lstSongPaths.get(currSong));
						if (songFile.exists())
							songPath = songFile.getAbsolutePath();
					}
					if (songPath != null) {
						// loadSong returns the song's note data, which is forwarded in the
						// broadcast together with the listed path.
						short[] notes = JniWrapper.loadSong(songPath);

						Intent bintent = new Intent("com.galverix.beatwave.EVENT");
						bintent.putExtra("SUB_ACTION", "SONG_CHANGED");
						bintent.putExtra("SONG_CHANGED_NOTES", notes);
						bintent.putExtra("CURR_SONG_PATH",
								lstSongPaths.get(currSong));
						getContext().sendBroadcast(bintent);

						dismiss();
						Toast.makeText(
								getContext(),
								Utils.getMessage(getContext().getResources()
										.getString(R.string.load_song_ok),
										JniWrapper.getSongName()),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (btnRandom == v) {
				// Random only broadcasts the request; this dialog does not change the notes
				// itself.
				Intent bintent = new Intent("com.galverix.beatwave.EVENT");
				bintent.putExtra("SUB_ACTION", "RANDOMIZE_NOTES");
				getContext().sendBroadcast(bintent);

				dismiss();
				Toast.makeText(getContext(), R.string.random_song_ok,
						Toast.LENGTH_LONG).show();
			} else if (btnDelete == v) {
				// Bundled demo songs cannot be deleted, so a toast explains this instead of a
				// confirmation.
				if (!lstSongs.isEmpty()) {
					if (lstSongPaths.get(currSong).startsWith(
							"file://android_asset/data")) {
						Toast.makeText(getContext(), R.string.session_deldemo,
								Toast.LENGTH_LONG).show();
					} else {
						AlertDialog alertDialog = new AlertDialog.Builder(
								getContext())
								.setTitle(R.string.confirm_delete)
								.setIcon(R.drawable.ic_launcher)
								.setMessage(
										Utils.getMessage(
												getContext().getResources()
														.getString(
																R.string.quest_confirm_delete),
												lstSongs.get(currSong)))
								.setNegativeButton(android.R.string.cancel,
										null)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// When the song being deleted is the open one, the
												// engine is first reset to a new song and
												// currSongPath is cleared, so a later Save asks for
												// a name.
												if (lstSongPaths.get(currSong)
														.equals(currSongPath)) {
													JniWrapper.stopSong();
													JniWrapper.newSong();
													JniInterface
															.replace_instruments(
																	0,
	                                                                16,
																	FileUtils
																			.getDefaultDrumkit());
													JniInterface
															.replace_instruments(
																	19,
																	2,
																	FileUtils
																			.getKickSnareDrumkit());

													currSongPath = "";

													short[] notes = { -1 };
													Intent bintent = new Intent(
													        "com.galverix.beatwave.EVENT");
													bintent.putExtra(
													        "SUB_ACTION",
													        "SONG_CHANGED");
													bintent.putExtra(
													        "SONG_CHANGED_NOTES",
															notes);
													bintent.putExtra(
													        "CURR_SONG_PATH",
															"");
													getContext().sendBroadcast(
															bintent);
												}
												// The toast reads lstSongs.get(currSong) before the
												// removal below, so this order must stay.
												FileUtils.deleteSong(lstSongPaths
														.get(currSong));
												Toast.makeText(
														getContext(),
														Utils.getMessage(
																getContext()
																		.getResources()
																		.getString(
																				R.string.delete_song_ok),
																lstSongs.get(currSong)),
														Toast.LENGTH_LONG)
														.show();

												// Both lists are removed at the same index to keep
												// them parallel.
												lstSongs.remove(currSong);
												lstSongPaths.remove(currSong);

												if (lstSongs.isEmpty()) {
													txtSongName
															.setText(R.string.session_nosong);
													toogleShareBtn();
												} else {
													// Deleting the last entry steps back to the new last
													// one. For example, with three songs and index 2
													// deleted, the size becomes 2 and the index 1.
													if (currSong >= lstSongs
															.size())
														currSong = lstSongs
																.size() - 1;
													txtSongName.setText(lstSongs
															.get(currSong));
													Random rand = new Random();
													iconDisc.setColorFilter(
															Color.rgb(
																	rand.nextInt(106) + 150,
																	rand.nextInt(106) + 150,
																	rand.nextInt(106) + 150),
															PorterDuff.Mode.MULTIPLY);
													toogleShareBtn();
												}
											}
										}).create();
						alertDialog.show();
					}
				}
			} else if (btnSongNext == v) {
				// Arrow buttons behave the same as swipes, with the same bounds and tint.
				if (currSong < lstSongs.size() - 1) {
					currSong++;
					txtSongName.setText(lstSongs.get(currSong));
					Random rand = new Random();
					iconDisc.setColorFilter(
							Color.rgb(rand.nextInt(106) + 150,
									rand.nextInt(106) + 150,
									rand.nextInt(106) + 150),
							PorterDuff.Mode.MULTIPLY);
					toogleShareBtn();
				}
			} else if (btnSongPrev == v) {
				if (currSong >= 1) {
					currSong--;
					txtSongName.setText(lstSongs.get(currSong));
					Random rand = new Random();
					iconDisc.setColorFilter(
							Color.rgb(rand.nextInt(106) + 150,
									rand.nextInt(106) + 150,
									rand.nextInt(106) + 150),
							PorterDuff.Mode.MULTIPLY);
					toogleShareBtn();					
				}
			} else if (btnShare == v) {

				// songUri stays null for asset songs and missing files, and then no share intent
				// is sent.
				Uri songUri = null;
            	
				// The icon is only visible, through toogleShareBtn, while a non-asset song is
				// selected.
				String songPath = lstSongPaths.get(currSong);
				if (!songPath.startsWith("file://android_asset/data")) {
					File file = new File(songPath);
					if (file.exists())
						songUri = Uri.fromFile(file);					
				}
				
				if (songUri != null) {
	            	// Sends the song file as a "text/xml" stream through the system chooser.
	            	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	                sharingIntent.setType("text/xml");
	
	                sharingIntent.putExtra(Intent.EXTRA_STREAM, songUri);
	                getActivity().startActivity(Intent.createChooser(sharingIntent, 
	                		getActivity().getResources().getString(R.string.share_song_from)));
	            }				
			}
		}
	}

	/**
	 * Turns fling gestures into onSwipeRight and onSwipeLeft calls, which the anonymous subclass
	 * on the disc icon overrides.
	 */
	private class OnSwipeTouchListener implements View.OnTouchListener {

		private final GestureDetector gestureDetector;

		private final class GestureListener extends
				GestureDetector.SimpleOnGestureListener {

			private static final int SWIPE_DISTANCE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			/**
			 * Returning true from onDown lets the detector keep receiving the gesture, so it can
			 * report the fling.
			 */
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				boolean result = false;
				float distanceX = e2.getX() - e1.getX();
				float distanceY = e2.getY() - e1.getY();
				// The move must be mostly horizontal, longer than 100 px, and faster than 100 px/s
				// horizontally. For example, a drag from x=50 to x=220 with 30 px of vertical
				// drift gives 170 > 100 and counts as a right swipe.
				if (Math.abs(distanceX) > Math.abs(distanceY)
						&& Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD
						&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (distanceX > 0)
						onSwipeRight();
					else
						onSwipeLeft();
					result = true;
				}
				return result;
			}
		}

		public OnSwipeTouchListener(Context ctx) {
			gestureDetector = new GestureDetector(ctx, new GestureListener());
		}

		public boolean onTouch(View v, MotionEvent event) {
			// The detector's result tells the view whether the event was consumed.
			return gestureDetector.onTouchEvent(event);
		}

		/**
		 * No-op defaults, so a subclass can override just the direction it needs.
		 */
		public void onSwipeRight() {
		}

		public void onSwipeLeft() {
		}
	}

}
