/*
 * Moves three shared actors along a path of packed waypoints, turns keys and positions into script
 * flags for a select-and-search interaction, and shows speech bubbles above the actors. Each
 * update first runs logic for the specific actor: cheese reads keys, fills the meters and sets
 * bits in WorldScreen.scriptFlags, while bloo steps aside when both actors stand on the same
 * waypoint. It then advances message paging, queued poses and movement, and picks the animation
 * frame. Positions keep x with 10 fractional bits and y in whole pixels; each waypoint packs x in
 * its upper 16 bits and y in its lower 16. setMessage must run before drawMessage, because it
 * computes the bubble's baseY and tail side.
 */
package game;

public final class WorldActor extends Sprite {

    // ── State ────────────────────────────────────────────────────────────

    public int[]   animations;

    /**
     * The three actor instances that getActor maps to ids -1, -2 and -3; release clears them.
     */
    public static WorldActor cheese;
    public static WorldActor bloo;
    public static WorldActor coco;

    /** Ticks accumulated while flags 0x10 and 0x20 are both set. */
    private static int    searchTime = 0;

    /** Accumulator pairs [current, rate]. */
    public static int[][] meters;

    // ── Instance fields ───────────────────────────────────────────────────

    public int[]   weights   = null;
    /**
     * Running sum of weights, kept in step by setWeight so pickWeighted can draw from 1 to the
     * total without re-summing.
     */
    private int    totalWeight;
    /**
     * Segment units per tick; a segment is WorldScreen.distance shifted left 10, so at 65 a
     * 50-tick update covers 3250 units.
     */
    private int  speed      = 65;
    /**
     * Zero-based waypoint index to walk to, or -1 while standing still.
     */
    public int  target = -1;
    /**
     * lowIndex and highIndex are the waypoints bounding the current segment; they are equal when
     * the actor stands on a waypoint.
     */
    public int  lowIndex;
    public int  highIndex;
    /**
     * Zero means the actor is not inside a segment; the movement loop then opens the next segment
     * toward target.
     */
    private int  segmentLength;
    /**
     * Distance travelled from lowIndex, between 0 and segmentLength.
     */
    private int  segmentProgress;
    /**
     * Counts updates since a pose was queued, so the pose takes effect one update later than it
     * was queued.
     */
    private int  pendingFrames;
    /**
     * Pose to switch to after the delay, or -1; walking and setAnimation both cancel it.
     */
    private int  pendingAnimation  = -1;
    /**
     * Text of the current bubble; null hides it, and paging past the last page resets it to null.
     */
    public String message       = null;
    /**
     * Whether drawMessage blinks the "more" mark; setMessage clears it only for code 68.
     */
    private boolean showMoreMark = false;
    private int offset     = 0;
    /**
     * Screen y of the bubble's bottom edge, set by setMessage and raised by drawMessage when it is
     * too close to the top.
     */
    private int baseY;
    /**
     * Chooses tail piece 12 or 13 in drawMessage.
     */
    private int tailSide   = 1;

    // ── Construction ──────────────────────────────────────────────────────

    WorldActor() {
        // animations[0] is the pose queued on arrival and animations[1] the pose used while
        // walking.
        this.frameTime        = 0;
        this.animations     = new int[2];
        this.animations[0]  = 0;
        this.animations[1]  = 3;
        this.totalWeight = 0;
        // The meters are static and shared, so only the first actor built after a release
        // allocates them.
        if (meters == null) {
            meters = new int[3][2];
        }
    }

    /**
     * Resets the static state shared by all actors; a new actor is needed to recreate the meters.
     */
    public static void release() {
        ByteUtil.clearArray(meters);
        meters   = null;
        cheese   = null;
        bloo = null;
        coco  = null;
    }

    /**
     * Reports every actor as on screen; camX is not used.
     */
    public final boolean isOnScreen(int camX) {
        return true;
    }

