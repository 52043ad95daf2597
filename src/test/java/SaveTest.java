/*
 * Checks saving and loading through the menu and the title, the slot descriptions, the question
 * before overwriting, paid gold purchases answered through SmsBilling, and the options screen.
 * Tests set gold, stats, items, skills and flags directly, save, start a new game that resets
 * them, then load and compare. SmsBilling.answerPaid is static, so each test that sets it clears
 * it again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest extends Play {
    @Test
    public void saveThenLoadGivesBackTheSameGame() {
        MenuTest.menu();
        Sprite[] p = GameCanvas.players;
        GameCanvas.gold = 321;
        p[0].attrs[0] = 4;
        p[0].attrs[16] = 19;
        MenuTest.bag(11, 1);
        GameCanvas.equip(p[0], 0, 11);
        MenuTest.bag(70, 2);
        GameCanvas.learn(p[1], 110);
        Node.update(GameCanvas.lists[10], 4, 1, 1, 0, 0);
        GameCanvas.featureFlags = 4;
        p[0].setPosition(300, 200);
        press(UP, SELECT, SELECT);
        assertEquals(13, focused().type);
        press(SELECT);
        assertEquals(2170, GameCanvas.hintText);
        // The slot text carries attrs[0] after "Lv" and the gold after "Gold".
        assertEquals("Lv 4   Gold 321", GameCanvas.slotInfo[0]);
        GameCanvas.openTitle();
        press(SELECT);
        // A new game resets gold to 100, so 321 later can only come from loading.
        assertEquals(100, GameCanvas.gold);
        GameCanvas.openTitle();
        press(RIGHT, SELECT, SELECT);
        p = GameCanvas.players;
        assertEquals(GameCanvas.FIELD, GameCanvas.state);
        assertEquals(321, GameCanvas.gold);
        assertEquals(4, GameCanvas.featureFlags);
        assertEquals(300, p[0].posX);
        assertEquals(4, p[0].attrs[0]);
        // 27 is the 19 put in attrs[16] plus the 8 that item 11 adds when equipped.
        assertEquals(19 + 8, p[0].attrs[4]);
        assertEquals(11, p[0].equipment[0]);
        assertEquals(2, GameCanvas.lists[0].findByKey(70).value);
        assertNotNull(p[1].findSkill(110));
        assertNotNull(GameCanvas.lists[5].findByKey(110));
        assertNotNull(GameCanvas.lists[10].findByKey(4));
        press(SOFT_LEFT);
        assertEquals(0, Widget.mode);
    }

    @Test
    public void anEmptySlotSaysSoAndSavingOverAGameAsksFirst() throws Exception {
        GameCanvas.openTitle();
        press(RIGHT, SELECT, DOWN, SELECT);
        assertEquals(2171, GameCanvas.hintText);
        // Slot 1 reads empty here, with hint 2171, before saveGame(1) fills it.
        assertNull(GameCanvas.slotInfo[1]);
        MenuTest.menu();
        GameCanvas.saveGame(1);
        press(UP, SELECT, SELECT, DOWN, SELECT);
        assertEquals(56, focused().type);
        // Gold is changed while the overwrite question is open, so the slot text shows whether the
        // save happened: declining keeps the old text, confirming makes it end in " 7".
        GameCanvas.gold = 7;
        press(RIGHT, SELECT);
        assertEquals(13, focused().type);
        assertFalse(GameCanvas.slotInfo[1].endsWith(" 7"));
        press(SELECT, LEFT, SELECT);
        assertTrue(GameCanvas.slotInfo[1].endsWith(" 7"));
    }

    @Test
    public void aPurchaseGrantsNothingUnlessTheCarrierAnswersPaid() {
        MenuTest.menu();
        Node.update(GameCanvas.lists[10], 4, 1, 1, 0, 0);
        GameCanvas.gold = 50;
        press(DOWN, DOWN, DOWN, DOWN, SELECT, SELECT);
        run(40);
        press(SELECT, SELECT, SELECT, SELECT);
        assertEquals(27, focused().type);
        assertEquals(1, GameCanvas.payStep);
        run(20);
        assertEquals(2177, GameCanvas.hintText);
        // The payment step starts at 1; unanswered, hint 2177 shows after 20 ticks and gold stays
        // 50.
        assertEquals(50, GameCanvas.gold);
        run(30);
        press(SELECT, SELECT, SELECT);
        SmsBilling.answerPaid = true;
        run(20);
        SmsBilling.answerPaid = false;
        assertEquals(2176, GameCanvas.hintText);
        // Answered paid, hint 2176 shows and 500 gold is added, from 50 to 550.
        assertEquals(550, GameCanvas.gold);
    }

    @Test
    public void goldBoughtOnTheTitleGoesIntoTheNextGame() {
        GameCanvas.openTitle();
        SmsBilling.answerPaid = true;
        press(LEFT, LEFT, SELECT, SELECT);
        run(20);
        SmsBilling.answerPaid = false;
        run(30);
        press(SELECT, RIGHT, RIGHT, SELECT);
        // Bought on the title, the 500 is added to the next game's 100 for 600; a game started
        // after that begins with 100 again.
        assertEquals(600, GameCanvas.gold);
        GameCanvas.openTitle();
        press(SELECT);
        assertEquals(100, GameCanvas.gold);
    }

    @Test
    public void anOptionTurnedOnSetsItsFlag() {
        MenuTest.menu();
        GameCanvas.featureFlags = 0;
        press(UP, SELECT, DOWN, SELECT, DOWN, DOWN, SELECT);
        assertEquals(43, focused().type);
        press(RIGHT, SELECT);
        assertEquals(4, GameCanvas.featureFlags);
        press(SELECT, LEFT, BACK);
        // Turning the option on sets featureFlags from 0 to 4, and leaving the screen keeps it.
        assertEquals(4, GameCanvas.featureFlags);
    }
}
