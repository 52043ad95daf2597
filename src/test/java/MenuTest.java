/*
 * Exercises the field menu screens on a fresh game: party status, using and equipping bag items,
 * skill upgrades, rematches, list screens and returning to the title. menu() starts a new game and
 * opens the menu with its tutorial skipped, and bag() writes a bag count directly. Tests then move
 * through the screens by key presses and check the focused widget's type, the hint text, and the
 * stats, gold and lists that changed. The last test checks Node.update on its own list head.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends Play {
    static Sprite[] players;

    // A new game with the field menu open (its tutorial skipped).
    static void menu() {
        GameCanvas.openTitle();
        // SELECT starts the new game, SOFT_LEFT opens the menu, and BACK leaves the tutorial that
        // this first opening starts.
        press(SELECT, SOFT_LEFT, BACK);
        // Read again on each call because every call makes a new game.
        players = GameCanvas.players;
    }

    /**
     * Writes n of item id into the bag, lists[0], and the tests read that exact count back;
     * ShopTest sets 5 of item 70, sells 3 and expects 2.
     */
    static void bag(int id, int n) {
        Node.update(GameCanvas.lists[0], id, 0, n, 0, 0);
    }

    @Test
    public void theTutorialPlaysTheMenuOnceThenLeavesItToThePlayer() {
        GameCanvas.openTitle();
        press(SELECT, SOFT_LEFT);
        // Widget.mode is 2 while the first opening plays itself.
        assertEquals(2, Widget.mode);
        press(SELECT);
        boolean items = false, equip = false;
        // Runs up to 400 ticks until mode returns to 0, noting whether the focus passed widget
        // types 7 and 6 on the way.
        for (int i = 0; i < 400 && Widget.mode != 0; i++) {
            run(1);
            items |= focused().type == 7;
            equip |= focused().type == 6;
        }
        assertTrue(items && equip);
        assertEquals(0, Widget.mode);
        assertFalse(GameCanvas.tutor.visible);
        press(DOWN);
        // Once the tutorial is over, the player's DOWN sets the cursor stored at index 9 to 1, and
        // reopening the menu leaves mode at 0.
        assertEquals(1, GameCanvas.cursorPositions[9]);
        press(BACK, SOFT_LEFT);
        assertEquals(0, Widget.mode);
    }

    @Test
    public void partyShowsAMembersStatus() {
        menu();
        press(SELECT, RIGHT, SELECT);
        assertEquals(40, focused().type);
        // Type 40 shows the member picked with RIGHT, whose index 1 is in params[0].
        assertEquals(1, focused().params[0]);
        assertEquals(11, focused().itemCount);
        press(BACK);
        assertEquals(5, focused().type);
    }

    @Test
    public void aPotionUsedOnAMemberHealsHimAndLeavesTheBag() {
        menu();
        players[1].attrs[3] = 10;
        press(DOWN, SELECT, SELECT, SELECT);
        assertEquals(5, focused().type);
        press(RIGHT, SELECT);
        run(1);
        assertEquals(70, GameCanvas.hintText);
        // 10 rises to 40 and the bag's key 0 drops from 3 to 2, the same numbers as the battle
        // potion test; hint 70 shows after one tick.
        assertEquals(40, players[1].attrs[3]);
        assertEquals(2, GameCanvas.lists[0].findByKey(0).value);
    }

    @Test
    public void equippingRaisesAStatAndRemovingRestoresIt() {
        menu();
        bag(11, 1);
        press(DOWN, DOWN, SELECT, SELECT, SELECT);
        assertEquals(17, focused().type);
        press(SELECT);
        assertEquals(18, focused().type);
        press(SELECT);
        run(30);
        assertFalse(GameCanvas.child(focused(), 57).visible);
        // Item 11 raises attrs[4] by 8, from 12 to 20, and puts key 10 in the bag; removing it
        // restores 12 and leaves -1 in equipment slot 0.
        assertEquals(12 + 8, players[0].attrs[4]);
        assertNotNull(GameCanvas.lists[0].findByKey(10));
        press(SELECT, DOWN, SELECT);
        assertEquals(12, players[0].attrs[4]);
        assertEquals(-1, players[0].equipment[0]);
    }

    @Test
    public void aThingFromTheBagIsEquippedOnTheMemberChosenInTheList() {
        menu();
        bag(13, 1);
        press(DOWN, SELECT, SELECT, RIGHT, SELECT);
        assertEquals(52, focused().type);
        assertEquals(2, focused().itemCount);
        press(DOWN, SELECT);
        assertEquals(13, players[2].equipment[0]);
        // Type 52 offers two entries; DOWN picks players[2], whose attrs[4] rises from 10 by 14.
        assertEquals(10 + 14, players[2].attrs[4]);
    }

    @Test
    public void aSkillUpgradeCostsGoldAndNeedsTheSkillItBuildsOn() {
        menu();
        press(DOWN, DOWN, DOWN, SELECT, SELECT);
        assertEquals(25, focused().type);
        press(SELECT);
        // Hint 72 is also what ShopTest sees when gold is short; after 40 ticks the retry with 200
        // gold leaves 50, a cost of 150.
        assertEquals(72, GameCanvas.hintText);
        GameCanvas.gold = 200;
        run(40);
        press(SELECT);
        assertNotNull(players[0].findSkill(106));
        run(30);
        press(BACK, DOWN);
        // The learned skill 106 also heads the list opened with DOWN and appears in lists[5].
        assertEquals(106, focused().topNode.key);
        assertEquals(50, GameCanvas.gold);
        assertNotNull(GameCanvas.lists[5].findByKey(106));
    }

    @Test
    public void aRematchTakesItsGoldAndStartsTheBattle() {
        menu();
        Node.update(GameCanvas.lists[10], 4, 1, 1, 0, 0);
        GameCanvas.gold = 50;
        press(DOWN, DOWN, DOWN, DOWN, SELECT, SELECT);
        assertEquals(61, focused().type);
        run(40);
        assertEquals(22, focused().type);
        press(SELECT, SELECT);
        assertEquals(62, focused().type);
        press(SELECT);
        // With 50 gold the flow ends on type 27, the screen the title's buy entry opens; with 100
        // gold the rematch takes 80, leaves 20 and starts group 4.
        assertEquals(27, focused().type);
        press(BACK, BACK);
        GameCanvas.gold = 100;
        press(SELECT);
        assertEquals(20, GameCanvas.gold);
        assertEquals(GameCanvas.BATTLE, GameCanvas.state);
        assertEquals(4, GameCanvas.group);
    }

    @Test
    public void keyItemsMaterialsAndTheBestiaryListWhatTheyHold() {
        menu();
        bag(60, 1);
        bag(70, 2);
        Node.update(GameCanvas.lists[6], 150, 1, 3, 0, 0);
        press(DOWN, SELECT, DOWN, SELECT);
        assertEquals(26, focused().type);
        assertEquals(1, focused().itemCount);
        press(SELECT);
        assertEquals(60, focused().children[0].params[1]);
        press(BACK, BACK, SELECT, DOWN, DOWN, SELECT);
        assertEquals(4, focused().type);
        // The list opened here shows the 2 of item 70 at its top, and the earlier one held the
        // single item 60.
        assertEquals(2, focused().topNode.value);
        press(BACK, DOWN, DOWN, DOWN, SELECT, RIGHT);
        assertEquals(11, focused().type);
        assertEquals(1, focused().children[0].itemCount);
        press(LEFT);
        assertEquals(8, focused().type);
    }

    @Test
    public void systemReturnsToTheTitleOnlyWhenConfirmed() {
        menu();
        press(UP, SELECT, DOWN, DOWN, SELECT);
        assertEquals(56, focused().type);
        press(RIGHT, SELECT);
        assertEquals(47, focused().type);
        press(SELECT, LEFT, SELECT);
        assertEquals(GameCanvas.TITLE, GameCanvas.state);
    }

    @Test
    public void aListKeepsItsEntriesWhenItsHeadsKeyOrAKeyBelowItIsUpdated() {
        Node head = GameCanvas.head();
        Node.update(head, 3, 0, 1, 0, 0);
        Node.update(head, -2, 0, 4, 0, 0);
        Node.update(head, -2, 1, 1, 0, 0);
        // Updating key -2 with 4 and then 1 gives 5, and key 3 keeps its 1 after key -1 is
        // updated.
        assertEquals(5, head.findByKey(-2).value);
        Node.update(head, -1, 2, 1, 0, 0);
        assertEquals(1, head.findByKey(3).value);
        // The list is emptied and its head recycled only when every assertion above has passed.
        GameCanvas.clearList(head);
        head.recycle();
    }
}
