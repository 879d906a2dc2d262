/*
 * Holds the app's session with its cloud service. It loads and saves the signed-in user across an
 * encrypted store and the default preferences, and builds host URLs from an environment prefix. It
 * owns a fixed array of data sets addressed by the *_INDEX constants. The constructor wires the
 * request factories and data sets in dependency order, then restores any stored user. Each user
 * change runs notifyUserChanged, which pushes the API config, credentials and handshake set to the
 * request layer, the cloud data sets and the transport singleton. logout undoes this, and the
 * tunnel port in apiPort is mirrored into each device data set.
 */
package com.evvovio.piper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evvovio.piper.logging.CrashReporter;
import com.evvovio.piper.api.ApiRequestFactory;
import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.api.DeviceApi;
import com.evvovio.piper.api.DeviceRequestFactory;
import com.evvovio.piper.data.AlarmStatusManager;
import com.evvovio.piper.data.CloudListManager;
import com.evvovio.piper.data.CloudRequestDataSet;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DeviceRequestDataSet;
import com.evvovio.piper.data.FamilyDataSet;
import com.evvovio.piper.data.ModesDataSet;
import com.evvovio.piper.data.PubNubDataSet;
import com.evvovio.piper.data.SettingsDataSet;
import com.evvovio.piper.data.StatusDataSet;
import com.evvovio.piper.data.SystemStatusManager;
import com.evvovio.piper.data.TrustedCircleManager;
import com.evvovio.piper.data.WeatherManager;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.model.StackInfo;
import com.evvovio.piper.model.UserProfile;
import com.evvovio.piper.pubnub.PubnubManager;
import com.evvovio.piper.service.download.ServiceDownloadController;
import com.evvovio.piper.transport.butler.ButlerService;
import com.evvovio.piper.ui.MainActivity;
import com.evvovio.piper.util.SettingsCipher;
import com.elnotra.piper.common.api.ApiClient;
import com.elnotra.piper.common.securestore.CryptoException;
import com.elnotra.piper.common.securestore.SecurePreferences;
import com.elnotra.piper.common.securestore.SettingsMigrator;
import com.elnotra.piper.common.session.UserSessionListener;
import com.elnotra.piper.events.EventsLoader;
import com.elnotra.piper.events.EventsManager;
import com.elnotra.piper.features.FeatureRequester;
import com.elnotra.piper.features.FeatureSettings;
import com.elnotra.piper.plugin.base.DefaultPluginRegistrar;
import com.elnotra.piper.plugin.base.PluginRegistry;
import com.elnotra.piper.transport.Credentials2;
import com.elnotra.piper.transport.TransportManager;
import com.elnotra.piper.util.IntentUtil;
import com.urbanairship.UAirship;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Intent;

public class AppSessionManager {

    /**
     * Slots in dataSets. Each value must be unique and below DATA_SET_COUNT, and
     * getDataSet callers cast the result to the type stored in that slot.
     */
    public static final int HANDSHAKE_INDEX = 0;
    public static final int EVENTS_INDEX = 1;
    public static final int ALARM_STATUS_INDEX = 2;
    public static final int SETTINGS_INDEX = 3;
    public static final int ZWAVE_NODES_INDEX = 4;
    public static final int RULES_INDEX = 5;
    public static final int TRUSTED_CIRCLE_INDEX = 6;
    public static final int FAMILY_INDEX = 7;
    public static final int WEATHER_INDEX = 8;
    public static final int STILLS_INDEX = 9;
    public static final int PUBNUB_KEYS_INDEX = 10;
    public static final int ZONES_INDEX = 11;

    /**
     * Length of dataSets. It must stay one more than the highest index constant (11).
     */
    private static final int DATA_SET_COUNT = 12;
    public static final String SETUP_URL_KEY = "SETUP_URL";
    private static final Logger LOG = LoggerFactory.getLogger(AppSessionManager.class);

