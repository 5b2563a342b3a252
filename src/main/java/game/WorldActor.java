package game;

public final class WorldActor extends Sprite {

    // ── State ────────────────────────────────────────────────────────────

    public int[]   animations;

    public static WorldActor cheese;
    public static WorldActor bloo;
    public static WorldActor coco;

    /** Ticks accumulated while flags 0x10 and 0x20 are both set. */
    private static int    pendingDelta = 0;

    /** Accumulator pairs [current, rate]. */
    public static int[][] meters;

    // ── Instance fields ───────────────────────────────────────────────────

    public int[]   weights   = null;
    private int    totalWidth;
    private int  speed      = 65;
    public int  target = -1;
    public int  lowIndex;
    public int  highIndex;
    private int  segmentLength;
    private int  segmentProgress;
    private int  pendingCounter;
    private int  pendingRegion  = -1;
    public String message       = null;
    private boolean fullMessage = false;
    private int offset     = 0;
    private int baseY;
    private int side       = 1;

    // ── Construction ──────────────────────────────────────────────────────

    WorldActor() {
        this.frameTime        = 0;
        this.animations     = new int[2];
        this.animations[0]  = 0;
        this.animations[1]  = 3;
        this.weights = null;
        this.totalWidth = 0;
        this.speed      = 65;
        this.target     = -1;
        if (meters == null) {
            meters = new int[3][2];
        }
    }

    public static void release() {
        ByteUtil.clearArray(meters);
        meters   = null;
        cheese   = null;
        bloo = null;
        coco  = null;
    }

    public final boolean isOnScreen(int direction) {
        return true;
    }

    public static WorldActor getHandle(int id) {
        if (id == -1) return cheese;
        if (id == -2) return bloo;
        if (id == -3) return coco;
        return null;
    }

    // ── Frame update ─────────────────────────────────────────────────────

