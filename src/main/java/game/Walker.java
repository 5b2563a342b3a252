/*
 * Moves the walker forward, applies gravity while it falls, and resolves its contact with other
 * actors: passing checkpoints and scoring actors, landing on platforms, and taking or healing
 * damage. Positions are fixed point with 10 fractional bits, so a value >> 10 is a pixel.
 * collideWith handles one actor and its child chain, clampToView keeps the walker inside the
 * camera and restarts the stage when it drops off screen, and addDamage keeps the shared
 * Stage.damage in range.
 */
package game;

class Walker extends Actor
{

    public Walker(int type, int x, int y)
    {
        super(type, x, y);
        fallSpeed = 0;
        hitState = 0;
        // getBounds receives frame as the animation and imageIndex as the frame, and height is
        // that box's vertical size.
        int[] bounds = Stage.sprites[spriteIndex].getBounds(frame, imageIndex);
        height = bounds[3] - bounds[1];
    }

    public void act()
    {
    }

    public void update(int delta)
    {
        age += delta;
        // The walker moves right 32 units per time unit, which is 1/32 pixel in 10-bit fixed
        // point.
        worldX += delta << 5;
        if (falling)
        {
            // For example, delta 3 adds 78 >> 4 = 4 to fallSpeed.
            fallSpeed += delta * 26 >> 4;
            if (fallSpeed == 0)
            {
                // Keeping fallSpeed positive matters because collideWith lands the walker on a
                // platform only while fallSpeed > 0.
                fallSpeed = 1;
            }
        }
        worldY += fallSpeed * delta >> 4;
    }

    protected final void collideWith(Actor actor, int index)
    {
        // The child is checked first, so a whole chain of linked actors is handled.
        if (actor.child != null)
        {
            collideWith(actor.child, index);
        }
        int[] bounds = getBounds();
        // An actor is armed while the walker's left edge is at or behind its x, and it fires in a
        // later call once that edge passes, so passing triggers once per approach.
        if (bounds[0] <= actor.worldX >> 10)
        {
            actor.armed = true;
        }
        if (actor.visible && actor.armed)
        {
            if (bounds[0] > actor.worldX >> 10)
            {
                if (actor.type == 7)
                {
                    actor.setText(StringTable.getString(4));
                    // The checkpoint is placed one tile past the actor, in fixed point.
                    Stage.checkpointX = actor.worldX + (Stage.tileSize << 10);
                    actor.armed = false;
                    if (actor.frame != 8 && actor.frame != 9)
                    {
                        actor.frame = 8;
                        actor.age = 0;
                    }
                } else
                if (actor.type == 1 || actor.type == 2)
                {
                    actor.armed = false;
                    actor.setText(String.valueOf(Stage.spawnTable[actor.type - 1][3]));
                    Stage.score += Stage.spawnTable[actor.type - 1][3];
                }
            }
            if (actor.type == 5)
            {
                // The walker lands only when moving down with the point (x, y - offsetY) inside
                // the platform; worldY then snaps to the platform's top.
                if (actor.containsPoint(worldX >> 10, (worldY >> 10) - offsetY) && fallSpeed > 0)
                {
                    worldY = actor.getBounds()[1] << 10;
                    fallSpeed = 0;
                    hitState = 0;
                    return;
                }
            } else
            if (actor.overlapsRect(getBounds()))
            {
                // Hazards are hidden and deal 1 damage, while types 3 and 4 heal 1 and 2 and are
                // marked used by setting frame 0.
                if (actor.type == 9 || actor.type == 10 || actor.type == 12 || actor.type == 13)
                {
                    GameCanvas.vibrate(500);
                    actor.visible = false;
                    actor.text = ""; // an empty label, not null, so Actor.update does not show the actor again
                    actor.armed = false;
                    hitState = 1;
                    age = 0;
                    addDamage(1);
                    return;
                }
                if (actor.type == 1 || actor.type == 2)
                {
                    GameCanvas.vibrate(500);
                    actor.armed = false;
                    hitState = 1;
                    age = 0;
                    addDamage(1);
                    return;
                }
                if (actor.type == 3 && actor.frame != 0)
                {
                    actor.frame = 0;
                    actor.age = 0;
                    addDamage(-1);
                    return;
                }
                if (actor.type == 4 && actor.frame != 0)
                {
                    actor.frame = 0;
                    actor.age = 0;
                    addDamage(-2);
                }
            }
        }
    }

    // The player's bounds: animation 6 of its sheet (the body's box), at its position
    public final int[] getBounds()
    {
        // Shifts the sheet-relative box by the walker's pixel position.
        int[] bounds = Stage.sprites[spriteIndex].getBounds(6, 0);
        bounds[1] += worldY >> 10;
        bounds[3] += worldY >> 10;
        bounds[0] += worldX >> 10;
        bounds[2] += worldX >> 10;
        return bounds;
    }

    protected final void clampToView()
    {
        if (worldX < Stage.cameraX)
        {
            worldX = Stage.cameraX;
        }
        // By precedence this is (screenWidth + tileSize) << 10, so x may run one tile past the
        // screen width.
        if (worldX > Stage.cameraX + (ByteUtil.screenWidth + Stage.tileSize << 10))
        {
            worldX = Stage.cameraX + (ByteUtil.screenWidth + Stage.tileSize << 10);
        }
        // Dropping more than its own height below the screen restarts the stage.
        if (worldY > ByteUtil.screenHeight + height << 10)
        {
            Stage.instance.reset();
        }
    }

    protected final void addDamage(int amount)
    {
        Stage.damage += amount;
        if (Stage.damage < 0)
        {
            Stage.damage = 0;
            return;
        }
        // The cap is the last frame index of animation 1 on sheet 2; for example, 5 frames cap
        // damage at 4, and reaching the cap starts the fall.
        if (Stage.damage >= Stage.sprites[2].frameCount[1] - 1)
        {
            Stage.damage = Stage.sprites[2].frameCount[1] - 1;
            falling = true;
            standing = false;
        }
    }

    int height;
    /**
     * 1 after a hit, and back to 0 after landing on a platform.
     */
    int hitState;
    int fallSpeed;
    boolean falling;
    boolean airborne;
    boolean standing;
    boolean done = false;
}
