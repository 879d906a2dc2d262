/*
 * A phone number preference whose dialog uses its own input field, formatted as the user types, in
 * place of the stock one. On OK, an empty entry is saved as empty, a valid number is saved in its
 * parsed E.164 form, and any other input asks for confirmation before the raw text is saved.
 * Saving persists only when the change listener accepts it. The row's summary is shown in
 * international format, left to right.
 */
package com.evvovio.piper.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.EditTextPreference;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.util.PhoneNumberHelper;

public class PiperPhoneNumberPreference extends EditTextPreference {

    private EditText phoneInput;
    private PhoneNumberHelper phoneFormatter;
    private PreferenceViewHelper viewHelper = new PreferenceViewHelper();

    public PiperPhoneNumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.pref_phone_number);

        this.phoneFormatter = new PhoneNumberHelper(context);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        this.phoneInput = (EditText) view.findViewById(R.id.phone_number);
        // A formatting watcher is added each time the dialog view is bound, and the field starts
        // with the stored number, fully selected so typing replaces it.
        this.phoneInput.addTextChangedListener(this.phoneFormatter.createWatcher());

        this.phoneInput.setText(getPersistedString(""));
        this.phoneInput.selectAll();
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        // The number is typed in the layout's own field. The inherited field stays in the dialog,
        // hidden, since showDialog raises the keyboard through it.
        editText.setVisibility(View.GONE);
        ((ViewGroup) dialogView).addView(editText);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {


        if (positiveResult) {
            // Any other close ignores the input, and surrounding spaces are trimmed before checks,
            // so an entry of only spaces counts as empty.
            final String text = this.phoneInput.getText().toString().trim();

            if (text.length() == 0) {
                // User intends to remove the phone number.
                savePhoneNumber(text);
            } else {
                // Check validity of the number.
                PhoneNumberHelper.ParseResult parseResult = this.phoneFormatter.parseNumber(text);
                if (parseResult.isValid) {
                    savePhoneNumber(parseResult.e164Number);
                } else {
                    confirmInvalidNumber(text);
                }
            }
        }
    }

    private void savePhoneNumber(final String phoneNumber) {
        // A listener that returns false blocks the change, and nothing is stored.
        if (callChangeListener(phoneNumber)) {
            persistString(phoneNumber);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        viewHelper.bindView(view);

        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (summary != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // API Level 17 adds a text direction attr, so just set it here.
                summary.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            // The stored number, often E.164, is reformatted for display; the summary is forced
            // left to right because of that on API 17 and later.
            summary.setText(this.phoneFormatter.formatInternational(getSummary().toString()));
        }
    }

    private void confirmInvalidNumber(String text) {
        final String number = text;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.account_invalid_phone_number_title)
                .setMessage(R.string.account_phone_number_appears_invalid_message)
                .setCancelable(true)
                .setPositiveButton(R.string.app_yes_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the trimmed text exactly as typed, not a parsed form, since
                        // parsing failed.
                        savePhoneNumber(number);
                    }
                })
                .setNegativeButton(R.string.app_no_action, null);
        builder.show();

    }
}
