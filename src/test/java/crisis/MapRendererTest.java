/*
 * Checks the map renderer against the single game started in a headless emulator: loading and a
 * short file, drawing each entry pass at its cells, signedness, skipping far entries, trimming,
 * buffer reuse, clipped drawing, text and clamp. Hand-built layers use entries of three bytes each
 * (cell x, cell y, sprite index), where one cell is 8 pixels, and pixels are read back from a
 * 128x128 white screen.
 */
package crisis;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.Headless;

public class MapRendererTest {

	static final int GREEN = 0x556b2f;
	static final int WHITE = 0xffffff;

	/** Starts the game once per JVM in MicroEmulator's headless device, on a 128x128 screen. */
	static GameContext game() {
		// Headless.main starts GameMIDlet, whose GameContext sets MapRenderer.context, so a set
		// context means the emulator already runs.
		if (MapRenderer.context == null) {
			Headless.main(new String[] { "--appclassloader", "system",
					"--resizableDevice", "128", "128", "crisis.GameMIDlet" });
		}

		return MapRenderer.context;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);

		// getRGB returns ARGB, and masking off the alpha lets pixels compare with the plain RGB
		// constants.
		return rgb[0] & 0xffffff;
	}

	static Image blank(int width, int height, int color) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);

		return image;
	}

	/**
	 * A layer with the entries in one pass (0 sprites, 1 objects, 2 tiles) alone, on an 80x80 green
	 * sheet whose sprite 0 is an 8x8 frame and sprite 1 an 80x8 one.
	 */
	static MapLayer layer(int pass, byte[] entries) {
		MapLayer layer = new MapLayer();
		layer.sheet = blank(80, 80, GREEN);
		layer.sprites = new Sprite[] { new Sprite(), new Sprite() };
		layer.sprites[0].width = 8;
		layer.sprites[0].height = 8;
		layer.sprites[1].width = 80;
		layer.sprites[1].height = 8;
		// The passes not under test get empty arrays, so only the chosen pass has entries.
		byte[][] arrays = new byte[][] { new byte[0], new byte[0], new byte[0] };
		arrays[pass] = entries;
		layer.spriteEntries = arrays[0];
		layer.objectEntries = arrays[1];
		layer.tileEntries = arrays[2];

		return layer;
	}

	static Image draw(MapLayer layer, int mapX, int mapY, int width) {
		Image screen = blank(128, 128, WHITE);
		game().renderer.drawMapLayer(layer, mapX, mapY, 0, 0, width, 128,
				screen.getGraphics());

		return screen;
	}

	@Test
	public void loadsMapWithItsSheetAndSpriteTable() throws Exception {
		GameContext game = game();
		MapLayer layer = new MapLayer();
		game.renderer.loadMapLayer("/map.dat", layer);

		assertEquals(16, layer.sheet.getWidth());
		assertEquals(3, ((Hashtable) game.spriteTables.get("/map.png")).size());
		assertEquals(8, layer.sprites[2].anchorX);
		assertEquals(16, layer.sprites[1].height);
		assertArrayEquals(new byte[] { 2, 2, 0, 12, 3, 1 }, layer.spriteEntries);
		assertEquals(9, layer.objectEntries.length);
		assertEquals(6, layer.tileEntries.length);
		// Bytes 1, 2, 0, 0 read least significant first give 0x0201, which is 513.
		assertEquals(0x0201, game.renderer.readLittleEndianInt(new DataInputStream(
				new ByteArrayInputStream(new byte[] { 1, 2, 0, 0 }))));
	}

	@Test
	public void mapEndingEarlyIsPrintedNotThrown() {
		MapLayer layer = new MapLayer();
		// System.err is swapped to capture the printed EOFException and restored in finally so
		// later tests print normally.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));

		try {
			game().renderer.loadMapLayer("/short.dat", layer);
		} finally {
			System.setErr(err);
		}

		assertTrue(printed.toString().indexOf("EOFException") >= 0);
		// The sprite array keeps its full six bytes with zeros past those read, and the object
		// array stays null because reading stopped first.
		assertArrayEquals(new byte[] { 2, 2, 0, 0, 0, 0 }, layer.spriteEntries);
		assertNull(layer.objectEntries);
	}

	@Test
	public void drawsEachPassWhereItsCellsAre() {
		MapLayer layer = new MapLayer();
		game().renderer.loadMapLayer("/map.dat", layer);
		Image screen = draw(layer, 0, 0, 128);

		// Green from 16 to 23 and white at 24 fit an 8-pixel frame at cell 2.
		assertEquals(GREEN, pixel(screen, 16, 16));
		assertEquals(GREEN, pixel(screen, 23, 23));
		assertEquals(WHITE, pixel(screen, 24, 24));
		assertEquals(GREEN, pixel(screen, 32, 72));
		assertEquals(GREEN, pixel(screen, 56, 48));
	}

	@Test
	public void spriteCellsAreSignedObjectAndTileCellsAndAllIndicesUnsigned() {
		byte[] corner = new byte[] { -1, -1, 0 };

		// Sprite cells are signed: byte -1 is cell -1, x -8, which shows at screen 0 when viewed
		// from map -8.
		assertEquals(GREEN, pixel(draw(layer(0, corner), -8, -8, 128), 0, 0));

		for (int pass = 1; pass < 3; pass++) {
			// Object and tile cells are unsigned: byte -1 is cell 255, x 2040, which shows at
			// screen 120 from map 1920.
			assertEquals(WHITE, pixel(draw(layer(pass, corner), -8, -8, 128), 0, 0));
			assertEquals(GREEN, pixel(draw(layer(pass, corner), 1920, 1920, 128), 120, 120));
		}

		// Sprite indices are unsigned in every pass: byte -126 is sprite 130.
		for (int pass = 0; pass < 3; pass++) {
			MapLayer layer = layer(pass, new byte[] { 1, 1, (byte) 130 });
			// Only element 130 is set, to the 8x8 frame, which is drawn at cell 1,1, pixel 8,8.
			Sprite[] sprites = new Sprite[143];
			sprites[130] = layer.sprites[0];
			layer.sprites = sprites;
			assertEquals(GREEN, pixel(draw(layer, 0, 0, 128), 8, 8));
		}
	}

	@Test
	public void skipsEntriesFromSeventyPixelsOffTheBuffer() {
		// Entry 0,1,1 puts the 80x8 frame at map 0,8, so from map 72 it would cover screen -72..7.
		for (int pass = 0; pass < 3; pass++) {
			// An 80 pixel frame 72 pixels left of the buffer is skipped; 64 pixels left is drawn.
			assertEquals(WHITE, pixel(draw(layer(pass, new byte[] { 0, 1, 1 }), 72, 0, 128), 0, 8));
			assertEquals(GREEN, pixel(draw(layer(pass, new byte[] { 0, 1, 1 }), 64, 0, 128), 0, 8));
		}
	}

	@Test
	public void tilesAreTrimmedToTheBuffer() {
		MapLayer layer = layer(2, new byte[] { 0, 0, 0, 16, 0, 0 });
		// From mapX 4 the tile at cell 0 covers screen 0..3, while buffer column 128, its last,
		// still holds the tile at cell 16.
		Image screen = draw(layer, 4, 0, 128);

		assertEquals(GREEN, pixel(screen, 3, 0));
		assertEquals(WHITE, pixel(screen, 4, 0));
		assertEquals(GREEN, pixel(layer.buffer, 128, 0));
	}

	@Test
	public void reusesTheBufferWhileTheViewStaysInside() {
		MapLayer layer = layer(2, new byte[] { 4, 4, 0 });
		draw(layer, 0, 0, 96);
		// The entries change without redrawing, so a reused buffer still shows the old tile at
		// cell 4.
		layer.tileEntries = new byte[] { 6, 4, 0 };

		// From mapX 8 the 96-pixel view stays inside the buffer at -16..112, so cell 6 stays
		// white. From 40 it passes 112, so the buffer is redrawn at 24 and shows the new tile at
		// screen 8.
		assertEquals(WHITE, pixel(draw(layer, 8, 0, 96), 40, 32));
		assertEquals(-16, layer.bufferX);
		assertEquals(GREEN, pixel(draw(layer, 40, 0, 96), 8, 32));
		assertEquals(24, layer.bufferX);
	}

	@Test
	public void drawClippedImageTrimsToTheViewAndReturnsEarly() {
		MapRenderer renderer = game().renderer;
		Image target = blank(200, 200, WHITE);
		Graphics g = target.getGraphics();
		Image image = blank(20, 20, GREEN);
		// Drawn at x -5 the image keeps 15 columns; at x 120 it stops at 127, the view's edge,
		// though the target is 200 wide.
		renderer.drawClippedImage(g, image, -5, 0, 0, 0, 20, 20);
		renderer.drawClippedImage(g, image, 120, 0, 0, 0, 20, 20);

		assertEquals(GREEN, pixel(target, 14, 0));
		assertEquals(WHITE, pixel(target, 15, 0));
		assertEquals(GREEN, pixel(target, 127, 0));
		assertEquals(WHITE, pixel(target, 128, 0));

		// With a 1x1 clip, images wholly left of or below the view return before touching the
		// clip, so its width stays 1.
		g.setClip(0, 0, 1, 1);
		renderer.drawClippedImage(g, image, -25, 0, 0, 0, 20, 20);
		renderer.drawClippedImage(g, image, 0, 130, 0, 0, 20, 20);
		assertEquals(1, g.getClipWidth());
	}

	@Test
	public void drawsAndMeasuresTextAndClamps() {
		MapRenderer renderer = game().renderer;
		Image target = blank(128, 20, WHITE);
		renderer.drawText(target.getGraphics(), null, 0, 0, null, "HQ");
		int black = 0;

		for (int x = 0; x < renderer.textWidth("HQ"); x++) {
			for (int y = 0; y < GameContext.font.getHeight(); y++) {
				black += pixel(target, x, y) == 0 ? 1 : 0;
			}
		}

		assertTrue(black > 0);
		assertEquals(GameContext.font.stringWidth("HQ"), renderer.textWidth("HQ"));
		assertEquals(6, MapRenderer.radioLines.length);
		assertEquals(6, MapRenderer.missionTexts.length);
		assertEquals(5, renderer.clamp(5, 0, 10));
		assertEquals(0, renderer.clamp(-1, 0, 10));
		assertEquals(10, renderer.clamp(11, 0, 10));
		// When the maximum is below the minimum, the minimum wins.
		assertEquals(10, renderer.clamp(5, 10, 3));
	}
}