    /**
     * Default preferences from SettingsMigrator: they hold the plain profile fields, the
     * environment and prefix settings, SETUP_URL_KEY, feature flags and device info, while
     * secureStore holds the encrypted ids and tokens.
     */
    private final SharedPreferences prefs;
    private final Context context;
    private final SecurePreferences secureStore;
    /**
     * Preference keys read from string resources in the constructor; saveUser, loadUser,
     * refreshUserInfoFromCloud and logout all write or remove under these same keys.
     */
    private String languagePrefKey;
    private String emailPrefKey;
    private String fullNamePrefKey;
    private String phonePrefKey;
    private String stackInfoPrefKey;
    private String zwavePrefKey;
    /**
     * Set by loadEnvironment and prepended to the hosts this class builds, including the StackInfo
     * defaults; it is null until the constructor calls loadEnvironment.
     */
    private String urlPrefix = null;

    private final String forgotPasswordFqdn;

    /**
     * Only changed through setLoggedIn.
     */
    private boolean loggedIn;
    /**
     * Tunnel port, where zero means closed; written only through setApiPort so that the device
     * data sets stay in step.
     */
    private int apiPort;
    private boolean suspended;
    private Device2 listener;

    /**
     * Sends the user back to the login screen with a clear-top intent to MainActivity carrying
     * EXTRA_START_LOGIN_ACTIVITY. It ignores its request argument, which is why goToLogin can pass
     * null. notifyUserChanged registers it with the request layer and logout unregisters it.
     */
    private final CloudApiRequest.OnHttpUnauthorizedListener unauthorizedListener = new CloudApiRequest.OnHttpUnauthorizedListener() {
        @Override
        public void onUnauthorized(CloudApiRequest request) {
            final Intent intent = IntentUtil.createClearTopIntent(context, MainActivity.class);
            intent.putExtra("EXTRA_START_LOGIN_ACTIVITY", true);
            LOG.info("starting MainActivity with START_LOGIN_ACTIVITY=true");
            context.startActivity(intent);
        }
    };

    /**
     * Told by the login screen when a cloud login has succeeded.
     */
    public interface SessionObserver {
        void onLoggedIn();
    }

    /**
     * Stores the profile the login returned as the signed-in user, then fetches the API tokens
     * and, once they are there, the feature flags.
     */
    private final SessionObserver sessionObserver = new SessionObserver() {
        @Override
        public void onLoggedIn() {
            // The login request leaves its result in apiRequests; with no result there is nothing
            // to save, so the stored user and tokens stay as they were.
            final UserProfile profile = apiRequests.getLoginResult();
            if (profile == null) {
                LOG.error("onLoggedIn without a login result");
                return;
            }
            saveUser(profile);
            // Runs after saveUser, so the profile is stored and pushed out through
            // notifyUserChanged before the token exchange starts.
            secureCloud.requestToken(profile.getApiId(), profile.getApiToken(), new ApiClient.TokenCallback() {
                @Override
                public void onFinished(Exception error, ApiClient.TokenPair tokens) {
                    // Feature flags need the tokens, so they are fetched only when the token
                    // request succeeds.
                    if (error == null) {
                        deviceSettings.fetchFeatures();
                    } else {
                        LOG.error("no API tokens after login: {}", error.getMessage());
                    }
                }
            });
        }
    };

    /**
     * Reconfigured by notifyUserChanged with the current API URL and user, and cleared with null
     * by logout.
     */
    private ApiRequestFactory apiClient;

    /**
     * Cached profile; null means not loaded or invalidated, and the next loadUser rebuilds it from
     * storage.
     */
    private UserProfile user;
    private final StackInfo stackInfo;
    private final CloudApiService apiRequests;
    private final DeviceRequestFactory dataHub;
    private DeviceApi cloudApi;
    private final ApiClient secureCloud;
    /**
     * Sized DATA_SET_COUNT; once the constructor finishes every slot holds a data set, which the
     * release loop in logout relies on.
     */
    private DataSet<?>[] dataSets;
    private final EventsManager commandQueue;
    private PubnubManager pubnub;
    private final FeatureSettings settingsStore;
    private FeatureRequester deviceSettings;

