package com.drarara.xdi.security.zip;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * A zip archive (a package) read through commons-compress, whose entries are only ever written inside the folder they
 * are extracted to: {@link #safeCreateOutputFile(File, ZipArchiveEntry)} refuses an entry whose name leads out of it
 * ("../", absolute names).
 */
public class ZipSecureFile implements Closeable {

	private final ZipFile zipFile;

	public ZipSecureFile(File file) throws IOException {
		this.zipFile = ZipFile.builder().setFile(file).get();
	}

	public Enumeration<ZipArchiveEntry> getEntries() {
		return zipFile.getEntries();
	}

	public ZipArchiveEntry getEntry(String name) {
		return zipFile.getEntry(name);
	}

	public InputStream getInputStream(ZipArchiveEntry entry) throws IOException {
		return zipFile.getInputStream(entry);
	}

	/**
	 * The file the entry is extracted to in the folder (the working folder when null).
	 * 
	 * @throws IOException when the entry would land outside the folder
	 */
	public File safeCreateOutputFile(File folder, ZipArchiveEntry entry) throws IOException {
		File base = (folder == null ? new File("") : folder).getCanonicalFile();
		File out = new File(base, entry.getName()).getCanonicalFile();
		if (!out.toPath().startsWith(base.toPath())) {
			throw new IOException("The entry " + entry.getName() + " is outside of the target folder " + base);
		}
		return out;
	}

	@Override
	public void close() throws IOException {
		zipFile.close();
	}
}
