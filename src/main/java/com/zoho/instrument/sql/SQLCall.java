/*
 * Records one SQL call's cost as deltas between start() and complete(): memory allocated on the
 * creating thread and bytes read and written on its MeteredSocket. start() stores the absolute
 * counters in the same fields that complete() later overwrites with the difference, so start()
 * must run before complete(). complete() then adds the byte counts to the current Request and
 * decides whether the query text is kept, streamed through SQLHandler, or replaced by "-" to stay
 * within the request's data budget. asMap and loadValues convert the fields to and from a map
 * keyed by the integer codes in SQLMarshallerUtil.
 */
package com.zoho.instrument.sql;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;
import com.zoho.instrument.memory.MemoryAllocation;

import java.util.Map;
import java.util.logging.Logger;

public class SQLCall extends Call{
	/**
	 * Read once at class load; Boolean.getBoolean is true only when the system property named
	 * after this class plus ".enableMemory" equals "true".
	 */
	private static boolean memory_monitoring_enabled = Boolean.getBoolean(SQLCall.class.getName()+".enableMemory") ;
	/**
	 * Captured at construction, so memory figures come from the thread that created the call, even
	 * if complete() runs on another thread.
	 */
	private Thread currentThread = Thread.currentThread() ;
	private int rowsIterated;
	private String query ;
	private String clusterIp ;
	private long userId ;
	private long memoryAllocated ;
	private MeteredSocket mSocket ;
	private long bytesread ;
	private long bytesWritten ;
	private static Logger logger = Logger.getLogger(SQLCall.class.getName());

	public SQLCall() {
		setCallType(ObjectMapper.getCodeForClass(SQLCall.class));
	}
	@Override
	public void start() {
		super.start();
		// The fields start at zero, so these calls store the raw counters as a baseline; for
		// example, 1000 bytes read at start and 1500 at complete leaves bytesread at 500.
		computeMemoryAllocated() ;
		computeBytesRead() ;
		computeBytesWritten() ;	
	}
	/**
	 * userId is unboxed when passed to setUserId, so a null value throws NullPointerException.
	 */
	public static SQLCall newInstance(MeteredSocket meteredSocket,String query,String clusterIp, Long userId){
		SQLCall sqlCall = new SQLCall();
		sqlCall.setQuery(query);
		sqlCall.setClusterIP(clusterIp) ;
		sqlCall.setUserId(userId) ;
		sqlCall.mSocket= meteredSocket ;
		return sqlCall ;
	}

