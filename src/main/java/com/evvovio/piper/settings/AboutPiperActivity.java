/*
 * Shows an about screen with the app version, the device id hash and the firmware version, plus
 * rows leading to a legal notice, an attributions page and a website. The activity hosts a single
 * fragment container, and AboutFragment is placed there first. Its rows replace it with
 * LegalFragment or AttributionsFragment on the back stack, so the home button's onBackPressed
 * returns to the about list. The legal text is fetched through EulaUtility, while the attributions
 * come from a bundled asset; both are shown in a WebView that hides a progress view once content
 * is ready.
 */
package com.evvovio.piper.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.StatusDataSet;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.model.HtmlNotice;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.util.EulaUtility;
import com.evvovio.piper.util.Toaster;

/**
 * Activity that shows version information and legal information
 */
public class AboutPiperActivity extends PiperBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getDeviceState();

        setContentView(R.layout.activity_single_fragment_container);

        this.enableHomeUp();

        // Adds the fragment only on a first start. After recreation the fragment manager restores
        // the existing fragment, and adding again would stack a second copy.
        if (savedInstanceState == null) {

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            AboutFragment aboutFragment = new AboutFragment();
            transaction.add(R.id.container, aboutFragment, AboutFragment.canonicalName);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Pops a pushed Legal or Attributions fragment before leaving the activity.
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    public static class AttributionsFragment extends AlarmAwareFragment {

        // ------- [ FIELDS ] --------------------------------------------------------------------

        private View progressView;
        private WebView webView;

        // ------- [ OVERRIDES ] -----------------------------------------------------------------

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final View rootView = inflater.inflate(R.layout.fragment_about_webview, container, false);

            this.getPiperActivity().setTitle(R.string.about_attributions_title);
            TextView text = (TextView) rootView.findViewById(R.id.title_text);
            text.setText(R.string.about_attributions_title);

            progressView = rootView.findViewById(R.id.prog_loading);
            webView = (WebView) rootView.findViewById(R.id.webView1);
            // Loads a file bundled in the app's assets, so no network request is involved.
            webView.loadUrl("file:///android_asset/attributions.html");

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // The page can finish loading after the fragment is detached, and this check
                    // skips the view update in that case.
                    if (getActivity() != null) {
                        progressView.setVisibility(View.GONE);
                    }
                }
            });

            return rootView;
        }
    }

    public static class LegalFragment extends AlarmAwareFragment {

        private EulaUtility eulaUtility;
        private View progressView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final View rootView = inflater.inflate(R.layout.fragment_about_webview, container, false);

            getPiperActivity().setTitle(R.string.about_legal_title);

            TextView titleView = (TextView) rootView.findViewById(R.id.title_text);
            titleView.setText(R.string.about_legal_title);

            final WebView webView = (WebView) rootView.findViewById(R.id.webView1);

            // Kept in a field so that onDetach can cancel the request.
            eulaUtility = new EulaUtility(getActivity(), getServices().getApiRequests());

            progressView = rootView.findViewById(R.id.prog_loading);

            eulaUtility.requestEulaText(new EulaUtility.EulaRequestCallbacks() {

                @Override
                public void onEulaText(final HtmlNotice notice) {
                    if (getActivity() != null) {
                        // Only a notice whose min version equals 200 is displayed. Any other value
                        // is handled like an error: a toast, then a pop back to the about list.
                        if (notice.getMinVersion() == 200) {
                            progressView.setVisibility(View.GONE);
                            // The asset base URL lets relative references in the notice HTML
                            // resolve against the bundled assets.
                            webView.loadDataWithBaseURL("file:///android_asset/", notice.getHtmlText(), "text/html", "UTF-8", null);
                        } else {
                            new Toaster(getActivity()).showToast(R.string.app_an_error_occurred_message);
                            getFragmentManager().popBackStack();
                        }
                    }
                }

                @Override
                public void onError(Exception ex) {
                    // Callbacks may arrive after detach, and without an activity there is nothing
                    // to toast or pop.
                    if (getActivity() != null) {
                        new Toaster(getActivity()).showToast(R.string.app_an_error_occurred_message);
                        getFragmentManager().popBackStack();
                    }
                }
            }, 0);

            return rootView;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cancels the pending EULA request and drops the reference, so a repeated detach does
            // nothing.
            if (eulaUtility != null) {
                eulaUtility.cancel();
                eulaUtility = null;
            }
        }
    }

    public static class AboutFragment extends AlarmAwareFragment implements View.OnClickListener {

        // ------- [ FIELDS ] --------------------------------------------------------------------

        public static final String canonicalName = AboutFragment.class.getCanonicalName();
        private View legalRow;
        private View attributionsRow;
        private View webLinkRow;

        // ------- [ OVERRIDES ] -----------------------------------------------------------------


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_about, container, false);

            TextView copyright = (TextView) rootView.findViewById(R.id.copyright_text);
            copyright.setText(getString(R.string.about_copyright_label));

            TextView versionText = (TextView) rootView.findViewById(R.id.version_text);
            versionText.setText(getVersionName());

            // Device details come from the handshake status data set. When it holds no device, the
            // two text fields keep their layout defaults.
            Device2 location = ((StatusDataSet) getServices().getDataSet(AppSessionManager.HANDSHAKE_INDEX)).getDevice();

            if (location != null) {

                TextView deviceIdText = (TextView) rootView.findViewById(R.id.device_id_text);
                deviceIdText.setText(location.getDeviceIdHash());

                TextView softwareVersionText = (TextView) rootView.findViewById(R.id.software_version_text);
                softwareVersionText.setText(location.getFirmwareVersion());
            }

            legalRow = rootView.findViewById(R.id.legal_row);
            legalRow.setOnClickListener(this);

            attributionsRow = rootView.findViewById(R.id.attributions_row);
            attributionsRow.setOnClickListener(this);

            webLinkRow = rootView.findViewById(R.id.weblink);
            webLinkRow.setOnClickListener(this);

            getPiperActivity().setTitle(R.string.settings_about_piper_title);



            return rootView;
        }

        private String getVersionName() {
            String version = "";

            try {
                // Reads this app's own package info. On NameNotFoundException the version stays an
                // empty string.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {

            }

            return version;
        }

        @Override
        public void onClick(View v) {

            // Rows are told apart by identity against the views saved in onCreateView, and clicks
            // on any other view do nothing.
            if (v == webLinkRow) {

                // Opens the URL from a string resource with ACTION_VIEW, leaving the choice of app
                // to the system.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_url_getpiper_com)));
                startActivity(intent);

            } else if (v == legalRow) {

                LegalFragment legalFragment = new LegalFragment();
                showFragment(legalFragment);

            } else if (v == attributionsRow) {

                AttributionsFragment attributionsFragment = new AttributionsFragment();
                showFragment(attributionsFragment);
            }

        }

        // ------- [ PRIVATE ] -------------------------------------------------------------------

        private void showFragment(Fragment fragment) {
            // Transactions are committed only while the fragment is resumed, because a commit
            // after state is saved throws IllegalStateException. A click at any other time is
            // dropped.
            if (isResumed()) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }
}
