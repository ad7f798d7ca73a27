package crisis;

/**
 * One frame of a sheet: its size, and where it sits on the sheet (anchorX, anchorY).
 */
public final class Sprite {

	public int width;
	public int height;
	public int anchorX;
	public int anchorY;
}
