/*
 * Checks walking, collision, the shop keeper, the field menu, monster chases and sprite drawing on
 * the field map. Every test starts from a new game and keeps the leading sprite in hero. Moves are
 * made by holding a direction for some ticks and then reading posX and posY, so the expected
 * coordinates depend on the map and the walking speed.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class FieldTest extends Play {
    Sprite hero;

    @Before
    public void newGame() {
        GameCanvas.openTitle();
        press(SELECT);
        hero = GameCanvas.focusSprite;
    }

    @Test
    public void walkingMovesTheHeroUntilAWallAndThePartyFollows() {
        hold(LEFT, 5);
        assertEquals(90, hero.posX);
        assertTrue(GameCanvas.players[1].posX > hero.posX);
        hold(LEFT, 30);
        // Five ticks of LEFT bring him to 90 with players[1] still to his right; after 30 more
        // ticks he is stopped at 22.
        assertEquals(22, hero.posX);
    }

    @Test
    public void theMapsEdgeStopsHim() {
        hero.setPosition(144, 440);
        hold(DOWN, 20);
        // Twenty ticks of DOWN from 440 end at 470, not further.
        assertEquals(470, hero.posY);
    }

    @Test
    public void walkingAlongAWallOnHisRight() {
        hero.setPosition(442, 200);
        hold(UP, 5);
        assertEquals(442, hero.posX);
        assertEquals(170, hero.posY);
    }

    @Test
    public void heSlidesRoundACorner() {
        hero.setPosition(128, 84);
        hold(UP, 3);
        // Pushed UP at this corner he first moves right past 128, and only after three more ticks
        // gets above 84.
        assertTrue(hero.posX > 128);
        hold(UP, 3);
        assertTrue(hero.posY < 84);
    }

    @Test
    public void peopleStopHimAndTheShopKeeperOpensTheShop() {
        hero.setPosition(88, 140);
        hold(UP, 20);
        // Walking up from y 140 he halts at 104; ShopTest puts him at this same spot, 88 by 104,
        // before opening the shop with UP and SELECT.
        assertEquals(104, hero.posY);
        press(SELECT);
        assertEquals(9, GameCanvas.menu.type);
        press(BACK);
        hero.setPosition(60, 102);
        hold(RIGHT, 10);
        // Approached from the left, the keeper stops him at x 76, and SELECT still opens menu type
        // 9.
        assertEquals(76, hero.posX);
        press(SELECT);
        assertEquals(9, GameCanvas.menu.type);
    }

    @Test
    public void theLeftSoftKeyOpensTheFieldMenu() {
        press(SOFT_LEFT);
        assertEquals(2, GameCanvas.menu.type);
        press(BACK, BACK, SOFT_LEFT, BACK, SOFT_LEFT);
        // After leaving and reopening the menu twice, the focused widget is of type 2 again, the
        // same type as the menu itself.
        assertEquals(2, focused().type);
    }

    @Test
    public void aMonsterThatSeesHimChasesStartsABattleOfItsGroupsThenCoolsDown() {
        Sprite slime = GameCanvas.monsters[0];
        Graphics g = Image.createImage(320, 240).getGraphics();
        // The frame is painted once before the slime is moved, and painted again before bodies is
        // checked.
        IMARPG21.game.paint(g);
        slime.setPosition(hero.posX + 40, hero.posY);
        run(1);
        // After one tick with the slime 40 to his right, stats[10] must be positive.
        assertTrue(slime.stats[10] > 0);
        for (int i = 0; i < 40 && GameCanvas.state == GameCanvas.FIELD; i++) run(1);
        assertEquals(GameCanvas.BATTLE, GameCanvas.state);
        assertTrue(GameCanvas.encounterGroup == 0 || GameCanvas.encounterGroup == 1);
        assertEquals(0, slime.stats[1]);
        GameCanvas.units[3].attrs[3] = 1;
        press(SELECT, SELECT, BACK);
        // SELECT is pressed up to 300 times until the won battle leaves BATTLE.
        for (int i = 0; i < 300 && GameCanvas.state == GameCanvas.BATTLE; i++) press(SELECT);
        // For 70 ticks he is placed on the slime each tick and no new battle may start; within 20
        // more ticks one must start.
        for (int i = 0; i < 70; i++) {
            hero.setPosition(slime.posX, slime.posY);
            run(1);
        }
        assertEquals(GameCanvas.FIELD, GameCanvas.state);
        IMARPG21.game.paint(g);
        List<Sprite> bodies = Arrays.asList(GameCanvas.bodies);
        assertTrue(bodies.containsAll(Arrays.asList(GameCanvas.monsters)) && bodies.containsAll(Arrays.asList(GameCanvas.players)));
        for (int i = 0; i < 20 && GameCanvas.state == GameCanvas.FIELD; i++) {
            hero.setPosition(slime.posX, slime.posY);
            run(1);
        }
        assertEquals(GameCanvas.BATTLE, GameCanvas.state);
    }

    @Test
    public void aFramesOffsetMovesTheDrawnHeroByItOnce() {
        assertEquals(4, leftEdge(4) - leftEdge(0));
    }

    // Draws the hero at the middle of an image with his frame offset by dx; returns where his picture begins.
    int leftEdge(int dx) {
        Image image = Image.createImage(320, 240);
        hero.offsetX = (byte) dx;
        // The origin passed puts his position at the middle of the 320 by 240 image.
        hero.drawFrameParts(image.getGraphics(), hero.posX - 160, hero.posY - 120);
        // Reset so other tests draw him without the shift.
        hero.offsetX = 0;
        int[] row = new int[320];
        // Reads row 119 as ARGB ints; a new mutable image is white, which is -1, so the first
        // other value marks his left edge.
        image.getRGB(row, 0, 320, 0, 119, 320, 1);
        int x = 0;
        while (row[x] == -1) x++;
        return x;
    }
}
