/*
 * Checked exception for an incoming frame that could not be handled, carrying the frame's id,
 * name, cmd, msgId, an error code such as the ERRCODE constants, an error text and the raw data
 * string. Both constructors build the exception message from these values first, then copy them
 * into fields. The setters change only the fields, never the message already built.
 */
package com.brasavo.carpark.cloud;

public class ParseException extends Exception {
    private static final long serialVersionUID = 6649656645117576703L;
    public static final String ERRCODE_DECRYPT_ERROR = "DECRYPT_ERROR";
    public static final String ERRCODE_FRAME_JSON_ERROR = "FRAME_JSON_ERROR";
    public static final String ERRCODE_CMD_EMPTY_ERROR = "CMD_EMPTY_ERROR";
    public static final String ERRCODE_MSGID_EMPTY_ERROR = "MSGID_EMPTY_ERROR";
    public static final String ERRCODE_FIELD_ERROR = "FIELD_ERROR";
    public static final String ERRCODE_SIGN_ERROR = "SIGN_ERROR";
    public static final String ERRCODE_INTERNAL_ERROR = "INTERNAL_ERROR";
    private String id;
    private String name;
    private String cmd;
    private String msgId;
    private String errCode;
    private String errMsg;
    private String dataString;

    private void set(String id, String name, String cmd, String msgId,
            String errcode, String errMsg, String dataString) {
        this.id = id;
        this.name = name;
        this.cmd = cmd;
        this.msgId = msgId;
        this.errCode = errcode;
        this.errMsg = errMsg;
        this.dataString = dataString;
    }

    /**
     * Static so it can run inside the super call before the fields exist. For errcode
     * "SIGN_ERROR", errMsg "bad sign", empty id and name, cmd "park.enter" and msgId "7", the
     * result is "SIGN_ERROR: bad sign, cmd: park.enter, msgId: 7, parse:" followed by the data.
     */
    private static String getErrorMessage0(String id, String name, String cmd, String msgId,
            String errcode, String errMsg,
            String dataString) {
        StringBuilder sbr = new StringBuilder(256);
        // The code and text are always written, so null values appear as "null"; only id, name,
        // cmd and msgId are skipped when null or empty.
        sbr.append(errcode).append(':').append(' ').append(errMsg);
        if (id != null && id.length() > 0) {
            sbr.append(", id: ").append(id);
        }
        if (name != null && name.length() > 0) {
            sbr.append(", name: ").append(name);
        }
        if (cmd != null && cmd.length() > 0) {
            sbr.append(", cmd: ").append(cmd);
        }
        if (msgId != null && msgId.length() > 0) {
            sbr.append(", msgId: ").append(msgId);
        }
        // The data part is always appended, with no space after the colon, giving "parse:null"
        // when the data string is null.
        sbr.append(", parse:").append(dataString);
        return sbr.toString();
    }

    public ParseException(String id, String name, String cmd, String msgId,
            String errcode, String errMsg,
            String dataString) {
        super(getErrorMessage0(id, name, cmd, msgId, errcode, errMsg, dataString));
        set(id, name, cmd, msgId, errcode, errMsg, dataString);
    }

    public ParseException(String id, String name, String cmd, String msgId,
            String errcode, String errMsg,
            String dataString, Throwable e) {
        // Same message and fields as the other constructor, with the cause kept for the stack
        // trace.
        super(getErrorMessage0(id, name, cmd, msgId, errcode, errMsg, dataString), e);
        set(id, name, cmd, msgId, errcode, errMsg, dataString);
    }

    public String getId() {
        return id;
    }

    /**
     * Changes only the field; getMessage still reports the id given at construction.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }
}
