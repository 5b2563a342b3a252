package game;

public class Sprite
{
     public int posX, posY;
    public int animation, frame, imageIndex;
        public boolean visible;
  public   static Sprite[][] grid;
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
            int dims[];
            dims = images[imageIndex].getBounds(animation, frame);
            int w = (posX + dims[2]) - dims[0];
            return w > camX && posX < camX + ByteUtil.screenWidth;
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
    public static WorldActor createSprite(int kind, int param)
    {
        WorldActor x;
        x = new WorldActor();
        x.visible = true;
        if(kind == -1)
        {
            x.imageIndex = 5;
            x.weights = new int[32 + 18];
        } else
        if(kind == -2)
        {
            x.imageIndex = 6;
        } else
        {
            x.imageIndex = 7;
            x.visible = false;
        }
        addToLayer(x, 2);
        return x;
    }

    public static void addToLayer(Sprite spr, int layer)
    {
        grid[layer][layerCounts[layer]] = spr;
        spr.layer = layer;
        layerCounts[layer]++;
    }

    public static void init()
    {
        grid = new Sprite[4][32 + 18 + 25];
        layerCounts = new int[4];
        Entity.entities = new Entity[32 + 18 + 25];
        Entity.entityCount = 0;
        initImages();
    }

    public static void release()
    {
        ByteUtil.clearArray(grid);
        grid = null;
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

    public static void loadImage(int idx)
    {
        if(images[idx] == null)
        {
            images[idx] = GfxUtil.loadSprite(imageNames[idx]);
        }
    }

    public static void unloadImage(int idx)
    {
        images[idx] = null;
        System.gc();
    }

    public static void updateAll(int dt)
    {
        int layer = 0;
        while(layer < grid.length) 
        {
            int slot = 0;
            while(slot < layerCounts[layer] && slot < grid[layer].length) 
            {
                Sprite spr = grid[layer][slot++];
                spr.update(dt);
            }
            layer++;
        }
    }
}
