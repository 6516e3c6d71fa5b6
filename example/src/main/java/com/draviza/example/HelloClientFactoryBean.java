/*
 * Supplies the abstract CXF client factory with a JAX-WS proxy for HelloService, bound to whatever
 * service URL it is given.
 */
package com.draviza.example;

import com.draviza.ws.client.cxf.factory.AbstractCXFClientFactoryBean;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

public class HelloClientFactoryBean extends AbstractCXFClientFactoryBean<HelloService> {

	@Override
	protected Object createService(String serviceURL) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(HelloService.class);
		factory.setAddress(serviceURL);
		// The proxy sends each call as a SOAP request to the address set above.
		return factory.create();
	}
}
