/*
 * A ListPreference that styles its row through PreferenceViewHelper and can show a message above
 * the choices. The message comes from an optional "message" attribute with no namespace. When it
 * is absent, the dialog gets no custom view.
 */
package com.evvovio.piper.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evvovio.piper.R;

public class PiperListPreference extends ListPreference {

    private PreferenceViewHelper viewHelper = new PreferenceViewHelper();

    private int messageResId;

    public PiperListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stays 0 when the attribute is missing, which turns the dialog message off.
        this.messageResId = attrs.getAttributeResourceValue(null, "message", 0);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        viewHelper.bindView(view);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected View onCreateDialogView() {
        TextView messageView = null;

        if (this.messageResId != 0) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            messageView = (TextView) inflater.inflate(R.layout.listpref_dialog, null, false);
            messageView.setText(this.messageResId);
        }

        // Returning null leaves the dialog with only the list of choices.
        return messageView;
    }

}
