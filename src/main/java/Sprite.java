/*
 * Stores one animated actor's position, movement, animation, stats and statuses, and draws it from
 * a sprite sheet using static per-type tables indexed by typeId. Each tick, update runs the
 * movement state held in stats[0], advances the frame timer and then updates the follower. Drawing
 * goes from drawFrameParts through per-part flip handling to drawFrame, which clips each source
 * rectangle to the sheet before calling drawRegion. setImage must run first: it sets state to 1,
 * and in state 0 drawing does nothing. recalcStats rebuilds statusEffects from timed entries
 * 43–68, scaling some values by attrs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runtime object for animated sprites (characters, effects).
 *
 * <p>Holds position, velocity, animation state, stats, attached nodes,
 * a follower sprite, status values, and the enemy groups it can start a battle with.</p>
 */
public final class Sprite implements GameConstants
{

    short[] boundsBox;
    /**
     * Collision box as {x offset, y offset, width, height} relative to posX/posY; setBounds
     * centres it, and moveInDirection and the chase code in updateState read it.
     */
    short[] hitBox;
    /**
     * Shared output buffer for fillPartBox and computeBounds; each call overwrites it, so read the
     * result before calling again.
     */
    short[] scratchBox;

    /**
     * Does not allocate attrs, statusEffects or the two node layers, so these must be assigned
     * before recalcStats, regenerate, addToLayers or the node walks run.
     */
    public Sprite()
    {
        // 64 shorts hold 32 (x, y) waypoints, matching the cap of 32 in addWaypoint.
        pathPoints = new short[64];
        pathCount = 0;
        pathIndex = 0;
        pathDone = false;
        stats = new short[17];
        stats[0] = 0;
        // stats[1] = 1 allows chasing in movement state 4; an encounter clears it, and update sets
        // it back to 1 when the stats[9] countdown ends.
        stats[1] = 1;
        encounterCount = 0;
        boundsBox = new short[4];
        hitBox = new short[4];
        scratchBox = new short[4];
    }

    /** Convenience ctor: create sprite with typeId and default 'loop' flag. */
    public Sprite(int spawnId, int typeId, int animId)
    {
        this();
        this.spawnId = spawnId;
        this.typeId = typeId;
        // A negative animId leaves the animation fields at their defaults; setAnimation here uses
        // posX/posY, which are still zero.
        if (animId >= 0)
            setAnimation(animId);
    }

    /** Create a sprite bound to the given source image. */
    public Sprite(int spawnId, int typeId, int animId, Image src, boolean loop)
    {
        this(spawnId, typeId, animId);
        // Set after the chained constructor has started the animation, which is fine because only
        // advanceAnimation reads loop.
        this.loop = loop;
        setImage(src);
    }

    /** Bind an Image (sheet) for frame drawing and record width/height. */
    public final void setImage(Image src)
    {
        // State 1 is the only state in which drawFrame and drawFrameParts draw anything.
        state = 1;
        sheet = src;
        imageWidth = src.getWidth();
        // Cached so drawFrame can clamp source rectangles to the sheet edges.
        imageHeight = src.getHeight();
    }


    /** Release held resources owned by the sprite (null out references). */
    final void release()
    {
        encounterGroups = null;
        follower = null;
        stats = null;
        statusEffects = null;
        // secondLayer is recycled alongside firstLayer, so the two must be set together.
        if (null != firstLayer)
        {
            // The chains hanging off both heads are returned before the heads themselves are
            // recycled.
            clearNodes();
            firstLayer.recycle();
            firstLayer = null;
            secondLayer.recycle();
            secondLayer = null;
        }
        sheet = null;
    }

    final void copyStatsFrom(Sprite other)
    {
        // attrs is shared by reference, so later changes through either sprite show in both; stats
        // is copied element by element, all 17 entries the constructor allocates.
        attrs = other.attrs;
        System.arraycopy(other.stats, 0, this.stats, 0, 17);
    }

    /** Width of frame using cached rects */
    public final int getFrameWidth(int frameId)
    {
        // Returns -1 until a sheet is bound. Each frame takes four shorts {y, x, w, h}, so for
        // frame 3 the width sits at index 14; masking with 0xFFFF reads it as unsigned.
        if (0 == state || null == sheet)
            return -1;
        return frameRects[typeId][(frameId << 2) + 2] & 0xFFFF;
    }

    /** Height of frame using cached rects */
    public final int getFrameHeight(int frameId)
    {
        if (0 == state || null == sheet)
            return -1;
        return frameRects[typeId][(frameId << 2) + 3] & 0xFFFF;
    }


    /** Advance the internal animation state (one tick). */
    final void advanceAnimation()
    {
        // typeId -1 means there is no animation data; a finished non-looping animation stays
        // frozen on its last frame.
        if ((typeId != -1) && (!finished))
        {
            frameTimer = frameTimer - 1;
            // The frame changes only when the timer reaches zero, so a frame time of 4 shows the
            // frame for 4 ticks.
            if (frameTimer > 0)
            {
                return;
            }
            frameIndex = frameIndex + 1;
            // animStarts entries a and a+1 bound animation a's frames: starts 10 and 14 give fc =
            // 4, covering frames 10–13.
            short st = animStarts[typeId][animIndex];
            int fc = animStarts[typeId][animIndex + 1] - st;
            if (frameIndex >= fc)
            {
                // A non-looping animation stops here with frameIndex equal to fc, while curFrame
                // still holds the last frame.
                if (!loop)
                {
                    finished = true;
                    return;
                }
                else
                {
                    frameIndex = 0;
                }
            }
            // Bytes are masked to 0–255. frameOffsets stores one (x, y) pair per frame, hence the
            // shift by one.
            curFrame = frameIds[typeId][st + frameIndex] & 0xFF;
            frameTimer = frameTimes[typeId][st + frameIndex] & 0xFF;
            offsetX = frameOffsets[typeId][(st + frameIndex) << 1];
            offsetY = frameOffsets[typeId][((st + frameIndex) << 1) + 1];
        }
    }

