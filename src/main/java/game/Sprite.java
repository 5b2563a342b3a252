/*
 * Base drawable with position, animation frame and an index into a shared table of eleven lazily
 * loaded sheets, plus four static layers of up to 75 sprites that updateAll walks in layer order.
 * init must run before addToLayer or createActor because it allocates the layers and the sheet
 * table; release and disposeImages drop them again.
 */
package game;

public class Sprite
{
     public int posX, posY;
    public int animation, frame, imageIndex;
        public boolean visible;
  /**
   * Each layers row holds up to 75 sprites; layerCounts gives how many leading slots are filled.
   */
  public   static Sprite[][] layers;
    public static SpriteSheet[] images;
    public static int[] layerCounts;

        int frameTime;
    public int flipMode = 1; // 3 draws the frame mirrored
        public int layer;
        public Sprite()
    {
        animation = 0;
        frame = 0;
    }
       public boolean isOnScreen(int camX)
    {
        if(images[imageIndex] == null)
        {
            return false;
        } else
        {
            // Tests horizontal overlap only: the right edge, posX + dims[2] - dims[0], must pass
            // camX, and posX must be left of camX + screenWidth.
            int[] dims = images[imageIndex].getBounds(animation, frame);
            int right = (posX + dims[2]) - dims[0];
            return right > camX && posX < camX + ByteUtil.screenWidth;
        }
    }


    public void update(int dt) {}
         public void draw(int camX, int camY)
    {
        if(!visible || images[imageIndex] == null) { return; }
        int mirror = flipMode == 3 ? 2 : 0;
        images[imageIndex].drawFrameWithFlags(
                                                    posX - camX,
                                                    posY - camY,
                                                    animation, frame,
                                                    mirror);
    }
    public static WorldActor createActor(int kind, int param)
    {
        WorldActor actor = new WorldActor();
        actor.visible = true;
        // Kind -1 uses sheet 5 with a 50-entry weights array, -2 uses sheet 6, and any other kind
        // gets sheet 7 and starts hidden; every actor goes on layer 2.
        if(kind == -1)
        {
            actor.imageIndex = 5;
            actor.weights = new int[32 + 18];
        } else
        if(kind == -2)
        {
            actor.imageIndex = 6;
        } else
        {
            actor.imageIndex = 7;
            actor.visible = false;
        }
        addToLayer(actor, 2);
        return actor;
    }

    /**
     * There is no bounds check, so adding a 76th sprite to one layer throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void addToLayer(Sprite spr, int layer)
    {
        layers[layer][layerCounts[layer]] = spr;
        spr.layer = layer;
        layerCounts[layer]++;
    }

    public static void init()
    {
        layers = new Sprite[4][32 + 18 + 25];
        layerCounts = new int[4];
        // The entity table shares the 75-slot capacity and is reset with the layers.
        Entity.entities = new Entity[32 + 18 + 25];
        Entity.entityCount = 0;
        initImages();
    }

    public static void release()
    {
        ByteUtil.clearArray(layers);
        layers = null;
        layerCounts = null;
        ByteUtil.clearArray(Entity.entities);
        Entity.entityCount = 0;
    }

    private static String[] imageNames;

       public static void initImages()
    {
        images = new SpriteSheet[11];
        imageNames = (new String[] {
            "KITC", "DOOR", "LIVG", "DOR2", "BEDR", "CHSS", "BLOO", "COCO", 
            "GUI0", "OBJS", "HSCH"
        });
    }

    public static void disposeImages()
    {
       ByteUtil.clearArray(Sprite.images);
        ByteUtil.clearArray(imageNames);
        Sprite.images = null;
        imageNames = null;
        System.gc();
    }

    /**
     * Loads on first use and caches; indexes follow imageNames, so 0 is KITC and 10 is HSCH.
     */
    public static void loadImage(int idx)
    {
        if(images[idx] == null)
        {
            images[idx] = GfxUtil.loadSprite(imageNames[idx]);
        }
    }

    public static void unloadImage(int idx)
    {
        // Clearing the slot makes the next loadImage call for this index load the sheet again.
        images[idx] = null;
        System.gc();
    }

    public static void updateAll(int dt)
    {
        int layer = 0;
        while(layer < layers.length) 
        {
            int slot = 0;
            // Stops at the filled count or the row length, whichever comes first.
            while(slot < layerCounts[layer] && slot < layers[layer].length) 
            {
                Sprite spr = layers[layer][slot++];
                spr.update(dt);
            }
            layer++;
        }
    }
}