    /**
     * Kept only in memory and not cleared by logout.
     */
    private String pendingToken;

    public AppSessionManager(final Context context) {
        this.context = context;
        // Both stores are fetched first because loadEnvironment, loadUser and the token store read
        // them.
        prefs = SettingsMigrator.getDefaultPreferences(context);
        secureStore = SettingsMigrator.getSecureStore(context);
        // Called on the class rather than on an instance, so it reaches beyond requests built by
        // this manager.
        CloudApiRequest.setTokenStore(secureStore);
        // Must run before any URL is built: urlPrefix is null until here, and the StackInfo
        // provider below and the getXxxUrl methods concatenate it.
        loadEnvironment();
        languagePrefKey = this.context.getString(R.string.pref_key_user_language);
        emailPrefKey = this.context.getString(R.string.pref_key_email);
        fullNamePrefKey = this.context.getString(R.string.pref_key_full_name);
        phonePrefKey = this.context.getString(R.string.pref_key_phone_number);
        stackInfoPrefKey = this.context.getString(R.string.pref_key_stack_info);
        zwavePrefKey = this.context.getString(R.string.pref_key_extra_zwave_functionality);

        forgotPasswordFqdn = this.context.getString(R.string.internal_forgot_password_fqdn);

        // Created before loadUser, because notifyUserChanged calls setDeviceApi on it.
        apiClient = new ApiRequestFactory();
        // Default URL per key is urlPrefix plus a fixed host. urlPrefix is read at call time, so a
        // later loadEnvironment is seen.
        stackInfo = new StackInfo(new StackInfo.DefaultUrlProvider() {
            @Override
            public String getDefaultUrl(StackInfo.UrlKey key) {
                String fqdn = null;
                switch (key) {
                    case app_url:
                        fqdn = "app.homecam.example";
                        break;
                    case api_url:
                        fqdn = "api.homecam.example";
                        break;
                    case nxt_url:
                        // The only key that returns without urlPrefix: it yields an empty string.
                        return "";
                    case cvr_url:
                        fqdn = "streamer.homecam.example";
                        break;
                    case repo_url:
                        fqdn = "repo.homecam.example";
                        break;
                    case logs_url:
                        fqdn = "logs.homecam.example";
                        break;
                }
                return urlPrefix + fqdn;
            }
        });
        apiRequests = new CloudApiService(this);
        dataHub = new DeviceRequestFactory(this);
        // Given its own fetch of the secure store rather than secureStore;
        // onSecurePreferencesChanged later swaps in another fresh one.
        secureCloud = new ApiClient(this, SettingsMigrator.getSecureStore(context));
        // All slots are still null here. loadUser below may run notifyUserChanged over this array,
        // where instanceof skips null slots. The transport gets a null handshake set until the
        // constructor sets it again.
        dataSets = new DataSet<?>[DATA_SET_COUNT];

        // Restores a stored login before the data sets exist, so none of them gets
        // onServiceUpdated from this call; each is built with apiRequests or dataHub directly
        // instead.
        loadUser();
        dataSets[EVENTS_INDEX] = new EventsLoader(apiRequests);
        dataSets[TRUSTED_CIRCLE_INDEX] = new TrustedCircleManager(apiRequests);
        dataSets[FAMILY_INDEX] = new FamilyDataSet(this.context, apiRequests);
        // RULES_INDEX is filled before ZWAVE_NODES_INDEX, which takes it as a dependency.
        // FAMILY_INDEX, STILLS_INDEX and ZWAVE_NODES_INDEX are filled before HANDSHAKE_INDEX, and
        // SETTINGS_INDEX, RULES_INDEX and EVENTS_INDEX before ALARM_STATUS_INDEX, because
        // each later constructor reads those slots.
        dataSets[RULES_INDEX] = new ModesDataSet(dataHub);
        dataSets[ZWAVE_NODES_INDEX] = new ZWaveNodeManager(dataHub, dataSets[RULES_INDEX], prefs);
        dataSets[STILLS_INDEX] = new SystemStatusManager(this.context, apiRequests);
        dataSets[HANDSHAKE_INDEX] = new StatusDataSet(context, apiRequests, (FamilyDataSet)dataSets[FAMILY_INDEX], (SystemStatusManager)dataSets[STILLS_INDEX], (ZWaveNodeManager)dataSets[ZWAVE_NODES_INDEX]);
        dataSets[SETTINGS_INDEX] = new SettingsDataSet(this.context, dataHub);
        dataSets[ALARM_STATUS_INDEX] = new AlarmStatusManager(this.context, dataHub, ((SettingsDataSet)dataSets[SETTINGS_INDEX]), (ZWaveNodeManager)dataSets[ZWAVE_NODES_INDEX], ((ModesDataSet)dataSets[RULES_INDEX]), ((EventsLoader)dataSets[EVENTS_INDEX]));
        dataSets[WEATHER_INDEX] = new WeatherManager(this.context, apiRequests);
        dataSets[PUBNUB_KEYS_INDEX] = new PubNubDataSet(this.context, apiRequests);
        dataSets[ZONES_INDEX] = new CloudListManager(this.context, apiRequests);
        // Built on the same apiClient that notifyUserChanged configures and logout clears.
        commandQueue = new EventsManager(apiClient);

        // The command queue reads events through the same loader held in the EVENTS_INDEX
        // slot.
        commandQueue.setLoader(((EventsLoader)dataSets[EVENTS_INDEX]));

        pubnub = new PubnubManager();

        // Registered only after every slot is filled and the command queue exists.
        final DefaultPluginRegistrar registrar = new DefaultPluginRegistrar(this);
        registrar.register(PluginRegistry.getInstance());

        // The handshake set is handed to the transport here and again each time notifyUserChanged
        // runs.
        TransportManager.getInstance().setHandshakeDataManager((StatusDataSet)dataSets[HANDSHAKE_INDEX]);
        TransportManager.getInstance().setApplicationContext(this.context);

        // Flags live in the default preferences; the requester fills them through secureCloud once
        // tokens exist, as sessionObserver arranges.
        settingsStore = new FeatureSettings(prefs);
        deviceSettings = new FeatureRequester(settingsStore, secureCloud);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(final boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public CloudApiService getApiRequests() {
        return apiRequests;
    }

    public DeviceRequestFactory getDataHub() {
        return dataHub;
    }

    /**
     * Created on the first call and reused after that; logout leaves it in place.
     */
    public DeviceApi getCloudApi() {
        if (cloudApi == null)
            cloudApi = new DeviceApi(this);

        return cloudApi;
    }

    public SessionObserver getSessionObserver() {
        return sessionObserver;
    }

    /**
     * The store of the user's credentials and API tokens.
     */
    public SecurePreferences getCredentialStore() {
        return secureStore;
    }

    /**
     * Base URL of a Piper's own API while it is in setup mode. A setting (SETUP_URL_KEY in the
     * default preferences), so that a run can point it elsewhere than the Piper's access point.
     */
    public String getSetupUrl() {
        return prefs.getString(SETUP_URL_KEY, "https://10.10.10.10");
    }

    /**
     * Built from urlPrefix, so it follows the environment chosen by the last loadEnvironment.
     */
    public String getLoginUrl() {
        return urlPrefix + "login.homecam.example";
    }

    public String getRegisterUrl() {
        return urlPrefix + "register.homecam.example";
    }

    public String getEulaUrl() {
        return urlPrefix + "eula.homecam.example";
    }

    public String getForgotPasswordUrl() {
        return urlPrefix + forgotPasswordFqdn;
    }

    /**
     * Looked up through StackInfo, whose default provider from the constructor prefixes urlPrefix.
     */
    public String getApiUrl() {
        return getStackInfo().getUrl(StackInfo.UrlKey.api_url);
    }

    public String getNxtUrl() {
        return getStackInfo().getUrl(StackInfo.UrlKey.nxt_url);
    }

    public String getStreamerUrl() {
        return getStackInfo().getUrl(StackInfo.UrlKey.cvr_url);
    }

    public int getStreamerPort() {
        return 4554;
    }

    /**
     * index must be one of the *_INDEX constants, and anything outside 0 to 11 throws
     * ArrayIndexOutOfBoundsException. Callers cast the result, as logout does with
     * getDataSet(ALARM_STATUS_INDEX) to AlarmStatusManager.
     */
    public DataSet<?> getDataSet(final int index) {
        return dataSets[index];
    }

    public void saveUser(final UserProfile newUser) {
        // Ids and tokens go to the encrypted store with a synchronous commit. If encryption fails
        // the error is reported and the method carries on, so the plain fields and the cached user
        // are still updated.
        final SecurePreferences.SecureEditor editor = secureStore.edit();
        try {
            editor.putEncryptedString("USER_API_ID", newUser.getApiId());
            editor.putEncryptedString("USER_API_TOKEN", newUser.getApiToken());
            editor.putEncryptedString("USER_ID", newUser.getUserId());
            editor.putEncryptedString("USER_ID_HASH", newUser.getUserIdHash());
            editor.commit();
        } catch (CryptoException ex) {
            CrashReporter.log(Log.VERBOSE, LOG.getName(), "login was not persisted!");
            CrashReporter.logException(ex);
        }

        // Profile fields are plain preferences written with apply, so they reach disk
        // asynchronously; user is set and notifyUserChanged runs without waiting for that write.
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(emailPrefKey, newUser.getEmail());
        prefsEditor.putString(fullNamePrefKey, newUser.getName());
        prefsEditor.putString(phonePrefKey, newUser.getPhoneNumber());
        prefsEditor.putString(languagePrefKey, newUser.getLanguage());
        prefsEditor.putBoolean(zwavePrefKey, newUser.isExtraZwaveFunctionality());
        prefsEditor.putString(stackInfoPrefKey, newUser.getStackInfoJson());
        prefsEditor.apply();
        user = newUser;
        notifyUserChanged();
    }

    public UserProfile loadUser() {
        // Rebuilds only when nothing is cached and some credential is stored. A cached user is
        // returned as is, and with no credentials the result is null.
        if (user == null && hasStoredCredentials()) {
            // Absent values fall back to empty strings, false and an empty JSON object. A store
            // holding only access and refresh tokens therefore still yields a profile, with an
            // empty API id.
            UserProfile profile = new UserProfile(getStackInfo());
            profile.setApiId(secureStore.getDecryptedString("USER_API_ID", ""));
            profile.setApiToken(secureStore.getDecryptedString("USER_API_TOKEN", ""));
            profile.setUserId(secureStore.getDecryptedString("USER_ID", ""));
            profile.setUserIdHash(secureStore.getDecryptedString("USER_ID_HASH", ""));
            profile.setEmail(prefs.getString(emailPrefKey, ""));
            profile.setName(prefs.getString(fullNamePrefKey, ""));
            profile.setPhoneNumber(prefs.getString(phonePrefKey, ""));
            profile.setLanguage(prefs.getString(languagePrefKey, ""));
            profile.setExtraZwaveFunctionality(prefs.getBoolean(zwavePrefKey, false));
            profile.setStackInfoJson(prefs.getString(stackInfoPrefKey, "{}"));

            user = profile;
            // Runs only when the profile was rebuilt here, not on a cache hit.
            notifyUserChanged();
        }

        return user;
    }

    private void notifyUserChanged() {
        // Rebuilds the device API config from the current URL and user; user must be non-null
        // here, since its id and token are read below.
        apiClient.setDeviceApi(new ApiRequestFactory.ConnectionConfig(getApiUrl(), user, unauthorizedListener));
        getApiRequests().setUnauthorizedListener(unauthorizedListener);

        // Cloud-backed data sets get the current service; slots that are still null during
        // construction fail the instanceof test and are skipped.
        for (DataSet<?> repo : dataSets) {
            if (repo instanceof CloudRequestDataSet)
                ((CloudRequestDataSet)repo).onServiceUpdated(getApiRequests());
        }

        // now we have user info, so register with TransportManager
        TransportManager.getInstance().setHandshakeDataManager((StatusDataSet) dataSets[HANDSHAKE_INDEX]);

        TransportManager.getInstance().setCredentials(new Credentials2(user.getApiId(), user.getApiToken()));
        // Asks the cloud for the shadow status. A non-OK response or an error is dropped, and only
        // an OK body reaches the UserSessionListener singleton.
        final CloudApiRequest request = apiRequests.getShadowStatus();
        request.setCallbacks(new CloudApiRequest.Callbacks() {
            @Override
            public void onSuccess(final ApiResponse response) {
                if (!response.isOk())
                    return;
                response.handleObject(UserSessionListener.getInstance());
            }

            @Override
            public void onError(final Exception ex) {
            }
        });
        request.execute();
    }

    private CloudApiRequest userInfoRequest;
    private long lastUserInfoUpdate = 0;

    public void refreshUserInfoFromCloud() {
        // At most one request is in flight; both callbacks clear the field so the next call can
        // send again.
        if (userInfoRequest != null) {
            LOG.debug("updateUserInfoFromCloud: skipping - request in progress");
            return;
        } else if ((System.currentTimeMillis() - lastUserInfoUpdate) < 30000) {
            LOG.debug("updateUserInfoFromCloud: skipping - updated {} ms ago", (System.currentTimeMillis() - lastUserInfoUpdate));
            return;
        }

        LOG.debug("updateUserInfoFromCloud: sending request");
        userInfoRequest = apiRequests.getUsers(new CloudApiRequest.Callbacks() {
            @Override
            public void onSuccess(final ApiResponse response) {
                if (response.isOk()) {
                    // Only language, email, name and phone are copied into preferences; ids,
                    // tokens, the Z-Wave flag and stack info keep their stored values.
                    final UserProfile profile = new UserProfile(getStackInfo());
                    response.handleObject(profile);
                    prefs.edit()
                            .putString(languagePrefKey, profile.getLanguage())
                            .putString(emailPrefKey, profile.getEmail())
                            .putString(fullNamePrefKey, profile.getName())
                            .putString(phonePrefKey, profile.getPhoneNumber())
                            .apply();
                    // Dropping the cache makes the next loadUser rebuild the profile from the
                    // updated preferences, which also runs notifyUserChanged.
                    user = null; // force reload of user
                    lastUserInfoUpdate = System.currentTimeMillis();
                } else {
                    LOG.error("updateUserInfoFromCloud: bad response ({})", response.getStatusCode());
                }
                userInfoRequest = null;
            }

            @Override
            public void onError(final Exception ex) {
                LOG.error("updateUserInfoFromCloud: exception {}", ex.getMessage());
                userInfoRequest = null;
            }
        });
        userInfoRequest.execute();
    }

    public void invalidateUser() {
        // Stored data stay; the next loadUser reads them again and reruns notifyUserChanged.
        user = null;
    }

    public boolean hasStoredCredentials() {
        // With no cached user, credentials count as stored if an API id is present and decrypts,
        // or if both an access and a refresh token are non-empty. For example, an access token
        // with an empty refresh token and no API id gives false.
        if (user == null) {
            final String accessToken = secureStore.getDecryptedString("USER_ACCESS_TOKEN", "");
            final String refreshToken = secureStore.getDecryptedString("USER_REFRESH_TOKEN", "");

            return (secureStore.contains("USER_API_ID") && secureStore.getDecryptedString("USER_API_ID", null) != null)
                    || (accessToken != null && !accessToken.isEmpty() && refreshToken != null && !refreshToken.isEmpty());
        } else {
            return true;
        }
    }

    /**
     * Clears storage first, then in-memory session state, then each data set and the outside
     * services.
     */
    public void logout() {
        // Wipe all data on logout
        final SecurePreferences.SecureEditor secureEditor = secureStore.edit();
        secureEditor.remove("USER_API_ID");
        secureEditor.remove("USER_API_TOKEN");
        secureEditor.remove("USER_ID");
        secureEditor.remove("USER_ID_HASH");
        // Synchronous commit, so the encrypted ids are gone before anything below runs; the plain
        // preferences use apply.
        secureEditor.commit();

        // now remove all user stored preferences in shared preferences
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(emailPrefKey);
        prefsEditor.remove(fullNamePrefKey);
        prefsEditor.remove(phonePrefKey);
        prefsEditor.remove(languagePrefKey);
        prefsEditor.remove(zwavePrefKey);
        prefsEditor.remove(stackInfoPrefKey);

        // now clear all device related preferences
        Device2.clearPreferences(prefsEditor, context.getResources());
        prefsEditor.apply();

        // our registered clients/services will be impacted by logging out
        user = null;  // clear the cached user
        // user is cleared without notifyUserChanged, which reads the user's id and token and so
        // needs a non-null user.
        apiClient.setDeviceApi(null);
        // Zeroes the port and resets the device data sets before the release loop below.
        resetActiveState();
        setListener(null);
        setSuspended(false);

        // Every slot is non-null after the constructor, so each data set is released.
        for(DataSet<?> repo : dataSets) {
            // reset all current state
            repo.release();
        }

        commandQueue.initCaches();

        // Tells ButlerService to log out, then repeats the port and listener reset.
        clearServiceState();

        // The callback runs when the push library is ready, which may be after logout returns; the
        // alias is cleared there.
        UAirship.shared(new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airship) {
                airship.getPushManager().setAlias((String) null);
                airship.getPushManager().a(false);
                airship.getPushManager().b(false);
            }
        });

        getPubnub().shutdown();
        apiRequests.setUnauthorizedListener(null);
        // Drops the API tokens held by secureCloud, which sessionObserver fetched at login.
        secureCloud.clearTokens();
        ((AlarmStatusManager) getDataSet(ALARM_STATUS_INDEX)).clearNotification();
        new ServiceDownloadController(context).cancel();
        TransportManager.getInstance().reset();
        // Acts on the same PubnubManager that was shut down above.
        pubnub.removeUpdateListeners("night_vision_update");
    }

