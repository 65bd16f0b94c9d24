/*
 * Describes a file-system delivery store. Its folder comes from the required "folder" property
 * and, when a path resolver is given, is passed through that resolver.
 */
package com.zenriza.engine.main.repository.stores;

import com.zenriza.engine.core.repository.CommonDeliveryRepositoryStore;
import com.zenriza.engine.shared.plugin.IPluginFactory;

import java.io.File;

public final class FileRepositoryStore extends CommonDeliveryRepositoryStore {

	String folder;

	public FileRepositoryStore(IPluginFactory.IPluginConfiguration cfg,IPluginFactory.IRelativePathResolver resolver ) {
		super(cfg);
		this.folder = cfg.getProperty("folder");
		// A missing property fails construction, so a constructed store starts with a non-null
		// folder.
		if (this.folder == null) {
			throw new RuntimeException(String.format(Messages.getString("FileRepositoryStore.0"), getName()));
		}
		if(resolver !=null) {
			this.folder = resolver.resolve(this.folder);
		}
	}
	public final File getAbsoluteFolder() {
		// The File is built from the folder string as stored, so it is absolute only if that
		// string is.
		File file = this.folder == null ? null : new File(this.folder);
		return file;
	}
	@Override
	public final String getType() {
		return "File";
	}

}
