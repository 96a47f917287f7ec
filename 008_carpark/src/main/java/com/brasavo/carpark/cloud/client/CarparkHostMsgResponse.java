package com.brasavo.carpark.cloud.client;

import java.util.List;

import com.brasavo.framework.transfer.ResultResponse;

/**
 * The cloud's answer to carparkHostSyncRemoteService.fetchMessage: the response code and the
 * messages waiting for this host, in id order.
 */
public class CarparkHostMsgResponse extends ResultResponse {

	/**
	 * 云端消息: its id, its command (head) and its JSON body
	 */
	public static class Message {
		private Long id;
		private String head;
		private String body;

		public Long getId() {
			return id;
		}

		public String getHead() {
			return head;
		}

		public String getBody() {
			return body;
		}
	}

	private List<Message> messages;

	public List<Message> getMessages() {
		return messages;
	}
}