    public final void update(int ticks) {
        WorldActor self = this;

        if (self == cheese) {
            if ((WorldScreen.scriptFlags & 0x2)  != 0) accumulate(ticks, 0);
            if ((WorldScreen.scriptFlags & 0x4)  != 0) accumulate(ticks, 1);
            if ((WorldScreen.scriptFlags & 0x8)  != 0) accumulate(ticks, 2);

            if ((WorldScreen.scriptFlags & 0x100) != 0 && (WorldScreen.scriptFlags & 0x1000) == 0) {
                if ((WorldScreen.scriptFlags & 0x20) == 0 && Entity.rangeStart != Entity.rangeEnd) {
                    if (GameCanvas.consumeKey(0x2) && Entity.selected < Entity.entityCount - 1) {
                        Entity.selected++;
                        self.clampIndex();
                    }
                    if (GameCanvas.consumeKey(0x8) && Entity.selected > 0) {
                        Entity.selected--;
                        self.clampIndex();
                    }
                }

                if (GameCanvas.consumeKey(0x10)) WorldScreen.scriptFlags |= 0x20;

                if ((WorldScreen.scriptFlags & 0x200) != 0) {
                    WorldScreen.scriptFlags |= 0x10;
                } else {
                    int bgMidX   = WorldScreen.waypoints[Entity.entities[Entity.selected].walkStop] >> 16;
                    int playerX  = cheese.posX >> 10;
                    int dist = MathUtil.distance(bgMidX, 0, playerX, 0);
                    if (dist <= 0) WorldScreen.scriptFlags |= 0x10;
                    else           WorldScreen.scriptFlags &= ~0x10;
                }
            }

            // Once flags 0x10 and 0x20 are held longer than the first frame
            // duration of image 8, they are replaced by flag 0x40
            if ((WorldScreen.scriptFlags & 0x10) != 0 && (WorldScreen.scriptFlags & 0x20) != 0) {
                pendingDelta += ticks;
            } else {
                pendingDelta = 0;
            }
            if (images[8] != null
                    && pendingDelta > images[8].animationLength[0]) {
                WorldScreen.scriptFlags &= ~0x10;
                WorldScreen.scriptFlags &= ~0x20;
                WorldScreen.scriptFlags |= 0x40;
                pendingDelta = 0;
            }

            if (self.animation == 0 && (WorldScreen.scriptFlags & 0x40) == 0) {
                WorldScreen.scriptFlags |= 0x800;
            } else {
                WorldScreen.scriptFlags &= ~0x800;
            }

        } else if (self == bloo) {
            if (WorldScreen.isIdle()
                    && cheese.lowIndex == cheese.highIndex
                    && self          .lowIndex == self          .highIndex
                    && cheese.lowIndex  == self          .lowIndex) {
                int dir    = Entity.entities[Entity.rangeStart].walkStop;
                int cur    = Entity.entities[Entity.rangeEnd].walkStop;
                if (cheese.lowIndex < ((dir + cur) >> 1)) {
                    self.target = self.lowIndex + 1;
                } else {
                    self.target = self.lowIndex - 1;
                }
            }
        }

        if (this.message != null && GameCanvas.consumeKey(261904)) {
            BitmapFont.selectFont(2);
            if (BitmapFont.nextPage()) this.message = null;
        }

        if (pendingRegion != -1) {
            pendingCounter++;
            if (pendingCounter > 1) {
                animation     = pendingRegion;
                pendingRegion = -1;
                pendingCounter = 0;
            }
        }

        // Movement
        if (self.target != -1) {
            int delta = 0;
            if (self.segmentLength != 0) {
                if (self.target <= self.lowIndex) {
                    delta  = -self.speed * ticks;
                    self.flipMode = 3;
                } else if (self.target >= self.highIndex) {
                    delta  =  self.speed * ticks;
                    self.flipMode = 1;
                }
            }

            self.animation     = self.animations[1];
            self.pendingRegion = -1;

            do {
                if (self.segmentLength == 0) {
                    // Entering new segment
                    if (self.target > self.highIndex
                            && WorldScreen.waypoints[self.highIndex + 1] != 0) {
                        self.highIndex++;
                        self.segmentLength  = WorldScreen.distance(self.lowIndex, self.highIndex) << 10;
                        self.segmentProgress = 0;
                    } else if (self.target < self.lowIndex
                            && self.lowIndex > 0
                            && WorldScreen.waypoints[self.lowIndex - 1] != 0) {
                        self.lowIndex--;
                        self.segmentLength  = WorldScreen.distance(self.lowIndex, self.highIndex) << 10;
                        self.segmentProgress = self.segmentLength;
                    } else {
                        delta = 0;
                    }
                    if (self.target == self.lowIndex && self.target == self.highIndex) {
                        self.target     = -1;
                        self.pendingRegion = self.animations[0];
                    }
                } else if (self.segmentProgress + delta > 0
                        && self.segmentProgress + delta < self.segmentLength) {
                    // Move within segment
                    self.segmentProgress += delta;
                    WorldActor s = self;
                    if (s.segmentLength > 0) {
                        int dx = (WorldScreen.waypoints[s.highIndex] >> 16)
                                - (WorldScreen.waypoints[s.lowIndex]  >> 16);
                        int dy = (WorldScreen.waypoints[s.highIndex] & 0xFFFF)
                                - (WorldScreen.waypoints[s.lowIndex]  & 0xFFFF);
                        s.posX = (dx * s.segmentProgress / s.segmentLength) << 10;
                        s.posY =  dy * s.segmentProgress / s.segmentLength;
                    } else {
                        s.posY = 0; s.posX = 0;
                    }
                    s.posX += (WorldScreen.waypoints[s.lowIndex] >> 16) << 10;
                    s.posY += (WorldScreen.waypoints[s.lowIndex] & 0xFFFF);
                    delta = 0;
                } else if (delta > 0) {
                    delta -= self.segmentLength - self.segmentProgress;
                    self.moveTo(self.highIndex);
                } else if (delta < 0) {
                    delta += self.segmentProgress;
                    self.moveTo(self.lowIndex);
                }
            } while (delta != 0);
        }

        self.frameTime += ticks;

        if (self.visible && images[self.imageIndex] != null) {
            self.frame = images[self.imageIndex].frameAt(self.animation, self.frameTime);
        }
    }

