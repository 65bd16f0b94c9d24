package com.zenriza.engine.main.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.drarara.xdi.runtime.repository.delivery.HttpDeliveryRepositoryV2Plugin;
import com.drarara.xdi.stubs.analytics.AnalyticsServer;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin.DeliveryInfo;
import com.zenriza.engine.shared.configuration.repository.RepositoryConfigurationProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP repository V2 keeps its list and its cached deliveries when the server answers 304 to the list's
 * checksum, and drops the cached content of a delivery whose id has changed.
 */
class AnalyticsV3RepositoryTest {

	@TempDir
	Path tmp;

	@Test
	void notModifiedListKeepsTheCache() throws Exception {
		Path served = tmp.resolve("analytics/dev/demo/main/hello.deliv");
		Files.createDirectories(served.getParent());
		Files.writeString(served, "<delivery id=\"hello\" version=\"1\"/>");
		// The URL below takes its port from getPort, not from the 0 given here.
		AnalyticsServer analytics = new AnalyticsServer(tmp.resolve("analytics").toFile(), 0);
		try {
			String xml = "<repositories><repository name=\"analytics2\" class=\"" + HttpDeliveryRepositoryV2Plugin.class.getName()
					+ "\" url=\"http://127.0.0.1:" + analytics.getPort() + "\" environment=\"dev\" defaultDeliveryPath=\"demo/main\"/></repositories>";
			IDeliveryRepositoryPlugin repository = new HttpDeliveryRepositoryV2Plugin().createPlugin(
					RepositoryConfigurationProvider.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getConfigurations().get(0), null);
			File cacheFolder = tmp.resolve("cache").toFile();
			repository.setCacheFolder(cacheFolder);

			DeliveryInfo first = repository.getDeliveryInfo("hello");
			File cached = repository.getDeliveryContent(first);
			// The cached file sits at the cache folder plus defaultDeliveryPath plus the served
			// name, here cache/demo/main/hello.deliv.
			assertEquals(new File(cacheFolder, "demo/main/hello.deliv"), cached);
			assertEquals(Files.readString(served), Files.readString(cached.toPath()));

			// past the refresh delay, the list is asked again with its checksum: 304, nothing changes
			Thread.sleep(1100);
			DeliveryInfo again = repository.getDeliveryInfo("hello");
			// assertSame rather than assertEquals: after a 304 the very same info and cached file
			// are kept, not rebuilt copies.
			assertSame(first, again);
			assertSame(cached, again.getFile());

			// the delivery changes on the server: a new list, a new id, the cached content is dropped and read again
			Files.writeString(served, "<delivery id=\"hello\" version=\"2\"/>");
			// This waits as long as before, so the list is asked for again.
			Thread.sleep(1100);
			DeliveryInfo changed = repository.getDeliveryInfo("hello");
			assertNotEquals(first.getId(), changed.getId());
			// A null file shows the cached content was dropped along with the old id.
			assertNull(changed.getFile());
			assertEquals(Files.readString(served), Files.readString(repository.getDeliveryContent(changed).toPath()));
		} finally {
			// The server is stopped even when an assertion fails.
			analytics.stop();
		}
	}
}
