/*
 * Plain holder of four audio settings, stored as given with no checks: sample rate, v_range,
 * tolerance time and a sound-effect flag.
 */
package mpos.sdk.lib.model;

public class AudioParam {
	public int sample_rate;
    public short v_range;
    public int tolerance_time;
    public boolean issound_effect;

    public AudioParam(int rate, short vrange,int tolerance_time,boolean effect) {
        this.sample_rate = rate;
        this.v_range = vrange;
        this.tolerance_time = tolerance_time;
        this.issound_effect = effect;
    }
}
