package game;

class Walker extends Actor
{

    public Walker(int i, int j, int k)
    {
        super(i, j, k);
        fallSpeed = 0;
        hitState = 0;
        int[] bounds = Stage.sprites[spriteIndex].getBounds(animation, frame);
        height = bounds[3] - bounds[1];
    }

    public void act()
    {
    }

    public void update(int delta)
    {
        animTime += delta;
        x += delta << 5;
        if (falling)
        {
            fallSpeed += delta * 26 >> 4;
            if (fallSpeed == 0)
            {
                fallSpeed = 1;
            }
        }
        y += fallSpeed * delta >> 4;
    }

    protected final void collideWith(Actor actor, int delta)
    {
        if (actor.next != null)
        {
            collideWith(actor.next, delta);
        }
        int[] bounds = getBounds();
        if (bounds[0] <= actor.x >> 10)
        {
            actor.reached = true;
        }
        if (actor.active && actor.reached)
        {
            if (bounds[0] > actor.x >> 10)
            {
                if (actor.type == 7)
                {
                    actor.setText(StringTable.getString(4));
                    Stage.startX = actor.x + (Stage.rowHeight << 10);
                    actor.reached = false;
                    if (actor.animation != 8 && actor.animation != 9)
                    {
                        actor.animation = 8;
                        actor.animTime = 0;
                    }
                } else
                if (actor.type == 1 || actor.type == 2)
                {
                    actor.reached = false;
                    actor.setText(String.valueOf(Stage.itemValues[actor.type - 1][3]));
                    Stage.score += Stage.itemValues[actor.type - 1][3];
                }
            }
            if (actor.type == 5)
            {
                if (actor.containsPoint(x >> 10, (y >> 10) - baseOffset) && fallSpeed > 0)
                {
                    y = actor.getBounds()[1] << 10;
                    fallSpeed = 0;
                    hitState = 0;
                    return;
                }
            } else
            if (actor.intersects(getBounds()))
            {
                if (actor.type == 9 || actor.type == 10 || actor.type == 12 || actor.type == 13)
                {
                    GameCanvas.vibrate2(500);
                    actor.active = false;
                    actor.reached = false;
                    hitState = 1;
                    animTime = 0;
                    stepLevel(1);
                    return;
                }
                if (actor.type == 1 || actor.type == 2)
                {
                    GameCanvas.vibrate2(500);
                    actor.reached = false;
                    hitState = 1;
                    animTime = 0;
                    stepLevel(1);
                    return;
                }
                if (actor.type == 3 && actor.animation != 0)
                {
                    actor.animation = 0;
                    actor.animTime = 0;
                    stepLevel(-1);
                    return;
                }
                if (actor.type == 4 && actor.animation != 0)
                {
                    actor.animation = 0;
                    actor.animTime = 0;
                    stepLevel(-2);
                }
            }
        }
    }

    protected final void clampToView()
    {
        if (x < Stage.cameraX)
        {
            x = Stage.cameraX;
        }
        if (x > Stage.cameraX + (ByteUtil.worldWidth + Stage.rowHeight << 10))
        {
            x = Stage.cameraX + (ByteUtil.worldWidth + Stage.rowHeight << 10);
        }
        if (y > ByteUtil.worldHeight + height << 10)
        {
            Stage.instance.reset();
        }
    }

    protected final void stepLevel(int i)
    {
        Stage.scrollPhase = Stage.scrollPhase + i;
        if (Stage.scrollPhase < 0)
        {
            Stage.scrollPhase = 0;
            return;
        }
        if (Stage.scrollPhase >= Stage.sprites[2].frameCount[1] - 1)
        {
            Stage.scrollPhase = Stage.sprites[2].frameCount[1] - 1;
            falling = true;
            standing = false;
        }
    }

    int height;
    int hitState;
    int fallSpeed;
    boolean falling;
    boolean airborne;
    boolean standing;
    boolean done = false;
}
