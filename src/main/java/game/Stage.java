package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// The core gameplay screen: tile map, parallax background layers,
// actors, a star field and the in-game menus. States:
//   0 = mode menu
//   1 = side-scroller over a sky background
//   2 = side-scroller over a star field
//   3 = settings menu
//   4 = text page
//   5 = exit menu
//   6 = loading screen
//   7 = initialization (loads sprites and tables)
public final class Stage implements GameScreen {
	/**
	 * At 240 pixels wide this is 17. At 320 it is 22, because the integer division rounds down.
	 */
	public static final int tileSize = 17 * ByteUtil.screenWidth / 240; // tile size in pixels, scaled from a 240-pixel-wide layout
	public static SpriteSheet[] sprites; // all loaded sprite sheets
	private String[] spriteNames; // resource names for each sprite
	private int[] spriteFlags; // flags parallel to spriteNames (frame-load variant)
	public int[][] tileMap; // tile grid: [row][col]
	private int baseY; // pixel Y that the tile rows are laid out up from
	public static int cameraX; // camera X position in 10.10 fixed point
	private static int[][] layers; // parallax background layer definitions
	public static int[][] spawnTable; // actor type -> {sprite, frame, scroll flag, ...}
	private Actor player;
	public Actor[] actors;
	public static int checkpointX; // restart X at the last checkpoint (-1 = none)
	private int rowCount; // number of tile rows in current map
	public int columnCount; // number of tile columns in current map
	private int returnState; // state to return to after menu close
	public static int state;     // current stage state, see above
	public static int tick; // global tick counter for timing all effects
	static Stage instance; // current stage, read by actors that need the map
	private static final int hudLeftX = 10 * ByteUtil.screenWidth / 240;         // HUD left label x
	private static final int hudRowY = 20 * ByteUtil.screenHeight / 320;         // y of the left label and score
	private static final int hudRightX = 230 * ByteUtil.screenWidth / 240;       // HUD right anchor x (icon, right label)
	private static final int hudRightY = 20 * ByteUtil.screenHeight / 320;       // y of the icon and right label
	public static int damage; // hits taken, shown as the frame of the HUD icon
	public static int score; // current score
	private static int startDelay; // countdown before the level starts moving
	private boolean secondModeUnlocked; // whether the mode menu offers the second mode
	private int[] sectionOrder; // slot of each map section after shuffling (slots 4 and 5 are left out)

	// Starts with the loading screen.
	public final void start() {
		// State 6 lets render() draw the loading text first. render() then moves to state 7, where
		// the next update() does the slow loading.
		setState(6);
	}

	// Sets up menu items and level data for the new state.
	private void setState(int newState) {
		state = newState;
		switch (newState) {
		case 0:
			GameState.menuSelection = 0;
			GameState.needsRedraw = true;
			// Mode menu: the second mode only when unlocked
			if (secondModeUnlocked) {
				GameState.menuItems = new int[] { 7, 8, 2 }; // mode 1, mode 2, quit
				return;
			} else {
				GameState.menuItems = new int[] { 7, 2 }; // mode 1, quit
				return;
			}
		case 1: // Sky side-scroller
			shuffleSections();
			// Holds the level state just set, so leaving the settings menu returns to this level
			// without reshuffling it.
			returnState = state;
			return;
		case 2: // Star field side-scroller
			shuffleSections();
			returnState = state;
			return;
		case 3:  // Settings menu
			GameState.needsRedraw = true;
			GameState.menuSelection = 0;
			GameState.menuItems = new int[] { 6,
					GameState.soundEnabled ? 68 : 67,
					GameState.vibrationEnabled ? 84 : 83, 21, 13 }; // back, sound, vibration, text page, exit menu
			return;
		case 4: // Text page
			GameState.needsRedraw = true;
			GameState.menuItems = null;
			GameState.startMessage(StringTable.getString(26), ByteUtil.centerY - (ByteUtil.centerY >> 1), ByteUtil.centerY);
			return;
		case 5: {
			GameState.needsRedraw = true;
			GameState.menuSelection = 0;
			GameState.menuItems = new int[] { 85, 47 }; // quit, back to settings
			return;
		}
        default:
            break;
	}

}

