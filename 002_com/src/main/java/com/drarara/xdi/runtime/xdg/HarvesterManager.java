/*
 * Builds the harvesting publisher once, in the constructor, by parsing the metadataHarvester
 * section of the engine repository XML file into a HarvestedConfiguration. Parsing runs under the
 * internal class loader, and failures are logged instead of thrown, so callers must expect
 * getXdgPublisher to return null.
 */
package com.drarara.xdi.runtime.xdg;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.engine.shared.configuration.ConfigurationReader;

import java.io.File;
import java.io.FileInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the metadata harvester configuration from the engine repository file
 * and creates the harvesting publisher when one is configured.
 *
 */
public class HarvesterManager {

    /**
     * Stays null when the section is absent, is disabled or fails to load.
     */
    private XdgHarvestingPublisher publisher;

    private Logger logger = LogManager.getLogger(HarvesterManager.class);

    public HarvesterManager() {

        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        try (FileInputStream is = new FileInputStream(new File(Global.XML_ENGINE_REPOSITORY))) {
            // Switched only for parsing, and the finally block restores the caller's loader even
            // when parsing fails.
            Thread.currentThread().setContextClassLoader(ClassLoaderServiceProvider.instance().getClassLoader("internal"));

            HarvestedConfiguration conf = (HarvestedConfiguration) ConfigurationReader.parse(is, "metadataHarvester", HarvestedConfiguration.class);
            if (conf != null) {
                publisher = new XdgHarvestingPublisher(conf);
            }
        } catch (XdgHarvestingPublisher.DisabledException e) {
            logger.warn("The xdhHarvester configuration is useless. Either remove the configuration or provide a meaningful configuration.");
        } catch (Exception ex) {
            logger.error("Initialization failure", ex);
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);
        }
    }

    public XdgHarvestingPublisher getXdgPublisher() {
        return publisher;
    }
}
