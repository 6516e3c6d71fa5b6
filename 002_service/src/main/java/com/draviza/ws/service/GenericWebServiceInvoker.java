/*
 * Runs the subclass's invokeServiceMethod inside invokeService and returns a WsResponseWrapper
 * instead of propagating exceptions. On success the result goes into a WsResponseObject; any
 * Exception becomes a WsResponseErrorObject. Callers read whichever of the wrapper's two objects
 * is non-null.
 */
package com.draviza.ws.service;

import com.draviza.ws.service.response.wrapper.WsResponseErrorObject;
import com.draviza.ws.service.response.wrapper.WsResponseObject;
import com.draviza.ws.service.response.wrapper.WsResponseWrapper;

public abstract class GenericWebServiceInvoker<T> {

	public WsResponseWrapper<WsResponseObject<T>, WsResponseErrorObject, T> invokeService() {
		WsResponseWrapper<WsResponseObject<T>, WsResponseErrorObject, T> response = new WsResponseWrapper<WsResponseObject<T>, WsResponseErrorObject, T>();

		try {
			T serviceResponse = invokeServiceMethod();
			WsResponseObject<T> responseObject = new WsResponseObject<T>();
			responseObject.setResponse(serviceResponse);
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

	public abstract T invokeServiceMethod() throws Exception;

}
