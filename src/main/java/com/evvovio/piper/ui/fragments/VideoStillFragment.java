/*
 * Shows a cached still image for one device and refreshes it while the fragment is resumed.
 * onCreateView turns the position argument into that device's ID hash in currentVideoPath, then
 * decodes the cached file for that hash. onResume registers the hash with ThumbnailRegistry and
 * starts a runnable that re-posts itself on the handler to request new thumbnails. The registry
 * answers through onThumbnailReady, which decodes only a newer file in a ThumbnailTask, and
 * displayBitmap shows the result and reports it to a listening parent. onPause unregisters the
 * hash and clears the handler, so calls come in lifecycle pairs.
 */
package com.evvovio.piper.ui.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.FamilyDataSet;
import com.evvovio.piper.data.StatusDataSet;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.ui.VideoActivity;
import com.elnotra.piper.thumbnails.FadingImageview;
import com.elnotra.piper.thumbnails.ThumbnailRegistry;
import com.elnotra.piper.thumbnails.ThumbnailService;
import com.elnotra.piper.transport.TransportInfo;
import com.elnotra.piper.transport.TransportManager;
import com.elnotra.piper.util.ImageDecoder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the still thumbnail for one entry of the family data set's device list, chosen by the
 * position argument, and keeps it fresh by polling while the fragment is resumed.
 */
