/*
 * Picks a label and an icon for a rule from the rule's runtime type. Motion, threshold-sensor and
 * loud-sound rules get fixed string and drawable resources. Other rules with a nonzero Z-Wave node
 * id share one ValueRuleDisplay, which builds the text from the rule's name or node id.
 * getDescription and getIcon each choose the display again. getIcon also tints the drawable from
 * the rule's active flag.
 */
package com.elnotra.piper.rules;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.LoudSoundRule;
import com.evvovio.piper.model.MotionRule;
import com.evvovio.piper.model.Rule;
import com.evvovio.piper.model.ThresholdSensor;
import com.evvovio.piper.ui.adapters.NodeResourceProvider;
import com.evvovio.piper.ui.adapters.TypedResourceProvider;
import com.elnotra.piper.base.ThemeColors;

public class RuleDisplayHelper {
    static final RuleDisplay MOTION_DISPLAY =
            new ResourceRuleDisplay(R.string.rules_if_piper_detects_motion, R.drawable.rules_motion_icon);

    static final RuleDisplay TEMPERATURE_DISPLAY =
            new ResourceRuleDisplay(R.string.rules_if_temperature_changes_label, R.drawable.rules_temperature_icon);

    static final RuleDisplay LOUD_SOUND_DISPLAY =
            new ResourceRuleDisplay(R.string.rules_if_loud_sound_detected_label, R.drawable.rules_loud_sound_icon);

    /**
     * Created once when the class loads, so every helper instance shares the same default
     * provider.
     */
    static final RuleDisplay GENERIC_DISPLAY = new ValueRuleDisplay(TypedResourceProvider.createDefault());

    private Context context;
    /**
     * Supplies the colour used by tintIcon, chosen from whether the rule is active.
     */
    private ThemeColors iconHelper;

    public RuleDisplayHelper(Context context) {
        this.context = context;
        iconHelper = new ThemeColors(context);
    }

    /**
     * Order matters: the three type checks run first, and a matching rule gets its fixed display
     * even if its node id is 0.
     */
    private RuleDisplay pickDisplay(Rule rule) {
        RuleDisplay result;

        if (rule instanceof MotionRule) {
            result = MOTION_DISPLAY;
        } else if (rule instanceof ThresholdSensor) {
            result = TEMPERATURE_DISPLAY;
        } else if (rule instanceof LoudSoundRule) {
            result = LOUD_SOUND_DISPLAY;
        } else if (rule == null || rule.getZwaveNodeId() == 0) {
            result = null;
        } else {
            result = GENERIC_DISPLAY;
        }

        return result;
    }

    public String getDescription(Rule rule) {
        RuleDisplay display = pickDisplay(rule);

        return (display == null) ? null : display.label(context, rule);
    }

    public Drawable getIcon(Rule rule) {
        RuleDisplay display = pickDisplay(rule);

        // tintIcon needs a non-null rule; that holds here because a non-null display is only
        // picked for a non-null rule.
        return (display == null) ? null : tintIcon(display.icon(context, rule), rule);
    }

    /**
     * Mutates the passed drawable in place and returns that same instance.
     */
    protected Drawable tintIcon(Drawable icon, Rule rule) {
        iconHelper.tintDrawable(icon, iconHelper.controlColor(rule.isActive()));

        return icon;
    }

    interface RuleDisplay {
        Drawable icon(Context context, Rule rule);
        String label(Context context, Rule rule);
    }

    /**
     * Ignores the rule entirely; label and icon come only from the two resource ids.
     */
    private static class ResourceRuleDisplay implements RuleDisplay {
        final int stringRes;
        final int iconRes;

        ResourceRuleDisplay(int stringRes, int iconRes) {
            this.stringRes = stringRes;
            this.iconRes = iconRes;
        }

        @Override
        public Drawable icon(Context context, Rule rule) {
            return ContextCompat.getDrawable(context, iconRes);
        }

        @Override
        public String label(Context context, Rule rule) {
            return context.getString(stringRes);
        }
    }

    /**
     * Builds the icon and label per rule through the provider, so different rules can get
     * different resources.
     */
    private static class ValueRuleDisplay implements RuleDisplay {
        final NodeResourceProvider iconProvider;

        ValueRuleDisplay(NodeResourceProvider iconProvider) {
            this.iconProvider = iconProvider;
        }

        /**
         * A non-empty name wins; for a null or empty name with node id 5, the device-type
         * default-name string is formatted with 5.
         */
        private static String describeValue(Context context, Rule rule) {
            return rule.getName() != null && rule.getName().length() > 0
                    ? rule.getName()
                    : context.getString(Device.getDefaultNameResource(rule.getZwaveType()),
                            rule.getZwaveNodeId());
        }

        @Override
        public Drawable icon(Context context, Rule rule) {
            return ContextCompat.getDrawable(context, iconProvider.getSensorIcon(rule));
        }

        @Override
        public String label(Context context, Rule rule) {
            // The provider's label resource is used as a format string, with the value from
            // describeValue as its argument.
            return context.getString(iconProvider.getSensorLabel(rule), describeValue(context, rule));
        }
    }
}
