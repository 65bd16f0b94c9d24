/*
 * Gives a read-only view of a delivery map: each getter reads one key through the base class
 * conversions. Several key names differ from the getter names, for example getId reads idDeliv and
 * getConfiguration reads configurationCode.
 */
package com.zenriza.engine.core.common.objects2;

import java.util.Date;
import java.util.Map;

/**
 * A delivery as described by the map the runtime sends for it
 * (see <code>com.zenriza.engine.delivery.Utils.deliveryToMap</code>).
 */
public class DeliveryExchange extends AbstractDataExchange {

	public DeliveryExchange(Map<String, Object> map) {
		super(map);
	}

	public String getName() { return string("deliveryName"); }
	public String getId() { return string("idDeliv"); }
	public String getProcId() { return string("idProc"); }
	public String getPackageId() { return string("packageId"); }
	public String getConfiguration() { return string("configurationCode"); }
	public String getDescription() { return string("description"); }
	public String getVersion() { return string("version"); }
	public String getUserName() { return string("userName"); }
	public String getBuildUser() { return string("buildUser"); }
	/**
	 * Accepts a Date, epoch milliseconds or their decimal text; other text must parse with the
	 * default SimpleDateFormat in GMT, or NumberFormatException is thrown.
	 */
	public Date getBuildDate() { return date("buildDate"); }
	public Date getExportDate() { return date("exportDate"); }
}