    /** Count entries in a runtime parts entry (animation index). */
    private int countParts(int animIndex)
    {
        // partData uses four shorts per part, so partStarts values 8 and 20 give (20 − 8) >> 2 = 3
        // parts.
        short start = partStarts[typeId][animIndex];
        short end = partStarts[typeId][animIndex + 1];
        return (end - start) >> 2;
    }

    /** Draw one frame rectangle of the sheet at (x, y) with the given transform. */
    final void drawFrame(Graphics g, int frameIndex, int x, int y, int flip)
    {
        // State 0 means no sheet has been bound yet.
        switch (state)
        {
            case 0:
                return;
            case 1:
                {
                    short[] r = frameRects[typeId];
                    int i = frameIndex << 2;
                    int xx = r[i + 1] & 0xFFFF;
                    int yy = r[i + 0] & 0xFFFF;
                    int w = r[i + 2] & 0xFFFF;
                    int h = r[i + 3] & 0xFFFF;
                    // Clamps the region so drawRegion never reaches past the sheet; MIDP throws
                    // IllegalArgumentException for a region outside the image. Example: xx = 100,
                    // w = 40, imageWidth = 120 gives w = 20.
                    if ((xx + w) > imageWidth)
                    {
                        w = imageWidth - xx;
                    }
                    if ((yy + h) > imageHeight)
                    {
                        h = imageHeight - yy;
                    }
                    // A rectangle lying wholly off the sheet clamps to zero or less and is
                    // skipped.
                    if ((w > 0) && (h > 0))
                        g.drawRegion(sheet, xx, yy, w, h, flip, x, y, Graphics.LEFT | Graphics.TOP);
                    // Restores the clip to the full 320×240 screen.
                    g.setClip(0, 0, 320, 240);
                    break;
                }
            default:
                break;
        }
    }

    /** Draw a frame with the given transform. */
    final void drawAt(Graphics g, int frameIndex, int x, int y, int flip)
    {
        drawFrame(g, frameIndex, x, y, flip);
    }

    /** Fill part rect from packed partData & frame rect */
    private void fillPartBox(short[] box, int i, int animSlot)
    {
        short[] parts = partData[typeId];
        // Part i of the entry starts at partStarts + 4i. A part record is {frameId, y offset, x
        // offset, flip}.
        int base = partStarts[typeId][animSlot] + (i * 4);
        short frameId = parts[base + 0];

        short[] r = frameRects[typeId];
        // The box is filled as {x, y, w, h}: the position comes from the part record and the size
        // from that part's frame rectangle.
        box[0] = parts[base + 2];
        box[1] = parts[base + 1];
        box[2] = r[(frameId * 4) + 2];
        box[3] = r[(frameId * 4) + 3];
    }

    /** Compute bounds of all parts relative to (px,py) with flip. Result in scratchBox[0..3]. */
    private void computeBounds(int animIndex, int px, int py, int flip)
    {
        int n = countParts(animIndex);
        // Zeroes scratchBox and starts minX/minY and maxX/maxY at 0, so the bounds always include
        // the anchor point itself.
        int minX = (scratchBox[0] = 0) + (scratchBox[2] = 0);
        int minY = (scratchBox[1] = 0) + (scratchBox[3] = 0);
        int maxX = 0, maxY = 0;
        // With no parts, scratchBox is left all zero.
        if (n <= 0)
            return;
        for (int i = 0; i < n; i++)
        {
            fillPartBox(scratchBox, i, animIndex);
            minX = Math.min(minX, scratchBox[0]);
            minY = Math.min(minY, scratchBox[1]);
            maxX = Math.max(maxX, scratchBox[0] + scratchBox[2]);
            maxY = Math.max(maxY, scratchBox[1] + scratchBox[3]);
        }
        // minX + (maxX − minX) equals maxX, so a horizontal flip mirrors the box about px.
        // Example: px = 100, minX = −8, maxX = 12 gives ax = 92 unflipped and 88 flipped, width 20
        // either way.
        int ax = ((flip & 1) != 0) ? (px - (minX + (maxX - minX))) : (px + minX);
        int ay = ((flip & 2) != 0) ? (py - (minY + (maxY - minY))) : (py + minY);

        scratchBox[0] = (short) ax;
        scratchBox[1] = (short) ay;
        scratchBox[2] = (short) (maxX - minX);
        scratchBox[3] = (short) (maxY - minY);
    }

    /** Draw parts of a given animIndex at (sx, sy) with current flipFlags. Resets the clip afterward. */
    final void drawSpriteParts(Graphics g, int sx, int sy, int animIndex)
    {
        // The index selects an entry in partStarts, as drawFrameParts does with curFrame.
        short[] parts = partData[typeId];
        short start = partStarts[typeId][animIndex];
        short end = partStarts[typeId][animIndex + 1];
        for (int p = start; p < end; p += 4)
        {
            int id = parts[p + 0] & 0xFF;
            int flip = parts[p + 3] & 0xFF;
            int x = sx + offsetX;
            int y = sy + offsetY;
            // When the sprite is mirrored, each part's offset is negated and its own flip bit
            // toggled, so a part already flipped draws unflipped.
            if ((flipFlags & 1) != 0)
            { x = x - parts[p + 2]; flip ^= 1; } else x = x + parts[p + 2];
            if ((flipFlags & 2) != 0)
            { y = y - parts[p + 1]; flip ^= 2; } else y = y + parts[p + 1];
            int f = 0;
            // Maps part flip bits to MIDP game Sprite transform constants: bit 1 (horizontal)
            // becomes TRANS_MIRROR = 2, bit 2 (vertical) becomes TRANS_MIRROR_ROT180 = 1, and both
            // together become TRANS_ROT180 = 3; any other value draws with 0.
            switch (flip)
            {
                case 1: f = 2; break;
                case 2: f = 1; break;
                case 3: f = 3; break;
                default: f = 0; break;
            }
            if (state != 0)
                drawFrame(g, id, x, y, f);
        }
        g.setClip(0, 0, 320, 240);
    }

