package com.zenriza.engine.main.repository.impl;

import com.zenriza.engine.core.repository.IDeliveryRepositoryInfo;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.main.repository.stores.HttpRepositoryStore;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.zenriza.engine.shared.plugin.IPluginFactory;
import com.zenriza.runtime.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Base class for repositories reached over http
public abstract class CommonAnalyticsRepository implements IDeliveryRepositoryPlugin {

	/** Last successful access to the distant repo */
	private long lastCorrectTime = 0;

	/**
	 * Always ends with "/", so queries are appended without a leading separator.
	 */
	private final String rootUrl;

	/**
	 * Null until setCacheFolder is called; downloaded files then resolve against the working
	 * directory.
	 */
	protected File cacheFolder = null;

	// Configuration of the remote http repository
	protected final HttpRepositoryStore httpRepositoryStore;

	// Associates deliveries names and infos, contains eventually the cached path
	protected final Map<String, DeliveryInfo> deliveriesInfo = Collections.synchronizedMap(new HashMap<String, DeliveryInfo>());

	// Common
	protected static final String pathSeparator = "/";
	protected static final String paramStarter = "?";
	protected static final String paramSeparator = "&";

	// When connecting, the encoding to use
	protected static final String encoding = "UTF-8";

	/** Base 64 username/password exchange */
	private static final String base64Separator = ":";
	private static final String authorization = "Authorization";
	private static final String basic = "Basic ";

	protected static final int httpOk = 200;
	/**
	 * connect returns responses below 400, so a 304 reaches the caller instead of being thrown.
	 */
	protected static final int httpNotModified = 304;
	private static final int httpBadRequest = 400;

	// Min lap time to start a sync of deliveries infos again
	protected static final int refreshDelay = 1000;

	/** Rest connector for http */
	private HttpClient httpClient;


	/** Simple constructor */
	protected CommonAnalyticsRepository(IPluginFactory.IPluginConfiguration conf, IPluginFactory.IRelativePathResolver resolver) {
		// The store reads the connection settings from the plugin configuration once, here.
		httpRepositoryStore = new HttpRepositoryStore(conf, resolver);
		rootUrl = httpRepositoryStore.getUrl() + "/";
		// Creates a default http client
		httpClient = HttpClient.newHttpClient();
	}


	@Override
	public IDeliveryRepositoryInfo getInfos() {
		return httpRepositoryStore;
	}

	@Override
	public final File getDeliveryContent(DeliveryInfo deliveryInfo) throws Exception {

		// A null info gives a null file and no request.
		if (deliveryInfo != null) {

			// Needs to load it from the source
			if (deliveryInfo.getFile() == null) {

				// Content is downloaded only when no file is cached, so a cached file is returned
				// without contacting the server.
				String query = getSynchronizeQuery(deliveryInfo);

				HttpResponse<InputStream> response = connect(query);

				String deliveryName = deliveryInfo.getName();
				String errorMessagePrefix = Messages.getString("CommonAnalyticsRepository.0") + deliveryName + Messages.getString("CommonAnalyticsRepository.1"); //$NON-NLS-1$ //$NON-NLS-2$

				// Might return no error because it is only a "lost connectivity tolerance" case
				if (response == null) {
					// A null response means the server was unreachable within the tolerance
					// period, but no content can be returned, so it still fails.
					throw new IOException(errorMessagePrefix + Messages.getString("CommonAnalyticsRepository.2")); //$NON-NLS-1$
				}

				int responseCode = response.statusCode();
				switch (responseCode) {
					case CommonAnalyticsRepository.httpOk:
						try (InputStream inputStream = response.body()) {
							// A name holding separators, e.g. "P/K/app", maps to
							// <cache>/P/K/app.deliv; mkdirs below creates the P/K folders.
							File f = new File(cacheFolder, deliveryName + ".deliv"); //$NON-NLS-1$
							// Checked before any folder is created or file written.
							checkInsideCacheFolder(f, deliveryName);
							f.getParentFile().mkdirs();
							try (OutputStream outStream = new FileOutputStream(f)) {
								IOUtils.copy(inputStream, outStream);
							}
							// Set only after the copy completes, so a failed copy leaves the entry
							// marked as not cached.
							deliveryInfo.setFile(f);
						}
						break;
					// Nothing is cached on 304, so the method returns null for an entry without a
					// file.
					case CommonAnalyticsRepository.httpNotModified:
						break;
					default:
						// Any other status below 400 fails with the response body in the message.
						String responseMessage = new String(response.body().readAllBytes());
						throw new IOException(errorMessagePrefix + responseMessage);
				}
			}
			return deliveryInfo.getFile();
		}
		return null;
	}