	// Shuffles the map section order, reloads the level and, in state 2,
	// creates the star field.
	private void shuffleSections() {
		int i;
		this.sectionOrder = new int[6];
		for (i = 0; i < this.sectionOrder.length; i++) {
			this.sectionOrder[i] = i; // identity permutation
		}
		// Only swaps are done, so sectionOrder stays a permutation of 0..5 and loadMap() reads
		// each section exactly once.
		for (i = 0; i < this.sectionOrder.length; i++) {
			int swap = MathUtil.randomRange(0, 6);
			int tmp = this.sectionOrder[swap];
			this.sectionOrder[swap] = this.sectionOrder[i];
			this.sectionOrder[i] = tmp; // swap element i with random element
		}
		// Must follow the shuffle, because loadMap() places sections by sectionOrder.
		reset();
		if (state == 2) {
			// The update and render paths of state 2 index all 256 particles, so every slot is
			// filled here.
			Particle.particles = new Particle[256];
			i = 256;
			while (true) {
				i--;
				if (i < 0) {
					return;
				}
				Particle.particles[i] = new Particle();
			}
		}
	}

	// Advances one frame. Returns the next screen id; 5 keeps this one.
	public final int update(int dt) {
		int target = 0; // nonzero leaves this screen
		boolean complete = false; // goal reached
		if (state == 6) { // loading: resources must come up first
			return 5;
		}
		if (state == 7) {
			// drawLayer() advances entry 3 of each row as it scrolls. Rebuilding the table here
			// restarts the parallax.
			layers = new int[][] { { 14, 160 * ByteUtil.screenWidth / 240, 93, 0, 3, 4, 5 }, { 12, 100 * ByteUtil.screenWidth / 240, 31, 0, 3, 6, 7 },
            { 10, 160 * ByteUtil.screenWidth / 240, 31, 0, 3, 4, 5 }, { 8, 140 * ByteUtil.screenWidth / 240, 31, 0, 3, 1, 2 }, { 3, 150 * ByteUtil.screenWidth / 240, 0, 0, 4, 1, 1 },
            { 2, 170 * ByteUtil.screenWidth / 240, 0, 0, 5, 0, 2 } }; // {speed divisor, step, height above bottom, x, sprite, frame, ...}
			spawnTable = new int[][] { { 6, 0, 1, 100 }, { 6, 1, 1, 200 }, { 2, 2, 0, 100 },
                    { 2, 3, 0, 200 }, { 3, 3, 0, 0 }, { 0, 0, 0, 0 }, { 3, 0, 0, 0 }, { 0, 3, 0, 0 }, { 9, 0, 0, 200 }, { 10, 0, 1, 300 }, { 0, 5, 0, 0 }, { 9, 2, 0, 0 }, { 12, 0, 0, 300 } }; // {sprite, frame, scrolls left (1), ...}
			this.spriteNames = new String[] { "MIN0", "MIN0", "MIN7", "MIN1", "MIN5", "MIN5", "MIN4", "MIN3", "MIN3", "MIN2", "MIN2", "MIN6", "MIN2" }; // sprite resource names
			this.spriteFlags = new int[] { 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 2 }; // per-sprite load flags
			sprites = new SpriteSheet[13];
			for (int idx = 0; idx < 13; idx++) {
				sprites[idx] = GfxUtil.loadSpriteVariant(this.spriteNames[idx], this.spriteFlags[idx]);
			}
			if (GameState.menuSprite == null) {
				GameState.menuSprite = GfxUtil.loadSpriteVariant("IGMN", 0);
			}
			BitmapFont.loadFont(3);
			BitmapFont.loadFont(4);
			BitmapFont.selectFont(3);
			checkpointX = -1;
			score = 0;
			startDelay = 2000;
			GameState.progressFlags |= 4;
			// With a low byte of 1, the unlock comes from bit 256 of minigameMode. Otherwise it
			// comes from progressFlags bit 8, which completing a level sets.
			if ((GameState.minigameMode & 255) == 1) {
				this.secondModeUnlocked = (GameState.minigameMode & 256) == 0;
			} else {
				this.secondModeUnlocked = (GameState.progressFlags & 8) != 0;
			}
			setState(0);
			SoundManager.queueTrack(2, true);
			// State is 0 here, so reset() loads no map and player and actors stay unset until a
			// mode is picked.
			shuffleSections();
			Stage.instance = this;
			return 5;
		}
		tick += dt;
		if (state == 4) {
			if (GameState.updateMessage()) { // message finished animating
				setState(3);
			}
		} else if (state == 0 || state == 3 || state == 5) {
			if (GameCanvas.consumeKey(128)) { // back key
				if (state == 3) {
					// Assigned directly instead of through setState() so the running level is not
					// shuffled and reloaded.
					state = returnState; // leave settings
				} else if (state == 5) {
					setState(3);
				} else {
					target = 1;
				}
			}
			if (GameCanvas.consumeKey(1) && GameState.menuSelection > 0) { // up
				GameState.menuSelection--;
			}
			if (GameCanvas.consumeKey(4) && GameState.menuSelection < GameState.menuItems.length - 1) { // down
				GameState.menuSelection++;
			}
			if (GameCanvas.consumeKey(48)) { // select
				int cmd = GameState.menuItems[GameState.menuSelection];
				if (cmd == 7) {
					setState(1);
				} else if (cmd == 8) {
					setState(2);
				} else if (cmd == 6) {
					state = returnState;
				} else if (cmd == 68) {
					GameState.soundEnabled = false;
					// Swaps the entry in place, so the menu shows the new toggle label without
					// being rebuilt.
					GameState.menuItems[GameState.menuSelection] = 67;
					SoundManager.pauseAll(); // sound off: stop the music
				} else if (cmd == 67) {
					GameState.soundEnabled = true;
					GameState.menuItems[GameState.menuSelection] = 68;
					SoundManager.queueTrack(2, true);
				} else if (cmd == 84) {
					GameState.vibrationEnabled = false;
					GameState.menuItems[GameState.menuSelection] = 83;
				} else if (cmd == 83) {
					GameState.vibrationEnabled = true;
					GameState.menuItems[GameState.menuSelection] = 84;
					GameCanvas.vibrate(500);
				} else if (cmd == 21) {
					setState(4);
				} else if (cmd == 2) {
					target = 1;
				} else if (cmd == 13) {
					setState(5);
				} else if (cmd == 85) {
					target = 1;
				} else if (cmd == 47) {
					setState(3);
				}
				GameState.persist();
			}
		} else {
			if (GameCanvas.consumeKey(128)) { // back key opens the settings menu
				setState(3);
			}
			// Shift binds after the product: the goal is the right edge of the map in 10.10 units.
			if (player.worldX > columnCount * tileSize << 10) {
				target = 1;
				complete = true;
				GameState.progressFlags |= 8;
			}
			if (startDelay <= 0) {
				// The camera moves 32 units per ms. A 40 ms frame is 1280 units, about 1.25
				// pixels.
				cameraX += (dt << 5);
				// Clamps at (map width - screen width) << 10. The cast fails unless the player is
				// a Walker.
				if (cameraX > this.columnCount * tileSize - ByteUtil.screenWidth << 10) { // camera stops at the map end; the player walks on
					((Walker) this.player).done = true;
					this.player.worldX += dt << 5;
					cameraX = this.columnCount * tileSize - ByteUtil.screenWidth << 10;
				}
				if (state == 2) {
					int i = 256;
					while (true) {
						i--;
						if (i < 0) {
							break;
						}
						Particle particle = Particle.particles[i];
						particle.x -= particle.speed;
						if (particle.x < 0) {
							particle.x = ByteUtil.screenWidth << 10;
						}
					}
				}
				// Length rounded down to a multiple of 8. With 19 actors, 16 are updated in the
				// unrolled loop and 3 in the tail loop.
				int loopCount = this.actors.length - (this.actors.length & 7);
				for (int i = 0; i < loopCount; i += 8) {
					this.actors[i].update(dt);
					this.actors[i + 1].update(dt);
					this.actors[i + 2].update(dt);
					this.actors[i + 3].update(dt);
					this.actors[i + 4].update(dt);
					this.actors[i + 5].update(dt);
					this.actors[i + 6].update(dt);
					this.actors[i + 7].update(dt);
				}
				for (int i = loopCount; i < this.actors.length; i++) {
					this.actors[i].update(dt);
				}
				this.player.update(dt);
			}
			// Keeps counting below zero. Only the sign is tested, here and in drawHud().
			startDelay -= dt;
		}
		// Returns 2 when the low byte of minigameMode is 0. Otherwise it returns 3, with
		// minigameMode set to 3 or 4 for a completed level in state 1 or 2, or 0 when not
		// completed.
		if (target != 0) {
			GameState.persist();
			if ((GameState.minigameMode & 255) == 0) {
				GameState.minigameMode = 0;
				return 2;
			}
			GameState.worldEntry = 3;
			if (!complete) {
				GameState.minigameMode = 0;
			} else if (state == 1) {
				GameState.minigameMode = 3;
			} else {
				GameState.minigameMode = 4;
			}
			return 3;
		}
		return 5;
	}

