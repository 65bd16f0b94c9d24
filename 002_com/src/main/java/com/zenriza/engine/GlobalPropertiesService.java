/*
 * Supplies the engine configuration file path from Global.XML_ENGINE_REPOSITORY, or null when that
 * value is null or empty.
 */
package com.zenriza.engine;

import com.zenriza.engine.core.common.IGlobalProperties;

public class GlobalPropertiesService implements IGlobalProperties {

	@Override
	public String geConfFilePath() {
		if (Global.XML_ENGINE_REPOSITORY != null && !Global.XML_ENGINE_REPOSITORY.isEmpty()) {
			return Global.XML_ENGINE_REPOSITORY;
		} else
			return null;
	}

}
