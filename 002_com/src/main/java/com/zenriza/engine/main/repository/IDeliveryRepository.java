package com.zenriza.engine.main.repository;

import com.zenriza.engine.core.repository.IDeliveryRepositoryInfo;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.delivery.Delivery;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Project-level view of a delivery repository; getPlugin gives the underlying
 * IDeliveryRepositoryPlugin that does the storage work.
 */
public interface IDeliveryRepository {

	/** Name of repository */
	public String getName();

	/** Is default repository of the project */
	public boolean isDefault();

	/** Time interval between two scan (0 for NONE) */
	public long getSynchronizationPollingInterval();

	/** Scan mode for poll repositories NONE/FULL/VOLATILE */
	public String getScanMode();

	/** Is webservice repository */
	public boolean isWebservice();

	/** Folder dedicated to this repository to cache its content */
	public File getCacheFolder();

	/**
	 * @param since If set, return only the deliveries changed after it
	 * @return the name list of the deliveries provided by the repository
	 */
	public List<String> getLstDeliveries(Long since) throws Exception;

	/** @return true if the delivery exists in that repository */
	public boolean exists(String deliveryName) throws Exception;

	/** puts the content of the provided delivery into the repository */
	public IDeliveryRepositoryPlugin.DeliveryInfo putDelivery(InputStream inputStream, String deliveryName) throws Exception;

	/** remove the provided delivery from the repository */
	public void removeDelivery(String deliveryName) throws Exception;

	/** @return the list of Delivery Model Document of the provided delivery names (list) */
	public List<Delivery> getDeliveries(List<String> lstDeliveryNames, Long since) throws Exception;

	/** @return the memory delivery */
	public IMemoryDelivery getMemoryDelivery(String projectName, String deliveryName) throws Exception;

	/** @return the instance delivery.
	 * 	refresh : if complete refresh, the real instance is forgotten, else its eventual sessionStatics are cleaned */
	public Delivery getDelivery(String deliveryName, boolean refresh) throws Exception;

	/** @return the delivery as a file or null if not available as a file */
	public File getDeliveryFile(String deliveryName) throws Exception;

	/** @return remote-like object content */
	public InputStream getInputStream(String deliverableResource) throws Exception;

	/** @return Its plugin */
	public IDeliveryRepositoryPlugin getPlugin();

	/**
	 * Changes in the repository's deliveries, as the same delta type that IDeliveryListener
	 * receives.
	 */
	public IDeliveryRepositoryPlugin.IDeliveryDelta getDifferences() throws Exception;

	/**
	 * Description of the repository, of the same type that the plugin's getInfos returns.
	 */
	public IDeliveryRepositoryInfo getInfo();
}
