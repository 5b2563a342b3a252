package game;

import javax.microedition.lcdui.Image;

// Off-screen buffer: an image, a pixel array at the source size and
// one at a scaled size (mode 1 doubles, 2 halves, 3 keeps the size).
public final class ImageBuffer {
	public Image image;
	public int width;
	public int height;
	public int bufWidth;
	public int bufHeight;
	public int[] pixels;
	public int[] sourcePixels;
	public int scaleMode;
	public boolean alpha;

	/**
	 * Any other scaleMode leaves bufWidth and bufHeight at 0, so pixels is empty. Mode 2 rounds
	 * down, so 15x9 becomes 7x4.
	 */
	public ImageBuffer(int w, int h, int scaleMode, boolean alpha) {
		this.scaleMode = scaleMode;
		this.width = w;
		this.height = h;
		this.alpha = alpha;
		if (this.scaleMode == 1) { // 2x upscale
			this.bufWidth = this.width << 1;
			this.bufHeight = this.height << 1;
		} else if (this.scaleMode == 2) { // half
			this.bufWidth = this.width >> 1;
			this.bufHeight = this.height >> 1;
		} else if (this.scaleMode == 3) { // 1:1
			this.bufWidth = this.width;
			this.bufHeight = this.height;
		}
		this.pixels = new int[this.bufWidth * this.bufHeight];
		this.sourcePixels = new int[this.width * this.height];
		this.image = Image.createImage(w, h);
	}

	/**
	 * Drops every reference before System.gc(). The object must not be used afterwards.
	 */
	public final void release() {
		this.sourcePixels = null;
		this.pixels = null;
		this.image = null;
		System.gc();
	}
}
