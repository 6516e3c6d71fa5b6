/*
 * List counterpart of GenericWebServiceInvoker: invokeService calls the subclass's
 * invokeServiceMethod and stores the returned list through setResponseList, so the type argument T
 * is the element type, not the list. Any Exception is turned into an error object holding code 1,
 * the message and the exception itself, instead of being thrown.
 */
package com.draviza.ws.service;

import com.draviza.ws.service.response.wrapper.WsResponseErrorObject;
import com.draviza.ws.service.response.wrapper.WsResponseObject;
import com.draviza.ws.service.response.wrapper.WsResponseWrapper;

import java.util.List;

public abstract class GenericWebServiceListInvoker<T> {

	public WsResponseWrapper<WsResponseObject<T>, WsResponseErrorObject, T> invokeService() {
		WsResponseWrapper<WsResponseObject<T>, WsResponseErrorObject, T> response = new WsResponseWrapper<WsResponseObject<T>, WsResponseErrorObject, T>();

		try {
			List<T> serviceResponse = invokeServiceMethod();
			WsResponseObject<T> responseObject = new WsResponseObject<T>();
			responseObject.setResponseList(serviceResponse);
			response.setResponseObject(responseObject);
		} catch (Exception e) {
			WsResponseErrorObject errorResponseObject = new WsResponseErrorObject();
			errorResponseObject.setErrorCode(1);
			errorResponseObject.setErrorMessage(e.getMessage());
			errorResponseObject.setErrorTrace(e);
			response.setErrorResponseObject(errorResponseObject);
		}

		return response;
	}

	public abstract List<T> invokeServiceMethod() throws Exception;

}