	@Override
	public final DeliveryInfo putDelivery(InputStream inputStream /* not used */, String name /* not used */) throws Exception {
		throw new IOException(Messages.getString("CommonAnalyticsRepository.3")); //$NON-NLS-1$
	}

	@Override
	public final void removeDelivery(String name /* not used */) throws Exception {
		throw new IOException(Messages.getString("CommonAnalyticsRepository.4")); //$NON-NLS-1$
	}

	/**
	 * Sends a GET to rootUrl + query. Statuses of 400 or more throw with the response body; a lost
	 * connection returns null while still within the tolerance period.
	 */
	protected final HttpResponse<InputStream> connect(String query) throws Exception {

		try {
			HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(rootUrl + query)).GET();
			// Applies optional authentication

			String user = httpRepositoryStore.getUser();

			// Basic authentication is sent only when a user is configured and a password can be
			// found.
			if (user != null) {

				String clearPassword = httpRepositoryStore.getUncryptedPassword();
				String cryptedPassword = httpRepositoryStore.getPassword();

				// The stored password is converted only when no plain password is configured.
				if (clearPassword == null && cryptedPassword != null) {
					// Decrypts the stored password
					SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
					semaphoreManager.getIsSemaphore(Messages.getString("CommonAnalyticsRepository.5")); //$NON-NLS-1$
					clearPassword = semaphoreManager.getStringAsciiInfo(cryptedPassword);
				}
				if (clearPassword != null) {
					// Header value is "Basic " followed by Base64 of "user:password".
					String encoded = Base64.getEncoder().encodeToString((user + base64Separator + clearPassword).getBytes());
					requestBuilder.header(authorization, basic + encoded);
				}
			}

			HttpResponse<InputStream> response = httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
			if (response.statusCode() >= httpBadRequest) {
				throw new IOException(Messages.getString("CommonAnalyticsRepository.6") + query + " " + new String(response.body().readAllBytes())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Only responses below 400 reset the tolerance window.
			lastCorrectTime = System.currentTimeMillis();
			return response;
		} catch (final ConnectException connectException) {
			// Since lastCorrectTime starts at 0, a connection failure before any success nearly
			// always throws. With a 60000 ms tolerance and a success 10000 ms ago, null is
			// returned.
			long connectionTimeDelta = System.currentTimeMillis() - lastCorrectTime;
			long unreachableTolerancePeriod = httpRepositoryStore.getUnreachableTolerancePeriod();
			if (unreachableTolerancePeriod <= connectionTimeDelta) {
				throw connectException;
			} else {
				return null;
			}
		}
	}

	// Ensures the given file lies within the cache folder
	private void checkInsideCacheFolder(File f, String deliveryName) throws IOException {
		// Without a cache folder the working directory is the base the file must stay within.
		File base = cacheFolder != null ? cacheFolder : new File("");
		java.nio.file.Path basePath = base.toPath().toAbsolutePath().normalize();
		java.nio.file.Path filePath = f.toPath().toAbsolutePath().normalize();
		// Rejects names that normalize outside the base, such as "../x", and names that resolve to
		// the base itself.
		if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
			throw new IOException("Invalid delivery name: " + deliveryName); //$NON-NLS-1$
		}
	}

	// The query to use to synchronize a delivery content
	protected abstract String getSynchronizeQuery(DeliveryInfo deliveryInfo);

	// The query to use to get the delivery content only
	protected abstract String getDeliveryContentQuery(DeliveryInfo deliveryInfo);

	@Override
	public void setCacheFolder(File cacheFolder) {
		this.cacheFolder = cacheFolder;
	}
}