    public static WorldActor getActor(int id) {
        if (id == -1) return cheese;
        if (id == -2) return bloo;
        if (id == -3) return coco;
        return null;
    }

    // ── Frame update ─────────────────────────────────────────────────────

    public final void update(int ticks) {
        // Cheese alone updates the meters and the selection and search flags.
        if (this == cheese) {
            // Each of flags 0x2, 0x4 and 0x8 feeds one meter channel while it is set.
            if ((WorldScreen.scriptFlags & 0x2)  != 0) accumulate(ticks, 0);
            if ((WorldScreen.scriptFlags & 0x4)  != 0) accumulate(ticks, 1);
            if ((WorldScreen.scriptFlags & 0x8)  != 0) accumulate(ticks, 2);

            // Selection runs only while flag 0x100 is set and 0x1000 is clear; it is locked once
            // 0x20 starts a search or when the range holds a single entity.
            if ((WorldScreen.scriptFlags & 0x100) != 0 && (WorldScreen.scriptFlags & 0x1000) == 0) {
                if ((WorldScreen.scriptFlags & 0x20) == 0 && Entity.rangeStart != Entity.rangeEnd) {
                    // Key 0x2 steps to the next entity and key 0x8 to the previous one; clampIndex
                    // then keeps the choice inside rangeStart..rangeEnd.
                    if (GameCanvas.consumeKey(0x2) && Entity.selected < Entity.entityCount - 1) {
                        Entity.selected++;
                        this.clampIndex();
                    }
                    if (GameCanvas.consumeKey(0x8) && Entity.selected > 0) {
                        Entity.selected--;
                        this.clampIndex();
                    }
                }

                // Key 0x10 starts a search (flag 0x20); the search completes only while flag 0x10
                // is also held.
                if (GameCanvas.consumeKey(0x10)) WorldScreen.scriptFlags |= 0x20;

                // Flag 0x200 forces 0x10 on; otherwise 0x10 means cheese's whole-pixel x equals
                // the x of the selected entity's walk stop.
                if ((WorldScreen.scriptFlags & 0x200) != 0) {
                    WorldScreen.scriptFlags |= 0x10;
                } else {
                    int stopX    = WorldScreen.waypoints[Entity.entities[Entity.selected].walkStop] >> 16;
                    int playerX  = cheese.posX >> 10;
                    int dist = MathUtil.distance(stopX, 0, playerX, 0);
                    if (dist <= 0) WorldScreen.scriptFlags |= 0x10;
                    else           WorldScreen.scriptFlags &= ~0x10;
                }
            }

            // Once flags 0x10 and 0x20 are held longer than animation 0 of
            // image 8, they are replaced by flag 0x40
            if ((WorldScreen.scriptFlags & 0x10) != 0 && (WorldScreen.scriptFlags & 0x20) != 0) {
                // The timer restarts whenever either flag drops, so a search must be held without
                // a break.
                searchTime += ticks;
            } else {
                searchTime = 0;
            }
            if (images[8] != null
                    && searchTime > images[8].animationLength[0]) {
                WorldScreen.scriptFlags &= ~0x10;
                WorldScreen.scriptFlags &= ~0x20;
                WorldScreen.scriptFlags |= 0x40;
                searchTime = 0;
            }

            // Flag 0x800 is set only while cheese plays animation 0 and no search has completed.
            if (this.animation == 0 && (WorldScreen.scriptFlags & 0x40) == 0) {
                WorldScreen.scriptFlags |= 0x800;
            } else {
                WorldScreen.scriptFlags &= ~0x800;
            }

        } else if (this == bloo) {
            // When the world is idle and both actors stand on the same waypoint, bloo steps one
            // waypoint toward the middle of the entity range. For example, with range walk stops 2
            // and 10 the midpoint is 6, so if cheese stands at 3, bloo targets 4.
            if (WorldScreen.isIdle()
                    && cheese.lowIndex == cheese.highIndex
                    && this.lowIndex == this.highIndex
                    && cheese.lowIndex  == this.lowIndex) {
                int first  = Entity.entities[Entity.rangeStart].walkStop;
                int last   = Entity.entities[Entity.rangeEnd].walkStop;
                if (cheese.lowIndex < ((first + last) >> 1)) {
                    this.target = this.lowIndex + 1;
                } else {
                    this.target = this.lowIndex - 1;
                }
            }
        }

        // Any key in this mask turns the bubble's page; the message ends when nextPage reports the
        // last page.
        if (this.message != null && GameCanvas.consumeKey(261904)) {
            BitmapFont.selectFont(2);
            if (BitmapFont.nextPage()) this.message = null;
        }

        // A queued pose applies once pendingFrames exceeds 1, which from zero is on the second
        // update after it is queued.
        if (pendingAnimation != -1) {
            pendingFrames++;
            if (pendingFrames > 1) {
                animation     = pendingAnimation;
                pendingAnimation = -1;
                pendingFrames = 0;
            }
        }

        // Movement
        if (this.target != -1) {
            int delta = 0;
            // Speed applies only inside a segment; on the update that opens a segment delta stays
            // 0, so movement starts on the next update.
            if (this.segmentLength != 0) {
                if (this.target <= this.lowIndex) {
                    delta  = -this.speed * ticks;
                    this.flipMode = 3;
                } else if (this.target >= this.highIndex) {
                    delta  =  this.speed * ticks;
                    this.flipMode = 1;
                }
            }

            // Walking overrides any pose and cancels a queued one until the target is reached.
            this.animation     = this.animations[1];
            this.pendingAnimation = -1;

            // Repeats so that a step longer than the rest of a segment carries over into the
            // following segments within one update.
            do {
                // A zero waypoint ends the path: the actor will not open a segment toward it, and
                // delta is zeroed.
                if (this.segmentLength == 0) {
                    // Entering new segment
                    if (this.target > this.highIndex
                            && WorldScreen.waypoints[this.highIndex + 1] != 0) {
                        this.highIndex++;
                        this.segmentLength  = WorldScreen.distance(this.lowIndex, this.highIndex) << 10;
                        this.segmentProgress = 0;
                    } else if (this.target < this.lowIndex
                            && this.lowIndex > 0
                            && WorldScreen.waypoints[this.lowIndex - 1] != 0) {
                        this.lowIndex--;
                        this.segmentLength  = WorldScreen.distance(this.lowIndex, this.highIndex) << 10;
                        // Walking backwards starts at the far end of the new segment.
                        this.segmentProgress = this.segmentLength;
                    } else {
                        delta = 0;
                    }
                    // Arrival clears target and queues the resting pose from animations[0].
                    if (this.target == this.lowIndex && this.target == this.highIndex) {
                        this.target     = -1;
                        this.pendingAnimation = this.animations[0];
                    }
                } else if (this.segmentProgress + delta > 0
                        && this.segmentProgress + delta < this.segmentLength) {
                    // Move within segment
                    this.segmentProgress += delta;
                    // Linear interpolation between the segment ends. For example, with dx 40, dy
                    // 20, length 45056 and progress 22528, the offsets are 20 and 10, added to
                    // lowIndex's x (shifted left 10) and y.
                    if (this.segmentLength > 0) {
                        int dx = (WorldScreen.waypoints[this.highIndex] >> 16)
                                - (WorldScreen.waypoints[this.lowIndex]  >> 16);
                        int dy = (WorldScreen.waypoints[this.highIndex] & 0xFFFF)
                                - (WorldScreen.waypoints[this.lowIndex]  & 0xFFFF);
                        this.posX = (dx * this.segmentProgress / this.segmentLength) << 10;
                        this.posY =  dy * this.segmentProgress / this.segmentLength;
                    } else {
                        this.posY = 0; this.posX = 0;
                    }
                    this.posX += (WorldScreen.waypoints[this.lowIndex] >> 16) << 10;
                    this.posY += (WorldScreen.waypoints[this.lowIndex] & 0xFFFF);
                    delta = 0;
                } else if (delta > 0) {
                    delta -= this.segmentLength - this.segmentProgress;
                    this.moveTo(this.highIndex);
                } else if (delta < 0) {
                    delta += this.segmentProgress;
                    this.moveTo(this.lowIndex);
                }
            } while (delta != 0);
        }

        // Advances the clock for frame selection and isFinished, whether or not the actor moved.
        this.frameTime += ticks;

        if (this.visible && images[this.imageIndex] != null) {
            this.frame = images[this.imageIndex].frameAt(this.animation, this.frameTime);
        }
    }

