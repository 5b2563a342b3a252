/*
 * Holds map objects whose type number picks both a sprite image and an animation, plus stop
 * indices read from level parameters. They live in the shared static entities table of entityCount
 * entries. sortByX orders the table by x and indexOfType searches it, while update advances each
 * object's animation frame from elapsed time.
 */
package game;

public final class Entity extends Sprite
{
    public static Entity[] entities = null;
    public static int entityCount;
    public static int selected;
    public static int searched;
    public static int rangeStart;
    public static int rangeEnd;
    private static int rewardCount;
    public int rewardValue;
    public int rewardStop;
    public int markerStop;
    public int walkStop;
    public int typeId;
    public int flags;
    
    public static void init()
    {
        selected = 0;
        rangeStart = 0;
        rangeEnd = 0;
        rewardCount = 0;
    }
    
    public static void release()
    {
        ByteUtil.clearArray(entities);
        entityCount = selected = searched = rangeStart = rangeEnd = rewardCount = 0;
    }
    
    /**
     * Type 32 gives image 2 and animation 2. params holds 1-based stops that are stored 0-based.
     * It needs two entries, or at least four when a reward is given, and rewardCount counts the
     * objects that have a reward.
     */
    public Entity(int type, int px, int py, int[] params)
    {
        this.imageIndex = type / 15;
        this.animation = type % 15;
        this.frame = 0;
        this.posX = px;
        this.posY = py;
        this.typeId = type;
        this.walkStop = params[0] - 1;
        this.markerStop = params[1] - 1;
        this.rewardStop = params.length > 2 ? params[2] - 1 : -1;
        this.rewardValue = params.length > 2 ? params[3] : -1;
        if (params.length > 2)
            rewardCount++;
    }
    
    /**
     * Bubble sort by ascending posX over the first entityCount entries. Only a strictly larger x
     * swaps, so entities with equal x keep their order.
     */
    public static void sortByX()
    {
        for (int i = 0; i < entityCount; i++)
        {
            for (int j = entityCount - 1; j >= i + 1; j--)
            {
                if (entities[j - 1].posX > entities[j].posX)
                {
                    Entity temp = entities[j - 1];
                    entities[j - 1] = entities[j];
                    entities[j] = temp;
                }
            }
        }
    }
    
    /**
     * Returns entityCount when no entity has the type, so callers must check the result before
     * indexing.
     */
    public static int indexOfType(int type)
    {
        int idx;
        for (idx = 0; idx < entityCount && entities[idx].typeId != type; ++idx )
        ;
        return idx;
    }
    
    public final boolean isOnScreen(int camX)
    {
        return true;
    }
    
    /**
     * Sets bit 0x80 on the first call. frameTime accumulates deltaTime, and frameAt turns it into
     * the frame to show.
     */
    public final void update(int deltaTime)
    {
        if ((this.flags & 0x80) == 0)
        {
            this.flags |= 0x80;
        }
        
        // Animates only while flag 0x40 is set and the image is loaded
        if (0 == (this.flags & 0x40) || Sprite.images[this.imageIndex] == null)
        {
            this.frame = 0;
            this.frameTime = 0;
            
            return;
        }
        
        this.frame = Sprite.images[this.imageIndex].frameAt(this.animation, this.frameTime += deltaTime);
    }
    
    /**
     * Requires the entity's image to be loaded, since the animation length is read from it.
     */
    public final boolean isFinished()
    {
        if (this.frameTime > Sprite.images[this.imageIndex].animationLength[this.animation])
        {
            return true;
        }
        
        return false;
    }
}
