/*
 * Registers filters, servlets and listeners on a ServletContext at run time instead of through
 * web.xml. The registerWeb* methods take a class, instantiate it through its no-argument
 * constructor, and copy its names, URL patterns, async support and init parameters from its
 * @WebFilter or @WebServlet annotation. For servlets they also copy load-on-startup. The other two
 * methods take ready-made instances and derive the registration name from the class.
 */
package com.brasavo.carpark.internel;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.EventListener;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;

/**
 * 共用类
 */
public class HttpContextUtil {

	public static void registerWebFilter(ServletContext servletContext, Class<? extends Filter> filter) {
		WebFilter webFilter = filter.getAnnotation(WebFilter.class);
		EnumSet<DispatcherType> dispatcherTypes = null;
		dispatcherTypes = EnumSet.copyOf(Arrays.asList(webFilter.dispatcherTypes()));

		String filterName = webFilter.filterName();
		if (filterName.length() == 0) {
			filterName = filter.getSimpleName();
		}
		FilterRegistration.Dynamic registration = null;
		try {
			// newInstance needs an accessible no-argument constructor, and any failure is rethrown
			// as an unchecked exception.
			registration = servletContext.addFilter(filterName, filter.newInstance());
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		// urlPatterns takes priority; value is the annotation's shorthand for the same patterns.
		String[] urlPatterns = webFilter.urlPatterns();
		if (urlPatterns.length == 0) {
			urlPatterns = webFilter.value();
		}
		if (urlPatterns.length > 0) {
			// true makes these mappings match after any mappings declared in the deployment
			// descriptor.
			registration.addMappingForUrlPatterns(dispatcherTypes, true, urlPatterns);
		}

		registration.setAsyncSupported(webFilter.asyncSupported());

		// Servlet-name mappings are added on top of URL mappings, so one filter can have both.
		String[] servletNames = webFilter.servletNames();
		if (servletNames.length > 0) {
			registration.addMappingForServletNames(dispatcherTypes, true, servletNames);
		}

		WebInitParam[] param = webFilter.initParams();
		if (param.length > 0) {
			for (WebInitParam w : param) {
				registration.setInitParameter(w.name(), w.value());
			}

		}

	}

	/**
	 * Anonymous classes have an empty simple name, so the binary name is used instead:
	 * com.x.Outer$1 becomes Outer$1 and then Outer-1. The filter always supports async and maps
	 * only REQUEST dispatches to the given paths.
	 */
	public static void registerFilter(ServletContext servletContext, Filter filter, String... path) {
		String name = filter.getClass().getSimpleName();
		if (name == null || name.length() == 0) {
			name = filter.getClass().getName();
			int dotIndex = name.lastIndexOf('.');
			if (dotIndex != -1) {
				name = name.substring(dotIndex + 1);
			}

			// $ is escaped because replaceAll takes a regular expression, in which a bare $ is an
			// end anchor.
			name = name.replaceAll("\\$", "-");
		}

		FilterRegistration.Dynamic registration = servletContext.addFilter(name, filter);
		registration.setAsyncSupported(true);
		EnumSet<DispatcherType> dispatcherTypes = EnumSet.copyOf(Arrays.asList(new DispatcherType[] { DispatcherType.REQUEST }));
		registration.addMappingForUrlPatterns(dispatcherTypes, true, path);
	}

	public static void registerEventListener(EventListener l, ServletContext servletContext) {
		servletContext.addListener(l);
	}

	/**
	 * Names the servlet the same way registerFilter names a filter, then maps it to every given
	 * path with async enabled.
	 */
	public static void registerServlet(ServletContext servletContext, Servlet servlet, String... path) {
		String name = servlet.getClass().getSimpleName();
		if (name == null || name.length() == 0) {
			name = servlet.getClass().getName();
			int dotIndex = name.lastIndexOf('.');
			if (dotIndex != -1) {
				name = name.substring(dotIndex + 1);
			}
			// ClassName$1 -> ClassName-1
			name = name.replaceAll("\\$", "-");
		}

		ServletRegistration.Dynamic registration = servletContext.addServlet(name, servlet);
		registration.setAsyncSupported(true);
		registration.addMapping(path);
	}

	/**
	 * 注册 @WebServlet 标注的 Servlet
	 * 
	 * @param servletContext
	 * @param servlet
	 */
	public static void registerWebServlet(ServletContext servletContext, Class<? extends Servlet> servlet) {

		WebServlet webServlet = (WebServlet) servlet.getAnnotation(WebServlet.class);

		// A class without @WebServlet is silently not registered.
		if (webServlet != null) {

			String servletName = webServlet.name();
			if (servletName.length() == 0) {
				servletName = servlet.getSimpleName();
			}
			ServletRegistration.Dynamic registration;
			try {
				registration = servletContext.addServlet(servletName, servlet.newInstance());
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}

			String[] urlPatterns = webServlet.urlPatterns();
			if (urlPatterns.length == 0) {
				urlPatterns = webServlet.value();
			}

			if (urlPatterns.length > 0) {
				registration.addMapping(urlPatterns);
			}

			registration.setAsyncSupported(webServlet.asyncSupported());
			// Copies the annotation's loadOnStartup. Its default is -1, which leaves the load time
			// to the container.
			registration.setLoadOnStartup(webServlet.loadOnStartup());

			WebInitParam[] param = webServlet.initParams();
			if (param.length > 0) {
				for (WebInitParam w : param) {
					registration.setInitParameter(w.name(), w.value());
				}

			}

		}
	}

}
