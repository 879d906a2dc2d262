/*
 * Hosts the vitals view for one family device as a child fragment, with a header for choosing
 * which device it shows. When the family has more than one device, a context menu lists the device
 * names. Picking one updates the label and asks the child to switch to that device's id. The shown
 * name is kept in saved state, so after recreation the label shows the same device instead of the
 * first.
 */
package com.elnotra.piper.events;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.FamilyDataSet;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.elnotra.piper.base.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class VitalsFragment extends AlarmAwareFragment implements View.OnClickListener
{
    public static final String TAG = VitalsFragment.class.getCanonicalName();

    private final static String LAST_VIEWED_NAME = "LAST_VIEWED_NAME";

    private TextView deviceIdLabel;
    private ImageButton contextMenuButton;

    /**
     * Stays null until a name is shown or restored. onCreateView then falls back to the first
     * device's name.
     */
    private String lastViewedName = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View listContainer = inflater.inflate(R.layout.fragment_vitals_holder, container, false);

        contextMenuButton = (ImageButton) listContainer.findViewById(R.id.context_menu);
        contextMenuButton.setOnClickListener(this);
        ThemeColors colors = new ThemeColors(getContext());
        colors.tintImage(contextMenuButton, colors.getColor(R.color.piper_primary));

        deviceIdLabel = (TextView) listContainer.findViewById(R.id.device_id_label);

        if(savedInstanceState != null)
        {
            lastViewedName = savedInstanceState.getString(LAST_VIEWED_NAME);
        }

        final FamilyDataSet familyDataSet = (FamilyDataSet)getPiperActivity().getDataSetAt(AppSessionManager.FAMILY_INDEX);
        // The device menu and label are shown only for families larger than one. Otherwise the
        // menu is hidden and the label is left as the layout has it.
        if(familyDataSet.getFamilySize() > 1)
        {
            Device2 firstDevice = familyDataSet.getDeviceList().copyDevices().get(0);

            contextMenuButton.setVisibility(View.VISIBLE);
            // A restored name wins over the first device. For example, a saved "Kitchen" is shown
            // even if the first device is named "Hall".
            String displayName = lastViewedName == null ? firstDevice.getName() : lastViewedName;
            setDeviceName(displayName);

            deviceIdLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            contextMenuButton.setVisibility(View.GONE);
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        // The child kept from an earlier view (the pager re-creates this view) is shown again.
        if(fragmentManager != null && fragmentManager.findFragmentByTag(com.evvovio.piper.ui.fragments.VitalsFragment.CLASS_NAME) == null)
        {
            // The tag lets the device popup find the child later to call switchVitals.
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.add(R.id.container, new com.evvovio.piper.ui.fragments.VitalsFragment(), com.evvovio.piper.ui.fragments.VitalsFragment.CLASS_NAME).commit();
        }

        return listContainer;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.context_menu:
                showDeviceMenu(view);
                break;
        }
    }

    private void showDeviceMenu(View anchor)
    {
        final FamilyDataSet familyDataSet = (FamilyDataSet)getPiperActivity().getDataSetAt(AppSessionManager.FAMILY_INDEX);
        if(familyDataSet != null && familyDataSet.getDeviceList() != null)
        {
            //show popup menu to select a device
            final ListPopupWindow popup = new ListPopupWindow(getActivity());
            popup.setModal(true);

            ArrayList<String> rows = new ArrayList<>();
            // Rows follow the order of this copy. The click handler maps the position back into a
            // fresh copy, so it relies on the device order not changing while the popup is open.
            List<Device2> list = familyDataSet.getDeviceList().copyDevices();
            for (Device2 device: list)
            {
                rows.add(device.getName());
            }

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.listrow_simple_white, rows);

            popup.setAdapter(arrayAdapter);
            popup.setAnchorView(anchor);

            int width = getResources().getDisplayMetrics().widthPixels;
            popup.setContentWidth(width / 2);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Device2 selectedDevice = familyDataSet.getDeviceList().copyDevices().get(position);
                    String selectedDeviceId = selectedDevice.getDeviceId();

                    setDeviceName(selectedDevice.getName());

                    com.evvovio.piper.ui.fragments.VitalsFragment fragment = (com.evvovio.piper.ui.fragments.VitalsFragment) getChildFragmentManager().findFragmentByTag(com.evvovio.piper.ui.fragments.VitalsFragment.CLASS_NAME);
                    // The label updates regardless, but the child switches only if it exists and
                    // this fragment is resumed.
                    if (fragment != null && isResumed())
                    {
                        fragment.switchVitals(selectedDeviceId);
                    }

                    popup.dismiss();
                }
            });

            popup.show();
        }
    }

    /**
     * Keeps the label and the name kept for saved state in step.
     */
    private void setDeviceName(String name)
    {
        lastViewedName = name;
        deviceIdLabel.setText(name);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // onCreateView reads this back to restore the label after recreation.
        outState.putString(LAST_VIEWED_NAME, lastViewedName);
    }
}
