/*
 * The MIDlet: it creates the one Game canvas, shows it and starts its frame loop. Pausing the
 * MIDlet leads to the game's pause screen, and the game's Exit ends the MIDlet from the canvas.
 * The JAD or manifest property Cheat-Menu: on lets '*' in the aquarium open the cheat menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NemoMidlet extends MIDlet {

    private static NemoMidlet instance;
    private Game game;

    public NemoMidlet() {
        instance = this;
    }

    public static NemoMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
        if (game == null) {
            game = new Game();
            game.cheatMenuEnabled = "on".equals(getAppProperty("Cheat-Menu"));
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() {
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        game.stop();
    }
}
