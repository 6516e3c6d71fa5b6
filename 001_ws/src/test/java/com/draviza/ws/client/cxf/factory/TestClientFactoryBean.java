/*
 * Concrete factory for the tests: it builds a plain CXF JAX-WS client proxy for the configured
 * interface at the given URL.
 */
package com.draviza.ws.client.cxf.factory;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

public class TestClientFactoryBean<T>
    extends AbstractCXFClientFactoryBean<T>
{
    @Override
    protected Object createService(String serviceURL)
    {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(getServiceInterface());
        factory.setAddress(serviceURL);
        return factory.create();
    }
}
