/*
 * Callback used to request moving to a page of listed data.
 */
package com.brasavo.carpark.gui.login;

public interface GotoPageHandler {
	public void gotoPage(int page, int pageSize, int preScrollPrevCount, int dataType, int pageCount);
}