    /**
     * Also called by logout; sends COMMAND_LOGOUT to ButlerService, then zeroes the port and
     * clears the listener.
     */
    public void clearServiceState() {
        // clear out any persistent state managed by butler service
        ButlerService.sendCommand(context, null, ButlerService.COMMAND_LOGOUT);

        resetActiveState();
        setListener(null);
    }

    public void loadEnvironment() {
        final String envKey = context.getString(R.string.pref_key_environment);
        // The environment is stored as a string holding an integer index into
        // PiperConstants.environmentNames, defaulting to a resource value; a non-numeric value
        // makes Integer.valueOf throw NumberFormatException.
        final int env = Integer.valueOf(prefs.getString(envKey, context.getString(R.string.pref_default_env)));

        final String prefixKey = context.getString(R.string.pref_key_prefix_override);
        // An override prefix wins. It is trimmed, so a value of only spaces counts as empty and
        // the environment name is used instead.
        urlPrefix = prefs.getString(prefixKey, "").trim();
        if ("".equals(urlPrefix)) {
            urlPrefix = PiperConstants.environmentNames[env];
        }
    }

    public JSONObject getStackJson() {
        return getStackInfo().toDisplayJson();
    }

    public void saveDeviceInfo(final JSONObject info) {
        // A null object writes nothing.
        if (info == null)
            return;

        final SharedPreferences.Editor prefs = this.prefs.edit();
        // optString returns an empty string for an absent key, which putStringIfPresent skips, so
        // absent fields keep their earlier values. An info object holding only serial_number
        // updates just that key.
        putStringIfPresent(prefs, R.string.pref_key_device_serial_number, info.optString("serial_number"));
        putStringIfPresent(prefs, R.string.pref_key_device_software_version, info.optString("software_version"));
        putStringIfPresent(prefs, R.string.pref_key_device_api_version, info.optString("api_version"));
        prefs.apply();
    }