	//current state drawing
	public final void render(Graphics g) {
		if (state == 6) {
			GameState.needsRedraw = true;
			GameState.drawMenu(g, ByteUtil.screenWidth - ByteUtil.quarterWidth, ByteUtil.eighthHeight);
			BitmapFont.selectFont(1);
			BitmapFont.drawString(StringTable.getString(58), ByteUtil.centerX, ByteUtil.centerY, 5);
			setState(7); // advance to next init state
			return;
		}
		if (state == 0 || state == 3) {
			GameState.drawMenu(g, ByteUtil.centerX, GameState.menuItems.length * BitmapFont.lineHeights[1]);
			Cursor.drawCursors(g, 5, 4);
			return;
		}
		if (state == 5) { // exit menu
			GameState.drawMenu(g, ByteUtil.centerX, BitmapFont.lineHeights[1] << 2);
			BitmapFont.drawStringById(1, ByteUtil.centerX, ByteUtil.centerY - (BitmapFont.lineHeights[1] << 1), 1);
			Cursor.drawCursors(g, 5, 4);
			return;
		}
		if (state == 4) { // message
			GameState.drawMenu(g, ByteUtil.screenWidth - ByteUtil.quarterWidth, ByteUtil.centerY);
			GameState.drawMessage(g, 4);
			return;
		}
		if (state == 1) {
			GfxUtil.resetClip();
			g.setColor(0x80FF);
			g.fillRect(0, 0, ByteUtil.screenWidth, ByteUtil.centerY);
			GfxUtil.drawGradient(true, 0, ByteUtil.centerY, ByteUtil.screenWidth, ByteUtil.screenHeight, 0x80FF, 0x80FFFF);
			// Layers 0-3 are drawn behind the tiles, and 4-5 over the player.
			for (int layer = 0; layer < 4; layer++) { // back layers, parallax
				drawLayer(layer);
			}
			drawTiles();
			drawActors();
			this.player.draw();
			for (int layer = 4; layer < 6; layer++) { // foreground layers
				drawLayer(layer);
			}
			drawHud(g);
			return;
		}
		if (state == 2) {
			GfxUtil.clearScreen(0);
			int idx = 256;
			while (true) {
				idx--;
				if (idx < 0) {
					break;
				}
				Particle p = Particle.particles[idx];
				GfxUtil.resetClip();
				GameCanvas.g.setColor(p.color);
				GameCanvas.g.fillRect(p.x >> 10, p.y >> 10, 1, 1);
			}
			drawActors();
			this.player.draw();
			// In state 2 the tiles are drawn over the actors and the player.
			drawTiles();
			drawHud(g);
		}
	}

