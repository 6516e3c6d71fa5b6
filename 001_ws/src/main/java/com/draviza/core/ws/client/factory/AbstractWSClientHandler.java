/*
 * Proxy invocation handler that, on each call, runs the one-time initialisation, pushes each
 * configured setting onto the stub, invokes the called method on the stub and always clears
 * per-thread state afterwards. Settings come from the owning factory through the protected
 * getters, so setFactoryBean must run before the first call. Subclasses supply the
 * transport-specific steps, which run in this order: init, SSL, proxy, Basic auth, security
 * policy, WS-Security, invoke.
 */
package com.draviza.core.ws.client.factory;

import com.draviza.core.ws.client.config.HttpBasicAuthConfiguration;
import com.draviza.core.ws.client.config.SecurityConfiguration;
import com.draviza.core.ws.client.config.SecurityProperties;
import com.draviza.core.ws.client.ssl.SSLConfiguration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handler do proxy de um cliente WebService. Em cada chamada aplica as configurações da fábrica ao
 * stub e invoca nele o método chamado.
 */
public abstract class AbstractWSClientHandler
    implements InvocationHandler
{
    private AbstractWSClientFactoryBean<?> factoryBean;

    private boolean initialized;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        try
        {
            // The lock makes doInit run once even when the first calls arrive on several threads
            // together; the flag is only read and set under the same lock.
            synchronized (this)
            {
                if (!initialized)
                {
                    doInit();
                    initialized = true;
                }
            }
            if (getSslConfiguration() != null)
            {
                putSSLConfig();
            }
            // Unlike the other steps, this one has no null check and runs on every call.
            putProxyConfig();
            if (getHttpBasicAuthConfiguration() != null)
            {
                putHttpBasicAuthConfig();
            }
            if (getSecPolicyConfiguration() != null)
            {
                putWSSecurityPolicyConfig();
            }
            if (getSecConfiguration() != null)
            {
                putWSSecurityConfig();
            }
            // Reflection wraps anything the stub throws in InvocationTargetException. Exceptions
            // from the put steps are not wrapped and propagate as they are.
            return method.invoke(getStub(), args);
        }
        catch (InvocationTargetException e)
        {
            // handleException may throw its own exception instead; the tests see timeouts come
            // back as WebServiceClientException. If it returns, the stub's exception is rethrown
            // unwrapped, so callers see it as the interface declares it.
            handleException(e.getCause());
            throw e.getCause();
        }
        finally
        {
            // Runs on success and on every failure, so nothing the put steps bound to the thread
            // outlives the call.
            cleanThreadObjects();
        }
    }

    /**
     * Package-private: the factory in this package sets the link in getObject.
     */
    void setFactoryBean(AbstractWSClientFactoryBean<?> factoryBean)
    {
        this.factoryBean = factoryBean;
    }

    protected abstract void doInit();

    protected abstract Object getStub();

    protected abstract void putSSLConfig();

    protected abstract void putProxyConfig();

    protected abstract void putHttpBasicAuthConfig();

    protected abstract void putWSSecurityPolicyConfig();

    protected abstract void putWSSecurityConfig();

    protected abstract void cleanThreadObjects();

    /**
     * Recebe a exceção lançada pela chamada; pode lançar a sua. Se retornar, a original é relançada.
     */
    protected abstract void handleException(Throwable e);

    protected String getServiceURL()
    {
        return factoryBean.getServiceURL();
    }

    protected long getInvokeTimeout()
    {
        return factoryBean.getInvokeTimeout();
    }

    protected SSLConfiguration getSslConfiguration()
    {
        return factoryBean.getSslConfiguration();
    }

    protected HttpBasicAuthConfiguration getHttpBasicAuthConfiguration()
    {
        return factoryBean.getHttpBasicAuthConfiguration();
    }

    protected SecurityProperties getSecPolicyConfiguration()
    {
        return factoryBean.getSecPolicyConfiguration();
    }

    protected SecurityConfiguration getSecConfiguration()
    {
        return factoryBean.getSecConfiguration();
    }
}
