/*
 * Draws map layers for a MIDP game by painting sprite entries from one sheet into a cached 129x129
 * off-screen image and copying the visible part of that image to the screen. It also reads layer
 * data from binary resources that use little-endian length prefixes, and it holds the story and
 * mission-end text tables. The static context must be set before loading or drawing, since
 * loadMapLayer, loadSprites and drawClippedImage all read it. loadMapLayer fills a layer's sheet,
 * sprites and three entry arrays, and drawMapLayer then reads them.
 */
package crisis;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

	/**
	 * One array per radio message, each holding lines already wrapped for display; initTexts
	 * rebuilds it every time a renderer is constructed.
	 */
	public static String[][] radioLines;
	public static String[][] missionTexts;
	public static DirectGraphics directGraphics = null;
	/**
	 * Supplies the view size, cached sprite tables, resource loading and image loading, so it must
	 * be non-null before any load or draw call.
	 */
	public static GameContext context = null;

	public MapRenderer() {
		initTexts();
	}

	/**
	 * Applies max before min, so when min > max the result is min; for example clamp(5, 0, 3)
	 * gives 3 and clamp(-2, 0, 3) gives 0.
	 */
	public final int clamp(int value, int min, int max) {
		int result = value;

		if (value > max) {
			result = max;
		}

		if (result < min) {
			result = min;
		}

		return result;
	}

	/**
	 * Repaints the cached buffer only when the requested width x height window at (mapX, mapY) is
	 * not fully inside it. The buffer is filled by drawing sprite entries, object entries and tile
	 * entries in that order, so later groups cover earlier ones.
	 */
	public final void drawMapLayer(MapLayer layer, int mapX, int mapY, int screenX,
			int screenY, int width, int height, Graphics graphics) {
		// Reuse the cached 129x129 buffer while it still covers the requested view
		if ((layer.buffer != null) && (layer.bufferX <= mapX)
				&& ((layer.bufferX + 0x81) >= (mapX + width))
				&& (layer.bufferY <= mapY)
				&& ((layer.bufferY + 0x81) >= (mapY + height))) {
			// The offsets of the view inside the buffer select which part of the cached image
			// lands at (screenX, screenY).
			drawClippedImage(graphics, layer.buffer, screenX, screenY, mapX
					- layer.bufferX, mapY - layer.bufferY, width, height);

			return;
		}

		// The buffer and its Graphics are created once per layer and reused by every later redraw.
		if (layer.buffer == null) {
			layer.buffer = Image.createImage(0x81, 0x81);
			layer.bufferGraphics = layer.buffer.getGraphics();
		}

		Image sheet = layer.sheet;
		int spriteCount = layer.spriteEntries.length;
		int objectCount = layer.objectEntries.length;
		int tileCount = layer.tileEntries.length;
		// Centres the view in the buffer so small scrolls still hit the cache; for example a width
		// of 101 gives (129 - 101) >> 1 = 14, leaving a 14-pixel margin on each side.
		layer.bufferX = mapX - ((0x81 - width) >> 1);
		layer.bufferY = mapY - ((0x81 - height) >> 1);

		Graphics target = layer.bufferGraphics;

		// Same value as bufferX, so buffer pixel 0 corresponds to map pixel originX.
		int originX = mapX - ((0x81 - width) >> 1);
		int originY = layer.bufferY;
		int clipWidth = 0x81;
		int clipHeight = 0x81;
		target.setClip(0, 0, clipWidth, clipHeight);

		int col = 0;
		int row = 0;

		// Entries are triples (cell x, cell y, sprite index) with 8-pixel cells, hence the shift
		// by 3. In this loop the cell bytes stay signed, giving a range of -128 to 127.
		for (int i = 0; i < spriteCount; i += 3) {
			byte entryX = layer.spriteEntries[i];
			byte entryY = layer.spriteEntries[i + 1];
			byte spriteIndex = layer.spriteEntries[i + 2];
			int pixelX = entryX << 3;
			int pixelY = entryY << 3;
			int drawX = pixelX - originX;
			int drawY = pixelY - originY;

			// Skips entries whose top-left corner lies 70 or more pixels before the buffer or at
			// or past its far edge.
			if ((drawX <= -70) || (drawX >= 0x81)
					|| (drawY <= -70) || (drawY >= 0x81)) {
				continue;
			}

			Sprite sprite = layer.sprites[spriteIndex & 0xff];

			if ((sprite != null)
					&& ((drawY + sprite.height) > 0)
					&& ((drawX + sprite.width) > 0)) {
				// Clipping to the sprite's box while offsetting the whole sheet by the anchor
				// shows only the sheet region at (anchorX, anchorY), placed at (drawX, drawY).
				target.setClip(drawX, drawY, sprite.width,
						sprite.height);
				target.drawImage(sheet, drawX - sprite.anchorX,
						drawY - sprite.anchorY, Graphics.TOP | Graphics.LEFT);
			}
		}

		for (int i = 0; i < objectCount; i += 3) {
			col = layer.objectEntries[i];
			row = layer.objectEntries[i + 1];

			// Bytes are sign-extended, so adding 256 restores the range 0 to 255; for example -56
			// becomes 200, which is pixel 1600.
			if (col < 0) {
				col = 0x100 + col;
			}

			if (row < 0) {
				row = 0x100 + row;
			}

			byte spriteIndex = layer.objectEntries[i + 2];
			int pixelX = col << 3;
			int pixelY = row << 3;
			int drawX = pixelX - originX;
			int drawY = pixelY - originY;

			if ((drawX <= -70) || (drawX >= 0x81)
					|| (drawY <= -70) || (drawY >= 0x81)) {
				continue;
			}

			Sprite sprite = layer.sprites[spriteIndex & 0xff];

			if ((sprite != null)
					&& ((drawY + sprite.height) > 0)
					&& ((drawX + sprite.width) > 0)) {
				target.setClip(drawX, drawY, sprite.width,
						sprite.height);
				target.drawImage(sheet, drawX - sprite.anchorX,
						drawY - sprite.anchorY, Graphics.TOP | Graphics.LEFT);
			}
		}

		for (int i = 0; i < tileCount; i += 3) {
			col = layer.tileEntries[i];
			row = layer.tileEntries[i + 1];

			if (col < 0) {
				col = 0x100 + col;
			}

			if (row < 0) {
				row = 0x100 + row;
			}

			byte spriteIndex = layer.tileEntries[i + 2];
			int pixelX = col << 3;
			int pixelY = row << 3;
			int drawX = pixelX - originX;
			int drawY = pixelY - originY;

			if ((drawX <= -70) || (drawX >= 0x81)
					|| (drawY <= -70) || (drawY >= 0x81)) {
				continue;
			}

			Sprite sprite = layer.sprites[spriteIndex & 0xff];

			if ((sprite != null)
					&& ((drawY + sprite.height) > 0)
					&& ((drawX + sprite.width) > 0)) {
				// Tiles also trim their clip to the buffer; for example drawX = -5 with width 16
				// gives clipX 0 and clipWidth 11.
				clipHeight = sprite.height;
				clipWidth = sprite.width;
				int clipY = drawY;
				int clipX = drawX;

				if (drawX < 0) {
					clipWidth += clipX;
					clipX = 0;
				}

				if (clipY < 0) {
					clipHeight += clipY;
					clipY = 0;
				}

				// Limits the bottom and right edges to the 129-pixel buffer.
				if ((clipY + clipHeight) >= 0x81) {
					clipHeight = 0x81 - clipY;
				}

				if ((clipX + clipWidth) >= 0x81) {
					clipWidth = 0x81 - clipX;
				}

				target.setClip(clipX, clipY, clipWidth, clipHeight);
				target
						.drawImage(sheet, drawX - sprite.anchorX,
								drawY - sprite.anchorY, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (layer.buffer != null) {
			drawClippedImage(graphics, layer.buffer, screenX, screenY, mapX
					- layer.bufferX, mapY - layer.bufferY, width, height);
		}
	}

	/**
	 * Copies the w x h window starting at (ox, oy) in image to the screen at (x, y). It trims that
	 * window to the view size from context and to the screen.
	 */
	public final void drawClippedImage(Graphics graphics, Image image, int x,
			int y, int ox, int oy, int w, int h) {
		// The untrimmed position is kept because the image must still be placed relative to the
		// original x and y after the clip is trimmed.
		int oldX = x;
		int oldY = y;

		// A negative x cuts the width by the off-screen amount, and nothing is drawn once no width
		// is left.
		if (x < 0) {
			w = w + x;
			x = 0;

			if (w <= 0) {
				return;
			}
		}

		if (y < 0) {
			h = h + y;
			y = 0;

			if (h <= 0) {
				return;
			}
		}

		// Limits the clip to the view size held by context.
		if ((y + h) >= context.viewHeight) {
			h = context.viewHeight - y;
		}

		if ((x + w) >= context.viewWidth) {
			w = context.viewWidth - x;
		}

		if (x >= GameContext.screenWidth) {
			return;
		}

		if (y >= GameContext.screenHeight) {
			return;
		}

		graphics.setClip(x, y, w, h);
		graphics.drawImage(image, oldX - ox, oldY - oy, Graphics.TOP | Graphics.LEFT);
		// Restores a full-screen clip so that later drawing on this Graphics is not confined to
		// the window.
		graphics.setClip(0, 0, GameContext.screenWidth,
				GameContext.screenHeight);
	}

	/**
	 * Copies each sprite from the table cached under path into the slot given by its Integer key;
	 * slots with no key keep their current value.
	 */
	public final void loadSprites(String path, Sprite[] sprites) {
		Hashtable table = (Hashtable) context.spriteTables.get(path);
		Enumeration keys = table.keys();

		while (keys.hasMoreElements()) {
			Integer key = (Integer) keys.nextElement();
			sprites[key.intValue()] = (Sprite) table.get(key);
		}
	}

	/**
	 * DataInputStream.readInt reads big-endian, so the four bytes are swapped; for example bytes
	 * 05 00 00 00 give raw 0x05000000, which returns 5.
	 */
	public final int readLittleEndianInt(DataInputStream stream) throws IOException {
		int raw = stream.readInt();

		return ((raw & 0xff) << 24)
				| (((raw >> 8) & 0xff) << 16)
				| (((raw >> 16) & 0xff) << 8)
				| ((raw >> 24) & 0xff);
	}

	/**
	 * Expected layout is one skipped byte, three length-prefixed strings of which the third names
	 * the sheet, then three length-prefixed byte arrays holding the sprite, object and tile
	 * entries.
	 */
	public final void loadMapLayer(String path, MapLayer layer) {
		InputStream input = null;

		try {
			// A far-off buffer origin makes the next drawMapLayer cache test fail for usual
			// coordinates, so the newly loaded data is redrawn.
			layer.bufferX = -1000;
			layer.bufferY = -1000;

			input = context.getClass()
					.getResourceAsStream(path);
			DataInputStream stream = new DataInputStream(input);

			stream.readByte();
			readString(stream);
			readString(stream);
			String sheetPath = readString(stream);
			// Replaces the last four characters with ".png" and prefixes "/"; for example
			// "maps/a.xyz" becomes "/maps/a.png". The same string is the key for the sprite table.
			sheetPath = "/" + sheetPath.substring(0, sheetPath.length() - 4)
					+ ".png";
			layer.sheet = context.loadImage(sheetPath);
			layer.sprites = null;
			layer.sprites = new Sprite[143];
			loadSprites(sheetPath, layer.sprites);

			int spriteLength = readLittleEndianInt(stream);
			layer.spriteEntries = new byte[spriteLength];

			for (int i = 0; i != spriteLength; i++) {
				layer.spriteEntries[i] = stream.readByte();
			}

			int objectLength = readLittleEndianInt(stream);
			layer.objectEntries = new byte[objectLength];

			for (int i = 0; i != objectLength; i++) {
				layer.objectEntries[i] = stream.readByte();
			}

			int tileLength = readLittleEndianInt(stream);
			layer.tileEntries = new byte[tileLength];

			for (int i = 0; i != tileLength; i++) {
				layer.tileEntries[i] = stream.readByte();
			}
		} catch (IOException e) {
			System.err.println(e.toString());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads a little-endian length and then that many bytes, which are decoded with the platform
	 * default charset.
	 */
	public final String readString(DataInputStream stream) throws IOException {
		int length = readLittleEndianInt(stream);
		byte[] bytes = new byte[length];

		for (int i = 0; i != length; i++) {
			bytes[i] = stream.readByte();
		}

		String text = new String(bytes);

		return text;
	}

	/**
	 * Draws text in black with the shared font, anchored at its top-left corner.
	 */
	public final void drawText(Graphics g, Image image, int x, int y,
			Sprite[] sprites, String text) {
		g.setFont(GameContext.font);
		g.setColor(0, 0, 0);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int textWidth(String text) {
		return GameContext.font.stringWidth(text);
	}

	/**
	 * Rebuilds both static tables, so every renderer constructed resets them for all users.
	 */
	public final void initTexts() {
		radioLines = new String[][] {
				new String[] { "From radiointerception",
						"on frequency 112.7",
						"from 2.6.1967 11:20.", "'- Hello, Hello!",
						"Thirteenth, as", "hear me?", "HQ Speaking!",
						"- Listening", "normally!", "The center, reception!",
						"- Move ahead to", "camp of the enemy.",
						"Before performance", "tasks disconnect",
						"the signal system,", "having disconnected camp!",
						"How have u understood me?", "Reception!",
						"- Understood, HQ!", "The end of communication \u2026 '" },
				new String[] { "From radiointerception", "on frequency 112.7 from",
						"2.6.1967 13:47.", "-Thirteenth, speaking",
						"the center, reception!", "- HQ we're listening!",
						"Reception!", "- Your target-documents",
						"confidential laser",
						"the weapon stored in", "the bunker. Keys from", "the bunker at one of",
						"officers of base!", "Take away from the officer", "Keys also open",
						"them the bunker! As",
						"hear me? Reception!", "- Listening", "normally!",
						"I start to", "to execution!" },
				new String[] { "From radiointerception", "on frequency 112.7 from",
						"2.6.1967 15:21.", "-HQ, Base, here",
						"Thirteenth! Reception!", "I have the documents! In",
						"camp alarm!", "Pursue Me!", "Reception!",
						"-Thirteenth, here", "the center! Reception!",
						"Move to a place...", "(handicapes)... ",
						"having reached,", "be shot from", "machine gun.... (handicapes):",
						"Will arrive", "the helicopter!... '" },
				new String[] { "From radiointerception", "on frequency 113.2 from",
						"17.7.1967 6:01.", "-...Did you understood me, ",
						"Thirteenth!", "Storehouse - round",
						"the tank with yellow", "symbol on it!",
						"...Receiving!",
						"- Understood, HQ!", "The storehouse will be", "it is blown up! Reception!",
						"- And don't forget,", "after installation",
						"bombs are at you",
						"5 seconds on that", "to leave", "zone of explosion!..." },
				new String[] { "From radiointerception", "on frequency 113.2 from",
						"17.7.1967 10:52.", "- HQ, here",
						"Thirteenth! The center HQ,", "thirteenth speak!",
						"- Listening,", "Thirteenth!",
						"Speaking with HQ, we're listening!", "- Mission acomplished,",
						"storehouse with", "strategic",
						"by raw material it is destroyed!", "Reception!",
						"-Thirteenth,", "center speaks!",
						"The plane will take u away", "cannot! Get out", "alone!...",
						"Use technics", "enemy!", "Try to steal",
						"the tank from a hangar!", "Success... Reception!" },
				new String[] { "From radiointerception", "on frequency 113.2 from",
						"17.7.1967 16:33.", "- HQ Speaking!",
						"How are u hearing me,", "Thirteenth! Reception!",
						"- Listening,", "the center, reception.",
						"I move ahead on",
						"to rears of the opponent!",
						"Grasped earlier", "enemy tank",
						"has lost in fight! I go", "To border. Reception!",
						"-We're wainting for you, ",
						"Thirteenth! Up to", "fast meeting!",
						"The end of communication. '" } };

		// One message per mission index; the third entry holds a single empty line.
		missionTexts = new String[][] {
				new String[] { "Mission is completed.", "Confidential code",
						"378546 : Tank", "Leopard-2. As",
						"to enter confidential", "code - see the instruction",
						"to the PC-game" },
				new String[] { "Mission is completed.", "Confidential code",
						"549845 : Tank", "Black Eagle. As",
						"to enter confidential", "code - see the instruction",
						"to the PC-game" },
				new String[] { "" },
				new String[] { "Mission is completed.", "Confidential code",
						" 874653: Tank", "Abraims M1. As",
						"to enter confidential", "code - see the instruction",
						"to the PC-game" },
				new String[] { "Mission is completed.", "Confidential code",
						"140329: Tank", "\u0422-98. As",
						"to enter confidential", "code - see the instruction",
						"to the PC-game" },
				new String[] { "MISSION IS COMPLETED.",
						"THE END OF GAME. BUY",
						"THE PERSONAL COMPUTER-VERSION",
						"THE CARIBBEAN CRISIS", "ALSO USE", "RECEIVED",
						"CONFIDENTIAL CODES. AS", "- SEE THE INSTRUCTION TO",
						"THE PERSONAL COMPUTER-GAME" } };
	}
}