	private void drawActors() { // draw all actors with 8x loop unrolling
		int loopCount = this.actors.length - (this.actors.length & 7);
		for (int i = 0; i < loopCount; i += 8) {
			this.actors[i].draw();
			this.actors[i + 1].draw();
			this.actors[i + 2].draw();
			this.actors[i + 3].draw();
			this.actors[i + 4].draw();
			this.actors[i + 5].draw();
			this.actors[i + 6].draw();
			this.actors[i + 7].draw();
		}
		for (int i = loopCount; i < this.actors.length; i++) {
			this.actors[i].draw();
		}
	}

	private void drawTiles() { // draws only the columns in view
		// A margin of an eighth of the screen on each side. startCol can be negative, and the
		// bounds test below skips such columns.
		int startCol = ((cameraX >> 10) - ByteUtil.eighthWidth) / tileSize;
		int endCol = ((cameraX >> 10) + ByteUtil.screenWidth + ByteUtil.eighthWidth) / tileSize + 1;
		for (int col = startCol; col <= endCol; col++) {
			if (col >= 0 && col <= this.columnCount - 1) {
				for (int row = 0; row < this.tileMap.length; row++) {
					if (this.tileMap[row][col] != 0) { // non-empty tile
						int frameIdx = 0;
						int spriteIdx;
						if (this.tileMap[row][col] == 1) { // ground tile (type 1)
							spriteIdx = 7;
						} else if (this.tileMap[row][col] == 2) {
							spriteIdx = 8; // type 2
						} else {
							spriteIdx = 11; // types above 2
							frameIdx = (this.tileMap[row][col] - 2) - 1; // frame = value-3
						}
						if (spriteIdx == 11) {
							// Tiles above 2 use 46-pixel rows measured from the screen bottom. The
							// others use 31-pixel rows measured from baseY.
							sprites[spriteIdx].drawFrame((col * tileSize) - (cameraX >> 10), ByteUtil.screenHeight - ((this.rowCount - row) * 46), frameIdx, 0);
						} else {
							sprites[spriteIdx].drawFrame((col * tileSize) - (cameraX >> 10), this.baseY - ((this.rowCount - row) * 31), frameIdx, 0);
						}
					}
				}
			}
		}
	}

