/*
 * Grizzly WebSocket application that pairs each socket with a DataWebSocketConnection in a
 * concurrent map. onConnect creates and registers the wrapper and starts its handshake, onMessage
 * passes text to the wrapper for that socket, and onClose drops the entry.
 */
package com.brasavo.carpark.internel;

import com.brasavo.framework.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;

/**
 * 数据交换webSocket应用 
 */
public class DataWebSocketApplication extends WebSocketApplication{
	
	private ConcurrentHashMap<WebSocket,DataWebSocketConnection> socketsMap = new ConcurrentHashMap<WebSocket,DataWebSocketConnection>();

   
    @Override
    public void onConnect(WebSocket socket) {
    	super.onConnect(socket);
    	
    	DataWebSocketConnection conn = new DataWebSocketConnection(socket);
    	// put replaces any wrapper already stored for this socket; the old socket is closed only
    	// if that wrapper held a different socket object.
    	DataWebSocketConnection old = socketsMap.put(socket, conn);
    	
    	//更换连接
    	if(old!=null&&old.getWebSocket()!=null&&!old.getWebSocket().equals(socket)){
    		old.getWebSocket().close();
    	}
    	
    	//发送握手协议数据
    	conn.doHandshake();
    }
   
    @Override
    public void onClose(WebSocket socket, DataFrame frame) {
    	try{
    		super.onClose(socket, frame);
    	}finally{
    		// Removal is in finally so the entry is dropped even if super.onClose throws.
    		socketsMap.remove(socket);
    	}
    }
    
    @Override
    public void onMessage(WebSocket socket, String data) {
        DataWebSocketConnection conn = socketsMap.get(socket);
        
        // Text from a socket with no wrapper cannot be handled, so it is logged and the socket
        // closed.
        if(conn==null){
        	try{
        		LogUtil.getLog().warn(socket+"not exist! can not handle data:"+data);
        	}finally{
        		socket.close();
        	}
        	
        }else{
        	conn.hanldeMessage(data);
        }
        
        
    }

    
   

}