    // ── Slot configuration ────────────────────────────────────────────────

    public final void placeEntity(int type, int idx, int timing) {
        int slot = Entity.indexOfType(type);
        if (idx == 0) {
            Entity.entities[slot].posX        = WorldScreen.maxCameraX + (ByteUtil.screenWidth << 10);
            Entity.entities[slot].posY        = 0;
            Entity.entities[slot].visible     = false;
            Entity.entities[slot].walkStop     = 0;
            Entity.entities[slot].markerStop     = 0;
        } else {
            Entity.entities[slot].posX        = this.posX >> 10;
            Entity.entities[slot].posY        = this.posY;
            Entity.entities[slot].imageIndex  = this.imageIndex;
            Entity.entities[slot].animation        = 1;
            Entity.entities[slot].visible     = true;
            Entity.entities[slot].flipMode    = this.flipMode;
            Entity.entities[slot].walkStop     = idx    - 1;
            Entity.entities[slot].markerStop     = timing - 1;
        }
        Entity.sortByPriority();
    }

    private void clampIndex() {
        if (Entity.selected > Entity.rangeEnd) Entity.selected = Entity.rangeEnd;
        if (Entity.selected < Entity.rangeStart)  Entity.selected = Entity.rangeStart;
        if ((WorldScreen.scriptFlags & 0x1) != 0) {
            this.target = Entity.entities[Entity.selected].walkStop;
        }
    }

    // ── Queries ───────────────────────────────────────────────────────────

    public final boolean isFinished() {
        return this.frameTime > images[this.imageIndex].animationLength[this.animation];
    }

    /**
     * Draws image {@code imgIdx} at the cell of the active entity; it blinks
     * while the pending counter is zero.
     */
    public static void drawFrame(int imgIdx, int camX, int camY) {
        if (images[imgIdx] == null) return;
        int idx = Entity.entities[Entity.selected].markerStop;
        int x   = WorldScreen.waypoints[idx] >> 16;
        int y   = WorldScreen.waypoints[idx] & 0xFFFF;
        if ((GameCanvas.uptime & 0x1FF) < 256 || pendingDelta > 0) {
            int frame = images[imgIdx].frameAt(0, pendingDelta);
            images[imgIdx].drawFrameWithFlags(x - camX, y - camY, 0, frame, 0);
        }
    }

    public final boolean tryArrive(int targetIdx) {
        targetIdx--;
        if (this.lowIndex == targetIdx && this.highIndex == targetIdx) {
            this.target = -1;
            return true;
        }
        return false;
    }

    // ── Layer management ──────────────────────────────────────────────────

    public final void moveToLayer(int accumIdx) {
        Sprite self = this;
        if (self.layer >= 0) {
            int ln = self.layer;
            int pos = 0;
            while (pos < layerCounts[ln] && grid[ln][pos] != self) pos++;
            if (pos < layerCounts[ln]) {
                while (pos < layerCounts[ln] - 1) {
                    grid[ln][pos] = grid[ln][pos + 1]; pos++;
                }
                grid[ln][layerCounts[ln] - 1] = null;
                layerCounts[ln]--;
                self.layer     = -1;
            }
        }
        Sprite.addToLayer(this, accumIdx);
    }

    // ── Accumulator helpers ───────────────────────────────────────────────