	public final void release() { // frees all arrays, drops the instance and stops the music
		ByteUtil.clearArray(sprites);
		ByteUtil.clearArray(spriteNames);
		ByteUtil.clearArray(tileMap);
		ByteUtil.clearArray(layers);
		ByteUtil.clearArray(spawnTable);
		sprites = null;
		spriteNames = null;
		spriteFlags = null;
		tileMap = null;
		layers = null;
		spawnTable = null;
		if (this.player != null) {
			this.player.release();
		}
		ByteUtil.clearArray(this.actors);
		this.player = null;
		this.actors = null;
		this.sectionOrder = null;
		ByteUtil.clearArray(Particle.particles);
		Particle.particles = null;
		instance = null;
		SoundManager.pauseAll();
		GameState.menuItems = null;
		System.gc();
	}

	public final void reset() { // reload the map, reset camera, score and timer, re-place player and actors
		if (state == 1) {
			loadMap(0);
		} else if (state == 2) {
			loadMap(1);
		}
		cameraX = 0;
		damage = 0;
		score = 0;
		startDelay = 2000;
		if (checkpointX >= 0) {
			if (state == 2) {
				// tileSize << 11 is two tiles in 10.10. The player restarts two tiles before the
				// checkpoint and the camera two tiles further back.
				this.player.worldX = checkpointX - (tileSize << 11);
				cameraX = this.player.worldX - (tileSize << 11);
			} else {
				this.player.worldX = checkpointX;
				cameraX = this.player.worldX;
			}
			for (int i = 0; i < this.actors.length; i++) {
				this.actors[i].age = 0;
				this.actors[i].text = null;
				this.actors[i].visible = true;
			}
		}
	}

	// /MAPM starts with a table of 4-byte offsets, one per map. Each map
	// holds its size, the tile grid in six sections of columns, and the
	// spawn entries.
	private void loadMap(int mapIdx) { // read the map size, then the tile grid, then spawn points
		try {
			InputStream in = GameCanvas.getResourceStream("/MAPM");
			DataInputStream dis;
			(dis = new DataInputStream(in)).skipBytes(mapIdx * 4); // skip to this map's offset entry
			dis.skipBytes(dis.readInt()); // jump to the map data
			this.columnCount = dis.readUnsignedShort();
			this.rowCount = dis.readUnsignedShort();
			if (state == 1) {
				this.baseY = ByteUtil.screenHeight; // rows laid out from the bottom
			} else if (state == 2) {
				this.baseY = ByteUtil.centerY + ((this.rowCount >> 1) * 31);
			}
			this.tileMap = new int[this.rowCount][this.columnCount];
			// Leftover columns (columnCount mod 6) are never read. Each section is stored column
			// by column, with all rows of a column together.
			int colsPerSection = this.columnCount / 6;
			int section = 0;
			while (section < this.sectionOrder.length) {
				int slot = this.sectionOrder[section];
				// Sections landing in slots 4 and 5 are still skipped byte for byte, so the stream
				// stays aligned for the spawn entries.
				if (slot < 4) { // only sections shuffled into the first four slots are used
					int firstCol = slot * colsPerSection;
					int col = 0;
					while (col < colsPerSection) {
						int row = 0;
						while (row < this.rowCount) {
							this.tileMap[row][col + firstCol] = dis.readUnsignedByte();
							row++;
						}
						col++;
					}
				} else {
					dis.skipBytes(this.rowCount * colsPerSection);
				}
				section++;
			}
			int actorCount = 0;
			int spawnCount = dis.readUnsignedByte();
			Actor[][] buckets = new Actor[6][36];
			int[] bucketCounts = new int[6];
			while (spawnCount > 0) {
				spawnCount--;
				int actorType = dis.readUnsignedByte();
				int rawCol = dis.readUnsignedShort();
				int rawRow = dis.readUnsignedByte();
				// rawCol must lie inside the six sections, or sectionOrder is indexed past its
				// end.
				int rawSection = rawCol / colsPerSection;
				int spawnSlot = this.sectionOrder[rawSection];
				if (spawnSlot < 4) { // only spawn in used sections
					// Moves the column from its stored section to its slot. With 16 columns per
					// section, rawCol 40 is in section 2, and if that section sits in slot 0 it
					// becomes column 8.
					int adjCol = rawCol + ((spawnSlot - rawSection) * colsPerSection);
					int spawnX = (adjCol + 1) * tileSize << 10;
					int rowOffset = 31 * (this.rowCount - (rawRow + 1));
					int spawnY;
					if (actorType == 7 && state == 2) { // measured from the screen bottom
						spawnY = (ByteUtil.screenHeight - rowOffset) << 10;
					} else {
						spawnY = (this.baseY - rowOffset) << 10;
					}

					if (spawnSlot == 0 && actorType == 7) { // player
						if (state == 1) { // Walker-based player
							this.player = new PlayerRunner(6, spawnX, spawnY);
						} else if (state == 2) {
							// The ship starts centred vertically, whatever its stored row.
							this.player = new PlayerShip(8, spawnX, ByteUtil.centerY << 10);
						}
					} else {
						if (actorType == 11) {
							actorType = 13; // type 11 is placed as type 13
						}
						// Each slot holds at most 36 actors.
						buckets[spawnSlot][bucketCounts[spawnSlot]] = new Actor(actorType, spawnX, spawnY);
						bucketCounts[spawnSlot]++;
						actorCount++;
					}
				}
			}
			dis.close();
			// Actors are copied slot by slot, so the array runs left to right across the map.
			this.actors = new Actor[actorCount]; // actor array sized to actual placed count
			int bucketPos = 0;
			int bucket = 0;
			int j = 0;
			while (j < actorCount) {
				// Ends because actorCount counts only actors placed in buckets.
				while (bucketCounts[bucket] == 0) { // a slot without actors
					bucket++;
				}
				this.actors[j] = buckets[bucket][bucketPos];
				bucketPos++;
				if (bucketPos >= bucketCounts[bucket]) {
					bucket++;
					bucketPos = 0;
				}
				j++;
			}
			// From here columnCount covers only the four used slots, which the goal test and
			// camera clamp rely on.
			this.columnCount = colsPerSection << 2;
		} catch (IOException e) {
		}
	}