    /** Render parts for the *current* frame, offset by (cameraX,cameraY). */
    final void drawFrameParts(Graphics g, int cameraX, int cameraY)
    {
        // Converts world position to screen position by subtracting the camera.
        int baseX = posX - cameraX;
        int baseY = posY - cameraY;
        Image src = null;
        switch (state)
        {
            case 1:
                src = sheet;
                break;
            default:
                break;
        }
        if (src == null)
            return;
        // Re-reads the sheet size each draw so the clamping below uses the bound image.
        imageWidth = src.getWidth();
        imageHeight = src.getHeight();

        int srcW = 0;
        int srcH = 0;
        int tx = 0;
        int ty = 0;
        short[] parts = partData[typeId];
        // Parts are chosen by curFrame, the frame id set by the animation, not by animIndex.
        short start = partStarts[typeId][curFrame];
        short end = partStarts[typeId][curFrame + 1];
        short[] r = frameRects[typeId];
        for (int p = start; p < end; p += 4)
        {
            int id = parts[p + 0] & 0xFF;
            int flip = parts[p + 3] & 0xFF;

            switch (state)
            {
                case 1:
                    int i4 = id << 2;
                    // Same {y, x, w, h} layout that drawFrame reads.
                    ty = r[i4 + 0] & 0xFFFF;
                    tx = r[i4 + 1] & 0xFFFF;
                    srcW = r[i4 + 2] & 0xFFFF;
                    srcH = r[i4 + 3] & 0xFFFF;
                    break;
                default:
                    break;
            }

            int x = baseX + offsetX;
            int y = baseY + offsetY;
            if ((flipFlags & 1) != 0)
            { x = x - parts[p + 2]; flip ^= 1; } else x = x + parts[p + 2];
            if ((flipFlags & 2) != 0)
            { y = y - parts[p + 1]; flip ^= 2; } else y = y + parts[p + 1];

            // With flip bit 4, the anchor shifts by the rectangle's height or width, as for a
            // region turned 90 degrees; the transform switch below has no case with bit 4 set, so
            // such values map to 0.
            if ((flip & 4) != 0)
            {
                if ((flip & 1) == 0) x = x - srcH;
                if ((flip & 2) != 0) y = y - srcW;
            }
            int f = 0;
            switch (flip)
            {
                case 1: f = 2; break;
                case 2: f = 1; break;
                case 3: f = 3; break;
                default: f = 0; break;
            }
            switch (state)
            {
                case 1:
                    // This clamp only decides whether to draw; drawFrame re-reads the rectangle
                    // and clamps it again itself.
                    if ((tx + srcW) > imageWidth)
                    {
                        srcW = imageWidth - tx;
                    }
                    if ((ty + srcH) > imageHeight)
                    {
                        srcH = imageHeight - ty;
                    }
                    if ((srcW > 0) && (srcH > 0))
                        drawFrame(g, id, x, y, f);
                    break;
                default:
                    break;
            }

        }
    }

    /** Index of the last node in the layer selected by status 26. */
    final int lastNodeIndex()
    {
        // Status 26 above zero picks the second layer; the result is that layer's countNodes()
        // minus one.
        int last;
        if (statusEffects[26] > 0)
            last = secondLayer.countNodes() - 1;
        else
            last = firstLayer.countNodes() - 1;
        return last;
    }

    /** Add the entry to the first layer and, if it links to another entry, that one to the second layer. */
    final void addToLayers(int id, int amount)
    {
        // Item table column 29 indexes the bright palette for the colour and column 30 supplies
        // flags; column 23 holds the linked id, where a negative value means no link.
        int color = GameConstants.paletteBright[GameCanvas.itemTable[id][29]];
        int flags = GameCanvas.itemTable[id][30];
        int linkedId = GameCanvas.itemTable[id][23];
        Node.update(firstLayer, id, 6, amount, color, flags);
        if (linkedId >= 0)
        {
            int linkedColor = GameConstants.paletteBright[GameCanvas.itemTable[linkedId][29]];
            Node.update(secondLayer, linkedId, 6, amount, linkedColor, flags);
        }
    }

    /** Find a skill by key in the first layer. */
    final Node findSkill(int id)
    {
        return firstLayer.findByKey(id);
    }

    /** Free all node chains for this sprite (when deleting). */
    final void clearNodes()
    {
        // The heads stay as list sentinels: their chains are recycled, then next is nulled so
        // later walks such as resetNodeFlags see empty lists.
        firstLayer.recycleChain();
        firstLayer.next = null;
        secondLayer.recycleChain();
        secondLayer.next = null;
    }

    final boolean hasSkillOrBase(int id)
    {
        if (firstLayer.findByKey(id) == null)
        {
            // Walks the column-22 chain until it hits a negative id, returning true if any id
            // along it is in the first layer. Example: 10 → 7 → −1 checks 10, then 7. The chain
            // must end in a negative value, or the loop never stops.
            while (GameCanvas.itemTable[id][22] >= 0)
            {
                id = GameCanvas.itemTable[id][22];
                if (firstLayer.findByKey(id) != null)
                    return true;
            }
            return false;
        }
        return true;
    }

