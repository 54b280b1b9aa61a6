// Stand-in for the Nokia UI API's SoundListener, which no registry serves: told when a Sound
// starts or stops.
package com.nokia.mid.sound;

public interface SoundListener
{
	void soundStateChanged(Sound sound, int event);
}
