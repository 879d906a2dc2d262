/*
 * Shows licence HTML passed in the launching intent and asks for explicit agreement through a
 * confirmation dialog. The caller supplies the text and version under the two extra keys. The
 * positive button records that version as accepted and sets RESULT_OK, while any other button
 * leaves the default cancelled result. Either way, the activity finishes after the dialog answers.
 */
package com.evvovio.piper.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.util.EulaUtility;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EulaActivity extends PiperBaseActivity implements MessageDialogFragment.MessageDialogFragmentClickListener {

    private final static String className = EulaActivity.class.getCanonicalName();
    /**
     * Extra keys are prefixed with the canonical class name to keep them distinct from other
     * extras.
     */
    public final static String extraEulaText = className + ".EXTRA_EULA_TEXT";
    public final static String extraEulaVersion = className + ".EXTRA_EULA_VERSION";

    private static final Logger logger = LoggerFactory.getLogger(EulaActivity.class);

    private EulaUtility eulaUtility;
    private String language;
    private int version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get the EULA text
        String eulaText = getIntent().getStringExtra(extraEulaText);
        // A missing version extra defaults to 0, which is what gets recorded on acceptance.
        version = getIntent().getIntExtra(extraEulaVersion, 0);

        eulaUtility = new EulaUtility(this, null);
        // The language is used only in the log lines.
        language = Locale.getDefault().getLanguage();

        // Inflate layout
        setContentView(R.layout.activity_eula);

        // Render eula in web view
        WebView webView = (WebView) findViewById(R.id.webView1);
        // The android_asset base URL lets relative links in the HTML resolve to bundled assets.
        webView.loadDataWithBaseURL("file:///android_asset/", eulaText, "text/html", "UTF-8", null);
        logger.info("eula presented (ver={}, lang={})", version, language);
    }

    /**
     * Has the public View-parameter signature that layout onClick handlers need.
     */
    public void onClickProceed(View view) {
        showAgreementDialog();
    }

    public void showAgreementDialog() {

        // Show dialog
        MessageDialogFragment infoDialog = MessageDialogFragment.newInstanceWithIds(
                R.string.eula_confirm_agreement_title,
                R.string.eula_confirm_agreement_title,
                R.string.eula_confirm_agreement_message,
                R.string.eula_i_agree_action,
                R.string.eula_i_do_not_agree_action);


        FragmentManager fragmentManager = getSupportFragmentManager();
        // The title string doubles as the fragment tag.
        String tag = getString(R.string.eula_confirm_agreement_title);
        infoDialog.show(fragmentManager, tag);
    }

    @Override
    public void onButtonClicked(int dialogId, int result) {
        // Only the positive button records acceptance; with any other button the result stays
        // RESULT_CANCELED when finish() runs.
        switch (result) {
            case DialogInterface.BUTTON_POSITIVE:
                // Mark this version acknowledged
                eulaUtility.acceptEula(version);
                // Log
                logger.info("eula accepted (ver={}, lang={})", version, language);
                setResult(RESULT_OK);
                break;
            default:
                break;
        }
        finish();
    }

}