    /** Switch to animation 'entryId' keeping the given frame progress. */
    private void setAnimState(int entryId, int frameProgress)
    {
        // Keeping frame progress lets a walk change direction without restarting its cycle.
        startAnim(entryId, frameProgress, posX, posY);
    }

    final void setAnimation(int entryId)
    {
        startAnim(entryId, 0, posX, posY);
    }

    private void startAnim(int index, int frameProgress, int sx, int sy)
    {
        // Both callers pass the current position, so the sprite does not move; the position is
        // still written even when the method returns early.
        posX = (short) sx;
        posY = (short) sy;
        if (typeId == -1)
        {
            return;
        }
        short st = animStarts[typeId][index];
        int fc;
        // An animation with no frames leaves the current frame data untouched.
        if ((fc = animStarts[typeId][index + 1] - st) == 0)
        {
            return;
        }
        // Wraps progress into the new animation's length: progress 5 into a 4-frame animation
        // gives frame 1.
        frameProgress %= fc;
        curFrame = frameIds[typeId][st + frameProgress] & 0xFF;
        frameTimer = frameTimes[typeId][st + frameProgress] & 0xFF;
        offsetX = frameOffsets[typeId][(st + frameProgress) << 1];
        offsetY = frameOffsets[typeId][((st + frameProgress) << 1) + 1];
        frameIndex = frameProgress;
        animIndex = index;
        // Clearing finished lets a stopped non-looping animation run again.
        finished = false;
    }

    /** Face toward a point and choose the direction-specific animation. */
    final void faceDirection(int px, int py, int animId)
    {
        // Records the previous animation before any change.
        lastAnim = animIndex;
        int idx = GameCanvas.directionTo(posX, posY, px, py);
        // directionTo's result is added to animId, so each per-direction set of animations must be
        // consecutive from animId; a result of −1 leaves the animation unchanged.
        if (idx != -1)
        {
            setAnimation(animId + idx);
        }
    }

    /** Set sprite absolute position. */
    public final void setPosition(int x, int y)
    {
        posX = (short) x;
        posY = (short) y;
    }

    /** Set the movement target. */
    final void setTarget(int x, int y)
    {
        targetX = x;
        targetY = y;
    }

    /** Whether the sprite's bounding box overlaps the rectangle. */
    final boolean overlapsBox(int x, int y, int w, int h)
    {
        // Uses curFrame and flip 0, so flipFlags and the per-frame offsets are ignored; the box
        // lands in scratchBox.
        computeBounds(curFrame, posX, posY, 0);
        return GameCanvas.overlaps(x, y, w, h, scratchBox[0], scratchBox[1], scratchBox[2], scratchBox[3]);
    }

    /** Handle held keys for free movement (moves the sprite). */
    final void handleInput()
    {
        int dir;
        dir = -1;
        // Each mask checks two key bits, and the first match wins, so the first test takes
        // priority when several keys are held.
        if (GameCanvas.isKeyHeld(258))
        {
            dir = 2;
        }
        else if (GameCanvas.isKeyHeld(16388))
        {
            dir = 4;
        }
        else if (GameCanvas.isKeyHeld(1032))
        {
            dir = 8;
        }
        else if (GameCanvas.isKeyHeld(4112))
        {
            dir = 16;
        }
        if (dir != -1)
        {
            int type;
            type = 0;
            // Maps key codes to moveInDirection codes: 0 decreases y, 1 increases x, 2 increases
            // y, 3 decreases x.
            switch (dir)
            {
                case 2: type = 0; break;
                case 8: type = 3; break;
                case 16: type = 1; break;
                case 4: type = 2; break;
            }
            // stats[14] == 1 doubles the step from 6 to 12 pixels.
            moveInDirection(type, stats[14] == 1 ? 12 : 6, true, true);
            // lastHit and lastRemainder come from the move just made; the party follows only when
            // both are non-zero, so an out-of-bounds move (remainder 0) keeps it still.
            if (lastHit != 0)
            {
                if (lastRemainder != 0)
                    GameCanvas.followHero();
            }
        }
        else
            GameCanvas.standParty();
    }

    /** Update sprite each tick according to its state machine. */
    final void update()
    {
        // Movement runs before the animation step, so a direction change made by the state code is
        // timed from this tick.
        updateState();
        advanceAnimation();
        updateFollower();
        // While stats[6] == 1, stats[9] counts down once per tick; when it reaches zero, stats[1]
        // returns to 1 and chasing can resume. An encounter loads stats[9] from stats[8], so a
        // stats[8] of 30 gives 30 ticks.
        if ((stats[6] == 1) && (stats[9] != 0))
        {
            stats[9] = (short) (stats[9] - 1);
            if (stats[9] <= 0)
                stats[1] = 1;
        }

    }

    /** One step toward the target (each axis stops at the target). */
    private void stepTowardTarget()
    {
        // Each axis stops exactly at the target: posX 10, velX 6, target 14 gives 14. If the
        // velocity points away from the target, min/max snaps straight to it.
        if (velX >= 0)
            posX = (short) Math.min(targetX, posX + velX);
        else
            posX = (short) Math.max(targetX, posX + velX);
        if (velY >= 0)
            posY = (short) Math.min(targetY, posY + velY);
        else
            posY = (short) Math.max(targetY, posY + velY);
    }

