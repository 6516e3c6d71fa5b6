/*
 * Carries either a success object or an error object for one web-service call; the bound O extends
 * WsResponseObject<R> ties the success payload type to R. Both fields start null and are set
 * independently.
 */
package com.draviza.ws.service.response.wrapper;

public class WsResponseWrapper<O extends WsResponseObject<R>, E extends WsResponseErrorObject, R> {

	private O responseObject;
	
	private E errorResponseObject;
	
	public O getResponseObject() {
	
		return responseObject;
	}
	
	public void setResponseObject(O responseObject) {
	
		this.responseObject = responseObject;
	}
	
	public E getErrorResponseObject() {
	
		return errorResponseObject;
	}
	
	public void setErrorResponseObject(E errorResponseObject) {
	
		this.errorResponseObject = errorResponseObject;
	}
}
