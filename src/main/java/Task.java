/**
 * Pooled tree of scripted steps: each Task has an opcode, a status that moves from waiting through
 * starting and running to finished, and up to eight children and eight integer values. A caller
 * obtains tasks from a fixed pool of 32, configures them with setup and setPosition, links them
 * with addChild, then calls update on the root once per tick. update advances the node's own
 * status and then ticks every child, returning true only when the whole subtree is finished.
 * Commands are carried out by static GameCanvas methods chosen by opcode, which read the task's
 * fields and may change its status. release returns a whole subtree to the pool.
 */
public final class Task implements GameConstants {
    int id;
    Task[] children;
    int childCount;
    int opcode;
    int param;
    int status;
    int timer;
    int phase;
    int x;
    int y;
    int width;
    int[] values;
    int valueCount;
    int flag;
    int[] data;
    private static Task[] pool;
    static int poolTop;
    /**
     * obtain and any unfinished update set this to false.
     */
    static boolean done;
    static int unused;
    
    private Task() {
        this.children = new Task[8];
        this.values = new int[8];
        this.childCount = 0;
        this.flag = 0;
    }
    
    private void reset() {
        Task.this.childCount = 0;
        Task.this.valueCount = 0;
        Task.this.data = null;
    }
    
    /**
     * Follows the first child at each level until it reaches a task with no children.
     */
    final Task firstLeaf() {
        Task task = Task.this;
        if (this.childCount <= 0) {
            return task;
        }
        task = Task.this.children[0];
        while (task.childCount > 0) {
            task = task.children[0];
        }
        return task;
    }
    
    static void initPool() {
        if (Task.pool == null) {
            Task.pool = new Task[32];
            Task.poolTop = 31;
            for (int i = 0; i < 32; ++i) {
                Task.pool[i] = new Task();
            }
        }
    }
    
    /**
     * Unlike Node, obtain does not reset the task; release does that, and setup must be called to
     * set opcode and status.
     */
    static Task obtain() {
        final Task task = Task.pool[Task.poolTop];
        --Task.poolTop;
        Task.done = false;
        return task;
    }
    
    /**
     * Children go back to the pool before the parent, so a subtree of n tasks frees n slots.
     */
    final void release() {
        for (int i = 0; i < Task.this.childCount; ++i) {
            Task.this.children[i].release();
            Task.this.children[i] = null;
        }
        Task.this.reset();
        ++Task.poolTop;
        Task.pool[Task.poolTop] = Task.this;
    }
    
    final boolean allChildrenDone() {
        boolean allDone = true;
        for (int i = 0; i < Task.this.childCount; ++i) {
            if (Task.this.children[i].status != 3) {
                allDone = false;
                break;
            }
        }
        return allDone;
    }
    
    final void addChild(final Task task) {
        // Only eight child slots exist, so a ninth addChild overflows the array.
        Task.this.children[Task.this.childCount] = task;
        ++Task.this.childCount;
    }
    
    // Status: 0 = waiting to start, 1 = starting, 2 = running, 3 = finished.
    final boolean update() {
        boolean finished = false;
        switch (Task.this.status) {
            case 0: {
                Task.this.updateStart();
                break;
            }
            case 1: {
                Task.this.updateRun();
                break;
            }
            case 2: {
                Task.this.updatePhase();
                break;
            }
            case 3: {
                finished = true;
                break;
            }
        }
        for (int i = 0; i < Task.this.childCount; ++i) {
            // Compound assignment evaluates the right side on every pass, so each child is ticked
            // even after finished becomes false.
            finished &= Task.this.children[i].update();
        }
        if (!finished) {
            Task.done = false;
        }
        return finished;
    }
    
    private void updateStart() {
        // Only param 0 starts on its own; a task with any other param waits at status 0 until
        // start is called on it.
        switch (param) {
            case 0: {
                Task.this.status = 1;
                break;
            }
        }
    }
    
