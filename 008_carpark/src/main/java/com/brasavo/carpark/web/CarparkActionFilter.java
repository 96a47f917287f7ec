/*
 * Logs an exception raised while handling a request, then sends an error response if one can still
 * be sent.
 */
package com.brasavo.carpark.web;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.framework.web.ActionFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CarparkActionFilter extends ActionFilter {
	
	protected void handleException(Throwable ex,HttpServletRequest request, HttpServletResponse response) {
		ServiceLog.getLog().error("", ex);
		// Once the response is committed nothing more can be sent, so only the log entry remains.
		if (response.isCommitted())
			return;
		try {
			String ajax = request.getParameter("ajax");
			// Requests with an ajax parameter get a bare 500 status. Other /manage/ paths are
			// dispatched to the 500 page, and all remaining paths get a 500 status.
			if (ajax != null) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} else {
				String path = WebUtil.getRequestPath(request);
				if (path != null && path.startsWith("/manage/")) {
					WebUtil.dispath("/pages/page500.html", request, response);
				} else {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
		} catch (Exception se) {
			WebLog.getLog().error("", se);
		}
	}
}
