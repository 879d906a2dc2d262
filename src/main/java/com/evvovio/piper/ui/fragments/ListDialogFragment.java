/*
 * Dialog that shows a titled list of strings and reports the tapped item's index, together with a
 * caller-chosen dialog id, to its target fragment. A factory method puts the id, the title (as a
 * resource id or as text) and the items into the arguments. onCreate casts the target fragment to
 * the click listener, and onCreateDialog reads the arguments and builds the list. The fragment's
 * own onClick forwards each tap until onDetach clears the listener.
 */
package com.evvovio.piper.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evvovio.piper.R;

import java.util.ArrayList;
import java.util.List;

public class ListDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {
    public static final String CLASS_NAME = ListDialogFragment.class.getCanonicalName();

    private static final String DIALOG_ID_ARG = CLASS_NAME + ".ARG_DIALOG_ID";
    private static final String TITLE_ID_ARG = CLASS_NAME + ".ARG_TITLE_ID";
    private static final String TITLE_ARG = CLASS_NAME + ".ARG_TITLE";
    private static final String DATA_ARG = CLASS_NAME + ".ARG_DATA";

    private ListDialogItemClickedListener itemClickedListener;
    private int dialogId;
    private int titleId;
    private List<String> items;

    public interface ListDialogItemClickedListener {
        void onItemClicked(int dialogId, int itemIndex);
    }

    public ListDialogFragment() {
    }

    /**
     * The items list is cast to ArrayList to fit in the Bundle, so callers must pass an ArrayList
     * or this throws ClassCastException.
     */
    public static ListDialogFragment newInstanceWithTitleId(int dialogId, int titleId, List<String> items) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ID_ARG, dialogId);
        args.putInt(TITLE_ID_ARG, titleId);
        args.putStringArrayList(DATA_ARG, (ArrayList<String>) items);
        fragment.setArguments(args);

        return fragment;
    }

    public static ListDialogFragment newInstanceWithTitle(int dialogId, String title, List<String> items) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ID_ARG, dialogId);
        args.putString(TITLE_ARG, title);
        args.putStringArrayList(DATA_ARG, (ArrayList<String>) items);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The target fragment must be set with setTargetFragment before showing. If none is
            // set, the cast yields null and taps are ignored.
            itemClickedListener = (ListDialogItemClickedListener) getTargetFragment();
        } catch (ClassCastException e) {
            // The target fragment doesn't implement the interface, throw exception
            throw new ClassCastException("Calling fragment must implement ListDialogItemClickedListener interface");
        }
    }

    @Override
    @NonNull public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            dialogId = getArguments().getInt(DIALOG_ID_ARG);
            titleId = getArguments().getInt(TITLE_ID_ARG);
            items = getArguments().getStringArrayList(DATA_ARG);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Piper_Dialog);

        // getInt returns 0 when no title id was stored, so a text-title instance falls back to the
        // TITLE_ARG string.
        String title = titleId != 0 ? getString(titleId) : getArguments().getString(TITLE_ARG);
        builder.setTitle(title);
        // Item order sets the index reported back; for example, tapping the third string gives
        // itemIndex 2.
        builder.setItems(items.toArray(new CharSequence[items.size()]), this);

        // show() both builds and displays the dialog, and returns it to the framework.
        return builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (itemClickedListener != null) {
            itemClickedListener.onItemClicked(dialogId, which);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        itemClickedListener = null;
    }
}
