package crisis;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start that the phone calls: shows the game's screen.
 */
public final class GameMIDlet extends MIDlet {

	private GameContext game = null;

	protected void startApp() {
		if (game == null) {
			game = new GameContext();
		}

		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
