/*
 * Lists and fetches deliveries from a remote service that answers in JSON. getDeliveriesInfo
 * requests services/api/2/environment/<environment>/deliveries and sends back the checksum of the
 * previous answer. A 304 keeps the current map, while any other answer replaces the checksum and
 * rebuilds the map keyed by project/package/name. Content is downloaded by id, and a previous file
 * is reused when the id is unchanged. Short names passed to getDeliveryInfo are completed with the
 * store's default delivery path.
 */
package com.zenriza.engine.main.repository.impl;

import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.main.repository.stores.HttpRepositoryStore;
import com.zenriza.engine.shared.plugin.IPluginFactory;
import com.zenriza.runtime.json.JsonUtils;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AnalyticsV3Repository extends CommonAnalyticsRepository {

	/**
	 * Null until the first listing; once it is set, the server can answer 304 when nothing
	 * changed.
	 */
	private String checkSum = null;

	// To prevent too many sync requests
	private long lastRefreshTime = 0;

	/** Attribute names in the json response */
	private static final String projectAttr = "project";
	private static final String packageAttr = "package";
	private static final String nameAttr = "name";
	private static final String idAttr = "id";

	// New Analytics case
	private static final String apiPath = String.join(pathSeparator, "services", "api");
	private static final String checkSumResource = "checksum";
	private static final String deliveriesResource = "deliveries";

	private static final String environmentResource = String.join(pathSeparator, apiPath, "2", "environment");
	/**
	 * For id x the content query is
	 * services/api/1/application/default/repository/default/delivery/x/content.
	 */
	private static final String deliveryResource = String.join(pathSeparator, apiPath, "1", "application", "default", "repository", "default", "delivery");
	private static final String contentResource = "content";

	private static final String checkSumParam = checkSumResource + "=";

	public AnalyticsV3Repository(IPluginFactory.IPluginConfiguration conf, IPluginFactory.IRelativePathResolver resolver) {
		super(conf, resolver);
	}

	@Override
	protected final String getSynchronizeQuery(DeliveryInfo deliveryInfo) {
		// No version parameter is added, unlike AnalyticsV2Repository, because the id alone
		// selects the content.
		return getDeliveryContentQuery(deliveryInfo);
	}

	@Override
	public final Map<String, DeliveryInfo> getDeliveriesInfo(boolean refresh) throws Exception {

		synchronized (deliveriesInfo) {

			if (refresh && (System.currentTimeMillis() - lastRefreshTime > refreshDelay)) {

				String environment = httpRepositoryStore.getEnvironment();

				// <root url>/services/api/2/environment/<environment>/deliveries?checksum=<checksum>
				StringBuilder query = new StringBuilder(String.join(pathSeparator, environmentResource, environment, deliveriesResource));

				// With checksum c the query ends in deliveries?checksum=c, while the first call
				// sends no checksum and asks for the full list.
				if (checkSum != null) {
					query.append(paramStarter);
					query.append(checkSumParam).append(checkSum);
				}

				// Set before connecting, so a failed or tolerated-unreachable attempt also blocks
				// retries for refreshDelay (1000 ms).
				lastRefreshTime = System.currentTimeMillis();
				HttpResponse<InputStream> connection = connect(query.toString());

				if (connection != null) {

					int responseCode = connection.statusCode();

					// connect already throws for codes of 400 and above, so every other code
					// except 304 is parsed as a full listing.
					if (responseCode != httpNotModified) {

						InputStream inputStream = connection.body();

						HashMap<?, ?> rawResponse = (HashMap<?, ?>) JsonUtils.jsonNodeToObject(inputStream, encoding);

						checkSum = rawResponse.get(checkSumResource).toString();
						List<?> deliveriesList = (ArrayList<?>) rawResponse.get(deliveriesResource);

						// Recuperation of previous delivs, to reuse cached content if any
						HashMap<String, DeliveryInfo> oldDelivs = new HashMap<String, DeliveryInfo>(deliveriesInfo);

						deliveriesInfo.clear();

						for (Object rawDelivery : deliveriesList) {
							Map<?, ?> deliveryMap = (HashMap<?, ?>) rawDelivery;

							DeliveryInfo deliveryInfo = new DeliveryInfo();

							String deliveryProject = (String) deliveryMap.getOrDefault(projectAttr, null);
							String deliveryPackage = (String) deliveryMap.getOrDefault(packageAttr, null);
							String deliveryName = (String) deliveryMap.getOrDefault(nameAttr, null);
							// Project p, package k and name n give the key p/k/n, the three-part
							// form that doGetFullDeliveryName expects.
							String deliveryFullName = String.join(pathSeparator, deliveryProject, deliveryPackage, deliveryName);
							deliveryInfo.setName(deliveryFullName);

							String deliveryId = (String) deliveryMap.getOrDefault(idAttr, null);
							deliveryInfo.setId(deliveryId);
							
							// An old file is reused only when the same full name keeps the same
							// id; otherwise the file stays null and getDeliveryContent downloads
							// it.
							DeliveryInfo oldDeliv = oldDelivs.get(deliveryFullName);
							// If the ids are the same and there's an old cached content, keeps it
							if (oldDeliv != null && oldDeliv.getId().equals(deliveryId) && oldDeliv.getFile() != null)
								deliveryInfo.setFile(oldDeliv.getFile());

							deliveriesInfo.put(deliveryFullName, deliveryInfo);
						}

					}
				}
			}

			// Returns a copy so that callers iterate outside the lock.
			return new HashMap<String, DeliveryInfo>(deliveriesInfo);

		}
	}

	@Override
	public DeliveryInfo getDeliveryInfo(String deliveryName) throws Exception {
		// Refreshes at most once per refreshDelay, then reads the live map.
		this.getDeliveriesInfo(true);
		// Ensures deliveryname is absolute
		String fullDeliveryname = doGetFullDeliveryName(deliveryName);
		return this.deliveriesInfo.get(fullDeliveryname);
	}

	@Override
	protected final String getDeliveryContentQuery(DeliveryInfo deliveryInfo) {
		String deliveryId = deliveryInfo.getId();
		return String.join(pathSeparator, deliveryResource, deliveryId, contentResource);
	}


	private String doGetFullDeliveryName(String deliveryName) {
		// A name that does not split into exactly three parts on / is short: sales with default
		// path p/k becomes p/k/sales, and with no default path it stays unchanged.
		if (deliveryName.split(pathSeparator).length != 3) {
			// The cast holds because getInfos returns the HttpRepositoryStore built in the
			// constructor.
			String defaultDelivPath = ((HttpRepositoryStore) getInfos()).getDefaultDeliveryPath();
			if (defaultDelivPath != null && !defaultDelivPath.isEmpty()) {
				return defaultDelivPath + pathSeparator + deliveryName;
			}
		}
		return deliveryName;
	}

}
