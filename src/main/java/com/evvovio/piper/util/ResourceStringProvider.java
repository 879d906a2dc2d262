package com.evvovio.piper.util;

import android.content.res.Resources;

import java.lang.ref.WeakReference;

/**
 * Simple wrapper around android.content.res.Resources that implements the StringFormatter interface. 
 * Holds a weak reference so if the resources are released this returns null
 *
 */
public class ResourceStringProvider implements StringFormatter {

	/**
	 * Resources are held weakly. format() returns null once they have been collected.
	 */
	private final WeakReference<Resources> resources;
	
	public ResourceStringProvider(Resources resources) {
		this.resources = new WeakReference<Resources>(resources);
	}
	
	@Override
	public String format(int resId, Object...  formatArgs) {
		Resources resources = this.resources.get();
		String result = null;
		if (resources != null) {
			result = resources.getString(resId, formatArgs);
		}
		return result;		
	}

}
