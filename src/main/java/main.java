/*
 * Creates the PanicCanvas, makes it current and runs it on its own thread; the lifecycle methods
 * do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class main extends MIDlet {

	public static PanicCanvas canvas = null;


	public main() {
		canvas = new PanicCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
