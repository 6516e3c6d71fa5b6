/*
 * Checks that the single-value and list invokers wrap whatever invokeServiceMethod returns into a
 * response object and turn a thrown exception into an error object instead. Each helper builds an
 * anonymous invoker that throws when given null, so one helper covers both outcomes.
 */
package com.draviza.ws.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.draviza.ws.service.response.wrapper.WsResponseErrorObject;
import com.draviza.ws.service.response.wrapper.WsResponseObject;
import com.draviza.ws.service.response.wrapper.WsResponseWrapper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GenericWebServiceInvokerTest {

	/**
	 * Non-null input returns the value; null input throws, so the result should carry the error.
	 */
	private static WsResponseWrapper<WsResponseObject<String>, WsResponseErrorObject, String> invoke(final String value) {
		return new GenericWebServiceInvoker<String>() {
			@Override
			public String invokeServiceMethod() {
				if (value == null) {
					throw new IllegalStateException("no value");
				}
				return value;
			}
		}.invokeService();
	}

	/**
	 * Same shape as invoke, but for the list variant.
	 */
	private static WsResponseWrapper<WsResponseObject<String>, WsResponseErrorObject, String> invokeList(final List<String> value) {
		return new GenericWebServiceListInvoker<String>() {
			@Override
			public List<String> invokeServiceMethod() {
				if (value == null) {
					throw new IllegalStateException("no list");
				}
				return value;
			}
		}.invokeService();
	}

	@Test
	public void wrapsTheResultOrTheError() {
		WsResponseWrapper<WsResponseObject<String>, WsResponseErrorObject, String> ok = invoke("hello");
		assertEquals("hello", ok.getResponseObject().getResponse());
		assertNull(ok.getErrorResponseObject());

		WsResponseWrapper<WsResponseObject<String>, WsResponseErrorObject, String> error = invoke(null);
		assertNull(error.getResponseObject());
		// Error code 1, with the exception's message, and the exception itself kept as the trace.
		assertEquals(1, error.getErrorResponseObject().getErrorCode());
		assertEquals("no value", error.getErrorResponseObject().getErrorMessage());
		assertEquals(IllegalStateException.class, error.getErrorResponseObject().getErrorTrace().getClass());

		WsResponseWrapper<WsResponseObject<String>, WsResponseErrorObject, String> list = invokeList(Arrays.asList("a", "b"));
		assertEquals(Arrays.asList("a", "b"), list.getResponseObject().getResponseList());
		// List results go only into responseList, and the single-value field stays null.
		assertNull(list.getResponseObject().getResponse());
		assertNull(list.getErrorResponseObject());

		WsResponseWrapper<WsResponseObject<String>, WsResponseErrorObject, String> listError = invokeList(null);
		assertNull(listError.getResponseObject());
		assertEquals(1, listError.getErrorResponseObject().getErrorCode());
		assertEquals("no list", listError.getErrorResponseObject().getErrorMessage());
	}
}
