import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// plays .ott tone resources through a single Nokia Sound player
public class SoundPlayer implements SoundListener
{
	/**
	 * One shared player serves every source, so starting a different source closes the previous
	 * one first.
	 */
	private static SoundPlayer instance = null;
	public static int stateIndex = 0; // index of the play state within playerStates
	public static int stoppedState = 1; // stopped-state value for the state array
	public static int volumeIndex = 2;// index of volume within states
	public int currentSource = -1;
	public static int[] playerStates;
	private String[] sourceNames = null;
	private byte[][] soundData = null;
	private Sound player;

	public SoundPlayer()
	{
	}

	/**
	 * Loads every tone resource named in the list from the jar.
	 */
	public synchronized boolean loadSources(String[] names)
	{
		try
		{
			// A fresh three-slot state array; slot 0 (play state) starts at 0, meaning no player
			// exists yet.
			playerStates = new int[3];
			playerStates[stateIndex] = 0;
			sourceNames = names;
			soundData = new byte[names.length][];
			boolean loaded = true;
			for (int i = 0; i < names.length; i++)
			{
				// A resource that cannot be read leaves a null entry here and makes the load report
				// failure; the other sources still load.
				soundData[i] = readResource("" + names[i] + ".ott");
				if (soundData[i] == null)
					loaded = false;
			}
			return loaded;
		} catch (Exception e)
		{
			log("Error: SoundPlayer, no sources: " + e);
		}
		return false;
	}

	private synchronized boolean createPlayer(int sourceIndex)
	{
		try
		{
			player = new Sound(soundData[sourceIndex], Sound.FORMAT_TONE);
			try
			{
				// the listener is optional, failures are ignored
				player.setSoundListener(this);
			} catch (Exception e)
			{
			}
			// Volume is only recorded as 100 in the state array; nothing here passes it to the
			// Sound object.
			playerStates[volumeIndex]=100;
			log("createPlayer");
			return true;
		} catch (Exception e)
		{
			log("Error: playerAllocate(" + sourceIndex + "), no sources: " + e);
		}
		return false;
	}

	private boolean playInternal(int slot, int source, int loopCount)
	{
		return playSource(source, loopCount);
	}

	private synchronized boolean playSource(int sourceIndex, int loopCount)
	{
		try
		{
			// State 2 means playing: a new request while something plays is refused, not queued.
			if (playerStates[stateIndex] == 2)
			{
				return false;
			}
			// Switching sources drops the old player, since each Sound is built around one tone's
			// bytes.
			if (currentSource != sourceIndex)
			{
				close();
			}
			// State 0 also forces a rebuild, so a player left over after close is never reused.
			if ((null == player) || playerStates[stateIndex] == 0)
			{
				if (!createPlayer(sourceIndex))
				{
					return false;
				}
			}
			player.play(loopCount);
			playerStates[stateIndex] = 2;
			currentSource = sourceIndex;
			log("sound player: played");
			return true;
		} catch (Exception e)
		{
			// Any failure during play tears the player down, leaving state 0 so the next call
			// starts clean.
			close();
			log("Error: play(): " + e);
		}
		return false;
	}

	private void stopSlot(int slot)
	{
		stop();
	}

	public synchronized void stop()
	{
		if (null == player)
			return;
		// Only a playing player is stopped; a stopped or closed one is left alone.
		if (playerStates[stateIndex] != 2)
			return;
		try
		{
			try
			{
				player.stop();
			} catch (Exception e)
			{
			}
			playerStates[stateIndex] = stoppedState;
			log("sound player: stopped");

		} catch (Exception e)
		{
			log("Error: stop(int playerNr): " + e);
		}
	}

	private void releaseSlot(int slot)
	{
		close();
	}

	public synchronized void close()
	{
		try
		{
			if (null == player)
				return;
			// Already released; avoids stopping a player that close has already dropped.
			if (playerStates[stateIndex] == 0)
				return;
			try
			{
				player.stop();
			} catch (Exception e)
			{
			}
			player = null;
			playerStates[stateIndex] = 0;
		} catch (Exception e)
		{
			log("Error: close(int playerNr): " + e);
		}
	}

	private int stateOf(int slot)
	{
		return getState();
	}

	public static int getState()
	{
		return playerStates[stateIndex];
	}

	// -------------------------------------------------------------------------
	public boolean playOnce(int sourceIndex)
	{
		// Loop count 1 plays the given source once.
		return playInternal(1, sourceIndex, 1);
	}

	public void stopPlayer()
	{
		stopSlot(1);
	}

	public void releasePlayer()
	{
		releaseSlot(1);
	}

	// -------------------------------------------------------------------------

	public boolean playRepeat(int sourceIndex)
	{
		// Loop count 0 repeats the given source until it is stopped.
		return playInternal(0, sourceIndex, 0);
	}

	public void stopSound()
	{
		stopSlot(0);
	}

	public int getPlayerState()
	{
		return stateOf(0);
	}

	/**
	 * Listener callbacks keep the play state in step when a tone ends on its own, so a finished
	 * sound no longer blocks playSource. Late events from a player that was since replaced are
	 * ignored.
	 */
	public synchronized void soundStateChanged(Sound sound, int eventType)
	{
		if (sound != player)
			return;
		if (eventType == Sound.SOUND_PLAYING)
		{
			playerStates[stateIndex] = 2;
		} else if (eventType == Sound.SOUND_STOPPED)
		{
			playerStates[stateIndex] = stoppedState;
		}
	}

	private byte[] readResource(String inputfile)
	{
		byte[] data = null;
		try
		{
			InputStream in = getClass().getResourceAsStream(inputfile);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b = in.read();
			while (b >= 0)
			{
				out.write(b);
				b = in.read();
			}
			data = out.toByteArray();
			in.close();
			in = null;
			out = null;
			// Frees the copy buffers at once on memory-tight devices; a missing resource makes in
			// null and ends in the catch, returning null.
			System.gc();
		} catch (Exception e)
		{
			log("Error: readResource()  ");
			log("Resource: " + inputfile);
		}
		return data;
	}

	// -------------------------------------------------------------------
	// Logging
	private void log(Object message)
	{
	}

}
