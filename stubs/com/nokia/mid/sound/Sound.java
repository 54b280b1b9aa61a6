// Stand-in for the Nokia UI API's Sound, the phone's tone player, which no registry serves. It is
// a device, so this plain stand-in makes no sound: it refuses missing tone data and tells its
// listener when it is played and stopped. Only what the game uses is here.
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private SoundListener listener;

	public Sound(byte[] data, int type)
	{
		if (data == null)
			throw new IllegalArgumentException("no tone data");
	}

	public void setSoundListener(SoundListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Ignores loop, which sets Nokia's repeat count.
	 */
	public void play(int loop)
	{
		if (listener != null)
			listener.soundStateChanged(this, SOUND_PLAYING);
	}

	public void stop()
	{
		if (listener != null)
			listener.soundStateChanged(this, SOUND_STOPPED);
	}
}
