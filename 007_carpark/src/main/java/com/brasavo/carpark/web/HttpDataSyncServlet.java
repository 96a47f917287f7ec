/*
 * Extends the framework data sync servlet so that a full sync of the escape-order table takes only
 * rows whose order_state equals 0.
 */
package com.brasavo.carpark.web;

import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.db.sync.DataSyncServlet;
import com.brasavo.framework.db.sync.DataSyncWebHelper;

public class HttpDataSyncServlet extends DataSyncServlet{

	private static final long serialVersionUID = -5207945335813052711L;
	
	private static final String ck_carpark_escape_order = "ck_carpark_escape_order";
	
	@Override
	public void setSyncAllDataParamP(SearchParam searchParam) {
		// Other tables keep the search parameters unchanged.
		if(ck_carpark_escape_order.equals(searchParam.getPhysical_table_name())){
			searchParam.addEQ("order_state", 0);//同步逃单
		}
	}

	public HttpDataSyncServlet(DataSyncWebHelper helper) {
		super(helper);
		
	}

}
