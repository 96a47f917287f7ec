package com.brasavo.framework.web;

import com.brasavo.framework.http.MimeType;

import freemarker.cache.URLTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import freemarker.template.TemplateDateModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds the web site's actions and intercepters, dispatches requests to them, and serves the
 * site's pages and files.
 * <p>
 * The site's files are class-path resources under {@value #RESOURCE_ROOT}, looked up through the
 * class loader of this manager's class (so a subclass finds the files of its own bundle): the
 * request path "/css/a.css" is the resource "webroot/css/a.css".
 * <p>
 * Pages ending in {@value #TEMPLATE_SUFFIX} are FreeMarker templates rendered with the request's
 * attributes as the data model; other files are sent as they are.
 */
public class RequestActionManager {

	public static final String RESOURCE_ROOT = "webroot";

	public static final String TEMPLATE_SUFFIX = ".html";

	public static final String CHARSET = "UTF-8";

	private final Map<String, RequestMapping> mappings = new ConcurrentHashMap<String, RequestMapping>();

	private final List<RequestIntercepter> intercepters = new CopyOnWriteArrayList<RequestIntercepter>();

	private volatile Configuration templateConfiguration;

	/**
	 * Creates one instance of the class (public no-argument constructor) and maps each of its
	 * {@link Path} methods to the class's {@link Action} prefix followed by the method's path. A
	 * path registered again is bound to the newer method.
	 */
	public void registerAction(Class<?> actionClass) {
		Action action = actionClass.getAnnotation(Action.class);
		if (action == null)
			throw new IllegalArgumentException(actionClass.getName() + " is not annotated with @Action");
		Object instance;
		try {
			instance = actionClass.getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new IllegalArgumentException("Cannot create action " + actionClass.getName() + ": " + ex, ex);
		}
		for (Method method : actionClass.getMethods()) {
			Path path = method.getAnnotation(Path.class);
			if (path == null)
				continue;
			RequestMapping mapping = new RequestMapping(action.value() + path.value(), instance, method);
			mappings.put(mapping.getPath(), mapping);
			onAddRequestMapping(mapping);
		}
	}

	/**
	 * Called after each path is registered; subclasses record what they need of it.
	 */
	protected void onAddRequestMapping(RequestMapping mapping) {
	}

	/**
	 * Intercepters run in the order added, before any action or resource.
	 */
	public void addRequestRequestIntercepter(RequestIntercepter intercepter) {
		intercepters.add(intercepter);
	}

	/**
	 * @return the request's path without the context path, the path parameters (";...") and the
	 *         URL escapes, for example "/manage/index.action"
	 */
	public String getRequestPath(HttpServletRequest request) {
		String uri = request.getRequestURI();
		String contextPath = request.getContextPath();
		if (contextPath != null && contextPath.length() > 0 && uri.startsWith(contextPath))
			uri = uri.substring(contextPath.length());
		int semicolon = uri.indexOf(';');
		if (semicolon != -1)
			uri = uri.substring(0, semicolon);
		if (uri.indexOf('%') != -1) {
			try {
				uri = URLDecoder.decode(uri.replace("+", "%2B"), CHARSET);
			} catch (UnsupportedEncodingException | IllegalArgumentException ex) {
			}
		}
		return uri;
	}

	/**
	 * @return the site file at this path, or null when there is none (or the path climbs out of
	 *         the site with "..")
	 */
	public URL getResource(String path) {
		if (path == null || path.indexOf("..") != -1)
			return null;
		if (!path.startsWith("/"))
			path = "/" + path;
		ClassLoader loader = getClass().getClassLoader();
		if (loader == null)
			loader = ClassLoader.getSystemClassLoader();
		return loader.getResource(RESOURCE_ROOT + path);
	}

	/**
	 * Runs the intercepters and then the action mapped to the request's path.
	 * 
	 * @return false when no intercepter answered and no action is mapped to the path, so the
	 *         request goes on to the servlets
	 */
	public boolean execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
		for (RequestIntercepter intercepter : intercepters) {
			if (!intercepter.intercepter(request, response))
				return true;
		}
		RequestMapping mapping = mappings.get(getRequestPath(request));
		if (mapping == null)
			return false;
		mapping.getMethod().invoke(mapping.getAction(), request, response);
		return true;
	}

	/**
	 * Answers with the page or file at this path: a template page is rendered with the request's
	 * attributes, another file is sent with the MIME type of its name. A missing one answers 404.
	 */
	public void process(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (path.endsWith(TEMPLATE_SUFFIX)) {
			processTemplate(path, request, response);
			return;
		}
		URL resource = getResource(path);
		if (resource == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String mime = MimeType.getByFilename(path);
		response.setContentType(mime == null ? "application/octet-stream" : mime);
		InputStream in = resource.openStream();
		try {
			OutputStream out = response.getOutputStream();
			byte[] buff = new byte[8192];
			int read;
			while ((read = in.read(buff)) != -1)
				out.write(buff, 0, read);
			out.flush();
		} finally {
			in.close();
		}
	}

	private void processTemplate(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (path.indexOf("..") != -1) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Template template;
		try {
			template = getTemplateConfiguration().getTemplate(path);
		} catch (TemplateNotFoundException ex) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Map<String, Object> model = new HashMap<String, Object>();
		// the session's attributes (the logged-in user, its menu), then the request's, which win
		HttpSession session = request.getSession(false);
		if (session != null) {
			Enumeration<String> sessionNames = session.getAttributeNames();
			while (sessionNames.hasMoreElements()) {
				String name = sessionNames.nextElement();
				model.put(name, session.getAttribute(name));
			}
		}
		Enumeration<String> names = request.getAttributeNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			model.put(name, request.getAttribute(name));
		}
		response.setCharacterEncoding(CHARSET);
		response.setContentType("text/html;charset=" + CHARSET);
		try {
			template.process(model, response.getWriter());
		} catch (TemplateException ex) {
			throw new IOException("Template " + path + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * FreeMarker reads the pages from {@link #getResource(String)}. Values print as the pages'
	 * scripts and forms need them: numbers without grouping, booleans as true/false, dates
	 * (java.util.Date fields of the DTOs) as "yyyy-MM-dd HH:mm:ss"; strings are not escaped, since
	 * the actions put ready HTML into some attributes. Maps with non-string keys are read with
	 * <code>map?api.get(key)</code>.
	 */
	protected Configuration getTemplateConfiguration() {
		Configuration cfg = templateConfiguration;
		if (cfg == null) {
			synchronized (this) {
				cfg = templateConfiguration;
				if (cfg == null) {
					cfg = new Configuration(Configuration.VERSION_2_3_33);
					cfg.setTemplateLoader(new URLTemplateLoader() {
						@Override
						protected URL getURL(String name) {
							return getResource(name);
						}
					});
					cfg.setLocalizedLookup(false);
					cfg.setDefaultEncoding(CHARSET);
					cfg.setOutputEncoding(CHARSET);
					cfg.setURLEscapingCharset(CHARSET);
					cfg.setNumberFormat("computer");
					cfg.setBooleanFormat("c");
					cfg.setDateTimeFormat("yyyy-MM-dd HH:mm:ss");
					cfg.setDateFormat("yyyy-MM-dd");
					cfg.setTimeFormat("HH:mm:ss");
					cfg.setAPIBuiltinEnabled(true);
					DefaultObjectWrapperBuilder wrapper = new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_33);
					wrapper.setDefaultDateType(TemplateDateModel.DATETIME);
					cfg.setObjectWrapper(wrapper.build());
					cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
					cfg.setLogTemplateExceptions(false);
					cfg.setWrapUncheckedExceptions(true);
					templateConfiguration = cfg;
				}
			}
		}
		return cfg;
	}
}