    // ── Slot configuration ────────────────────────────────────────────────

    public final void placeEntity(int type, int walkStop, int markerStop) {
        // Places an entity of the given type at this actor's pose; walkStop and markerStop are
        // 1-based and stored 0-based. A walkStop of 0 hides the entity and parks it past
        // maxCameraX plus a screen width.
        int slot = Entity.indexOfType(type);
        if (walkStop == 0) {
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
            Entity.entities[slot].walkStop     = walkStop   - 1;
            Entity.entities[slot].markerStop     = markerStop - 1;
        }
        // Positions changed, so Entity.sortByX runs on every call.
        Entity.sortByX();
    }

    /**
     * Keeps the selection inside rangeStart..rangeEnd and, while flag 0x1 is set, sends the actor
     * to the selected entity's walk stop.
     */
    private void clampIndex() {
        if (Entity.selected > Entity.rangeEnd) Entity.selected = Entity.rangeEnd;
        if (Entity.selected < Entity.rangeStart)  Entity.selected = Entity.rangeStart;
        if ((WorldScreen.scriptFlags & 0x1) != 0) {
            this.target = Entity.entities[Entity.selected].walkStop;
        }
    }

    // ── Queries ───────────────────────────────────────────────────────────

    public final boolean isFinished() {
        // True once the clock passes the length of the current animation of this actor's image.
        return this.frameTime > images[this.imageIndex].animationLength[this.animation];
    }

