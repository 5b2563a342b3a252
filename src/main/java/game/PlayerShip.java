package game;

/**
 * Player ship that flies freely, fires automatically and crashes on mixed terrain around it.
 */
final class PlayerShip extends Walker {
    private int shotTimer;
    private int crashTimer;
    /**
     * Static and shared by every ship. Each constructor replaces the array, which drops any shots
     * still in flight.
     */
    private static Actor[] shots;

    public final void release() {
        ByteUtil.clearArray(shots);
    }

    public PlayerShip(int type, int x, int y) {
        super(8, x, y);
        shots = new Actor[8];
    }

    public final void update(int delta) {
        super.update(delta);
        if (Stage.state == 2 && Stage.damage < Stage.sprites[2].frameCount[1] - 1) {
            this.fallSpeed = 0;
            this.falling = false;
        }
        if (!this.done) {
            int screenX = this.worldX - Stage.cameraX >> 10;
            // 31744 is 31 << 10, which keeps the ship at least 31 px below the top.
            if (GameCanvas.isKeyDown(1) && this.worldY > 31744) {
                this.worldY -= delta * 96;
            }
            if (GameCanvas.isKeyDown(4) && this.worldY < ByteUtil.screenHeight << 10) {
                this.worldY += delta * 96;
            }
            if (GameCanvas.isKeyDown(8) && screenX > Stage.tileSize) {
                this.worldX -= delta * 96;
            }
            if (GameCanvas.isKeyDown(2) && screenX < ByteUtil.screenWidth - Stage.tileSize) {
                this.worldX += delta * 96;
            }
            // The timer resets even when all 8 slots are full, so a blocked shot waits another 450
            // before the next try.
            if (this.shotTimer <= 0) {
                this.shotTimer = 450;
                int slot = 0;
                while (slot < 8 && shots[slot] != null) {
                    ++slot;
                }
                if (slot < 8) {
                    // height << 8 is a quarter of the height in fixed point. A height of 32 puts
                    // the shot 8 px above the ship's y.
                    PlayerShip.shots[slot] = new Actor(11, this.worldX, this.worldY - (this.height << 8));
                }
            }
        }
        this.clampToView();
        if (this.shotTimer > 0) {
            this.shotTimer -= delta;
        }
        for (int i = 0; i < 8; ++i) {
            if (shots[i] == null) continue;
            shots[i].update(delta);
            int[] bounds = shots[i].getBounds();
            if (shots[i].worldX > Stage.cameraX + (ByteUtil.screenWidth << 10)) {
                shots[i] = null;
                continue;
            }
            for (int j = 0; j < Stage.instance.actors.length; ++j) {
                Actor actor = Stage.instance.actors[j];
                if (!actor.visible) continue;
                if (actor.type == 10) {
                    // Indices 1 and 3 are the y edges. Type 10 actors are tested with the shot
                    // rectangle moved down by their offsetY in pixels.
                    bounds[1] += (actor.offsetY >> 10);
                    bounds[3] += (actor.offsetY >> 10);
                }
                boolean hit = actor.overlapsRect(bounds);
                if (actor.type == 10) { // the shot's own bounds again for the next actor
                    bounds[1] -= (actor.offsetY >> 10);
                    bounds[3] -= (actor.offsetY >> 10);
                }
                // Only types 9, 10 and 13 score. A shot is consumed by the first scoring actor it
                // hits, and column 3 of spawnTable gives both the points and the text shown.
                if (!hit || actor.type != 9 && actor.type != 10 && actor.type != 13) continue;
                actor.setText(String.valueOf(Stage.spawnTable[actor.type - 1][3]));
                Stage.score += Stage.spawnTable[actor.type - 1][3];
                actor.visible = false;
                PlayerShip.shots[i] = null;
                break;
            }
        }
        int column = (this.worldX >> 10) / Stage.tileSize;
        // Rows are 46 px tall and clamped to 0..6, with row 1 folded into row 0. Example: y = 100
        // px gives row 2.
        int row = (this.worldY >> 10) / 46;
        if (row > 6) {
            row = 6;
        }
        if (row < 0) {
            row = 0;
        }
        if (row == 1) {
            row = 0;
        }
        this.crashTimer -= delta;
        // A crash needs the three cells around the column to be not all 1, not all 2 and not all
        // 0. column - 1 and column + 1 are read, so the ship must stay off the first and last map
        // columns. crashTimer then blocks another crash for 1000.
        if (this.crashTimer < 0 && (Stage.instance.tileMap[row][column] != 1 || Stage.instance.tileMap[row][column - 1] != 1 || Stage.instance.tileMap[row][column + 1] != 1) && (Stage.instance.tileMap[row][column] != 2 || Stage.instance.tileMap[row][column - 1] != 2 || Stage.instance.tileMap[row][column + 1] != 2) && (Stage.instance.tileMap[row][column] != 0 || Stage.instance.tileMap[row][column - 1] != 0 || Stage.instance.tileMap[row][column + 1] != 0)) {
            GameCanvas.vibrate(500);
            this.hitState = 1;
            this.age = 0;
            this.addDamage(1);
            this.crashTimer = 1000;
        }
        if (this.hitState != 1) {
            for (int i = 0; i < Stage.instance.actors.length; ++i) {
                this.collideWith(Stage.instance.actors[i], i);
            }
        } else if (this.age > 1100) {
            this.hitState = 0;
            this.spriteIndex = 0;
        } else if ((Stage.tick & 0xFF) < 128) {
            this.spriteIndex = 1;
        } else {
            this.spriteIndex = 0;
        }
        // Ship frames are the runner frames shifted by 3.
        this.frame = this.hitState + 3;
        if (this.hitState == 1 && this.age > 550) {
            this.frame = 3;
        }
        this.imageIndex = Stage.sprites[this.spriteIndex].frameAt(this.frame, this.age);
    }

    public final void draw() {
        for (int i = 0; i < 8; ++i) {
            if (shots[i] == null) continue;
            shots[i].draw();
        }
        super.draw();
    }
}
