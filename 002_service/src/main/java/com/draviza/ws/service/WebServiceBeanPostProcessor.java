/*
 * Spring bean post-processor that publishes, as CXF JAX-WS endpoints, beans whose class carries
 * @WebService and implements a @WebService interface. Before initialization, preprocess records
 * such beans in the services map, keyed by bean name, unless the name is in the injected exclusion
 * list. After initialization, only beans found in that map are published, so both callbacks must
 * run for the same bean name in that order. The constructor resolves the CXF servlet class by
 * reflection, and setServletConfig can build a shadow servlet whose bus is used only for debug
 * logging.
 */
package com.draviza.ws.service;

import com.draviza.core.exception.impl.CoreException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.binding.BindingFactoryManager;
import org.apache.cxf.common.classloader.ClassLoaderUtils;
import org.apache.cxf.common.util.ClassHelper;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

@Service
public class WebServiceBeanPostProcessor implements BeanPostProcessor {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(WebServiceBeanPostProcessor.class);
	
	private static final String BEAN_POST_PROCESSOR_LITERAL = "bean_postprocessor";
	
	/**
	 * Bean names never published even when annotated; matched exactly by String equality in
	 * beanShouldBePublished.
	 */
	@Resource(name = "excludesAnnotatedWSNames")
	private List<String> excludesAnnotatedWSNames;
	
	/**
	 * Written by postProcessBeforeInitialization and read by postProcessAfterInitialization; a
	 * bean name being present here is the sole trigger for publishing.
	 */
	private Map<String, WebServiceMetaData> services = new HashMap<String, WebServiceMetaData>();
	
	// ------------------------------------------------------------------------------
	// Instance data
	private Servlet shadowCxfServlet;
	
	@Autowired
	private Bus bus;

	// ------------------------------------------------------------------------------
	private static final String CXF_SERVLET_CLASS_NAME = "org.apache.cxf.transport.servlet.CXFServlet";

	// ------------------------------------------------------------------------------
	// CXF servlet class and its getBus method, resolved by reflection
	private Class<?> servletClass;
	/**
	 * Looked up once in the constructor; getServletBus invokes it reflectively on the shadow
	 * servlet.
	 */
	private Method servletGetBusMethod;

	// ------------------------------------------------------------------------------
	/**
	 * Adapts a servlet to a Spring MVC controller.
	 */
	public static class ServletAdapter implements Controller {

		private Servlet controller;

		public ServletAdapter(Servlet controller) {
			this.controller = controller;
		}