    /**
     * Draws image {@code imgIdx} at the marker stop of the selected entity;
     * it blinks while no search time is accumulated.
     */
    public static void drawSearchMarker(int imgIdx, int camX, int camY) {
        if (images[imgIdx] == null) return;
        int stop = Entity.entities[Entity.selected].markerStop;
        int x   = WorldScreen.waypoints[stop] >> 16;
        int y   = WorldScreen.waypoints[stop] & 0xFFFF;
        // Blinks on the first half of each 512-tick uptime cycle and stays lit while a search is
        // running; the frame follows searchTime, so its animation tracks search progress.
        if ((GameCanvas.uptime & 0x1FF) < 256 || searchTime > 0) {
            int frame = images[imgIdx].frameAt(0, searchTime);
            images[imgIdx].drawFrameWithFlags(x - camX, y - camY, 0, frame, 0);
        }
    }

    /**
     * The argument is 1-based; the target is cleared and true returned only when the actor stands
     * exactly on that waypoint.
     */
    public final boolean tryArrive(int targetIdx) {
        targetIdx--;
        if (this.lowIndex == targetIdx && this.highIndex == targetIdx) {
            this.target = -1;
            return true;
        }
        return false;
    }

    // ── Layer management ──────────────────────────────────────────────────

    public final void moveToLayer(int newLayer) {
        // A negative layer means the actor is in no layer; otherwise it is removed by shifting
        // later entries left and nulling the freed last slot before it is added to newLayer.
        if (this.layer >= 0) {
            int ln = this.layer;
            int pos = 0;
            while (pos < layerCounts[ln] && layers[ln][pos] != this) pos++;
            if (pos < layerCounts[ln]) {
                while (pos < layerCounts[ln] - 1) {
                    layers[ln][pos] = layers[ln][pos + 1]; pos++;
                }
                layers[ln][layerCounts[ln] - 1] = null;
                layerCounts[ln]--;
                this.layer     = -1;
            }
        }
        Sprite.addToLayer(this, newLayer);
    }