    /** Move up to the given distance in a direction, stopping at obstacles; optionally slides around them. */
    final void moveInDirection(int dir, int distance, boolean allowMove, boolean checkCollision)
    {
        // wanted keeps the original request so any shortfall can be retried sideways at the end.
        int wanted = distance;
        int newY = 0;
        int n = 0;
        int x = -1;
        int y = -1;
        // Builds a probe point one step past the leading edge to test against the bounds; n, from
        // divideRoundUp of the box side by 16, sets how many tile probes the loop below makes (n +
        // 1).
        switch (dir)
        {
            case 0:
                n = GameCanvas.divideRoundUp(hitBox[3], 16);
                x = posX + hitBox[0];
                newY = posY + hitBox[1];
                y = newY - distance;
                break;
            case 1:
                n = GameCanvas.divideRoundUp(hitBox[2], 16);
                x = ((posX + hitBox[0]) + distance) + hitBox[2];
                newY = posY + hitBox[1];
                y = newY;
                break;
            case 2:
                n = GameCanvas.divideRoundUp(hitBox[3], 16);
                x = posX + hitBox[0];
                newY = posY + hitBox[1];
                y = (newY + distance) + hitBox[3];
                break;
            case 3:
                n = GameCanvas.divideRoundUp(hitBox[2], 16);
                x = (posX + hitBox[0]) - distance;
                newY = posY + hitBox[1];
                y = newY;
                break;
        }

        // Nothing moves when the probe is out of bounds; lastRemainder 0 also stops handleInput
        // from moving the party.
        if (GameCanvas.isOutOfBounds(x, y))
        {
            lastRemainder = 0;
            return;
        }
        // Defaults to the current position so an axis the switch below leaves alone is kept.
        x = posX;
        y = posY;
        int mode = 0, dd = Integer.MAX_VALUE, s;
        // stats[15] != 0 skips every collision test and moves the full distance.
        if (stats[15] == 0)
        {
            if (checkCollision)
            {
                // A non-negative result is the free distance before a hit and is applied exactly
                // in mode 2. With checkCollision false, dd is −1, so only tile tests run.
                dd = GameCanvas.sweepDistance(posX + hitBox[0], posY + hitBox[1], hitBox[2], hitBox[3], dir, distance);
            }
            else
                dd = -1;
            if (dd >= 0)
            {
                mode = 2;
                lastHit = dd;
            }
            else
            {
                lastHit = -1;
                // Probes the leading edge every 16 px, at min(i*16, size − 1) so the last probe
                // sits on the far edge. Example: width 40 gives n = 3 and probes at 0, 16, 32 and
                // 39.
                for (int i = 0; i <= n; i++)
                {
                    switch (dir)
                    {
                        case 0:
                            // Each probe asks for the full wanted distance but only lowers
                            // distance, so the move ends up as the smallest allowance among the
                            // probes.
                            if ((s = GameCanvas.tileBoundaryDistance((posX + Math.min(i * 16, hitBox[2] - 1))
                                            + hitBox[0], posY + hitBox[1], dir, wanted)) < distance)
                            {
                                mode = 1;
                                distance = s;
                            }
                            y = posY - distance;
                            break;
                        case 1:
                            if ((s = GameCanvas.tileBoundaryDistance((posX + hitBox[0]) + hitBox[2], (posY
                                                                + Math.min(i * 16, hitBox[3] - 1)) + hitBox[1], dir, wanted)) < distance)
                            {
                                mode = 1;
                                distance = s;
                            }
                            x = posX + distance;
                            break;
                        case 2:
                            if ((s = GameCanvas.tileBoundaryDistance((posX + Math.min(i * 16, hitBox[2] - 1))
                                            + hitBox[0], (posY + hitBox[1]) + hitBox[3], dir, wanted)) < distance)
                            {
                                mode = 1;
                                distance = s;
                            }
                            y = posY + distance;
                            break;
                        case 3:
                            if ((s = GameCanvas.tileBoundaryDistance(posX + hitBox[0], (posY
                                                                + Math.min(i * 16, hitBox[3] - 1)) + hitBox[1], dir, wanted)) < distance)
                            {
                                mode = 1;
                                distance = s;
                            }
                            x = posX - distance;
                            break;
                    }

                }

                // The distance the tiles allowed, read by handleInput.
                lastRemainder = distance;
            }
        }
        else
        {
            switch (dir)
            {
                case 0:
                    y = posY - distance;
                    break;
                case 1:
                    x = posX + distance;
                    break;
                case 2:
                    y = posY + distance;
                    break;
                case 3:
                    x = posX - distance;
                    break;
            }
        }
        // Modes 0 and 1 apply the x/y computed above; mode 2 moves exactly dd toward the hit.
        switch (mode)
        {
            case 0:
            case 1:
                posX = (short) x;
                posY = (short) y;
                break;
            case 2:
                switch (dir)
                {
                    case 0:
                        posY = (short) (posY - dd);
                        break;
                    case 1:
                        posX = (short) (posX + dd);
                        break;
                    case 2:
                        posY = (short) (posY + dd);
                        break;
                    case 3:
                        posX = (short) (posX - dd);
                        break;
                }
                break;
        }
        // Walking animations 4–7 match directions 0–3; stats[14] == 1 selects 12–15 instead.
        s = 0;
        switch (dir)
        {
            case 0:
                s = 4;
                break;
            case 1:
                s = 5;
                break;
            case 2:
                s = 6;
                break;
            case 3:
                s = 7;
                break;
        }
        if (stats[14] == 1)
            s = s + 8;
        // The animation switches only on a direction change, keeping frameIndex so the walk cycle
        // continues.
        if (s != lastAnim)
        {
            setAnimState(s, frameIndex);
            lastAnim = s;
        }
        // Any shortfall is retried once in the direction chooseDirection returns, with allowMove
        // false so the recursion stops there. Example: wanted 6 with the tiles allowing 2 slides 4
        // px. After a sweep hit (mode 2), distance is unchanged, so there is no slide.
        if ((distance != wanted) && allowMove)
        {
            moveInDirection(GameCanvas.chooseDirection(posX + hitBox[0], posY + hitBox[1], hitBox[2], hitBox[3], dir), wanted - distance,
                    false, true);
        }

    }

