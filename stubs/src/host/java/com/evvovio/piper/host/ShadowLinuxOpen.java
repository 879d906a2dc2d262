// The host's open(2) for framework code (IoBridge.open, as BitmapFactory.decodeFile uses under native
// graphics): a Robolectric shadow, registered in src/test/resources/robolectric.properties.
// Robolectric's own ShadowLinux picks read or read-write from the permission bits (0666 on every
// IoBridge open), so a read-only open of a missing file made an empty file.
package com.evvovio.piper.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** Opens for reading only when the flags ask for reading only, as Linux does. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxOpen extends ShadowLinux {

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        try {
            // Unlike Linux, O_CREAT, O_TRUNC and mode are ignored: any writing open creates a
            // missing file, and every failure gives EIO.
            return new RandomAccessFile(path, (flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY ? "r" : "rw").getFD();
        } catch (IOException e) {
            throw new ErrnoException("open", OsConstants.EIO);
        }
    }
}