    // ── Accumulator helpers ───────────────────────────────────────────────

    /**
     * Advances one accumulator channel at the given rate.
     * Caps at 8 000 000.
     */
    private static void accumulate(int delta, int idx) {
        // Adds ticks times rate over 50000, rounded down; for example 50 ticks at rate 100000 add
        // 100.
        meters[idx][0] += delta * meters[idx][1] / 50000;
        if (meters[idx][0] > 8000000) {
            meters[idx][0] = 8000000;
        }
    }

    // ── Rendering ─────────────────────────────────────────────────────────

    public final void draw(int camX, int camY) {
        if (this.visible && images[this.imageIndex] != null) {
            // flipMode 3, set when walking toward lower indices, passes extra flag 0x2 to the draw
            // call.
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
        // The argument is 1-based; the actor is placed still on that waypoint and any walk is
        // cancelled.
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
    public final void setWeight(int key, int weight) {
        // Keys start at 41, so weights[0] belongs to key 41.
        totalWeight              -= weights[key - 41];
        weights[key - 41]     = weight;
        totalWeight              += weight;
    }

    /**
     * Picks an entry at random, weighted by the table values, and returns
     * its key.
     */
    public final int pickWeighted() {
        // Subtracts weights in order until pos drops to zero or below and returns that entry's
        // key, checking at most 50 entries. For example, with weights 3 and 5 and pos 4, pos falls
        // to 1 and then -4, so the result is 42.
        int       pos    = MathUtil.randomRange(1, totalWeight - 1);
        int         code   = 0;
        while (pos > 0 && code < 50) {
            pos -= weights[code];
            code++;
        }
        return code + 41 - 1;
    }

    // ── Pose control ─────────────────────────────────────────────────────

    public final void setAnimation(int anim) {
        // Restarts the animation from frame 0 and cancels any queued pose.
        this.animation     = anim;
        this.pendingAnimation = -1;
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
        showMoreMark = true;

        if (code == 0) {
            WorldScreen.fastForward = false;
            message          = null;
            return;
        }

        // The name or number comes from a random contact index from randomRange(0, 7). For a
        // number of length 7, code -1 shows characters 0-2 and code -2 shows characters 3-6. Other
        // negative codes need a '#' in the template, because indexOf returns -1 otherwise and
        // substring(0, -1) throws.
        if (code < 0) {
            // Pick a random entry and compose the text
            int contactIdx = MathUtil.randomRange(0, 7);
            int numberLen   = WorldScreen.phoneNumbers[contactIdx].length();
            switch (code) {
                case -1:
                    // First half
                    message = WorldScreen.phoneNumbers[contactIdx].substring(0, numberLen >> 1) + "...";
                    break;
                case -2:
                    // Second half
                    message = " ... " + WorldScreen.phoneNumbers[contactIdx].substring(numberLen >> 1, numberLen) + " ...";
                    break;
                default:
                    // Template with '#' replaced
                    String fmt = StringTable.getString(87 - code);
                    int    ph  = fmt.indexOf("#");
                    message = fmt.substring(0, ph)
                            + WorldScreen.phoneNames[contactIdx]
                            + fmt.substring(ph + 1, fmt.length());
                    break;
            }
        } else {
            // Numbered message; key 68 → random code
            if (code == 68) {
                showMoreMark = false;
                code = (short) MathUtil.randomRange(91, 95);
                WorldScreen.fastForward = true;
            }
            message = StringTable.getString(code + 87);
        }

        // Measure sprite bounds and position bubble above it
        int[] bounds  = images[this.imageIndex].getBounds(this.animation, this.frame);
        // Piece 4 of image 8 is the bubble frame, and its width serves as padding throughout.
        short padding  = images[8].pieceWidth[4];
        int    spriteH  = bounds[3] - bounds[1];
        // Puts the bubble bottom two paddings above the sprite top; a sprite shorter than
        // eighthHeight is lifted a further eighthHeight.
        baseY     = this.posY - WorldScreen.cameraY - spriteH - (padding << 1);
        if (spriteH < ByteUtil.eighthHeight) baseY -= ByteUtil.eighthHeight;

        int screenX = (this.posX - WorldScreen.cameraX) >> 10;
        // The tail side is 0 when the actor faces left on the left half of the screen or faces
        // right on the right half; otherwise it is 1.
        tailSide = ((this.flipMode == 3 && screenX < ByteUtil.centerX)
                || (this.flipMode == 1 && screenX >= ByteUtil.centerX)) ? 0 : 1;
    }

    /** Renders the active speech bubble above the sprite. */
    public final void drawMessage() {
        if (message == null) return;

        BitmapFont.selectFont(2);
        short padding = images[8].pieceWidth[4];
        int bubbleW = ByteUtil.centerX;
        int bubbleH = BitmapFont.lineHeights[2] + padding + (padding >> 1);
        // Wraps at half the screen width plus one padding and shows at most three lines. A single
        // line shrinks the bubble to the text width; more lines set the height to the text plus
        // one padding.
        int lines   = BitmapFont.wrapText(message, bubbleW + padding);
        if (lines > 3) lines = 3;
        int textH   = BitmapFont.lineHeights[2] * lines;

        if (lines == 1) bubbleW = BitmapFont.measureWidth(message);
        else            bubbleH = textH + padding;

        // Clamp minimum width
        short tailW = images[8].pieceWidth[12];
        // The bubble is kept at least two tail widths wide so the tail fits.
        if (bubbleW < tailW << 1) bubbleW = tailW << 1;
        int boxW = bubbleW + (padding << 1);

        // Horizontal positioning
        int screenX = (this.posX - WorldScreen.cameraX) >> 10;
        int bx      = screenX - (boxW >> 1);
        // Centres the box on the actor, nudges it right by half a padding when it starts off the
        // left edge, and shifts it left by a quarter of any overflow on the right.
        if (bx < 0) bx += padding >> 1;

        int right = bx + boxW;
        if (right > ByteUtil.screenWidth)
            bx -= (right + (padding >> 1) - ByteUtil.screenWidth) >> 2;

        // Vertical positioning
        if (baseY < bubbleH + (ByteUtil.screenHeight >> 4))
            baseY = bubbleH + (ByteUtil.screenHeight >> 4);

        int drawX;
        // Offsets the box by three quarters of a padding toward the screen centre.
        if (bx + (bubbleW >> 1) <= ByteUtil.centerX)
            drawX = bx + ((padding >> 1) + (padding >> 2));
        else
            drawX = bx - ((padding >> 1) + (padding >> 2));

        GfxUtil.drawFrame(drawX, baseY - bubbleH,
                    bubbleW + (padding << 1), bubbleH,
                    images[8], 4, 0xFFFFFF);

        // The tail follows the actor's x but is kept inside the box, at least one tail width plus
        // one padding from each side.
        int tailX = screenX;
        if (tailX - tailW < drawX + padding)
            tailX = drawX + tailW + padding;
        if (tailX + tailW > drawX + boxW - padding)
            tailX = drawX + boxW - tailW - padding;
        images[8].drawPieceWithOffset(tailX, baseY - 2, 12 + this.tailSide);

        // Blinking "more" mark while showMoreMark is set
        if ((GameCanvas.uptime & 0x1FF) > 256 && this.showMoreMark) {
            images[8].drawPieceWithOffset(drawX + bubbleW + padding - images[8].pieceWidth[14],
                           baseY - padding + images[8].pieceHeight[14], 14);
        }

        // Shift binds looser than subtraction, so this halves bubbleH - textH - padding. For a
        // line height of 10 and a padding of 8, the single-line bubble is 22 high and the text
        // starts 16 above baseY.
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