    /** Run the movement state held in stats[0] for one tick. */
    private void updateState()
    {
        switch (stats[0])
        {
            // Position moves by the old velocity first, then the velocity takes the acceleration.
            case 0:
                posX = (short) (posX + velX);
                posY = (short) (posY + velY);
                velX += accelX;
                velY += accelY;
                break;
            case 1:
                // followPath returns true at once while pathDone is set, so a new path runs only
                // after pathDone is cleared.
                if (followPath())
                {
                    pathDone = true;
                    stats[0] = 0;
                    pathCount = 0;
                    pathIndex = 0;
                    velX = velY = accelX = accelY = 0;
                    return;
                }
                break;
            case 2:
                // Same axis-clamped step as stepTowardTarget; on arrival the state drops to 0 with
                // all motion zeroed.
                if (velX >= 0)
                    posX = (short) Math.min(targetX, posX + velX);
                else
                    posX = (short) Math.max(targetX, posX + velX);
                if (velY >= 0)
                    posY = (short) Math.min(targetY, posY + velY);
                else
                    posY = (short) Math.max(targetY, posY + velY);
                if ((posX == targetX) && (posY == targetY))
                {
                    stats[0] = 0;
                    velX = velY = accelX = accelY = 0;
                    if ((typeId >= 0) && (typeId <= 2))
                    {
                        if ((animIndex >= 6) && (animIndex <= 5))
                        {
                            setAnimation(2 + (animIndex - 6));
                            return;
                        }
                        if ((animIndex >= 2) && (animIndex <= 1))
                        {
                            setAnimation(2 + (animIndex - 2));
                            return;
                        }
                    }
                }
                break;
            case 4:
                // Chases only when stats[1] is 1, a focus sprite exists without stats[14] == 1,
                // and it lies strictly within 49 px on both axes: an X offset of 49 chases, 50
                // wanders.
                if (stats[1] != 1
                        || GameCanvas.focusSprite == null // no focus sprite to chase, or
                        || GameCanvas.focusSprite.stats[14] == 1
                        // the focus sprite is too far away (50 px or more): give up the chase
                        || (GameCanvas.focusSprite.posX <= (posX - 50)) || (GameCanvas.focusSprite.posX >= (posX + 50))
                        || (GameCanvas.focusSprite.posY <= (posY - 50)) || (GameCanvas.focusSprite.posY >= (posY + 50)))
                {
                    // Wander: steps toward the current target, and on arrival picks a new random
                    // point within ±32 of home.
                    stepTowardTarget();
                    int tx, ty;
                    if ((posX == targetX) && (posY == targetY))
                    {
                        while (true)
                        {
                            tx = homeX + GameCanvas.randomRange(-32, 32);
                            ty = homeY + GameCanvas.randomRange(-32, 32);
                            int d0 = GameCanvas.distanceSquared(tx, ty, posX, posY);
                            int d1 = GameCanvas.distanceSquared(tx, ty, homeX, homeY);
                            // 256 is 16 squared, so a point is accepted once it lies within 16 px
                            // of the current position or of home; otherwise another is drawn.
                            if ((d0 < 256) || (d1 < 256))
                                break;
                        }
                        // a random time for the move
                        int ticks = GameCanvas.randomRange(4, 8);
                        targetX = tx;
                        targetY = ty;
                        // Splitting the offset over 4–8 ticks sets the speed, and stepTowardTarget
                        // clamps the final step.
                        velX = (short) GameCanvas.divideRoundUp(targetX - posX, ticks);
                        velY = (short) GameCanvas.divideRoundUp(targetY - posY, ticks);
                        accelX = 0;
                        accelY = 0;
                    }
                }
                else
                {
                    /* chase along the X axis */
                    if (posX != GameCanvas.focusSprite.posX)
                        posX += ((GameCanvas.focusSprite.posX - posX) > 0) ? 2 : -2;

                    /* chase along the Y axis */
                    if (posY != GameCanvas.focusSprite.posY)
                        posY += ((GameCanvas.focusSprite.posY - posY) > 0) ? 2 : -2;

                    // collision: touching the focus sprite starts a battle
                    if (GameCanvas.focusSprite.stats[15] == 0
                            && GameCanvas.overlaps(posX + hitBox[0], posY + hitBox[1], hitBox[2], hitBox[3], GameCanvas.focusSprite.posX
                                                   + GameCanvas.focusSprite.hitBox[0], GameCanvas.focusSprite.posY
                                                   + GameCanvas.focusSprite.hitBox[1], GameCanvas.focusSprite.hitBox[2], GameCanvas.focusSprite.hitBox[3]))
                    {

                        // pick an enemy group by weight
                        int totalChance = 0;
                        int chosen;
                        int aidx;


                        // encounterGroups holds (group, weight) pairs, so the weights sit at odd
                        // indices.
                        for (aidx = 0; aidx < encounterCount; aidx++)
                            totalChance += encounterGroups[aidx * 2 + 1];
                        chosen = GameCanvas.randomRange(0, totalChance);
                        // Falls back to the last group if the subtraction never reaches zero. With
                        // no encounters added, aidx is −1 and encounterGroups is null, so a
                        // chasing sprite needs at least one addEncounter call.
                        aidx = encounterCount - 1;
                        // Subtracts weights in order until the remainder is ≤ 0. Example: weights
                        // 3 and 5 with chosen 4 gives 4 − 3 = 1, then 1 − 5 = −4, picking the
                        // second group; chosen 0 picks the first.
                        for (int idx = 0; idx < encounterCount; idx++)
                            if ((chosen = chosen - encounterGroups[idx * 2 + 1]) <= 0)
                            {
                                aidx = idx;
                                break;
                            }
                        // Only the first touch sets the group and starts the cooldown: stats[1] =
                        // 0 stops chasing and stats[9] counts down in update.
                        if (!GameCanvas.encountered)
                        {
                            GameCanvas.encounterGroup = encounterGroups[aidx * 2];
                            stats[1] = 0;
                            stats[9] = stats[8];
                        }
                        GameCanvas.encountered = true;
                    }

                }

                break;
            case 5:
                if ((posX == targetX) && (posY == targetY))
                    GameCanvas.randomRange(0, 2);
                // Moves with whatever velocity is set.
                stepTowardTarget();
                break;
        }
    }

