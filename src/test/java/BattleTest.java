/*
 * Plays whole battles with Play's key helpers and checks the outcomes against worked formulas.
 * battle() clears any leftover script, starts a new game from the title and opens a fight with the
 * given group. round() and popupsUntilTurn() then tick the game until the command bar returns, the
 * fight ends or a given turn begins. Tests edit units[] before choosing commands so the numbers
 * can be predicted; units 0 to 2 are the ones given commands and units 3 and 4 are the ones
 * attacked.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest extends Play {
    /**
     * Holds the array GameCanvas.units refers to when this class loads, so these tests depend on
     * GameCanvas filling and clearing that same array rather than replacing it.
     */
    static Sprite[] units = GameCanvas.units;

    static void battle(int group) {
        // All tests share GameCanvas's static state, so a script left running by an earlier test
        // is released and dropped before the new game starts.
        if (GameCanvas.script != null) GameCanvas.script.release();
        GameCanvas.script = null;
        GameCanvas.openTitle();
        press(SELECT);
        GameCanvas.startBattle(group);
    }

    // Runs the round's scripts until the command bar is back or the battle is over.
    static void round() {
        // The 600-tick cap ends the loop even if no menu ever returns, so a stuck battle fails an
        // assertion instead of hanging.
        for (int i = 0; i < 600 && (GameCanvas.script != null || GameCanvas.menu == null); i++) run(1);
    }

    @Test
    public void aMembersAttackLowersTheEnemysHpByTheRule() {
        battle(0);
        units[3].attrs[15] = 0;
        press(SELECT, SELECT, BACK);
        round();
        // 2 / 2 is 1, so the expected value is 22 - 14 = 8.
        assertEquals(22 - (15 - 2 / 2), units[3].attrs[3]);
    }

    @Test
    public void aStatusChangesTheDamage() {
        battle(0);
        units[0].statusEffects[45] = 3;
        units[0].recalcStats();
        units[3].attrs[15] = 0;
        press(SELECT, SELECT, BACK);
        round();
        // recalcStats() runs after the status is set and before the command; 15 * 30 / 100
        // truncates 450 / 100 to 4, so the expected value is 22 - (15 + 4 - 1) = 4.
        assertEquals(22 - (15 + 15 * 30 / 100 - 1), units[3].attrs[3]);
    }

    @Test
    public void aRoundsScriptsRunToTheirEndAndGiveTheirTasksBack() {
        battle(3);
        press(SELECT, SELECT, SELECT, SELECT, SELECT, SELECT);
        assertNotNull(GameCanvas.script);
        run(30);
        // The pool top must drop below 31 while the scripts run and be back at exactly 31 after
        // round(), so every task the scripts took has been returned.
        assertTrue(Task.poolTop < 31);
        round();
        assertEquals(31, Task.poolTop);
        assertEquals(1, GameCanvas.menu.type);
    }

    @Test
    public void aWonBattlePaysOutAndGoesBackToTheField() {
        battle(1);
        // With attrs[3] at 1 on both attacked units, one round ends the fight and the result menu
        // of type 42 appears.
        units[3].attrs[3] = units[4].attrs[3] = 1;
        int gold = GameCanvas.gold;
        press(SELECT, SELECT, SELECT, SELECT, SELECT, SELECT);
        round();
        assertEquals(42, GameCanvas.menu.type);
        assertEquals(gold + 10, GameCanvas.gold);
        assertEquals(2, GameCanvas.lists[0].findByKey(70).value);
        assertEquals(2, GameCanvas.lists[6].findByKey(150).value);
        assertEquals(12, units[0].attrs[1]);
        press(SELECT, SELECT);
        assertEquals(GameCanvas.FIELD, GameCanvas.state);
        // The two closing presses return to the field and empty slot 3 of units.
        assertNull(units[3]);
    }

    @Test
    public void aBeatenBossEntersTheRecords() {
        battle(4);
        units[3].attrs[3] = 1;
        press(SELECT, SELECT, BACK);
        round();
        // result reads 1 after this win and 2 after the defeat in the next test.
        assertEquals(1, GameCanvas.result);
        // This entry keyed 4 in lists[10] is the one MenuTest and SaveTest insert by hand.
        assertNotNull(GameCanvas.lists[10].findByKey(4));
        // attrs[0] is the number SaveTest finds after "Lv" in a slot's text.
        assertEquals(3, units[0].attrs[0]);
    }

    @Test
    public void fleeingFromABossFailsAndADefeatEndsOnTheTitle() {
        battle(5);
        units[0].attrs[3] = 1;
        units[1].attrs[3] = units[2].attrs[3] = 0;
        press(LEFT, SELECT);
        round();
        assertEquals(2, GameCanvas.result);
        press(SELECT);
        run(2);
        assertEquals(GameCanvas.TITLE, GameCanvas.state);
    }

    // Runs the scripts until the turn-th action is about to start.
    static void untilTurn(int turn) {
        popupsUntilTurn(0, turn);
    }

    // Runs the scripts until the turn-th action is about to start; returns how many HP numbers over the unit played out.
    static int popupsUntilTurn(int unit, int turn) {
        int shown = 0;
        for (int i = 0; i < 600 && GameCanvas.turn < turn; i++) {
            run(1);
            // Counts each tick on which the unit's popup timer reads exactly 11, and treats one
            // such reading as one number shown.
            if (GameCanvas.popupTime[unit] == 11) shown++;
        }
        return shown;
    }

    @Test
    public void aTwoHitSkillHitsTwiceAndThenCoolsDown() {
        battle(4);
        units[3].attrs[15] = 0;
        press(RIGHT, RIGHT, RIGHT, SELECT, RIGHT, RIGHT, RIGHT, SELECT, RIGHT, SELECT);
        assertEquals(37, focused().type);
        press(SELECT, SELECT);
        assertEquals(2, popupsUntilTurn(3, 3));
        // 13 * 80 / 100 truncates to 10 and 8 / 2 is 4, so each hit takes 6, and two hits leave
        // 160 - 12 = 148.
        assertEquals(160 - 2 * (13 * 80 / 100 - 8 / 2), units[3].attrs[3]);
        assertEquals(3, units[2].findSkill(101).tag);
        round();
        // The skill's tag reads 3 right after use and 2 after one more round.
        assertEquals(2, units[2].findSkill(101).tag);
        press(RIGHT, RIGHT, RIGHT, SELECT, RIGHT, RIGHT, RIGHT, SELECT, RIGHT, SELECT, SELECT);
        assertEquals(37, GameCanvas.menu.children[0].type);
        // Choosing the skill again is refused: hint 61 shows, the script ends within 30 ticks and
        // the command bar comes back for member 2.
        assertEquals(61, GameCanvas.hintText);
        run(30);
        assertNull(GameCanvas.script);
        assertEquals(2, GameCanvas.member);
        assertEquals(1, focused().type);
    }

    @Test
    public void aPotionHealsTheChosenAllyAndLeavesTheBag() {
        battle(0);
        units[1].attrs[3] = 10;
        press(RIGHT, RIGHT, SELECT);
        assertEquals(52, focused().type);
        press(SELECT, DOWN, SELECT, BACK);
        untilTurn(1);
        // 10 rises to 40, and the bag's key 0 drops from 3 to 2.
        assertEquals(40, units[1].attrs[3]);
        assertEquals(2, GameCanvas.lists[0].findByKey(0).value);
    }

    @Test
    public void theLastPotionChosenTwiceHealsOnceAndTheSecondUseShowsNoNumber() {
        battle(0);
        // The bag's key 0 is left holding 1, so the second use finds nothing: one heal, the entry
        // gone, and no number shown over units[1] up to turn 2.
        Node.update(GameCanvas.lists[0], 0, 0, 1, 0, 0);
        units[1].attrs[3] = 10;
        press(RIGHT, RIGHT, SELECT, SELECT, DOWN, SELECT, RIGHT, RIGHT, SELECT, SELECT, DOWN, SELECT, BACK);
        untilTurn(1);
        assertEquals(40, units[1].attrs[3]);
        assertNull(GameCanvas.lists[0].findByKey(0));
        assertEquals(0, popupsUntilTurn(1, 2));
    }

    @Test
    public void defendingSoftensTheBlow() {
        battle(0);
        units[1].attrs[3] = units[2].attrs[3] = 0;
        units[0].statusEffects[44] = 2;
        press(RIGHT, RIGHT, RIGHT, SELECT);
        untilTurn(2);
        // 8 * 50 / 100 is 4, so (8 + 4) / 2 is 6 and 7 - 6 is 1; Math.max keeps the result at
        // least 1, leaving 60 - 1 = 59.
        assertEquals(60 - Math.max(1, 7 - (8 + 8 * 50 / 100) / 2), units[0].attrs[3]);
        round();
        assertEquals(1, units[0].statusEffects[44]);
    }

    @Test
    public void autoQueuesAnAttackForEveryMemberAndStatusShowsAndHides() {
        battle(0);
        press(LEFT, LEFT, SELECT);
        assertEquals(39, GameCanvas.menu.children[0].type);
        assertTrue(GameCanvas.menu.children[0].visible);
        press(SELECT);
        // On this entry each SELECT flips the child's visibility, and LEFT hides it.
        assertFalse(GameCanvas.menu.children[0].visible);
        press(SELECT);
        assertTrue(GameCanvas.menu.children[0].visible);
        press(LEFT);
        assertFalse(GameCanvas.menu.children[0].visible);
        press(SELECT);
        assertEquals(4, GameCanvas.turnCount);
        // Confirming queues four actions; entries 0, 4 and 8 of actionQueue, stepping by 4, must
        // each be 0.
        for (int i = 0; i < 12; i += 4) assertEquals(0, GameCanvas.actionQueue[i]);
    }
}
