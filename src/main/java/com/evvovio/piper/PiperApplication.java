/*
 * Sets up process-wide services when the app process starts. In order, it configures logging,
 * crash reporting, settings migration, the backend session, analytics, language defaults, a
 * country lookup service and push setup, and finally marks the backend logged in. It owns the
 * current AppSessionManager, which restartBackend replaces, and a static pinned certificate string
 * that other code can read or set. Logging is configured first so that every later log call in
 * startup uses the configured path and level.
 */
package com.evvovio.piper;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.GetCountryIsoService;
import com.evvovio.piper.logging.LogConfigurator;
import com.evvovio.piper.util.LanguageResolver;
import com.evvovio.piper.util.LegacyPreferenceMigrator;
import com.evvovio.piper.util.VideoBitrateLadder;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.elnotra.piper.common.securestore.SettingsMigrator;
import com.elnotra.piper.plugin.base.PluginRegistry;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiperApplication extends Application
{
    private static Logger logger = LoggerFactory.getLogger(PiperApplication.class);
    private static String pinnedCertificate="";
    /**
     * Replaced by restartBackend, so callers should fetch it through getBackend each time; a kept
     * reference would point to the logged-out instance.
     */
    private AppSessionManager backend;
    private Tracker analyticsTracker;

    // Life cycle
    @Override
    public void onCreate() {
        super.onCreate();

        initLogging();
        logger.debug("Creating Application Context");

        logger.debug("starting Crashlytics");
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());

        SettingsMigrator.migrate(this);

        backend = new AppSessionManager(this);
        analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.config_analytics);

        // Built from the same language value array that the default-language resolver in
        // initDefaultPreferences uses.
        CloudApiRequest.setLanguageProvider(new LanguageResolver(getResources().getStringArray(
                R.array.pref_array_user_language_values)));
        initDefaultPreferences();

        GetCountryIsoService.start(this);

        FeatureToggle.setEnabled(false);
        UAirship.b();

        logger.info("Create Urban Airship");
        // App keys and secrets for both development and production come from string resources.
        AirshipConfigOptions config = new AirshipConfigOptions.Builder()
            .setGcmSender(getString(R.string.config_ua_gcmSender))
            .setDevelopmentAppKey(getString(R.string.config_ua_developmentAppKey))
            .setDevelopmentAppSecret(getString(R.string.config_ua_developmentAppSecret))
            .setProductionAppKey(getString(R.string.config_ua_productionAppKey))
            .setProductionAppSecret(getString(R.string.config_ua_productionAppSecret))
            .a(true)
            .b(false)
            .e(true)
        .build();

        // The plugin registry singleton supplies the menus that become notification action groups.
        AirshipSetup test = new AirshipSetup(PluginRegistry.getInstance());

        test.initAirship(this, config);

        // Last step of startup, run after push setup has been started.
        getBackend().setLoggedIn(true);
    }

    // Backend
    public AppSessionManager getBackend()
    {
        return backend;
    }

    /**
     * Log out the current backend and create a new AppSessionManager.
     */
    public void restartBackend() {
        // Logs out the old session before replacing it; later calls to getBackend return the new
        // instance.
        backend.logout();
        backend = new AppSessionManager(this);
    }

    // Initialize default preferences.
    private void initDefaultPreferences() {
        // Wi-Fi and cellular video settings are migrated separately, each with its own quality
        // profile and pair of preference keys.
        new LegacyPreferenceMigrator(
                this,
                VideoBitrateLadder.VideoQualityProfile.v1Wifi,
                getString(R.string.pref_key_video_quality_wifi),
                getString(R.string.pref_key_video_wifi_bandwidth_kbps)
                ).migrateLegacyPreference();
        new LegacyPreferenceMigrator(
                this,
                VideoBitrateLadder.VideoQualityProfile.v1Cell,
                getString(R.string.pref_key_video_quality_cell),
                getString(R.string.pref_key_video_cell_bandwidth_kbps)
                ).migrateLegacyPreference();

        LanguageResolver resolver = new LanguageResolver(getResources().getStringArray(
                R.array.pref_array_user_language_values));
        String languageKey = getString(R.string.pref_key_user_language);
        SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Writes a language only when none is stored, so a choice made earlier is never
        // overwritten on later starts.
        if (!globalPrefs.contains(languageKey)) {
            String bestLocale = resolver.resolveLanguage();
            globalPrefs.edit().putString(languageKey, bestLocale).apply();
        }
    }

    private void initLogging()
    {
        String logfilePath = getString(R.string.logback_log_path);
        String path = getFilesDir().getAbsolutePath() + "/logs";

        if (logfilePath.length() > 0)
        {
            String prefix;
            String[] splitPath = logfilePath.split(":\\/\\/");

            if ("internal".equals(splitPath[0]))
            {
                prefix = getFilesDir().getAbsolutePath();
            }
            else if ("external".equals(splitPath[0]))
            {
                prefix = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            else
            {
                // Any other scheme stops app startup with this exception.
                throw new IllegalArgumentException("invalid argument provided for logback_log_path");
            }

            path = prefix + "/" + splitPath[1];
        }

        LogConfigurator.getInstance().configure(path, getString(R.string.logback_log_level));

        logger.info("logging to {}", LogConfigurator.getInstance().getTransport());
        logger.info("root logging level={}", LogConfigurator.getInstance().getLevel());
    }

    // Pinned Piper certificate, PEM text (static)
    @NonNull
    public static String getPinnedCertificate()
    {
        return pinnedCertificate;
    }

    public static void setPinnedCertificate(String certificate)
    {
        // A null argument is ignored, so the previous certificate stays in place.
        if (certificate != null)
        {
            PiperApplication.pinnedCertificate = certificate;
        }
    }

}
