/*
 * Holds one frame of the POS link. The frame has an 8-byte header (start byte, version, command,
 * result, a 16-bit sequence and a 16-bit content length), an optional content slice, an end byte
 * and a check byte. Outgoing packets are built with the content-based constructors and turned into
 * bytes by toBytes, which delegates to WizarPosProtocol. Incoming frames are rebuilt with the
 * (data, offset) constructor from the protocol's assembled buffer. The parsing code here never
 * sets contentJson or wizarPosResponse; callers attach them.
 */
package com.evrovex.carparking.fragment.wizarPos;

public class WizarPosPacket {
	
	public static final int cmd_01 = 0x01;
	public static final int cmd_02 = 0x02;
	public static final int cmd_03 = 0x03;
	public static final int cmd_F1 = 0xF1;
	public static final int cmd_F2 = 0xF2;
	public static final int cmd_C1 = 0xC1;
	public static final int cmd_C2 = 0xC2;
	public static final int cmd_11 = 0x11;
	public static final int cmd_12 = 0x12;
	
	private int stx;
	private int version;
	private int ctrl_cmd;
	private int ctrl_res;
	private int ctrl_seq;
	
	//content
	private byte[] content;
	private int contentOffset;
	private int contentLength;
	
	private int ext;
	private int bcc;
	
	private String contentJson;
	private WizarPosResponse wizarPosResponse;
	
	public WizarPosPacket(){
		// These defaults match WizarPosProtocol's STX, VERSION and ETX, so built packets frame
		// correctly; ctrl_res and bcc stay 0, and toSendBytes computes its own check byte rather
		// than reading bcc.
		this.stx = 0x02;
		this.version = 0x02;
		this.ext = 0x03;
	}
	
	public WizarPosPacket(byte[] content, int contentOffset, int contengLength){
		this();
		this.setContentOffset(contentOffset);
		this.setContentLength(contengLength);
		// The caller's array is kept by reference, so changing it before toBytes changes what is
		// sent; offset and length pick the bytes that are sent.
		this.setContent(content);
	}
	
	public WizarPosPacket(int ctrl_cmd, int ctrl_seq, byte[] content){
		// A null content becomes length 0, which toSendBytes accepts because it copies content
		// only when the length is positive.
		this(ctrl_cmd, ctrl_seq, content, 0, (content == null? 0 : content.length));
	}
	
	public WizarPosPacket(int ctrl_cmd, int ctrl_seq, byte[] content, int contentOffset, int contengLength){
		this(content, contentOffset, contengLength);
		this.ctrl_cmd = ctrl_cmd;
		this.ctrl_seq = ctrl_seq;
	}
	
	public WizarPosPacket(byte[] data, int offset){
		int off = offset;
		// Reads the layout toSendBytes writes, without checking the start, end or check bytes.
		// Example: header 02 02 01 00 00 05 00 03 gives command 1, sequence 5 and length 3, so
		// content comes from offset+8 and ext and bcc come from offset+11 and offset+12.
		stx = data[off++] & 0xFF;
		version = data[off++] & 0xFF;
		ctrl_cmd = data[off++] & 0xFF;
		ctrl_res = data[off++] & 0xFF;
		
		ctrl_seq = (data[off++] & 0xFF) << 8;
		ctrl_seq |= (data[off++] & 0xFF);
		
		contentLength = (data[off++] & 0xFF) << 8;
		contentLength |= (data[off++] & 0xFF);
		
		// Parsed content is always a fresh array, so its offset is 0; a zero length leaves content
		// null.
		contentOffset = 0;
		if(contentLength > 0){
			this.content = new byte[contentLength];
			System.arraycopy(data, off, content, 0, contentLength);
			off += contentLength;
		}
		else{
			this.content = null;
		}

		ext = data[off++] & 0xFF;
		bcc = data[off++] & 0xFF;
	}

	public int getStx() {
		return stx;
	}

	public void setStx(int stx) {
		this.stx = stx;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getCtrl_cmd() {
		return ctrl_cmd;
	}

	public void setCtrl_cmd(int ctrl_cmd) {
		this.ctrl_cmd = ctrl_cmd;
	}

	public int getCtrl_res() {
		return ctrl_res;
	}

	public void setCtrl_res(int ctrl_res) {
		this.ctrl_res = ctrl_res;
	}

	public int getCtrl_seq() {
		return ctrl_seq;
	}

	public void setCtrl_seq(int ctrl_seq) {
		this.ctrl_seq = ctrl_seq;
	}
	
	

	public int getContentOffset() {
		return contentOffset;
	}

	public void setContentOffset(int contentOffset) {
		this.contentOffset = contentOffset;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public int getExt() {
		return ext;
	}

	public void setExt(int ext) {
		this.ext = ext;
	}

	public int getBcc() {
		return bcc;
	}

	public void setBcc(int bcc) {
		this.bcc = bcc;
	}
	
	public byte[] toBytes(){
		return WizarPosProtocol.toSendBytes(this);
	}
	
	public String getContentJson() {
		return contentJson;
	}

	public void setContentJson(String contentJson) {
		this.contentJson = contentJson;
	}

	public WizarPosResponse getWizarPosResponse() {
		return wizarPosResponse;
	}

	public void setWizarPosResponse(WizarPosResponse wizarPosResponse) {
		this.wizarPosResponse = wizarPosResponse;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("WizarPosPacket [stx=");
		builder.append(stx);
		builder.append(", version=");
		builder.append(version);
		builder.append(", ctrl_cmd=");
		builder.append(ctrl_cmd);
		builder.append(", ctrl_res=");
		builder.append(ctrl_res);
		builder.append(", ctrl_seq=");
		builder.append(ctrl_seq);
		builder.append(", contentLength=");
		builder.append(contentLength);
		builder.append(", ext=");
		builder.append(ext);
		builder.append(", bcc=");
		builder.append(bcc);
		builder.append("]");
		return builder.toString();
	}
	
	
}
