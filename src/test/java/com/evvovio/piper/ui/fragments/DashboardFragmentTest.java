/*
 * Checks that the dashboard's weather panel shows the outside temperature in the user's unit and
 * the matching icon. The temperature text is polled because it fills in after the dashboard opens.
 */
package com.evvovio.piper.ui.fragments;

import android.widget.ImageView;
import android.widget.TextView;

import com.elnotra.piper.dashboard.DashboardTestCase;
import com.evvovio.piper.R;

import org.junit.Test;

import static org.junit.Assert.assertSame;

public class DashboardFragmentTest extends DashboardTestCase {

    @Test
    public void theOutsideWeatherShowsInTheUsersUnit() {
        openDashboard();
        TextView temperature = (TextView) view(R.id.weather_temperature);
        waitUntil("the weather", () -> "58°F".equals(temperature.getText().toString()));

        ImageView icon = (ImageView) view(R.id.weather_icon);
        // Each getDrawable call returns a new object, so comparing constant states checks that
        // both come from the same resource.
        assertSame(app().getDrawable(R.drawable.dashboard_partly_cloudy_day_icon).getConstantState(), icon.getDrawable().getConstantState());
    }
}
