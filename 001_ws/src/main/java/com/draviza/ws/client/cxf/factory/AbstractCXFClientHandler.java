package com.draviza.ws.client.cxf.factory;

import com.draviza.core.ws.client.exception.WebServiceClientException;
import com.draviza.core.ws.client.factory.AbstractWSClientHandler;
import com.draviza.core.ws.client.ssl.SSLSocketFactoryGenerator;

import java.net.SocketTimeoutException;

import javax.xml.ws.WebServiceException;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe base para Cliente WebServices.
 */
public abstract class AbstractCXFClientHandler
    extends AbstractWSClientHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCXFClientHandler.class);

    /** proxy do serviço. */
    private Object service;

    /** Flag que desativa a verificação do CN do certificado. */
    private Boolean disableCNCheck;

    @Override
    protected void doInit()
    {
        // The proxy must exist before ClientProxy.getClient can look up its CXF client, so it is
        // created first.
        service = createService(getServiceURL());
        // A timeout of zero or less skips this whole block. Neither the logging interceptors nor
        // an HTTP policy are installed, and the conduit keeps its defaults.
        if (getInvokeTimeout() > 0)
        {
            Client cl = ClientProxy.getClient(service);
            HTTPConduit http = (HTTPConduit) cl.getConduit();
            // display the inbound messages exchanged
            cl.getInInterceptors().add(new LoggingInInterceptor());
            // display the outbound messages exchanged
            cl.getOutInterceptors().add(new LoggingOutInterceptor());
            HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
            httpClientPolicy.setReceiveTimeout(getInvokeTimeout());
            httpClientPolicy.setAllowChunking(false);
            // One value serves as both the connect and the receive timeout. setClient replaces
            // whatever policy the conduit already held.
            httpClientPolicy.setConnectionTimeout(getInvokeTimeout());
            http.setClient(httpClientPolicy);
        }
    }

    @Override
    protected Object getStub()
    {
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

    @SuppressWarnings("restriction")
    @Override
    protected void putSSLConfig()
    {
        if (service != null)
        {
            Client cl = ClientProxy.getClient(service);
            HTTPConduit http = (HTTPConduit) cl.getConduit();
            // display the inbound messages exchanged
            cl.getInInterceptors().add(new LoggingInInterceptor());
            // display the outbound messages exchanged
            cl.getOutInterceptors().add(new LoggingOutInterceptor());
            TLSClientParameters tlsClientParameters = new TLSClientParameters();
            tlsClientParameters.setUseHttpsURLConnectionDefaultSslSocketFactory(true);
            // A null flag is fixed to FALSE on first use, so the CN check stays enabled unless the
            // field was set otherwise.
            if (disableCNCheck == null)
            {
                disableCNCheck = Boolean.FALSE;
            }
            tlsClientParameters.setDisableCNCheck(disableCNCheck);
            http.setTlsClientParameters(tlsClientParameters);
            // The TLS parameters tell the conduit to use the default HttpsURLConnection socket
            // factory. That is why the SSL attributes are handed to SSLSocketFactoryGenerator
            // here.
            SSLSocketFactoryGenerator.setSSLAttributes(getSslConfiguration());
        }
        else
        {
            // Without a proxy nothing is thrown. The call only logs and returns.
            LOGGER.warn("Can't stablish ssl configuration. Service is still null");

        }
    }

    /**
     * Cria o o proxy baseado no serviço passado.<br/>
     * 
     * @param serviceURL
     * @return
     */
    protected abstract Object createService(String serviceURL);

    @Override
    protected void handleException(Throwable e)
    {
        // Only a SocketTimeoutException wrapped in a WebServiceException is translated. Any other
        // throwable makes this method return normally.
        if ((e instanceof WebServiceException) && (e.getCause() instanceof SocketTimeoutException))
        {
            throw new WebServiceClientException(e.getCause(), "invoke_timeout",
                    new Object[]{getServiceURL(), getInvokeTimeout()});
        }
    }
}
