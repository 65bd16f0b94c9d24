/*
 * Plugin factory that supplies an AnalyticsV2Repository as the delivery repository, built from the
 * configuration and path resolver it is given.
 */
package com.torrimex.repository.delivery;

import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.main.repository.impl.AnalyticsV2Repository;
import com.zenriza.engine.shared.plugin.IPluginFactory;

@Deprecated
public class HttpDeliveryRepositoryV1Plugin implements IPluginFactory<IDeliveryRepositoryPlugin> {
	
	@Override
	public IDeliveryRepositoryPlugin createPlugin(final IPluginConfiguration configuration, final IRelativePathResolver resolver) throws Exception {
		// Each call builds a new instance, and any constructor exception propagates to the caller.
		return new AnalyticsV2Repository(configuration, resolver);
	}
	
}
