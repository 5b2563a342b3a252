package game;

// Base actor type. Owns a sprite, a world position (10.10 fixed
// point) and an optional text label that rises above it.
class Actor {
	int worldX;
	int worldY;
	int frame;
	int spriteIndex;
	int imageIndex;
	int age;
	int offsetY;
	boolean visible;
	boolean armed;
	public int type;
	Actor child;
	public String text;
	private int labelY;
	private int cullRight;
	private int velocityY = 0;
	/**
	 * Horizontal step in 10.10 units per millisecond, scaled from a 240-pixel-wide layout. At 240
	 * pixels wide it is 36, so a 40 ms frame moves 1440 units, about 1.4 pixels.
	 */
	private static final int scrollSpeed = 36 * ByteUtil.screenWidth / 240;

	public Actor(int type, int x, int y) {
		this.type = type;
		this.spriteIndex = Stage.spawnTable[type - 1][0];
		this.frame = Stage.spawnTable[type - 1][1];
		this.age = 0;
		this.visible = true;
		this.armed = true;
		this.offsetY = 0;
		this.text = null;
		this.worldX = x;
		this.worldY = y;
		this.cullRight = ByteUtil.screenWidth + (Stage.tileSize << 1) << 10; // two tiles past the right edge
	}

	public void release() {
	}

	public void update(int dt) {
		// Off-screen: hide and skip this frame.
		if (this.worldX - Stage.cameraX > this.cullRight
				|| this.worldX - Stage.cameraX < (-(Stage.tileSize << 1)) << 10) {
			this.visible = false;
			return;
		}
		// An actor hidden when its label expired stays hidden outside state 1, because its age is
		// already past 1500.
		if (this.text == null && (this.age < 1500 || Stage.state == 1)) {
			this.visible = true;
		}
		if (this.child != null) {
			this.child.update(dt);
		}
		this.age += dt;
		// Type 7: after 1000 ms on frame 8, switch to frame 9.
		if (this.type == 7 && this.frame == 8 && this.age >= 1000) {
			this.frame = 9;
			this.age = 0;
		}
		this.imageIndex = Stage.sprites[this.spriteIndex].frameAt(this.frame, this.age);
		// Types flagged in column 2 of the spawn table scroll left.
		if (Stage.spawnTable[this.type - 1][2] == 1) {
			this.worldX -= dt * scrollSpeed;
		}
		if (this.type == 1) { // bounces on the floor line
			if (this.worldY < (ByteUtil.screenHeight - 31) << 10) {
				// Gravity of 26/16 units per ms each frame while above the floor line. A 16 ms
				// frame adds 26 to the fall speed.
				this.velocityY += (dt * 26) >> 4;
			} else {
				this.worldY = (ByteUtil.screenHeight - 31) << 10;
				this.velocityY = 0;
			}
			// The clamp above makes this test true on every frame at the floor, so the actor
			// relaunches upward at once.
			if (this.worldY == (ByteUtil.screenHeight - 31) << 10) {
				this.velocityY = -2000;
			}
			this.worldY += this.velocityY;
		} else if (this.type == 13 && this.visible) { // drifts left at half speed
			this.worldX -= (dt * scrollSpeed) >> 1;
			if (MathUtil.randomRange(0, 200) == 0 && this.child == null) {
				this.child = new Actor(12, this.worldX, this.worldY); // spawn a type 12 actor once
			}
		} else if (this.type == 10) { // bobbing
			int dist = this.worldX + this.worldY;
			this.offsetY = 24 * MathUtil.cos(dist >> 8);
		} else if (this.type == 12) { // leftward at twice the scroll step
			this.worldX -= dt * (scrollSpeed << 1);
		}
		if (this.type == 11) { // moves right fast
			this.worldX += dt * (scrollSpeed << 3);
		}
		if (this.text != null && this.age > 1500 && Stage.state != 1) {
			this.text = null;
			this.visible = false;
		}
	}

	public void draw() {
		if (this.visible || this.text != null) {
			if (this.child != null) {
				this.child.draw();
			}
			int sx = (this.worldX - Stage.cameraX) >> 10;
			int sy = (this.worldY - this.offsetY) >> 10;
			if (this.text == null) {
				// While there is no label, labelY follows a point 31 pixels above the sprite, so a
				// new label starts rising from there.
				this.labelY = ((sy - 31) << 10);
			} else {
				if (this.type == 7) {
					BitmapFont.selectFont(4);
				} else {
					BitmapFont.selectFont(3);
				}
				// The label rises 1024 * width / 240 units per draw, one pixel per frame at 240
				// pixels wide.
				this.labelY -= 1024 * ByteUtil.screenWidth / 240;
				if ((Math.abs(this.labelY >> 10) & 7) < 4) { // blink while rising
					BitmapFont.drawString(this.text, sx, this.labelY >> 10, 1);
				}
			}
			if (this.visible) {
				Stage.sprites[this.spriteIndex].drawFrame(sx, sy, this.frame, this.imageIndex);
			}
		}
	}

	public final void setText(String s) {
		this.text = s;
		// The label lasts 1500 ms from here, because update() clears it once age passes 1500
		// outside state 1.
		this.age = 0;
	}

	public final boolean overlapsRect(int[] r) {
		int[] bounds = getBounds();
		// this->{minX, minY, maxX, maxY} vs. r->{minX, minY, maxX, maxY}
		if (bounds[0] > r[2] || bounds[1] > r[3] || bounds[2] < r[0] || bounds[3] < r[1]) {
			return false;
		}
		return true;
	}

	public final boolean containsPoint(int x, int y) {
		int[] bounds = getBounds();
		if (bounds[0] > x || bounds[1] > y || bounds[2] < x || bounds[3] < y) {
			return false;
		}
		return true;
	}

	/**
	 * Returns pixel bounds {minX, minY, maxX, maxY}: the sprite box shifted by the integer part of
	 * the world position.
	 */
	public int[] getBounds() {
		int[] bounds = Stage.sprites[this.spriteIndex].getBounds(this.frame, this.imageIndex);
		int x = this.worldX >> 10;
		int y = this.worldY >> 10;
		bounds[1] += y;
		bounds[3] += y;
		bounds[0] += x;
		bounds[2] += x;
		return bounds;
	}
}
