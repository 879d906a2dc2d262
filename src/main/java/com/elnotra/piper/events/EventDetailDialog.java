/*
 * Shows a dialog whose title, message and two button labels are string resource ids passed in the
 * fragment arguments, and reports the pressed button to the target fragment. newInstance stores
 * the ids in a Bundle, onCreate binds the listener from getTargetFragment(), and onCreateDialog
 * reads the ids back. The target fragment therefore has to be set before onCreate runs.
 */
package com.elnotra.piper.events;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.evvovio.piper.R;

public class EventDetailDialog
        extends DialogFragment
{
    public static final String TAG = EventDetailDialog.class.getCanonicalName();
    private static final String ARG_BUTTON_NEG = EventDetailDialog.TAG + ".ARG_BUTTON_NEG";
    private static final String ARG_BUTTON_POS = EventDetailDialog.TAG + ".ARG_BUTTON_POS";
    private static final String ARG_DIALOG_ID = EventDetailDialog.TAG + ".ARG_DIALOG_ID";
    private static final String ARG_MESSAGE_ID = EventDetailDialog.TAG + ".ARG_MESSAGE_ID";
    private static final String ARG_TITLE_ID = EventDetailDialog.TAG + ".ARG_TITLE_ID";
    private EventDetailDialog.DialogClickListener listener;

    /**
     * The argument order differs from the storage order. The first int is the dialog id echoed
     * back to the listener, followed by the title, message, positive label and negative label ids.
     * Example: newInstance(7, ...) makes every button click report dialog id 7.
     */
    public static EventDetailDialog newInstance(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
    {
        EventDetailDialog localEventDetailDialog = new EventDetailDialog();
        Bundle localBundle = new Bundle();
        localBundle.putInt(ARG_TITLE_ID, paramInt2);
        localBundle.putInt(ARG_MESSAGE_ID, paramInt3);
        localBundle.putInt(ARG_BUTTON_POS, paramInt4);
        localBundle.putInt(ARG_BUTTON_NEG, paramInt5);
        localBundle.putInt(ARG_DIALOG_ID, paramInt1);
        localEventDetailDialog.setArguments(localBundle);
        return localEventDetailDialog;
    }

    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        try
        {
            // A target that does not implement DialogClickListener fails here, during creation,
            // rather than at the first click. The rethrown exception carries a readable message.
            this.listener = ((EventDetailDialog.DialogClickListener)getTargetFragment());
            return;
        }
        catch (ClassCastException localClassCastException)
        {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @NonNull
    public Dialog onCreateDialog(Bundle paramBundle)
    {
        String str1 = getString(getArguments().getInt(ARG_MESSAGE_ID));
        // Final so the anonymous click listener can capture it; lets one listener fragment tell
        // apart several dialogs it launched.
        final int i = getArguments().getInt(ARG_DIALOG_ID);
        View localView = getActivity().getLayoutInflater().inflate(R.layout.fragment_event_detail, null);
        String str2 = getString(getArguments().getInt(ARG_TITLE_ID));
        ((TextView)localView.findViewById(R.id.title_text)).setText(str2);
        ((TextView)localView.findViewById(R.id.message_text)).setText(str1);
        int posButton = getArguments().getInt(ARG_BUTTON_POS, 0);
        int negButton = getArguments().getInt(ARG_BUTTON_NEG, 0);
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity());
        // Both buttons share this listener. The second onClick argument is
        // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, which tells the receiver which one
        // was pressed.
        DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
            {
                EventDetailDialog.this.listener.onButtonClicked(i, paramAnonymousInt);
            }
        };
        localBuilder.setPositiveButton(getString(posButton), localOnClickListener);
        localBuilder.setNegativeButton(getString(negButton), localOnClickListener);
        return localBuilder.setView(localView).show();
    }

    public static abstract interface DialogClickListener
    {
        /**
         * Receives the dialog id given to newInstance and the DialogInterface constant of the
         * pressed button.
         */
        public abstract void onButtonClicked(int paramInt1, int paramInt2);
    }
}
