/*
 * Builds and configures the CXF client proxy for one service. doInit asks the factory bean to
 * create the proxy for the service URL and, when a positive invoke timeout is set, adds logging
 * interceptors and timeouts to its HTTP conduit. The put methods then add TLS parameters, HTTP
 * Basic credentials, WS-Security policy properties and WSS4J interceptors to that same proxy. Each
 * put method does nothing while the proxy is still null, so doInit must run first. getStub returns
 * the proxy, and handleException turns socket timeouts into WebServiceClientException.
 */
package com.draviza.ws.client.cxf.factory;

import com.draviza.core.ws.client.exception.WebServiceClientException;
import com.draviza.core.ws.client.factory.AbstractWSClientHandler;
import com.draviza.core.ws.client.ssl.SSLSocketFactoryGenerator;

import java.net.SocketTimeoutException;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CXFClientHandler<T>
    extends AbstractWSClientHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CXFClientHandler.class);

    /**
     * Keys written by convertSecurityPropertiesToCXF. Each RefId key holds the name of the key
     * under which the matching crypto properties are stored.
     */
    private static final String SIGNATURE_PROPERTIES_REF_ID = "signaturePropRefId";
    private static final String SIGNATURE_PROPERTIES = "signatureProperties";
    private static final String ENCRYPTION_PROPERTIES_REF_ID = "encryptionPropRefId";
    private static final String ENCRYPTION_PROPERTIES = "encryptionProperties";
    private static final String DECRYPTION_PROPERTIES_REF_ID = "decryptionPropRefId";
    private static final String DECRYPTION_PROPERTIES = "decryptionProperties";
    private static final String USER = "user";

    /** proxy do serviço. */
    private Object service;

    /** Flag que desativa a verificação do CN do certificado. */
    private Boolean disableCNCheck;

    /**
     * These flags make the basic auth, security policy and WSS4J setup run at most once per
     * handler, so repeated calls don't add duplicate interceptors or reapply the settings.
     */
    private boolean secPolicyConfigurationEstablished = false;

    private boolean httpBasicAuthConfigurationEstablished = false;

    private boolean secConfigurationEstablished = false;

    /**
     * Back reference used only to create the proxy through the factory's createService.
     */
    private AbstractCXFClientFactoryBean<T> factoryBean;

    public CXFClientHandler(AbstractCXFClientFactoryBean<T> factoryBean)
    {
        this.factoryBean = factoryBean;
    }

    @Override
    protected void doInit()
    {
        service = factoryBean.createService(getServiceURL());
        // A timeout of zero or less leaves CXF's default conduit policy in place, and no logging
        // interceptors are added here.
        if (getInvokeTimeout() > 0)
        {
            Client cl = ClientProxy.getClient(service);
            HTTPConduit http = (HTTPConduit) cl.getConduit();
            // display the inbound messages exchanged
            cl.getInInterceptors().add(new LoggingInInterceptor());
            // display the outbound messages exchanged
            cl.getOutInterceptors().add(new LoggingOutInterceptor());
            HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
            // The same value is used for both limits, so a timeout of 30000 gives 30000 for
            // connecting and 30000 for waiting on the reply.
            httpClientPolicy.setReceiveTimeout(getInvokeTimeout());
            // With chunking off, CXF buffers the whole request and sends it with a Content-Length
            // header.
            httpClientPolicy.setAllowChunking(false);
            httpClientPolicy.setConnectionTimeout(getInvokeTimeout());
            http.setClient(httpClientPolicy);
        }
    }

    @Override
    protected Object getStub()
    {
        // The endpoint address is set again on every call, so a changed service URL takes effect
        // without rebuilding the proxy. This cast requires the proxy to be a JAX-WS
        // BindingProvider.
        BindingProvider bp = (BindingProvider) service;
        bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, getServiceURL());
        return service;
    }

    /**
     * informa se o serviço está disponível ou não à utilização.
     *
     * @return {@code true} se o seviço já tiver sido criado e {@code false} caso contrário.
     */
    protected boolean isAvailable()
    {
        return service != null;
    }

    @Override
    protected void cleanThreadObjects()
    {
        SSLSocketFactoryGenerator.reset();
    }

    @Override
    protected void putSSLConfig()
    {
        // This method has no once-only flag, so each call replaces the conduit's TLS parameters.
        if (service != null)
        {
            Client cl = ClientProxy.getClient(service);
            HTTPConduit http = (HTTPConduit) cl.getConduit();
            // display the inbound messages exchanged
            cl.getInInterceptors().add(new LoggingInInterceptor());
            // display the outbound messages exchanged
            cl.getOutInterceptors().add(new LoggingOutInterceptor());
            TLSClientParameters tlsClientParameters = new TLSClientParameters();
            // The socket factory comes from the HttpsURLConnection default, not from key or trust
            // managers set on these parameters.
            tlsClientParameters.setUseHttpsURLConnectionDefaultSslSocketFactory(true);
            // An unset flag becomes false, so the certificate CN check stays on by default.
            if (disableCNCheck == null)
            {
                disableCNCheck = Boolean.FALSE;
            }
            tlsClientParameters.setDisableCNCheck(disableCNCheck);
            http.setTlsClientParameters(tlsClientParameters);
            SSLSocketFactoryGenerator.setSSLAttributes(getSslConfiguration());
        }
        else
        {
            LOGGER.warn("Can't stablish ssl configuration. Service is still null");
        }
    }

    @Override
    protected void putProxyConfig()
    {
    }

    @Override
    protected void putHttpBasicAuthConfig()
    {
        // Credentials are read only on the first effective call. Later changes to the basic auth
        // configuration don't reach this proxy.
        if (service != null && !httpBasicAuthConfigurationEstablished)
        {
            Client client = ClientProxy.getClient(service);
            HTTPConduit httpConduit = (HTTPConduit) client.getConduit();
            AuthorizationPolicy authorizationPolicy = new AuthorizationPolicy();
            authorizationPolicy.setUserName(getHttpBasicAuthConfiguration().getUsername());
            authorizationPolicy.setPassword(getHttpBasicAuthConfiguration().getPassword());
            authorizationPolicy.setAuthorizationType("Basic");
            httpConduit.setAuthorization(authorizationPolicy);
            this.httpBasicAuthConfigurationEstablished = true;
        }
    }

    @Override
    protected void putWSSecurityPolicyConfig()
    {
        if (service != null && !secPolicyConfigurationEstablished)
        {
            Map<String, Object> context = ((BindingProvider) service).getRequestContext();
            // putAll overwrites any request-context keys that already exist with the same names.
            context.putAll(getSecPolicyConfiguration().getConfiguredProperties());
            this.secPolicyConfigurationEstablished = true;
        }
    }

    @Override
    protected void putWSSecurityConfig()
    {
        // The flag is set even when both property sets are null, so security configured later is
        // not picked up by this handler.
        if (service != null && !secConfigurationEstablished)
        {
            Client cl = ClientProxy.getClient(service);
            Endpoint endPoint = cl.getEndpoint();

            // inbound
            if (getSecConfiguration().getInProperties() != null)
            {
                Map<String, Object> inProps = getSecConfiguration().getInProperties().getConfiguredProperties();
                // The conversion changes the configured map itself, so the configuration object
                // sees the added keys too.
                WSS4JInInterceptor inInterceptor = new WSS4JInInterceptor(convertSecurityPropertiesToCXF(inProps));
                endPoint.getInInterceptors().add(inInterceptor);
            }

            // outbound
            if (getSecConfiguration().getOutProperties() != null)
            {
                Map<String, Object> outProps = getSecConfiguration().getOutProperties().getConfiguredProperties();
                WSS4JOutInterceptor outInterceptor = new WSS4JOutInterceptor(convertSecurityPropertiesToCXF(outProps));
                endPoint.getOutInterceptors().add(outInterceptor);
            }
            this.secConfigurationEstablished = true;
        }
    }

    /**
     * Converte os properties, padronizando as chaves entre WSS4J e CXF. O mapa recebido é alterado e devolvido:
     * signatureUser -> user, signatureCryptoProviderProperties -> signatureProperties (com signaturePropRefId),
     * encryptionCryptoProviderProperties -> encryptionProperties (com encryptionPropRefId),
     * decryptionCryptoProviderProperties -> decryptionProperties (com decryptionPropRefId).
     * @param properties
     * @return o próprio mapa convertido, ou {@code null} se {@code properties} for {@code null}
     */
    protected Map<String, Object> convertSecurityPropertiesToCXF(Map<String, Object> properties)
    {

        // For example, {signatureUser=u, signatureCryptoProviderProperties=P} gains user=u,
        // signaturePropRefId=signatureProperties and signatureProperties=P. The original keys are
        // kept, and any existing user or signatureProperties value is overwritten.
        Map<String, Object> convertedProperties = null;

        if (properties != null)
        {

            convertedProperties = properties;

            if (properties.containsKey("signatureUser"))
            {
                convertedProperties.put(USER, properties.get("signatureUser"));
            }

            if (properties.containsKey("signatureCryptoProviderProperties"))
            {
                // WSS4J reads the RefId value as the name of the context key that holds the crypto
                // properties.
                convertedProperties.put(SIGNATURE_PROPERTIES_REF_ID, SIGNATURE_PROPERTIES);
                convertedProperties.put(SIGNATURE_PROPERTIES,
                        properties.get("signatureCryptoProviderProperties"));
            }

            if (properties.containsKey("encryptionCryptoProviderProperties"))
            {
                convertedProperties.put(ENCRYPTION_PROPERTIES_REF_ID, ENCRYPTION_PROPERTIES);
                convertedProperties.put(ENCRYPTION_PROPERTIES,
                        properties.get("encryptionCryptoProviderProperties"));
            }

            if (properties.containsKey("decryptionCryptoProviderProperties"))
            {
                convertedProperties.put(DECRYPTION_PROPERTIES_REF_ID, DECRYPTION_PROPERTIES);
                convertedProperties.put(DECRYPTION_PROPERTIES,
                        properties.get("decryptionCryptoProviderProperties"));
            }
        }
        return convertedProperties;
    }

    @Override
    protected void handleException(Throwable e)
    {
        // Only a WebServiceException caused by a socket timeout is rethrown here. Any other
        // throwable leaves this method without being thrown.
        if ((e instanceof WebServiceException) && (e.getCause() instanceof SocketTimeoutException))
        {
            // The message key takes the service URL and the timeout as its two arguments.
            throw new WebServiceClientException(e.getCause(), "invoke_timeout",
                    new Object[]{getServiceURL(), getInvokeTimeout()});
        }
    }

}
