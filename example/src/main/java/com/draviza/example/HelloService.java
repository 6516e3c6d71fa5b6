/*
 * Declares the greeting SOAP contract that HelloServiceImpl publishes and the CXF client proxies
 * call, with each reply carried in a wrapper holding a result or an error object.
 */
package com.draviza.example;

import com.draviza.ws.service.response.wrapper.WsResponseErrorObject;
import com.draviza.ws.service.response.wrapper.WsResponseObject;
import com.draviza.ws.service.response.wrapper.WsResponseWrapper;

import javax.jws.WebParam;
import javax.jws.WebService;

@WebService
public interface HelloService {

	WsResponseWrapper<WsResponseObject<String>, WsResponseErrorObject, String> greet(@WebParam(name = "name") String name);
}
