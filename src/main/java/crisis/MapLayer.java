package crisis;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A loaded map: its sheet and sprites, the three entry arrays, and the renderer's cached buffer.
 */
public final class MapLayer {

	public Image buffer;
	public Image sheet;
	public Graphics bufferGraphics;
	public int bufferX;
	public int bufferY;
	public Sprite[] sprites;
	public byte[] spriteEntries;
	public byte[] objectEntries;
	public byte[] tileEntries;
}
