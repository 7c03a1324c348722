/*
 * Adapts the exported-song lists for a ListView: each row shows the entry in names and acts on the
 * entry in paths at the same position. The share button sends the file through a chooser. The play
 * button only broadcasts PLAY_SONG (with song_pos) or STOP_SONG on the app event action and flips
 * its own icon and tag; ExportSongDialog's receiver does the actual playback.
 */
package com.galverix.beatwave.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galverix.beatwave.R;

import java.io.File;
import java.util.List;

public class ExportedSongAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final List<String> names;
    private final List<String> paths;

    public ExportedSongAdapter(Activity context, List<String> names, List<String> paths) {
        // The base adapter is given paths, so the row count equals paths.size(); names must have
        // an entry at every such position.
        super(context, R.layout.item_exported_song, paths);
        this.context = context;
        this.names = names;
        this.paths = paths;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call and the recycled view is ignored. The play icon
        // therefore starts with a null tag, which counts as "PLAY".
        View rowView = inflater.inflate(R.layout.item_exported_song, null, true);
        TextView txtSongName = (TextView) rowView.findViewById(R.id.song_name);
        ImageView btnShare = (ImageView) rowView.findViewById(R.id.share_icon);
        ImageView btnPlay = (ImageView) rowView.findViewById(R.id.play_icon);

        txtSongName.setText(names.get(position));

        btnShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                File song = new File(paths.get(position));
                // Sharing is skipped silently if the file was deleted; otherwise a file Uri is
                // sent with type audio/wav through a chooser.
                if (song.exists()) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    Uri songUri = Uri.fromFile(song);

                    sharingIntent.setType("audio/wav");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, songUri);

                    context.startActivity(Intent.createChooser(sharingIntent,
                            context.getResources().getString(R.string.share_song_from)));
                }
            }
        });
        btnPlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null or "PLAY" tag starts the preview and switches the icon to pause with tag
                // "STOP"; any other tag sends STOP_SONG and switches back.
                if (v.getTag() == null || "PLAY".equals(v.getTag())) {
                    Intent bintent = new Intent("com.galverix.beatwave.EVENT");
                    bintent.putExtra("SUB_ACTION", "PLAY_SONG");
                    bintent.putExtra("song_pos", position);
                    context.sendBroadcast(bintent);
                    v.setTag("STOP");
                    ((ImageView) v).setImageResource(R.drawable.icon_pause);
                } else {
                    Intent bintent = new Intent("com.galverix.beatwave.EVENT");
                    bintent.putExtra("SUB_ACTION", "STOP_SONG");
                    context.sendBroadcast(bintent);
                    v.setTag("PLAY");
                    ((ImageView) v).setImageResource(R.drawable.icon_play);
                }

            }
        });
        return rowView;
    }

}
