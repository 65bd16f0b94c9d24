/*
 * Holds SSL settings as plain mutable fields: whether SSL is on, whether the SNI host check is
 * off, and the key store type, location and password plus the key alias and password. The getters
 * implement IDesignerSslPlugin and return the stored values with no defaults and no checks; the
 * setters are there for whatever code configures the object.
 */
package com.drarara.xdi.license.server.plugin.ssl.impl;

import com.drarara.xdi.license.server.plugin.ssl.IDesignerSslPlugin;

public class DesignerSslPlugin implements IDesignerSslPlugin {

    /**
     * Boxed, so an unset value is null rather than false; callers must handle null before
     * unboxing.
     */
    private Boolean enableSsl;

    /**
     * Same rule: unset is null, not false.
     */
    private Boolean disableSNIHostCheck;

    private String keyStoreType;

    /**
     * Kept as text; nothing here opens the store, so a wrong value only surfaces where the store
     * is loaded.
     */
    private String keyStore;

    private String keyStorePassword;

    private String keyAlias;

    private String keyPassword;

    @Override
    public Boolean getEnableSsl() {
        return this.enableSsl;
    }

    public void setEnableSsl( final Boolean enableSsl ) {
        this.enableSsl = enableSsl;
    }

    @Override
    public Boolean getDisableSNIHostCheck() {
        return this.disableSNIHostCheck;
    }

    public void setDisableSNIHostCheck( final Boolean disableSNIHostCheck ) {
        this.disableSNIHostCheck = disableSNIHostCheck;
    }

    @Override
    public String getKeyStoreType() {
        return this.keyStoreType;
    }

    public void setKeyStoreType( final String keyStoreType ) {
        this.keyStoreType = keyStoreType;
    }

    @Override
    public String getKeyStore() {
        return this.keyStore;
    }

    public void setKeyStore( final String keyStore ) {
        this.keyStore = keyStore;
    }

    @Override
    public String getKeyStorePassword() {
        return this.keyStorePassword;
    }

    public void setKeyStorePassword( final String keyStorePassword ) {
        this.keyStorePassword = keyStorePassword;
    }

    @Override
    public String getKeyAlias() {
        return this.keyAlias;
    }

    public void setKeyAlias( final String keyAlias ) {
        this.keyAlias = keyAlias;
    }

    @Override
    public String getKeyPassword() {
        return this.keyPassword;
    }

    public void setKeyPassword( final String keyPassword ) {
        this.keyPassword = keyPassword;
    }

}
