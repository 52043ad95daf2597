import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game itself: its state and data, the loop, and the handlers and drawers
 * that the widgets, sprites and battle-script tasks call.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    // Game states.
    static final int TITLE = 0, FIELD = 1, BATTLE = 2;
    // itemTable columns used by the game (22, 23, 29 and 30 are read by Sprite).
    static final int KIND = 0, PRICE = 1, ATK = 2, DEF = 3, HP = 4, USERS = 5, STATUS = 6, COOLDOWN = 7,
            HITS = 8, EXP = 9, GOLD = 10, DROP = 11, SKILL = 12, TYPE = 13;
    // Sprite type ids: party 0-2, people 3-4, monsters 5-9, window skin, balloon.
    static final int SKIN = 10, BALLOON = 11;

    static volatile boolean paused;
    static volatile Thread loop;
    static final Object lock = new Object();
    static int keysHeld, keysDown, keysOnce;
    static final Random random = new Random();
    static String[] strings;
    static Image[] images = new Image[12];
    static Image[] tiles = new Image[4];

    static int state, ticks, gold;
    static Widget menu;
    static int[] cursorPositions = new int[40];
    static int activeSlot = -1;
    /**
     * Four commands of four ints each; an entry whose command is -1 ends the queue.
     */
    static int[] actionQueue = new int[16];
    static int featureFlags, hintText, payStep;
    static String message;
    static boolean encountered, cursorJumped;
    static int encounterGroup;

    /**
     * Rows by id. KIND values in the data include 0 for usable things, 1-6 for equipment going
     * into slot kind - 1, 8 for skills, 9 for monsters and 12 for materials.
     */
    static int[][] itemTable = new int[160][31];
    static int[][] statusTable = new int[69][6];
    /**
     * The heads in use: 0 the bag, 3 the trader's stock, 5 the skill book, 6 the bestiary, 10 the
     * bosses beaten.
     */
    static Node[] lists = new Node[11];
    static Node itemHead;
    static Sprite[] players;
    static int[] partyOrder = new int[3];
    static int partySize;
    static Sprite focusSprite;

    // Rows of itemTable: id: kind price atk def hp users status cooldown hits exp gold drop skill type, then
    // the entry it upgrades from (22), the linked entry (23), rarity (29) and flags (30).
    private static final String ITEMS =
        "0:0 10 0 0 30 7 0 0 0 0 0 -1 -1 0 -1 -1 0 0;1:0 40 0 0 80 7 0 0 0 0 0 -1 -1 0 -1 -1 1 0;"
        + "2:0 150 0 0 999 7 0 0 0 0 0 -1 -1 0 -1 -1 3 0;3:0 30 0 0 0 7 47 0 0 0 0 -1 -1 0 -1 -1 1 0;"
        + "10:1 20 3 0 0 7 0 0 0 0 0 -1 -1 0 -1 -1 0 0;11:1 80 8 0 0 7 0 0 0 0 0 -1 -1 0 10 -1 1 0;"
        + "12:1 30 4 0 0 2 0 0 0 0 0 -1 -1 0 -1 -1 0 0;13:1 200 14 0 0 5 0 0 0 0 0 -1 -1 0 11 -1 2 0;"
        + "20:2 15 0 2 0 7 0 0 0 0 0 -1 -1 0 -1 -1 0 0;21:2 60 0 5 0 7 0 0 0 0 0 -1 -1 0 20 -1 1 0;"
        + "22:2 180 0 9 0 5 0 0 0 0 0 -1 -1 0 21 -1 2 0;30:3 10 0 1 0 7 0 0 0 0 0 -1 -1 0 -1 -1 0 0;"
        + "31:3 90 0 4 0 7 0 0 0 0 0 -1 -1 0 30 -1 1 0;40:4 25 0 2 0 7 0 0 0 0 0 -1 -1 0 -1 -1 0 0;"
        + "41:4 110 0 5 0 5 0 0 0 0 0 -1 -1 0 40 -1 1 0;50:5 0 0 0 20 7 0 0 0 0 0 -1 -1 0 -1 -1 3 0;"
        + "51:5 0 3 0 0 7 0 0 0 0 0 -1 -1 0 -1 -1 2 0;55:6 0 0 2 10 7 0 0 0 0 0 -1 -1 0 -1 -1 2 0;"
        + "60:7 0 0 0 0 7 0 0 0 0 0 -1 -1 0 -1 -1 1 0;61:7 0 0 0 0 7 0 0 0 0 0 -1 -1 0 -1 -1 3 0;"
        + "70:12 8 0 0 0 7 0 0 0 0 0 -1 -1 0 -1 -1 0 0;71:12 15 0 0 0 7 0 0 0 0 0 -1 -1 0 -1 -1 1 0;"
        + "72:12 25 0 0 0 7 0 0 0 0 0 -1 -1 0 -1 -1 2 0;"
        + "100:8 0 150 0 0 7 0 2 1 0 0 -1 -1 0 -1 107 1 0;101:8 0 80 0 0 7 0 3 2 0 0 -1 -1 0 -1 -1 1 0;"
        + "102:8 0 0 0 40 7 0 2 1 0 0 -1 -1 0 -1 -1 1 2;103:8 0 90 0 0 7 0 3 1 0 0 -1 -1 0 -1 -1 2 1;"
        + "104:8 0 0 0 0 7 44 3 1 0 0 -1 -1 0 -1 -1 1 4;105:8 0 110 0 0 7 46 2 1 0 0 -1 -1 0 -1 -1 1 0;"
        + "106:8 150 220 0 0 7 0 3 1 0 0 -1 -1 0 100 -1 3 0;107:8 0 200 0 0 7 0 2 1 0 0 -1 -1 0 -1 -1 2 0;"
        + "108:8 0 0 0 0 7 47 4 1 0 0 -1 -1 0 -1 -1 2 4;109:8 0 120 0 0 7 0 3 1 0 0 -1 -1 0 -1 -1 3 1;"
        + "110:8 120 0 0 100 7 0 3 1 0 0 -1 -1 0 102 -1 3 2;"
        + "150:9 0 7 2 22 0 0 0 0 6 5 70 -1 5 -1 -1 0 0;151:9 0 11 3 34 0 0 0 0 10 9 71 105 6 -1 -1 1 0;"
        + "152:9 0 9 2 18 0 0 0 0 7 6 0 -1 7 -1 -1 0 0;153:9 0 16 8 160 0 0 0 0 60 80 61 108 8 -1 -1 3 0;"
        + "154:9 0 22 10 260 0 0 0 0 120 150 72 109 9 -1 -1 4 0";
    // Timed statuses 43..68: up to three (derived stat, value) pairs each.
    private static final String STATUSES = "44:4 50;45:2 30;46:27 1 28 5;47:26 1 2 20;48:12 30";
    // Sprite sheets: width and height of each placeholder image, by type id.
    private static final short[] SHEETS = { 16, 24, 16, 24, 16, 24, 16, 24, 16, 24, 16, 16, 20, 16, 16, 12,
            32, 32, 32, 32, 16, 16, 8, 8 };

    GameCanvas() {
        setFullScreenMode(true);
        // The pools must exist before openTitle obtains its menu widget.
        Node.initPool();
        Widget.initPool();
        Task.initPool();
        // Images and animation tables must be loaded before any Sprite is made, the skin's
        // included.
        loadData();
        // actionQueue starts as zeros, which would read as queued entries (actionQueue[i] >= 0).
        // -1 marks the queue empty.
        clearActions();
        Widget.setSkin(new Sprite(0, SKIN, 0, images[SKIN], true));
        openTitle();
    }

    // ---------------------------------------------------------------- data

    private static void loadData() {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream("/strings.txt");
            byte[] buf = new byte[8192];
            int n = 0;
            for (int r; (r = in.read(buf, n, buf.length - n)) > 0; ) {
                n += r;
                // The buffer grows before the next read: a full buffer would make the read ask for
                // 0 bytes, which returns 0 and would end the loop early.
                if (n == buf.length) {
                    byte[] grown = new byte[n * 2];
                    System.arraycopy(buf, 0, grown, 0, n);
                    buf = grown;
                }
            }
            in.close();
            String all = new String(buf, 0, n, "UTF-8");
            int lines = 0;
            for (int i = 0; i < all.length(); i++) if (all.charAt(i) == '\n') lines++;
            // One string per line: n newlines give n + 1 entries, so a trailing newline leaves an
            // empty last string.
            strings = new String[lines + 1];
            for (int i = 0, start = 0; i <= lines; i++) {
                int end = all.indexOf('\n', start);
                strings[i] = all.substring(start, end < 0 ? all.length() : end);
                start = end + 1;
            }
            // Twelve sheets by sprite type id (0-11, SKIN and BALLOON included) and four field
            // tiles, indexed by the MAP digits 0-3.
            for (int i = 0; i < 12; i++) images[i] = Image.createImage("/s" + i + ".png");
            for (int i = 0; i < 4; i++) tiles[i] = Image.createImage("/t" + i + ".png");
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Rows absent from ITEMS keep -1 in the upgrade and link columns, so they read as having
        // none. Their other columns stay 0, price included, which keeps them out of the shop.
        for (int i = 0; i < itemTable.length; i++) itemTable[i][22] = itemTable[i][23] = -1;
        // The 18 values of each ITEMS row go to these columns in order; a row with more values
        // than this map would run past it.
        fillRows(ITEMS, itemTable, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 22, 23, 29, 30 });
        fillRows(STATUSES, statusTable, null);
        buildAnimations();
    }

    // Parses "id:v v v;id:v ..." into table rows; columns names the column of each value (null: in order).
    private static void fillRows(String data, int[][] table, int[] columns) {
        int row = 0, col = 0, value = 0, sign = 1;
        boolean digits = false;
        // One step past the end reads as ';', so the last value is stored.
        for (int i = 0; i <= data.length(); i++) {
            char c = i < data.length() ? data.charAt(i) : ';';
            // A '-' only sets the sign of the number that follows; any other non-digit ends the
            // number.
            if (c == '-') {
                sign = -1;
            } else if (c >= '0' && c <= '9') {
                value = value * 10 + c - '0';
                digits = true;
            } else if (digits) {
                // Example: "3:0 30 -1" sets row 3, then columns 0, 1 and 2 to 0, 30 and -1.
                if (c == ':') {
                    row = value;
                    col = 0;
                } else {
                    table[row][columns == null ? col : columns[col]] = sign * value;
                    col++;
                }
                value = 0;
                sign = 1;
                digits = false;
            }
        }
    }

    // Animation tables for the one-colour placeholder sheets: one frame (the whole sheet), one part
    // standing on the sprite's position; 16 one-frame animations (stand, walk, -, run, by direction).
    // The window skin's frames 0-14 are corners (4x4), horizontal (16x3) and vertical (3x16) edges;
    // its animation 0 is a short one-shot sweep of a small square (the record entry's animation).
    private static void buildAnimations() {
        // One table per sprite type id 0-11, matching images and the 24 SHEETS values (a width and
        // a height each).
        int types = 12;
        Sprite.frameRects = new short[types][];
        Sprite.partData = new short[types][];
        Sprite.partStarts = new short[types][];
        Sprite.frameIds = new byte[types][];
        Sprite.animStarts = new short[types][];
        Sprite.frameTimes = new byte[types][];
        Sprite.frameOffsets = new byte[types][];
        for (int t = 0; t < types; t++) {
            short w = SHEETS[t * 2], h = SHEETS[t * 2 + 1];
            int anims = t == SKIN ? 1 : 16, frames = t == SKIN ? 8 : 16;
            Sprite.frameRects[t] = new short[] { 0, 0, w, h };
            Sprite.partData[t] = new short[] { 0, (short) -h, (short) -(w >> 1), 0 };
            Sprite.partStarts[t] = new short[] { 0, 4 };
            Sprite.animStarts[t] = new short[anims + 1];
            Sprite.frameIds[t] = new byte[frames];
            Sprite.frameTimes[t] = new byte[frames];
            Sprite.frameOffsets[t] = new byte[frames * 2];
            // With 16 animations over 16 frames, animation a is frame a alone. The skin's single
            // animation spans frames 0-7 (starts 0 and 8).
            for (int a = 0; a <= anims; a++) Sprite.animStarts[t][a] = (short) (a * frames / anims);
            for (int f = 0; f < frames; f++) Sprite.frameTimes[t][f] = 2;
        }
        short[] r = new short[60];
        short[] parts = new short[32];
        short[] starts = new short[9];
        for (int f = 0; f < 15; f++) {
            // Frame f is a corner for f % 3 == 0 (4x4), a horizontal edge for 1 (16x3) and a
            // vertical edge for 2 (3x16). All fifteen rectangles start at 0,0 of the skin sheet.
            int k = f % 3;
            r[f * 4 + 2] = (short) (k == 1 ? 16 : k == 0 ? 4 : 3);
            r[f * 4 + 3] = (short) (k == 2 ? 16 : k == 0 ? 4 : 3);
        }
        for (int f = 0; f < 8; f++) {
            parts[f * 4 + 1] = (short) -2;
            // Frame f has one part, whose third value steps by 8 from -30 (f = 0) to 26 (f = 7);
            // at 3 ticks a frame, the sweep lasts 24 ticks.
            parts[f * 4 + 2] = (short) (f * 8 - 30);
            starts[f + 1] = (short) (f * 4 + 4);
            Sprite.frameIds[SKIN][f] = (byte) f;
            Sprite.frameTimes[SKIN][f] = 3;
        }
        Sprite.frameRects[SKIN] = r;
        Sprite.partData[SKIN] = parts;
        Sprite.partStarts[SKIN] = starts;
    }

    static String getString(int i) {
        // Out of range gives "". Note that 438 + -1 is 437, so an empty equipment slot (-1) shows
        // string 437, the same text as an empty list or save slot.
        return i >= 0 && i < strings.length ? strings[i] : "";
    }

    // Draws text wrapped at word breaks into width pixels from line skip on, at most max lines
    // (g null: only counts); returns the number of lines the whole text takes.
    static int drawText(Graphics g, String s, int x, int y, int width, int skip, int max) {
        int lines = 0;
        for (int start = 0, n = s.length(); start < n; lines++) {
            int end = start, fit = start;
            // The line widens a character at a time while it fits; fit remembers the last word
            // end, where the line breaks.
            while (end < n && font.substringWidth(s, start, end - start + 1) <= width) {
                end++;
                if (end == n || s.charAt(end) == ' ') fit = end;
            }
            // A word wider than the line is cut where it stops fitting. At least one character is
            // taken, so the loop always advances, even for width 0.
            if (fit == start) fit = Math.max(end, start + 1);
            if (g != null && lines >= skip && lines < skip + max)
                g.drawString(s.substring(start, fit), x, y + (lines - skip) * fontHeight, 20);
            // Spaces at a break are skipped, so no line starts with one.
            for (start = fit; start < n && s.charAt(start) == ' '; start++) {}
        }
        // Counts every line, including those outside skip..skip + max.
        return lines;
    }

    // Lines the text wraps to in width pixels (mode: kept by callers, the wrapping is the same).
    static int measureText(String text, int width, int mode) {
        return drawText(null, text, 0, 0, width, 0, 0);
    }

    // ---------------------------------------------------------------- arithmetic

    static int randomRange(int low, int high) {
        // The shift makes the value non-negative before the %. Requires high >= low, since a high
        // - low + 1 of 0 would divide by zero. Example: randomRange(1, 3) gives 1 + r % 3, one of
        // 1, 2 or 3.
        return low + (random.nextInt() >>> 1) % (high - low + 1);
    }

    // Division rounded away from zero.
    static int divideRoundUp(int a, int b) {
        // For b > 0: 7 and 2 give (7 + 1) / 2 = 4; -7 and 2 give (-7 - 1) / 2 = -4.
        return (a + (a >= 0 ? b - 1 : 1 - b)) / b;
    }

    static int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    // Direction from one point to another: 0 up, 1 right, 2 down, 3 left (-1: the same point).
    static int directionTo(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1, dy = y2 - y1;
        if (dx == 0 && dy == 0) return -1;
        // Ties between |dx| and |dy| go to the vertical direction.
        if (Math.abs(dx) > Math.abs(dy)) return dx > 0 ? 1 : 3;
        return dy > 0 ? 2 : 0;
    }

    // Whether two rectangles overlap.
    static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // The game's arithmetic table: 0 set, 1 add, 2 subtract, 3 multiply, 4 divide, 5 smaller, 6 larger.
    static int applyOperation(int value, int op, int amount) {
        switch (op) {
            case 1: return value + amount;
            case 2: return value - amount;
            case 3: return value * amount;
            // Division by zero leaves the value as it was.
            case 4: return amount == 0 ? value : value / amount;
            case 5: return Math.min(value, amount);
            case 6: return Math.max(value, amount);
        }
        // Op 0 and any unknown op set the value to amount.
        return amount;
    }

    // ---------------------------------------------------------------- keys and loop

    // Key bit of a key code (arrows, select, soft keys, digits, '*', '#').
    private static int keyBit(int code) {
        switch (code) {
            case -1: return 2;
            case -2: return 4;
            case -3: return 8;
            case -4: return 16;
            case -5: return 32;
            case -6: return 1 << 18;
            case -7: return 1 << 19;
            case 42: return 1 << 16;
            case 35: return 1 << 17;
        }
        // Digits '0' (48) to '9' (57) take bits 6 to 15. That lies between the arrow and select
        // bits (2-32) and '*' (16), '#' (17) and the soft keys (18, 19), so no two keys share a
        // bit.
        return code >= 48 && code <= 57 ? 1 << (code - 42) : 0;
    }

    protected void keyPressed(int code) {
        synchronized (lock) {
            keysHeld |= keyBit(code);
            keysDown |= keyBit(code);
        }
    }

    protected void keyReleased(int code) {
        synchronized (lock) {
            keysHeld &= ~keyBit(code);
        }
    }

    static boolean isKeyHeld(int mask) {
        // keysOnce is included so that a press released within one frame still reads as held for
        // that tick.
        return ((keysHeld | keysOnce) & mask) != 0;
    }

    static boolean isKeyPressedOnce(int mask) {
        return (keysOnce & mask) != 0;
    }

    public void run() {
        paused = false;
        // The loop ends when paused, or when loop names another thread; assigning a new thread to
        // loop retires this one at its next frame.
        while (!paused && loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            // The key handlers take the same lock, so key bits cannot change in the middle of a
            // tick.
            synchronized (lock) {
                tick();
            }
            repaint();
            serviceRepaints();
            // Aims at one tick per 60 ms. At least 5 ms of sleep is kept even when a frame
            // overruns, so key events and other threads still get time.
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // One step of the game: the open menu, or else the field; the battle scene runs under its menus.
    static void tick() {
        // A press counts once for exactly one tick, even if the key went up before the tick,
        // because keysDown is only cleared here.
        keysOnce = keysDown;
        keysDown = 0;
        activeSlot = -1;
        cursorJumped = false;
        ticks++;
        // An open menu takes the input instead of the field. The battle update is outside the
        // else, so its script, camera and log keep running under the command bar and the message
        // box.
        if (menu != null) menu.update();
        else if (state == FIELD) updateField();
        if (state == BATTLE) updateBattle();
    }

    public void paint(Graphics g) {
        synchronized (lock) {
            g.setClip(0, 0, 320, 240);
            g.setFont(font);
            if (state == FIELD) drawField(g);
            else if (state == BATTLE) drawBattle(g);
            else fill(g, 0x182848, 0, 0, 320, 240);
            if (menu != null) menu.paint(g);
        }
    }

    // ---------------------------------------------------------------- menus and lists

    // Opens a root screen in place of the current one.
    static Widget openMenu(int type, int x, int y, int width, int height) {
        endCurrentMenu();
        Widget w = Widget.obtain();
        w.initScreen(type, x, y, width, height, true);
        w.active = true;
        return menu = w;
    }

    static void endCurrentMenu() {
        Widget.mode = 0;
        if (menu != null) {
            Widget w = menu;
            menu = null;
            w.release();
        }
    }

    // Fills the empty slot child i of a screen with a sub-screen of the given type (still hidden).
    static Widget openSlot(Widget w, int i, int type, int x, int y, int width, int height) {
        Widget s = w.children[i];
        s.removeChildren();
        s.reset();
        s.parent = w;
        s.initScreen(type, x, y, width, height, false);
        return s;
    }

    // The first child of the given type.
    static Widget child(Widget w, int type) {
        for (int i = 0; i < w.childCount; i++) if (w.children[i].type == type) return w.children[i];
        return null;
    }

    // The choice a closed child made, once (-1: none yet, or it closed with back).
    static int childResult(Widget w, int i) {
        Widget c = w.children[i];
        // Read only after the child has closed. The result is cleared on reading, so each choice
        // is handled once.
        if (c.visible) return -1;
        int r = c.chosenIndex;
        c.chosenIndex = -1;
        return r;
    }

    // Shows a message in the screen's hint bar for a while.
    static void hint(Widget w, int text) {
        hintText = text;
        // Every screen that shows a hint needs a hint bar (57) among its children.
        child(w, 57).showAfter(25);
    }

    // Moves the cursor of a slot with the forward/back keys; activeSlot is the cursor when a select key went down.
    static int cycleIndex(int slot, int count, int forward, int back, int select, boolean wrap) {
        int c = cursorPositions[slot];
        // Without wrap the cursor stops at 0 and at count - 1; a count of 0 leaves it where it is.
        if (count > 0 && isKeyPressedOnce(forward)) c = c + 1 < count ? c + 1 : wrap ? 0 : c;
        else if (count > 0 && isKeyPressedOnce(back)) c = c > 0 ? c - 1 : wrap ? count - 1 : c;
        cursorPositions[slot] = c;
        activeSlot = isKeyPressedOnce(select) ? c : -1;
        return c;
    }

    // Empties the battle's command queue (actionQueue[0] < 0: nothing queued).
    static void clearActions() {
        for (int i = 0; i < actionQueue.length; i++) actionQueue[i] = -1;
    }

    static Node head() {
        Node n = Node.obtain();
        n.key = -1;
        return n;
    }

    static void clearList(Node head) {
        head.recycleChain();
        head.next = null;
    }

    // Points a widget at a list from its entry index on.
    static void attachSource(int index, Widget w, Node head) {
        Node n = head.next;
        // Past the list's end the widget shows nothing (itemCount 0).
        for (int i = 0; i < index && n != null; i++) n = n.next;
        w.topNode = w.visibleTopNode = n;
        w.itemCount = n == null ? 0 : n.countNodes();
    }

    // Whether a thing is of a kind and, for an owner other than -1, usable by that party member.
    static boolean fits(int id, int kind, int owner) {
        return itemTable[id][KIND] == kind && (owner < 0 || (itemTable[id][USERS] & 1 << owner) != 0);
    }

    // Fills itemHead with the bag entries of a kind (owner -1: any); returns how many.
    static int listBagEntries(int kind, int owner) {
        clearList(itemHead);
        int n = 0;
        for (Node b = lists[0].next; b != null; b = b.next) {
            if (fits(b.key, kind, owner)) {
                Node.update(itemHead, b.key, 0, b.value, b.extra, b.flags);
                n++;
            }
        }
        return n;
    }

    // Points a widget at the things of a kind that are sold (owner -1: for anyone).
    static void attachGoods(int key, Widget w, int owner) {
        clearList(itemHead);
        for (int id = 0; id < itemTable.length; id++)
            if (fits(id, key, owner) && itemTable[id][PRICE] > 0) Node.update(itemHead, id, 0, 1, 0, 0);
        attachSource(0, w, itemHead);
    }

    // The widget that has the focus.
    static Widget focused() {
        Widget w = menu;
        while (w != null && w.focusIndex >= 0) w = w.children[w.focusIndex];
        return w;
    }

    // ---------------------------------------------------------------- drawing helpers

    static void fill(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    static void text(Graphics g, String s, int x, int y, int color, int anchor) {
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // Description box (14, 36): params[0] picks the text (BASES), params[1] the id, params[2] 1 adds its numbers.
    static final short[] BASES = { 795, 795, 438, 795, 795, 75, 795, 795, 795, 795, 1419 };

    // The box follows the entry under the cursor of the list beside it (or of the skills screen it is on).
    static void updateDescription(Widget w) {
        Widget p = w.parent, src = p.type == 10 ? p : null;
        for (int i = 0; i < p.childCount; i++) {
            int t = p.children[i].type;
            // The last list of these types among the siblings wins. With none, a skills screen
            // (10) is its own source; otherwise the box keeps the id it was given.
            if (t == 58 || t == 55 || t == 21) src = p.children[i];
        }
        int id = src == null ? w.params[1] : src.topNode == null ? -1 : src.topNode.key;
        if (id != w.params[1]) {
            w.params[1] = id;
            // The line count is kept in selectedIndex and measured only when the entry changes,
            // not every tick.
            w.setSelected(measureText(description(w), w.bounds[2] - 10, 1));
        }
        if (++w.animCounter % 25 == 0) w.animFrame++;
    }

    static void updateSkillText(Widget w) {
        updateDescription(w);
    }

    static String description(Widget w) {
        int id = w.params[1];
        String s = getString(BASES[w.params[0]] + id);
        // For base 10 the id is a group index: the text is per group, and the numbers are those of
        // the group's first monster.
        if (w.params[0] == 10 && id >= 0) id = GROUPS[id][0];
        for (int i = 0; i < 3 && w.params[2] == 1 && id >= 0; i++)
            if (itemTable[id][ATK + i] != 0) s += "  " + getString(42 + i % 2 - i / 2) + " " + itemTable[id][ATK + i];
        return s;
    }

    static void drawDescription(Graphics g, Widget w) {
        // more is the number of scroll positions: 5 lines of text in a box of 3 give 3, and the
        // first line shown cycles 0, 1, 2 as animFrame rises every 25 ticks. Text that fits (more
        // <= 1) is not scrolled.
        int lines = (w.bounds[3] - 8) / fontHeight, more = w.selectedIndex - lines + 1;
        g.setColor(0x202040);
        drawText(g, description(w), w.bounds[0] + 5, w.bounds[1] + 4, w.bounds[2] - 10, more > 1 ? w.animFrame % more : 0, lines);
    }

    static void drawSkillText(Graphics g, Widget w) {
        drawDescription(g, w);
    }

    // One row of a list at y, highlighted when it is the cursor's.
    static void row(Graphics g, Widget w, boolean at, int y, String s) {
        if (at) fill(g, 0x3050a0, w.bounds[0] + 4, y - 1, w.bounds[2] - 8, fontHeight + 2);
        text(g, s, w.bounds[0] + 8, y, at ? 0xffffff : 0x202040, 20);
    }

    // List popup (52): rows of the strings in params (a thing's name shows how many the bag holds); select closes it.
    static void updateListPopup(Widget w) {
        int c = w.selectedIndex;
        // 16388 is keyBit(-2) | keyBit('8') = 4 | 1 << 14, and 258 is keyBit(-1) | keyBit('2') = 2
        // | 1 << 8, so each step is read from an arrow or its digit.
        if (isKeyPressedOnce(16388) && c < w.itemCount - 1) c++;
        if (isKeyPressedOnce(258) && c > 0) c--;
        w.selectedIndex = c;
        // 264224 is 1 << 18 | 1 << 11 | 32: the left soft key, '5' and code -5. 524288 (1 << 19,
        // the right soft key) only closes the popup, leaving no choice behind.
        if (isKeyPressedOnce(264224)) w.chosenIndex = c;
        if (isKeyPressedOnce(264224 | 524288)) w.hide();
    }

    static void drawListPopup(Graphics g, Widget w) {
        // Scrolls only as far as needed to keep the selected row on the last visible line.
        int first = Math.max(0, w.selectedIndex - w.visibleCount + 1);
        for (int i = first; i < w.itemCount && i < first + w.visibleCount; i++) {
            // Only params of 438 and above are things (438 + id); other strings get no count.
            Node n = w.params[i] < 438 ? null : lists[0].findByKey(w.params[i] - 438);
            row(g, w, i == w.selectedIndex, w.bounds[1] + 8 + (i - first) * (fontHeight + 4),
                    getString(w.params[i]) + (n != null ? "  x" + n.value : ""));
        }
    }

    // Draws count labels from string first on, stepping dx/dy, the cursor's one highlighted.
    static void drawLabels(Graphics g, int first, int count, int cursor, int x, int y, int dx, int dy) {
        for (int i = 0; i < count; i++) {
            if (i == cursor) fill(g, 0x3050a0, x + i * dx - 2, y + i * dy - 1, font.stringWidth(getString(first + i)) + 4, fontHeight + 2);
            text(g, getString(first + i), x + i * dx, y + i * dy, i == cursor ? 0xffffff : 0x202040, 20);
        }
    }

    // ---------------------------------------------------------------- title

    static void openTitle() {
        state = TITLE;
        openMenu(46, 0, 0, 0, 0);
    }

    // Title menu (46): New Game, Continue, Help, About, More Games, Buy, Exit.
    static void updateTitle(Widget w) {
        // Back (moveState < 0) counts as no choice.
        int c = w.moveState < 0 ? -1 : w.chosenIndex;
        if (c == 0) {
            newGame();
            // Gold bought on the title is paid in now, after newGame has set gold to 100.
            bank(0);
            return;
        }
        // Help (2) and About (3) share slot child 1 as widget 48 or 49. Continue uses child 0,
        // Exit uses child 3 (the yes/no box), and the others use their own index.
        if (c == 2 || c == 3) openSlot(w, 1, 46 + c, 72, 16, 176, 208).show();
        else if (c > 0) w.children[c == 1 ? 0 : c == 6 ? 3 : c].show();
        // Set every tick, so the exit box shows text 37 whenever it opens.
        w.children[3].extra = 37;
        // The exit box's first choice (0) shows child 2.
        if (childResult(w, 3) == 0) w.children[2].show();
    }

    static void drawTitle(Graphics g, Widget w) {
        text(g, "IMARPG21", 160, 60, 0xf0d060, 17);
        int c = cursorPositions[w.dataIndex];
        text(g, "<  " + getString(1 + c) + "  >", 160, 180, 0xffffff, 17);
    }

    // Help topics (48): select shows the topic's page (63).
    static void updateHelpTopics(Widget w) {
        if (w.moveState < 0) w.hide();
        else if (w.chosenIndex >= 0) w.children[0].show();
    }

    static void drawHelpTopics(Graphics g, Widget w) {
        drawLabels(g, w.extra, w.itemCount, cursorPositions[w.dataIndex], 90, 50, 0, fontHeight + 6);
    }

    // Help page (63): the text of the topic chosen in 48, scrolled with up/down.
    static void updateHelpPage(Widget w) {
        scrollText(w);
    }

    static void drawHelpPage(Graphics g, Widget w) {
        Widget p = w.parent;
        // The topic text is the topics' first label (extra) plus 4 plus the topic under the
        // cursor.
        drawPage(g, w, getString(p.extra + 4 + cursorPositions[p.dataIndex]));
    }

    // About (49).
    static void updateAbout(Widget w) {
        scrollText(w);
    }

    static void drawAbout(Graphics g, Widget w) {
        drawPage(g, w, getString(w.extra));
    }

    // A page of text: up/down scroll it (animFrame is the first line shown), back closes it.
    static void scrollText(Widget w) {
        if (isKeyPressedOnce(16388)) w.animFrame++;
        if (isKeyPressedOnce(258) && w.animFrame > 0) w.animFrame--;
        if (isKeyPressedOnce(524288)) w.hide();
    }

    static void drawPage(Graphics g, Widget w, String s) {
        int lines = (w.bounds[3] - 40) / fontHeight;
        w.animFrame = Math.max(0, Math.min(w.animFrame, drawText(null, s, 0, 0, w.bounds[2] - 16, 0, 0) - lines));
        g.setColor(0x202040);
        drawText(g, s, w.bounds[0] + 8, w.bounds[1] + 30, w.bounds[2] - 16, w.animFrame, lines);
    }

    // Yes/no box (56): the choice is read by the parent once the box has closed.
    static void updateYesNo(Widget w) {
        if (w.chosenIndex >= 0 || w.moveState < 0) w.hide();
    }

    static void drawYesNo(Graphics g, Widget w) {
        g.setColor(0x202040);
        drawText(g, getString(w.extra), w.bounds[0] + 8, w.bounds[1] + 6, w.bounds[2] - 16, 0, 2);
        drawLabels(g, 27, 2, cursorPositions[w.dataIndex], w.bounds[0] + 40, w.bounds[1] + w.bounds[3] - fontHeight - 6, 50, 0);
    }

    // Hint bar (57): closes on its last tick, so that running out does not start the queued battle round.
    static void updateHint(Widget w) {
        if (w.moveState < 0 || w.waitTime == 1) w.hide();
    }

    static void drawHint(Graphics g, Widget w) {
        text(g, getString(hintText), w.bounds[0] + (w.bounds[2] >> 1), w.bounds[1] + 5, 0x202040, 17);
    }

    // Window frame (59): a border and the caption of the screen it decorates, unless a screen opened from
    // that one covers it with a caption of its own or the whole display.
    static void drawWindowFrame(Graphics g, Widget w) {
        // Walks the focus chain down from the decorated screen. Any screen on it at least as tall
        // as this frame that is wider, or that has its own captioned frame, hides this one.
        for (Widget f = w.parent; f.focusIndex >= 0; ) {
            int[] b = (f = f.children[f.focusIndex]).bounds;
            if (b != null && b[1] <= w.bounds[1] && b[3] >= w.bounds[3]
                    && (b[2] > w.bounds[2] || child(f, 59) != null && getString(2100 + f.type).length() > 0)) return;
        }
        g.setColor(0x283c78);
        g.drawRect(w.bounds[0], w.bounds[1], w.bounds[2] - 1, w.bounds[3] - 1);
        text(g, getString(2100 + w.parent.type), w.bounds[0] + 8, w.bounds[1] + 6, 0x283c78, 20);
    }

    // External page (50), shown on exit: select opens the maker's page, either way the game ends.
    static void openExternalPage() {
        boolean open = isKeyPressedOnce(264224);
        if (open || isKeyPressedOnce(524288)) {
            if (open) request(MAKER_URL);
            // Stops the game loop at its next check before the application is destroyed.
            paused = true;
            IMARPG21.instance.destroyApp(true);
        }
    }

    static void drawExternalPage(Graphics g) {
        drawQuestion(g, 38);
    }

    // Portal page (51): select opens the game portal, back closes.
    static void openPortalPage() {
        if (isKeyPressedOnce(264224)) request(PORTAL_URL);
        if (isKeyPressedOnce(264224 | 524288)) focused().hide();
    }

    static void drawPortalPage(Graphics g) {
        drawQuestion(g, 39);
    }

    static final String MAKER_URL = "http://www.imarpg21.com/", PORTAL_URL = "http://wap.imarpg21.com/games/";

    static void request(String url) {
        try {
            IMARPG21.instance.platformRequest(url);
        } catch (Exception e) {
            // the phone cannot open pages: nothing to do
        }
    }

    static void drawQuestion(Graphics g, int text) {
        fill(g, 0x101828, 0, 0, 320, 240);
        g.setColor(0xffffff);
        drawText(g, getString(text), 60, 90, 200, 0, 3);
        text(g, getString(27) + " (5)        " + getString(28) + " (right soft)", 160, 200, 0xf0d060, 17);
    }

    // ---------------------------------------------------------------- new game and party

    static void newGame() {
        endCurrentMenu();
        // The list heads are made once and reused; each game empties them.
        for (int i = 0; i < lists.length; i++) {
            if (lists[i] == null) lists[i] = head();
            clearList(lists[i]);
        }
        if (itemHead == null) itemHead = head();
        gold = 100;
        // The previous party's sprites go back before new ones are made.
        for (int i = 0; players != null && i < 3; i++) players[i].release();
        players = new Sprite[3];
        for (int i = 0; i < 3; i++) players[i] = makeUnit(i, i, PARTY[i * 3], PARTY[i * 3 + 1], PARTY[i * 3 + 2]);
        int[] skills = { 100, 102, 103, 101, 104 }, owners = { 0, 1, 1, 2, 2 };
        for (int i = 0; i < skills.length; i++) learn(players[owners[i]], skills[i]);
        // Six equipment ids per member, slot k holding a thing of kind k + 1 (-1 for empty).
        // Member 0 wears 10 and 20; member 1 wears 12 (only he may use it) and 20; member 2 wears
        // 10 and, in slot 3, 40.
        int[] gear = { 10, 20, -1, -1, -1, -1, 12, 20, -1, -1, -1, -1, 10, -1, -1, 40, -1, -1 };
        for (int i = 0; i < 3; i++) {
            System.arraycopy(gear, i * 6, players[i].equipment, 0, 6);
            equipStats(players[i]);
            // Gear may raise max HP, so HP is filled again afterwards.
            players[i].attrs[3] = players[i].attrs[6];
        }
        partySize = 3;
        for (int i = 0; i < 3; i++) partyOrder[i] = i;
        Node.update(lists[0], 0, 1, 3, 0, 0);
        for (int i = 0; i < 4; i++) Node.update(lists[3], STOCK[i * 2], 0, STOCK[i * 2 + 1], 0, 0);
        // null makes enterField build the people and monsters afresh.
        people = null;
        tutorial = true;
        players[0].setPosition(120, 128);
        enterField();
    }

    // The trader's stock at the start: (thing, how many) pairs.
    static final byte[] STOCK = { 0, 5, 70, 6, 71, 4, 72, 2 };

    // Base HP, attack and defence of the party members.
    static final int[] PARTY = { 60, 12, 6, 40, 8, 4, 80, 10, 9 };

    // A unit made from its kind: attrs 0 level, 1 exp, 3 HP, 4 attack, 5 defence, 6 max HP, 7 regeneration divisor,
    // 8 kind (itemTable id), 15 regeneration percent, 16-18 base attack, defence, max HP, 22 max HP.
    static Sprite makeUnit(int spawnId, int typeId, int hp, int atk, int def) {
        Sprite kind = new Sprite(), s = new Sprite(spawnId, typeId, 2, images[typeId], true);
        int[] a = kind.attrs = new int[24];
        a[0] = 1;
        a[7] = 100;
        a[15] = 5;
        a[16] = atk;
        a[17] = def;
        a[18] = hp;
        // Base stats are set on a blank template and copied in. With -1 in every equipment slot,
        // attack, defence and max HP equal the base values.
        s.copyStatsFrom(kind);
        // 69 entries, one per statusTable row.
        s.statusEffects = new int[69];
        s.firstLayer = head();
        s.secondLayer = head();
        s.equipment = new int[] { -1, -1, -1, -1, -1, -1 };
        equipStats(s);
        s.attrs[3] = s.attrs[6];
        return s;
    }

    // Attack, defence and max HP from the base values and the equipment.
    static void equipStats(Sprite s) {
        int[] a = s.attrs;
        a[4] = a[16];
        a[5] = a[17];
        a[6] = a[18];
        for (int i = 0; i < 6; i++) {
            int id = s.equipment[i];
            if (id >= 0) {
                a[4] += itemTable[id][ATK];
                a[5] += itemTable[id][DEF];
                a[6] += itemTable[id][HP];
            }
        }
        a[22] = a[6];
        // Taking gear off lowers max HP, and HP is cut down to it but never raised.
        a[3] = Math.min(a[3], a[6]);
    }

    // A unit learns a skill; the party's skills also go into the skill book.
    static void learn(Sprite s, int id) {
        s.addToLayers(id, 1);
        // Sprite types 0-2 are the party.
        if (s.typeId <= 2) Node.update(lists[5], id, 6, 1, 0, 0);
    }

    // ---------------------------------------------------------------- field

    // The field: 40x30 tiles of 16 pixels; 0 grass, 1 trees and walls, 2 water, 3 road (1 and 2 block).
    static final String[] MAP = {
        "1111111111111111111111111111111111111111", "1000000000000000000000000000000000000001",
        "1000111100111100000000000000100000000001", "1003111133111130000000000000100000000001",
        "1003111133111130110000000000100000000001", "1003333333333330000000000000100000000001",
        "1003333333333330000000100000100000000001", "1003333333333330000000000000100000000001",
        "1003333333333330000000000000100000000001", "1003333333333330000000000000100000000001",
        "1000000033000000000000000000000000000001", "1001111033000000000222220000000000000001",
        "1001111033000000002222222000100000000001", "1000000033000000002222222000100000000001",
        "1000000033000000002222222000100000000001", "1000000033000000002222222000100000000001",
        "1000000033000000002222222000100000000001", "1000000033000000002222222000100000000001",
        "1000000033000000000222220000100000000001", "1000000033000000000000000000100000000001",
        "1000000033001110000000000000100000000001", "1000000033000000000000000000000000000001",
        "1011000033000000000000000000000000000001", "1000000033000000000000000000000000000001",
        "1000000033000000000000000000001100000001", "1000000033000000000000000000000000000001",
        "1000000033000000000000000100000000000001", "1000000033000000000000000000000000000001",
        "1000000033000000000000000000000000000001", "1111111133111111111111111111111111111111" };
    /**
     * 40 columns and 30 rows of 16 pixels.
     */
    static final int MAP_W = 640, MAP_H = 480;
    static final int[] DX = { 0, 1, 0, -1 }, DY = { -1, 0, 1, 0 };
    // Field monsters: kind, home x, y, then two enemy groups with their weights (-1: none).
    static final int[] MONSTERS = { 150, 192, 240, 0, 3, 1, 1, 152, 352, 368, 1, 1, 2, 2, 151, 544, 128, 2, 2, 3, 1,
            153, 544, 400, 4, 1, -1, 0, 154, 576, 224, 5, 1, -1, 0 };
    // Enemy groups by index (4 and 5 are the bosses' groups).
    static final int[][] GROUPS = { { 150 }, { 150, 150 }, { 151, 152 }, { 151, 151, 152 }, { 153 }, { 154, 152, 152 } };
    static Sprite[] people, monsters, bodies;
    static int camX, camY, trail;
    static short[] trailX = new short[32], trailY = new short[32];

    // Places the party on the field and sets up its people and monsters.
    static void enterField() {
        state = FIELD;
        focusSprite = players[partyOrder[0]];
        if (people == null) {
            people = new Sprite[] { fieldSprite(3, 88, 96), fieldSprite(4, 184, 104) };
            monsters = new Sprite[5];
            for (int i = 0; i < 5; i++) {
                int[] m = MONSTERS;
                // Each MONSTERS entry takes 7 ints, and the sprite is of its kind's TYPE column.
                Sprite s = monsters[i] = fieldSprite(itemTable[m[i * 7]][TYPE], m[i * 7 + 1], m[i * 7 + 2]);
                s.spawnId = m[i * 7];
                s.homeX = (short) s.posX;
                s.homeY = (short) s.posY;
                s.setTarget(s.posX, s.posY);
                s.stats[0] = 4;
                s.stats[6] = 1;
                s.stats[8] = 80;
                // At most two (group, weight) pairs; a -1 group ends them early.
                for (int k = 3; k < 7 && m[i * 7 + k] >= 0; k += 2) s.addEncounter(m[i * 7 + k], m[i * 7 + k + 1]);
                s.follower = new Sprite(0, BALLOON, 0, images[BALLOON], true);
            }
            bodies = new Sprite[10];
        }
        // drawField re-sorts bodies, so its contents are laid out again on each entry.
        System.arraycopy(people, 0, bodies, 0, 2);
        System.arraycopy(monsters, 0, bodies, 2, 5);
        for (int i = 0; i < 3; i++) {
            bodies[7 + i] = players[i];
            players[i].setBounds(12, 8);
        }
        // The whole trail starts at the hero, so the others do not jump in from old positions.
        for (int i = 0; i < 32; i++) {
            trailX[i] = focusSprite.posX;
            trailY[i] = focusSprite.posY;
        }
        followHero();
    }

    static Sprite fieldSprite(int type, int x, int y) {
        Sprite s = new Sprite(0, type, 2, images[type], true);
        s.setPosition(x, y);
        s.setBounds(12, 8);
        return s;
    }

    static void updateField() {
        Sprite hero = focusSprite;
        if (isKeyPressedOnce(1 << 18)) {
            openFieldMenu();
            return;
        }
        // 2080 is keyBit('5') | keyBit(-5) = 2048 | 32: the select keys without the left soft key,
        // which opens the menu above.
        if (isKeyPressedOnce(2080)) talk();
        else hero.handleInput();
        Sprite walker = people[1];
        // When the walker's stats[0] is 0, it gets four 32-pixel legs in directions 1, 2, 3, 0 (d
        // & 3 for d = 1..4): a square that ends at its start.
        if (walker.stats[0] == 0) {
            walker.pathDone = false;
            for (int d = 1; d < 5; d++) walker.addWaypoint((byte) (d & 3), (short) 32);
            walker.stats[0] = 1;
        }
        for (int i = 0; i < 7; i++) {
            Sprite s = i < 2 ? people[i] : monsters[i - 2];
            s.update();
            boolean sees = s.stats[1] == 1 && Math.abs(s.posX - hero.posX) < 50 && Math.abs(s.posY - hero.posY) < 50;
            // stats[11] keeps last tick's sight, so stats[10] is set to 20 only on the tick the
            // hero comes within 50 pixels, not every tick he stays there.
            if (sees && s.stats[11] == 0) s.stats[10] = 20;
            s.stats[11] = (short) (sees ? 1 : 0);
        }
        // Clamped so the view stays on the map: a hero at x 100 gives 0, and at x 600 gives
        // min(440, 320) = 320. drawField relies on this to index MAP.
        camX = Math.max(0, Math.min(hero.posX - 160, MAP_W - 320));
        camY = Math.max(0, Math.min(hero.posY - 120, MAP_H - 240));
        // The battle starts only after every sprite has moved this tick.
        if (encountered) {
            encountered = false;
            startBattle(encounterGroup);
        }
    }

    // Select on the field: the person in front of the hero answers; the shop keeper opens the shop.
    static void talk() {
        Sprite hero = focusSprite;
        int d = hero.animIndex & 3;
        for (int i = 0; i < 2; i++) {
            Sprite p = people[i];
            // A 12x12 box, 12 pixels ahead of the hero in the way he faces, is tested against each
            // person's hit box.
            if (overlaps(hero.posX - 6 + DX[d] * 12, hero.posY - 6 + DY[d] * 12, 12, 12, p.posX + p.hitBox[0], p.posY + p.hitBox[1], p.hitBox[2], p.hitBox[3])) {
                p.faceDirection(hero.posX, hero.posY, 0);
                if (i == 0) {
                    openMenu(9, 72, 16, 176, 208);
                } else {
                    message = getString(46);
                    openMenu(42, 0, 0, 0, 0);
                }
            }
        }
    }

    static void drawField(Graphics g) {
        // Draws every tile at least partly on screen. With camY at most 240, the last row is (240
        // + 239) >> 4 = 29, the map's last.
        for (int ty = camY >> 4; ty <= (camY + 239) >> 4; ty++)
            for (int tx = camX >> 4; tx <= (camX + 319) >> 4; tx++)
                g.drawImage(tiles[MAP[ty].charAt(tx) - '0'], tx * 16 - camX, ty * 16 - camY, 20);
        // An insertion sort by y, so lower sprites draw over higher ones. The array is nearly
        // sorted from the last frame, so it costs little, and equal y keep their order.
        for (int i = 1; i < bodies.length; i++) {
            Sprite s = bodies[i];
            int j = i;
            for (; j > 0 && bodies[j - 1].posY > s.posY; j--) bodies[j] = bodies[j - 1];
            bodies[j] = s;
        }
        for (int i = 0; i < bodies.length; i++) bodies[i].drawFrameParts(g, camX, camY);
        // Balloons draw after all bodies, so no sprite hides one.
        for (int i = 0; i < monsters.length; i++) monsters[i].drawFollower(g, camX, camY);
    }

    static boolean isOutOfBounds(int x, int y) {
        return x < 0 || y < 0 || x >= MAP_W || y >= MAP_H;
    }

    static boolean blocked(int x, int y) {
        // Off the map counts as blocked, as do trees and walls (1) and water (2).
        return isOutOfBounds(x, y) || MAP[y >> 4].charAt(x >> 4) == '1' || MAP[y >> 4].charAt(x >> 4) == '2';
    }

    // Distance a box edge at (x, y) can move in a direction before a blocking tile, at most step.
    static int tileBoundaryDistance(int x, int y, int dir, int step) {
        // For right and down, the edge passed is the first pixel past the box; stepping back one
        // makes d = 1 test that pixel itself. Example: a passed x of 32 becomes 31, so d = 1 tests
        // 32.
        if (dir == 1) x--;
        if (dir == 2) y--;
        // Returns the free pixels before the first blocked one, or step when all are free.
        for (int d = 1; d <= step; d++) if (blocked(x + DX[dir] * d, y + DY[dir] * d)) return d - 1;
        return step;
    }

    // Distance a box can move in a direction before it meets one of the people (-1: none in the way).
    static int sweepDistance(int x, int y, int w, int h, int dir, int step) {
        int best = -1;
        for (int i = 0; i < people.length; i++) {
            Sprite p = people[i];
            int px = p.posX + p.hitBox[0], py = p.posY + p.hitBox[1], pw = p.hitBox[2], ph = p.hitBox[3];
            int gap = dir == 0 ? y - py - ph : dir == 1 ? px - x - w : dir == 2 ? py - y - h : x - px - pw;
            // A person counts only if it overlaps the box across the direction of travel and lies
            // ahead within step.
            boolean across = (dir & 1) == 0 ? x < px + pw && px < x + w : y < py + ph && py < y + h;
            if (across && gap >= 0 && gap < step && (best < 0 || gap < best)) best = gap;
        }
        return best;
    }

    // Which way to slide when the box is stopped: away from a blocked front corner (dir: no slide).
    static int chooseDirection(int x, int y, int w, int h, int dir) {
        boolean vertical = (dir & 1) == 0;
        int fx = dir == 1 ? x + w : dir == 3 ? x - 1 : x, fy = dir == 2 ? y + h : dir == 0 ? y - 1 : y;
        // The two front corners: for up and down, the left and right ends of the front edge; for
        // left and right, its top and bottom.
        boolean first = blocked(fx, fy), second = blocked(vertical ? fx + w - 1 : fx, vertical ? fy : fy + h - 1);
        // With exactly one corner blocked, slide toward the open one: vertical moves slide right
        // or left, horizontal ones down or up. With both or neither blocked, keep dir.
        if (first != second) return vertical ? (first ? 1 : 3) : (first ? 2 : 0);
        return dir;
    }

    // The hero has moved: the other members follow along his trail.
    static void followHero() {
        trail = (trail + 1) & 31;
        trailX[trail] = focusSprite.posX;
        trailY[trail] = focusSprite.posY;
        for (int i = 1; i < partySize; i++) {
            Sprite s = players[partyOrder[i]];
            // Member i stands 5 * i trail entries behind, and & 31 wraps the ring: with trail at
            // 2, member 1 reads entry 29.
            int k = (trail - 5 * i) & 31;
            s.faceDirection(trailX[k], trailY[k], 4);
            s.setPosition(trailX[k], trailY[k]);
        }
    }

    // No direction key held: the party stands.
    static void standParty() {
        for (int i = 0; i < partySize; i++) {
            Sprite s = players[partyOrder[i]];
            // Animations 4-7 (walking) go back to 0-3, standing the same way.
            if (s.animIndex >= 4 && s.animIndex < 8) s.setAnimation(s.lastAnim = s.animIndex - 4);
        }
    }

    // ---------------------------------------------------------------- battle

    // Battle units: 0-2 the party in its order, 3-5 the enemies of the group.
    static Sprite[] units = new Sprite[6];
    static int group, member, pendingCmd, pendingArg, acting = -1, highlight = -1, fade, turn, turnCount, result;
    static int bcamX, bcamY, bcamTX, bcamTY, logTime;
    static short fieldX, fieldY;
    static String log = "";
    static int[] turns = new int[6], targets = new int[3], homeX = new int[6], homeY = new int[6];
    static int[] popupValue = new int[6], popupTime = new int[6], blink = new int[6], barHp = new int[6];
    static Task script;

    static void startBattle(int g) {
        endCurrentMenu();
        group = g;
        fieldX = focusSprite.posX;
        fieldY = focusSprite.posY;
        state = BATTLE;
        result = 0;
        for (int u = 0; u < 6; u++) {
            Sprite s = null;
            if (u < partySize) {
                s = players[partyOrder[u]];
                // Statuses start fresh each battle.
                s.statusEffects = new int[69];
                s.flipFlags = 0;
            } else if (u >= 3 && u - 3 < GROUPS[g].length) {
                int[] row = itemTable[GROUPS[g][u - 3]];
                // Enemies are made from their itemTable rows (TYPE sprite, HP, ATK, DEF), plus the
                // SKILL if there is one.
                s = makeUnit(GROUPS[g][u - 3], row[TYPE], row[HP], row[ATK], row[DEF]);
                s.flipFlags = 1;
                if (row[SKILL] >= 0) s.addToLayers(row[SKILL], 1);
            }
            units[u] = s;
            if (s != null) {
                // The units index is the position in the party order, not the member id; unitName,
                // drawBattle and leaveBattle use it the same way.
                homeX[u] = u < 3 ? partyX[u] : xPositions[u - 3];
                homeY[u] = u < 3 ? partyY[u] : yPositions[u - 3];
                s.setPosition(homeX[u], homeY[u]);
                s.resetNodeFlags();
                // The bar starts at the HP the unit brings into the battle.
                barHp[u] = s.attrs[3];
            }
        }
        resetTimers();
        openMenu(1, 0, 196, 320, 44);
    }

    static boolean alive(int u) {
        return units[u] != null && units[u].attrs[3] > 0;
    }

    // A living unit of a side (0 the party, 3 the enemies), at random; -1 if none.
    static int randomLiving(int side) {
        int n = 0;
        int[] living = new int[3];
        for (int u = side; u < side + 3; u++) if (alive(u)) living[n++] = u;
        // -1 when no one on the side is alive; callers treat that as the side having fallen.
        return n == 0 ? -1 : living[randomRange(0, n - 1)];
    }

    static void updateBattle() {
        if (logTime > 0) logTime--;
        // The camera eases toward its target at most 4 pixels a tick on each axis.
        bcamX += Math.max(-4, Math.min(4, bcamTX - bcamX));
        bcamY += Math.max(-4, Math.min(4, bcamTY - bcamY));
        if (script != null) {
            // The script counts as finished when Task.done is still true after this update; the
            // next turn is then built.
            Task.done = true;
            script.update();
            if (Task.done) {
                script.release();
                script = null;
                nextTurn();
            }
        } else if (menu == null && result != 0) {
            leaveBattle();
        }
    }

    // After each script: the next living actor's action, the round's end, then the next round or the outcome.
    static void nextTurn() {
        // Example: three party commands and two enemies give turnCount 5. Turns 0-4 act, turn 5
        // runs the round's end (14, then 7), and turn 6 opens the command bar again or ends the
        // battle.
        turn++;
        // Skips an actor who has fallen, or whose foes have all fallen. The recursion goes at most
        // six deep.
        if (turn < turnCount && (!alive(turns[turn]) || randomLiving(turns[turn] < 3 ? 3 : 0) < 0)) {
            nextTurn();
        } else if (turn < turnCount) {
            script = task(null, 2, turns[turn], 0, 0, 0);
        } else if (turn == turnCount) {
            task(script = task(null, 14, 0, 0, 0, 0), 7, 0, 0, 0, 0);
        } else if (result == 0) {
            openMenu(1, 0, 196, 320, 44);
        } else {
            endBattle();
        }
    }

    // A task of an opcode on a unit; under a parent it waits until the parent has finished.
    static Task task(Task parent, int op, int unit, int x, int y, int width) {
        Task t = Task.obtain();
        // A task under a parent starts waiting (1) and is started by done(parent).
        t.setup(op, parent == null ? 0 : 1);
        t.setPosition(x, y, width, unit, 1);
        if (parent != null) parent.addChild(t);
        return t;
    }

    // A task has finished: the tasks under it start.
    static void done(Task t) {
        t.status = 3;
        for (int i = 0; i < t.childCount; i++) t.children[i].start();
    }

    // Whether the effects have played out (and, with home, every unit stands at its place).
    static boolean settled(boolean home) {
        boolean quiet = fade == 0 && bcamX == bcamTX && bcamY == bcamTY;
        for (int u = 0; u < 6; u++) {
            if (units[u] == null) continue;
            // A popup is over at 12 ticks and blinking at 0, and the bar must have reached the HP.
            quiet &= popupTime[u] >= 12 && blink[u] == 0 && barHp[u] == units[u].attrs[3];
            quiet &= !home || units[u].posX == homeX[u] && units[u].posY == homeY[u];
        }
        return quiet;
    }

    // Command bar (1): one member at a time chooses; then the round runs.
    static void beginCommands() {
        clearActions();
        member = -1;
        nextMember();
    }

    static void nextMember() {
        // Fallen members get no command; after the last member, the round starts.
        do member++;
        while (member < partySize && !alive(member));
        cursorPositions[2] = 0;
        if (member >= partySize) startRound();
    }

    static void queueCommand(int cmd, int arg, int target) {
        int i = 0;
        while (actionQueue[i] >= 0) i += 4;
        actionQueue[i] = cmd;
        actionQueue[i + 1] = member;
        actionQueue[i + 2] = arg;
        actionQueue[i + 3] = target;
        nextMember();
    }

    // The round runs: the queued commands of the party, then the enemies.
    static void startRound() {
        endCurrentMenu();
        highlight = -1;
        turnCount = 0;
        // Party turns come in the order their commands were queued, then the living enemies by
        // slot.
        for (int i = 0; i < actionQueue.length && actionQueue[i] >= 0; i += 4) turns[turnCount++] = actionQueue[i + 1];
        for (int u = 3; u < 6; u++) if (alive(u)) turns[turnCount++] = u;
        turn = -1;
        // Pause 12 (1 tick with fast battles, else 6), then 4 puts every unit back at its place.
        task(script = task(null, 12, 0, 0, 0, (featureFlags & 1) != 0 ? 1 : 6), 4, 0, 0, 0, 0);
    }

    static void updateCommandBar(Widget w) {
        // Runs only while the bar itself is the root menu.
        if (menu != w) return;
        Widget slot = w.children[0];
        Sprite s = units[member];
        // The status box (39) closes on any move or choice. When that choice was Status (5)
        // itself, the tick ends here so the box does not reopen at once.
        if (slot.type == 39 && slot.visible && (w.moveState != 0 || w.chosenIndex >= 0)) {
            slot.visible = false;
            if (w.chosenIndex == 5) return;
        }
        int r = slot.type == 52 ? childResult(w, 0) : -1;
        // The item popup's params hold 438 + id, so subtracting 438 gives the thing, which is used
        // on the party side.
        if (r >= 0) openTargets(w, 2, slot.params[r] - 438, 3);
        switch (w.chosenIndex) {
            case 0:
                openTargets(w, 0, -1, 0);
                break;
            case 1:
                if (actingSkills() != null) openSlot(w, 0, 37, 72, 16, 176, 208).show();
                break;
            case 2:
                if (listBagEntries(0, -1) > 0) {
                    slot = openSlot(w, 0, 52, 100, 40, 120, 120);
                    slot.itemCount = 0;
                    for (Node n = itemHead.next; n != null; n = n.next) slot.params[slot.itemCount++] = 438 + n.key;
                    slot.show();
                }
                break;
            case 3:
                queueCommand(3, -1, member);
                break;
            case 4:
                while (member < partySize) queueCommand(0, -1, randomLiving(3));
                break;
            case 5:
                openSlot(w, 0, 39, 72, 40, 176, 130).visible = true;
                break;
            case 6:
                // Fleeing works only from groups 0-3, 60 times in 100. A failed try runs the round
                // with no party commands, so only the enemies act.
                if (group < 4 && randomRange(0, 99) < 60) {
                    result = 3;
                    endBattle();
                } else {
                    say(getString(60));
                    clearActions();
                    startRound();
                }
        }
    }

    // Opens the target list (34) for a command: side 0 the enemies, 3 the party.
    static void openTargets(Widget w, int cmd, int arg, int side) {
        pendingCmd = cmd;
        pendingArg = arg;
        Widget t = openSlot(w, 0, 34, 200, 40, 116, 20 + 3 * (fontHeight + 4));
        t.buildBackground(0, 1, 2, 14543359, 0);
        t.itemCount = 0;
        // Side 0 lists units 3-5 and side 3 lists units 0-2, the living only.
        for (int u = 3 - side; u < 6 - side; u++) if (alive(u)) targets[t.itemCount++] = u;
        t.show();
    }

    static void say(String s) {
        log = s;
        logTime = 30;
    }

    static void drawCommandBar(Graphics g, Widget w) {
        Sprite s = units[member];
        text(g, getString(34 + partyOrder[member]) + "  " + getString(41) + " " + s.attrs[3] + "/" + s.attrs[6],
                w.bounds[0] + 8, w.bounds[1] + 5, 0x202040, 20);
        drawLabels(g, 14, 7, cursorPositions[w.dataIndex], w.bounds[0] + 8, w.bounds[1] + 7 + fontHeight, 44, 0);
    }

    // Target list (34): select queues the pending command on the target under the cursor.
    static void updateTargets(Widget w) {
        // The modulo keeps the index inside the list when the list has fewer rows than the cursor;
        // max(1, ..) avoids dividing by zero.
        highlight = targets[cursorPositions[w.dataIndex] % Math.max(1, w.itemCount)];
        if (w.moveState < 0 || w.chosenIndex >= 0) {
            w.hide();
            // Back closes without queuing, and the member chooses again.
            if (w.moveState >= 0) queueCommand(pendingCmd, pendingArg, highlight);
            highlight = -1;
        }
    }

    static void drawTargets(Graphics g, Widget w) {
        for (int i = 0; i < w.itemCount; i++) {
            Sprite s = units[targets[i]];
            row(g, w, i == cursorPositions[w.dataIndex], w.bounds[1] + 8 + i * (fontHeight + 4), unitName(targets[i]) + " " + s.attrs[3]);
        }
    }

    static String unitName(int u) {
        return u < 3 ? getString(34 + partyOrder[u]) : getString(438 + units[u].spawnId);
    }

    // The acting unit's skills: its second layer while status 26 is on.
    static Node actingSkills() {
        Sprite s = units[member];
        return (s.statusEffects[26] > 0 ? s.secondLayer : s.firstLayer).next;
    }

    // Battle skill list (37): a ready skill is chosen, then its target if it has one; once the hint that a skill is
    // not ready is over (extra 61), the member is back at his bar.
    static void updateBattleSkills(Widget w) {
        Widget list = w.children[0];
        Node n = list.topNode;
        if (list.moveState < 0 || w.extra == 61) {
            w.hide();
        } else if (list.chosenIndex >= 0 && n != null) {
            // Column 30 values: 0 means one foe and 2 one ally. The others need no target here: 1
            // reaches all foes, the rest reach the member himself.
            int flags = itemTable[n.key][30];
            // tag > 0 means the skill is still cooling down. Setting extra to 61 closes the list
            // once the hint is gone.
            if (n.tag > 0) hint(w, w.extra = 61);
            else if (flags == 0 || flags == 2) openTargets(w.parent, 1, n.key, flags == 0 ? 0 : 3);
            else {
                w.hide();
                queueCommand(1, n.key, member);
            }
        }
    }

    static void drawBattleSkills(Graphics g, Widget w) {
        Widget list = w.children[0];
        Node n = list.visibleTopNode;
        for (int i = 0; i < list.visibleCount && n != null; i++, n = n.next) {
            row(g, w, i + list.scrollOffset == cursorPositions[list.dataIndex], w.bounds[1] + 28 + i * (fontHeight + 6),
                    getString(1176 + n.key) + (n.tag > 0 ? "  (" + n.tag + ")" : ""));
        }
    }

    // Status box (39): the member's stats and statuses.
    static void drawStatusBox(Graphics g, Widget w) {
        drawStats(g, units[member], getString(34 + partyOrder[member]), w.bounds[0] + 10, w.bounds[1] + 8);
    }

    static void drawStats(Graphics g, Sprite s, String name, int x, int y) {
        int[] a = s.attrs;
        String st = "";
        for (int i = 44; i <= 48; i++) if (s.statusEffects[i] > 0) st += getString(6 + i) + " ";
        // Attack and defence are shown with the same status terms damage uses; exp needed is level
        // * 20, as in gainExp.
        String[] lines = { name + "  " + getString(44) + " " + a[0], getString(41) + " " + a[3] + "/" + a[6],
                getString(42) + " " + (a[4] + s.statusEffects[2] - s.statusEffects[12]) + "   " + getString(43) + " " + (a[5] + s.statusEffects[4]),
                getString(45) + " " + a[1] + "/" + a[0] * 20, st };
        for (int i = 0; i < lines.length; i++) text(g, lines[i], x, y + i * (fontHeight + 3), 0x202040, 20);
    }

    // ---- the battle-script handlers (Task opcodes)

    // 2: the acting unit's action, built as a chain of tasks from its command (enemies choose here).
    static void queueAttackCommands(Task t) {
        int a = t.values[0], cmd = 0, arg = -1, target = -1;
        Sprite s = units[a];
        if (a < 3) {
            for (int i = 0; i < actionQueue.length && actionQueue[i] >= 0; i += 4)
                if (actionQueue[i + 1] == a) {
                    cmd = actionQueue[i];
                    arg = actionQueue[i + 2];
                    target = actionQueue[i + 3];
                }
        } else {
            int last = s.lastNodeIndex();
            // An enemy picks a random node 1..last of its skill layer and uses it half the time,
            // if it is not cooling down; otherwise it attacks.
            Node n = last > 0 ? (s.statusEffects[26] > 0 ? s.secondLayer : s.firstLayer).nodeAt(randomRange(1, last)) : null;
            if (n != null && n.tag == 0 && randomRange(0, 1) == 0) {
                cmd = 1;
                arg = n.key;
            }
            // A skill with flags 2 or more targets the enemy itself; anything else targets a
            // random party member. With arg -1, row 0 is read, whose flags are 0.
            target = itemTable[arg < 0 ? 0 : arg][30] >= 2 ? a : randomLiving(0);
        }
        // An attack acts like flags 0 (one foe); items and command 3 act like flags 2 (one ally).
        int flags = cmd == 1 ? itemTable[arg][30] : cmd == 0 ? 0 : 2;
        int foes = a < 3 ? 3 : 0;
        // A target that fell earlier in the round is replaced: by a random foe, or by the actor
        // itself.
        if (flags == 0 && !alive(target)) target = randomLiving(foes);
        if (flags == 2 && !alive(target)) target = a;
        // The chain for an attack: 8 names the turn, and under it 13 (camera to the target) and 5
        // (walk out) run side by side. Then come the hit 0, 5 (walk back), 3 (face again) and 10
        // (end the turn).
        Task c = task(t, 8, a, cmd, arg, 0), hit, tail = null;
        if (cmd == 0) {
            task(c, 13, target, 0, 0, 0);
            c = task(c, 5, a, 0, 0, 0);
            c.pushValue(target);
            tail = hit = task(c, 0, a, cmd, arg, 0);
            tail = task(task(tail, 5, a, 0, 0, 0), 3, a, 0, 0, 0);
        } else {
            // For skills and items: 8, then 11 (mark and flash for 2 ticks with fast battles, else
            // 6), then the hit. A skill of several HITS puts 1 between 11 and the hit; the
            // children of 1 are 9 (a camera shake of 4 for 6 ticks) and the hit, and 10 follows 9.
            c = task(c, 11, target, 0, 0, (featureFlags & 1) != 0 ? 2 : 6);
            boolean twice = cmd == 1 && itemTable[arg][HITS] > 1;
            if (twice) {
                c = task(c, 1, a, 0, 0, 0);
                tail = task(c, 9, a, 4, 0, 6);
            }
            hit = task(c, 0, a, cmd, arg, 0);
            if (!twice) tail = hit;
        }
        task(tail, 10, a, arg, 0, 0);
        // Flags 1 hits every living foe (foes to foes + 2); any other flags hit only the one
        // target. Each hit unit gets 16 (blink), and after it 15 (popup) and 6 (bar) side by side.
        for (int u = flags == 1 ? foes : target; u < (flags == 1 ? foes + 3 : target + 1); u++) {
            if (!alive(u)) continue;
            // Targets go into the hit's values after values[0], the actor, so runAttackCommand
            // reads them from index 1. They must be pushed before allocData and before the chain
            // starts.
            hit.pushValue(u);
            Task b = task(hit, 16, u, 0, 0, 0);
            task(b, 15, u, 0, 0, 0);
            task(b, 6, u, 0, 0, 0);
        }
        hit.allocData();
        // The actor's statuses are copied now, so the damage uses them as they stand when the turn
        // begins, not as the hit itself changes them.
        System.arraycopy(s.statusEffects, 0, hit.data, 0, 69);
        // Starts 8; every later task starts when the one above it calls done.
        t.children[0].start();
    }

    static void runUnitScript(Task t) {
        if (t.allChildrenDone()) t.status = 3;
    }

    // 8: the unit's turn begins: it is marked and its action is named.
    static void beginUnitTurn(Task t) {
        acting = t.values[0];
        say(unitName(acting) + ": " + (t.x == 1 ? getString(1176 + t.y) : t.x == 2 ? getString(438 + t.y) : getString(14 + t.x)));
        done(t);
    }

    // 0: the hit: damage from attack, defence and statuses, healing and statuses of the thing used.
    static void runAttackCommand(Task t) {
        Sprite a = units[t.values[0]];
        int cmd = t.x, id = t.y;
        // An item is used only if the bag still holds one, since an earlier command this round may
        // have used the last. Only one is taken, whatever the number of targets.
        boolean have = cmd != 2 || lists[0].findByKey(id) != null;
        if (cmd == 2 && have) Node.update(lists[0], id, 2, 1, 0, 0);
        // Every popup is cleared first, so a target on which nothing applied is left with 0.
        for (int i = 1; i < t.valueCount; i++) popupValue[t.values[i]] = 0;
        for (int i = 1; i < t.valueCount && have; i++) {
            int u = t.values[i];
            Sprite d = units[u];
            int hp = d.attrs[3];
            // Command 3 gives status 44 a value of at least 1.
            if (cmd == 3) d.statusEffects[44] = applyOperation(d.statusEffects[44], 6, 1);
            if (cmd == 0) d.attrs[3] -= damage(t.data, a, d, 100);
            if (cmd == 1 || cmd == 2) {
                int[] row = itemTable[id];
                // The ATK of a skill is its power, in percent of the actor's attack.
                if (row[ATK] > 0) d.attrs[3] -= damage(t.data, a, d, row[ATK]);
                d.attrs[3] += row[HP];
                if (row[STATUS] > 0) d.statusEffects[row[STATUS]] = 3;
            }
            d.recalcStats();
            // After statuses are recalculated, HP is kept within 0..max.
            d.attrs[3] = Math.max(0, Math.min(d.attrs[3], d.attrs[6]));
            popupValue[u] = d.attrs[3] - hp;
        }
        done(t);
    }

    // Damage of a hit of the given power (percent of attack), with the attacker's statuses as they were.
    static int damage(int[] status, Sprite a, Sprite d, int power) {
        // Example: attack 15 at power 100 against defence 2 gives 15 - 2 / 2 = 14; at power 150 it
        // gives 22 - 1 = 21. Damage is never below 1.
        return Math.max(1, (a.attrs[4] + status[2] - status[12]) * power / 100 - (d.attrs[5] + d.statusEffects[4]) / 2);
    }

    // 1: several hits: its children run, then the hit (children[1]) once more.
    static void startHits(Task t) {
        for (int i = 0; i < t.childCount; i++) t.children[i].start();
    }

    // 13: the camera turns to a unit; it waits until the camera is there.
    static void aimCamera(Task t) {
        // The camera aims at a quarter of the unit's offset from the screen centre: a home x of
        // 240 gives 20.
        bcamTX = (homeX[t.values[0]] - 160) / 4;
        bcamTY = 0;
    }

    static void runCameraWait(Task t) {
        if (bcamX == bcamTX && bcamY == bcamTY) done(t);
    }

    // 5: a unit moves next to its target (values[1]) or back to its place.
    static void aimMove(Task t) {
        int u = t.values[0];
        boolean out = t.valueCount > 1;
        // The unit stops 24 pixels short: party members on the target's left, enemies on its
        // right.
        t.x = out ? homeX[t.values[1]] + (u < 3 ? -24 : 24) : homeX[u];
        t.y = out ? homeY[t.values[1]] : homeY[u];
        // Facing flips on the way back, so the unit faces its home.
        units[u].flipFlags = (u < 3 ? 0 : 1) ^ (out ? 0 : 1);
    }

    static void runMoveCommand(Task t) {
        Sprite s = units[t.values[0]];
        // Moves at most 12 pixels a tick on each axis, clamped so the unit lands on the spot
        // exactly.
        s.setPosition(s.posX + Math.max(-12, Math.min(12, t.x - s.posX)), s.posY + Math.max(-12, Math.min(12, t.y - s.posY)));
        if (s.posX == t.x && s.posY == t.y) done(t);
    }

    // 3: the unit faces its foes again once it is back.
    static void resetUnitFlag(Task t) {
        units[t.values[0]].flipFlags = t.values[0] < 3 ? 0 : 1;
    }

    static void finishWhenReady(Task t) {
        Sprite s = units[t.values[0]];
        if (s.posX == homeX[t.values[0]] && s.posY == homeY[t.values[0]]) done(t);
    }

    // 15: the number of the HP change floats up over the unit.
    static void startPopup(Task t) {
        // A change of 0 shows no popup, since 12 counts as over.
        popupTime[t.values[0]] = popupValue[t.values[0]] == 0 ? 12 : 0;
    }

    static void runPopupCommand(Task t) {
        if (++popupTime[t.values[0]] >= 12) done(t);
    }

    // 16: the hit unit blinks.
    static void runBlinkCommand(Task t) {
        // Only an HP loss blinks: 8 ticks, drawn only on even ones, so four blinks.
        blink[t.values[0]] = popupValue[t.values[0]] < 0 ? 8 : 0;
    }

    static void finishWhenBlinked(Task t) {
        int u = t.values[0];
        if (blink[u] > 0) blink[u]--;
        if (blink[u] == 0) done(t);
    }

    // 6: the unit's HP bar runs to its new value.
    static void queueUnitBar(Task t) {
        // If max HP fell, the bar is cut to it before it runs.
        barHp[t.values[0]] = Math.min(barHp[t.values[0]], units[t.values[0]].attrs[6]);
    }

    static void finishCommand(Task t) {
        // The bar moves max / 16 a tick (at least 1), so it takes about 16 ticks; a max of 60
        // steps by 3.
        int u = t.values[0], hp = units[u].attrs[3], step = Math.max(1, units[u].attrs[6] / 16);
        barHp[u] += Math.max(-step, Math.min(step, hp - barHp[u]));
        if (barHp[u] == hp) done(t);
    }

    // 11: the target is marked and the scene flashes for width ticks.
    static void selectHighlight(Task t) {
        highlight = t.values[0];
        fade = t.width;
    }

    static void runFadeCommand(Task t) {
        // Counts down to 0, and the sky is white on odd values. Width 6 gives 5, 4, 3, 2, 1, 0:
        // three flashes.
        fade = Math.max(0, t.width - t.timer - 1);
        if (fade == 0) done(t);
    }

    // 9: the camera jumps by (x, y) and the script waits width ticks and until the effects have played, then the
    // camera comes back.
    static void runCameraCommand(Task t) {
        bcamX += t.x;
        bcamY += t.y;
    }

    static void runWaitCommand(Task t) {
        if (t.timer >= t.width && settled(false)) done(t);
    }

    // 10: the turn ends: the skill used cools down, marks and camera go back; it waits until all is still.
    static void endUnitTurn(Task t) {
        Sprite s = units[t.values[0]];
        // The skill is looked up in the first layer, then the second. Its tag becomes its
        // COOLDOWN, which the round's end counts down.
        Node n = t.x < 0 ? null : s.findSkill(t.x);
        if (n == null && t.x >= 0) n = s.secondLayer.findByKey(t.x);
        if (n != null) n.tag = (short) itemTable[t.x][COOLDOWN];
        acting = highlight = -1;
        bcamTX = bcamTY = 0;
    }

    static void finishWhenUnitsReady(Task t) {
        if (settled(true)) done(t);
    }

    // 12: the round begins with the effects cleared, after a short pause.
    static void resetTimers() {
        for (int u = 0; u < 6; u++) {
            popupTime[u] = 12;
            blink[u] = 0;
        }
        fade = 0;
        acting = highlight = -1;
        bcamTX = bcamTY = 0;
    }

    static void runPauseCommand(Task t) {
        if (t.timer >= t.width) done(t);
    }

    // 4: every unit takes its place and shows its HP.
    static void updateUnitState(Task t) {
        for (int u = 0; u < 6; u++) {
            if (units[u] == null) continue;
            units[u].setPosition(homeX[u], homeY[u]);
            barHp[u] = units[u].attrs[3];
        }
    }

    // 14: the round ends: poison, statuses wear off, units regenerate, skills cool down.
    static void refreshAllUnits(Task t) {
        for (int u = 0; u < 6; u++) {
            if (!alive(u)) continue;
            Sprite s = units[u];
            int hp = s.attrs[3];
            // Poison (status 28) takes HP, floored at 0. Only those still standing regenerate, and
            // the popup shows the net change.
            s.attrs[3] = Math.max(0, hp - s.statusEffects[28]);
            s.decayStatuses();
            if (s.attrs[3] > 0) s.regenerate();
            s.decrementNodeTimers();
            popupValue[u] = s.attrs[3] - hp;
            popupTime[u] = popupValue[u] == 0 ? 12 : 0;
        }
    }

    static void checkAllUnitsReady(Task t) {
        for (int u = 0; u < 6; u++) {
            // No popup tasks run at the round's end, so the popup timers advance here and the bars
            // jump straight to the HP.
            if (popupTime[u] < 12) popupTime[u]++;
            if (units[u] != null) barHp[u] = units[u].attrs[3];
        }
        if (settled(true)) done(t);
    }

    // 7: the fallen are counted: all enemies down is a victory, all the party a defeat.
    static void checkOutcome(Task t) {
        // Victory is tested first, so if both sides have fallen the party wins.
        result = randomLiving(3) < 0 ? 1 : randomLiving(0) < 0 ? 2 : 0;
    }

    static void checkAllIdle(Task t) {
        if (settled(false)) done(t);
    }

    // The outcome: rewards on a victory, then a message box (42).
    static void endBattle() {
        endCurrentMenu();
        if (result == 1) {
            int exp = 0, g = 0;
            String found = "";
            for (int u = 3; u < 6; u++) {
                if (units[u] == null) continue;
                int[] row = itemTable[units[u].spawnId];
                // Each monster of the group counts, and each drop always falls.
                exp += row[EXP];
                g += row[GOLD];
                Node.update(lists[6], units[u].spawnId, 1, 1, 0, 0);
                if (row[DROP] >= 0) {
                    Node.update(lists[0], row[DROP], 1, 1, 0, 0);
                    found += " " + getString(438 + row[DROP]) + ".";
                }
            }
            gold += g;
            // Only the boss groups (4 and 5) are recorded.
            if (group >= 4) Node.update(lists[10], group, 1, 1, 0, 0);
            message = getString(55) + " " + getString(45) + " +" + exp + ", " + getString(40) + " +" + g + "." + (found.length() > 0 ? " " + getString(56) + found : "");
            // Every standing member gets the full total, not a share.
            for (int u = 0; u < partySize; u++) if (alive(u)) message += gainExp(u, exp);
        } else {
            // Result 2 is a defeat; 3 (fled) and anything else get the other message.
            message = getString(result == 2 ? 58 : 59);
        }
        openMenu(42, 0, 0, 0, 0);
    }

    // A member gains experience; each level raises his base stats.
    static String gainExp(int u, int exp) {
        int[] a = units[u].attrs;
        int level = a[0];
        // Each level needs level * 20. Example: from level 1 with 70, 70 - 20 = 50 reaches level
        // 2, 50 - 40 = 10 reaches level 3, and 10 < 60 stops.
        for (a[1] += exp; a[1] >= a[0] * 20; a[0]++) {
            a[1] -= a[0] * 20;
            a[16] += 2;
            a[17] += 1;
            a[18] += 8;
        }
        // Max HP rises with the base, but HP itself does not.
        equipStats(units[u]);
        return a[0] > level ? " " + unitName(u) + " " + getString(57) + " " + a[0] + "." : "";
    }

    // Message box (42): select shows the next two lines, at the end (or on back) it closes.
    static void updateMessage(Widget w) {
        // Select moves two lines on while text remains below. At the end, select, like back,
        // closes the box.
        if (isKeyPressedOnce(264224) && measureText(message, w.bounds[2] - 16, 1) > w.animFrame + 2) w.animFrame += 2;
        else if (isKeyPressedOnce(264224 | 524288)) w.hide();
    }

    static void drawMessage(Graphics g, Widget w) {
        g.setColor(0x202040);
        drawText(g, message, w.bounds[0] + 8, w.bounds[1] + 5, w.bounds[2] - 16, w.animFrame, 2);
    }

    // Back to the field (the party stands up again), or to the title after a defeat.
    static void leaveBattle() {
        clearActions();
        for (int u = 3; u < 6; u++) {
            if (units[u] != null) units[u].release();
            units[u] = null;
        }
        // Fallen members get up with 1 HP.
        for (int i = 0; i < partySize; i++) units[i].attrs[3] = Math.max(1, units[i].attrs[3]);
        if (result == 2) {
            openTitle();
        } else {
            // The hero goes back to where the battle began, and enterField lays the trail again
            // from there.
            focusSprite.setPosition(fieldX, fieldY);
            enterField();
        }
    }

    static void drawBattle(Graphics g) {
        fill(g, (fade & 1) != 0 ? 0xffffff : 0x6080c0, 0, 0, 320, 90);
        fill(g, 0x507838, 0, 90, 320, 150);
        for (int u = 0; u < 6; u++) {
            Sprite s = units[u];
            // A fallen unit stays drawn until its bar has run down to 0.
            if (s == null || s.attrs[3] <= 0 && barHp[u] <= 0) continue;
            int x = s.posX - bcamX, y = s.posY - bcamY;
            if ((blink[u] & 1) == 0) s.drawSpriteParts(g, x, y, s.curFrame);
            fill(g, 0x802020, x - 12, y + 3, 24, 3);
            // Bar width is 24 * barHp / max: 30 of 60 gives 12 pixels.
            fill(g, 0x40e040, x - 12, y + 3, 24 * barHp[u] / s.attrs[6], 3);
            if (u == highlight || u == acting) text(g, "v", x, y - 52, u == acting ? 0xffff00 : 0xff4040, 17);
            if (popupTime[u] < 12)
                text(g, (popupValue[u] > 0 ? "+" : "") + popupValue[u], x, y - 40 - popupTime[u] * 2, popupValue[u] > 0 ? 0x40ff40 : 0xff4040, 17);
        }
        for (int u = 0; u < partySize; u++)
            text(g, unitName(u) + " " + units[u].attrs[3] + "/" + units[u].attrs[6], 4 + u * 106, 2, 0xffffff, 20);
        // featureFlags bit 2 (quiet battles) hides the log.
        if (logTime > 0 && (featureFlags & 2) == 0) text(g, log, 160, 4 + fontHeight, 0xffff80, 17);
    }

    // ---------------------------------------------------------------- field menu and its screens

    static boolean tutorial;
    static Widget tutor;
    static int step;
    // The tutorial: (actionType, actionValue) pairs: 0 wait, 1 cursor, 2 select, 3 back, 5 mode (2 waits for the player).
    static final byte[] SCRIPT = { 5, 2, 1, 1, 0, 20, 2, 0, 0, 25, 3, 0, 1, 2, 0, 20, 2, 0, 0, 25, 3, 0, 1, 5, 0, 20, 1, 0, 0, 10, 5, 0 };
    // The field menu's entries: Party, Items, Equip, Skills, Records, System.
    static final byte[] SCREENS = { 5, 7, 6, 10, 8, 47 };

    // Opens the field menu; the first time in a new game its tutorial plays.
    static void openFieldMenu() {
        Widget m = openMenu(2, 72, 16, 176, 208);
        if (tutorial) {
            tutorial = false;
            tutor = Widget.obtain();
            tutor.initScreen(60, 72, 186, 176, 38, true);
            m.addChild(tutor);
            Widget input = Widget.obtain();
            input.setScreen(35);
            tutor.addChild(input);
            step = 0;
            Widget.mode = 1;
        }
    }

    // The tutorial plays its next step on the focused screen, or waits for the player (mode 2).
    static int evaluateCommand(Widget w) {
        if (w == focused()) {
            tutor.update();
            if (Widget.mode == 1) {
                // Reads one pair per step. The script must end with mode 0 (its last pair is 5 0),
                // or step runs past the end. It starts with 5 2, waiting for the player.
                Widget.actionType = SCRIPT[step++];
                Widget.actionValue = SCRIPT[step++];
                w.runPendingAction();
                // The scripted move and select are reported as if the player had made them.
                cursorJumped = Widget.actionType == 1;
                activeSlot = Widget.confirmRequested ? cursorPositions[w.dataIndex] : -1;
                Widget.clearFlags = true;
                tutor.visible = Widget.mode != 0;
            }
        }
        return cursorPositions[w.dataIndex];
    }

    // Tutorial step box (60): what the entry under the menu's cursor is for; its input (35) waits in mode 2.
    static void updateTutorialStep(Widget w) {
        if (Widget.mode == 2) w.children[0].update();
    }

    static void drawTutorialStep(Graphics g, Widget w) {
        g.setColor(0x202040);
        drawText(g, getString(Widget.mode == 2 ? 62 : 63 + cursorPositions[9]), w.bounds[0] + 6, w.bounds[1] + 4, w.bounds[2] - 12, 0, 2);
    }

    // Tutorial input (35): select goes on, back skips the tutorial.
    static void updateTutorialInput(Widget w) {
        if (isKeyPressedOnce(264224)) Widget.mode = 1;
        // Back turns the tutorial off and hides it in one step.
        if (isKeyPressedOnce(524288)) tutor.visible = (Widget.mode = 0) != 0;
    }

    // Field menu (2): each entry opens in the slot; a closed box of the menu gives the focus back to the open screen.
    static void updateFieldMenu(Widget w) {
        // Child 1 is the yes/no box that System's Title opens; its first choice returns to the
        // title.
        if (childResult(w, 1) == 0) {
            openTitle();
        } else if (w.moveState < 0) {
            w.hide();
        } else {
            // While a screen fills the slot it is shown again every tick, so it takes the focus
            // back once a box of the menu has closed.
            if (w.children[0].visible) w.children[0].show();
            else if (w.chosenIndex >= 0) openSlot(w, 0, SCREENS[w.chosenIndex], 72, 16, 176, 208).show();
            // Child 3 shows only while the slot is empty.
            w.children[3].visible = !w.children[0].visible;
        }
    }

    static void drawFieldMenu(Graphics g, Widget w) {
        drawLabels(g, 8, 6, cursorPositions[w.dataIndex], 90, 44, 0, fontHeight + 8);
        text(g, getString(40) + " " + gold, 90, 180 - fontHeight, 0x202040, 20);
    }

    // Replaces a screen in the field menu's slot by another one.
    static void swapScreen(Widget w, int type) {
        openSlot(w.parent, w.indexInParent, type, 72, 16, 176, 208).show();
    }

    // A screen lends the focus to its grid (extra 1), which hands it back after each move, choice or back,
    // unless a hint has just taken it; returns what the grid chose (-1 none), and leaves the grid on back.
    static int useGrid(Widget w, Widget grid) {
        if (w.extra != 1) return -1;
        int r = grid.chosenIndex;
        // Back leaves the grid: extra 0 hands the keys back to the screen.
        if (grid.moveState < 0) w.extra = 0;
        else if (w.focusIndex < 0) grid.show();
        return r;
    }

    // Points a grid at a list again from its start (after the list changed).
    static void reattach(Widget grid, Node head) {
        attachSource(0, grid, head);
        // Cursor and scroll go back to the top, so they cannot point past a shorter list.
        cursorPositions[grid.dataIndex] = grid.scrollOffset = 0;
    }

    // Grid (58): cells of pageSize columns, each a square in its rarity's colour and, unless extra is 1, the count.
    static void drawGrid(Graphics g, Widget w) {
        Node n = w.visibleTopNode;
        // The cursor's cell on this page: pageSize 5, scroll 2 and cursor 12 give cell 2.
        int c = cursorPositions[w.dataIndex] - w.scrollOffset * w.pageSize, cw = w.bounds[2], ch = w.bounds[3];
        g.setClip(0, 0, 320, 240);
        for (int i = 0; i < w.pageSize * w.visibleCount && n != null; i++, n = n.next) {
            int x = w.bounds[0] + i % w.pageSize * cw, y = w.bounds[1] + i / w.pageSize * ch;
            fill(g, i == c ? 0x3050a0 : 0xb8c4e0, x + 1, y + 1, cw - 2, ch - 2);
            fill(g, paletteBright[itemTable[n.key][29]], x + 6, y + 5, cw - 12, ch - 12);
            if (w.extra != 1 && n.value > 1) text(g, "" + n.value, x + cw - 2, y + ch, 0xffffff, 40);
        }
    }

    // The rows of a list from node n on (names from string base), the cursor's row highlighted.
    static void drawNodes(Graphics g, Widget w, Node n, int base, int first, int rows, int cursor, int y, boolean counts) {
        for (int i = 0; i < rows && n != null; i++, n = n.next)
            row(g, w, first + i == cursor, y + i * (fontHeight + 4), getString(base + n.key) + (counts ? "  x" + n.value : ""));
    }

    // Party (5): a card a member; select shows his status (40), or, over the items, names the one to use it on.
    static void updateParty(Widget w) {
        for (int i = 0; i < w.itemCount; i++) w.children[i].update();
        // Opened over the items screen (7), a choice only closes this screen, and the items screen
        // reads which member was chosen.
        if (w.moveState < 0 || w.chosenIndex >= 0 && w.parent.type == 7) w.hide();
        else if (w.chosenIndex >= 0) openSlot(w, w.itemCount, 40, 72, 43, 176, 155).show();
    }

    static void drawParty(Graphics g, Widget w) {
        text(g, w.parent.type == 7 ? getString(24) + "?" : getString(40) + " " + gold, 160, 203, 0x202040, 17);
    }

    // Member card (15): the chosen one bobs.
    static void updateMemberCard(Widget w) {
        w.animFrame = w.indexInParent == cursorPositions[3] ? w.animFrame + 1 : 0;
    }

    static void drawMemberCard(Graphics g, Widget w) {
        Sprite s = players[w.params[0]];
        int x = w.bounds[0], y = w.bounds[1];
        if (w.indexInParent == cursorPositions[3]) fill(g, 0x3050a0, x + 3, y + 3, w.bounds[2] - 6, 4);
        // The card bobs 3 pixels, switching every 4 ticks.
        s.drawSpriteParts(g, x + w.bounds[2] / 2, y + 50 - (w.animFrame >> 2 & 1) * 3, s.curFrame);
        String[] lines = { getString(34 + w.params[0]), getString(44) + " " + s.attrs[0], getString(41) + " " + s.attrs[3],
                "/" + s.attrs[6], getString(42) + " " + s.attrs[4], getString(43) + " " + s.attrs[5] };
        for (int i = 0; i < lines.length; i++) text(g, lines[i], x + 5, y + 60 + i * (fontHeight + 2), 0x202040, 20);
    }

    // Status (40): 4 ints a line (label, value, second value or -1, 0), for the member under the party's cursor.
    static void addStatusLines(Widget w) {
        Sprite s = players[partyOrder[cursorPositions[3]]];
        int[] a = s.attrs;
        w.addParam(partyOrder[cursorPositions[3]]);
        w.addParam(6);
        // Five stat lines, each (label, value, second value or -1) followed by 0: level, HP/max,
        // attack/base, defence/base, exp/next level.
        int[] lines = { 44, a[0], -1, 41, a[3], a[6], 42, a[4], a[16], 43, a[5], a[17], 45, a[1], a[0] * 20 };
        for (int i = 0; i < lines.length; i++) {
            w.addParam(lines[i]);
            if (i % 3 == 2) w.addParam(0);
        }
        for (int i = 0; i < 6; i++) {
            // Six equipment lines with flag 1, drawn in the second colour; an empty slot gives
            // string 437.
            w.addParam(438 + s.equipment[i]);
            w.addParam(-1);
            w.addParam(-1);
            w.addParam(1);
        }
    }

    static void updateStatus(Widget w) {
        scrollText(w);
    }

    static void drawStatus(Graphics g, Widget w) {
        w.animFrame = Math.max(0, Math.min(w.animFrame, w.itemCount - w.visibleCount));
        text(g, getString(34 + w.params[0]), w.bounds[0] + 10, w.bounds[1] + 8, 0x202040, 20);
        for (int i = 0; i < w.visibleCount; i++) {
            // Line k starts at params 2 + 4 * k.
            int p = 2 + (w.animFrame + i) * 4, y = w.bounds[1] + 30 + i * 28;
            String v = w.params[p + 1] < 0 ? "" : " " + w.params[p + 1] + (w.params[p + 2] < 0 ? "" : " / " + w.params[p + 2]);
            text(g, getString(w.params[p]) + v, w.bounds[0] + 14, y, w.params[p + 3] == 1 ? 0x405080 : 0x202040, 20);
        }
    }

    // Items (7): Use (the bag grid), Key items (26), Materials (4).
    static void updateItems(Widget w) {
        Widget grid = w.children[1], list = w.children[4];
        // pendingArg keeps the thing chosen in the grid while the member is picked.
        int r = childResult(w, 2), id = pendingArg;
        if (r >= 0) {
            Sprite m = players[partyOrder[r]];
            // A member at full HP is refused (71) and nothing is used.
            if (m.attrs[3] >= m.attrs[6]) {
                hint(w, 71);
            } else {
                m.attrs[3] = Math.min(m.attrs[6], m.attrs[3] + itemTable[id][HP]);
                Node.update(lists[0], id, 2, 1, 0, 0);
                reattach(grid, lists[0]);
                hint(w, 70);
            }
        }
        if ((r = childResult(w, 4)) >= 0) {
            // The list params hold 34 + member id; a thing of kind k goes into slot k - 1.
            equip(players[list.params[r] - 34], itemTable[id][KIND] - 1, id);
            reattach(grid, lists[0]);
            hint(w, 70);
        }
        r = useGrid(w, grid);
        if (r >= 0 && grid.topNode != null) {
            int kind = itemTable[id = pendingArg = grid.topNode.key][KIND];
            list.itemCount = list.selectedIndex = 0;
            // For equipment (kinds 1-6), only the members it fits are offered.
            for (int i = 0; i < partySize && kind >= 1 && kind <= 6; i++)
                if (fits(id, kind, partyOrder[i])) list.params[list.itemCount++] = 34 + partyOrder[i];
            // Kind 0 with HP heals through the party screen; anything else with no member to take
            // it is refused.
            if (kind == 0 && itemTable[id][HP] > 0) w.children[2].show();
            else if (list.itemCount > 0) list.show();
            else hint(w, 71);
        } else if (w.extra == 0) {
            if (w.moveState < 0) {
                w.hide();
            } else if (w.chosenIndex == 0 && grid.itemCount > 0) {
                w.extra = 1;
                grid.show();
            } else if (w.chosenIndex > 0) {
                swapScreen(w, w.chosenIndex == 1 ? 26 : 4);
            }
        }
    }

    static void drawItems(Graphics g, Widget w) {
        drawLabels(g, 24, 3, w.extra == 1 ? -1 : cursorPositions[w.dataIndex], 80, 50, 0, fontHeight + 10);
    }

    // Key items (26): select shows what one is (14 in the slot), again hides it.
    static void updateKeyItems(Widget w) {
        Widget s = w.children[0];
        boolean shown = s.type == 14 && s.visible;
        // Any move or choice while the description shows only hides it.
        if (shown && (w.moveState != 0 || w.chosenIndex >= 0)) {
            s.visible = false;
        } else if (w.moveState < 0) {
            w.hide();
        } else if (w.chosenIndex >= 0 && w.itemCount > 0) {
            s = openSlot(w, 0, 14, 78, 131, 164, 75);
            s.params[1] = w.topNode.nodeAt(w.chosenIndex).key;
            s.visible = true;
        }
    }

    static void drawKeyItems(Graphics g, Widget w) {
        drawNodes(g, w, w.topNode, 438, 0, 8, cursorPositions[w.dataIndex], w.bounds[1] + 36, false);
    }

    // Materials (4): the bag's materials; select opens the trade (32).
    static void updateMaterials(Widget w) {
        w.itemCount = w.visibleCount = listBagEntries(12, -1);
        w.topNode = w.visibleTopNode = itemHead.next;
        if (w.moveState < 0) w.hide();
        else if (w.chosenIndex >= 0) w.children[0].show();
    }

    static void drawMaterials(Graphics g, Widget w) {
        drawNodes(g, w, w.topNode, 438, 0, 8, cursorPositions[w.dataIndex], w.bounds[1] + 36, true);
    }

    // Puts a thing from the bag into a member's slot (-1: empties it); what was there goes back into the bag.
    static void equip(Sprite m, int slot, int id) {
        // The old thing returns to the bag before the new one is taken from it.
        if (m.equipment[slot] >= 0) Node.update(lists[0], m.equipment[slot], 1, 1, 0, 0);
        if (id >= 0) Node.update(lists[0], id, 2, 1, 0, 0);
        m.equipment[slot] = id;
        equipStats(m);
    }

    // Equip (6): the member (16), his six slots, the action menu (20), the picker (17), the compare box (18).
    static void updateEquipment(Widget w) {
        Sprite m = players[partyOrder[cursorPositions[4]]];
        int slot = cursorPositions[w.dataIndex], id = m.equipment[slot], r = childResult(w, 1);
        Widget info = w.children[4], pick = w.children[2];
        // The description follows the slot under the cursor, and its line count is measured only
        // when the thing changes.
        if (info.params[1] != id) {
            info.params[1] = id;
            info.params[2] = id >= 0 ? 1 : 0;
            info.setSelected(measureText(getString(438 + id), info.bounds[2] - 10, 1));
        }
        // Action 0 opens the picker on what fits this slot (kind slot + 1) and this member. When
        // there is nothing to pick, or on Remove (1) with an empty slot, the refusal hint shows
        // instead.
        if (r == 0 && listBagEntries(slot + 1, partyOrder[cursorPositions[4]]) > 0) {
            reattach(pick.children[1], itemHead);
            pick.children[1].overlay.parent = pick.children[1];
            pick.show();
        } else if (r == 0 || r == 1 && id < 0) {
            hint(w, 71);
        } else if (r == 1) {
            equip(m, slot, -1);
            hint(w, 70);
        }
        if (w.moveState < 0) w.hide();
        else if (w.chosenIndex >= 0) w.children[1].show();
    }

    static void drawEquipment(Graphics g, Widget w) {
        Sprite m = players[partyOrder[cursorPositions[4]]];
        for (int i = 0; i < 6; i++)
            row(g, w, i == cursorPositions[w.dataIndex], w.bounds[1] + 62 + i * (fontHeight + 3),
                    getString(2181 + i) + ": " + getString(438 + m.equipment[i]));
    }

    // Member header (16): the member and his numbers.
    static void drawMemberHeader(Graphics g, Widget w) {
        Sprite m = players[partyOrder[cursorPositions[w.dataIndex]]];
        text(g, "< " + getString(34 + m.spawnId) + " >", w.bounds[0] + 88, w.bounds[1] + 24, 0x202040, 17);
        text(g, getString(42) + " " + m.attrs[4] + "  " + getString(43) + " " + m.attrs[5] + "  " + getString(41) + " " + m.attrs[6],
                w.bounds[0] + 88, w.bounds[1] + 26 + fontHeight, 0x202040, 17);
    }

    // Action menu (20): Equip, Remove, Cancel; the choice is read by the equipment screen.
    static void updateActionMenu(Widget w) {
        if (w.moveState < 0 || w.chosenIndex >= 0) w.hide();
    }

    static void drawActionMenu(Graphics g, Widget w) {
        fill(g, 0x283c78, w.bounds[0], w.bounds[1], w.bounds[2], w.bounds[3]);
        fill(g, 0xdde6ff, w.bounds[0] + 2, w.bounds[1] + 2, w.bounds[2] - 4, w.bounds[3] - 4);
        drawLabels(g, 29, 3, cursorPositions[w.dataIndex], w.bounds[0] + 6, w.bounds[1] + 8, 0, fontHeight + 6);
    }

    // Item picker (17): the grid of what fits the slot; select compares it (18).
    static void updatePicker(Widget w) {
        Node n = w.children[1].topNode;
        if (w.moveState < 0) {
            w.hide();
        } else if (w.chosenIndex >= 0 && n != null) {
            w.hide();
            w.parent.children[3].params[0] = n.key;
            w.parent.children[3].show();
        }
    }

    // Shop (9): its categories and the gold; item picker (17): its heading is the slot's kind.
    static void drawCategories(Graphics g, Widget w) {
        if (w.type == 17) text(g, getString(2181 + cursorPositions[5]), w.bounds[0] + 12, w.bounds[1] + 28, 0x202040, 20);
        else drawLabels(g, 2180, 5, cursorPositions[w.dataIndex], w.bounds[0] + 8, w.bounds[1] + 32, 0, fontHeight + 2);
        if (w.type == 9) text(g, getString(40) + " " + gold, w.bounds[0] + w.bounds[2] - 8, w.bounds[1] + 6, 0x202040, 24);
    }

    // The member the picker, compare box and preview are about (the shop's: the party's first).
    static Sprite chosen(Widget w) {
        while (w.parent != null && w.type != 6) w = w.parent;
        // Outside the equipment screen (6), the party's first member is used.
        return players[partyOrder[w.type == 6 ? cursorPositions[4] : 0]];
    }

    // A member's attack, defence or max HP (col ATK, DEF, HP) if he wore a thing instead of what is in its slot.
    static int statWith(Sprite m, int col, int id) {
        int old = m.equipment[itemTable[id][KIND] - 1], now = m.attrs[col == ATK ? 4 : col == DEF ? 5 : 6];
        // Example: attack 15 wearing 10 (ATK 3), compared with 11 (ATK 8), gives 15 - 3 + 8 = 20.
        // Only kinds 1-6 qualify, whose slot is kind - 1.
        return now - (old < 0 ? 0 : itemTable[old][col]) + itemTable[id][col];
    }

    static void drawCompare(Graphics g, Sprite m, int id, int x, int y) {
        g.setColor(0x202040);
        g.drawString(getString(438 + id), x, y, 20);
        if (itemTable[id][KIND] < 1 || itemTable[id][KIND] > 6) return;
        for (int i = 0; i < 3; i++) {
            int col = ATK + i, now = m.attrs[4 + (i < 2 ? i : 2)];
            g.drawString(getString(42 + i % 2 - i / 2) + " " + now + " > " + statWith(m, col, id), x, y + (i + 1) * (fontHeight + 2), 20);
        }
    }

    // Preview (19), over a grid: the thing under its cursor on the member.
    static void drawPreview(Graphics g, Widget w) {
        Node n = w.parent.topNode;
        if (n != null) drawCompare(g, chosen(w.parent), n.key, w.bounds[0] + 6, w.bounds[1] + 6);
    }

    // Compare box (18): select equips (or, in the shop, buys) the thing; back closes.
    static void updateCompare(Widget w) {
        // In the shop the box stays open after buying, so more can be bought.
        if (w.chosenIndex >= 0 && w.parent.type != 6) {
            buy(w, w.params[0]);
            return;
        }
        if (w.moveState < 0 || w.chosenIndex >= 0) w.hide();
        if (w.chosenIndex >= 0) {
            equip(chosen(w), cursorPositions[w.parent.dataIndex], w.params[0]);
            hint(w.parent, 70);
        }
    }

    static void drawCompareBox(Graphics g, Widget w) {
        drawCompare(g, chosen(w), w.params[0], w.bounds[0] + 12, w.bounds[1] + 30);
        String ask = getString(32) + " " + itemTable[w.params[0]][PRICE] + " " + getString(40) + "?  (" + getString(40) + " " + gold + ")";
        text(g, w.parent.type == 6 ? getString(29) + "?" : ask, w.bounds[0] + 12, w.bounds[1] + 120, 0x202040, 20);
    }

    // Skills (10): the member (24), his skills, their detail (25); past the last member, the skill book (38).
    static void updateSkills(Widget w) {
        Widget header = w.children[0];
        int c = cursorPositions[header.dataIndex];
        header.itemCount = partySize + 1;
        // The header's last position (partySize) is the skill book.
        if (c == partySize) {
            swapScreen(w, 38);
            return;
        }
        // The list is rebuilt only when the member changes; an extra of -1, set after learning,
        // forces a rebuild.
        if (w.extra != c) {
            w.extra = c;
            reattach(w, players[partyOrder[c]].firstLayer);
        }
        w.scrollItems();
        if (w.moveState < 0) {
            w.hide();
        } else if (w.chosenIndex >= 0 && w.topNode != null) {
            w.children[1].params[0] = w.topNode.key;
            w.children[1].show();
        }
    }

    static void drawSkills(Graphics g, Widget w) {
        drawNodes(g, w, w.visibleTopNode, 1176, w.scrollOffset, w.visibleCount, cursorPositions[w.dataIndex], w.bounds[1] + 64, true);
    }

    static void drawSkillsHeader(Graphics g, Widget w) {
        int c = cursorPositions[w.dataIndex];
        text(g, "< " + getString(c < partySize ? 34 + partyOrder[c] : 69) + " >", 160, w.bounds[1], 0x202040, 17);
    }

    // The skill that a skill upgrades to (-1: none).
    static int upgradeOf(int id) {
        // Returns the first skill whose column 22 names this one: 100 gives 106, 102 gives 110,
        // 106 gives -1.
        for (int i = 0; i < itemTable.length; i++) if (itemTable[i][22] == id && itemTable[i][KIND] == 8) return i;
        return -1;
    }

    // Skill detail (25): select buys the skill's upgrade for its price, if the member has the skill it builds on.
    static void updateSkillDetail(Widget w) {
        Sprite m = players[partyOrder[cursorPositions[25]]];
        int up = upgradeOf(w.params[0]);
        if (w.moveState < 0) {
            w.hide();
        } else if (w.chosenIndex >= 0) {
            // Refused if there is no upgrade, the member lacks its base, or he knows it already;
            // then refused if short of gold (72).
            if (up < 0 || !m.hasSkillOrBase(up) || m.findSkill(up) != null) hint(w, 71);
            else if (gold < itemTable[up][PRICE]) hint(w, 72);
            else {
                gold -= itemTable[up][PRICE];
                learn(m, up);
                w.parent.extra = -1;
                hint(w, 70);
            }
        }
    }

    static void drawSkillDetail(Graphics g, Widget w) {
        int id = w.params[0], up = upgradeOf(id), x = w.bounds[0] + 10, y = w.bounds[1] + 28;
        text(g, getString(1176 + id) + "  " + getString(42) + " " + itemTable[id][ATK] + "%", x, y, 0x202040, 20);
        text(g, up < 0 ? "" : getString(73) + " " + getString(1176 + up), x, y + 30, 0x202040, 20);
        text(g, up < 0 ? "" : itemTable[up][PRICE] + " " + getString(40) + "? (5)", x, y + 32 + fontHeight, 0x202040, 20);
    }

    // Skill book (38): the skills the party knows, to browse.
    static void updateSkillBook(Widget w) {
        if (isKeyPressedOnce(524288)) w.hide();
    }

    static void drawSkillBook(Graphics g, Widget w) {
        text(g, getString(69) + ": " + w.children[0].itemCount, w.bounds[0] + 88, w.bounds[1] + 18, 0x202040, 17);
    }

    // Records (8): tab 0 the bosses beaten (list 21), tab 1 the bestiary (11); an entry opens 22.
    static void updateRecords(Widget w) {
        Node n = w.children[0].topNode;
        if (cursorPositions[w.dataIndex] == 1) {
            swapScreen(w, 11);
            // The bestiary swaps back to 8 whenever its tab cursor reads 0, so cursor slot 13 is
            // set to 1 here.
            cursorPositions[13] = 1;
        } else if (w.moveState < 0) {
            w.hide();
        } else if (w.chosenIndex >= 0 && n != null) {
            w.children[2].params[0] = n.key;
            w.children[2].extra = 0;
            w.children[2].show();
        }
    }

    static void drawRecords(Graphics g, Widget w) {
        drawLabels(g, 48, 2, cursorPositions[w.dataIndex], w.bounds[0] + 12, w.bounds[1] + 20, 80, 0);
    }

    static void drawRecordList(Graphics g, Widget w) {
        drawNodes(g, w, w.visibleTopNode, 1402, w.scrollOffset, w.visibleCount, cursorPositions[w.dataIndex], w.bounds[1] + 14, true);
        if (w.itemCount == 0) text(g, getString(437), w.bounds[0] + 8, w.bounds[1] + 14, 0x202040, 20);
    }

    // What a rematch with a boss group costs: the gold it pays.
    static int rematchCost(int g) {
        int c = 0;
        // Group 4 ({153}) costs 80; group 5 (154, 152, 152) costs 150 + 6 + 6 = 162.
        for (int i = 0; i < GROUPS[g].length; i++) c += itemTable[GROUPS[g][i]][GOLD];
        return c;
    }

    // Record entry (22): its animation (61) plays first; select offers the rematch (23).
    static void updateRecordEntry(Widget w) {
        if (w.extra == 0) {
            w.extra = 1;
            // Once, on opening: the skin's sweep animation starts, and its widget (child 1) shows
            // over the entry.
            Widget.skin.setAnimation(0);
            w.children[1].show();
        } else if (w.moveState < 0) {
            w.hide();
        } else if (w.chosenIndex >= 0) {
            w.children[0].show();
        }
    }

    static void drawRecordEntry(Graphics g, Widget w) {
        int k = w.params[0], x = w.bounds[0] + 12;
        text(g, getString(1402 + k), x, w.bounds[1] + 28, 0x202040, 20);
        for (int i = 0; i < GROUPS[k].length; i++) text(g, getString(438 + GROUPS[k][i]), x + 8, w.bounds[1] + 130 + i * fontHeight, 0x202040, 20);
        text(g, getString(74) + " " + rematchCost(k) + " " + getString(40), x, w.bounds[1] + 186, 0x202040, 20);
    }

    static void drawRecordAnimation(Graphics g) {
        Widget.skin.drawFrameParts(g, 0, 0);
    }

    // Rematch offer (23): select pays and fights the group again; short of gold, the warning (62).
    static void updateRematch(Widget w) {
        int k = w.parent.params[0];
        if (isKeyPressedOnce(264224) && gold >= rematchCost(k)) {
            gold -= rematchCost(k);
            startBattle(k);
        } else if (isKeyPressedOnce(264224)) {
            w.children[0].show();
        } else if (isKeyPressedOnce(524288)) {
            w.hide();
        }
    }

    static void drawRematch(Graphics g, Widget w) {
        g.setColor(0x202040);
        drawText(g, getString(74) + " " + rematchCost(w.parent.params[0]) + " " + getString(40) + "? (" + getString(40) + " " + gold + ")",
                w.bounds[0] + 10, w.bounds[1] + 8, w.bounds[2] - 20, 0, 2);
    }

    // Not-enough-gold warning (62): select offers the purchase (27).
    static void updateGoldWarning(Widget w) {
        if (isKeyPressedOnce(264224)) w.children[2].show();
        else if (isKeyPressedOnce(524288)) w.hide();
    }

    static void drawGoldWarning(Graphics g, Widget w) {
        text(g, getString(72) + " " + getString(6) + "? (5)", w.bounds[0] + 10, w.bounds[1] + 12 + fontHeight, 0x202040, 20);
    }

    // Bestiary (11): the monsters beaten and how often; tab 0 goes back to the records (8).
    static void updateBestiary(Widget w) {
        if (cursorPositions[w.dataIndex] == 0) swapScreen(w, 8);
        else if (w.moveState < 0) w.hide();
    }

    static void drawBestiary(Graphics g, Widget w) {
        Widget list = w.children[0];
        drawLabels(g, 48, 2, cursorPositions[w.dataIndex], w.bounds[0] + 12, w.bounds[1] + 20, 80, 0);
        drawNodes(g, w, list.visibleTopNode, 438, list.scrollOffset, list.visibleCount, cursorPositions[list.dataIndex], w.bounds[1] + 44, true);
    }

    // System (47): Save (13) and Options (41) take the menu's slot; Title asks first (the menu's 56).
    static void updateSystemMenu(Widget w) {
        if (w.moveState < 0) {
            w.hide();
        } else if (w.chosenIndex == 2) {
            // Title asks through the menu's yes/no box (child 1) with text 47, and updateFieldMenu
            // reads the answer.
            w.parent.children[1].extra = 47;
            w.parent.children[1].show();
        } else if (w.chosenIndex >= 0) {
            swapScreen(w, w.chosenIndex == 0 ? 13 : 41);
        }
    }

    static void drawSystemMenu(Graphics g, Widget w) {
        drawLabels(g, 21, 3, cursorPositions[w.dataIndex], 90, 50, 0, fontHeight + 10);
    }

    // ---------------------------------------------------------------- save and load, options, purchase

    // What a save keeps besides the party: the bag, the trader's stock, the skill book, the bestiary, the records.
    static final byte[] SAVED = { 0, 3, 5, 6, 10 };
    static String[] slotInfo = new String[2];

    static void writeList(DataOutputStream out, Node head) throws IOException {
        // The count comes first, then one (key, value) pair per node; an empty list writes a
        // single 0.
        out.writeInt(head.next == null ? 0 : head.next.countNodes());
        for (Node n = head.next; n != null; n = n.next) {
            out.writeInt(n.key);
            out.writeInt(n.value);
        }
    }

    static void readList(DataInputStream in, Node head) throws IOException {
        clearList(head);
        for (int n = in.readInt(); n > 0; n--) Node.update(head, in.readInt(), 0, in.readInt(), 0, 0);
    }

    // Saves the whole game in a slot's record store (a summary first: the leader's level and the gold).
    static void saveGame(int slot) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A header of five ints. refreshSlots reads the first two and loadGame reads all five, in
        // this order.
        int[] head = { players[partyOrder[0]].attrs[0], gold, featureFlags, focusSprite.posX, focusSprite.posY };
        for (int i = 0; i < head.length; i++) out.writeInt(head[i]);
        for (int i = 0; i < 3; i++) {
            // Per member, by member id: 24 attrs, 6 equipment ids, then the first skill layer as a
            // count and (key, value) pairs. Reading must follow this order exactly.
            for (int a = 0; a < 24; a++) out.writeInt(players[i].attrs[a]);
            for (int k = 0; k < 6; k++) out.writeInt(players[i].equipment[k]);
            writeList(out, players[i].firstLayer);
        }
        for (int i = 0; i < SAVED.length; i++) writeList(out, lists[SAVED[i]]);
        store("slot" + slot, bytes.toByteArray());
    }

    // Keeps bytes as the one record of a record store.
    static void store(String name, byte[] b) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // A store holds one record. Record ids start at 1, so the first record added is 1 and
        // later saves overwrite it.
        if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
        else rs.setRecord(1, b, 0, b.length);
        rs.closeRecordStore();
    }

    // The record of a record store (null: none).
    static DataInputStream stored(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        byte[] b = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        rs.closeRecordStore();
        return b == null ? null : new DataInputStream(new ByteArrayInputStream(b));
    }

    // The game saved in a slot (null: the slot is empty).
    static DataInputStream readSlot(int slot) throws Exception {
        return stored("slot" + slot);
    }

    // Gold bought on the title waits in the record store "bank"; bank(0) pays it into the game just begun or loaded.
    static void bank(int add) {
        try {
            DataInputStream in = stored("bank");
            int banked = (in == null ? 0 : in.readInt()) + add;
            // With add 0, everything banked is paid into gold and the bank is left at 0; otherwise
            // the amount is added to what waits.
            if (add == 0) {
                gold += banked;
                banked = 0;
            }
            // Stored big-endian, as readInt reads it back: 500 is 0, 0, 1, 244.
            store("bank", new byte[] { (byte) (banked >> 24), (byte) (banked >> 16), (byte) (banked >> 8), (byte) banked });
        } catch (Exception e) {
            // the phone's record store fails: the gold stays where it was
        }
    }

    // Puts the party back where it was, as it was; false if the slot is empty.
    static boolean loadGame(int slot) throws Exception {
        DataInputStream in = readSlot(slot);
        if (in == null) return false;
        // newGame resets everything the save does not hold, and the saved values then overwrite
        // the rest.
        newGame();
        tutorial = false;
        // The leader's level, which is kept only for the slot summary.
        in.readInt();
        gold = in.readInt();
        featureFlags = in.readInt();
        focusSprite.setPosition(in.readInt(), in.readInt());
        for (int i = 0; i < 3; i++) {
            Sprite p = players[i];
            for (int a = 0; a < 24; a++) p.attrs[a] = in.readInt();
            for (int k = 0; k < 6; k++) p.equipment[k] = in.readInt();
            p.clearNodes();
            for (int n = in.readInt(); n > 0; n--) p.addToLayers(in.readInt(), in.readInt());
        }
        for (int i = 0; i < SAVED.length; i++) readList(in, lists[SAVED[i]]);
        // Called again so the trail and camera start from the loaded position.
        enterField();
        return true;
    }

    static void refreshSlots() throws Exception {
        for (int i = 0; i < 2; i++) {
            DataInputStream in = readSlot(i);
            slotInfo[i] = in == null ? null : getString(44) + " " + in.readInt() + "   " + getString(40) + " " + in.readInt();
        }
    }

    // Load (12) and save (13): two slots; saving over a game asks first (56).
    static void updateSaveMenu(Widget w) {
        try {
            // A selectedIndex of 0 marks a screen just opened, so the summaries are read once.
            if (w.selectedIndex == 0) {
                w.selectedIndex = 1;
                refreshSlots();
            }
            int c = w.chosenIndex;
            if (childResult(w, 2) == 0) {
                // The overwrite box answered 0: save into the slot remembered in extra.
                save(w, w.extra);
            } else if (w.moveState < 0) {
                w.hide();
            } else if (c >= 0 && w.type == 12) {
                if (loadGame(c)) bank(0);
                else hint(w, 2171);
            } else if (c >= 0 && slotInfo[c] != null) {
                w.extra = c;
                w.children[2].extra = 2172;
                w.children[2].show();
            } else if (c >= 0) {
                save(w, c);
            }
        } catch (Exception e) {
            // Any failure of the record store shows the refusal hint.
            hint(w, 71);
        }
    }

    static void save(Widget w, int slot) throws Exception {
        saveGame(slot);
        refreshSlots();
        hint(w, 2170);
    }

    static void drawSaveMenu(Graphics g, Widget w) {
        // The slot boxes are 84 pixels high, starting at y 42.
        fill(g, 0x3050a0, w.bounds[0] + 1, 42 + 84 * cursorPositions[w.dataIndex], 5, 84);
    }

    // Slot box (45): what the slot holds.
    static void drawSlotBox(Graphics g, Widget w) {
        String s = slotInfo[w.indexInParent];
        text(g, getString(2173) + " " + (w.indexInParent + 1), w.bounds[0] + 10, w.bounds[1] + 10, 0x202040, 20);
        text(g, s == null ? getString(437) : s, w.bounds[0] + 10, w.bounds[1] + 20 + fontHeight, 0x202040, 20);
    }

    // Options: (label, featureFlags bit, text) of fast battles, quiet battles and the item preview.
    static final short[] OPTIONS = { 2194, 1, 2197, 2195, 2, 2198, 2196, 4, 2199 };

    /**
     * Three params per option (label, bit, text); updateOptions and drawOptions read them at i *
     * 3.
     */
    static void buildOptionItems(Widget w) {
        for (int i = 0; i < OPTIONS.length; i++) w.addParam(OPTIONS[i]);
    }

    // Options (41): up/down choose a setting, select opens its detail (43), back closes.
    static void updateOptions(Widget w) {
        if (isKeyPressedOnce(16388)) w.selectedIndex = (w.selectedIndex + 1) % w.itemCount;
        if (isKeyPressedOnce(258)) w.selectedIndex = (w.selectedIndex + w.itemCount - 1) % w.itemCount;
        if (isKeyPressedOnce(264224)) {
            Widget d = w.children[0];
            // The detail edits a copy of the bit, and featureFlags changes only on its select.
            d.params[0] = w.selectedIndex;
            d.params[1] = featureFlags & w.params[w.selectedIndex * 3 + 1];
            d.show();
        } else if (isKeyPressedOnce(524288)) {
            w.hide();
        }
    }

    static void drawOptions(Graphics g, Widget w) {
        for (int i = 0; i < w.itemCount; i++)
            row(g, w, i == w.selectedIndex, w.bounds[1] + 30 + i * (fontHeight + 8),
                    getString(w.params[i * 3]) + ": " + getString((featureFlags & w.params[i * 3 + 1]) != 0 ? 2200 : 2201));
    }

    // Option detail (43): what the setting does; left/right turn it on or off, select keeps it.
    static void updateOptionDetail(Widget w) {
        int bit = w.parent.params[w.params[0] * 3 + 1];
        // 4112 is keyBit('6') | keyBit(-4) = 4096 | 16, and 1032 is keyBit('4') | keyBit(-3) =
        // 1024 | 8. Either pair flips the bit in the working copy only.
        if (isKeyPressedOnce(4112 | 1032)) w.params[1] ^= bit;
        // The working copy replaces only this bit: flags 3, bit 2 and copy 0 give 1.
        if (isKeyPressedOnce(264224)) featureFlags = featureFlags & ~bit | w.params[1];
        if (isKeyPressedOnce(264224 | 524288)) w.hide();
    }

    static void drawOptionDetail(Graphics g, Widget w) {
        g.setColor(0x202040);
        drawText(g, getString(w.parent.params[w.params[0] * 3 + 2]), w.bounds[0] + 8, w.bounds[1] + 8, w.bounds[2] - 16, 0, 4);
        text(g, "< " + getString(w.params[1] != 0 ? 2200 : 2201) + " >", w.bounds[0] + 88, w.bounds[1] + w.bounds[3] - fontHeight - 8, 0x3050a0, 17);
    }

    static final int GOLD_PACK = 500;

    // Purchase (27): payStep 0 asks, 1 pays through the carrier's SMS billing, 2 shows the gold; the hint tells the result.
    static void updatePurchase(Widget w) {
        if (payStep == 0 && isKeyPressedOnce(264224)) {
            payStep = 1;
            w.animCounter = 0;
        } else if (payStep == 1 && ++w.animCounter > 15) {
            payStep = 2;
            boolean paid = SmsBilling.pay("gold" + GOLD_PACK, 2000);
            // On the title no game is running, and newGame would set gold to 100, so the gold
            // waits in the bank; in a game it is added at once.
            if (paid && state == TITLE) bank(GOLD_PACK);
            else if (paid) gold += GOLD_PACK;
            hint(w, paid ? 2176 : 2177);
        } else if (payStep != 1 && isKeyPressedOnce(payStep == 0 ? 524288 : 264224 | 524288)) {
            payStep = 0;
            w.hide();
        }
    }

    static void drawPurchase(Graphics g, Widget w) {
        g.setColor(0x202040);
        drawText(g, payStep < 2 ? getString(2174 + payStep) : state == TITLE ? "" : getString(40) + " " + gold, 40, 70, 240, 0, 4);
        text(g, payStep == 1 ? "" : payStep == 0 ? getString(27) + " (5)    " + getString(28) + " (right soft)" : "OK (5)", 160, 200, 0x3050a0, 17);
    }

    // ---------------------------------------------------------------- shop and trade

    // Shop (9): five categories (the kinds 0-4), the goods of the chosen one in the grid, the buy box (18).
    static void updateShop(Widget w) {
        Widget grid = w.children[1];
        grid.overlay.parent = grid;
        updateDescription(w.children[0]);
        int r = useGrid(w, grid);
        if (r >= 0 && grid.topNode != null) {
            w.children[2].params[0] = grid.topNode.key;
            w.children[2].show();
        } else if (w.extra == 0) {
            if (w.moveState < 0) {
                w.hide();
            } else if (w.moveState != 0) {
                attachGoods(cursorPositions[w.dataIndex], grid, -1);
                cursorPositions[grid.dataIndex] = grid.scrollOffset = 0;
            } else if (w.chosenIndex >= 0 && grid.itemCount > 0) {
                w.extra = 1;
                grid.show();
            }
        }
    }

    // Buying takes the price in gold and puts the thing in the bag.
    static void buy(Widget w, int id) {
        if (gold < itemTable[id][PRICE]) {
            hint(w, 72);
        } else {
            gold -= itemTable[id][PRICE];
            Node.update(lists[0], id, 1, 1, 0, 0);
            hint(w, 70);
        }
    }

    // Trade (32): tab 0 buys from the trader's stock (lists[3]) at twice the price, tab 1 sells the bag's
    // materials at the price; the quantity comes from the counter (33).
    static void updateTrade(Widget w) {
        Widget grid = w.children[0], counter = w.children[2];
        int tab = cursorPositions[w.dataIndex], r = childResult(w, 2), id = pendingArg, price;
        if (r >= 0) {
            // A counter cursor r means r + 1 pieces, and buying costs twice the price.
            price = itemTable[id][PRICE] * (tab == 0 ? 2 : 1);
            gold += tab == 0 ? -price * (r + 1) : price * (r + 1);
            Node.update(lists[0], id, tab == 0 ? 1 : 2, r + 1, 0, 0);
            // The bag and the trader's stock change in opposite directions by the same count.
            Node.update(lists[3], id, tab == 0 ? 2 : 1, r + 1, 0, 0);
            hint(w, 70);
        }
        // While the grid does not have the keys it is re-pointed every tick, so it follows the
        // tab; it is also re-pointed after every trade.
        if (r >= 0 || w.extra == 0) {
            if (tab == 1) listBagEntries(12, -1);
            reattach(grid, tab == 0 ? lists[3] : itemHead);
        }
        r = useGrid(w, grid);
        if (r >= 0 && grid.topNode != null) {
            id = pendingArg = grid.topNode.key;
            price = itemTable[id][PRICE] * (tab == 0 ? 2 : 1);
            // Buying is capped by the stock and by what the gold pays: thing 70 at 8 costs 16, so
            // 100 gold buys at most 6.
            counter.itemCount = tab == 0 ? Math.min(grid.topNode.value, gold / price) : grid.topNode.value;
            cursorPositions[counter.dataIndex] = 0;
            if (counter.itemCount > 0) counter.show();
            else hint(w, 72);
        } else if (w.extra == 0) {
            if (w.moveState < 0) {
                w.hide();
            } else if (w.chosenIndex >= 0 && grid.itemCount > 0) {
                w.extra = 1;
                grid.show();
            }
        }
        updateDescription(w.children[1]);
    }

    static void drawTrade(Graphics g, Widget w) {
        drawLabels(g, 32, 2, cursorPositions[w.dataIndex], w.bounds[0] + 16, w.bounds[1] + 28, 70, 0);
        text(g, getString(40) + " " + gold, w.bounds[0] + w.bounds[2] - 8, w.bounds[1] + 6, 0x202040, 24);
    }

    // Quantity counter (33): up adds one, down takes one away; select closes it with the quantity.
    static void updateCounter(Widget w) {
        if (w.moveState < 0 || w.chosenIndex >= 0) w.hide();
    }

    static void drawCounter(Graphics g, Widget w) {
        int n = cursorPositions[w.dataIndex] + 1, tab = cursorPositions[w.parent.dataIndex];
        text(g, getString(438 + pendingArg), w.bounds[0] + 10, w.bounds[1] + 10, 0x202040, 20);
        // 2 - tab gives twice the price on tab 0 and the price on tab 1, as in updateTrade.
        text(g, "x " + n + "  = " + n * itemTable[pendingArg][PRICE] * (2 - tab) + " " + getString(40), w.bounds[0] + 10,
                w.bounds[1] + 20 + fontHeight, 0x202040, 20);
        text(g, getString(32 + tab) + "? (5)", w.bounds[0] + 10, w.bounds[1] + 30 + fontHeight * 2, 0x3050a0, 20);
    }
}
