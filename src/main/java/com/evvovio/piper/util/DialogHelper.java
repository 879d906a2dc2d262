package com.evvovio.piper.util;

import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;

public class DialogHelper {

    /**
     * Display a MessageDialogFragment with the specified resId, unless one is already shown
     *
     * @param activity
     * @param resId
     * @param okayLabelId
     * @param cancelLabelId
     */
    public static void showMessageDialog(PiperBaseActivity activity, int resId, int okayLabelId, int cancelLabelId) {
        // The fragment tag check keeps repeated calls from stacking duplicate dialogs.
        if (activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.CLASS_NAME) == null) {
            MessageDialogFragment f = MessageDialogFragment.newInstance(resId, null,
                    activity.getString(resId), okayLabelId, cancelLabelId );
            f.show(activity.getSupportFragmentManager(), MessageDialogFragment.CLASS_NAME);
        }
    }
}
