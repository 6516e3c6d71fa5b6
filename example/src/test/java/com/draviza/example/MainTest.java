/*
 * Starts the example server on a fixed local port and checks, over raw HTTP and through the client
 * bean, that only the non-excluded service is published and that results and errors both arrive
 * inside the response wrapper.
 */
package com.draviza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draviza.ws.service.response.wrapper.WsResponseErrorObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

public class MainTest {

	private static final int PORT = 18089;

	private static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/services/" + path).openConnection();
	}

	@Test
	public void publishesTheBeansNotExcludedAndAnswersThroughTheWrapper() throws Exception {
		Server server = Main.start(PORT);
		try {
			// The \A delimiter makes Scanner return the whole WSDL body as one token.
			String wsdl = new Scanner(get("HelloService?wsdl").getInputStream(), "UTF-8").useDelimiter("\\A").next();
			assertTrue(wsdl, wsdl.contains("wsdl:definitions") && wsdl.contains("name=\"HelloService\""));
			// ExcludedHelloService must not be published, so its WSDL request gets 404.
			assertEquals(404, get("ExcludedHelloService?wsdl").getResponseCode());

			HelloService client = Main.client(server);
			assertEquals("Hello, Ana!", client.greet("Ana").getResponseObject().getResponse());
			// A single space is blank after trim, so the call comes back with an error object.
			WsResponseErrorObject error = client.greet(" ").getErrorResponseObject();
			assertEquals(1, error.getErrorCode());
			assertEquals("name is blank", error.getErrorMessage());
		} finally {
			server.stop();
		}
	}
}
