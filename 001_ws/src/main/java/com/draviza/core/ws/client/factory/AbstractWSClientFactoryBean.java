/*
 * Spring factory that turns a service interface into a JDK dynamic proxy whose calls go to a
 * handler supplied by the subclass. getObject gets the handler, links it back to this factory and
 * wraps it in a proxy that implements only the service interface. The handler reads the URL,
 * timeout and security settings through this factory on each call rather than copying them. So
 * setters called after getObject still affect later calls.
 */
package com.draviza.core.ws.client.factory;

import com.draviza.core.ws.client.config.HttpBasicAuthConfiguration;
import com.draviza.core.ws.client.config.SecurityConfiguration;
import com.draviza.core.ws.client.config.SecurityProperties;
import com.draviza.core.ws.client.ssl.SSLConfiguration;

import java.lang.reflect.Proxy;

import org.springframework.beans.factory.FactoryBean;

/**
 * FactoryBean que entrega um proxy da interface do serviço. Cada chamada do proxy passa pelo handler
 * devolvido por {@link #getWSClientHandler()}, que lê as configurações desta fábrica.
 */
public abstract class AbstractWSClientFactoryBean<T>
    implements FactoryBean<T>
{
    private Class<T> serviceInterface;

    private String serviceURL;

    /** Timeout da chamada em milissegundos; zero ou menos mantém o padrão do CXF. */
    private long invokeTimeout;

    private SSLConfiguration sslConfiguration;

    private HttpBasicAuthConfiguration httpBasicAuthConfiguration;

    private SecurityProperties secPolicyConfiguration;

    private SecurityConfiguration secConfiguration;

    /**
     * Each getObject call asks for a handler here, and the proxy built around it is the only
     * holder this class keeps.
     */
    protected abstract AbstractWSClientHandler getWSClientHandler();

    @Override
    public T getObject()
    {
        AbstractWSClientHandler handler = getWSClientHandler();
        // The link must be set before the proxy is used, because every handler getter dereferences
        // the factory and would fail while it is unset.
        handler.setFactoryBean(this);
        // serviceInterface must be set and must be an interface, since Proxy.newProxyInstance
        // rejects classes; the cast only narrows the static type.
        return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(),
                new Class<?>[]{serviceInterface}, handler));
    }

    @Override
    public Class<T> getObjectType()
    {
        return serviceInterface;
    }

    @Override
    public boolean isSingleton()
    {
        // Tells Spring to cache the first proxy; getObject itself builds a new proxy and handler
        // each time it is called directly.
        return true;
    }

    public Class<T> getServiceInterface()
    {
        return serviceInterface;
    }

    public void setServiceInterface(Class<T> serviceInterface)
    {
        this.serviceInterface = serviceInterface;
    }

    public String getServiceURL()
    {
        return serviceURL;
    }

    /**
     * Safe to change at runtime: the handler reads the URL through this getter on each call, as
     * the URL-switch test shows.
     */
    public void setServiceURL(String serviceURL)
    {
        this.serviceURL = serviceURL;
    }

    public long getInvokeTimeout()
    {
        return invokeTimeout;
    }

    public void setInvokeTimeout(long invokeTimeout)
    {
        this.invokeTimeout = invokeTimeout;
    }

    public SSLConfiguration getSslConfiguration()
    {
        return sslConfiguration;
    }

    public void setSslConfiguration(SSLConfiguration sslConfiguration)
    {
        this.sslConfiguration = sslConfiguration;
    }

    public HttpBasicAuthConfiguration getHttpBasicAuthConfiguration()
    {
        return httpBasicAuthConfiguration;
    }

    public void setHttpBasicAuthConfiguration(HttpBasicAuthConfiguration httpBasicAuthConfiguration)
    {
        this.httpBasicAuthConfiguration = httpBasicAuthConfiguration;
    }

    public SecurityProperties getSecPolicyConfiguration()
    {
        return secPolicyConfiguration;
    }

    public void setSecPolicyConfiguration(SecurityProperties secPolicyConfiguration)
    {
        this.secPolicyConfiguration = secPolicyConfiguration;
    }

    public SecurityConfiguration getSecConfiguration()
    {
        return secConfiguration;
    }

    public void setSecConfiguration(SecurityConfiguration secConfiguration)
    {
        this.secConfiguration = secConfiguration;
    }
}
