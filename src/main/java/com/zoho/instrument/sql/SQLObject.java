/*
 * Pairs an SQLCall with its request start time, thread id, call number and query text, and
 * converts the bundle to and from an integer-keyed map. asMap starts from the call's own map and
 * adds keys 11 to 14, while getObject reverses that. getObject also reads an older layout keyed 1
 * to 6, recognised by the absence of key 11.
 */
package com.zoho.instrument.sql;

import java.util.Map;
import java.util.logging.Logger;

public class SQLObject{

	private Long reqStartTime ;
	private Long threadID ;
	private String query ;
	private int callNo ;
	private int portNo;
	private SQLCall sqlCall ;
	private static Logger logger = Logger.getLogger(SQLObject.class.getName());

	public SQLObject(Long reqStartTime,Long threadID,Integer callNo,SQLCall call,String query) {	
		this.reqStartTime = reqStartTime ;
		this.threadID = threadID ;
		// callNo is unboxed into an int, so a null argument throws NullPointerException; getObject
		// passes 0 when the key is missing.
		this.callNo = callNo ;
		sqlCall = call ;
		this.query = query ;
	}

	public SQLCall getSqlCall() {
		return sqlCall;
	}
	public void setSqlCall(SQLCall sqlCall) {
		this.sqlCall = sqlCall;
	}

	public Long getRequestStartTime() {
		return reqStartTime;
	}
	public void setRequestStartTime(Long reqStartTime) {
		this.reqStartTime = reqStartTime;
	}

	public Long getThreadID() {
		return threadID;
	}
	public void setThreadID(Long threadID) {
		this.threadID = threadID ;
	}

	public String getQuery() {
		return query;
	}
	public void setQuery(String query){
		this.query = query ; 
	}

	public Integer getCallNo() {
		return callNo;
	}
	public void setCallNo(Integer callNo) {
		this.callNo = callNo;
	}
	public void setPort(Integer portNo) {
		this.portNo = portNo ;
	}
	public Integer getPort() {
		return portNo ;
	}
	static class SQLObjectMarshallerUtil {
		public static final Integer REQ_START_TIME = 11 ;
		public static final Integer THREAD_ID = 12 ;
		public static final Integer CALL_NO = 13 ;
		public static final Integer QUERY = 14 ;
		//backward compatibility for values stored in the older layout
		public static final Integer V_REQ_START_TIME= 1 ;
		public static final Integer V_CALL_START_TIME=2 ;
		public static final Integer V_QUERY=3 ;
		public static final Integer V_THREAD_ID=4 ;
		public static final Integer V_CALL_NO=5 ;
		public static final Integer V_CLUSTERIP=6 ;
	}

	public static SQLObject getObject(Map map) {
		// On the older-layout path loadValues is never called, so this call keeps its defaults and
		// the query lives only on the SQLObject.
		SQLCall call = new SQLCall() ; 
		if(map.get(SQLObjectMarshallerUtil.REQ_START_TIME) == null) {
			//Considering it as an object in the older layout
			return new SQLObject(map.get(SQLObjectMarshallerUtil.V_REQ_START_TIME) == null ? 0L:Long.valueOf(map.get(SQLObjectMarshallerUtil.V_REQ_START_TIME).toString()),
					map.get(SQLObjectMarshallerUtil.V_THREAD_ID) == null ? 0L:Long.valueOf(map.get(SQLObjectMarshallerUtil.V_THREAD_ID).toString()),
					map.get(SQLObjectMarshallerUtil.V_CALL_NO) == null ? 0:Integer.valueOf(map.get(SQLObjectMarshallerUtil.V_CALL_NO).toString()),
					call,
					map.get(SQLObjectMarshallerUtil.V_QUERY) == null ? null: map.get(SQLObjectMarshallerUtil.V_QUERY).toString()
					) ; 

		}
		
		
		// Reads SQLCall's keys 1 to 7 from the same map that holds keys 11 to 14.
		call.loadValues(map);
		
		// Example: {11:"5000", 12:"42", 13:"3", 14:"select 1"} gives start time 5000, thread 42,
		// call 3 and query "select 1".
		return new SQLObject(map.get(SQLObjectMarshallerUtil.REQ_START_TIME) == null ? 0L: Long.valueOf(map.get(SQLObjectMarshallerUtil.REQ_START_TIME).toString()),
				map.get(SQLObjectMarshallerUtil.THREAD_ID) == null ? 0L : Long.valueOf(map.get(SQLObjectMarshallerUtil.THREAD_ID).toString()),
				map.get(SQLObjectMarshallerUtil.CALL_NO) == null ? 0: Integer.valueOf(map.get(SQLObjectMarshallerUtil.CALL_NO).toString()),	
				call,
				map.get(SQLObjectMarshallerUtil.QUERY) == null ? null:map.get(SQLObjectMarshallerUtil.QUERY).toString()
				) ;
	}
	public Map<Object, Object> asMap() {
		// Extends the map returned by the call instead of building a new one.
		Map<Object, Object> map = sqlCall.asMap();
		map.put(SQLObjectMarshallerUtil.REQ_START_TIME, getRequestStartTime()) ;
		map.put(SQLObjectMarshallerUtil.QUERY, getQuery()) ; 
		map.put(SQLObjectMarshallerUtil.THREAD_ID, getThreadID());
		map.put(SQLObjectMarshallerUtil.CALL_NO, getCallNo());
		return map;
	}

	@Override
	public String toString() {
		// Leaves out the query text and the call's metrics.
		return "[CallNo:" + getCallNo() + ",ReqStartTime:" + getRequestStartTime() +",ThreadID:" + getThreadID() + "]"; 
	}
}
