/*
 * Keeps one process-wide Helper that owns a single MdConfigurationCompilation and a single
 * OneProcCompilation. Both are built from the runtime home given on the first getHelper call.
 * Every later call reuses them and ignores its runtime home argument, but still reparses the icon
 * mapping and pushes it into the metadata compiler. getHelper is synchronized so that concurrent
 * first calls create only one instance.
 */
package com.drarara.xdi.designer.generation.ant;

import com.drarara.xdi.designer.generation.xsl.gene.process.internal.OneProcCompilation;
import com.drarara.xdi.designer.generation.xsl.gene.process.internal.configuration.MdConfigurationCompilation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Helper {
    private MdConfigurationCompilation mdCompiler;
    private OneProcCompilation procCompoiler;
    private static Helper instance = null;
    private static final Logger logger = LogManager.getLogger(Helper.class);

    private Helper() {

    }

    public static synchronized Helper getHelper(String torrimexRuntimeHome, String iconsPerLevel) {
        if(instance == null) {
            instance = new Helper();
            instance.mdCompiler = new MdConfigurationCompilation(torrimexRuntimeHome);
            instance.procCompoiler = new OneProcCompilation(torrimexRuntimeHome);
        }

        // Runs on every call, so the newest mapping replaces the one from the previous call.
        instance.mdCompiler.setIconsPerLevel(parseIconsPerLevel(iconsPerLevel));
        return instance;
    }

    /**
     * Parses "key=uri;key=uri" text. A null input gives an empty map. Empty segments and segments
     * that do not split into exactly two parts on '=' are skipped. Invalid URIs are logged and
     * skipped, and a repeated key keeps its last value. Example: "L1=file:/a.png;;bad;L2=x=y"
     * yields only L1, because "L2=x=y" has three parts.
     */
    private static Map<String, URI> parseIconsPerLevel(String iconsPerLevel) {
        if(iconsPerLevel == null) return Collections.emptyMap();

        Map<String, URI> res = new HashMap<>();
        String[] ss = iconsPerLevel.split(";");
        for (String s: ss) {
            if(s.isEmpty()) continue;
            String[] pp = s.split("=");
            if(pp.length != 2) continue; // ignore
            try {
                res.put(pp[0], new URI(pp[1]));
            } catch (URISyntaxException e) {
                logger.error("Invalid URI {}", pp[1], e);
            }
        }
        return res;
    }


    public MdConfigurationCompilation getMdCompiler() {
        return mdCompiler;
    }

    public OneProcCompilation getProcCompoiler() {
        return procCompoiler;
    }
}