    private void updateRun() {
        // Status is set to running before the handler runs, so a handler that sets status to 3
        // finishes the task in the same tick.
        Task.this.status = 2;
        switch (opcode) {
            case 0: {
                GameCanvas.runAttackCommand(this);
                break;
            }
            case 5: {
                GameCanvas.aimMove(this);
                break;
            }
            case 9: {
                GameCanvas.runCameraCommand(this);
                break;
            }
            case 13: {
                GameCanvas.aimCamera(this);
                break;
            }
            case 16: {
                GameCanvas.runBlinkCommand(this);
                break;
            }
            case 8: {
                GameCanvas.beginUnitTurn(this);
                break;
            }
            case 7: {
                GameCanvas.checkOutcome(this);
                break;
            }
            case 10: {
                GameCanvas.endUnitTurn(this);
                break;
            }
            case 14: {
                GameCanvas.refreshAllUnits(this);
                break;
            }
            case 4: {
                GameCanvas.updateUnitState(this);
                break;
            }
            case 6: {
                GameCanvas.queueUnitBar(this);
                break;
            }
            case 15: {
                GameCanvas.startPopup(this);
                break;
            }
            case 3: {
                GameCanvas.resetUnitFlag(this);
                break;
            }
            case 11: {
                GameCanvas.selectHighlight(this);
                break;
            }
            case 2: {
                GameCanvas.queueAttackCommands(this);
                break;
            }
            case 1: {
                GameCanvas.startHits(this);
                break;
            }
            case 12: {
                // This opcode ignores the task and only calls the global timer reset.
                GameCanvas.resetTimers();
                break;
            }
        }
    }
    
    private void updatePhase() {
        switch (opcode) {
            // Opcodes 0 and 8 do their work in updateRun and finish on their first running tick.
            case 0: {
                Task.this.status = 3;
                break;
            }
            case 2: {
                GameCanvas.runUnitScript(this);
                break;
            }
            case 5: {
                GameCanvas.runMoveCommand(this);
                break;
            }
            case 9: {
                GameCanvas.runWaitCommand(this);
                break;
            }
            case 12: {
                GameCanvas.runPauseCommand(this);
                break;
            }
            case 11: {
                GameCanvas.runFadeCommand(this);
                break;
            }
            case 16: {
                GameCanvas.finishWhenBlinked(this);
                break;
            }
            case 15: {
                GameCanvas.runPopupCommand(this);
                break;
            }
            case 13: {
                GameCanvas.runCameraWait(this);
                break;
            }
            case 1: {
                // Runs the first child group, then starts the second one once the first is done.
                switch (phase) {
                    default: {
                        timer++;
                        // Each branch increments timer before returning early, so the final
                        // timer++ below is skipped for opcode 1.
                        return;
                    }
                    case 0: {
                        if (children[0].status == 3) {
                            // start moves the second child straight to status 1, bypassing the
                            // param check in updateStart; this needs at least two children.
                            children[1].start();
                            phase = 1;
                        }
                        timer++;
                        return;
                    }
                    case 1: {
                        // The parent finishes only once every child, not just the two groups it
                        // controls, has reached status 3.
                        if (allChildrenDone()) {
                            Task.this.status = 3;
                        }
                        timer++;
                        return;
                    }
                }
            }
            case 8: {
                Task.this.status = 3;
                break;
            }
            case 6: {
                GameCanvas.finishCommand(this);
                break;
            }
            case 14: {
                GameCanvas.checkAllUnitsReady(this);
                break;
            }
            case 10: {
                GameCanvas.finishWhenUnitsReady(this);
                break;
            }
            case 4: {
                GameCanvas.finishWhenUnitsReady(this);
                break;
            }
            case 3: {
                GameCanvas.finishWhenReady(this);
                break;
            }
            case 7: {
                GameCanvas.checkAllIdle(this);
                break;
            }
        }
        // timer counts running ticks from 0, as set by setup or start.
        timer++;
    }
    
    /**
     * Only values[0] is written, while valueCount is set to count, so the remaining slots must be
     * filled by the caller or left holding earlier contents.
     */
    final void setPosition(final int x, final int y, final int width, final int value, final int count) {
        Task.this.x = x;
        Task.this.y = y;
        Task.this.width = width;
        Task.this.values[0] = value;
        Task.this.valueCount = count;
    }
    
    /**
     * Status 0 means the task will not run its command until updateStart or start moves it on.
     */
    final void setup(final int opcode, final int param) {
        Task.this.opcode = opcode;
        Task.this.param = param;
        Task.this.status = 0;
        Task.this.flag = 0;
        Task.this.timer = 0;
        Task.this.phase = 0;
    }
    
    final void allocData() {
        // A new array is allocated on each call, and release drops it again through reset.
        Task.this.data = new int[69];
    }
    
    final void start() {
        Task.this.status = 1;
        Task.this.timer = 0;
    }
    
    /**
     * Values are stored in order of calls, with room for eight.
     */
    final void pushValue(final int value) {
        Task.this.values[Task.this.valueCount] = value;
        ++Task.this.valueCount;
    }
}
