/*
 * Boots an embedded Jetty server whose Spring context, loaded from applicationContext.xml, serves
 * web services under /services/ through the CXF servlet, then calls them over HTTP through the
 * context's helloClient bean. start must run before client, because client reads the web
 * application context that the listener creates when the server starts.
 */
package com.draviza.example;

import com.draviza.ws.service.response.wrapper.WsResponseErrorObject;
import com.draviza.ws.service.response.wrapper.WsResponseObject;
import com.draviza.ws.service.response.wrapper.WsResponseWrapper;

import java.net.InetSocketAddress;

import org.apache.cxf.transport.servlet.CXFServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Serves applicationContext.xml on 127.0.0.1 (port from the first argument when it is a number,
 * else 8080), greets each other argument through the client bean and stops.
 */
public final class Main {

	private Main() {
	}

	public static Server start(int port) throws Exception {
		// The property is set before server.start, so anything in the Spring context that reads
		// example.port sees it when the context loads.
		System.setProperty("example.port", String.valueOf(port));
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		context.setInitParameter("contextConfigLocation", "classpath:applicationContext.xml");
		context.addEventListener(new ContextLoaderListener());
		// CXF endpoints become reachable below this path, for example /services/HelloService.
		context.addServlet(CXFServlet.class, "/services/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static HelloService client(Server server) {
		// getRequiredWebApplicationContext throws IllegalStateException when no root context is
		// registered, so this fails unless the server was started.
		return WebApplicationContextUtils.getRequiredWebApplicationContext(
				((ServletContextHandler) server.getHandler()).getServletContext()).getBean("helloClient", HelloService.class);
	}

	public static void main(String[] args) throws Exception {
		// first is 1 only when args[0] is all digits, making it the port and skipping it in the
		// loop: [9000, Ana] serves on 9000 and greets Ana, while [Ana] serves on 8080.
		int first = args.length > 0 && args[0].matches("\\d+") ? 1 : 0;
		Server server = start(first == 1 ? Integer.parseInt(args[0]) : 8080);
		try {
			HelloService client = client(server);
			for (int i = first; i < args.length; i++) {
				WsResponseWrapper<WsResponseObject<String>, WsResponseErrorObject, String> answer = client.greet(args[i]);
				// A null error object means success; otherwise the error code and message are
				// printed in place of the greeting.
				WsResponseErrorObject error = answer.getErrorResponseObject();
				System.out.println(error == null ? answer.getResponseObject().getResponse()
						: "error " + error.getErrorCode() + ": " + error.getErrorMessage());
			}
		} finally {
			// Stopping in finally frees the port even when a call throws.
			server.stop();
		}
	}
}
