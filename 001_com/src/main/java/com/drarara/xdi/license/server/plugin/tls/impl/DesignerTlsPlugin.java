package com.drarara.xdi.license.server.plugin.tls.impl;

import com.drarara.xdi.license.server.plugin.tls.IDesignerTlsPlugin;

/**
 * Plain holder for the protocol lists; both fields stay null until a setter runs.
 */
public class DesignerTlsPlugin implements IDesignerTlsPlugin {

    private String[] includeProtocols;

    private String[] excludeProtocols;

    @Override
    public String[] getIncludeProtocols() {
        return this.includeProtocols;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show here.
     */
    public void setIncludeProtocols( final String[] includeProtocols ) {
        this.includeProtocols = includeProtocols;
    }

    @Override
    public String[] getExcludeProtocols() {
        return this.excludeProtocols;
    }

    public void setExcludeProtocols( final String[] excludeProtocols ) {
        this.excludeProtocols = excludeProtocols;
    }

}
