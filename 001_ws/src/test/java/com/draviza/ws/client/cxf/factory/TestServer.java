package com.draviza.ws.client.cxf.factory;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Jetty embutido em 127.0.0.1 (HTTPS quando recebe um key store) com um servlet CXF em /services.
 */
public class TestServer
{
    private final Server server = new Server();

    /**
     * A new bus for each server, so two servers in one test run do not share endpoints.
     */
    private final Bus bus = BusFactory.newInstance().createBus();

    private final String baseURL;

    public TestServer(String keyStore, String password) throws Exception
    {
        ServerConnector connector;
        if (keyStore == null)
        {
            connector = new ServerConnector(server);
        }
        else
        {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(keyStore);
            ssl.setKeyStorePassword(password);
            connector = new ServerConnector(server, ssl);
        }
        // Without an explicit port, the connector binds a free one when the server starts.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        CXFNonSpringServlet servlet = new CXFNonSpringServlet();
        servlet.setBus(bus);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), "/services/*");
        server.setHandler(context);
        server.start();
        baseURL = (keyStore == null ? "http" : "https") + "://127.0.0.1:" + connector.getLocalPort() + "/services";
    }

    public Endpoint publish(String path, Class<?> serviceClass, Object implementor)
    {
        JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
        factory.setBus(bus);
        // Relative address, resolved under the servlet's /services mapping.
        factory.setAddress(path);
        factory.setServiceClass(serviceClass);
        factory.setServiceBean(implementor);
        return factory.create().getEndpoint();
    }

    public String url(String path)
    {
        return baseURL + path;
    }

    public void stop() throws Exception
    {
        server.stop();
        // The bus is shut down only after the server has stopped taking requests.
        bus.shutdown(true);
    }
}
