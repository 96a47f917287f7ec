package com.brasavo.framework.web;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet filter in front of the web site: hands each request to the
 * {@link RequestActionManager} (intercepters, then the mapped action) and passes the requests
 * that no action takes on to the servlets. Request parameters are read as UTF-8 unless the
 * request names its charset.
 */
public class ActionFilter implements Filter {

	private static final Logger logger = Logger.getLogger(ActionFilter.class.getName());

	private RequestActionManager requestActionManager;

	public void setRequestActionManager(RequestActionManager requestActionManager) {
		this.requestActionManager = requestActionManager;
	}

	public RequestActionManager getRequestActionManager() {
		return requestActionManager;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		if (!(req instanceof HttpServletRequest) || !(resp instanceof HttpServletResponse)) {
			chain.doFilter(req, resp);
			return;
		}
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		if (request.getCharacterEncoding() == null)
			request.setCharacterEncoding(RequestActionManager.CHARSET);
		try {
			if (!requestActionManager.execute(request, response))
				chain.doFilter(request, response);
		} catch (Throwable ex) {
			if (ex instanceof InvocationTargetException && ex.getCause() != null)
				ex = ex.getCause();
			handleException(ex, request, response);
		}
	}

	/**
	 * Called with what an intercepter, action or servlet threw; logs it and answers 500 unless the
	 * response is already committed.
	 */
	protected void handleException(Throwable ex, HttpServletRequest request, HttpServletResponse response) {
		logger.log(Level.SEVERE, "Request " + request.getRequestURI() + " failed", ex);
		if (response.isCommitted())
			return;
		try {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IOException ioe) {
			logger.log(Level.WARNING, ioe.getMessage(), ioe);
		}
	}

	@Override
	public void destroy() {
	}
}
