package com.drarara.xdi.license.server.plugin.ssl;

/**
 * Plugin interface for SSL configuration
 */
public interface IDesignerSslPlugin {
    /**
     * Getters return boxed Boolean, so a caller may receive null rather than true or false.
     */
    Boolean getEnableSsl();
    Boolean getDisableSNIHostCheck();
    String getKeyStoreType();
    String getKeyStore();
    String getKeyStorePassword();
    String getKeyAlias();
    String getKeyPassword();
}