    final void setBounds(int w, int h)
    {
        // Centres the box on the position: w = 5 gives x offset −2 and width 5.
        hitBox[0] = (short) (-(w >> 1));
        hitBox[1] = (short) (-(h >> 1));
        hitBox[2] = (short) w;
        hitBox[3] = (short) h;
    }

    private void updateFollower()
    {
        // stats[10] counts ticks; each tick the follower is placed 16 px above this sprite and
        // updated, and it stops being updated and drawn when the count reaches zero.
        if ((stats[10] > 0) && (null != follower))
        {
            follower.setPosition(posX, posY - 16);
            follower.update();
            stats[10] = (short) (stats[10] - 1);
        }
    }

    final void drawFollower(Graphics g, int ox, int oy)
    {
        if ((stats[10] > 0) && (null != follower))
            follower.drawFrameParts(g, ox, oy);
    }

    /**
     * Each waypoint is relative to the previous one, or to the current position for the first, but
     * is stored absolute. Example: from (100, 50), dir 1 len 32 gives (132, 50), then dir 2 len 16
     * gives (132, 66).
     */
    final void addWaypoint(byte dir, short len)
    {
        int px, py;
        if (pathCount == 0)
        {
            px = posX;
            py = posY;
        }
        else
        {
            px = pathPoints[(pathCount - 1) * 2];
            py = pathPoints[((pathCount - 1) * 2) + 1];
        }
        // Waypoints past 32 are ignored; an unknown dir stores a copy of the previous point.
        if (pathCount < 32)
        {
            switch (dir)
            {
                case 0:
                    py = py - len;
                    break;
                case 1:
                    px = px + len;
                    break;
                case 2:
                    py = py + len;
                    break;
                case 3:
                    px = px - len;
                    break;
            }

            pathPoints[pathCount * 2] = (short) px;
            pathPoints[(pathCount * 2) + 1] = (short) py;
            pathCount = pathCount + 1;
        }
    }

    /** Follow the queued waypoints; returns true when the path is done. */
    private boolean followPath()
    {
        int k, s;
        if (pathDone)
        {
            return true;
        }
        // Velocity is ±6 on each axis toward the waypoint; stepTowardTarget clamps an axis that is
        // already aligned, so it stays put.
        short tx = pathPoints[pathIndex * 2];
        short ty = pathPoints[(pathIndex * 2) + 1];
        targetX = tx;
        targetY = ty;
        if (tx >= posX)
            velX = 6;
        else
            velX = -6;
        if (ty >= posY)
            velY = 6;
        else
            velY = -6;
        stepTowardTarget();
        if ((posX == tx) && (posY == ty))
        {
            // On the last waypoint, a walking animation 4–7 is swapped for the standing animation
            // 0–3 of the same direction.
            pathIndex = pathIndex + 1;
            if (pathIndex >= pathCount)
            {
                if ((animIndex >= 4) && (animIndex <= 7))
                {
                    s = animIndex - 4;
                    setAnimation(s);
                    lastAnim = s;
                }
                return true;
            }
        }
        // The direction picks walking animation k + 4, and stats[14] == 1 adds 4 more.
        k = GameCanvas.directionTo(posX, posY, tx, ty);
        s = k + 4;
        if (s != animIndex)
        {
            if (stats[14] == 1)
                s = s + 4;
            // If already walking, frame progress is kept so the cycle does not restart.
            if ((animIndex >= 4) && (animIndex <= 7))
            {
                setAnimState(s, frameIndex);
            }
            else
                setAnimation(s);
        }
        return false;
    }

    /** Add an enemy group it can start a battle with, and its weight in the pick. */
    final void addEncounter(int group, int weight)
    {
        int[] tmp;
        if (null == encounterGroups)
        {
            // Starts with room for three pairs.
            encounterGroups = new int[6];
        }
        // The length stays even, so growth happens only when no pair slot is free; the array then
        // gains four ints (two pairs). Example: the fourth add grows it from 6 to 10.
        if (encounterGroups.length <= (encounterCount * 2))
        {
            tmp = new int[encounterGroups.length + 4];
            for (int i = 0; i < encounterGroups.length; i++)
                tmp[i] = encounterGroups[i];
            encounterGroups = tmp;
        }
        encounterGroups[encounterCount * 2] = group;
        encounterGroups[(encounterCount * 2) + 1] = weight;
        encounterCount = encounterCount + 1;
    }