	private static void drawLayer(int idx) {
		int[] layer = layers[idx];
		int divisor = layer[0];
		// Parallax: a larger divisor makes the layer scroll slower
		int parallaxOffset = cameraX / divisor >> 8;
		int firstX = layer[3] - parallaxOffset;
		for (int i = 0; i < ByteUtil.screenWidth + ByteUtil.centerX; i += layer[1]) {
			sprites[layer[4]].drawFrame(firstX + i, ByteUtil.screenHeight - layer[2], layer[5], 0);
		}
		// Once the first copy is a full step off the left edge, the start moves forward one step
		// so the copies keep covering the screen.
		if (firstX < -layer[1]) {
			layer[3] += layer[1];
		}
	}

	// HUD: left/right labels, icon, score, and flashing start text.
	private static void drawHud(Graphics g) {
		// The icon frame follows damage.
		sprites[2].drawFrame(hudRightX, hudRightY, 1, damage);
		int[] iconBounds = sprites[2].getBounds(1, 0);
		BitmapFont.selectFont(4);
		BitmapFont.drawString(StringTable.getString(65), hudLeftX, hudRowY, 4);
		BitmapFont.drawString(StringTable.getString(11), (hudRightX - (iconBounds[2] - iconBounds[0])) - (tileSize >> 1), hudRightY, 6);
		BitmapFont.selectFont(3);
		BitmapFont.drawString(String.valueOf(score), ByteUtil.quarterWidth + 3, hudRowY, 4);
		// Visible for 128 ms, then hidden for 128 ms, while the countdown runs.
		if (startDelay > 0 && (startDelay & 255) < 128) { // blink while the start countdown runs
			BitmapFont.setLetterSpacing(2);
			BitmapFont.selectFont(4);
			BitmapFont.drawString(StringTable.getString(19), ByteUtil.centerX, ByteUtil.centerY, 5);
			BitmapFont.setLetterSpacing(0);
		}
		Cursor.drawCursors(g, -1, 7);
	}

	// Restarts the music if sound is on.
	public final void resume() {
		GameState.needsRedraw = true;
		if (GameState.soundEnabled) {
			SoundManager.queueTrack(2, true);
		}
	}

	public final void pause() {
		SoundManager.pauseTrack(2);
	}
}
