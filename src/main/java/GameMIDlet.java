import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas, makes it current and starts its loop, which opens on the
 * list of races.
 */
public class GameMIDlet extends MIDlet
{
    private Game game;

    protected void startApp()
    {
        // startApp runs again on resume after pauseApp; the null check keeps it from building a
        // second canvas and loop thread.
        if (game == null)
        {
            game = new Game();
            Game.display = Display.getDisplay(this);
            Game.display.setCurrent(game);
            Game.running = true;
            new Thread(game).start();
        }
        Game.paused = false;
    }

    protected void pauseApp()
    {
        Game.paused = true;
    }

    protected void destroyApp(boolean unconditional)
    {
        Game.running = false;
    }
}
