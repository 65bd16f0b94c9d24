package com.zenriza.engine.shared.configuration.repository;

import com.zenriza.engine.shared.configuration.ConfigurationReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The delivery repositories of the engine configuration:
 * <code>&lt;repositories&gt;&lt;repository name="" class="" folder="" .../&gt;&lt;/repositories&gt;</code>.
 */
@XmlRootElement(name = "repositories")
@XmlAccessorType(XmlAccessType.NONE)
public class RepositoryConfigurationProvider {

	@XmlElement(name = "repository")
	private List<DefaultRepositoryPluginConfiguration> configurations = new ArrayList<>();

	/** @return the repositories of the configuration file, or null when it has none */
	public static RepositoryConfigurationProvider load(InputStream is) throws Exception {
		return ConfigurationReader.parse(is, "repositories", RepositoryConfigurationProvider.class);
	}

	public List<DefaultRepositoryPluginConfiguration> getConfigurations() {
		return configurations;
	}
}
