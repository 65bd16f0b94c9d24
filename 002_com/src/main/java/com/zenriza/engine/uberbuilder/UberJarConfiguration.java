package com.zenriza.engine.uberbuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What {@link UberJarBuilder} puts in a runnable runtime jar: the runtime folder (its classes and libraries, the jars
 * of its lib folder, and by default its modules folder and properties/log4j2.xml), the runtime configuration (the
 * engine parameters file given to EngineStartI -conf), the deliveries, and optionally another modules folder, another
 * log4j2 file and an additional folder whose content is put at the root of the runtime folder.
 */
public class UberJarConfiguration {

	private final File runtimeFolder;
	private final File runtimeConfigurationFile;
	private final List<File> deliveries = new ArrayList<>();
	private File moduleFolder;
	private File log4jConfigurationFile;
	private File additionalConfigurationFolder;

	public UberJarConfiguration(File runtimeFolder, File runtimeConfigurationFile) {
		this.runtimeFolder = runtimeFolder;
		this.runtimeConfigurationFile = runtimeConfigurationFile;
		File modules = new File(runtimeFolder, "modules");
		if (modules.isDirectory())
			this.moduleFolder = modules;
		File log4j = new File(runtimeFolder, "properties/log4j2.xml");
		if (log4j.isFile())
			this.log4jConfigurationFile = log4j;
	}

	public File getRuntimeFolder() {
		return runtimeFolder;
	}

	public File getRuntimeConfigurationFile() {
		return runtimeConfigurationFile;
	}

	public List<File> getDeliveries() {
		return deliveries;
	}

	public void addDelivery(File delivery) {
		deliveries.add(delivery);
	}

	public File getModuleFolder() {
		return moduleFolder;
	}

	public void setModuleFolder(File moduleFolder) {
		this.moduleFolder = moduleFolder;
	}

	public File getLog4jConfigurationFile() {
		return log4jConfigurationFile;
	}

	public void setLog4jConfigurationFile(File log4jConfigurationFile) {
		this.log4jConfigurationFile = log4jConfigurationFile;
	}

	public File getAdditionalConfigurationFolder() {
		return additionalConfigurationFolder;
	}

	public void setAdditionalConfigurationFolder(File additionalConfigurationFolder) {
		this.additionalConfigurationFolder = additionalConfigurationFolder;
	}
}
