/*
 * Plays one pass through the game by calling keyPressed with key codes mapped back from game
 * actions. It checks the briefing scroll limits, map movement and painting, the screen cycle, and
 * the wrap from the last mission to the first.
 */
package crisis;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameMIDletTest {

	static void press(GameContext game, int action) {
		game.keyPressed(game.getKeyCode(action));
	}

	@Test
	public void startShowsTheMapAndGoesThroughTheMissions() throws Exception {
		GameContext game = MapRendererTest.game();
		game.screen = GameContext.BRIEFING;
		game.mission = 0;

		// Display.setCurrent shows the screen on the emulator's event thread.
		for (int i = 0; i < 100 && !game.isShown(); i++) {
			Thread.sleep(20);
		}

		assertTrue(game.isShown());
		assertEquals(6, game.layer.tileEntries.length);

		press(game, Canvas.DOWN);
		assertEquals(1, game.topLine);
		// Thirty more presses overshoot, so topLine stops where the last line reaches the bottom
		// of the 128-pixel screen.
		for (int i = 0; i < 30; i++) {
			press(game, Canvas.DOWN);
		}
		assertEquals(MapRenderer.radioLines[0].length - 128 / GameContext.font.getHeight(),
				game.topLine);

		press(game, Canvas.FIRE);
		assertEquals(GameContext.MAP, game.screen);
		// LEFT at mapX 0 is clamped back to 0, while DOWN moves one 8-pixel cell.
		press(game, Canvas.LEFT);
		press(game, Canvas.DOWN);
		assertEquals(0, game.mapX);
		assertEquals(8, game.mapY);
		// The emulator paints on its own thread: let it finish before painting here.
		game.serviceRepaints();
		Image screen = MapRendererTest.blank(128, 128, 0);
		game.paint(screen.getGraphics());
		assertEquals(MapRendererTest.GREEN, MapRendererTest.pixel(screen, 16, 8));

		press(game, Canvas.FIRE);
		assertEquals(GameContext.COMPLETED, game.screen);
		assertEquals(0, game.topLine);
		// The first completion text fits on screen, so DOWN leaves topLine at 0.
		press(game, Canvas.DOWN);
		assertEquals(0, game.topLine);

		press(game, Canvas.FIRE);
		assertEquals(GameContext.BRIEFING, game.screen);
		assertEquals(1, game.mission);

		// Mission 5 is the last of six, so finishing it wraps to 0.
		game.mission = 5;
		game.screen = GameContext.COMPLETED;
		press(game, Canvas.FIRE);
		assertEquals(0, game.mission);
	}
}
