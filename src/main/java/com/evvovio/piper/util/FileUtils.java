/*
 * Filesystem helpers that create a directory or fail, copy a file through NIO channels, pick a
 * free numbered file name, and check free space with a fixed margin. Each method is static and
 * independent, and ensureDirectory reports failure by throwing IllegalStateException.
 */
package com.evvovio.piper.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

	private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

	public static void ensureDirectory(File directory) {
		if (directory == null) {
			throw new IllegalStateException("Failed to get external storage directory");
		} else if (directory.exists()) {
			if (!directory.isDirectory()) {
				throw new IllegalStateException(directory.getAbsolutePath() +
						" already exists and is not a directory");
			}
		} else {
			if (!directory.mkdirs()) {
				throw new IllegalStateException("Unable to create directory: " +
						directory.getAbsolutePath());
			}
		}
	}

	public static void copyFile(File source, File dest) throws IOException {
		logger.debug("copying {} => {}", source, dest);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel src = null;
		FileChannel dst = null;
		try {
			fis = new FileInputStream(source);
			fos = new FileOutputStream(dest);
			src = fis.getChannel();
			dst = fos.getChannel();
			long bytesToTransfer = src.size();
			logger.debug("bytesToTransfer={}", bytesToTransfer);
			// transferTo is called repeatedly until the whole source size has been transferred.
			long position = 0;
			while (position < bytesToTransfer) {
				long transferred = src.transferTo(position, bytesToTransfer - position, dst);
				// A zero-byte transfer stops the loop so it cannot repeat forever; the copy then
				// ends without an exception.
				if (transferred <= 0) {
					break;
				}
				position += transferred;
			}
		} finally {
			// Channels close before their streams, and closeQuietly only logs, so each close is
			// tried even if an earlier one fails.
			closeQuietly(src);
			closeQuietly(dst);
			closeQuietly(fis);
			closeQuietly(fos);
			logger.debug("finished closing");
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ex) {
				logger.error("IOException closing {}, {}", closeable, ex.getMessage());
			}
		}
	}

	public static File getAvailableFileName(File baseFile) {
		String name = baseFile.getName();
		// The extension starts at the last dot, so "clip.mp4" becomes "clip-1.mp4", then
		// "clip-2.mp4" while those exist; a name with no dot such as "log" becomes "log-1".
		int separatorLen = name.lastIndexOf(".");
		if (separatorLen < 0) {
			separatorLen = name.length();
		}
		String ext = name.substring(separatorLen);
		String basename = name.substring(0, separatorLen);
		logger.debug("getAvailableFileName: basename={}, ext={}", basename, ext);
		int octet = 0;
		while( baseFile.exists() ) {
			octet++;
			baseFile = new File(baseFile.getParentFile(), basename + "-" + octet + ext);
		}
		return baseFile;
	}

	public static boolean hasEnoughSpace(File outputFile, long bytesRequired) {

		long additionalSpace = 10*1024*1024L;

		File availFile = outputFile;
		if (!availFile.exists()) {
			availFile = outputFile.getParentFile();
		}

		long availableSpace = availFile.getFreeSpace();
		// The 10 MiB margin adds to bytesRequired and the test is strict: 5 MiB needed passes only
		// with more than 15728640 bytes free. A missing file is measured on its parent, and
		// getFreeSpace returns 0 for a path that does not exist, which gives false.
		return ( bytesRequired + additionalSpace ) < availableSpace;
	}
}
