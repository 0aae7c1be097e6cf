/*
 * Callbacks for audio device setup progress, its success or failure, headset plug state and an
 * integer mode.
 */
package mpos.sdk.lib.interfaces;

public abstract interface AudioListener {
	public abstract void onAudioDeviceInitializing();
	public abstract void onAudioDeviceInitialSuccess();
	public abstract void onAudioDeviceInitialFail();
	public abstract void onAudioHeadsetState(boolean plug);
    public abstract void onAudioDeviceMode(int mode);
}
