/*
 * Holds the settings of an HTTP delivery store. They are read once from the plugin configuration
 * in the constructor and exposed through getters. Only "url" is required. "defaultDeliveryPath" is
 * passed through the resolver when both are present, and the other properties are copied as given,
 * so they may be null.
 */
package com.zenriza.engine.main.repository.stores;

import com.zenriza.engine.core.repository.CommonDeliveryRepositoryStore;
import com.zenriza.engine.shared.plugin.IPluginFactory;

public class HttpRepositoryStore extends CommonDeliveryRepositoryStore {

	long unreachableTolerancePeriod = 0L;
	String url = null;
	String user = null;
	String password = null;
	String uncryptedPassword = null;
	public String remoteName = null;
	String environment = null;
	String defaultDeliveryPath = null;
	public HttpRepositoryStore(IPluginFactory.IPluginConfiguration cfg,IPluginFactory.IRelativePathResolver resolver) {
		super(cfg);
		try {
			// A missing or non-numeric value makes Long.valueOf throw, which leaves the period at
			// 0; for example "abc" gives 0.
			this.unreachableTolerancePeriod = Long.valueOf(cfg.getProperty("unreachableTolerancePeriod"));
		} catch (Exception e) {
			// DO NOTHING !
		}

		this.url = cfg.getProperty("url");
		// A URL made only of whitespace, such as "  ", is rejected like a missing one.
		if (this.url == null || this.url.trim().isEmpty()) {
			throw new RuntimeException(String.format(Messages.getString("HttpRepositoryStore.0"), cfg.getProperty("name")));
		}
		
		// An empty path counts as absent and leaves defaultDeliveryPath null.
		if (cfg.getProperty("defaultDeliveryPath") != null &&!cfg.getProperty("defaultDeliveryPath").isEmpty()) {
			defaultDeliveryPath = cfg.getProperty("defaultDeliveryPath");
			if(resolver != null) {
				defaultDeliveryPath = resolver.resolve(defaultDeliveryPath);
			}
		}
				
		this.user = cfg.getProperty("user");
		this.password = cfg.getProperty("password");
		this.uncryptedPassword = cfg.getProperty("uncryptedPassword");
		this.remoteName = cfg.getProperty("remoteName");
		this.environment = cfg.getProperty("environment");
		
	}

	public final String getRemoteName() {
		// When "remoteName" is not configured, the store's own name is used instead.
		if (this.remoteName != null) {
			return this.remoteName;
		}
		return super.getName();
	}

	public final long getUnreachableTolerancePeriod() {
		return unreachableTolerancePeriod;
	}

	public final String getUrl() {
		return url;
	}

	public final String getUser() {
		return user;
	}

	public final String getPassword() {
		return password;
	}

	public final String getUncryptedPassword() {
		return uncryptedPassword;
	}

	public final String getEnvironment() {
		return environment;
	}

	@Override
	public final String getType() {
		return "Http";
	}

	public String getDefaultDeliveryPath() {
		return this.defaultDeliveryPath;
	}
}
