package game;

import javax.microedition.lcdui.Graphics;

// A game screen: started once made, paused and resumed with the canvas, updated and rendered each frame
public interface GameScreen
{
    // Called once, right after the screen is made
    void start();

    // Called when the canvas pauses
    void pause();

    // Called when the canvas is shown again
    void resume();

    // Renders visual elements for this screen using the given graphics context
    void render(Graphics g);

    // Performs update logic based on elapsed time, returns the id of the next screen
    int update(int delta);

    // Releases resources held by this screen (cleanup)
    void release();
}
