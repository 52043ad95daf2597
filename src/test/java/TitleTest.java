/*
 * Checks each title-menu entry and how the MIDlet handles being started and paused, with every
 * test starting from openTitle(). Links the game opens are detected through the message text Play
 * records. loops() counts GameCanvas.run frames on every live thread's stack.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class TitleTest extends Play {
    @Before
    public void title() {
        GameCanvas.openTitle();
    }

    @Test
    public void newGamePlacesTheFreshPartyOnTheField() {
        press(SELECT);
        assertEquals(GameCanvas.FIELD, GameCanvas.state);
        assertNull(GameCanvas.menu);
        assertEquals(3, GameCanvas.partySize);
        assertSame(GameCanvas.players[0], GameCanvas.focusSprite);
        // The new leader's attrs[3] equals his attrs[6].
        assertEquals(GameCanvas.players[0].attrs[6], GameCanvas.players[0].attrs[3]);
    }

    @Test
    public void helpShowsATopicsPageAndBackReturns() {
        press(RIGHT, RIGHT, SELECT);
        assertEquals(48, focused().type);
        press(DOWN, SELECT);
        assertEquals(63, focused().type);
        press(BACK, BACK);
        assertSame(GameCanvas.menu, focused());
        // Leaving help keeps its cursor at 2 in cursorPositions[1].
        assertEquals(2, GameCanvas.cursorPositions[1]);
    }

    @Test
    public void aboutOpensAndCloses() {
        press(LEFT, LEFT, LEFT, LEFT, SELECT);
        assertEquals(49, focused().type);
        assertEquals(2265, focused().extra);
        press(BACK);
        assertSame(GameCanvas.menu, focused());
    }

    @Test
    public void moreGamesAsksThenOpensThePortal() {
        press(LEFT, LEFT, LEFT, SELECT);
        assertEquals(51, focused().type);
        // message is cleared first so that only text shown after this press can match the link.
        message = "";
        press(SELECT);
        assertSame(GameCanvas.menu, focused());
        waitFor(GameCanvas.PORTAL_URL);
    }

    @Test
    public void exitAsksThenOffersTheMakersPageAndEnds() {
        press(LEFT, SELECT);
        assertEquals(56, focused().type);
        press(RIGHT, SELECT);
        assertSame(GameCanvas.menu, focused());
        // RIGHT and SELECT declined and returned to the menu; SELECT, LEFT, SELECT confirms and
        // leads to type 50.
        press(SELECT, LEFT, SELECT);
        assertEquals(50, focused().type);
        message = "";
        press(SELECT);
        waitFor(GameCanvas.MAKER_URL);
        assertTrue(GameCanvas.paused);
    }

    @Test
    public void continueAndBuyOpenTheirScreens() {
        press(RIGHT, SELECT);
        assertEquals(12, focused().type);
        press(BACK, RIGHT, RIGHT, RIGHT, RIGHT, SELECT);
        assertEquals(27, focused().type);
    }

    @Test
    public void aQuickPauseAndResumeRunsOneLoop() throws InterruptedException {
        IMARPG21.instance.startApp();
        IMARPG21.instance.pauseApp();
        IMARPG21.instance.startApp();
        Thread.sleep(300);
        int running = loops();
        // After counting, the loop is paused and the test waits until no run frame is left, so
        // later tests tick an idle game.
        GameCanvas.paused = true;
        while (loops() > 0) Thread.sleep(20);
        assertEquals(1, running);
    }

    static int loops() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack) if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) n++;
        return n;
    }

    static void waitFor(String url) {
        // Polls up to 100 times, 20 ms apart, about two seconds; on failure the assertion reports
        // the last text seen.
        for (int i = 0; i < 100 && message.indexOf(url) < 0; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue(message, message.indexOf(url) >= 0);
    }
}
