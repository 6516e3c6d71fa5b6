package com.draviza.ws.service;

/**
 * Dados de um bean anotado com @WebService, guardados entre o pré e o pós-processamento.
 */
public class WebServiceMetaData {

	private final String beanName;

	private final Class<?> beanClass;

	private final Class<?> webServiceInterface;

	public WebServiceMetaData(String beanName, Class<?> beanClass, Class<?> webServiceInterface) {
		this.beanName = beanName;
		this.beanClass = beanClass;
		this.webServiceInterface = webServiceInterface;
	}

	public Class<?> getBeanClass() {
		return beanClass;
	}

	public Class<?> getWebServiceInterface() {
		return webServiceInterface;
	}
}
