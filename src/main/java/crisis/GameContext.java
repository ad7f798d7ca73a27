/*
 * Runs the game as one full-screen canvas that cycles through three screens for each mission: a
 * scrollable briefing text, a scrollable map drawn by the renderer, and a completion text. The
 * constructor publishes the instance through MapRenderer.context, sizes the view from the screen
 * and loads the map layer. keyPressed changes screen, mission, mapX, mapY and topLine, and paint
 * draws from those same fields. loadImage fills spriteTables with each sheet's frames, keyed by
 * the image path.
 */
package crisis;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen: a mission's briefing, its map, then its mission-completed text.
 */
public final class GameContext extends Canvas {

	/**
	 * These are the screen codes in the order FIRE walks them; keyPressed steps with (screen + 1)
	 * % 3, so they must stay 0, 1 and 2.
	 */
	public static final int BRIEFING = 0;
	public static final int MAP = 1;
	public static final int COMPLETED = 2;

	public static int screenWidth;
	public static int screenHeight;
	public static Font font;

	public int viewWidth;
	public int viewHeight;
	public Hashtable spriteTables = new Hashtable();
	public MapRenderer renderer;
	public MapLayer layer = new MapLayer();
	public int screen = BRIEFING;
	public int mission = 0;
	public int mapX = 0;
	public int mapY = 0;
	public int topLine = 0;

	public GameContext() {
		setFullScreenMode(true);
		MapRenderer.context = this;
		renderer = new MapRenderer();
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The renderer's buffer is 129 pixels square, so the view can be no larger.
		viewWidth = Math.min(screenWidth, 0x81);
		viewHeight = Math.min(screenHeight, 0x81);
		renderer.loadMapLayer("/map.dat", layer);
	}

	/**
	 * Creates the image and puts its sprite table, read from the resource with the same name
	 * ending in ".spr", into spriteTables under the image's path.
	 */
	public final Image loadImage(String path) {
		Image image = null;
		DataInputStream stream = null;

		try {
			image = Image.createImage(path);

			// Drops the last four characters of the path, so "/map.png" reads "/map.spr"; the path
			// must end in a four-character extension.
			stream = new DataInputStream(getClass()
					.getResourceAsStream(path.substring(0, path.length() - 4) + ".spr"));
			Hashtable table = new Hashtable();
			// The .spr data is a little-endian count followed by that many records of five ints:
			// index, anchorX, anchorY, width, height.
			int count = renderer.readLittleEndianInt(stream);

			for (int i = 0; i != count; i++) {
				Integer index = new Integer(renderer.readLittleEndianInt(stream));
				Sprite sprite = new Sprite();
				sprite.anchorX = renderer.readLittleEndianInt(stream);
				sprite.anchorY = renderer.readLittleEndianInt(stream);
				sprite.width = renderer.readLittleEndianInt(stream);
				sprite.height = renderer.readLittleEndianInt(stream);
				table.put(index, sprite);
			}

			spriteTables.put(path, table);
		} catch (IOException e) {
			System.err.println(e.toString());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

		return image;
	}

	public final String[] lines() {
		// BRIEFING takes radioLines, and any other screen takes missionTexts, both indexed by
		// mission.
		return (screen == BRIEFING ? MapRenderer.radioLines
				: MapRenderer.missionTexts)[mission];
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (screen == MAP) {
			renderer.drawMapLayer(layer, mapX, mapY, 0, 0, viewWidth, viewHeight, g);

			return;
		}

		String[] lines = lines();

		for (int i = topLine; i < lines.length; i++) {
			// Each line is centered, so a 40-pixel line on a 128-pixel screen starts at x 44, and
			// line topLine sits at y 0.
			renderer.drawText(g, null, (screenWidth - renderer.textWidth(lines[i])) / 2,
					(i - topLine) * font.getHeight(), null, lines[i]);
		}
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);

		if (action == FIRE) {
			if (screen == COMPLETED) {
				// Leaving the completed screen moves to the next mission, and the last one wraps
				// back to 0.
				mission = (mission + 1) % MapRenderer.radioLines.length;
			}

			screen = (screen + 1) % 3;
			topLine = 0;
		} else if (screen == MAP) {
			// One cell is 8 pixels, and the map has cells 0..255.
			if (action == LEFT) {
				mapX -= 8;
			} else if (action == RIGHT) {
				mapX += 8;
			} else if (action == UP) {
				mapY -= 8;
			} else if (action == DOWN) {
				mapY += 8;
			}

			// Keeps the view inside the 2048-pixel map: with a 128-pixel view, mapX stays within
			// 0..1920.
			mapX = renderer.clamp(mapX, 0, 0x800 - viewWidth);
			mapY = renderer.clamp(mapY, 0, 0x800 - viewHeight);
		} else {
			if (action == UP) {
				topLine--;
			} else if (action == DOWN) {
				topLine++;
			}

			// The upper bound is the line count minus the lines that fit on screen. When the text
			// fits, the bound is below 0, and clamp then returns the lower bound 0, as its test
			// requires.
			topLine = renderer.clamp(topLine, 0, lines().length - screenHeight
					/ font.getHeight());
		}

		repaint();
	}
}
