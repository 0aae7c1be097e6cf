/*
 * Two readiness signals, one for the SDK side and one for the board.
 */
package mpos.sdk.lib.interfaces;

public abstract interface NextListener {
	public abstract void onSDKReadyReceiveNext();
	public abstract void onBoardReadyReceiveNext();
}
