/*
 * Shared helpers for the Z-Wave accessory tests. They read node state straight from the
 * living-room Piper device and drive the UI to the dashboard, to the air conditioner remote, or to
 * the Wireless Accessories settings screen. Every read calls piper().read() again, so the
 * predicate handed to waitUntil sees the Piper's latest state. The UI helpers find views by their
 * visible text, and they wait for a list to fill instead of assuming it already has.
 */
package com.elnotra.piper.accessories;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.host.device.PiperDevice;
import com.evvovio.piper.host.device.PiperDevices;
import com.evvovio.piper.settings.ManageZWaveActivity;
import com.evvovio.piper.settings.SettingsActivity;
import com.evvovio.piper.ui.ConsoleActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Z-Wave tests: signed in as the demo user, whose living room Piper holds the seed's nodes
 * (2 sensor, 3 switch, 4 dimmer, 5 air conditioner remote).
 */
public abstract class AccessoriesTestCase extends AppTestCase {
    /**
     * Device id under which PiperDevices holds the Piper; every node read goes through it.
     */
    protected static final String LIVING_ROOM = "d1living01";

    protected static PiperDevice piper() {
        return PiperDevices.get(LIVING_ROOM);
    }

    /** The node as the Piper holds it now, or null. */
    protected static JSONObject node(int zwaveNodeId) {
        // The first node whose zwavenodeid equals the id wins. For example, node(3) is the Hall
        // Light switch that the dashboard test turns on.
        JSONArray nodes = piper().read().optJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.optJSONObject(i).optInt("zwavenodeid") == zwaveNodeId) {
                return nodes.optJSONObject(i);
            }
        }
        return null;
    }

    /** A set point of the air conditioner (31 heat, 32 cool, 33 fan) as the Piper holds it. */
    protected static double point(String pointId) {
        // Follows node 5 through properties, extra_points and then the point id, down to
        // point_value. For example, point("32") is the value the set point test waits to see
        // become 25.
        return node(5).optJSONObject("properties").optJSONObject("extra_points").optJSONObject(pointId).optDouble("point_value");
    }

    /** Signs in and waits for the dashboard's accessories list to show this text. */
    protected void openAccessories(String text) {
        ConsoleActivity console = signIn(DEMO_EMAIL, PASSWORD);
        // Only the accessories container is searched for the list, not the whole console.
        waitForRow(console.findViewById(R.id.accessories_container), text);
    }

    /** Waits for a row of the screen's list to show this text, scrolling the list row by row. */
    protected void waitForRow(View screen, String text) {
        waitUntil(text, () -> {
            // The rows below the list's fold are made as the list reaches them.
            RecyclerView list = (RecyclerView) screen.findViewById(android.R.id.list);
            // Stops as soon as the text is found, when the screen has no list, or after one pass
            // over every adapter position. The 50 ms idle gives the row at position i time to be
            // bound. For example, with the text at position 4, the list is scrolled to positions 0
            // through 4 and then the search stops.
            for (int i = 0; phone.find(text) == null && list != null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                phone.idle(50);
            }
            return phone.find(text) != null;
        });
    }

    /**
     * After a change the node list is empty until the Piper's next status (polled every 30 s)
     * brings the nodes back: waits for that, then for a row with this text.
     */
    protected void waitForNextStatusRow(String text) {
        // Skipping one full poll period makes the next status arrive. The top window's decor view
        // is searched because the caller may be on any screen.
        phone.skip(30000);
        waitForRow(phone.top().getWindow().getDecorView(), text);
    }

    /** The list row that shows this text. */
    protected View row(String text) {
        View view = phone.find(text);
        // Climbs the parents until the parent is the RecyclerView, so the result is the row's item
        // view. A search inside that view then finds only that row's buttons.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** From the dashboard, the air conditioner's remote. */
    protected ACRCRemoteActivity openRemote() {
        openAccessories("Air Conditioner");
        // The remote button is looked up inside the Air Conditioner row, not on the whole screen.
        row("Air Conditioner").findViewById(R.id.remote).performClick();
        return waitFor(ACRCRemoteActivity.class);
    }

    /** Console drawer, Settings, Wireless Accessories, once the list shows this text. */
    protected ManageZWaveActivity openManageAccessories(String text) {
        ConsoleActivity console = signIn(DEMO_EMAIL, PASSWORD);
        DrawerLayout drawer = (DrawerLayout) console.findViewById(R.id.drawer_layout);
        // The Settings entry sits in the drawer, so the test waits for the drawer to be fully open
        // before clicking it.
        drawer.openDrawer(GravityCompat.START);
        waitUntil("the drawer", () -> drawer.isDrawerOpen(GravityCompat.START));
        clickText(R.string.app_settings_label);
        waitFor(SettingsActivity.class);
        clickText(R.string.settings_wireless_accessories_title);
        ManageZWaveActivity manage = waitFor(ManageZWaveActivity.class);
        // The list is searched from the activity's decor view, because this screen has no
        // accessories container.
        waitForRow(manage.getWindow().getDecorView(), text);
        return manage;
    }
}
