/*
 * Runs when a BTdevice scan time limit expires. It stops the scan and cancels its own timer. It
 * then reports a connect failure if a target name was still being sought, or scan over if a scan
 * had been running; both reports happen only when mScanMode is 0. Otherwise it asks the owner to
 * try the other scan mode.
 */
package mpos.sdk.lib.bluetooth;

final class ScanTimeoutTask implements Runnable
{
	private BTdevice owner;
    
	ScanTimeoutTask(BTdevice btdevice)
	{
		owner = btdevice;
    }
	
	@Override
	public final void run()
    {
		// Read before stopscan, so the later check sees whether a scan was running when the timer
		// fired.
		boolean before = owner.scanning;
        owner.stopDeviceScan();
        owner.handler.removeCallbacks(this);
        
        if( owner.targetName != null && owner.mScanMode == 0)
    	{
        	owner.targetName = null;
    
        	try { 
				if(owner.mListener != null)
					owner.mListener.onBluetoothDeviceConnectFailed();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
        
        else if( before && owner.mScanMode == 0)
        {
        	owner.targetName = null; // 清空指定裝置
        	
        	try { 
				if(owner.mListener != null)
					owner.mListener.onBluetoothDeviceScanOver();
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        }else if( owner.mScanMode != 0)
        {        	
        	owner.tryOtherScanMode(); // try another mode
        }
    }
}
