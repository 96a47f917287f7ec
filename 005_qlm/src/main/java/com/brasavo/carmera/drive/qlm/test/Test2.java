/*
 * Interactive probe of the camera's raw TCP ports: a long-lived connection to port 8865 is read on
 * a background thread that prints each chunk as hex, while lines typed on standard input are
 * parsed as hex and each sent on a new short connection to port 8862.
 */
package com.brasavo.carmera.drive.qlm.test;

import com.brasavo.framework.BytesTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Test2 {

	public static void main(String[] args) throws Exception {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress("192.168.50.168", 8865), 5000);
			final InputStream in = socket.getInputStream();
			new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] cache = new byte[8192];
					int r = 0;
					try {
						while ((r = in.read(cache)) != -1) {
							System.out.println("rev: " + BytesTool.byteArrayToHexString(cache, 0, r));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).start();

			BufferedReader rd = new BufferedReader( new InputStreamReader(System.in));
			String close = "close";
			String s = null;
			while ((s = rd.readLine()) != null) {
				if (close.equals(s))
					break;
				// Only non-empty, even-length lines are tried, since two hex digits make one byte;
				// "A1B2" sends 2 bytes. Odd lengths and unparsable text are dropped silently.
				if(s.length() > 0 && (s.length() % 2 == 0)) {
					byte[] sendBytes;
					try {
						sendBytes = BytesTool.hexStringToByteArray(s);
					}catch (Exception ex) {
						sendBytes = null;
					}
					if(sendBytes != null && sendBytes.length > 0)
						sendCmd(sendBytes, 8862);
				}
			}

		} finally {
			// Closing the socket makes the reader thread's blocked read throw, which that thread
			// prints.
			socket.close();
		}
	}

	private static void sendCmd(byte[] data, int port) {
		Socket socket = new Socket();
		try {
			socket.setSoTimeout(2000);
			socket.connect(new InetSocketAddress("192.168.50.168", port), 5000);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
			System.out.println(port + "--> send: " +  BytesTool.byteArrayToHexString(data));

			byte[] cache = new byte[8192];
			int r = 0;
			try {
				// Reads until the device closes the connection or 2 seconds pass without data; the
				// timeout exception is swallowed.
				while ((r = in.read(cache)) != -1) {
					System.out.println(port + "--> rev: " + BytesTool.byteArrayToHexString(cache, 0, r));
				}
			}catch (Exception e) {
			}

		} catch (Exception e) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
