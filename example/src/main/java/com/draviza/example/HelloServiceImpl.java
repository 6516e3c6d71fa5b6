/*
 * Implements the greeting by running its logic inside a GenericWebServiceInvoker, which returns
 * the string or a thrown exception to the caller as the response wrapper.
 */
package com.draviza.example;

import com.draviza.ws.service.GenericWebServiceInvoker;
import com.draviza.ws.service.response.wrapper.WsResponseErrorObject;
import com.draviza.ws.service.response.wrapper.WsResponseObject;
import com.draviza.ws.service.response.wrapper.WsResponseWrapper;

import javax.jws.WebService;

@WebService(serviceName = "HelloService", endpointInterface = "com.draviza.example.HelloService")
public class HelloServiceImpl implements HelloService {

	public WsResponseWrapper<WsResponseObject<String>, WsResponseErrorObject, String> greet(final String name) {
		return new GenericWebServiceInvoker<String>() {
			@Override
			public String invokeServiceMethod() {
				// Null or blank names throw here; MainTest shows the caller then gets error code 1
				// with this message in the wrapper instead of an exception.
				if (name == null || name.trim().isEmpty()) {
					throw new IllegalArgumentException("name is blank");
				}
				// For "Ana" this gives "Hello, Ana!"; the name is used untrimmed.
				return "Hello, " + name + "!";
			}
		}.invokeService();
	}
}