    /**
     * Skips null and empty values instead of writing them, so it never erases a stored value.
     */
    private void putStringIfPresent(final SharedPreferences.Editor editor, final int resId, final String value) {
        final String key = context.getResources().getString(resId);
        if (value != null && value.length() > 0)
            editor.putString(key, value);
    }

    /**
     * Passes the port to every device data set. isTunnelOpen reports true whenever the
     * port is above 0.
     */
    public void setApiPort(final int apiPort) {
        this.apiPort = apiPort;
        // Slots that are not DeviceRequestDataSet, such as the cloud-backed ones, are not told.
        for (DataSet<?> repo : dataSets) {
            if (repo instanceof DeviceRequestDataSet)
                ((DeviceRequestDataSet) repo).setApiPort(this.apiPort);
        }
    }

    public int getApiPort() { return apiPort; }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(final boolean suspended) {
        this.suspended = suspended;
    }

    public void setListener(final Device2 listener) {
        this.listener = listener;
    }

    /**
     * Sets the port to zero first, then resets every device data set.
     */
    public void resetActiveState() {
        // Port first, so the data sets see 0 before they reset; isTunnelOpen then reports false.
        setApiPort(0);
        for(DataSet<?> repo : dataSets)
            if (repo instanceof DeviceRequestDataSet)
                repo.reset();
    }