    final void recalcStats()
    {
        int a;
        // Entries 0–42 are derived and rebuilt from scratch each call; 43–68 are timed statuses
        // whose value counts down.
        for (a = 0; a < 43; a++)
            statusEffects[a] = 0;
        for (a = 43; a < 69; a++)
        {
            if (statusEffects[a] > 0)
            {
                // Each active status lists up to three (target, value) pairs in statusTable
                // columns 0–5; a target ≤ 0 is skipped, and later statuses overwrite earlier ones
                // writing the same target.
                for (int i = 0; i <= 4; i = i + 2)
                {
                    int target;
                    if ((target = GameCanvas.statusTable[a][i]) > 0)
                        statusEffects[target] = GameCanvas.statusTable[a][i + 1];
                }
            }
        }
        // Turns some entries from percentages of an attrs value into absolute amounts, with
        // integer division: statusEffects[15] = 20 and attrs[11] = 150 give 30. Entries 38–42 are
        // left as written.
        for (a = 1; a < 38; a++)
        {
            if (statusEffects[a] != 0)
            {
                int value;
                switch (a)
                {
                    default:
                        value = statusEffects[a];
                        break;
                    case 15:
                        value = attrs[11] * statusEffects[a] / 100;
                        break;
                    case 19:
                        value = attrs[9] * statusEffects[a] / 100;
                        break;
                    case 21:
                        value = attrs[10] * statusEffects[a] / 100;
                        break;
                    case 24:
                        value = attrs[14] * statusEffects[a] / 100;
                        break;
                    case 2:
                    case 12:
                        value = attrs[4] * statusEffects[a] / 100;
                        break;
                    case 4:
                        value = attrs[5] * statusEffects[a] / 100;
                        break;
                }
                statusEffects[a] = value;
            }
        }
    }

    final void decayStatuses()
    {
        // Only 44–68 count down, stopping at zero; the derived entries are then rebuilt.
        for (int s = 44; s <= 68; s++)
            if (statusEffects[s] > 0)
                statusEffects[s] = statusEffects[s] - 1;
        recalcStats();
    }

    /** Regenerate attrs[3] up to attrs[6] unless status 27 is set. */
    final void regenerate()
    {
        if (statusEffects[27] == 0)
        {
            // Integer arithmetic: attrs[22] = 10, attrs[15] = 5, attrs[7] = 25 adds 2. attrs[7]
            // must be non-zero, or the division throws ArithmeticException.
            attrs[3] = attrs[3] + attrs[22] * attrs[15] / attrs[7];
            attrs[3] = Math.min(attrs[3], attrs[6]);
        }

    }

    final void resetNodeFlags()
    {
        // Walks from next because the layer heads are sentinels without data.
        for (Node i = firstLayer.next; i != null; i = i.next)
            i.tag = 0;
        for (Node i = secondLayer.next; i != null; i = i.next)
            i.tag = 0;
    }

    final void decrementNodeTimers()
    {
        // Tags above zero count down one per call and stop at zero.
        for (Node i = firstLayer.next; i != null; i = i.next)
            if (i.tag > 0)
                i.tag--;
        for (Node i = secondLayer.next; i != null; i = i.next)
            if (i.tag > 0)
                i.tag--;
    }

    /**
     * Per-type tables indexed by typeId: frameRects has four shorts per frame {y, x, w, h};
     * partData has four shorts per part; partStarts gives part offsets per frame id, with an extra
     * end entry.
     */
    static short[][] frameRects, partData, partStarts;
    static byte[][] frameIds;
    /**
     * animStarts gives each animation's first index into frameIds, frameTimes and frameOffsets,
     * with an extra end entry so the next value bounds the frame count.
     */
    static short[][] animStarts;
    static byte[][] frameTimes;
    static byte[][] frameOffsets;
    /**
     * −1 means no animation tables; advanceAnimation and startAnim then do nothing.
     */
    int typeId;
    int animIndex;
    /**
     * The animation last chosen by moveInDirection, faceDirection or followPath, compared to avoid
     * restarting the same animation.
     */
    int lastAnim;
    /**
     * frameIndex is the position within the current animation; curFrame is the frame id it
     * selects, used to find the parts.
     */
    int frameIndex;
    int curFrame;
    int frameTimer;
    /**
     * Signed per-frame offsets added to every part position when drawing.
     */
    byte offsetX;
    byte offsetY;

    /** Whether the animation restarts after its last frame. */
    boolean loop = true;


    /** Set when a non-looping animation has run past its last frame. */
    boolean finished = false;
    /**
     * Absolute (x, y) pairs; pathIndex is the waypoint now being approached.
     */
    short[] pathPoints;
    int pathCount, pathIndex;
    boolean pathDone;
    int imageWidth, imageHeight;
    short[] partBox;
    int spawnId;
    /** Flip bits applied when drawing parts (1 = horizontal, 2 = vertical). */
    public int flipFlags;
    /**
     * Centre of the random wander in movement state 4.
     */
    public short homeX, homeY;
    public short posX, posY, velX, velY, accelX, accelY;
    /**
     * 0 while no sheet is bound, 1 once setImage has run.
     */
    byte state = 0;
    Image sheet;
    int targetX, targetY;
    /**
     * Indexes used here: 0 movement state, 1 chase allowed, 6, 8 and 9 cooldown, 10 follower
     * ticks, 14 fast/alternate animations, 15 collision off.
     */
    short[] stats;
    int[] attrs;
    int[] extraStats;
    Node firstLayer, secondLayer;
    /** Attached sprite updated and drawn above this one while stats[10] counts down. */
    Sprite follower = null;
    int[] spareTable;
    /**
     * lastHit is the sweep hit distance or −1; lastRemainder is the distance the tiles allowed, or
     * 0 when out of bounds.
     */
    int lastHit = -1, lastRemainder = 0;
    int[] encounterGroups;
    /**
     * Number of (group, weight) pairs in use.
     */
    int encounterCount = 0;
    /**
     * Must hold at least 69 entries: recalcStats indexes up to 68.
     */
    int[] statusEffects;
    /** The six equipment slots: an itemTable id or -1. */
    int[] equipment;
}
