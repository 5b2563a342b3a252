package game;

import javax.microedition.lcdui.Graphics;

// Interface representing a game screen lifecycle and cycle
public interface GameScreen
{
    // Lifecycle callback
    void pause();

    // Lifecycle callback
    void resume();

    // Lifecycle callback
    void hide();

    // Renders visual elements for this screen using the given graphics context
    void render(Graphics g);

    // Performs update logic based on elapsed time, returns a status code
    int update(int delta);

    // Releases resources held by this screen (cleanup)
    void release();
}
