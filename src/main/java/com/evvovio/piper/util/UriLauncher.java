/*
 * Opens a URI string with a VIEW intent; startActivity throws ActivityNotFoundException when no
 * app handles it.
 */
package com.evvovio.piper.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UriLauncher {
    public static void openUri(Context context, String uriString) {
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }
}
