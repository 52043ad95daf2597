/*
 * Covers buying from the field shop keeper and trading through the menu's trader. bag() reads one
 * entry of the bag, lists[0]. Each test checks the gold, the bag counts and the counts in
 * lists[3], which move opposite to the bag.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest extends Play {
    static Node bag(int id) {
        return GameCanvas.lists[0].findByKey(id);
    }

    @Test
    public void buyingTakesGoldAndFillsTheBagAndIsRefusedWithoutTheGold() {
        GameCanvas.openTitle();
        press(SELECT);
        GameCanvas.focusSprite.setPosition(88, 104);
        press(UP, SELECT);
        assertEquals(9, GameCanvas.menu.type);
        press(DOWN, SELECT, SELECT);
        assertEquals(18, focused().type);
        assertEquals(10, focused().params[0]);
        press(SELECT);
        // Item 10 costs 20, taking gold from 100 to 80.
        assertEquals(80, GameCanvas.gold);
        assertEquals(1, bag(10).value);
        GameCanvas.gold = 5;
        run(30);
        press(SELECT);
        assertEquals(72, GameCanvas.hintText);
        assertEquals(5, GameCanvas.gold);
        // With 5 gold the second purchase is refused with hint 72 and nothing changes.
        assertEquals(1, bag(10).value);
        run(30);
        press(BACK, BACK);
        assertEquals(9, focused().type);
        press(BACK);
        assertNull(GameCanvas.menu);
    }

    @Test
    public void sellingAQuantityGivesGoldAndTakesItFromTheBag() {
        BattleTest.battle(0);
        press(SELECT); // Attack's target list: nothing chosen to trade yet
        MenuTest.menu();
        MenuTest.bag(70, 5);
        MenuTest.bag(71, 1);
        press(DOWN, SELECT, DOWN, DOWN, SELECT, SELECT);
        assertEquals(32, focused().type);
        press(RIGHT, BACK);
        run(1); // Materials refill the list the grid points at each tick
        press(SELECT);
        assertEquals(71, focused().children[0].topNode.next.key);
        press(SELECT, SELECT);
        assertEquals(33, focused().type);
        press(UP, UP, SELECT);
        // Selling 3 of the 5 at 8 each gives 100 + 24 = 124, leaves 2 in the bag and raises
        // lists[3]'s 6 to 9.
        assertEquals(100 + 3 * 8, GameCanvas.gold);
        assertEquals(2, bag(70).value);
        assertEquals(6 + 3, GameCanvas.lists[3].findByKey(70).value);
    }

    @Test
    public void buyingFromTheTraderCostsTwiceThePriceAndIsLimitedByTheGold() {
        MenuTest.menu();
        GameCanvas.gold = 50;
        press(DOWN, SELECT, DOWN, DOWN, SELECT, SELECT, SELECT, SELECT);
        assertEquals(33, focused().type);
        assertEquals(2, focused().itemCount);
        press(UP, UP, UP, SELECT);
        // Two are bought for 2 * 20, leaving 10 of the 50; the bag goes from 3 to 5 and lists[3]
        // from 5 to 3.
        assertEquals(50 - 2 * 20, GameCanvas.gold);
        assertEquals(3 + 2, bag(0).value);
        assertEquals(5 - 2, GameCanvas.lists[3].findByKey(0).value);
    }
}
