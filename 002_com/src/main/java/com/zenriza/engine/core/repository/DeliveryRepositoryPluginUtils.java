package com.zenriza.engine.core.repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Helpers of the delivery repository plugins.
 */
public final class DeliveryRepositoryPluginUtils {

	private DeliveryRepositoryPluginUtils() {
	}

	/** Writes (or replaces) a delivery file with the content given, making its folder if needed. */
	public static void writeDelivery(File file, InputStream content) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
