/*
 * Checks a cloud service for the newest app version at most once every 12 hours and reports
 * whether it is newer than the version string held in isOutdated. checkForUpdate reads a timestamp
 * from default shared preferences, starts one request at a time, parses the reply into a
 * FirmwareInfo, stores the check time, then posts the outcome to mainHandler for the callbacks.
 * The request field serves as the in-progress flag; cancel clears it along with the callbacks.
 */
package com.evvovio.piper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.model.FirmwareInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppVersionUtility {
	private static final Logger logger = LoggerFactory.getLogger(AppVersionUtility.class);

	/**
	 * Handler() binds to the Looper of the thread that first initializes this class, and every
	 * instance delivers its callbacks through it.
	 */
	private static Handler mainHandler = new Handler();

	private Context context;
	private CloudApiService cloudApi;

	private AppVersionRequestCallbacks callbacks;
	private CloudApiRequest request;
	private FirmwareInfo appVersion;

	public AppVersionUtility(Context context, CloudApiService cloudApi) {
		this.context = context;
		setCloudApi(cloudApi);
	}

	public void setCloudApi(CloudApiService cloudApi){
		this.cloudApi = cloudApi;
	}

	public FirmwareInfo getAppVersion() {
		return appVersion;
	}

	public void checkForUpdate(AppVersionRequestCallbacks callbacks) {
		// A second call while a request is pending is dropped, and its callbacks are never called.
		if (request != null) {
			logger.debug("request in progress. ignoring call to getServerAppVersion");
			return;
		}

		this.callbacks = callbacks;

		logger.debug("Checking if we should do the update...");
		if( !shouldCheckServer() ) {
			// When throttled, callers are told up to date with a null FirmwareInfo, synchronously
			// on the calling thread.
			this.callbacks.onUpToDate(null);
			logger.debug("Should not be checking server");
			return;
		}

		request = cloudApi.getAppInfo(new CloudApiRequest.Callbacks() {
			@Override
			public void onSuccess(ApiResponse response) {
				appVersion = new FirmwareInfo();
				response.handleObject(appVersion);
				logger.debug("App version set to " + appVersion.getVersion());
				// The timestamp is written only on success, so after an error the next call goes
				// to the server at once.
				markUpdateCheckDone();
				logger.debug("Update check marked as done.");
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						request = null;
						if (AppVersionUtility.this.callbacks != null) {
							if(isOutdated()){
								Log.d(AppVersionUtility.class.getSimpleName(), "Old version callback.");
								AppVersionUtility.this.callbacks.onOutdated(appVersion);
							} else {
								Log.d(AppVersionUtility.class.getSimpleName(), "Up to date callback.");
								AppVersionUtility.this.callbacks.onUpToDate(appVersion);
							}
						} else {
							logger.warn("getEulaText:onCloudApiRequestSuccess: mCallbacks was null");
						}
					}
				});
			}

			@Override
			public void onError(final Exception exception) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						request = null;
						if (AppVersionUtility.this.callbacks != null) {
							AppVersionUtility.this.callbacks.onError(exception);
						} else {
							logger.warn("onCloudApiRequestError: mCallbacks was null");
						}
					}
				});
			}
		});
		request.execute();
	}

	public boolean shouldCheckServer() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as 0, so the first check always goes to the server; if the clock is
		// set back so elapsed is negative, checks are skipped until it passes the stored time
		// again.
		long lastCheck = settings.getLong("LAST_UPGRADE_CHECK_DATE_KEY", 0);
		long elapsedSinceLastCheck = System.currentTimeMillis() - lastCheck;
		logger.debug("Time since last update is "+elapsedSinceLastCheck+"ms.");
		long checkInterval = 43200000L; // 12 hours
		logger.debug("Update interval is "+checkInterval+"ms.");

		if(elapsedSinceLastCheck >= checkInterval) {
			logger.debug("Will check the server.");
			return true;
		} else {
			logger.debug("Should not check the server, too soon.");
			return false;
		}
	}

	private void markUpdateCheckDone() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("LAST_UPGRADE_CHECK_DATE_KEY", System.currentTimeMillis());
		editor.apply();
	}

	public void cancel() {
		callbacks = null;
		if (request != null) {
			request.cancel();
			request = null;
		}
	}

	private boolean isOutdated() {
		if (appVersion == null || appVersion.getVersion() == null) {
			logger.error("App version check called without retrieved application version.");
			return false;
		}
		String versionNow = "2.8.3";
		int difference = compareVersions(appVersion.getVersion(), versionNow);
		// Positive means the server version is newer: server "2.9.0" against "2.8.3" gives 1 and
		// onOutdated, while equal or older versions count as up to date.
		return difference > 0;
	}

	private static int compareVersions(String version1, String version2){
		// Every character but digits and dots is removed, so "v2.8.3" equals "2.8.3"; parts are
		// then compared as integers from the left. For "2.10" against "2.8", 10 > 8 gives 1; for
		// "2.8" against "2.8.3", all shared parts match, so the longer one wins and the result is
		// -1.
		version1 = version1.replaceAll("[^\\d.]", "");
		version2 = version2.replaceAll("[^\\d.]", "");
		String[] part1 = version1.split("\\.");
		String[] part2 = version2.split("\\.");
		int i=0;
		while (i < part1.length && i < part2.length && part1[i].equals(part2[i])) {
			i++;
		}
		if (i < part1.length && i < part2.length)
			return Integer.signum(Integer.valueOf(part1[i]).compareTo( Integer.valueOf(part2[i])) );
		else
			return Integer.signum(part1.length - part2.length);
	}

	public interface AppVersionRequestCallbacks {
		void onUpToDate(FirmwareInfo appVersion);
		void onOutdated(FirmwareInfo appVersion);
		void onError(Exception exception);
	}
}
