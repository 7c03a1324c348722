/*
 * Shows the drumkit list with the current kit marked; when the user taps a different kit, the
 * dialog closes and broadcasts DRUMKIT_CHANGED with that position, which BeatwaveActivity's
 * receiver applies. The list and the current name travel in the fragment arguments and are read
 * back in onCreate, so they also exist when the framework recreates the dialog.
 */
package com.galverix.beatwave.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galverix.beatwave.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DrumkitsDialog extends DialogFragment {
    List<String> lstInstruments;
    String selectedDrumkit;

    /**
     * The framework uses the no-argument constructor when it recreates the fragment; its state
     * then comes from the arguments.
     */
    public DrumkitsDialog() {
    }

    public DrumkitsDialog(List<String> lstInstruments, String selectedDrumkit) {
        Bundle args = new Bundle();
        // Copied into an ArrayList because the Bundle stores string lists in that type.
        args.putStringArrayList("DRUMKITS", new ArrayList<>(lstInstruments));
        args.putString("SELECTED_DRUMKIT", selectedDrumkit);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lstInstruments = getArguments().getStringArrayList("DRUMKITS");
        selectedDrumkit = getArguments().getString("SELECTED_DRUMKIT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dlg_lst_drumkit, container, false);
        getDialog().setTitle(R.string.dlg_drumkits);
        ListView lvDrumkits = (ListView) rootView.findViewById(R.id.lv_drumkits);
        ArrayList<DrumkitModel> data = new ArrayList<>();
        Random rand = new Random();
        for (String name : lstInstruments) {
            // Each row gets one of four drawables at random every time the view is built, so the
            // icons can differ between openings.
            int iconId = rand.nextInt(4);
            if(iconId==0){
                iconId = R.drawable.drumkit0;
            }else if(iconId==1){
                iconId = R.drawable.drumkit1;
            }else if(iconId==2){
                iconId = R.drawable.drumkit2;
            } else if (iconId == 3){
                iconId = R.drawable.drumkit3;
            }
            // Only the entry whose name equals the current kit is marked selected.
            if(name.equals(selectedDrumkit)){
                data.add(new DrumkitModel(name, iconId, true));
            }else {
                data.add(new DrumkitModel(name, iconId, false));
            }
        }
        DrumkitClickListerner listener = new DrumkitClickListerner();
        DrumkitAdapter adapter = new DrumkitAdapter(data, getContext(), listener);
        lvDrumkits.setAdapter(adapter);
        lvDrumkits.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvDrumkits.setItemChecked(3, true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Widens the dialog to the full screen width once its window exists.
        getDialog().getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private class DrumkitClickListerner implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The row position is read from the clicked view's tag.
            int position = (Integer) view.getTag();
            // Tapping the kit that is already selected does nothing and leaves the dialog open.
            if(!selectedDrumkit.equals(lstInstruments.get(position))){
                dismiss();
                Intent bintent = new Intent("com.galverix.beatwave.EVENT");
                bintent.putExtra("SUB_ACTION", "DRUMKIT_CHANGED");
                bintent.putExtra("DRUMKIT", position);
                getContext().sendBroadcast(bintent);
            }
        }
    }
}
