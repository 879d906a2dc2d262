/*
 * Fetches EULA text from the cloud service and records, in default shared preferences, the
 * accepted EULA version and the app version code that last ran. The constructor reads both stored
 * values and the installed versionCode once. requestEulaText then runs at most one request at a
 * time with token authentication off, fills eulaInfo and posts the outcome through handler to the
 * callbacks. Preference writes go through a weak Context reference and are skipped with an error
 * log once that Context is gone.
 */
package com.evvovio.piper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.model.HtmlNotice;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EulaUtility {
	private static final Logger logger = LoggerFactory.getLogger(EulaUtility.class);

	/**
	 * Created per instance, so callbacks run on the Looper of the thread that constructed this
	 * object.
	 */
	private Handler handler = new Handler();
	private WeakReference<Context> contextRef;
	private CloudApiService cloudApi;

	private int lastRunAppVersion;
	private int currentAppVersion;
	private int acceptedEulaVersion;

	private EulaRequestCallbacks callbacks;
	private CloudApiRequest request;
	private HtmlNotice eulaInfo = new HtmlNotice();

	public EulaUtility(Context context, CloudApiService cloudApi) {
		contextRef = new WeakReference<>(context);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		acceptedEulaVersion = settings.getInt("EULA_VERSION_ACCEPTED", 0);
		lastRunAppVersion = settings.getInt("APP_VERSION_LAST_RUN", 0);
		setCloudApi(cloudApi);
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			currentAppVersion = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("NameNotFoundException trying to set appVersionNow");
			// On lookup failure currentAppVersion takes the stored last-run code, which is 0 when
			// none was saved.
			currentAppVersion = lastRunAppVersion;
		}
	}

	public void setCloudApi(CloudApiService cloudApi){
		this.cloudApi = cloudApi;
	}

	public int getCurrentAppVersion() {
		return currentAppVersion;
	}
	
	public void requestEulaText(EulaRequestCallbacks callbacks, int eulaVersion) {
		if (request != null) {
			logger.debug("request in progress. ignoring call to asyncGetEulaText");
			return;
		}
		this.callbacks = callbacks;
		request = cloudApi.getEula(null, eulaVersion, new CloudApiRequest.Callbacks() {

			@Override
			public void onSuccess(ApiResponse response) {
				// The same eulaInfo object is reused and refilled by every successful request; its
				// min version is taken from the response status code.
				response.handleObject(eulaInfo);
				eulaInfo.setMinVersion(response.getStatusCode());

				handler.post(new Runnable() {

					@Override
					public void run() {
						request = null;
						if (EulaUtility.this.callbacks != null) {
							EulaUtility.this.callbacks.onEulaText(eulaInfo);
						} else {
							logger.warn("getEulaText:onCloudApiRequestSuccess: callbacks was null");
						}
					}
				});
			}

			@Override
			public void onError(final Exception exception) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						request = null;

						if (EulaUtility.this.callbacks != null) {
							EulaUtility.this.callbacks.onError(exception);
						} else {
							logger.warn("onCloudApiRequestError: callbacks was null");
						}
					}

				});
			}

		});
		// Set before execute so that it applies to this request.
		request.setTokenAuthDisabled(true);
		request.execute();	
	}

	public boolean requestEulaIfNeeded(EulaRequestCallbacks callbacks) {
		if (!isEulaRequired()) {
			return false;	
		}
		// isEulaRequired always returns true, so this starts a request unless one is pending,
		// using the accepted version read at construction; acceptEula does not update that field.
		requestEulaText(callbacks, acceptedEulaVersion);
		
		return true;
	}

	public boolean isEulaRequired() {
		return true;
	}

	public void saveAppVersion() {		
		Context context = contextRef.get();
		if (context != null) {
			PreferenceManager.getDefaultSharedPreferences(context)
			.edit()
			.putInt("APP_VERSION_LAST_RUN", currentAppVersion)
			.commit();
		} else {
			logger.error("saveAppVersion failed! context was null");
		}
	}

	public void acceptEula(int eulaVersion) {
		Context context = contextRef.get();
		if (context != null) {
			PreferenceManager.getDefaultSharedPreferences(context)
			.edit()
			.putInt("EULA_VERSION_ACCEPTED", eulaVersion)
			.putInt("APP_VERSION_LAST_RUN", currentAppVersion)
			.commit();
		} else {
			logger.error("accept failed! context was null");
		}
	}

	public void cancel() {
		callbacks = null;
		if (request != null) {
			request.cancel();
			request = null;
		}
	}

	public interface EulaRequestCallbacks {
		void onEulaText(HtmlNotice result);
		void onError(Exception exception);
	}

}
