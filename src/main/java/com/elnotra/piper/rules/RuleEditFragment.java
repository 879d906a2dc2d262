/*
 * Edits one rule. It looks up the rule id from its arguments, works on a copy, picks one of four
 * layouts by mode and rule type, and writes every toggle change straight into that copy, which
 * RuleDetailsActivity reads through getRule when saving. Notify-mode rules bind only notify-me,
 * push and email; other modes also bind siren, video, phone, text, trusted circle and per-device
 * action rows. ThresholdSensor rules also get a temperature range bar shown in the user's
 * preferred unit. While resumed, the fragment listens to the settings data set to show or hide the
 * muted-siren indicator.
 */
package com.elnotra.piper.rules;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperConstants;
import com.evvovio.piper.R;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.ModesDataSet;
import com.evvovio.piper.data.SettingsDataSet;
import com.evvovio.piper.data.TrustedCircleManager;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.DeviceInfo;
import com.evvovio.piper.model.DeviceSettings;
import com.evvovio.piper.model.Rule;
import com.evvovio.piper.model.ThresholdSensor;
import com.evvovio.piper.model.UserProfile;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.ui.widgets.RangeSeekBar;
import com.evvovio.piper.util.ResourceStringProvider;
import com.evvovio.piper.util.TemperatureConverter;
import com.evvovio.piper.util.Toaster;
import com.elnotra.piper.features.FeatureSettings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEditFragment extends AlarmAwareFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DataSetListener,
        RangeSeekBar.OnRangeSeekBarChangeListener<Integer> {

    public static final String FRAGMENT_TAG = RuleEditFragment.class.getCanonicalName();

    private static final Logger LOG = LoggerFactory.getLogger(RuleEditFragment.class);
    /**
     * Key shared by the fragment arguments and RuleDetailsActivity's intent extra for the rule id.
     */
    public static final String RULE_ID = "RULE_ID";
    private ZWaveNodeManager deviceData;
    /**
     * Working copy of the rule that the toggles and the range bar change; it stays null when the
     * rule can't be loaded or copied.
     */
    private Rule rule;
    private CompoundButton recordVideoToggle;
    private CompoundButton notifyMeToggle;
    private CompoundButton notifyTrustedCircleToggle;
    private CompoundButton soundSirenToggle;
    private ImageButton mutedSirenButton;
    private View notifyOptionsContainer;
    private CompoundButton notifyByPushToggle;
    private CompoundButton notifyByEmailToggle;
    private CompoundButton notifyByPhoneToggle;
    private CompoundButton notifyByTextToggle;

    private ModesDataSet rulesDataManager;
    private SettingsDataSet stateManager;
    private TrustedCircleManager contactsManager;

    /**
     * Rows built for rule.actions, kept so populateActions can remove the previous rows before
     * building new ones.
     */
    private List<View> actionViews;

    /**
     * Range limits from resources, in the same unit as the rule's stored thresholds; they are
     * converted to tempUnit for display.
     */
    private int minTemperature, maxTemperature;
    private ViewGroup temperatureThresholdsContainer;
    private TextView highThresholdText;
    private TextView lowThresholdText;
    private RangeSeekBar<Integer> temperatureRangeSeekBar;
    /**
     * Display unit read from shared preferences, defaulting to "c", and passed to
     * TemperatureConverter for both directions of conversion.
     */
    private String tempUnit;

    /**
     * The rule id goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static Fragment newInstance(int ruleId) {
        Fragment fragment = new RuleEditFragment();
        Bundle args = new Bundle();
        args.putInt(RULE_ID, ruleId);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Public no-argument constructor that the framework uses when it recreates the fragment; state
     * comes from the arguments.
     */
    public RuleEditFragment() {  }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Data sets are fetched from the host activity on every view creation.
        deviceData = (ZWaveNodeManager) getPiperActivity().getDataSetAt(AppSessionManager.ZWAVE_NODES_INDEX);
        rulesDataManager = (ModesDataSet) getPiperActivity().getDataSetAt(AppSessionManager.RULES_INDEX);
        stateManager = (SettingsDataSet) getPiperActivity().getDataSetAt(AppSessionManager.SETTINGS_INDEX);
        contactsManager = (TrustedCircleManager) getPiperActivity().getDataSetAt(AppSessionManager.TRUSTED_CIRCLE_INDEX);

        int ruleId = getArguments().getInt(RULE_ID);
        Rule origRule = rulesDataManager.findRule(ruleId);

        View rootView = null;

        // With no rule to edit, a null view is returned and the host is closed at once. When the
        // host is RuleDetailsActivity, no request is pending yet, so its finish() goes through.
        if (origRule == null) {
            LOG.error("RulesDataManager returned null for ruleId = {}", ruleId);
            new Toaster(getActivity()).showToast(R.string.dashboard_not_connected_to_piper_title);
            getActivity().finish();
        } else {
            rule = origRule.copy();

            // copy() can return null, which is handled the same way as a missing rule.
            if (rule == null) {
                LOG.error("Error cloning rule with ruleId = {}", ruleId);
                new Toaster(getActivity()).showToast(R.string.dashboard_not_connected_to_piper_title);
                getActivity().finish();
            } else {

                // Layout by mode and type: notify mode with a ThresholdSensor gives the
                // temperature notify layout, and notify mode otherwise gives the standard notify
                // layout. A ThresholdSensor in any other mode gets the temperature layout, and
                // everything else gets the standard one.
                int layoutId = R.layout.fragment_rule_standard;
                if (rule.mode == PiperConstants.Modes.notify) {
                    layoutId = rule instanceof ThresholdSensor ? R.layout.fragment_rule_temperature_notify : R.layout.fragment_rule_standard_notify;
                } else if (rule instanceof ThresholdSensor) {
                    layoutId = R.layout.fragment_rule_temperature;
                }

                rootView = inflater.inflate(layoutId, container, false);

                // Some of these views may be absent from the chosen layout; the siren, video and
                // muted-siren views are null-checked before use.
                recordVideoToggle = (CompoundButton) rootView.findViewById(R.id.record_video);

                notifyMeToggle = (CompoundButton) rootView.findViewById(R.id.notify_me);
                notifyOptionsContainer = rootView.findViewById(R.id.notify_options_container);
                notifyByPushToggle = (CompoundButton) rootView.findViewById(R.id.notify_by_push);
                notifyByEmailToggle = (CompoundButton) rootView.findViewById(R.id.notify_by_email);
                notifyByTextToggle = (CompoundButton) rootView.findViewById(R.id.notify_by_text);
                notifyByPhoneToggle = (CompoundButton) rootView.findViewById(R.id.notify_by_phone);

                notifyTrustedCircleToggle = (CompoundButton) rootView.findViewById(R.id.notify_trusted_circle);
                soundSirenToggle = (CompoundButton) rootView.findViewById(R.id.sound_siren);
                mutedSirenButton = (ImageButton) rootView.findViewById(R.id.muted_siren);

                // Initial visibility comes from the current device settings; onRefreshResult
                // updates it later.
                if (mutedSirenButton != null) {
                    updateMutedSirenVisibility();
                    mutedSirenButton.setOnClickListener(this);
                }

                // This list must exist before setupRuleViews, since populateActions iterates it.
                actionViews = new ArrayList<>();

                // Makes the whole row toggle its switch. Rows or switches missing from the layout
                // are skipped.
                bindRow(rootView, R.id.record_video_row, recordVideoToggle);
                bindRow(rootView, R.id.notify_me_row, notifyMeToggle);
                bindRow(rootView, R.id.notify_by_push_row, notifyByPushToggle);
                bindRow(rootView, R.id.notify_by_email_row, notifyByEmailToggle);
                bindRow(rootView, R.id.notify_by_text_row, notifyByTextToggle);
                bindRow(rootView, R.id.notify_by_phone_row, notifyByPhoneToggle);
                bindRow(rootView, R.id.notify_trusted_circle_row, notifyTrustedCircleToggle);
                bindRow(rootView, R.id.sound_siren_row, soundSirenToggle);

                setupRuleViews(rootView);
            }
        }

        return rootView;
    }

    public Rule getRule() { return rule; }

    private void bindRow(final View rootView, int id, final CompoundButton button) {
        View row = rootView.findViewById(id);
        bindRowClick(row, button);
    }

    private void bindRowClick(View row, final CompoundButton button) {
        if (row != null && button != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // performClick toggles the switch and fires its checked listener, just as
                    // tapping the switch itself would.
                    button.performClick();
                }
            });
        }
    }

    private void setupRuleViews(final View rootView) {

        if (rule instanceof ThresholdSensor) {
            setupTemperatureRange(rootView, (ThresholdSensor) rule);
        }

        // Notify-me is derived, not stored: it is on when any of the four channels is on. Example:
        // a rule with only smsEnabled set shows notify-me checked.
        notifyMeToggle.setChecked(rule.emailEnabled || rule.phoneEnabled || rule.pushEnabled || rule.smsEnabled);
        // This runs before the listeners are attached, so toggles changed here don't write back
        // into the rule. With notify-me on it checks push, and the next line resets push to the
        // rule's own value.
        setNotifyOptionsVisible(notifyMeToggle.isChecked());
        notifyByPushToggle.setChecked(rule.pushEnabled);
        notifyByEmailToggle.setChecked(rule.emailEnabled);
        notifyMeToggle.setOnCheckedChangeListener(this);
        notifyByPushToggle.setOnCheckedChangeListener(this);
        notifyByEmailToggle.setOnCheckedChangeListener(this);
        // Siren, video, phone, text, trusted-circle and action rows are bound only outside notify
        // mode.
        if (rule.mode != PiperConstants.Modes.notify) {
            if (soundSirenToggle != null) {
                soundSirenToggle.setChecked(rule.sirenEnabled);
                soundSirenToggle.setOnCheckedChangeListener(this);
            }
            if (recordVideoToggle != null) {
                recordVideoToggle.setChecked(rule.recordVideoEnabled);
                recordVideoToggle.setOnCheckedChangeListener(this);
            }
            notifyByPhoneToggle.setChecked(rule.phoneEnabled);
            notifyByPhoneToggle.setOnCheckedChangeListener(this);
            notifyByTextToggle.setChecked(rule.smsEnabled);
            notifyByTextToggle.setOnCheckedChangeListener(this);
            notifyTrustedCircleToggle.setChecked(rule.trustedCircleEnabled);
            notifyTrustedCircleToggle.setOnCheckedChangeListener(this);
            // Action rows are added into the container inside the inflated layout.
            populateActions((ViewGroup) rootView.findViewById(R.id.container));

            // Feature flags can hide the phone and text rows even though their toggles are already
            // bound.
            FeatureSettings features = getServices().getSettingsStore();
            if (!features.isNotifyPhone()) {
                rootView.findViewById(R.id.notify_by_phone_row).setVisibility(View.GONE);
            }
            if (!features.isNotifyText()) {
                rootView.findViewById(R.id.notify_by_text_row).setVisibility(View.GONE);
            }
        } else {
            // In notify mode the phone and text rows are hidden and their toggles get no listener.
            rootView.findViewById(R.id.notify_by_text_row).setVisibility(View.GONE);
            rootView.findViewById(R.id.notify_by_phone_row).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds one row per rule action and adds the rows in the node order of the device data.
     */
    private void populateActions(ViewGroup container) {

        // Removes rows from an earlier call so that no row is added twice.
        for (View actionView : actionViews) {
            container.removeView(actionView);
        }

        actionViews.clear();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        ResourceStringProvider resourceStringProvider = new ResourceStringProvider(getResources());

        for (DeviceInfo action : rule.actions) {
            View actionView = inflater.inflate(R.layout.inc_rule_action_zwave_switch_on, container, false);
            TextView textView = (TextView) actionView.findViewById(R.id.switch_text);

            String name = getString(R.string.rules_turn_x_on_label, action.getDisplayName(resourceStringProvider));
            textView.setText(name);

            CompoundButton toggle = (CompoundButton) actionView.findViewById(R.id.turn_switch_on);
            // The tag carries the action, so onCheckedChanged can enable or disable it directly on
            // the rule's action object.
            toggle.setTag(action);
            toggle.setChecked(action.isEnabled());
            toggle.setOnCheckedChangeListener(this);
            bindRowClick(actionView, toggle);
            actionViews.add(actionView);
        }

        // Rows are placed by walking the node id order and adding the first row whose action has
        // that node id. Example: order [5, 2] with actions for nodes 2 and 5 puts the node 5 row
        // first. An action whose node id isn't in the list, or that shares a node id with an
        // earlier action, gets no visible row.
        List<Integer> nodeIds = deviceData.getNodes().getOrder();

        // Add the action rows in the order of the node id list
        for (int i = 0; i < nodeIds.size(); ++i) {
            int zwaveNodeId = nodeIds.get(i);
            for (View actionView : actionViews) {
                CompoundButton toggle = (CompoundButton) actionView.findViewById(R.id.turn_switch_on);
                DeviceInfo action = (DeviceInfo) toggle.getTag();
                if (action.getZwaveNodeId() == zwaveNodeId) {
                    container.addView(actionView);
                    break;
                }
            }
        }
    }

    /**
     * Builds the range bar from the resource limits and the rule's thresholds, all converted to
     * tempUnit and rounded to whole numbers, then adds it to the thresholds container.
     */
    private void setupTemperatureRange(View rootView, ThresholdSensor rule) {
        minTemperature = getResources().getInteger(R.integer.limit_min_temperature_range);
        maxTemperature = getResources().getInteger(R.integer.limit_max_temperature_range);

        tempUnit = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_key_temp_unit), "c");

        // Main container for the widgets
        temperatureThresholdsContainer = (ViewGroup) rootView.findViewById(R.id.temperature_thresholds_container);

        // Labels
        highThresholdText = (TextView) rootView.findViewById(R.id.temperature_high_threshold_text);
        lowThresholdText = (TextView) rootView.findViewById(R.id.temperature_low_threshold_text);

        // Create range seek bar
        TemperatureConverter converter = new TemperatureConverter(tempUnit);

        // Math.round rounds half up, so a converted 22.5 becomes 23 and 22.4 becomes 22.
        int temperatureMinThreshold = (int) Math.round(converter.convertToTarget(minTemperature));
        int temperatureMaxThreshold = (int) Math.round(converter.convertToTarget(maxTemperature));
        temperatureRangeSeekBar = new RangeSeekBar<>(temperatureMinThreshold, temperatureMaxThreshold, getActivity());
        temperatureRangeSeekBar.setNotifyWhileDragging(true);
        // The selected values come from the rule's high and low thresholds, converted and rounded
        // like the bounds.
        temperatureRangeSeekBar.setSelectedMaxValue((int) Math.round(converter.convertToTarget(rule.highThreshold)));
        temperatureRangeSeekBar.setSelectedMinValue((int) Math.round(converter.convertToTarget(rule.lowThreshold)));

        temperatureRangeSeekBar.setOnRangeSeekBarChangeListener(this);

        updateTemperatureLabels();

        temperatureThresholdsContainer.addView(temperatureRangeSeekBar);
    }

    @Override
    public void onRangeChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        // Converts the bar's whole-number display values back into the rule's stored unit. Once
        // the bar moves, both thresholds are replaced by these converted values, even the one the
        // user didn't touch.
        TemperatureConverter converter = new TemperatureConverter(tempUnit);

        ((ThresholdSensor) rule).highThreshold = converter.convertFromTarget(maxValue);
        ((ThresholdSensor) rule).lowThreshold = converter.convertFromTarget(minValue);

        updateTemperatureLabels();
    }

    private void updateTemperatureLabels() {
        // The labels show the bar's values in the display unit, not the rule's stored thresholds.
        highThresholdText.setText(getString(R.string.rules_temperature_format, temperatureRangeSeekBar.getSelectedMaxValue()));
        lowThresholdText.setText(getString(R.string.rules_temperature_format, temperatureRangeSeekBar.getSelectedMinValue()));

    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so this fragment is a listener only while it is
        // resumed.
        stateManager.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        stateManager.addListener(this);
    }

    private boolean hasPhoneNumber() {
        UserProfile profile = getServices().loadUser();
        // The number needs more than three characters: "123" fails and "1234" passes. A missing
        // profile or a missing number also fails.
        return profile != null && profile.getPhoneNumber() != null && profile.getPhoneNumber().length() > 3;
    }

    private void showNoPhoneNumberDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.rules_no_phone_number_message)
                .setPositiveButton(R.string.app_ok_action, null)
                .show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatches on which button changed. Action switches from populateActions fall through to
        // the tag check at the end.
        if (buttonView == recordVideoToggle) {
            rule.recordVideoEnabled = isChecked;
        } else if (buttonView == notifyMeToggle) {
            // Notify-me has no rule field of its own. Turning it off unchecks the channel toggles,
            // whose listeners then clear the matching rule flags; turning it on checks push.
            setNotifyOptionsVisible(isChecked);
        } else if (buttonView == notifyTrustedCircleToggle) {
            if (isChecked) {
                // Warns when there are no contacts, but only if the host can show a dialog; the
                // toggle is accepted either way.
                if (contactsManager.getContactRegistry().getContacts().isEmpty() && !getActivity().isFinishing()
                        && getPiperActivity() != null && getPiperActivity().isActivityResumed()) {
                    // The dialog id is the title id, which RuleDetailsActivity's button handler
                    // ignores.
                    MessageDialogFragment.newInstanceWithIds(
                            R.string.rules_no_contacts_title, R.string.rules_no_contacts_title,
                            R.string.rules_no_contacts_message, R.string.app_ok_action, 0
                    ).show(getFragmentManager(), getString(R.string.rules_no_contacts_title));
                }
            }
            rule.trustedCircleEnabled = isChecked;
        } else if (buttonView == soundSirenToggle) {
            rule.sirenEnabled = isChecked;
        } else if (buttonView == notifyByPushToggle) {
            rule.pushEnabled = isChecked;
        } else if (buttonView == notifyByEmailToggle) {
            rule.emailEnabled = isChecked;
        } else if (buttonView == notifyByPhoneToggle) {
            // Without a phone number the switch is turned back off. That setChecked(false) calls
            // this method again with false, which takes the else branch and stores false.
            if (isChecked && !hasPhoneNumber()) {
                showNoPhoneNumberDialog();
                buttonView.setChecked(false);
            } else {
                rule.phoneEnabled = isChecked;
            }
        } else if (buttonView == notifyByTextToggle) {
            if (isChecked && !hasPhoneNumber()) {
                showNoPhoneNumberDialog();
                buttonView.setChecked(false);
            } else {
                rule.smsEnabled = isChecked;
            }
        } else if (buttonView.getTag() != null && (buttonView.getTag() instanceof DeviceInfo)) {
            DeviceInfo action = (DeviceInfo) buttonView.getTag();
            action.setEnabled(isChecked);
        }
    }

    /**
     * Showing the channel options checks push by default. Hiding them unchecks every channel
     * toggle, which clears the matching rule flags wherever a listener is attached.
     */
    private void setNotifyOptionsVisible(boolean visible) {
        if (visible) {
            notifyOptionsContainer.setVisibility(View.VISIBLE);
            notifyByPushToggle.setChecked(true);
        } else {
            notifyOptionsContainer.setVisibility(View.GONE);
            notifyByEmailToggle.setChecked(false);
            notifyByPushToggle.setChecked(false);
            if (notifyByPhoneToggle != null) {
                notifyByPhoneToggle.setChecked(false);
                notifyByTextToggle.setChecked(false);
            }
        }
    }

    @Override
    public void onRefreshResult(DataSet<?> dataSet, RefreshResult result) {
        // Only successful refreshes of the settings data set update the muted-siren indicator; a
        // failed refresh leaves it as it was.
        if (dataSet == stateManager && result != RefreshResult.FAILURE) {
            updateMutedSirenVisibility();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the muted-siren button is registered with this listener.
        switch (view.getId()) {
            case R.id.muted_siren:
                showMutedSirenDialog();
                break;
        }
    }

    /**
     * The dialog id is the title id, so RuleDetailsActivity takes no action on its buttons.
     */
    private void showMutedSirenDialog() {
        MessageDialogFragment.newInstanceWithIds(
                R.string.rules_siren_muted_title, R.string.rules_siren_muted_title, R.string.rules_siren_muted_message,
                R.string.app_ok_action, 0)
                .show(getFragmentManager(), getString(R.string.rules_siren_muted_title));
    }

    private void updateMutedSirenVisibility() {
        if (mutedSirenButton != null) {
            DeviceSettings settings = stateManager.getData();

            // The indicator stays hidden while device settings haven't loaded or siren lockout is
            // off.
            if (settings != null && settings.isSirenLockout()) {
                mutedSirenButton.setVisibility(View.VISIBLE);
            } else {
                mutedSirenButton.setVisibility(View.GONE);
            }
        }
    }
}
