package com.drarara.xdi.license.server.plugin.tls;

/**
 * Plugin interface for TLS configuration
 */
public interface IDesignerTlsPlugin {
    /**
     * Protocol names to include and exclude, each returned as a plain array.
     */
    String[] getIncludeProtocols();
    String[] getExcludeProtocols();
}
