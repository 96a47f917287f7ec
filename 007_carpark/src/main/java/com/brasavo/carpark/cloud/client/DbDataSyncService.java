/*
 * Declares the sync service: the list of tables to sync, several check-and-download operations,
 * remote data sync and message pulling. Most methods take a SyncServerHost, which supplies a
 * call's token, crypto, signing key, connection name and id, domain, and carpark and project ids.
 * CloudSyncServerHost is the implementation declared here. It is a mutable holder filled either by
 * its full constructor or by setters, and its picture domain falls back to the main domain when
 * unset.
 */
package com.brasavo.carpark.cloud.client;

import com.brasavo.framework.transfer.TransferCrypto;

import java.util.Collection;

public interface DbDataSyncService {

	Collection<String> getAllNeedSyncTables();
	
	void doSyncAndCheckDownloadData(SyncServerHost host,DataSyncHandleCallback callback);
	
	void doSyncRemoteData(SyncServerHost host,DataSyncHandleCallback callback);
	
	void checkAndDownloadCarparkPresenceRecord(SyncServerHost host,DataSyncHandleCallback callback);
	
	void checkAndDownloadCarparkPassSelfPay(SyncServerHost host,DataSyncHandleCallback callback);
	
	void checkAndDownloadPresenceDiscounts(SyncServerHost host,DataSyncHandleCallback callback);
	
	void checkAndDownloadPassRecords(SyncServerHost host,DataSyncHandleCallback callback);
	
	void pullAndHandleMsessage(SyncServerHost host);
	void trySyncDataAndMessage();

	/**
	 * Read-only view of one server connection, passed to the sync methods above that need a host.
	 */
	interface SyncServerHost{
		String getToken();
		
		TransferCrypto getCrypto();
		
		String getSignKey();
		
		String  getConnectName();

		String  getConnectId();
		
		String  getDomain();
		
		Integer getCarparkId();
		
		Integer getProjectId();
		
		String getPicDomain();
	}
	/**同步远程服务器*/
	class CloudSyncServerHost implements SyncServerHost{
		private String token, signKey, connectName, connectId,domain;
		/**
		 * carparkId and projectId have no setters, so they can only be given through the full
		 * constructor.
		 */
		private Integer carparkId, projectId;
		private TransferCrypto crypto;
		/**
		 * Also has no setter; getPicDomain substitutes the domain when it is null or empty.
		 */
		private String picDomain;
		
		public CloudSyncServerHost() {
		}
		
		/**
		 * Fills all nine fields. The leading this() runs the empty constructor, which sets
		 * nothing.
		 */
		public CloudSyncServerHost(String token, TransferCrypto crypto,
				String signKey, String connectName, String connectId,
				String domain, Integer carparkId, Integer projectId,String picDomain) {
			this();
			this.token = token;
			this.crypto = crypto;
			this.signKey = signKey;
			this.connectName = connectName;
			this.connectId = connectId;
			this.domain = domain;
			this.carparkId = carparkId;
			this.projectId = projectId;
			this.picDomain =picDomain;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public void setCrypto(TransferCrypto crypto) {
			this.crypto = crypto;
		}

		public void setSignKey(String signKey) {
			this.signKey = signKey;
		}

		public void setConnectName(String connectName) {
			this.connectName = connectName;
		}

		public void setConnectId(String connectId) {
			this.connectId = connectId;
		}

		public void setDomain(String domain) {
			this.domain = domain;
		}

		@Override
		public String getToken() {
			return token;
		}
		
		@Override
		public TransferCrypto getCrypto() {
			return crypto;
		}
		
		@Override
		public String getSignKey() {
			return signKey;
		}
		
		@Override
		public String getConnectName() {
			return connectName;
		}
		
		@Override
		public String getConnectId() {
			return connectId;
		}
		
		@Override
		public String getDomain() {
			return domain;
		}
		
		@Override
		public Integer getCarparkId() {
			return carparkId;
		}
		
		@Override
		public Integer getProjectId() {
			return projectId;
		}
		
		@Override
		public String getPicDomain() {
			// A null or zero-length picDomain returns getDomain() instead, so a host built with
			// picDomain "" and domain D reports D. Any non-empty value is returned unchanged.
			return (picDomain==null||picDomain.length()==0)?getDomain():picDomain;
		}
	}

}
