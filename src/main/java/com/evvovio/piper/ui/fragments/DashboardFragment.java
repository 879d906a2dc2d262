/*
 * Builds the dashboard screen and keeps it current. It holds a pager of camera stills sized to the
 * number of Pipers in the family, page dots, the outside weather, the panic control and two child
 * fragments. The family and weather data sets come from the session in onCreateView. The fragment
 * listens to both only between onResume and onPause and, on each successful refresh, redraws
 * whichever one changed. resetDashboard is called from outside with the latest device status to
 * enable or disable panic.
 */
package com.evvovio.piper.ui.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.FamilyDataSet;
import com.evvovio.piper.data.WeatherManager;
import com.evvovio.piper.model.DeviceStatus2;
import com.evvovio.piper.model.Weather;
import com.evvovio.piper.ui.adapters.SetSwipeableViewPager;
import com.evvovio.piper.ui.adapters.VideoStillPagerAdapter;
import com.evvovio.piper.util.TemperatureConverter;
import com.elnotra.piper.accessories.ZWaveAccessoriesFragment;
import com.elnotra.piper.common.ui.PagerView;
import com.elnotra.piper.dashboard.ModeSelectorFragment;
import com.elnotra.piper.dashboard.PanicLayout;
import com.elnotra.piper.dashboard.mode.StatusManager;

import java.util.Locale;

/**
 * The Dashboard tab: a pager of camera stills, one per Piper of the family, the outside weather,
 * the panic control, the accessories list, and the mode selector drawer on top.
 */
public class DashboardFragment extends AlarmAwareFragment implements DataSetListener {

    public static final String CLASS_NAME = DashboardFragment.class.getCanonicalName();

    private SetSwipeableViewPager stillsPager;
    private PagerView pagerDots;
    private VideoStillPagerAdapter stillsAdapter;
    private PanicLayout panicLayout;
    private FamilyDataSet family;
    private WeatherManager weather;
    private ImageView weatherIcon;
    private TextView weatherTemperature;

    public DashboardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // getServices is non-null here because onCreateView runs only while attached; the family
        // size fixes the initial number of still pages.
        family = (FamilyDataSet) getServices().getDataSet(AppSessionManager.FAMILY_INDEX);

        stillsPager = (SetSwipeableViewPager) view.findViewById(R.id.stills_pager);
        stillsAdapter = new VideoStillPagerAdapter(getChildFragmentManager());
        stillsAdapter.loadStills(family.getFamilySize());
        stillsPager.setAdapter(stillsAdapter);

        pagerDots = (PagerView) view.findViewById(R.id.pager_dots);
        // The dots follow the pager's page changes.
        pagerDots.setViewPager(stillsPager);
        showDots();

        weather = (WeatherManager) getServices().getDataSet(AppSessionManager.WEATHER_INDEX);
        weatherIcon = (ImageView) view.findViewById(R.id.weather_icon);
        weatherTemperature = (TextView) view.findViewById(R.id.weather_temperature);

        panicLayout = (PanicLayout) view.findViewById(R.id.panic_layout);

        FragmentManager children = getChildFragmentManager();
        // Child fragments are restored under their tags when the fragment is recreated, so each is
        // added only when no fragment with its tag exists, which avoids duplicates after a
        // rotation.
        if (children.findFragmentByTag(ZWaveAccessoriesFragment.TAG) == null) {
            children.beginTransaction()
                    .add(R.id.accessories_container, ZWaveAccessoriesFragment.newInstance(true), ZWaveAccessoriesFragment.TAG)
                    .commit();
        }
        if (children.findFragmentByTag(ModeSelectorFragment.CANONICAL_NAME) == null) {
            children.beginTransaction()
                    .add(R.id.mode_selector_container, ModeSelectorFragment.newInstance(), ModeSelectorFragment.CANONICAL_NAME)
                    .commit();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are registered only while resumed, and both views are redrawn here to pick up
        // changes made while paused.
        family.addListener(this);
        weather.addListener(this);
        reloadStills();
        showWeather();
    }

    @Override
    public void onPause() {
        super.onPause();
        family.removeListener(this);
        weather.removeListener(this);
    }

    @Override
    public void onRefreshResult(DataSet<?> dataSet, RefreshResult result) {
        // Failed refreshes leave the views as they are, and results that arrive after onPause are
        // dropped. Any data set other than the weather is taken to be the family.
        if (result != RefreshResult.FAILURE && isResumed()) {
            if (dataSet == weather) {
                showWeather();
            } else {
                reloadStills();
            }
        }
    }

    /**
     * Follows the family: one still page per Piper.
     */
    private void reloadStills() {
        int count = family.getFamilySize();
        // The adapter is rebuilt only when the count changes, so a refresh that keeps the same
        // number of Pipers leaves the pages and position untouched; otherwise the dots are resized
        // and moved to the pager's current item.
        if (count != stillsAdapter.getCount()) {
            stillsAdapter.loadStills(count);
            stillsAdapter.notifyDataSetChanged();
            pagerDots.setNumberOfPages(count);
            pagerDots.setCurrentPage(stillsPager.getCurrentItem());
            showDots();
        }
    }

    /**
     * The weather at the default Piper: its icon and the outside temperature in the user's unit.
     */
    private void showWeather() {
        Weather current = weather.getData();
        // With no weather data yet, the icon and text keep their previous state.
        if (current != null) {
            String unit = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(getString(R.string.pref_key_temp_unit), TemperatureConverter.CELSIUS_UNIT);
            weatherIcon.setImageResource(current.getIconRes());
            weatherIcon.setVisibility(View.VISIBLE);
            // The Celsius value is converted to the unit saved in preferences, Celsius by default,
            // and shown with no decimals and the unit in upper case. A NaN temperature clears the
            // text.
            weatherTemperature.setText(Double.isNaN(current.getTempC()) ? null : String.format(Locale.getDefault(), "%.0f°%s",
                    new TemperatureConverter(unit).convertToTarget(current.getTempC()), unit.toUpperCase(Locale.US)));
        }
    }

    private void showDots() {
        // INVISIBLE rather than GONE keeps the dots' space, so a single still leaves the same
        // layout as several.
        pagerDots.setVisibility(stillsAdapter.getCount() > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Brings the panic control in line with the device status and the current dashboard state:
     * panic can be raised only while the Piper reports a status and the state allows control.
     */
    public void resetDashboard(DeviceStatus2 status) {
        // panicLayout is null until onCreateView has run, so a call before that is ignored.
        if (panicLayout != null) {
            panicLayout.setPanicButtonState(status != null
                    && StatusManager.getInstance().getCurrentState().isControlEnabled());
        }
    }

    public Fragment findChildFragmentByTag(String tag) {
        // Searches only this fragment's children, such as the accessories list and mode selector
        // added in onCreateView.
        return getChildFragmentManager().findFragmentByTag(tag);
    }
}
