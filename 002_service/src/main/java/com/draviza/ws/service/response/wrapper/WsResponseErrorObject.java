package com.draviza.ws.service.response.wrapper;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Erro de um serviço: código, mensagem e a exceção que o causou (esta não vai na mensagem SOAP).
 */
public class WsResponseErrorObject {

	private int errorCode;

	private String errorMessage;

	private Throwable errorTrace;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@XmlTransient
	public Throwable getErrorTrace() {
		return errorTrace;
	}

	public void setErrorTrace(Throwable errorTrace) {
		this.errorTrace = errorTrace;
	}
}
