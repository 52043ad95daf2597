/*
 * Starts the game as a MIDlet: the constructor builds the single GameCanvas and keeps static
 * handles to it, startApp shows it and runs it on a new thread, and pauseApp sets its paused flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IMARPG21 extends MIDlet implements GameConstants {
    static Display display;
    static IMARPG21 instance;
    static GameCanvas game;

    public IMARPG21() {
        IMARPG21.instance = this;
        IMARPG21.game = new GameCanvas();
        IMARPG21.display = Display.getDisplay(this);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(IMARPG21.game);
        (GameCanvas.loop = new Thread(IMARPG21.game)).start();
    }

    public void pauseApp() {
        GameCanvas.paused = true;
        this.notifyPaused();
    }

    public void destroyApp(final boolean b) {
        this.notifyDestroyed();
    }
}
