/*
 * Holds the file paths and passwords of a key store and a trust store for HTTPS calls. A store
 * left null makes SSLContext.init use its default key or trust managers. The instance is also the
 * cache key for its built socket factory, compared by identity because equals is not overridden.
 */
package com.draviza.core.ws.client.ssl;

/**
 * Key store e trust store (caminhos de arquivo) usados nas chamadas HTTPS.
 */
public class SSLConfiguration
{
    private String keyStore;

    private String keyStorePassword;

    private String trustStore;

    private String trustStorePassword;

    public String getKeyStore()
    {
        return keyStore;
    }

    public void setKeyStore(String keyStore)
    {
        this.keyStore = keyStore;
    }

    public String getKeyStorePassword()
    {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword)
    {
        this.keyStorePassword = keyStorePassword;
    }

    public String getTrustStore()
    {
        return trustStore;
    }

    public void setTrustStore(String trustStore)
    {
        this.trustStore = trustStore;
    }

    public String getTrustStorePassword()
    {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword)
    {
        this.trustStorePassword = trustStorePassword;
    }
}
