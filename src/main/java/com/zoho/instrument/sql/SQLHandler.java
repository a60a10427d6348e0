/*
 * Keeps one static MetricHolder of type QUERY; until initialize() creates it, sendQueryToServer
 * does nothing.
 */
package com.zoho.instrument.sql;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.Request;

public class SQLHandler {

	private static MetricHolder holder = null ;

	public static void initialize() {
		holder  = new MetricHolder(MetricHolder.MetricHolderType.QUERY);
	}

	public static void sendQueryToServer(SQLCall sqlCall) {
		if(holder != null) {
			Request req = InstrumentManager.getCurrentRequest() ;
			// Needs a current request, since req is dereferenced without a null check.
			SQLObject obj = new SQLObject(req.getStartTime(),req.getThreadID(),sqlCall.getCallNo(),sqlCall, sqlCall.getQuery()) ;
			// The text now travels only in obj.
			sqlCall.setQuery("-") ;
			holder.addMetrics(obj) ;
		}
	}
}