    /**
     * Advances one accumulator channel at the given rate.
     * Caps at 8 000 000.
     */
    private static void accumulate(int delta, int idx) {
        meters[idx][0] += delta * meters[idx][1] / 50000;
        if (meters[idx][0] > 8000000) {
            meters[idx][0] = 8000000;
        }
    }

    // ── Rendering ─────────────────────────────────────────────────────────

    public final void draw(int camX, int camY) {
        if (this.visible && images[this.imageIndex] != null) {
            int extraFlip = (this.flipMode == 3) ? 0x2 : 0;
            images[this.imageIndex].drawFrameWithFlags(
                    (this.posX >> 10) - camX,
                    this.posY          - camY,
                    this.animation, this.frame, extraFlip);
        }
    }

    // ── Navigation ────────────────────────────────────────────────────────

    /** Teleports to cell {@code idx} (1-based). */
    public final void setPosition(int idx) {
        idx--;
        this.highIndex      = idx;
        this.lowIndex       = idx;
        this.posX         = (WorldScreen.waypoints[idx] >> 16) << 10;
        this.posY         =  WorldScreen.waypoints[idx] & 0xFFFF;
        this.segmentLength  = 0;
        this.segmentProgress = 0;
        this.target       = -1;
    }

    /** Internal: moves to cell index, resets segment. */
    private void moveTo(int idx) {
        this.posX           = (WorldScreen.waypoints[idx] >> 16) << 10;
        this.posY           =  WorldScreen.waypoints[idx] & 0xFFFF;
        this.highIndex      = idx;
        this.lowIndex       = idx;
        this.segmentLength  = 0;
        this.segmentProgress = 0;
    }

    // ── Weight table ──────────────────────────────────────────────────────

    /** Replaces the entry for {@code key} (offset by 41) and updates the total. */
    public final void setWeight(int key, int width) {
        totalWidth              -= weights[key - 41];
        weights[key - 41]     = width;
        totalWidth              += width;
    }

    /**
     * Picks an entry at random, weighted by the table values, and returns
     * its key.
     */
    public final int pickWeighted() {
        int       pos    = MathUtil.randomRange(1, totalWidth - 1);
        int         code   = 0;
        while (pos > 0 && code < 50) {
            pos -= weights[code];
            code++;
        }
        return code + 41 - 1;
    }

    // ── Pose control ─────────────────────────────────────────────────────

    public final void setAnimation(int resetIdx) {
        this.animation     = resetIdx;
        this.pendingRegion = -1;
        this.frame     = 0;
        this.frameTime   = 0;
    }

    // ── Message system ────────────────────────────────────────────────────

    /**
     * Queues a speech bubble.
     *   0  = clear
     *  -1  = first half of a random entry followed by "..."
     *  -2  = second half of a random entry between ellipses
     * other negative = string {@code 87 - code} with '#' replaced by a random entry
     * positive = string {@code code + 87}; 68 is replaced by a random code
     *            from {@code randomRange(91, 95)}
     */
    public final void setMessage(short code) {
        fullMessage = true;

        if (code == 0) {
            WorldScreen.fastForward = false;
            message          = null;
            fullMessage = true;
            return;
        }

        if (code < 0) {
            // Pick a random entry and compose the text
            int playerIdx = MathUtil.randomRange(0, 7);
            int nameLen   = WorldScreen.phoneNumbers[playerIdx].length();
            switch (code) {
                case -1:
                    // First half
                    message = WorldScreen.phoneNumbers[playerIdx].substring(0, nameLen >> 1) + "...";
                    break;
                case -2:
                    // Second half
                    message = " ... " + WorldScreen.phoneNumbers[playerIdx].substring(nameLen >> 1, nameLen) + " ...";
                    break;
                default:
                    // Template with '#' replaced
                    String fmt = StringTable.getString(87 - code);
                    int    ph  = fmt.indexOf("#");
                    message = fmt.substring(0, ph)
                            + WorldScreen.phoneNames[playerIdx]
                            + fmt.substring(ph + 1, fmt.length());
                    break;
            }
        } else {
            // Numbered message; key 68 → random code
            if (code == 68) {
                fullMessage = false;
                code = (short) MathUtil.randomRange(91, 95);
                WorldScreen.fastForward = true;
            }
            message = StringTable.getString(code + 87);
        }

        // Measure sprite bounds and position bubble above it
        int[] bounds  = images[this.imageIndex].getBounds(this.animation, this.frame);
        short padding  = images[8].pieceWidth[4];
        int    spriteH  = bounds[3] - bounds[1];
        baseY     = this.posY - WorldScreen.cameraY - spriteH - (padding << 1);
        if (spriteH < ByteUtil.eighthHeight) baseY -= ByteUtil.eighthHeight;

        int screenX = (this.posX - WorldScreen.cameraX) >> 10;
        side = ((this.flipMode == 3 && screenX < ByteUtil.centerX)
                || (this.flipMode == 1 && screenX >= ByteUtil.centerX)) ? 0 : 1;
    }

