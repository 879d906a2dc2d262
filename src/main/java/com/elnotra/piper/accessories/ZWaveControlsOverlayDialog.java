/*
 * Shows the Z-Wave accessory list as an overlay dialog. onCreate applies the
 * Theme_Piper_VideoOverlayDialog style, and onCreateView inflates a holder layout and places a
 * ZWaveAccessoriesFragment in it as a child fragment.
 */
package com.elnotra.piper.accessories;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.fragments.AlarmAwareDialogFragment;

public class ZWaveControlsOverlayDialog extends AlarmAwareDialogFragment {
    public static final String TAG = ZWaveControlsOverlayDialog.class.getCanonicalName();


    /*
    CONSTRUCTOR
    **************************************************************************************************
     */
    public static ZWaveControlsOverlayDialog newInstance() {
        return new ZWaveControlsOverlayDialog();
    }

    /*
    CALLBACKS
    **************************************************************************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is called in onCreate.
        setStyle(STYLE_NORMAL, R.style.Theme_Piper_VideoOverlayDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_zwave_controls_overlay, container, false);

        // Tapping outside the overlay cancels it.
        getDialog().setCanceledOnTouchOutside(true);

        // Added only when the holder does not already contain a restored list. The list is added
        // without the empty footer.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_holder) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.fragment_holder, ZWaveAccessoriesFragment.newInstance(false)).commit();
        }

        return view;
    }
}
