/*
 * Drives the player in the sky side-scroller: each update reads keys, runs the inherited Walker
 * physics, keeps the player in view, handles gaps in tile row 4 and ground walls, then collides
 * with every stage actor and picks the sprite and frame.
 */
package game;

final class PlayerRunner extends Walker {
	private boolean fallingThrough = false;

	public PlayerRunner(int type, int x, int y) {
		// The type argument is ignored; the spawn table entry for type 6 is always used.
		super(6, x, y);
		this.falling = true;
		this.airborne = false;
		this.standing = true;
	}

	public final void update(int dt) {
		// A jump starts only while vertical speed is zero, so it cannot repeat in mid-air.
		if (GameCanvas.isKeyDown(1) && this.fallSpeed == 0) {
			this.fallSpeed = -2000;
		}
		super.update(dt);
		clampToView();
		if (this.worldY > (ByteUtil.screenHeight + this.height) << 10) {
			this.fallingThrough = false; // fell off the screen; allow landing again
		}
		int col = ((this.worldX >> 10) / Stage.tileSize);
		if (this.standing) {
			// A row 4 cell other than 1 is a gap; at the floor line the player drops through
			// instead of snapping back.
			if (col < Stage.instance.columnCount && Stage.instance.tileMap[4][col] != 1) {
				if ((col >= Stage.instance.columnCount || Stage.instance.tileMap[4][col] != 1)
						&& this.worldY >= (ByteUtil.screenHeight - 31) << 10) {
					this.fallingThrough = true; // over a gap: fall through the floor line
				}
			} else if (this.worldY >= (ByteUtil.screenHeight - 31) << 10 && !this.fallingThrough) {
				this.worldY = (ByteUtil.screenHeight - 31) << 10;
				this.fallSpeed = 0;
			}
		}
		if (!this.done) {
			int speed = 96;
			if (this.fallSpeed != 0) {
				speed = 48; // slower while airborne
			}
			int sx = this.worldX - Stage.cameraX >> 10;
			int oldX = this.worldX;
			// Left moves at full speed, right at half: with dt 20 on the ground, left is 1920
			// units and right 960.
			if (GameCanvas.isKeyDown(8) && sx > Stage.tileSize) {
				this.worldX -= dt * speed;
			}
			if (GameCanvas.isKeyDown(2) && sx < ByteUtil.screenWidth - Stage.tileSize) {
				this.worldX += dt * (speed >> 1);
			}
			col = ((this.worldX >> 10) / Stage.tileSize);
			// Entering a ground column below the floor line undoes the move and pushes the player
			// left.
			if (col < Stage.instance.columnCount && Stage.instance.tileMap[4][col] == 1 && this.worldY > (ByteUtil.screenHeight - 31) << 10) {
				this.worldX = oldX;
				this.worldX -= dt << 5; // pushed back by the ground tile
			}
		}
		if (this.hitState != 1) { // not hurt
			if (this.fallSpeed != 0) {
				this.hitState = 2;
			} else {
				this.hitState = 0;
			}
			int i = 0;
			while (i < Stage.instance.actors.length) {
				collideWith(Stage.instance.actors[i], i);
				i++;
			}
		} else if (this.age > 1100) { // hurt timer expired
			this.hitState = 0;
			this.spriteIndex = 0;
		} else if ((Stage.tick & 255) < 128) {
			this.spriteIndex = 1; // blink
		} else {
			this.spriteIndex = 0;
		}
		this.frame = this.hitState;
		// After 550 ms the hurt frame gives way to the airborne or standing frame.
		if (this.hitState == 1 && this.age > 550) {
			if (this.fallSpeed != 0) {
				this.frame = 2;
			} else {
				this.frame = 0;
			}
		}
		this.imageIndex = Stage.sprites[this.spriteIndex].frameAt(this.frame, this.age);
	}
}