    /** Renders the active speech bubble above the sprite. */
    public final void drawMessage() {
        if (message == null) return;

        BitmapFont.selectFont(2);
        short padding = images[8].pieceWidth[4];
        int bubbleW = ByteUtil.centerX;
        int bubbleH = BitmapFont.lineHeights[2] + padding + (padding >> 1);
        int lines   = BitmapFont.wrapText(message, bubbleW + padding);
        if (lines > 3) lines = 3;
        int textH   = BitmapFont.lineHeights[2] * lines;

        if (lines == 1) bubbleW = BitmapFont.measureWidth(message);
        else            bubbleH = textH + padding;

        // Clamp minimum width
        short minBubble = images[8].pieceWidth[12];
        if (bubbleW < minBubble << 1) bubbleW = minBubble << 1;
        int boxW = bubbleW + (padding << 1);

        // Horizontal positioning
        int screenX = (this.posX - WorldScreen.cameraX) >> 10;
        int bx      = screenX - (boxW >> 1);
        if (bx < 0) bx += padding >> 1;

        int br = bx + boxW;
        if (br > ByteUtil.screenWidth)
            bx -= (br + (padding >> 1) - ByteUtil.screenWidth) >> 2;

        // Vertical positioning
        if (baseY < bubbleH + (ByteUtil.screenHeight >> 4))
            baseY = bubbleH + (ByteUtil.screenHeight >> 4);

        int drawX;
        if (bx + (bubbleW >> 1) <= ByteUtil.centerX)
            drawX = bx + ((padding >> 1) + (padding >> 2));
        else
            drawX = bx - ((padding >> 1) + (padding >> 2));

        GfxUtil.drawFrame(drawX, baseY - bubbleH,
                    bubbleW + (padding << 1), bubbleH,
                    images[8], 4, 0xFFFFFF);

        int spriteBoxX = screenX;
        if (spriteBoxX - minBubble < drawX + padding)
            spriteBoxX = drawX + minBubble + padding;
        if (spriteBoxX + minBubble > drawX + boxW - padding)
            spriteBoxX = drawX + boxW - minBubble - padding;
        images[8].onEvent(spriteBoxX, baseY - 2, 12 + this.side);

        // Blinking indicator while fullMessage is set
        if ((GameCanvas.uptime & 0x1FF) > 256 && this.fullMessage) {
            images[8].onEvent(drawX + bubbleW + padding - images[8].pieceWidth[14],
                           baseY - padding + images[8].pieceHeight[14], 14);
        }

        int textY = baseY - bubbleH + (bubbleH - textH - padding >> 1) + (padding >> 1);
        BitmapFont.drawWrappedTextClipped(message,
                drawX + (padding >> 1), textY,
                bubbleW + padding,  textH,
                0, 5);
        GfxUtil.resetClip();
    }

    public final String toString() {
        return super.toString();
    }
}
