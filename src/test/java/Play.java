/*
 * Launches the emulator headless once, when the first test class loads, and then leaves the game
 * loop paused so that each helper advances the game by calling GameCanvas.tick() directly. press()
 * sends each key as a press and a release with one tick after each, and hold() keeps one key down
 * for a given number of ticks. The last text the emulator shows is kept in message for checks.
 */
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Boots the MIDlet in the emulated phone once, stops its loop and drives the game tick by tick. */
class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, BACK = -7;
    static String message = "";

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                message = text;
            }
        });
        Headless.main(new String[] { "--usesystemclassloader", "IMARPG21" });
        try {
            while (GameCanvas.ticks == 0) Thread.sleep(10);
            GameCanvas.paused = true;
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int... codes) {
        for (int code : codes) {
            IMARPG21.game.keyPressed(code);
            GameCanvas.tick();
            IMARPG21.game.keyReleased(code);
            GameCanvas.tick();
        }
    }

    static void hold(int code, int ticks) {
        IMARPG21.game.keyPressed(code);
        run(ticks);
        // No tick follows the release, so the game sees it on the next tick a test runs.
        IMARPG21.game.keyReleased(code);
    }

    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) GameCanvas.tick();
    }

    static Widget focused() {
        return GameCanvas.focused();
    }
}
