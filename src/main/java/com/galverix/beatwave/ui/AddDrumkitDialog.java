/*
 * Shows the kits that FileUtils lists as DrumkitModel rows through DrumkitAdapter; a tap sends
 * that kit's folder to the engine through JniInterface, reloads MatrixViewLabel from JniWrapper
 * and closes the dialog. The adapter sets each row's tag to its position, and that tag is the only
 * link from the tapped view back to a name in lstInstruments.
 */
package com.galverix.beatwave.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galverix.beatwave.R;
import com.galverix.beatwave.jni.JniInterface;
import com.galverix.beatwave.jni.JniWrapper;
import com.galverix.beatwave.utils.Constants;
import com.galverix.beatwave.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bundled add-on drumkits; tapping one puts its instruments into slots 0..15 and
 * relabels the grid.
 */
public class AddDrumkitDialog extends DialogFragment {
    /**
     * The icons are reused in turn, so the fifth kit (index 4) gets drumkit0 again.
     */
    private static final int[] ICONS = { R.drawable.drumkit0, R.drawable.drumkit1,
            R.drawable.drumkit2, R.drawable.drumkit3 };
    /**
     * Kept so the click listener can turn a row position back into a kit name, so its order must
     * match the rows built below.
     */
    private List<String> lstInstruments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dlg_lst_drumkit, container, false);
        getDialog().setTitle(R.string.dlg_add_drumkit);
        lstInstruments = FileUtils.getLstInstruments(getContext());
        List<DrumkitModel> data = new ArrayList<>();
        for (int i = 0; i < lstInstruments.size(); i++) {
            // No row is marked as selected here.
            data.add(new DrumkitModel(lstInstruments.get(i), ICONS[i % ICONS.length], false));
        }
        ListView lvDrumkits = (ListView) rootView.findViewById(R.id.lv_drumkits);
        lvDrumkits.setAdapter(new DrumkitAdapter(data, getContext(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = lstInstruments.get((Integer) view.getTag());
                // The path is the internal data folder, then the instruments folder, then the kit
                // name.
                JniInterface.replace_instruments(0, 16, Constants.INTERNAL_STORATE_DATA + "/"
                        + Constants.BEATWAVE_DATA_INSTRUMENTS + "/" + name);
                MatrixViewLabel label = (MatrixViewLabel) getActivity().findViewById(R.id.tone_matrix_label);
                // Read after the replace, so the labels show the new names.
                label.updateInstruments(JniWrapper.getLstInstruments(0));
                dismiss();
            }
        }));
        return rootView;
    }
}
