/*
 * Runnable that CBdevice.send queues on its sender thread. It writes the bytes through the current
 * RfcommThread and does nothing when no connection thread exists.
 */
package mpos.sdk.lib.bluetooth;

final class SendTask implements Runnable {
	private CBdevice owner;
	SendTask(CBdevice btdevice, byte[] writeData) {
		owner = btdevice;
		data = writeData;
	}

	private byte[] data;
	
	
	@Override
	public void run() {
		try {
			// socketThread is read when the task runs, not when it is created, so a disconnect
			// before then drops the data.
			if (owner.socketThread!=null){
				owner.socketThread.writeData(data);
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
