package com.melsavel.jet.core;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;

/**
 * A zip file (such as the OBB expansion file) whose entries are stored uncompressed, so that each
 * entry can be handed to a player as a window of the zip file itself.
 */
public class ZipResourceFile {

	private final File m_File;

	public ZipResourceFile(String path) {
		m_File = new File(path);
	}

	/**
	 * The entry's bytes inside the zip file, or null when the zip has no such entry.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String name) throws IOException {
		try (ZipFile zip = ZipFile.builder().setFile(m_File).get()) {
			ZipArchiveEntry entry = zip.getEntry(name);
			if (entry == null) {
				return null;
			}
			// A descriptor of its own is opened because the ZipFile closes its handle when the try
			// block ends; the caller owns pfd.
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(m_File, ParcelFileDescriptor.MODE_READ_ONLY);
			// The window holds the entry's raw bytes, so only stored entries read as content; a
			// 20-byte stored entry gives length 20.
			return new AssetFileDescriptor(pfd, entry.getDataOffset(), entry.getCompressedSize());
		}
	}
}
