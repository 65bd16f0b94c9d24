/*
 * Declares what a delivery source must do: list, fetch, add and remove deliveries by name.
 * DeliveryInfo is the mutable record passed between these calls. DeliveryDelta records the names
 * that changed between two scans.
 */
package com.zenriza.engine.core.repository;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Source of deliveries of a repository.
 */
public interface IDeliveryRepositoryPlugin {

	IDeliveryRepositoryInfo getInfos();

	Map<String, DeliveryInfo> getDeliveriesInfo(boolean refresh) throws Exception;

	DeliveryInfo getDeliveryInfo(String deliveryName) throws Exception;

	File getDeliveryContent(DeliveryInfo deliveryInfo) throws Exception;

	DeliveryInfo putDelivery(InputStream inputStream, String deliveryName) throws Exception;

	void removeDelivery(String deliveryName) throws Exception;

	void setCacheFolder(File cacheFolder);

	/** A delivery known by a repository; its file is null until its content is loaded. */
	public static class DeliveryInfo {
		/**
		 * There is only the default constructor, so every field stays null, or 0 for lastModified,
		 * until its setter is called.
		 */
		private String id;
		private String name;
		private String version;
		private File file;
		private long lastModified;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public long getLastModified() {
			return lastModified;
		}

		public void setLastModified(long lastModified) {
			this.lastModified = lastModified;
		}
	}

	/** Names of the deliveries created or updated, and removed, between two scans. */
	public interface IDeliveryDelta {
		Set<String> getCreatedOrUpdated();

		Set<String> getRemoved();
	}

	public static class DeliveryDelta implements IDeliveryDelta {
		/**
		 * The getters return these sets themselves, so callers fill the delta through them. The
		 * same name may sit in both created and updated.
		 */
		private final Set<String> created = new HashSet<>();
		private final Set<String> updated = new HashSet<>();
		private final Set<String> removed = new HashSet<>();

		public Set<String> getCreated() {
			return created;
		}

		public Set<String> getUpdated() {
			return updated;
		}

		@Override
		public Set<String> getRemoved() {
			return removed;
		}

		@Override
		public Set<String> getCreatedOrUpdated() {
			// Builds a new union on each call, so a name found in both sets appears once and
			// changes to the result do not reach the delta. For example, created {a} and updated
			// {a, b} give {a, b}.
			Set<String> set = new HashSet<>(created);
			set.addAll(updated);
			return set;
		}
	}
}
