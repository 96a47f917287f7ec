/*
 * Standalone program that sends one framed request over TCP and prints the reply. toSendByts
 * builds a frame with a 32-byte header followed by the payload. Each int field is written as the
 * four bytes BytesTool.intToBytesL returns. main prints a text decoded from a hex string, connects
 * with a 6-second timeout and sends a connection JSON as command 20000 with session 0. It then
 * reads once into a 1 MiB buffer, prints the header and body, and sleeps.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.framework.BytesTool;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ICE9117Test {




    /**
     * Header layout: bytes 0-7 are fixed, 8-11 the command, 12-15 the frame type, 16-19 the device
     * id, 20-23 the session id, 24-27 reserved and 28-31 the payload length. Offset reaches 32
     * before the payload is copied, so a 10-byte payload gives a 42-byte array whose length field
     * holds 10.
     */
    private static byte[] toSendByts(byte[] dataByts,int sessionId,int cmd){
        int offset=0;
        byte[] sendBytes = new byte[32+dataByts.length];
        sendBytes[offset++]=(byte)0xba;
        sendBytes[offset++]=(byte)0xba;
        sendBytes[offset++]=(byte)0xba;
        sendBytes[offset++]=(byte)0x5a;
        sendBytes[offset++]=(byte)0x1;
        sendBytes[offset++]=(byte)0x0;
        sendBytes[offset++]=(byte)0x0;
        sendBytes[offset++]=(byte)0x0;
        byte[] idBytes = BytesTool.intToBytesL(cmd);
        sendBytes[offset++]=idBytes[0];
        sendBytes[offset++]=idBytes[1];
        sendBytes[offset++]=idBytes[2];
        sendBytes[offset++]=idBytes[3];
        //frametype 3 json
        idBytes = BytesTool.intToBytesL(3);
        sendBytes[offset++]=idBytes[0];
        sendBytes[offset++]=idBytes[1];
        sendBytes[offset++]=idBytes[2];
        sendBytes[offset++]=idBytes[3];
        //devid 使用默认0
        sendBytes[offset++]=0;
        sendBytes[offset++]=0;
        sendBytes[offset++]=0;
        sendBytes[offset++]=0;
        idBytes = BytesTool.intToBytesL(sessionId);
        sendBytes[offset++]=idBytes[0];
        sendBytes[offset++]=idBytes[1];
        sendBytes[offset++]=idBytes[2];
        sendBytes[offset++]=idBytes[3];
        //reserve
        sendBytes[offset++]=0;
        sendBytes[offset++]=0;
        sendBytes[offset++]=0;
        sendBytes[offset++]=0;
        //length
        idBytes = BytesTool.intToBytesL(dataByts.length);
        sendBytes[offset++]=idBytes[0];
        sendBytes[offset++]=idBytes[1];
        sendBytes[offset++]=idBytes[2];
        sendBytes[offset++]=idBytes[3];
        // Prints only the 32 header bytes, as a hex string, before the payload is appended.
        System.out.println(offset+": "+BytesTool.byteArrayToHexString(sendBytes, 0, offset));
        System.arraycopy(dataByts, 0, sendBytes, offset, dataByts.length);
        return sendBytes;
    }


    public static void main(String[] args) throws Exception{


        String xxData="7b0a22636d64223a22636f6e6e446576222c0a22757365724e616d65223a22414b222c0a22706173737764223a22425634364a38323d222c0a226b656570616c69766554696d656f7574223a33302c0a2276657273696f6e223a22312e30220a7d";
        byte[] data=BytesTool.hexStringToByteArray(xxData);
        String deStr=new String(data,"UTF-8");
        System.out.println(deStr);

        Socket socket=new  Socket();
        // connect throws if the link is not made within 6000 ms.
        socket.connect(new InetSocketAddress("192.168.51.125", 9117), 6000);
        System.out.println("连接成功");


        OutputStream out=socket.getOutputStream();
        InputStream in=socket.getInputStream();
        String connectString="{\"cmd\":\"connDev\", \"userName\":\"admin\", \"passwd\":\"<password>\", \"keeepaliveTimeout\":30, \"version\":\"1.0\"}";
        byte[] sendBytes = connectString.getBytes(StandardCharsets.UTF_8);

        byte[] emptySData=toSendByts(sendBytes,0,20000);
        out.write(emptySData);
        out.flush();
        byte[] cache = new byte[1048576];
        // A single read may return only part of the reply, or -1 at end of stream.
        int readCount=in.read(cache, 0, cache.length);
        // Always prints 32 bytes from the buffer, however many were actually read.
        System.out.println("receive head: "+BytesTool.byteArrayToHexString(cache, 0, 32));
        // body follows the 32-byte header
        System.out.println("receive data: "+new String(cache, 32, Math.max(0, readCount-32),StandardCharsets.UTF_8));

        // Offset 20 is where toSendByts puts the session id in a header.
        BytesTool.bytesToIntL(cache,20);

        // Keeps the thread, and with it the open socket, alive after the exchange.
        Thread.sleep(1000000000);

    }







}
