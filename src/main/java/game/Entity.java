package game;

public final class Entity extends Sprite
{
    public static Entity[] entities = null;
    public static int entityCount;
    public static int activeCount;
    public static int drawCount;
    public static int hitCount;
    public static int deadCount;
    private static int spawnCounter;
    public int frameIndex;
    public int nextFrame;
    public int originY;
    public int originX;
    public int typeId;
    public int flags;
    
    public static void init()
    {
        activeCount = 0;
        hitCount = 0;
        deadCount = 0;
        spawnCounter = 0;
    }
    
    public static void release()
    {
        ByteUtil.clearArray(entities);
        entityCount = 0;
        
        entityCount = activeCount = drawCount = hitCount = deadCount = spawnCounter = 0;
    }
    
    public Entity(int type, int px, int py, int[] params)
    {
        this.imageIndex = type / 15;
        this.srcX = type % 15;
        this.srcY = 0;
        this.posX = px;
        this.posY = py;
        this.typeId = type;
        this.originX = params[0] - 1;
        this.originY = params[1] - 1;
        this.nextFrame = params.length > 2 ? ((int) params[2]) - 1 : -1;
        this.frameIndex = params.length > 2 ? (int) params[3] : -1;
        if (params.length > 2)
            spawnCounter++;
    }
    
    public static void sortByPriority()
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
    
    public static int indexOfType(int type)
    {
        int idx;
        idx = 0;
        for (idx = 0; idx < entityCount && entities[idx].typeId != type; ++idx )
        ;
        return idx;
    }
    
    public final boolean isOnScreen(int dist)
    {
        return true;
    }
    
    public final void update(int deltaTime)
    {
        if ((this.flags & 0x80) == 0)
        {
            this.flags |= 0x80;
        }
        
        // Animates only while flag 0x40 is set and the image is loaded
        if (0 == (this.flags & 0x40) || Sprite.images[this.imageIndex] == null)
        {
            this.srcY = 0;
            this.tag = 0;
            
            return;
        }
        
        this.srcY = Sprite.images[this.imageIndex].frameAt(this.srcX, this.tag += deltaTime);
    }
    
    public final boolean isFinished()
    {
        if (this.tag > Sprite.images[this.imageIndex].animationLength[this.srcX])
        {
            return true;
        }
        
        return false;
    }
}
