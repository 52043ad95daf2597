import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    static int[] actionQueue = new int[16];
    static int featureFlags, banner, payStep;
    static String message;
    static boolean battleFlag, battleFlagE;
    static int activeIndex;

    static int[][] itemTable = new int[160][31];
    static int[][] dropTable = new int[69][6];
    static Node[] effectList = new Node[11];
    static Node itemHead;
    static Sprite[] players;
    static int[] battleValuesB = new int[3];
    static int battleCounterL;
    static Sprite focusSprite;

    // Rows of itemTable: id: kind price atk def hp users status cooldown hits exp gold drop skill type, then
    // the entry it upgrades from (22), the linked entry (23), rarity (29) and flags (30).
    private static final String ITEMS =
        "0:0 10 0 0 30 7 0 0 0 0 0 -1 -1 0 -1 -1 0 0;1:0 40 0 0 80 7 0 0 0 0 0 -1 -1 0 -1 -1 1 0;"
        + "2:0 150 0 0 999 7 0 0 0 0 0 -1 -1 0 -1 -1 3 0;3:0 30 0 0 0 7 45 0 0 0 0 -1 -1 0 -1 -1 1 0;"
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
        Node.initPool();
        Widget.initPool();
        Task.initPool();
        loadData();
        clearActions();
        Widget.setMap(new Sprite(0, SKIN, 0, images[SKIN], true));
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
            strings = new String[lines + 1];
            for (int i = 0, start = 0; i <= lines; i++) {
                int end = all.indexOf('\n', start);
                strings[i] = all.substring(start, end < 0 ? all.length() : end);
                start = end + 1;
            }
            for (int i = 0; i < 12; i++) images[i] = Image.createImage("/s" + i + ".png");
            for (int i = 0; i < 4; i++) tiles[i] = Image.createImage("/t" + i + ".png");
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        for (int i = 0; i < itemTable.length; i++) itemTable[i][22] = itemTable[i][23] = -1;
        fillRows(ITEMS, itemTable, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 22, 23, 29, 30 });
        fillRows(STATUSES, dropTable, null);
        buildAnimations();
    }

    // Parses "id:v v v;id:v ..." into table rows; columns names the column of each value (null: in order).
    private static void fillRows(String data, int[][] table, int[] columns) {
        int row = 0, col = 0, value = 0, sign = 1;
        boolean digits = false;
        for (int i = 0; i <= data.length(); i++) {
            char c = i < data.length() ? data.charAt(i) : ';';
            if (c == '-') {
                sign = -1;
            } else if (c >= '0' && c <= '9') {
                value = value * 10 + c - '0';
                digits = true;
            } else if (digits) {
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
            for (int a = 0; a <= anims; a++) Sprite.animStarts[t][a] = (short) (a * frames / anims);
            for (int f = 0; f < frames; f++) Sprite.frameTimes[t][f] = 2;
        }
        short[] r = new short[60];
        short[] parts = new short[32];
        short[] starts = new short[9];
        for (int f = 0; f < 15; f++) {
            int k = f % 3;
            r[f * 4 + 2] = (short) (k == 1 ? 16 : k == 0 ? 4 : 3);
            r[f * 4 + 3] = (short) (k == 2 ? 16 : k == 0 ? 4 : 3);
        }
        for (int f = 0; f < 8; f++) {
            parts[f * 4 + 1] = (short) -2;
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
        return i >= 0 && i < strings.length ? strings[i] : "";
    }

    // Draws text wrapped at word breaks into width pixels from line skip on, at most max lines
    // (g null: only counts); returns the number of lines the whole text takes.
    static int drawText(Graphics g, String s, int x, int y, int width, int skip, int max) {
        int lines = 0;
        for (int start = 0, n = s.length(); start < n; lines++) {
            int end = start, fit = start;
            while (end < n && font.substringWidth(s, start, end - start + 1) <= width) {
                end++;
                if (end == n || s.charAt(end) == ' ') fit = end;
            }
            if (fit == start) fit = Math.max(end, start + 1);
            if (g != null && lines >= skip && lines < skip + max)
                g.drawString(s.substring(start, fit), x, y + (lines - skip) * fontHeight, 20);
            for (start = fit; start < n && s.charAt(start) == ' '; start++) {}
        }
        return lines;
    }

    // Lines the text wraps to in width pixels (mode: kept by callers, the wrapping is the same).
    static int measureText(String text, int width, int mode) {
        return drawText(null, text, 0, 0, width, 0, 0);
    }

    // ---------------------------------------------------------------- arithmetic

    static int randomRange(int low, int high) {
        return low + (random.nextInt() >>> 1) % (high - low + 1);
    }

    // Division rounded away from zero.
    static int divideRoundUp(int a, int b) {
        return (a + (a >= 0 ? b - 1 : 1 - b)) / b;
    }

    static int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    // Direction from one point to another: 0 up, 1 right, 2 down, 3 left (-1: the same point).
    static int directionTo(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1, dy = y2 - y1;
        if (dx == 0 && dy == 0) return -1;
        if (Math.abs(dx) > Math.abs(dy)) return dx > 0 ? 1 : 3;
        return dy > 0 ? 2 : 0;
    }

    // Whether two rectangles overlap.
    static boolean isNearby(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // The game's arithmetic table: 0 set, 1 add, 2 subtract, 3 multiply, 4 divide, 5 smaller, 6 larger.
    static int applyOperation(int value, int op, int amount) {
        switch (op) {
            case 1: return value + amount;
            case 2: return value - amount;
            case 3: return value * amount;
            case 4: return amount == 0 ? value : value / amount;
            case 5: return Math.min(value, amount);
            case 6: return Math.max(value, amount);
        }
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
        return ((keysHeld | keysOnce) & mask) != 0;
    }

    static boolean isKeyPressedOnce(int mask) {
        return (keysOnce & mask) != 0;
    }

    public void run() {
        paused = false;
        while (!paused) {
            long start = System.currentTimeMillis();
            synchronized (lock) {
                tick();
            }
            repaint();
            serviceRepaints();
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
        keysOnce = keysDown;
        keysDown = 0;
        activeSlot = -1;
        ticks++;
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
        if (c.visible) return -1;
        int r = c.scrollTarget;
        c.scrollTarget = -1;
        return r;
    }

    // Shows a message in the screen's hint bar for a while.
    static void hint(Widget w, int text) {
        banner = text;
        child(w, 57).showAfter(25);
    }

    // Moves the cursor of a slot with the forward/back keys; activeSlot is the cursor when a select key went down.
    static int cycleIndex(int slot, int count, int forward, int back, int select, boolean wrap) {
        int c = cursorPositions[slot];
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
        for (int i = 0; i < index && n != null; i++) n = n.next;
        w.topNode = w.visibleTopNode = n;
        w.itemCount = n == null ? 0 : n.countNodes();
    }

    // Whether a thing is of a kind and, for an owner other than -1, usable by that party member.
    static boolean fits(int id, int kind, int owner) {
        return itemTable[id][KIND] == kind && (owner < 0 || (itemTable[id][USERS] & 1 << owner) != 0);
    }

    // Fills itemHead with the bag entries of a kind (owner -1: any); returns how many.
    static int countUnits(int kind, int owner) {
        clearList(itemHead);
        int n = 0;
        for (Node b = effectList[0].next; b != null; b = b.next) {
            if (fits(b.key, kind, owner)) {
                Node.update(itemHead, b.key, 0, b.value, b.extra, b.flags);
                n++;
            }
        }
        return n;
    }

    // Points a widget at the things of a kind that are sold (owner -1: for anyone).
    static void attachSourceByKey(int key, Widget w, int owner) {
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

    // Draws count labels from string first on, stepping dx/dy, the cursor's one highlighted.
    static void drawLabels(Graphics g, int first, int count, int cursor, int x, int y, int dx, int dy) {
        for (int i = 0; i < count; i++) {
            if (i == cursor) fill(g, 0x3050a0, x + i * dx - 2, y + i * dy - 1, dx > 0 ? dx - 2 : 150, fontHeight + 2);
            text(g, getString(first + i), x + i * dx, y + i * dy, i == cursor ? 0xffffff : 0x202040, 20);
        }
    }

    // ---------------------------------------------------------------- title

    static void openTitle() {
        state = TITLE;
        openMenu(46, 0, 0, 0, 0);
    }

    // Title menu (46): New Game, Continue, Help, About, More Games, Buy, Exit.
    static void updateBattleMenu(Widget w) {
        int c = w.scrollTarget;
        if (c == 0) {
            newGame();
            return;
        }
        if (c == 2 || c == 3) openSlot(w, 1, 46 + c, 72, 16, 176, 208).show();
        else if (c > 0) w.children[c == 1 ? 0 : c == 6 ? 3 : c].show();
        w.children[3].extra = 37;
        if (childResult(w, 3) == 0) w.children[2].show();
    }

    static void drawFooter(Graphics g, Widget w) {
        text(g, "IMARPG21", 160, 60, 0xf0d060, 17);
        int c = cursorPositions[w.dataIndex];
        text(g, "<  " + getString(1 + c) + "  >", 160, 180, 0xffffff, 17);
    }

    // Help topics (48): select shows the topic's page (63).
    static void updateOptionPanel(Widget w) {
        if (w.moveState < 0) w.hide();
        else if (w.scrollTarget >= 0) w.children[0].show();
    }

    static void drawOptionList(Graphics g, Widget w) {
        drawLabels(g, w.extra, w.itemCount, cursorPositions[w.dataIndex], 90, 50, 0, fontHeight + 6);
    }

    // Help page (63): the text of the topic chosen in 48, scrolled with up/down.
    static void updateSubList(Widget w) {
        scrollText(w);
    }

    static void drawSubList(Graphics g, Widget w) {
        Widget p = w.parent;
        drawPage(g, w, getString(p.extra + 4 + cursorPositions[p.dataIndex]));
    }

    // About (49).
    static void updateListPanel(Widget w) {
        scrollText(w);
    }

    static void drawListPanel2(Graphics g, Widget w) {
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
    static void updateScroll(Widget w) {
        if (w.scrollTarget >= 0 || w.moveState < 0) w.hide();
    }

    static void drawCommandPanel(Graphics g, Widget w) {
        g.setColor(0x202040);
        drawText(g, getString(w.extra), w.bounds[0] + 8, w.bounds[1] + 6, w.bounds[2] - 16, 0, 2);
        drawLabels(g, 27, 2, cursorPositions[w.dataIndex], w.bounds[0] + 40, w.bounds[1] + w.bounds[3] - fontHeight - 6, 50, 0);
    }

    // Hint bar (57): closes when its time is up.
    static void updateHud(Widget w) {
        if (w.moveState < 0) w.hide();
    }

    static void drawMenuPanel(Graphics g, Widget w) {
        text(g, getString(banner), w.bounds[0] + (w.bounds[2] >> 1), w.bounds[1] + 5, 0x202040, 17);
    }

    // Window frame (59): a border and the caption of the screen it decorates.
    static void drawOverlayFrame(Graphics g, Widget w) {
        g.setColor(0x283c78);
        g.drawRect(w.bounds[0], w.bounds[1], w.bounds[2] - 1, w.bounds[3] - 1);
        text(g, getString(2100 + w.parent.type), w.bounds[0] + 8, w.bounds[1] + 6, 0x283c78, 20);
    }

    // External page (50), shown on exit: select opens the maker's page, either way the game ends.
    static void openExternalPage() {
        boolean open = isKeyPressedOnce(264224);
        if (open || isKeyPressedOnce(524288)) {
            if (open) request(MAKER_URL);
            paused = true;
            IMARPG21.instance.destroyApp(true);
        }
    }

    static void drawBackground(Graphics g) {
        drawQuestion(g, 38);
    }

    // Portal page (51): select opens the game portal, back closes.
    static void openPortalPage() {
        if (isKeyPressedOnce(264224)) request(PORTAL_URL);
        if (isKeyPressedOnce(264224 | 524288)) focused().hide();
    }

    static void drawConfirmDialog(Graphics g) {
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
        for (int i = 0; i < effectList.length; i++) {
            if (effectList[i] == null) effectList[i] = head();
            clearList(effectList[i]);
        }
        if (itemHead == null) itemHead = head();
        gold = 100;
        players = new Sprite[3];
        for (int i = 0; i < 3; i++) players[i] = makeUnit(i, i, PARTY[i * 3], PARTY[i * 3 + 1], PARTY[i * 3 + 2]);
        int[] skills = { 100, 102, 103, 101, 104 }, owners = { 0, 1, 1, 2, 2 };
        for (int i = 0; i < skills.length; i++) learn(players[owners[i]], skills[i]);
        battleCounterL = 3;
        for (int i = 0; i < 3; i++) battleValuesB[i] = i;
        Node.update(effectList[0], 0, 1, 3, 0, 0);
        people = null;
        players[0].setPosition(120, 128);
        enterField();
    }

    // Base HP, attack and defence of the party members.
    static final int[] PARTY = { 60, 12, 6, 40, 8, 4, 80, 10, 9 };

    // A unit: attrs 0 level, 1 exp, 3 HP, 4 attack, 5 defence, 6 max HP, 7 regeneration divisor,
    // 8 kind (itemTable id), 15 regeneration percent, 16-18 base attack, defence, max HP, 22 max HP.
    static Sprite makeUnit(int spawnId, int typeId, int hp, int atk, int def) {
        Sprite s = new Sprite(spawnId, typeId, 2, images[typeId], true);
        s.attrs = new int[24];
        s.attrs[0] = 1;
        s.attrs[7] = 100;
        s.attrs[15] = 5;
        s.attrs[16] = atk;
        s.attrs[17] = def;
        s.attrs[18] = hp;
        s.statusEffects = new int[69];
        s.firstLayer = head();
        s.secondLayer = head();
        s.slotCounts = new int[] { -1, -1, -1, -1, -1, -1 };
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
            int id = s.slotCounts[i];
            if (id >= 0) {
                a[4] += itemTable[id][ATK];
                a[5] += itemTable[id][DEF];
                a[6] += itemTable[id][HP];
            }
        }
        a[22] = a[6];
        a[3] = Math.min(a[3], a[6]);
    }

    // A unit learns a skill; the party's skills also go into the skill book.
    static void learn(Sprite s, int id) {
        s.addToLayers(id, 1);
        if (s.typeId <= 2) Node.update(effectList[5], id, 6, 1, 0, 0);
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
        focusSprite = players[battleValuesB[0]];
        if (people == null) {
            people = new Sprite[] { fieldSprite(3, 88, 96), fieldSprite(4, 184, 104) };
            monsters = new Sprite[5];
            for (int i = 0; i < 5; i++) {
                int[] m = MONSTERS;
                Sprite s = monsters[i] = fieldSprite(itemTable[m[i * 7]][TYPE], m[i * 7 + 1], m[i * 7 + 2]);
                s.spawnId = m[i * 7];
                s.homeX = (short) s.posX;
                s.homeY = (short) s.posY;
                s.setTarget(s.posX, s.posY);
                s.stats[0] = 4;
                s.stats[6] = 1;
                s.stats[8] = 80;
                for (int k = 3; k < 7 && m[i * 7 + k] >= 0; k += 2) s.queueEvent(m[i * 7 + k], m[i * 7 + k + 1]);
                s.follower = new Sprite(0, BALLOON, 0, images[BALLOON], true);
            }
            bodies = new Sprite[10];
            System.arraycopy(people, 0, bodies, 0, 2);
            System.arraycopy(monsters, 0, bodies, 2, 5);
        }
        for (int i = 0; i < 3; i++) {
            bodies[7 + i] = players[i];
            players[i].setBounds(12, 8);
        }
        for (int i = 0; i < 32; i++) {
            trailX[i] = focusSprite.posX;
            trailY[i] = focusSprite.posY;
        }
        steerAround();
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
            openMenu(2, 72, 16, 176, 208);
            return;
        }
        if (isKeyPressedOnce(2080)) talk();
        else hero.handleInput();
        Sprite walker = people[1];
        if (walker.stats[0] == 0) {
            walker.pathDone = false;
            for (int d = 1; d < 5; d++) walker.addWaypoint((byte) (d & 3), (short) 32);
            walker.stats[0] = 1;
        }
        for (int i = 0; i < 7; i++) {
            Sprite s = bodies[i];
            s.update();
            boolean sees = s.stats[1] == 1 && Math.abs(s.posX - hero.posX) < 50 && Math.abs(s.posY - hero.posY) < 50;
            if (sees && s.stats[11] == 0) s.stats[10] = 20;
            s.stats[11] = (short) (sees ? 1 : 0);
        }
        camX = Math.max(0, Math.min(hero.posX - 160, MAP_W - 320));
        camY = Math.max(0, Math.min(hero.posY - 120, MAP_H - 240));
        if (battleFlag) {
            battleFlag = false;
            startBattle(activeIndex);
        }
    }

    // Select on the field: the person in front of the hero answers; the shop keeper opens the shop.
    static void talk() {
        Sprite hero = focusSprite;
        int d = hero.animIndex & 3;
        for (int i = 0; i < 2; i++) {
            Sprite p = people[i];
            if (p.overlapsBox(hero.posX - 6 + DX[d] * 12, hero.posY - 6 + DY[d] * 12, 12, 12)) {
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
        for (int ty = camY >> 4; ty <= (camY + 239) >> 4; ty++)
            for (int tx = camX >> 4; tx <= (camX + 319) >> 4; tx++)
                g.drawImage(tiles[MAP[ty].charAt(tx) - '0'], tx * 16 - camX, ty * 16 - camY, 20);
        for (int i = 1; i < bodies.length; i++) {
            Sprite s = bodies[i];
            int j = i;
            for (; j > 0 && bodies[j - 1].posY > s.posY; j--) bodies[j] = bodies[j - 1];
            bodies[j] = s;
        }
        for (int i = 0; i < bodies.length; i++) bodies[i].drawFrameParts(g, camX, camY);
        for (int i = 0; i < monsters.length; i++) monsters[i].drawFollower(g, camX, camY);
    }

    static boolean isOutOfBounds(int x, int y) {
        return x < 0 || y < 0 || x >= MAP_W || y >= MAP_H;
    }

    static boolean blocked(int x, int y) {
        return isOutOfBounds(x, y) || MAP[y >> 4].charAt(x >> 4) == '1' || MAP[y >> 4].charAt(x >> 4) == '2';
    }

    // Distance a box edge at (x, y) can move in a direction before a blocking tile, at most step.
    static int tileBoundaryDistance(int x, int y, int dir, int step) {
        if (dir == 1) x--;
        if (dir == 2) y--;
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
            boolean across = (dir & 1) == 0 ? x < px + pw && px < x + w : y < py + ph && py < y + h;
            if (across && gap >= 0 && gap < step && (best < 0 || gap < best)) best = gap;
        }
        return best;
    }

    // Which way to slide when the box is stopped: away from a blocked front corner (dir: no slide).
    static int chooseDirection(int x, int y, int w, int h, int dir) {
        boolean vertical = (dir & 1) == 0;
        int fx = dir == 1 ? x + w : dir == 3 ? x - 1 : x, fy = dir == 2 ? y + h : dir == 0 ? y - 1 : y;
        boolean first = blocked(fx, fy), second = blocked(vertical ? fx + w - 1 : fx, vertical ? fy : fy + h - 1);
        if (first != second) return vertical ? (first ? 1 : 3) : (first ? 2 : 0);
        return dir;
    }

    // The hero has moved: the other members follow along his trail.
    static void steerAround() {
        trail = (trail + 1) & 31;
        trailX[trail] = focusSprite.posX;
        trailY[trail] = focusSprite.posY;
        for (int i = 1; i < battleCounterL; i++) {
            Sprite s = players[battleValuesB[i]];
            int k = (trail - 5 * i) & 31;
            s.faceDirection(trailX[k], trailY[k], 4);
            s.setPosition(trailX[k], trailY[k]);
        }
    }

    // No direction key held: the party stands.
    static void activateReadyUnits() {
        for (int i = 0; i < battleCounterL; i++) {
            Sprite s = players[battleValuesB[i]];
            if (s.animIndex >= 4 && s.animIndex < 8) s.setAnimation(s.lastAnim = s.animIndex - 4);
        }
    }

    // ---------------------------------------------------------------- battle (issue 4)

    static void startBattle(int group) {
        state = BATTLE;
    }

    static void updateBattle() {
    }

    static void drawBattle(Graphics g) {
    }

    static void initCounters() {
    }

    static void enterMapState() {
    }

    static Node getActiveNode() {
        return null;
    }

    static void updateSplash(Widget w) {
    }

    static void drawHudPanel(Graphics g, Widget w) {
    }

    static void handleMenuAction(Widget w) {
    }

    static void paintIcons(Graphics g, Widget w) {
    }

    static void handleAttackMenu(Widget w) {
    }

    static void paintUnitPanel(Graphics g, Widget w) {
    }

    static void drawStatusBox(Graphics g, Widget w) {
    }

    // Message box (42): select shows the next two lines, at the end (or on back) it closes.
    static void updateHelp(Widget w) {
        if (isKeyPressedOnce(264224) && measureText(message, w.bounds[2] - 16, 1) > w.animFrame + 2) w.animFrame += 2;
        else if (isKeyPressedOnce(264224 | 524288)) w.hide();
    }

    static void drawHeaderLines(Graphics g, Widget w) {
        g.setColor(0x202040);
        drawText(g, message, w.bounds[0] + 8, w.bounds[1] + 5, w.bounds[2] - 16, w.animFrame, 2);
    }

    static void runAttackCommand(Task t) {
    }

    static void queueMoveCommands(Task t) {
    }

    static void queueAttackCommands(Task t) {
    }

    static void runUnitScript(Task t) {
    }

    static void resetUnitFlag(Task t) {
    }

    static void finishWhenReady(Task t) {
    }

    static void updateUnitState(Task t) {
    }

    static void finishWhenUnitsReady(Task t) {
    }

    static void runCopyCommand(Task t) {
    }

    static void runMoveCommand(Task t) {
    }

    static void queueUnitBar(Task t) {
    }

    static void finishCommand(Task t) {
    }

    static void refreshUnits(Task t) {
    }

    static void checkAllIdle(Task t) {
    }

    static void beginUnitTurn(Task t) {
    }

    static void runCameraCommand(Task t) {
    }

    static void runWaitCommand(Task t) {
    }

    static void endUnitTurn(Task t) {
    }

    static void selectHighlight(Task t) {
    }

    static void runFadeCommand(Task t) {
    }

    static void resetTimers() {
    }

    static void runPauseCommand(Task t) {
    }

    static void runSelectCommand(Task t) {
    }

    static void runCameraWait(Task t) {
    }

    static void refreshAllUnits(Task t) {
    }

    static void checkAllUnitsReady(Task t) {
    }

    static void clearCommandArgs(Task t) {
    }

    static void runPopupCommand(Task t) {
    }

    static void runBlinkCommand(Task t) {
    }

    static void runDoneCommand(Task t) {
    }

    // ---------------------------------------------------------------- field menu screens (issue 5)

    static int evaluateCommand(Widget w) {
        return cursorPositions[w.dataIndex];
    }

    static void updateMainMenu(Widget w) {
        if (w.moveState < 0) w.hide();
    }

    static void drawUnitPanel2(Graphics g, Widget w) {
    }

    static void updateLevelSelect(Widget w) {
    }

    static void drawPanelList(Graphics g, Widget w) {
    }

    static void updateDialog(Widget w) {
    }

    static void drawRowPanel(Graphics g, Widget w) {
    }

    static void updateChoice(Widget w) {
    }

    static void drawDetailPanel(Graphics g, Widget w) {
    }

    static void drawProfileLines(Widget w) {
    }

    static void updateFormation(Widget w) {
    }

    static void drawCardPanel(Graphics g, Widget w) {
    }

    static void drawPagedList(Graphics g, Widget w) {
    }

    static void updateGrid(Widget w) {
    }

    static void drawSpriteList(Graphics g, Widget w) {
    }

    static void handleMenuKeys(Widget w) {
    }

    static void drawRowList(Graphics g, Widget w) {
    }

    static void updateUnits(Widget w) {
    }

    static void drawItemList2(Graphics g, Widget w) {
    }

    static void updateMenuSelect(Widget w) {
    }

    static void drawItemList(Graphics g, Widget w) {
    }

    static void updateEquipMenu(Widget w) {
    }

    static void drawFormationGrid(Graphics g, Widget w) {
    }

    static void drawTopPanel(Graphics g, Widget w) {
    }

    static void updateReturn(Widget w) {
    }

    static void drawOptionList2(Graphics g, Widget w) {
    }

    static void updateSelection(Widget w) {
    }

    static void drawInfoPanel(Graphics g, Widget w) {
    }

    static void drawPreviewPanel(Graphics g, Widget w) {
    }

    static void updateBuy(Widget w) {
    }

    static void drawUnitDetail(Graphics g, Widget w) {
    }

    static void updateStore(Widget w) {
    }

    static void drawConfirmPanel(Graphics g, Widget w) {
    }

    static void drawItemHeader(Graphics g, Widget w) {
    }

    static void purchaseUnit(Widget w) {
    }

    static void drawUnitPanel(Graphics g, Widget w) {
    }

    static void updateMenuList(Widget w) {
    }

    static void drawHeaderPanel(Graphics g, Widget w) {
    }

    static void handleMoveMenu(Widget w) {
    }

    static void paintInfoPanel(Graphics g, Widget w) {
    }

    static void updateTradePanel(Widget w) {
    }

    static void drawListPanel(Graphics g, Widget w) {
    }

    static void drawStockPanel(Graphics g, Widget w) {
    }

    static void updateCounterPanel(Widget w) {
    }

    static void drawGroupList(Graphics g, Widget w) {
    }

    static void drawBackground2(Graphics g) {
    }

    static void updateConfirmPanel(Widget w) {
    }

    static void drawSelectionList(Graphics g, Widget w) {
    }

    static void updateSelectionPanel(Widget w) {
    }

    static void drawCostWarning(Graphics g, Widget w) {
    }

    static void updateSkillMenu(Widget w) {
    }

    static void drawEquipList(Graphics g, Widget w) {
    }

    static void handleSelectorInput(Widget w) {
    }

    static void drawStatusPanel(Graphics g, Widget w) {
    }

    static void updateStep(Widget w) {
    }

    static void drawPanelBox(Graphics g, Widget w) {
    }

    static void handleInput(Widget w) {
    }

    // ---------------------------------------------------------------- save, options, purchase (issue 6)

    static void updateShopMenu(Widget w) {
        if (w.moveState < 0) w.hide();
    }

    static void drawTitleBar(Graphics g, Widget w) {
    }

    static void drawSlotBox(Graphics g, Widget w) {
    }

    static void updateSkip(Widget w) {
    }

    static void drawMonsterPanel(Graphics g, Widget w) {
    }

    static void buildOptionItems(Widget w) {
    }

    static void updateMenuPanel(Widget w) {
    }

    static void drawStatLines(Graphics g, Widget w) {
    }

    static void handleCharacterInput(Widget w) {
        if (isKeyPressedOnce(524288)) w.hide();
    }

    static void drawPurchaseDialog(Graphics g, Widget w) {
        fill(g, 0xe0e0f0, 72, 16, 176, 208);
    }

    // ---------------------------------------------------------------- shop and trade (issue 7)

    static void updateTransfer(Widget w) {
        if (w.moveState < 0) w.hide();
    }

    static void updateTradeMenu(Widget w) {
    }

    static void drawSlotRow(Graphics g, Widget w) {
    }

    static void applyCounterResult(Widget w) {
    }

    static void drawCounterPanel(Graphics g, Widget w) {
    }
}