public class VideoStillFragment extends AlarmAwareFragment
		implements View.OnClickListener, ThumbnailRegistry.ThumbnailListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(VideoStillFragment.class);
	private static final String EXTRA_POSITION = "EXTRA_POSITION";

	private FadingImageview imageView;;
	private ThumbnailRegistry thumbnailManager;
	/**
	 * Created in onCreateView, which runs before onResume, so startThumbnailUpdates can post to
	 * it.
	 */
	private Handler handler;

	/**
	 * Holds a device ID hash, not a file path. It is the key for the registry, the transport
	 * lookup and the cache file name, and it stays null until refreshPath finds a device.
	 */
	private String currentVideoPath;
	/**
	 * Modification time of the last thumbnail file seen. It starts at 0, so the first existing
	 * file always counts as newer.
	 */
	private long lastModified = 0;
	private int position;

	private FamilyDataSet videoDataStore;

	/**
	 * Set only when the parent fragment implements the interface, and cleared in onDetach.
	 */
	private onThumbnailUpdatedListener listener;
	//create a setting variable to control the thumbnail fade effect
	private boolean instantDisplay = true  ;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.video_screen, container, false);
		videoDataStore = (FamilyDataSet) getServices().getDataSet(AppSessionManager.FAMILY_INDEX);

		if (getArguments() != null) {
			position = getArguments().getInt(EXTRA_POSITION);
		}
		// The path must be resolved before loadThumbnail, because getThumbnailFilePath returns
		// null while currentVideoPath is null.
		refreshPath();

		imageView = (FadingImageview) view.findViewById(R.id.fading_image_view);
		loadThumbnail(getThumbnailFilePath());
		imageView.setOnClickListener(this);

		// initialize thumbnail manager
		thumbnailManager = ThumbnailRegistry.getInstance();
		handler = new Handler();

		return view;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (getParentFragment() instanceof onThumbnailUpdatedListener)
		{
			listener = (onThumbnailUpdatedListener) getParentFragment();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		refreshPath();
		// refreshPath runs first so the registered key matches the current device list. onPause
		// unregisters this same value.
		thumbnailManager.register(currentVideoPath, this);
		startThumbnailUpdates();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		thumbnailManager.unregister(currentVideoPath);
		stopThumbnailUpdates();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	/**
	 * Works on a copy of the device list. When position is out of range, for example position 2
	 * with two devices, currentVideoPath keeps its old value, possibly null.
	 */
	private void refreshPath()
	{
		List<Device2> videos = videoDataStore.getDeviceList().copyDevices();
		//refresh postition
		if (getArguments() != null) {
			position = getArguments().getInt(EXTRA_POSITION);
		}
		if (position < videos.size()) {
			Device2 video = videos.get(position);
			currentVideoPath = video.getDeviceIdHash();
		}
	}

	@Override
	public void onClick(View v)
	{
		openVideo(currentVideoPath);
	}

	/**
	 * A null path does nothing. While CONNECTING the tap is only logged. The failure dialog needs
	 * both a state other than CONNECTED and a recorded error, so a disconnected state without an
	 * error still opens live video.
	 */
	private void openVideo(final String videoPath)
	{
		if (videoPath != null)
		{
			TransportInfo transportInfo = TransportManager.getInstance().getTransportInfo(videoPath);
			if (transportInfo.connectionState == TransportInfo.ConnectionState.CONNECTING)
			{
				LOGGER.debug("ignoring attempt to start live video while CONNECTING");
			}
			else
			{
				if (transportInfo.connectionState != TransportInfo.ConnectionState.CONNECTED && transportInfo.getError() != null)
				{
					LOGGER.debug("reporting transport ERROR state {}", transportInfo.getError());
					getPiperActivity().showConnectionFailedDialog();
				}
				else
				{
					VideoActivity.startLiveActivity(getActivity(), videoPath);
				}
			}
		}
	}

	/**
	 * Each run re-posts itself, so polling continues until stopThumbnailUpdates clears the
	 * handler. The default gap is 30000 ms. For the handshake session's own device while the
	 * transport is disconnected, it skips the request and retries after 2113 ms. Other devices are
	 * requested whatever the connection state, and a null path or no session device only
	 * reschedules.
	 */
	Runnable thumbnailRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			LOGGER.debug("getThumbnailRunnable {}", currentVideoPath);

			int delayMillis = 30000;
			if (currentVideoPath != null)
			{
				StatusDataSet sessionStatus = (StatusDataSet) getServices().getDataSet(AppSessionManager.HANDSHAKE_INDEX);
				if (sessionStatus.getDevice() != null)
				{
					if (sessionStatus.getDevice().getDeviceIdHash().equals(currentVideoPath))
					{
						if (TransportManager.getInstance().isConnected())
						{
							thumbnailManager.requestThumbnail(getContext(), currentVideoPath, false);
						}
						else
						{
							delayMillis = 2113;
							LOGGER.debug("Delaying thumbnail for {}", currentVideoPath);
						}
					}
					else
					{
						thumbnailManager.requestThumbnail(getContext(), currentVideoPath, false);
					}
				}
			}
			handler.postDelayed(thumbnailRunnable, delayMillis);
		}
	};

	public void startThumbnailUpdates()
	{
		// The first tick runs at once on the calling thread, and later ticks come from the
		// handler.
		thumbnailRunnable.run();
	}

	public void stopThumbnailUpdates()
	{
		// A null token removes every callback and message on this handler, which holds only the
		// polling runnable.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onThumbnailReady(String path, boolean instant)
	{
		// The new time is stored even when no load follows. Example: stored 1000 and file time
		// 2000 loads the file, while file time 2000 a second time is skipped.
		long lastThumbnailLastModified = lastModified;
		lastModified = getLastModified(path);
		//set the instant attribute when the thumbnail is ready
		this.instantDisplay = instant;
		if (lastThumbnailLastModified < lastModified)
		{
			loadThumbnail(path);
		}
	}

	public void loadThumbnail(String path)
	{
		new ThumbnailTask(imageView).execute(path);
	}

	private long getLastModified(String path)
	{
		// File.lastModified returns 0 for a missing file, so a missing thumbnail never looks
		// newer.
		return path == null ? 0 : new File(path).lastModified();
	}

	/**
	 * A null bitmap shows the placeholder. The parent is notified only while resumed, with the
	 * cache file's current modification time.
	 */
	public void displayBitmap(Bitmap bitmap)
	{
		if (imageView != null)
		{
			if (bitmap != null)
			{
				//display instantly when requested, otherwise use animated fade
				if (instantDisplay) {
					imageView.setCurrentImage(bitmap);
				} else {
					imageView.setImage(bitmap);
					LOGGER.debug("Updating thumbnail for {}", currentVideoPath);
				}
			}
			else
			{
				imageView.showPlaceholder();
			}
			if (listener != null && isResumed())
			{
				listener.onThumbnailUpdated(currentVideoPath, getLastModified(getThumbnailFilePath()));
			}
		}
	}

	private String getThumbnailFilePath()
	{
		// The cache file sits in the activity's private files directory, named from the device ID
		// hash.
		String cacheFilePath = null;
		if (currentVideoPath != null)
		{
			File thumbnailFile = getActivity().getFileStreamPath(ThumbnailService.buildCacheFileName(currentVideoPath));
			if (thumbnailFile != null)
			{
				cacheFilePath = thumbnailFile.getAbsolutePath();
			}
		}
		return cacheFilePath;
	}

	public static int getPosition(Bundle bundle) {
		return bundle.getInt(EXTRA_POSITION);
	}

	public static Bundle createArguments(int position) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_POSITION, position);
		return args;
	}

	/**
	 * Decodes off the main thread, and onPostExecute delivers the result back on the main thread.
	 */
	private class ThumbnailTask extends AsyncTask<String, Void, Bitmap>
	{
		private final WeakReference<FadingImageview> imageViewRef;

		public ThumbnailTask(FadingImageview imageView)
		{
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewRef = new WeakReference<>(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params)
		{
			return decodeThumbnail(params);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			deliverBitmap(bitmap);
		}

		protected Bitmap decodeThumbnail(String... params)
		{
			Resources resources = Resources.getSystem();
			DisplayMetrics metrics = resources.getDisplayMetrics();

			int width = metrics.widthPixels;
            // Height follows a 21:9 ratio to the screen width. Example: width 1080 gives 9720 /
            // 21.0 = 462.86, cast to 462.
            int height = (int) (width * 9 / 21.0);
            String path = params[0];
            WeakReference<Bitmap> weakRef = new WeakReference<>(createThumbnail(path, width, height));
            return weakRef.get();
		}

		protected void deliverBitmap(Bitmap bitmap)
		{
			// If the view captured when the task started has been collected, the bitmap is
			// dropped. Otherwise displayBitmap checks the fragment's own field, which onDestroy
			// clears.
			final FadingImageview imageView = imageViewRef.get();
			if (imageView != null)
			{
				displayBitmap(bitmap);
			}
		}

        /**
         * Returns null when no device path is set or decoding fails. extractThumbnail scales and
         * crops the decoded region to the exact size, and OPTIONS_RECYCLE_INPUT lets it recycle
         * the decoded bitmap.
         */
        private Bitmap createThumbnail(String path, int width, int height)
        {
            Bitmap thumb = null;
            if (currentVideoPath != null)
            {
                Bitmap original = ImageDecoder.decodeCenteredRegion(path, width, height);
                if (original != null)
                {
                    thumb = new WeakReference<>(ThumbnailUtils.extractThumbnail(
                            original, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)).get();
                }
            }
            return thumb;
        }
    }


	/**
	 * Dropping the view here turns later task results and displayBitmap calls into no-ops.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (imageView != null)
		{
			imageView.setCurrentImage(null);
			imageView.setVisibility(View.GONE);
			imageView = null;
		}
	}

	public interface onThumbnailUpdatedListener
	{
		/**
		 * Receives currentVideoPath and the cache file's modification time.
		 */
		void onThumbnailUpdated(String macAddress, long lastModified);
	}

}
