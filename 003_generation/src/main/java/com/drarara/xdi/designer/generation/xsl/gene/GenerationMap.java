package com.drarara.xdi.designer.generation.xsl.gene;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenerationMap {

    private HashMap<String, String> generated = new HashMap<String, String>();
    private HashMap<String, Boolean> handledConnectionByActionId = new HashMap<String, Boolean>();
    /**
     * Map containing the key linked with NODE_ID.
     * This map is fed while generating parameters so we can easily ask for all parameters linked to node.
     */
    private HashMap<String, Set<String>> parametersKeysById = new HashMap<String, Set<String>>();
    /**
     * Stores the computed code for the specified key.
     * 
     * @param key
     * @param code
     */
    public void store(final String key, final String code) {
        // A null code is stored, but isStored and getCode then treat the key as absent.
        generated.put(key, code);
        // Parameter generation cases
        if (key.contains(".parameter.")) {
            // storing the node_ID which is the first segment of key concatenated with .
            String k = key.substring(0, key.indexOf("."));
            // For example, "42.parameter.x" is indexed under node id "42".
            Set<String> l = parametersKeysById.get(k);
            if (l == null) {
                // keystill doesnt exist
                parametersKeysById.put(k, l = new HashSet<String>());
            }
            // storing the key
            l.add(key);
        }
    }
    
    /**
     * Returns the keys stored with followings prefixes : [NODE_ID].parameter.*
     * The method already excludes "excludedKeys" from the returned list.
     * Might returns en empty list
     * 
     * @param nodeId
     * @param excludedKeys
     */
    public List<String> getStoredParameterKeys(String nodeId, Collection<String> excludedKeys) {
        final Collection<String> paramKeys = this.parametersKeysById.get(nodeId);
        if (paramKeys == null) {
            // The empty list is immutable, so callers must not add to it.
            return Collections.emptyList();
        } else {
            List<String> res = new ArrayList<String>(paramKeys);
            // Works on a copy, so the index itself is left unchanged. The order follows the
            // HashSet and is unspecified.
            res.removeAll(excludedKeys);
            return res;
        }
    }

    /**
     * Determined if an expression for <code>key</code> has been generated
     * 
     * @param key
     */
    public boolean isStored(final String key) {
        if (generated.get(key) != null) {
            return true;
        }

        return false;
    }

    /**
     * Returns the code for the seeked key.
     * 
     * @param key
     */
    public String getCode(final String key) {
        return generated.get(key);
    }

    /**
     * Returns all the stored code
     */
    public Map<String, String> getAll() {
        // Returns the live map. Changes made by callers affect getCode and isStored, but not the
        // parameter index.
        return generated;
    }

    public boolean isConnectionHandled(String actionId) {
        // The identity test holds because setConnectionHandled stores an autoboxed true, which is
        // Boolean.TRUE.
        if (handledConnectionByActionId.get(actionId) == Boolean.TRUE) return true;
        return false;
    }

    public void setConnectionHandled(String actionId) {
        handledConnectionByActionId.put(actionId, true);
    }

}
