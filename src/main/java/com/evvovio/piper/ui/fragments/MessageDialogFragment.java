/*
 * Dialog fragment that shows a message with an optional title and up to two buttons, and reports
 * which button was pressed, together with a caller-chosen dialog id, to the host activity. The
 * factories store the text either as strings or as resource ids, the button label ids, the dialog
 * id and an autolink flag. onCreateDialog resolves the text, inflates a custom content view and
 * adds only the buttons whose label id is non-zero. Button clicks and cancellation both go to the
 * same MessageDialogFragmentClickListener until onDetach clears it.
 */
package com.evvovio.piper.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evvovio.piper.R;

@SuppressWarnings("FieldCanBeLocal")
public class MessageDialogFragment extends DialogFragment {

    public final static String CLASS_NAME = MessageDialogFragment.class.getCanonicalName();

    private final static String ARG_MESSAGE = CLASS_NAME + ".ARG_MESSAGE";
    private final static String ARG_MESSAGE_ID = CLASS_NAME + ".ARG_MESSAGE_ID";
    private final static String ARG_TITLE = CLASS_NAME + ".ARG_TITLE";
    private final static String ARG_TITLE_ID = CLASS_NAME + ".ARG_TITLE_ID";
    private final static String ARG_BUTTON_POS = CLASS_NAME + ".ARG_BUTTON_POS";
    private final static String ARG_BUTTON_NEG = CLASS_NAME + ".ARG_BUTTON_NEG";
    private final static String ARG_DIALOG_ID = CLASS_NAME + ".ARG_DIALOG_ID";
    private final static String ARG_AUTOLINK = CLASS_NAME + ".ARG_AUTOLINK_MESSAGE";

    private MessageDialogFragmentClickListener listener;

    public interface MessageDialogFragmentClickListener {
        void onButtonClicked(int dialogId, int clickedButton);
    }

    public static MessageDialogFragment newInstance(int dialogId, String title, String message,
                                                    int posId, int negId) {
        // Autolinking defaults to on for the plain factory; newInstanceWithIds below does the
        // same.
        return newInstanceWithAutolink(dialogId, title, message, posId, negId, true);
    }

    public static MessageDialogFragment newInstanceWithAutolink(int dialogId, String title, String message,
                                                    int posId, int negId, boolean autolinkable) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_BUTTON_POS, posId);
        args.putInt(ARG_BUTTON_NEG, negId);
        args.putInt(ARG_DIALOG_ID, dialogId);
        args.putBoolean(ARG_AUTOLINK, autolinkable);
        fragment.setArguments(args);
        return fragment;
    }

    public static MessageDialogFragment newInstanceWithIds(int dialogId, int titleId, int messageId,
                                                  int posId, int negId) {
        return newInstanceWithIdsAndAutolink(dialogId, titleId, messageId, posId, negId, true);
    }

    public static MessageDialogFragment newInstanceWithIdsAndAutolink(int dialogId, int titleId, int messageId,
                                                  int posId, int negId, boolean autolinkable) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleId);
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.putInt(ARG_BUTTON_POS, posId);
        args.putInt(ARG_BUTTON_NEG, negId);
        args.putInt(ARG_DIALOG_ID, dialogId);
        args.putBoolean(ARG_AUTOLINK, autolinkable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // MessageDialogFragmentClickListener.
        listener = (MessageDialogFragmentClickListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override @SuppressLint("InflateParams") @NonNull public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A stored resource id of 0 means none, since getInt returns 0 for missing keys. The
        // string form is then used, which covers instances built by either factory family.
        int messageId =  getArguments().getInt(ARG_MESSAGE_ID);
        String message = messageId != 0 ?
                getString(messageId) : getArguments().getString(ARG_MESSAGE);

        int titleId = getArguments().getInt(ARG_TITLE_ID);
        String title = (titleId != 0) ? getString(titleId) : getArguments().getString(ARG_TITLE);

        final int dialogId = getArguments().getInt(ARG_DIALOG_ID);
        boolean autolinkable = getArguments().getBoolean(ARG_AUTOLINK);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflating with a null parent is why the InflateParams lint check is suppressed.
        View contentView = inflater.inflate(R.layout.fragment_event_detail, null);

        TextView messageTextView = (TextView) contentView.findViewById(R.id.message_text);
        // When enabled, email and map addresses in the message become tappable links; a mask of 0
        // turns linking off.
        messageTextView.setAutoLinkMask(autolinkable ? Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES : 0);
        messageTextView.setText(message);

        TextView titleTextView = (TextView) contentView.findViewById(R.id.title_text);
        // A null title, from a missing string and a zero id, hides the title view entirely instead
        // of leaving blank space.
        if (title == null) titleTextView.setVisibility(View.GONE);
        else               titleTextView.setText(title);


        // One listener serves both buttons. "which" is DialogInterface.BUTTON_POSITIVE (-1) or
        // BUTTON_NEGATIVE (-2), so the receiver can tell them apart.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onButtonClicked(dialogId, which);
                }
            }
        };

        // A label id of 0 means that button is not added. For example, posId set and negId 0 gives
        // a single-button dialog.
        int posId = getArguments().getInt(ARG_BUTTON_POS, 0);
        int negId = getArguments().getInt(ARG_BUTTON_NEG, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (posId != 0) {
            builder.setPositiveButton(getString(posId), clickListener);
        }

        if (negId != 0) {
            builder.setNegativeButton(getString(negId), clickListener);
        }

        return builder.setView(contentView).show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling by back press or outside touch reports clickedButton 0, which matches neither
        // button constant.
        int dialogId = getArguments().getInt(ARG_DIALOG_ID);
        if (listener != null) {
            listener.onButtonClicked(dialogId, 0);
        }
    }
}
