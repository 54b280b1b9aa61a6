import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;

/**
 * The packed game jar run by MicroEmulator headless inside the test JVM, with an in-memory record
 * store. MicroEmulator's MIDlet class loader loads the game, so its canvas is reached by reflection.
 */
final class Phone
{
	final MIDlet midlet;
	final Canvas canvas;
	private Thread thread;

	private Phone(MIDlet before) throws Exception
	{
		MIDlet m = null;
		// For a while the emulator may still report the MIDlet that ran before, or none; only a
		// new MIDlet of the game's class main is taken, within ten seconds.
		for (long end = System.currentTimeMillis() + 10000; m == null && System.currentTimeMillis() < end;)
		{
			Thread.sleep(20);
			m = MIDletBridge.getCurrentMIDlet();
			if (m == before || m == null || !m.getClass().getName().equals("main"))
				m = null;
		}
		midlet = m;
		Object c = null;
		for (long end = System.currentTimeMillis() + 10000; c == null && System.currentTimeMillis() < end; Thread.sleep(20))
			c = midlet.getClass().getField("canvas").get(null);
		canvas = (Canvas) c;
		// The live MIDletThread runs the game's frames; settle reads its stack.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof MIDletThread && t.isAlive())
				thread = t;
	}

	/** A new phone with an empty record store, the game started and past its splash. */
	static Phone start() throws Exception
	{
		MIDlet before = stopGame();
		Headless.main(new String[] { System.getProperty("game.jar") });
		return new Phone(before).leaveSplash();
	}

	/** The game closed and started again on the same phone, which keeps its record store. */
	Phone restart() throws Exception
	{
		stopGame();
		// getInstance is not public; initMIDlet starts the jar's MIDlet again in the same
		// emulator.
		Method instance = Common.class.getDeclaredMethod("getInstance");
		instance.setAccessible(true);
		((Common) instance.invoke(null)).initMIDlet(true);
		// The old MIDlet is passed so that the wait skips it.
		return new Phone(midlet).leaveSplash();
	}

	private Phone leaveSplash() throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; (get("languageNames") == null || state() == 10) && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		settle();
		return this;
	}

	/**
	 * Waits until the game waits out the end of a frame, its screen set up: the keys pressed now are
	 * read by the next frame. A new screen's first frame, a soft-key change and a stopping sound
	 * clear the keys, and play has no first frame of its own.
	 */
	void settle() throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5))
			if (state() == 2 || !Boolean.TRUE.equals(get("firstFrame")))
				for (StackTraceElement e : thread.getStackTrace())
					if (e.getMethodName().equals("throttleFrame"))
						return;
	}

	/** Ends the game threads that MicroEmulator leaves running; returns the MIDlet that ran. */
	@SuppressWarnings("deprecation")
	static MIDlet stopGame() throws Exception
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof MIDletThread)
			{
				t.stop();
				// At most two seconds a thread, so a stuck thread cannot hang the tests.
				t.join(2000);
			}
		// The constructor compares against this to wait for the next MIDlet.
		return MIDletBridge.getCurrentMIDlet();
	}

	/** A field of one of the game's objects, which MicroEmulator's class loader keeps out of reach. */
	static Object get(Object target, String name) throws Exception
	{
		return field(target, name).get(target);
	}

	private static Field field(Object target, String name) throws Exception
	{
		// The first field of that name wins, from the object's own class upward.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name))
				{
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	Object get(String name) throws Exception
	{
		return get(canvas, name);
	}

	int num(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	void set(String name, Object value) throws Exception
	{
		field(canvas, name).set(canvas, value);
	}

	Object call(String name, Object... args) throws Exception
	{
		// Matched by name and argument count only; primitive arguments arrive boxed and invoke
		// unboxes them.
		for (Class c = canvas.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				{
					m.setAccessible(true);
					return m.invoke(canvas, args);
				}
		throw new NoSuchMethodException(name);
	}

	int state() throws Exception
	{
		return num("screenState");
	}

	/** The key code of a game action such as Canvas.FIRE, as this phone's keypad sends it. */
	int action(int gameAction)
	{
		return canvas.getKeyCode(gameAction);
	}

	/**
	 * Presses and releases each key, held for longer than a frame since the game reads its keys once
	 * a frame, and waits until the game has done what the key asked.
	 */
	void press(int... keyCodes) throws Exception
	{
		for (int key : keyCodes)
		{
			settle();
			// In states 1, 2 and 5 a frame lasts frameDelay, so the key is held 60 ms past it: 260
			// ms at 200. Other screens get 160 ms.
			long hold = state() == 1 || state() == 2 || state() == 5 ? num("frameDelay") + 60 : 160;
			call("keyPressed", key);
			Thread.sleep(hold);
			call("keyReleased", key);
			// a frame must see the key up before the next press counts as new
			Thread.sleep(hold);
			settle();
		}
	}

	/** A new phone, the English language taken and the main menu open. */
	static Phone menu() throws Exception
	{
		Phone phone = start();
		phone.press(phone.action(Canvas.FIRE));
		return phone;
	}

	/** From the menu into play: the loading bar, the start message, then the first piece. */
	void play() throws Exception
	{
		press(action(Canvas.FIRE));
		await("screenState", 2);
		settle();
	}

	/** Waits until the named field holds the value; true when it did within ten seconds. */
	boolean await(String name, int value) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
			if (num(name) == value)
				return true;
		return false;
	}

	/** An empty board with its walls, as initGame builds it, with cells given as x, y, value. */
	static int[] board(int... cells)
	{
		// 10 columns by 12 rows, cell (x, y) at y * 10 + x, so (4, 10) is 104. Columns 0 and 9 of
		// rows 0 to 10 and all of row 11 are wall, 255.
		int[] board = new int[120];
		for (int i = 0; i < 11; i++)
			board[i * 10] = board[i * 10 + 9] = board[109 + i] = 255;
		for (int i = 0; i < cells.length; i += 3)
			board[cells[i + 1] * 10 + cells[i]] = cells[i + 2];
		return board;
	}

	/** Leaves the pause menu with the right soft key and waits until the turn has ended. */
	void resumeTurn() throws Exception
	{
		press(-7);
		// Phase 0 again means the turn is over; a timeout returns without failing.
		await("phase", 0);
	}

	/** From the pause menu, lets a piece of the given type land with its top left cell at (x, y). */
	void land(int type, int x, int y) throws Exception
	{
		set("phase", 0);
		set("pieceType", type);
		set("pieceX", x);
		set("pieceY", y);
		set("dropDelay", 0);
		resumeTurn();
	}

	/** Record 1 of the record store BPanic: language, best score, sound. */
	int[] record() throws Exception
	{
		// Opening with false throws if the game has not made the store yet.
		RecordStore store = RecordStore.openRecordStore("BPanic", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		return new int[] { in.readInt(), in.readInt(), in.readInt() };
	}
}