    public boolean isTunnelOpen() {
        return apiPort > 0;
    }

    public String getPendingToken() {
        return pendingToken;
    }

    public void clearPendingToken() {
        pendingToken = null;
    }

    public void setPendingToken(String pendingToken) {
        this.pendingToken = pendingToken;
    }

    public PubnubManager getPubnub() {
        return pubnub;
    }

    public StackInfo getStackInfo() {
        return stackInfo;
    }

    public ApiRequestFactory getApiClient() {
        return apiClient;
    }

    public String getSetupCredentials() {
        // Decrypts a string resource with SettingsCipher and builds the result with the platform
        // default charset; returns null when decryption gives nothing, so callers must handle
        // null.
        final byte[] encSettingBytes = context.getString(R.string.setup_credentials).getBytes();
        final byte[] settingBytes = SettingsCipher.decryptSetting(context, encSettingBytes);
        if (settingBytes == null) {
            LOG.error("SETUP CREDENTIALS ARE NULL!");
            return null;
        } else {
            return new String(settingBytes);
        }
    }

    public EventsManager getCommandQueue() {
        return commandQueue;
    }

    public ApiClient getSecureCloud() {
        return secureCloud;
    }

    public FeatureRequester getDeviceSettings() {
        return deviceSettings;
    }

    public FeatureSettings getSettingsStore() {
        return settingsStore;
    }

    public void goToLogin() {
        // Reuses the unauthorized path with a null request, which the listener ignores.
        LOG.debug("goToLogin called");
        if (unauthorizedListener != null) {
            unauthorizedListener.onUnauthorized(null);
        }
    }

    /**
     * Hands secureCloud a secure store fetched fresh from SettingsMigrator, not the one held in
     * secureStore.
     */
    public void onSecurePreferencesChanged() {
        LOG.debug("Changing cloudserviceapi securepreferences");
        secureCloud.setPrefs(SettingsMigrator.getSecureStore(context));
    }
}
