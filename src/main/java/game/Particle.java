package game;

// Represents a single particle with random position, size and color
final class Particle
{
    // Array to hold all instances of particles
    static Particle[] particles;
    // The particle's horizontal and vertical position
    int x;
    int y;
    // The size of the particle in sub-pixel units
    int size;
    // The color of the particle (24-bit RGB)
    int color;
    
    // Constructs and initializes a new Particle instance
    Particle()
    {
        // Assigns a random color value between 0 and 0xFFFFFF (RGB range)
        color = MathUtil.randomRange(0, 0xFFFFFF);
        // Assign random initial coordinates based on world dimensions
        x = MathUtil.randomRange(0, ByteUtil.screenWidth << 10);
        y = MathUtil.randomRange(0, ByteUtil.screenHeight << 10);
        // Assign a random starting size (between 512 and 1024 sub-pixel units)
        size = MathUtil.randomRange(512, 1024);
    }
}
