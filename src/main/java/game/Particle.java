package game;

// A star of the star field, with random position, speed and color
final class Particle
{
    // All stars of the star field
    static Particle[] particles;
    // Position in 10.10 fixed point
    int x;
    int y;
    // Leftward speed: subtracted from x each frame, in 1/1024 px
    int speed;
    // The color of the particle (24-bit RGB)
    int color;
    
    Particle()
    {
        // Assigns a random color value between 0 and 0xFFFFFF (RGB range)
        color = MathUtil.randomRange(0, 0xFFFFFF);
        // Random position on the screen
        x = MathUtil.randomRange(0, ByteUtil.screenWidth << 10);
        // Stays below the screen size in 1/1024 px, e.g. width 240 gives x up to 245759, which is
        // pixel 239.
        y = MathUtil.randomRange(0, ByteUtil.screenHeight << 10);
        // Random speed from 512 up to (not including) 1024: half a pixel to a pixel per frame
        speed = MathUtil.randomRange(512, 1024);
    }
}