		/**
		 * Returning null tells Spring MVC the servlet has already written the response, so no view
		 * is rendered.
		 */
		public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			controller.service(request, response);
			return null;
		}
	}

	/**
	 * Bean creation fails if the CXF servlet class is not on the classpath, after logging the
	 * missing name. getMethod throws NoSuchMethodException if that class has no public no-argument
	 * getBus.
	 */
	public WebServiceBeanPostProcessor() throws NoSuchMethodException, ClassNotFoundException {
		try {
			this.servletClass = ClassLoaderUtils.loadClass(CXF_SERVLET_CLASS_NAME, getClass());
		} catch (ClassNotFoundException e) {
			LOGGER.error("SERVLET_CLASS_MISSING - " + CXF_SERVLET_CLASS_NAME);
			throw e;
		}
		this.servletGetBusMethod = this.servletClass.getMethod("getBus");
	}

	// ------------------------------------------------------------------------------
	public Object postProcessAfterInitialization(Object bean, String beanName) {
		if (services.containsKey(beanName)) {
			publish(bean, beanName);
		}
		return bean;
	}

	// ------------------------------------------------------------------------------
	public Object postProcessBeforeInitialization(Object bean, String beanName) {
		this.preprocess(bean, beanName);
		return bean;
	}

	// ------------------------------------------------------------------------------
	private void preprocess(Object bean, String beanName) {
		// Uses the runtime class, so getWebServiceAnnotation sees only annotations present on that
		// class.
		Class<?> clazz = bean.getClass();
		WebService wsAnn = getWebServiceAnnotation(clazz);
		if (wsAnn != null) {
			LOGGER.debug("found web service for " + beanName + ". Class: " + clazz.getName());
			Class<?> sei = getSei(clazz);
			if (sei != null) {
				LOGGER.debug("Service class is: " + sei.getName());
				WebServiceMetaData wsMetaData = new WebServiceMetaData(beanName, bean.getClass(), sei);
				// An annotated bean with no @WebService interface, or one whose name is excluded,
				// never enters the map and is therefore left unpublished.
				if(beanShouldBePublished(beanName)) {
					services.put(beanName, wsMetaData);
				}
			}
		}
	}

	// ------------------------------------------------------------------------------
	private void publish(Object bean, String beanName) {
		LOGGER.debug("Registering web service for bean: " + beanName);
		WebServiceMetaData metaData = services.get(beanName);
		// The annotation is read again only to get serviceName for the endpoint address.
		WebService ann = getWebServiceAnnotation(metaData.getBeanClass());
		publishService(bean, ann, metaData.getWebServiceInterface());
	}

	// ------------------------------------------------------------------------------
	private WebService getWebServiceAnnotation(Class<?> clazz) {
		Annotation[] ans = clazz.getAnnotations();
		for (Annotation annotation : ans) {
			if (annotation instanceof WebService) {
				return (WebService) annotation;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------------
	/**
	 * Returns the first implemented interface annotated with @WebService.
	 */
	private Class<?> getSei(Class<?> clazz) {
		LOGGER.debug("searching SEI");
		// getInterfaces returns only interfaces declared directly on this class, in declaration
		// order, so an annotated interface implemented by a superclass is not found.
		Class<?>[] classes = clazz.getInterfaces();
		for (Class<?> iface : classes) {
			WebService wsAnn = getWebServiceAnnotation(iface);
			if (wsAnn != null && !iface.equals(clazz)) {
				return iface;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------------
	private void publishService(Object bean, WebService ann, Class<?> sei) {
		// Each call builds its own factory and server, registered on the injected bus rather than
		// on the servlet bus.
		JaxWsServerFactoryBean svrFactory = new JaxWsServerFactoryBean();
		// Connect to the injected bus
		svrFactory.setBus(this.bus);

		// The bean's class, with any proxy unwrapped, becomes the service class; the interface
		// found by getSei appears only in the log message below.
		svrFactory.setServiceClass(ClassHelper.getRealClass(bean));
		// For serviceName "Orders" the relative address is "/Orders".
		String url = "/" + ann.serviceName();
		svrFactory.setAddress(url);
		svrFactory.setServiceBean(bean);
		
		svrFactory.setDataBinding(new JAXBDataBinding());
		
		if (LOGGER.isDebugEnabled()) {
			// Evaluated only when debug logging is on, so getServletBus is called only then.
			LOGGER.debug("using binding factory manager: " + getServletBus().getExtension(BindingFactoryManager.class));
		}

		// Publication happens here; an exception thrown by create propagates out of
		// postProcessAfterInitialization.
		svrFactory.create();

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Published service: " + sei + " at " + "/" + ann.serviceName());
		}
	}

	// ------------------------------------------------------------------------------
	private Bus getServletBus() {
		try {
			// Without a shadow servlet, fall back to the default bus
			if (this.shadowCxfServlet == null) {
				// Passing true makes BusFactory create a default bus when none exists yet.
				return BusFactory.getDefaultBus(true);
			} else {
				// Any reflective failure, including an exception thrown inside getBus, is wrapped
				// in CoreException below.
				return (Bus) this.servletGetBusMethod.invoke(this.shadowCxfServlet);
			}
		} catch (Exception e) {
			throw new CoreException(e, BEAN_POST_PROCESSOR_LITERAL);
		}
	}
	
	private boolean beanShouldBePublished(String name) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Deciding if bean should be published");
		}
		
		// Logs every excluded name on each call, before the membership check.
		for (String excludedName : excludesAnnotatedWSNames) {
			LOGGER.debug("excluding: " + excludedName);
		}
		
		if (excludesAnnotatedWSNames.contains(name)) {
			LOGGER.debug("Omitting web service publication for " + name + ": it is in the exclusion list");
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------------
	/**
	 * Creates a shadow CXF servlet and initialises it with the given servlet
	 * configuration.
	 */
	public void setServletConfig(ServletConfig servletConfig) {
		// Create instance of the requested servlet
		try {
			// newInstance needs a public no-argument constructor; each call replaces any previous
			// shadow servlet.
			this.shadowCxfServlet = (Servlet) this.servletClass.newInstance();
		} catch (InstantiationException e) {
			throw new CoreException(e, BEAN_POST_PROCESSOR_LITERAL);
		} catch (IllegalAccessException e) {
			throw new CoreException(e, BEAN_POST_PROCESSOR_LITERAL);
		}

		// Initialise our replica of the CXF servlet
		try {
			// The servlet is only initialised here, not mapped to requests; until this succeeds,
			// getServletBus falls back to the default bus.
			this.shadowCxfServlet.init(servletConfig);
		} catch (ServletException ex) {
			throw new CoreException(ex, BEAN_POST_PROCESSOR_LITERAL);
		}
	}
}
