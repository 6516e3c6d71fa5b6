package com.draviza.ws.service.response.wrapper;

import java.util.List;

/**
 * Resultado de um serviço: um valor ou uma lista.
 */
public class WsResponseObject<T> {

	private T response;

	private List<T> responseList;

	public T getResponse() {
		return response;
	}

	public void setResponse(T response) {
		this.response = response;
	}

	public List<T> getResponseList() {
		return responseList;
	}

	public void setResponseList(List<T> responseList) {
		this.responseList = responseList;
	}
}
