package com.zenriza.engine.shared.configuration.repository;

import com.zenriza.engine.shared.configuration.DefaultPluginConfigurationImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Base of the repository configurations.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractRepositoryBean extends DefaultPluginConfigurationImpl {

	/** How the deliveries are found: read when asked for, or polled. */
	public enum ScanMode {
		direct, poll
	}
}
