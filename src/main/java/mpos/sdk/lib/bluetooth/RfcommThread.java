/*
 * Owns one RFCOMM socket for a CBdevice. run connects the socket and reports MESSAGE_CONNECTED or
 * MESSAGE_CONNECT_FAIL through the owner's handler. It then reads in a loop, posting each block as
 * MESSAGE_READ, until closeSocket sets closed or a read fails. writeData is called from SendTask
 * threads and writes through the same socket. Both streams are taken in the constructor, so a
 * failure there throws before the thread starts.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class RfcommThread extends Thread {

	private static final String TAG = "CBdevice";
	private CBdevice owner;
	private final BluetoothSocket socket;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Set by closeSocket; it ends the read loop and makes writeData skip the actual writes.
	 */
	private boolean closed = false;
	
	
	public RfcommThread(CBdevice cbdevice, BluetoothSocket s) throws IOException {
		owner = cbdevice;
		socket = s;
		try {
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public final void closeSocket(){
		if (CBdevice.isDebug()) Log.e(TAG, "try to close bt socket.....");
		// Closing the socket makes a pending read fail, so run's catch sends MESSAGE_DISCONNECTED
		// and the loop ends.
		closed=true;
		owner.connected = false;
		try {			
			if (socket != null){
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
	}
	
	/**
	 * Sends chunks of up to ServerBufferSize bytes with a 40 ms pause after each one, including
	 * the last. For example, 450 bytes go out as 200, 200 and 50 and take at least 120 ms. Returns
	 * false only for null data; write errors are logged and the loop goes on.
	 */
	public final boolean writeData(byte[] writeData) {
		byte[] data = writeData;
		if (data == null) {
			if (CBdevice.isDebug())
				Log.e(TAG, "data is empty");
			return false;
		}
		// send segmentations
		int len = data.length;
		if (CBdevice.isDebug())
			Log.e(TAG, "data.length"+data.length);
		int bytesToSend = len;
		int bytesSent = 0;
		int offset = 0;
		int chunksize = CBdevice.ServerBufferSize;
		while (offset < len) {
			// set chunk size for one time send
			bytesToSend = len - offset;
			bytesSent = bytesToSend < chunksize ? bytesToSend : chunksize;
			byte[] chunk = new byte[bytesSent];
			System.arraycopy(data, offset, chunk, 0, bytesSent);

			
			try {
				// After closing, the loop still runs and sleeps but writes nothing.
				if(!closed && outputStream!=null){	
					outputStream.write(chunk);
				}		
			} catch (Exception e) {
				e.printStackTrace();
			}
			offset+=bytesSent;
			try {
				Thread.sleep(40L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	} 
	
	
	@Override
	public final void run() {
		if (socket!=null){
			try {
				if (CBdevice.isDebug()) Log.d(TAG,"try to connection");
				// Blocks until the link is up or the attempt fails.
				socket.connect();
				owner.connected=true;
				Message msg = owner.handler.obtainMessage();
				msg.arg1 = device.MESSAGE_CONNECTED;
				owner.handler.sendMessage(msg);
		
		    } catch (IOException e) {
				// A connect ended by closeSocket is not reported as a failure.
				if (!closed) {
					Message msg = owner.handler.obtainMessage();
					msg.arg1 = device.MESSAGE_CONNECT_FAIL;
					owner.handler.sendMessage(msg);
				}
		    	try {
		    		
		    		socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return;
			}
		}
	    while (!closed) {
	      try {
	        // A new buffer is used for each read because the message hands this array to the
	        // handler, and a reused one could be overwritten before it is handled.
	        byte[] recvData = new byte[2048];	      
	        int recvLen=0;
	        if (inputStream!=null){
		        // Only the first recvLen bytes of the 2048-byte buffer are filled; arg2 tells the
		        // receiver how many.
		        recvLen=inputStream.read(recvData);
		        Message msg = owner.handler.obtainMessage();
				msg.arg1 = device.MESSAGE_READ;
				msg.obj = recvData;
				msg.arg2 = recvLen;
				owner.handler.sendMessage(msg);
				
	        }else{
	        	break;
	        }
	      } catch (Exception e) {
	    	// Any read error, including the one caused by closeSocket, marks the device
	    	// disconnected and sends one MESSAGE_DISCONNECTED before the loop ends.
	    	owner.connected=false;
	    	e.printStackTrace();
	        Message msg = owner.handler.obtainMessage();
			msg.arg1 = device.MESSAGE_DISCONNECTED;
			
			owner.handler.sendMessage(msg);

	        try {
	          socket.close();
	        } catch (IOException e1) {
	          e1.printStackTrace();
	        }
	        break;
	      }
	    }
	}

	
}
