/*
 * Lists and fetches deliveries from a remote repository that answers in XML, using the http
 * plumbing of CommonAnalyticsRepository. getDeliveriesInfo requests repo/<remote
 * name>/getLstDeliveries and streams the response through a shared Woodstox factory. It rebuilds
 * the shared deliveriesInfo map from each delivery element directly under response, keyed by its
 * name attribute. A delivery keeps its previously downloaded file when its id is unchanged, so
 * getDeliveryContent downloads only new or changed deliveries.
 */
package com.zenriza.engine.main.repository.impl;

import com.ctc.wstx.stax.WstxInputFactory;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.shared.plugin.IPluginFactory;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AnalyticsV2Repository extends CommonAnalyticsRepository {

	/**
	 * Only used to report failures while closing the reader and the response stream.
	 */
	private final Logger logger = LogManager.getLogger(this.getClass());

	// To prevent too many sync requests
	private long lastRefreshTime = 0;

	/** Attribute names in the xml response */
	private static final QName nameAttr = new QName("name");
	private static final QName idAttr = new QName("id");

	// Normal Analytics case
	private static final String deliveryPath = String.join("/", "", "response", "delivery");
	/**
	 * Relative query segments that are joined with pathSeparator and appended by connect to the
	 * root url.
	 */
	private static final String repositoryResource = "repo";
	private static final String deliveriesResource = "getLstDeliveries";
	private static final String deliveryResource = "getDelivery";
	private static final String nameParam = "?name=";
	private static final String versionParam = "&version=";

	private static final WstxInputFactory wstxInputFactory = new WstxInputFactory();

	static {
		// Disables DTDs and external entities in the parsed responses
		wstxInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		wstxInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}


	public AnalyticsV2Repository(IPluginFactory.IPluginConfiguration conf, IPluginFactory.IRelativePathResolver resolver) {
		super(conf, resolver);
	}

	@Override
	protected final String getSynchronizeQuery(DeliveryInfo deliveryInfo) {
		// Adds the version when it is known: remote r, delivery d and version 3 give
		// repo/r/getDelivery?name=d&version=3.
		StringBuilder query = new StringBuilder(getDeliveryContentQuery(deliveryInfo));
		String deliveryVersion = deliveryInfo.getVersion();
		if (deliveryVersion != null) query.append(versionParam).append(deliveryVersion);
		return query.toString();
	}


	@Override
	public final Map<String, DeliveryInfo> getDeliveriesInfo(boolean refresh) throws Exception {

		synchronized (deliveriesInfo) {

			// Throttles listings: after a refresh at t=10000 ms, a call at t=10500 skips the
			// request because 500 is not above refreshDelay (1000). With refresh false no request
			// is made and only a copy is returned.
			if (refresh && (System.currentTimeMillis() - lastRefreshTime > refreshDelay)) {

				String remoteName = httpRepositoryStore.getRemoteName();

				StringBuilder query = new StringBuilder(String.join(pathSeparator, repositoryResource, remoteName, deliveriesResource));
				// Builds the path
				StringBuilder path = new StringBuilder();

				// <root url>/repo/<remote name>/getLstDeliveries
				HttpResponse<InputStream> connection = connect(query.toString());

				// A null response means connect tolerated an unreachable server, so the map is
				// left untouched and lastRefreshTime is not advanced, and the next call retries.
				if (connection != null) {

					lastRefreshTime = System.currentTimeMillis();

					XMLEventReader xmlEventReader = null;
					InputStream inputStream = null;

					try {
						inputStream = connection.body();
						xmlEventReader = wstxInputFactory.createXMLEventReader(inputStream, encoding);

						path.setLength(0);

						// The snapshot is taken before clearing so that cached files of unchanged
						// deliveries can be carried over.
						HashMap<String, DeliveryInfo> oldDelivs = new HashMap<String, DeliveryInfo>(deliveriesInfo);

						deliveriesInfo.clear();

						while (xmlEventReader.hasNext()) {
							XMLEvent event = (XMLEvent) xmlEventReader.next();

							if (event.isStartElement()) {
								StartElement element = event.asStartElement();
								QName elementName = element.getName();
								String localPart = elementName.getLocalPart();

								// path mirrors the element nesting, such as /response and then
								// /response/delivery, so only delivery elements that are direct
								// children of response match.
								path.append(pathSeparator).append(localPart);

								if (deliveryPath.equals(path.toString())) {

									DeliveryInfo deliveryInfo = new DeliveryInfo();

									Attribute nameAttribute = element.getAttributeByName(nameAttr);

									String deliveryName = null;

									if (nameAttribute != null) {
										deliveryName = nameAttribute.getValue();
										deliveryInfo.setName(deliveryName);
									}

									Attribute idAttribute = element.getAttributeByName(idAttr);
									if (idAttribute != null) {
										String deliveryId = idAttribute.getValue();
										deliveryInfo.setId(deliveryId);

										// The lookup is by name in the snapshot; a delivery
										// without an id never reuses an old file.
										DeliveryInfo oldDeliv = oldDelivs.get(deliveryName);
										// If the ids are the same and there's an old cached content, keeps it
										if (oldDeliv != null && deliveryId.equals(oldDeliv.getId()) && oldDeliv.getFile() != null)
											deliveryInfo.setFile(oldDeliv.getFile());
									}

									deliveriesInfo.put(deliveryName, deliveryInfo);
								}
							}


							if (event.isEndElement()) {
								// Drops the last segment on each end element, so
								// /response/delivery turns back into /response and sibling
								// deliveries match again.
								int lastPathSeparatorIndex = path.lastIndexOf(pathSeparator);
								String truncatedPath = path.substring(0, lastPathSeparatorIndex);
								path.setLength(0);
								path.append(truncatedPath);
							}
						}
					} finally {
						// Each close is guarded separately and only logs, so a close failure
						// neither replaces a parsing exception nor skips the other close.
						if (xmlEventReader != null) {
							try {
								xmlEventReader.close();
							} catch (Exception e) {
								logger.warn("unexpected", e);
							}
						}
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (Exception e) {
								logger.warn("unexpected", e);
							}
						}
					}
				}
			}

			// Returns a copy so that callers can iterate without holding the lock.
			return new HashMap<String, DeliveryInfo>(deliveriesInfo);
		}
	}

	@Override
	public DeliveryInfo getDeliveryInfo(String deliveryName) throws Exception {
		// Refreshes at most once per refreshDelay and then reads the live map, so a name absent
		// from the last listing gives null.
		this.getDeliveriesInfo(true);
		return this.deliveriesInfo.get(deliveryName);
	}


	@Override
	protected final String getDeliveryContentQuery(DeliveryInfo deliveryInfo) {
		String remoteName = httpRepositoryStore.getRemoteName();
		String deliveryName = deliveryInfo.getName();

		// Selects content by name, such as repo/r/getDelivery?name=d.
		return String.join(pathSeparator, repositoryResource, remoteName, deliveryResource + nameParam + deliveryName);
	}

}
