/*
 * Supplies harvester settings parsed from a metadataHarvester XML element. A lookup first tries
 * the inherited property lookup, then the named parameters for five known keys, and for the
 * authorization token an environment variable. Whatever value results, from any source, then
 * passes through external value resolution before it is returned.
 */
package com.drarara.xdi.runtime.xdg;

import com.zenriza.engine.core.externalvalueresolver.ExternalValueResolverManager;
import com.zenriza.engine.core.externalvalueresolver.IExternalValueResolverPlugin;
import com.zenriza.engine.shared.configuration.DefaultPluginConfigurationImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@XmlRootElement(name = "metadataHarvester")
@XmlAccessorType(value = XmlAccessType.NONE)
public class HarvestedConfiguration extends DefaultPluginConfigurationImpl {
    /**
     * Read only when the authorization token is missing from the properties and is null or empty
     * among the parameters.
     */
    public static final String ENV_XDI_RUNTIME_XDG_TOKEN = "XDI_RUNTIME_METADATA_TOKEN";
    public static final String HARVESTER_FOLDER_PATH = "outputFolder";
    public static final String API_ENDPOINT = "apiEndpoint";
    public static final String HARVESTING_REQUEST_PATH = "harvestingPath";
    public static final String AUTHORIZATION_TOKEN = "authorizationToken";
    public static final String DEFAULT_INITIATIVE_URN = "defaultInitiativeUrn";
    /**
     * Kept out of XML binding.
     */
    @XmlTransient
    private Logger logger = LogManager.getLogger(HarvestedConfiguration.class);

    @Override
    public String getProperty(String propertyName) {
        String value = super.getProperty(propertyName);
        if (value == null) {
            // Only these five keys fall back to parameter values, and any other missing property
            // stays null.
            switch (propertyName) {
                case HARVESTER_FOLDER_PATH:
                case API_ENDPOINT:
                case HARVESTING_REQUEST_PATH:
                case AUTHORIZATION_TOKEN:
                case DEFAULT_INITIATIVE_URN:
                    value = getParameterValue(propertyName);
                    break;
            }
            // For example, getProperty("authorizationToken") with no property and an empty
            // parameter returns the environment variable's value, which may itself be null.
            if ((value == null || value.isEmpty()) && AUTHORIZATION_TOKEN.equals(propertyName)) {
                value = System.getenv(ENV_XDI_RUNTIME_XDG_TOKEN);
                if (logger.isDebugEnabled()) {
                    logger.debug("property {} not provided, using environment variable {}", propertyName, ENV_XDI_RUNTIME_XDG_TOKEN);
                }
            }
        }
        // Applies to values from every source, so a property, a parameter or the environment
        // variable can each refer to an external value, and a resolver failure becomes an
        // IllegalArgumentException that names the property.
        if (ExternalValueResolverManager.needResolution(value)) {
            try {
                value = ExternalValueResolverManager.instance().replace(value).resolved();
            } catch (IExternalValueResolverPlugin.ExternalValueResolverException e) {
                throw new IllegalArgumentException(String.format("Failed to resolve ExternalValue for property %s", propertyName), e);
            }
        }
        return value;
    }

}
