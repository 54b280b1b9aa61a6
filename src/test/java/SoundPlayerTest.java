/*
 * Checks that SoundPlayer plays one tone at a time. A source without tone data fails both its load
 * and its play, leaving state 0. A playing source blocks the others until stopSound, which gives
 * state 1, and releasePlayer returns the shared state to 0.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import java.lang.reflect.Field;

import org.junit.Test;

public class SoundPlayerTest
{
	@Test
	public void playsOneToneAtATime() throws Exception
	{
		SoundPlayer player = new SoundPlayer();
		// a tone that is not there fails the load, and is refused when its Sound is built
		assertFalse(player.loadSources(new String[] { "missing", "game", "exit" }));
		assertFalse(player.playRepeat(0));
		assertEquals(0, player.getPlayerState());
		assertTrue(player.playRepeat(1));
		assertEquals(2, player.getPlayerState());
		// refused while another plays
		assertFalse(player.playOnce(2));
		player.stopSound();
		assertEquals(1, player.getPlayerState());
		assertTrue(player.playOnce(2));
		assertEquals(2, player.currentSource);
		player.releasePlayer();
		assertEquals(0, SoundPlayer.getState());
	}

	@Test
	public void toneEndingByItselfFreesThePlayer() throws Exception
	{
		SoundPlayer player = new SoundPlayer();
		player.loadSources(new String[] { "game" });
		assertTrue(player.playRepeat(0));
		Field sound = SoundPlayer.class.getDeclaredField("player");
		sound.setAccessible(true);
		// Passes the player's own Sound a stop event, as when a tone ends by itself, which frees
		// the player to play again.
		player.soundStateChanged((Sound) sound.get(player), Sound.SOUND_STOPPED);
		assertEquals(1, player.getPlayerState());
		assertTrue(player.playRepeat(0));
	}
}