	public void setNoOfRowsIterated(int rowsIterated){
		this.rowsIterated = rowsIterated;

	}
	public void setQuery(String query){
		this.query = query ;
	}
	/**
	 * Charges this call's query against the request's data budget. Streaming sends the text away
	 * and charges one unit, a query that fits is kept and its length is charged, and otherwise it
	 * becomes "-" for one unit. Example: size 900, query length 150, limit 1000 gives 1050, over
	 * the limit, so the query becomes "-" and size becomes 901.
	 */
	public void checkAndSetQueryIfEligibleToSend() {
		Request req = InstrumentManager.getCurrentRequest() ;
		if(req == null) {
			return ;
		}
		// Computed before the branch, so query must be non-null even when streaming.
		int totalDataSize = req.currentDataSize +  query.length();
		if(Configuration.getFromConstantMap(Configuration.Constants.STREAM_QUERY) == 1 && !req.getHoldQueries()) {
			SQLHandler.sendQueryToServer(this);
			// Also blanks the query when SQLHandler has no holder, because sendQueryToServer only
			// blanks it itself when a holder exists.
			setQuery("-") ;
			req.currentDataSize++ ;
		}
		else if(totalDataSize <= Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE) && !req.getHoldQueries()) {
			req.currentDataSize = totalDataSize ;	
		}
		else {
			setQuery("-") ;
			req.currentDataSize ++ ;
		}
	}
	
	public void setClusterIP(String clusterIP){
		this.clusterIp = clusterIP ;
	}
	public String getClusterIp(){
		return clusterIp ;
	}
	public void setUserId(long userID){
		this.userId = userID ;
	}
	public Number getUserId(){
		return userId ; 
	}
	public String getQuery() {
		return query;
	}
	public void setMemoryAllocated(long memoryAllocated){
		this.memoryAllocated = memoryAllocated;
	}
	public long getMemoryAllocated() {
		return memoryAllocated;
	}
	public int getNoOfRowsIterated() {
		return rowsIterated;
	}
	
	/**
	 * When disabled, memoryAllocated keeps its previous value, which is zero unless set or loaded.
	 */
	public void computeMemoryAllocated() {
		if(!memory_monitoring_enabled){
			return ;
		}
		setMemoryAllocated(MemoryAllocation.getAllocatedBytes(currentThread.getId()) - getMemoryAllocated()) ; 
	}
	@Override
	protected String getDestination() {
		return getClusterIp();
	}
	public void computeBytesWritten() {
		// Without a socket the byte fields are left as set or loaded, zero by default.
		if(mSocket != null){
			setBytesWritten(mSocket.getBytesWritten() - getBytesWritten());
		}
	}
	public void computeBytesRead() {
		if(mSocket != null){
			setBytesRead(mSocket.getBytesRead() - getBytesRead());
		}
	}
	public void setBytesRead(long bytesRead) {
		this.bytesread = bytesRead ;
	}

	public void setBytesWritten(long bytesWritten) {
		this.bytesWritten = bytesWritten ;	
	}
	public long getBytesRead(){
		return this.bytesread ;
	}

	public long getBytesWritten(){
		return bytesWritten ;
	}
	/**
	 * Adds the per-call deltas, so it must run after the compute calls in complete(); with no
	 * current request nothing is recorded.
	 */
	private void setBytesToRequest() {
		Request request = InstrumentManager.getCurrentRequest() ;
		if(request == null) {
			return ;
		}
		request.addSQLBytesIn(getBytesRead());
		request.addSQLBytesOut(getBytesWritten());
	}
	@Override
	public void complete() {
		// Returns before any accounting when getISCompleted() gives 0.
		if(getISCompleted() == 0) {
			return ;
		}
		computeMemoryAllocated() ;
		computeBytesRead() ;
		computeBytesWritten();
		setBytesToRequest();
		super.complete();
		// Runs last, after super.complete().
		checkAndSetQueryIfEligibleToSend();
	}
	
	/**
	 * Map keys 1 to 7 for the SQL fields, placed alongside whatever keys super.asMap() uses.
	 */
	static class SQLMarshallerUtil {
		private static final Integer CLUSTER_IP = 1 ; 
		private static final Integer QUERY = 2;
		private static final Integer ROWS_ITERATED = 3 ; 
		private static final Integer USER_ID = 4 ; 
		private static final Integer MEMORY_ALLOCATED = 5 ;
		private static final Integer BYTES_READ = 6 ;
		private static final Integer BYTES_WRITTEN = 7 ;
	}
	@Override
	public Map<Object, Object> asMap() {
		Map<Object, Object> sqlMap = super.asMap();
		sqlMap.put(SQLMarshallerUtil.CLUSTER_IP, getClusterIp());
		sqlMap.put(SQLMarshallerUtil.QUERY, getQuery()) ;
		sqlMap.put(SQLMarshallerUtil.ROWS_ITERATED, getNoOfRowsIterated());
		sqlMap.put(SQLMarshallerUtil.USER_ID, getUserId()) ;
		sqlMap.put(SQLMarshallerUtil.MEMORY_ALLOCATED, getMemoryAllocated()) ;
		sqlMap.put(SQLMarshallerUtil.BYTES_READ, getBytesRead()) ;
		sqlMap.put(SQLMarshallerUtil.BYTES_WRITTEN, getBytesWritten()) ;
		return sqlMap ;
	}
	@Override
	public void loadValues(Map map) {
		super.loadValues(map);
		setClusterIP(map.get(SQLMarshallerUtil.CLUSTER_IP) == null? null: map.get(SQLMarshallerUtil.CLUSTER_IP).toString());
		setQuery(map.get(SQLMarshallerUtil.QUERY) == null ? null:map.get(SQLMarshallerUtil.QUERY).toString()) ;
		// Missing keys default to 0 or null; values are parsed via toString(), so either numbers
		// or numeric strings are accepted, and a non-numeric string throws NumberFormatException.
		setNoOfRowsIterated(map.get(SQLMarshallerUtil.ROWS_ITERATED) == null ? 0: Integer.valueOf(map.get(SQLMarshallerUtil.ROWS_ITERATED).toString()));
		setUserId(map.get(SQLMarshallerUtil.USER_ID) == null ? 0L:Long.valueOf(map.get(SQLMarshallerUtil.USER_ID).toString())) ;
		setMemoryAllocated(map.get(SQLMarshallerUtil.MEMORY_ALLOCATED) == null ? 0L:Long.valueOf(map.get(SQLMarshallerUtil.MEMORY_ALLOCATED).toString())) ;
		setBytesRead(map.get(SQLMarshallerUtil.BYTES_READ)==null ? 0L: Long.valueOf(map.get(SQLMarshallerUtil.BYTES_READ).toString())) ;	
		setBytesWritten(map.get(SQLMarshallerUtil.BYTES_WRITTEN)==null ? 0L:Long.valueOf(map.get(SQLMarshallerUtil.BYTES_WRITTEN).toString())) ;
	}	

}
