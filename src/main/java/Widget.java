/*
 * A pooled tree of on-screen windows: each Widget has a screen type, optional bounds, a skinned
 * frame, an integer parameter list and up to eight children plus one overlay. setScreen resets a
 * widget and runs the builder for its type, which takes children from a fixed pool of 32 and wires
 * them together; release returns a whole subtree to that pool. Each frame, update either hands
 * control to the child named by focusIndex or reads input in updateState, runs the type's
 * GameCanvas handler and then updates the widgets in its updateQueue. paint draws the frame, the
 * type's content, the overlay and then the visible children in index order. Static fields hold
 * state shared by every widget: the skin sprite, the input mode, and a pending action with its
 * confirm and cancel flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Unqualified names that are not declared here, such as fontHeight, hintY, panelHeight, boxHeight
 * and indices, come from the GameConstants interface this class implements.
 */
public final class Widget implements GameConstants {
   boolean active;
   int extra;
   /**
    * Set by updateState to 5 when the cursor rose, 4 when it fell, 6 on a jump and -1 on its
    * closing branch, else 0; scrollItems and scrollGrid read it in the same frame.
    */
   int moveState;
   /**
    * -1 means this widget handles its own update; any other value is the index of the child that
    * update is forwarded to. A child sets it in showAfter and clears it in deactivate.
    */
   int focusIndex;
   boolean locked;
   /**
    * update decrements it only while positive, so the -1 set by setScreen and show never counts
    * down; updateState treats any non-zero value as still waiting.
    */
   int waitTime;
   /**
    * Slot of this widget in its parent's children array, assigned by addChild.
    */
   int indexInParent;
   /**
    * When set, the next update of a widget that handles input itself clears this flag together
    * with confirmRequested and cancelRequested.
    */
   static boolean clearFlags = false;
   /**
    * The pending action kind and its argument, read by runPendingAction.
    */
   static int actionType = -1;
   static int actionValue = -1;
   static boolean confirmRequested = false;
   static boolean cancelRequested = false;
   /**
    * In modes 1 and 2 updateState does nothing while this is positive, using up one frame per
    * call; action 0 adds to it.
    */
   static int delayFrames = 0;
   /**
    * x, y, width and height; stays null until setBounds, and paintFrame skips widgets without it.
    */
   int[] bounds;
   /**
    * Growable parameter list: allocParams creates it and addParam appends, with paramCount as the
    * number in use.
    */
   int[] params;
   int paramCount;
   /**
    * Corner frame, horizontal edge frame, vertical edge frame, fill colour and fill mode, set by
    * buildBackground; a negative frame index skips that piece and a negative colour skips the
    * fill.
    */
   int[] style;
   int itemCount;
   int visibleCount;
   /**
    * Stays -1 until updateState copies GameCanvas.activeSlot into it.
    */
   int chosenIndex;
   /**
    * First visible row; for grids a row is pageSize items.
    */
   int scrollOffset;
   /**
    * Previous, next and select key masks passed to GameCanvas.cycleIndex; null means updateState
    * does no navigation.
    */
   int[] keyMasks;
   boolean wrap;
   int animFrame;
   /**
    * Index into GameCanvas.cursorPositions of the slot holding this widget's cursor; several
    * builders use the same slot for different widgets.
    */
   int dataIndex;
   /**
    * topNode follows the cursor along the node list, while visibleTopNode is the first node on
    * screen.
    */
   Node topNode = null;
   Node visibleTopNode = null;
   int selectedIndex;
   int animCounter;
   int pageSize;
   int type;
   /**
    * Stack of free widgets; poolTop is the index of the next one obtain will hand out.
    */
   private static Widget[] pool = null;
   static int poolTop = 0;
   /**
    * 0 makes updateState read keys directly; 1 and 2 make it ask GameCanvas.evaluateCommand.
    * Action 5 sets it.
    */
   static byte mode = 0;
   /**
    * Widgets updated after this one's own handler without holding focus; queueChild does not grow
    * the array, so at most two fit.
    */
   Widget[] updateQueue;
   int queueCount;
   Widget parent;
   /**
    * Fixed to eight slots; addChild does not grow it.
    */
   Widget[] children;
   /**
    * Extra widget painted after this one's content and before the children; release frees it with
    * this widget, and update calls its updateVisibility.
    */
   Widget overlay;
   int childCount;
   boolean visible;
   /**
    * Shared sprite that supplies every frame piece and the record animation; setSkin must run
    * before any frame is built or painted.
    */
   static Sprite skin;
   /**
    * Prebuilt fill image used when the fill mode is 1.
    */
   Image background;

   /**
    * Private, so widgets only come from the pool that initPool fills.
    */
   private Widget() {
      this.queueCount = 0;
      this.childCount = 0;
      this.children = new Widget[8];
      this.style = new int[5];
      this.updateQueue = new Widget[2];
      this.type = 0;
      this.moveState = 0;
      this.active = false;
      this.indexInParent = 0;
   }

   /**
    * Hands control back to the parent by clearing its focusIndex. A root widget flagged active
    * ends the current menu instead. The update queue is emptied only in modes other than 0.
    */
   final void deactivate() {
      if (null != this.parent) {
         this.parent.focusIndex = -1;
      } else if (this.active) {
         GameCanvas.endCurrentMenu();
      }

      if (this.queueCount > 0 && mode != 0) {
         this.clearQueue();
      }
   }

   /**
    * Unlike deactivate, also stops this widget, its overlay and its children from being painted.
    */
   final void hide() {
      this.deactivate();
      this.visible = false;
   }

   /**
    * Gives this widget the parent's focus and clears the focus, choice and move state left from
    * before. delay becomes waitTime, so a positive value counts down once per update.
    */
   final void showAfter(int delay) {
      if (null != this.parent) {
         this.parent.focusIndex = this.indexInParent;
      }

      this.focusIndex = -1;
      this.visible = true;
      this.chosenIndex = -1;
      this.moveState = 0;
      this.waitTime = delay;
   }

   /**
    * -1 disables the waitTime countdown.
    */
   final void show() {
      this.showAfter(-1);
   }

   /**
    * The child's indexInParent is what showAfter later writes into focusIndex. Adding a ninth
    * child runs past the array.
    */
   final void addChild(Widget child) {
      child.parent = this;
      this.children[this.childCount] = child;
      this.children[this.childCount].indexInParent = this.childCount;
      ++this.childCount;
   }

   /**
    * Each child goes back to the pool with its own subtree; the slots are nulled so this widget
    * holds no stale references.
    */
   final void removeChildren() {
      for (int i = 0; i < this.childCount; ++i) {
         this.children[i].release();
         this.children[i] = null;
      }

      this.childCount = 0;
   }

   /**
    * Clears every reference that could keep another widget, a list node or an image alive while
    * this widget sits in the pool. Fields such as type, itemCount and style are set again by
    * setScreen.
    */
   final void reset() {
      this.paramCount = 0;
      this.childCount = 0;
      this.keyMasks = null;
      this.parent = null;
      this.topNode = null;
      this.visibleTopNode = null;
      this.background = null;
      this.clearQueue();
      this.bounds = null;
      this.params = null;
      this.visible = false;
   }

   /**
    * Runs only once; later calls keep the existing pool. poolTop starts at 31, the top of the
    * stack.
    */
   static void initPool() {
      if (pool == null) {
         pool = new Widget[32];
         poolTop = 31;

         for (int i = 0; i < 32; ++i) {
            pool[i] = new Widget();
         }
      }

   }

   /**
    * Pops without a check: initPool must have run and no more than 32 widgets may be out at once.
    * The first call returns pool[31] and leaves poolTop at 30.
    */
   static Widget obtain() {
      Widget widget = pool[poolTop];
      --poolTop;
      return widget;
   }

   /**
    * Depth first: children and the overlay are pushed back before this widget, so a released
    * subtree is fully reusable. A widget must be released exactly once, since each call pushes it
    * again.
    */
   final void release() {
      for (int i = 0; i < this.childCount; ++i) {
         this.children[i].release();
         this.children[i] = null;
      }

      if (this.overlay != null) {
         this.overlay.release();
         this.overlay = null;
      }

      this.reset();
      ++poolTop;
      pool[poolTop] = this;
   }

   /**
    * Only allocates while params is null; reset nulls it, so a reused widget gets a fresh array of
    * the size its builder asks for.
    */
   final void allocParams(int size) {
      if (this.params == null) {
         this.params = new int[size];
      }

   }

   /**
    * params must already exist. When full it grows by eight: a length 8 array with paramCount 8
    * becomes length 16 before the value is stored at index 8.
    */
   final void addParam(int value) {
      if (this.paramCount >= this.params.length) {
         int[] grown = new int[this.params.length + 8];
         System.arraycopy(this.params, 0, grown, 0, this.params.length);
         this.params = grown;
      }

      this.params[this.paramCount] = value;
      ++this.paramCount;
   }

   /**
    * Records the frame and fill style. In fill mode 1 it also builds the fill image once, sized to
    * the inner area: bounds minus twice the vertical edge width across and twice the horizontal
    * edge height down. With bounds 176 by 208 and 4-pixel edges that gives 168 by 200. bounds and
    * skin must already be set for mode 1.
    */
   final void buildBackground(int corner, int horizontalEdge, int verticalEdge, int color, int fillMode) {
      this.style[0] = corner;
      this.style[1] = horizontalEdge;
      this.style[2] = verticalEdge;
      this.style[3] = color;
      this.style[4] = fillMode;
      if (fillMode == 1 && this.background == null) {
         int edgeHeight = 0;
         int edgeWidth = 0;
         if (this.style[1] >= 0) {
            edgeHeight = skin.getFrameHeight(this.style[1]);
         }

         if (this.style[2] >= 0) {
            edgeWidth = skin.getFrameWidth(this.style[2]);
         }

         // Edge sizes stay 0 when the matching style index is negative, so the image then covers
         // the whole bounds.
         int[] pixels = new int[(this.bounds[2] - (edgeWidth << 1)) * (this.bounds[3] - (edgeHeight << 1))];

         // semi-transparent fill in the given color
         for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = -1728053248 | color;
         }

         // processAlpha is true, so the alpha bits in each pixel are kept when the image is drawn.
         this.background = Image.createRGBImage(pixels, this.bounds[2] - (edgeWidth << 1), this.bounds[3] - (edgeHeight << 1), true);
      }

   }

   /**
    * Every widget shares this sprite, so a new one changes the frames of all of them.
    */
   static void setSkin(Sprite sprite) {
      skin = sprite;
   }

   /**
    * keyMasks is created on first use. Widgets that never call this keep a null array and do no
    * navigation in updateState, though dataIndex may be set elsewhere.
    */
   private void setData(int prevKeys, int nextKeys, int selectKeys, boolean wrap, int index) {
      if (this.keyMasks == null) {
         this.keyMasks = new int[3];
      }

      this.keyMasks[0] = prevKeys;
      this.keyMasks[1] = nextKeys;
      this.keyMasks[2] = selectKeys;
      this.wrap = wrap;
      this.dataIndex = index;
   }

   /**
    * Reads the cursor before input, lets mode 0 key handling or mode 1 and 2 command evaluation
    * pick the new one, and turns the difference into moveState. A jump wins over direction, so
    * cursor 2 becoming 3 gives 5 unless cursorJumped is set. It then either records the active
    * slot as the choice, starts a round when an action is queued, or marks the widget closing with
    * moveState -1.
    */
   private void updateState() {
      int cursor = GameCanvas.cursorPositions[this.dataIndex];
      int newCursor = 0;
      boolean confirmed = false;
      this.moveState = 0;
      if (this.keyMasks != null) {
         switch(mode) {
         case 0:
            // cycleIndex returns the new cursor; the comparison below uses this return value
            // against the cursor read on entry.
            newCursor = GameCanvas.cycleIndex(this.dataIndex, this.itemCount, this.keyMasks[0], this.keyMasks[1], this.keyMasks[2], this.wrap);
            confirmed = GameCanvas.isKeyPressedOnce(524288);
            break;
         case 1:
         case 2:
            // A locked widget computes no new cursor and no confirmation, leaving newCursor at 0.
            if (!this.locked) {
               if (delayFrames > 0) {
                  --delayFrames;
                  // Returning here skips the choice and closing logic below for this frame as
                  // well.
                  return;
               }

               newCursor = GameCanvas.evaluateCommand(this);
               // In command modes the confirmation comes from the flag set by action 3.
               confirmed = cancelRequested;
            }
            break;
         default:
            break;
         }

         // Each branch restarts the animation so the move is shown from frame 0.
         if (GameCanvas.cursorJumped) {
            this.moveState = 6;
            this.resetAnim();
         } else if (newCursor > cursor) {
            this.moveState = 5;
            this.resetAnim();
         } else if (newCursor < cursor) {
            this.moveState = 4;
            this.resetAnim();
         }
      }

      // Unconfirmed widgets with a non-zero wait keep copying the active slot into chosenIndex
      // every frame. The later branches run on confirmation or once waitTime has reached 0.
      if (!confirmed && this.waitTime != 0) {
         this.chosenIndex = GameCanvas.activeSlot;
      } else if (GameCanvas.actionQueue[0] >= 0) {
         GameCanvas.startRound();
      } else {
         this.moveState = -1;
         this.resetAnim();
      }
   }

   /**
    * No bounds check: a third call overruns the two-slot queue.
    */
   private void queueChild(Widget child) {
      this.updateQueue[this.queueCount] = child;
      ++this.queueCount;
   }

   /**
    * Entries are nulled so the queue does not keep released widgets reachable.
    */
   final void clearQueue() {
      for (int i = 0; i < this.queueCount; ++i) {
         this.updateQueue[i] = null;
      }

      this.queueCount = 0;
   }

   /**
    * Also restarts this widget's and its overlay's animation.
    */
   final void setSelected(int value) {
      this.selectedIndex = value;
      this.resetAnim();
   }

   /**
    * Recurses through the overlay chain so an overlay restarts together with its owner.
    */
   private void resetAnim() {
      this.animFrame = 0;
      this.animCounter = 0;
      if (this.overlay != null) {
         this.overlay.resetAnim();
      }

   }

   /**
    * With bit 4 of featureFlags set, the widget stays hidden while animCounter climbs from 0 to 11
    * and becomes visible on the twelfth call; resetAnim starts that over. Without the flag, a
    * single press of mask 64 toggles it.
    */
   private void updateVisibility() {
      if ((GameCanvas.featureFlags & 4) != 0) {
         if (this.animCounter > 10) {
            this.visible = true;
         } else {
            ++this.animCounter;
            this.visible = false;
         }
      } else if (GameCanvas.isKeyPressedOnce(64)) {
         this.visible = !this.visible;
      }

   }

   final void update() {
      // Only the widget at the end of the focus chain reads input; every ancestor just forwards
      // the call.
      if (this.focusIndex < 0) {
         this.updateState();
         // Types 21 and 55 scroll a list here, 58 moves through a grid and 61 plays the skin
         // animation; the rest go to GameCanvas handlers, and types with no case do nothing.
         switch(this.type) {
         case 1:
            GameCanvas.updateCommandBar(this);
            break;
         case 2:
            GameCanvas.updateFieldMenu(this);
            break;
         case 4:
            GameCanvas.updateMaterials(this);
            break;
         case 5:
            GameCanvas.updateParty(this);
            break;
         case 6:
            GameCanvas.updateEquipment(this);
            break;
         case 7:
            GameCanvas.updateItems(this);
            break;
         case 8:
            GameCanvas.updateRecords(this);
            break;
         case 9:
            GameCanvas.updateShop(this);
            break;
         case 10:
            GameCanvas.updateSkills(this);
            break;
         case 11:
            GameCanvas.updateBestiary(this);
            break;
         case 12:
         case 13:
            GameCanvas.updateSaveMenu(this);
            break;
         case 14:
            GameCanvas.updateDescription(this);
            break;
         case 15:
            GameCanvas.updateMemberCard(this);
            break;
         case 17:
            GameCanvas.updatePicker(this);
            break;
         case 18:
            GameCanvas.updateCompare(this);
            break;
         case 20:
            GameCanvas.updateActionMenu(this);
            break;
         case 21:
            this.scrollItems();
            break;
         case 22:
            GameCanvas.updateRecordEntry(this);
            break;
         case 23:
            GameCanvas.updateRematch(this);
            break;
         case 25:
            GameCanvas.updateSkillDetail(this);
            break;
         case 26:
            GameCanvas.updateKeyItems(this);
            break;
         case 27:
            GameCanvas.updatePurchase(this);
            break;
         case 32:
            GameCanvas.updateTrade(this);
            break;
         case 33:
            GameCanvas.updateCounter(this);
            break;
         case 34:
            GameCanvas.updateTargets(this);
            break;
         case 35:
            GameCanvas.updateTutorialInput(this);
            break;
         case 36:
            GameCanvas.updateSkillText(this);
            break;
         case 37:
            GameCanvas.updateBattleSkills(this);
            break;
         case 38:
            GameCanvas.updateSkillBook(this);
            break;
         case 40:
            GameCanvas.updateStatus(this);
            break;
         case 41:
            GameCanvas.updateOptions(this);
            break;
         case 42:
            GameCanvas.updateMessage(this);
            break;
         case 43:
            GameCanvas.updateOptionDetail(this);
            break;
         case 46:
            GameCanvas.updateTitle(this);
            break;
         case 47:
            GameCanvas.updateSystemMenu(this);
            break;
         case 48:
            GameCanvas.updateHelpTopics(this);
            break;
         case 49:
            GameCanvas.updateAbout(this);
            break;
         case 50:
            GameCanvas.openExternalPage();
            break;
         case 51:
            GameCanvas.openPortalPage();
            break;
         case 52:
            GameCanvas.updateListPopup(this);
            break;
         case 55:
            this.scrollItems();
            break;
         case 56:
            GameCanvas.updateYesNo(this);
            break;
         case 57:
            GameCanvas.updateHint(this);
            break;
         case 58:
            this.scrollGrid();
            break;
         case 60:
            GameCanvas.updateTutorialStep(this);
            break;
         case 61:
            this.playAnimation();
            break;
         case 62:
            GameCanvas.updateGoldWarning(this);
            break;
         case 63:
            GameCanvas.updateHelpPage(this);
         case 3:
         case 16:
         case 19:
         case 24:
         case 28:
         case 29:
         case 30:
         case 31:
         case 39:
         case 44:
         case 45:
         case 53:
         case 54:
         case 59:
         }

         // Queued widgets are reached here rather than through focusIndex, so they update in the
         // same frame as their owner.
         for (int i = 0; i < this.queueCount; ++i) {
            this.updateQueue[i].update();
         }

         if (this.overlay != null) {
            this.overlay.updateVisibility();
         }

         // Clearing happens after the handler and queued widgets have had this frame to read the
         // flags.
         if (clearFlags) {
            clearFlags = false;
            confirmRequested = false;
            cancelRequested = false;
         }
      } else {
         // The focused child may forward the call again, down to the widget that reads input.
         this.children[this.focusIndex].update();
      }

      // Runs on both paths, so a widget's wait counts down even while a child has focus.
      if (this.waitTime > 0) {
         --this.waitTime;
      }

   }

   /**
    * Keeps the cursor inside a window of visibleCount rows. On a jump to cursor 7 with
    * visibleCount 3 the offset becomes 5, so rows 5 to 7 show and the cursor sits on the last row;
    * a jump to 0 sets the offset to 0.
    */
   final void scrollItems() {
      int cursor = GameCanvas.cursorPositions[this.dataIndex];
      if (this.moveState == 6) {
         if (cursor == 0) {
            this.scrollOffset = 0;
            return;
         }

         this.scrollOffset = Math.max(0, cursor - this.visibleCount + 1);
      } else {
         // Moving down advances topNode by one node. The window scrolls only when the cursor
         // passes the last visible row: offset 0, visibleCount 3 and cursor 3 give 3 - 0 >= 3, so
         // the offset becomes 1.
         if (this.moveState == 5) {
            if (this.topNode != null) {
               this.topNode = this.topNode.next;
            }

            if (cursor - this.scrollOffset >= this.visibleCount) {
               ++this.scrollOffset;
               if (this.visibleTopNode != null) {
                  this.visibleTopNode = this.visibleTopNode.next;
               }
            }

            return;
         }

         // Moving up scrolls only when the cursor goes above the first visible row.
         if (this.moveState == 4) {
            if (this.topNode != null) {
               this.topNode = this.topNode.prev;
            }

            if (cursor < this.scrollOffset) {
               --this.scrollOffset;
               if (this.visibleTopNode != null) {
                  this.visibleTopNode = this.visibleTopNode.prev;
               }
            }

            return;
         }
      }

   }

   // Moves through a grid of pageSize columns, one row per page key press.
   private void scrollGrid() {
      // The hint text selection is reset each time the grid is updated.
      GameCanvas.hintText = 0;
      int cursor = GameCanvas.cursorPositions[this.dataIndex];
      // Row is cursor / pageSize. With pageSize 4, visibleCount 4 and offset 0, cursor 16 is row
      // 4, so the offset becomes 1 and visibleTopNode moves on a whole row of four nodes.
      if (this.moveState == 5) {
         if (this.topNode != null) {
            this.topNode = this.topNode.next;
         }

         if (cursor / this.pageSize - this.scrollOffset >= this.visibleCount) {
            ++this.scrollOffset;

            for (int i = 0; i < this.pageSize; ++i) {
               if (this.visibleTopNode != null) {
                  this.visibleTopNode = this.visibleTopNode.next;
               }
            }
         }

         // Every single-step move hands control back to the parent.
         this.deactivate();
      } else if (this.moveState == 4) {
         if (this.topNode != null) {
            this.topNode = this.topNode.prev;
         }

         if (cursor / this.pageSize < this.scrollOffset) {
            --this.scrollOffset;

            for (int i = 0; i < this.pageSize; ++i) {
               if (this.visibleTopNode != null) {
                  this.visibleTopNode = this.visibleTopNode.prev;
               }
            }
         }

         this.deactivate();
      } else if (this.moveState != -1 && this.chosenIndex < 0) {
         int step;
         int i;
         int j;
         if (GameCanvas.isKeyPressedOnce(16388)) {
            // Nothing happens on the last item or when all items fit in one page.
            if (this.itemCount - cursor - 1 <= 0 || this.itemCount <= this.pageSize) {
               return;
            }

            // Moves a full page, or only to the last item: itemCount 10, cursor 3 and pageSize 4
            // leave 6 remaining, so the step is 4 and the cursor becomes 7.
            step = this.itemCount - cursor - 1 >= this.pageSize ? this.pageSize : this.itemCount - cursor - 1;
            GameCanvas.cursorPositions[this.dataIndex] += step;
            if (this.topNode != null) {
               for (i = 0; i < step; ++i) {
                  // Node walks stop at the end of the list instead of running onto null.
                  if (this.topNode.next != null) {
                     this.topNode = this.topNode.next;
                  }
               }
            }

            // Tested against the row before the move and visibleCount - 1: cursor 3 is row 0, and
            // with offset 0 and visibleCount 4 the test 0 >= 3 fails, so there is no scroll.
            if (cursor / this.pageSize - this.scrollOffset >= this.visibleCount - 1) {
               ++this.scrollOffset;
               if (this.visibleTopNode != null) {
                  for (j = 0; j < this.pageSize; ++j) {
                     if (this.visibleTopNode.next != null) {
                        this.visibleTopNode = this.visibleTopNode.next;
                     }
                  }
               }
            }

            // Reported as an ordinary downward move so the animation restarts as for a single
            // step.
            this.moveState = 5;
            this.resetAnim();
            this.deactivate();
         } else if (GameCanvas.isKeyPressedOnce(258)) {
            // A cursor in the first row cannot go back a page.
            if (cursor < this.pageSize) {
               return;
            }

            GameCanvas.cursorPositions[this.dataIndex] -= this.pageSize;
            if (this.topNode != null) {
               for (i = 0; i < this.pageSize; ++i) {
                  if (this.topNode.prev != null) {
                     this.topNode = this.topNode.prev;
                  }
               }
            }

            // Scrolls when the old row was at or above the first visible row: cursor 5 with
            // pageSize 4 is row 1, so offset 1 drops to 0 and the cursor becomes 1.
            if (cursor / this.pageSize <= this.scrollOffset) {
               --this.scrollOffset;
               if (this.visibleTopNode != null) {
                  for (j = 0; j < this.pageSize; ++j) {
                     if (this.visibleTopNode.prev != null) {
                        this.visibleTopNode = this.visibleTopNode.prev;
                     }
                  }
               }
            }

            this.moveState = 4;
            this.resetAnim();
            this.deactivate();
         }

      } else {
         // Reached on closing or after a choice, handing control back to the parent.
         this.deactivate();
      }
   }

   /**
    * Steps the shared skin animation once per update; when it reports finished the widget closes
    * itself, and hide hands focus back.
    */
   private void playAnimation() {
      if (!skin.finished) {
         skin.advanceAnimation();
      } else {
         this.moveState = -1;
         this.hide();
      }

   }

   final void paint(Graphics g) {
      // The visible flag guards only this widget's own frame and content; the overlay and children
      // are checked against their own flags below.
      if (this.visible) {
         // paintFrame leaves the clip at this widget's bounds, so the type's content is drawn
         // inside them.
         this.paintFrame(g);
         switch(this.type) {
         case 1:
            GameCanvas.drawCommandBar(g, this);
            break;
         case 2:
            GameCanvas.drawFieldMenu(g, this);
            break;
         case 3:
         case 28:
         case 29:
         case 30:
         case 31:
         case 53:
         case 54:
         default:
            break;
         case 4:
            GameCanvas.drawMaterials(g, this);
            break;
         case 5:
            GameCanvas.drawParty(g, this);
            break;
         case 6:
            GameCanvas.drawEquipment(g, this);
            break;
         case 7:
            GameCanvas.drawItems(g, this);
            break;
         case 8:
            GameCanvas.drawRecords(g, this);
            break;
         case 9:
            GameCanvas.drawCategories(g, this);
            break;
         case 10:
            GameCanvas.drawSkills(g, this);
            break;
         case 11:
            GameCanvas.drawBestiary(g, this);
            break;
         case 12:
         case 13:
            GameCanvas.drawSaveMenu(g, this);
            break;
         case 14:
            GameCanvas.drawDescription(g, this);
            break;
         case 15:
            GameCanvas.drawMemberCard(g, this);
            break;
         case 16:
            GameCanvas.drawMemberHeader(g, this);
            break;
         case 17:
            GameCanvas.drawCategories(g, this);
            break;
         case 18:
            GameCanvas.drawCompareBox(g, this);
            break;
         case 19:
            GameCanvas.drawPreview(g, this);
            break;
         case 20:
            GameCanvas.drawActionMenu(g, this);
            break;
         case 21:
            GameCanvas.drawRecordList(g, this);
            break;
         case 22:
            GameCanvas.drawRecordEntry(g, this);
            break;
         case 23:
            GameCanvas.drawRematch(g, this);
            break;
         case 24:
            GameCanvas.drawSkillsHeader(g, this);
            break;
         case 25:
            GameCanvas.drawSkillDetail(g, this);
            break;
         case 26:
            GameCanvas.drawKeyItems(g, this);
            break;
         case 27:
            GameCanvas.drawPurchase(g, this);
            break;
         case 32:
            GameCanvas.drawTrade(g, this);
            break;
         case 33:
            GameCanvas.drawCounter(g, this);
            break;
         case 34:
            GameCanvas.drawTargets(g, this);
            break;
         case 36:
            GameCanvas.drawSkillText(g, this);
            break;
         case 37:
            GameCanvas.drawBattleSkills(g, this);
            break;
         case 38:
            GameCanvas.drawSkillBook(g, this);
            break;
         case 39:
            GameCanvas.drawStatusBox(g, this);
            break;
         case 40:
            GameCanvas.drawStatus(g, this);
            break;
         case 41:
            GameCanvas.drawOptions(g, this);
            break;
         case 42:
            GameCanvas.drawMessage(g, this);
            break;
         case 43:
            GameCanvas.drawOptionDetail(g, this);
            break;
         case 45:
            GameCanvas.drawSlotBox(g, this);
            break;
         case 46:
            GameCanvas.drawTitle(g, this);
            break;
         case 47:
            GameCanvas.drawSystemMenu(g, this);
            break;
         case 48:
            GameCanvas.drawHelpTopics(g, this);
            break;
         case 49:
            GameCanvas.drawAbout(g, this);
            break;
         case 50:
            GameCanvas.drawExternalPage(g);
            break;
         case 51:
            GameCanvas.drawPortalPage(g);
            break;
         case 52:
            GameCanvas.drawListPopup(g, this);
            break;
         case 56:
            GameCanvas.drawYesNo(g, this);
            break;
         case 57:
            GameCanvas.drawHint(g, this);
            break;
         case 58:
            GameCanvas.drawGrid(g, this);
            break;
         case 59:
            GameCanvas.drawWindowFrame(g, this);
            break;
         case 60:
            GameCanvas.drawTutorialStep(g, this);
            break;
         case 61:
            GameCanvas.drawRecordAnimation(g);
            break;
         case 62:
            GameCanvas.drawGoldWarning(g, this);
            break;
         case 63:
            GameCanvas.drawHelpPage(g, this);
         }
      }

      if (this.overlay != null && this.overlay.visible) {
         this.overlay.paint(g);
      }

      // Children are drawn in index order, so later ones are painted over earlier ones.
      for (int i = 0; i < this.childCount; ++i) {
         if (this.children[i].visible) {
            this.children[i].paint(g);
         }
      }

   }

   /**
    * The array is created on first use and reused after that.
    */
   final void setBounds(int x, int y, int width, int height) {
      if (this.bounds == null) {
         this.bounds = new int[4];
      }

      this.bounds[0] = x;
      this.bounds[1] = y;
      this.bounds[2] = width;
      this.bounds[3] = height;
   }

   private void paintFrame(Graphics g) {
      // Nothing is drawn without bounds or with a zero or negative width or height.
      if (this.bounds != null && this.bounds[2] > 0 && this.bounds[3] > 0) {
         int corner = this.style[0];
         int horizontalEdge = this.style[1];
         int verticalEdge = this.style[2];
         int color = this.style[3];
         int cornerWidth = 0;
         int cornerHeight = 0;
         int edgeHeight = 0;
         int edgeWidth = 0;
         // A negative frame index leaves that size at 0, so the inner area takes the whole bounds
         // on that axis.
         if (corner >= 0) {
            cornerWidth = skin.getFrameWidth(corner);
            cornerHeight = skin.getFrameHeight(corner);
         }

         if (horizontalEdge >= 0) {
            edgeHeight = skin.getFrameHeight(horizontalEdge);
         }

         if (verticalEdge >= 0) {
            edgeWidth = skin.getFrameWidth(verticalEdge);
         }

         int innerX = this.bounds[0] + edgeWidth;
         int innerY = this.bounds[1] + edgeHeight;
         int innerWidth = this.bounds[2] - (edgeWidth << 1);
         int innerHeight = this.bounds[3] - (edgeHeight << 1);
         g.setClip(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
         // Fill is skipped when the colour is negative, even in image mode 1.
         if (color >= 0) {
            if (this.style[4] == 1) {
               g.drawImage(this.background, innerX, innerY, 0);
            } else {
               g.setColor(color);
               g.fillRect(innerX, innerY, innerWidth, innerHeight);
            }
         }

         if (horizontalEdge >= 0) {
            int x = this.bounds[0] + cornerWidth;
            int y = this.bounds[1];
            int pieceWidth = skin.getFrameWidth(horizontalEdge);
            // Tiles the top and bottom edges from the end of the left corner and stops one piece
            // short, then places a last piece flush against the right corner. With x 0, width 100,
            // corner 8 and pieces 10 wide, pieces start at 8, 18 through 78, and the last at 82
            // overlaps the one at 78.
            for(; x < this.bounds[0] + this.bounds[2] - pieceWidth - cornerWidth; x += pieceWidth) {
               skin.drawAt(g, horizontalEdge, x, y, 0);
               // The bottom edge sits just below the inner area and is drawn with transform
               // argument 1.
               skin.drawAt(g, horizontalEdge, x, innerY + innerHeight, 1);
            }

            if (this.bounds[2] > cornerWidth << 1) {
               skin.drawAt(g, horizontalEdge, this.bounds[2] + this.bounds[0] - pieceWidth - cornerWidth, y, 0);
               skin.drawAt(g, horizontalEdge, this.bounds[2] + this.bounds[0] - pieceWidth - cornerWidth, innerY + innerHeight, 1);
            }
         }

         if (verticalEdge >= 0) {
            int x = this.bounds[0];
            int y = this.bounds[1] + cornerHeight;
            int pieceHeight = skin.getFrameHeight(verticalEdge);
            // Left and right edges are tiled the same way down the height, the right one with
            // transform argument 2.
            for(; y < this.bounds[1] + this.bounds[3] - pieceHeight - cornerHeight; y += pieceHeight) {
               skin.drawAt(g, verticalEdge, x, y, 0);
               skin.drawAt(g, verticalEdge, innerX + innerWidth, y, 2);
            }

            if (this.bounds[3] > cornerHeight << 1) {
               skin.drawAt(g, verticalEdge, x, this.bounds[1] + this.bounds[3] - pieceHeight - cornerHeight, 0);
               skin.drawAt(g, verticalEdge, innerX + innerWidth, this.bounds[1] + this.bounds[3] - pieceHeight - cornerHeight, 2);
            }
         }

         // Corners come last so they cover the ends of the edge runs; each corner uses its own
         // transform argument, 0 to 3.
         if (corner >= 0) {
            skin.drawAt(g, corner, this.bounds[0], this.bounds[1], 0);
            skin.drawAt(g, corner, this.bounds[0] + this.bounds[2] - cornerWidth, this.bounds[1], 2);
            skin.drawAt(g, corner, this.bounds[0], this.bounds[1] + this.bounds[3] - cornerHeight, 1);
            skin.drawAt(g, corner, this.bounds[0] + this.bounds[2] - cornerWidth, this.bounds[1] + this.bounds[3] - cornerHeight, 3);
         }

      }
   }

   /**
    * Applies the static actionType and actionValue to this widget and the shared flags. Cursor
    * actions need a non-negative dataIndex. actionType is not cleared here.
    */
   final void runPendingAction() {
      switch(actionType) {
      case 0:
         delayFrames += actionValue;
         return;
      case 1:
         if (this.dataIndex >= 0) {
            GameCanvas.cursorPositions[this.dataIndex] = actionValue;
            return;
         }
         break;
      case 2:
         confirmRequested = true;
         return;
      case 3:
         cancelRequested = true;
         return;
      case 4:
         if (this.dataIndex >= 0) {
            GameCanvas.cursorPositions[this.dataIndex] = 0;
            return;
         }
         break;
      case 5:
         mode = (byte)actionValue;
         break;
      default:
         break;
      }
   }

   /**
    * Clears the per-screen state, runs the builder for screenType, and finally zeroes this
    * widget's cursor slot. A builder that reads that slot sees the value from before this call,
    * which is why buildSkillsHeader zeroes it itself. Unknown types just get the reset.
    */
   final void setScreen(int screenType) {
      this.type = screenType;
      this.itemCount = 0;
      this.moveState = 0;
      this.focusIndex = -1;
      this.chosenIndex = -1;
      this.active = false;
      this.scrollOffset = 0;
      this.waitTime = -1;
      this.animFrame = 0;
      this.selectedIndex = 0;
      this.extra = 0;
      this.locked = false;
      switch(screenType) {
      case 1:
         this.buildCommandBar();
         break;
      case 2:
         this.buildFieldMenu();
         break;
      case 4:
         this.buildMaterials();
         break;
      case 5:
         this.buildParty();
         break;
      case 6:
         this.buildEquipment();
         break;
      case 7:
         this.buildItems();
         break;
      case 8:
         this.buildRecords();
         break;
      case 9:
         this.buildShop();
         break;
      case 10:
         this.buildSkills();
         break;
      case 11:
         this.buildBestiary();
         break;
      case 12:
      case 13:
         this.buildSaveMenu();
         break;
      case 14:
         this.buildDescription();
         break;
      case 15:
         this.buildMemberCard();
         break;
      case 16:
         this.buildMemberHeader();
         break;
      case 17:
         this.buildPicker();
         break;
      case 18:
         this.buildCompare();
         break;
      case 19:
         this.buildPreview();
         break;
      case 20:
         this.buildActionMenu();
         break;
      case 21:
         this.buildRecordList();
         break;
      case 22:
         this.buildRecordEntry();
         break;
      case 23:
         this.buildRematch();
         break;
      case 24:
         this.buildSkillsHeader();
         break;
      case 25:
         this.buildSkillDetail();
         break;
      case 26:
         this.buildKeyItems();
         break;
      case 27:
         this.buildPurchase();
         break;
      case 28:
      case 29:
      case 30:
      case 31:
      default:
         break;
      case 32:
         this.buildTrade();
         break;
      case 33:
         this.buildCounter();
         break;
      case 34:
         this.buildTargets();
         break;
      case 35:
         this.buildTutorialInput();
         break;
      case 36:
         this.buildSkillText();
         break;
      case 37:
         this.buildBattleSkills();
         break;
      case 38:
         this.buildSkillBook();
         break;
      case 39:
         this.buildStatusBox();
         break;
      case 40:
         this.buildStatus();
         break;
      case 41:
         this.buildOptions();
         break;
      case 42:
         this.buildMessage();
         break;
      case 43:
         this.buildOptionDetail();
         break;
      case 45:
         // Type 45 is only a skinned frame with a plain fill; type 59 below is an empty frame with
         // no pieces and no fill.
         this.buildBackground(9, 10, 11, 15334396, 0);
         break;
      case 46:
         this.buildTitle();
         break;
      case 47:
         this.buildSystemMenu();
         break;
      case 48:
         this.buildHelpTopics();
         break;
      case 49:
         this.buildAbout();
         break;
      case 51:
         this.buildPortalPage();
         break;
      case 52:
         this.buildListPopup();
         break;
      case 55:
         this.buildList();
         break;
      case 56:
         this.buildYesNo();
         break;
      case 57:
         this.buildHint();
         break;
      case 58:
         this.buildGrid();
         break;
      case 59:
         this.buildBackground(-1, -1, -1, -1, 0);
         break;
      case 60:
         this.buildTutorialStep();
         break;
      case 61:
         this.buildRecordAnimation();
         break;
      case 62:
         this.buildGoldWarning();
         break;
      case 63:
         this.buildHelpPage();
      }

      GameCanvas.cursorPositions[this.dataIndex] = 0;
   }

   /**
    * Key-driven widget without a wrap-around, keeping its cursor in slot 26.
    */
   private void buildCounter() {
      this.buildBackground(6, 7, 8, 15334396, 0);
      this.setData(258, 16388, 264224, false, 26);
   }

   /**
    * Builds a list child, type 55 with three rows fed from lists[6], and an info child below it
    * placed relative to this widget's bounds. Both are queued so they update with this widget. The
    * info panel starts on the list's first key, or -1 when the list is empty. A type 59 frame is
    * added last.
    */
   private void buildBestiary() {
      this.itemCount = 2;
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(4112, 1032, 0, false, 13);
      Widget list = obtain();
      list.setScreen(55);
      list.setData(16388, 258, 0, false, 14);
      list.visibleCount = 3;
      GameCanvas.attachSource(0, list, GameCanvas.lists[6]);
      this.addChild(list);
      Widget info;
      (info = obtain()).initScreen(14, this.bounds[0] + 6, this.bounds[1] + 116, 164, 75, true);
      info.params[1] = list.topNode == null ? -1 : list.topNode.key;
      info.params[0] = 6;
      info.params[2] = 1;
      this.addChild(info);
      this.queueChild(list);
      this.queueChild(info);
      Widget frame;
      (frame = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(frame);
   }

   /**
    * Bounds and visibility are set before setScreen runs, so builders that place children relative
    * to this.bounds can use them.
    */
   final void initScreen(int screenType, int x, int y, int width, int height, boolean shown) {
      this.setBounds(x, y, width, height);
      this.visible = shown;
      this.setScreen(screenType);
   }

   /**
    * Seven wrap-around items, one visible at a time, and six hidden children. The type 50 child
    * gets no bounds, so no frame is drawn for it.
    */
   private void buildTitle() {
      this.itemCount = 7;
      this.visibleCount = 1;
      this.setData(4112, 1032, 264224, true, 1);
      Widget child;
      (child = obtain()).initScreen(12, 72, 16, 176, 208, false);
      this.addChild(child);
      (child = obtain()).initScreen(0, 72, 16, 176, 208, false);
      this.addChild(child);
      (child = obtain()).setScreen(50);
      child.visible = false;
      this.addChild(child);
      (child = obtain()).initScreen(56, 79, 90, 162, 60, false);
      this.addChild(child);
      (child = obtain()).initScreen(51, 0, 0, 320, 240, false);
      this.addChild(child);
      (child = obtain()).initScreen(27, 0, 0, 320, 240, false);
      this.addChild(child);
   }

   private void buildYesNo() {
      this.itemCount = 2;
      // selectedIndex holds the fontHeight constant here rather than a selection.
      this.selectedIndex = fontHeight;
      this.buildBackground(12, 13, 14, 14543359, 0);
      this.setData(4112, 1032, 264224, false, 21);
   }

   private void buildHint() {
      this.buildBackground(12, 13, 14, 14543359, 0);
      this.selectedIndex = fontHeight;
   }

   /**
    * setBounds replaces whatever bounds the caller passed. After two leading entries the lines
    * take four params each, so 18 params give 4 items.
    */
   private void buildStatus() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setBounds(72, 43, 176, 155);
      this.visibleCount = 4;
      this.allocParams(42);
      GameCanvas.addStatusLines(this);
      this.itemCount = (this.paramCount - 2) / 4;
   }

   /**
    * Option entries take three params each, so 12 params give 4 items; a hidden option detail
    * child is added below.
    */
   private void buildOptions() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setBounds(85, 35, 150, 170);
      this.allocParams(20);
      GameCanvas.buildOptionItems(this);
      this.itemCount = this.paramCount / 3;
      Widget child;
      (child = obtain()).initScreen(43, 72, gridY, 176, gridHeight, false);
      this.addChild(child);
   }

   private void buildOptionDetail() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.allocParams(10);
   }

   private void buildMessage() {
      this.buildBackground(6, 7, 8, 14543359, 0);
      this.setBounds(72, boxY, 176, boxPadding);
   }

   /**
    * The type 0 child has no bounds or builder and only fills a child slot;
    * GameCanvas.beginCommands runs once the children are in place.
    */
   private void buildCommandBar() {
      this.itemCount = 7;
      this.buildBackground(12, 13, 14, 14543359, 0);
      this.setData(4112, 1032, 264224, true, 2);
      Widget child;
      (child = obtain()).setScreen(0);
      this.addChild(child);
      GameCanvas.beginCommands();
   }

   /**
    * Two save slot boxes 84 pixels apart, at y 42 and 126, followed by a hidden yes/no box, a
    * hidden hint and a frame.
    */
   private void buildSaveMenu() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(16388, 258, 264224, true, 15);
      this.itemCount = 2;

      for(int i = 0; i < this.itemCount; ++i) {
         Widget slot;
         (slot = obtain()).initScreen(45, 78, 42 + 84 * i, 164, 84, true);
         this.addChild(slot);
      }

      Widget child;
      (child = obtain()).initScreen(56, 79, 90, 162, 60, false);
      this.addChild(child);
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildSystemMenu() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(16388, 258, 264224, true, 29);
      this.itemCount = 3;
      Widget child;
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildHelpTopics() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(16388, 258, 264224, true, 37);
      this.itemCount = 4;
      this.extra = 2077;
      Widget child;
      (child = obtain()).initScreen(63, 72, 16, 176, 208, false);
      this.addChild(child);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildHelpPage() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      Widget child;
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildAbout() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.extra = 2265;
      Widget child;
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   /**
    * Builds a grid of 25 by 25 cells, six across and four rows tall, over the nodes after the head
    * node in lists[3]. The info child is queued on the grid rather than on this widget, so it
    * updates only when the grid does.
    */
   private void buildTrade() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(4112, 1032, 264224, true, 19);
      this.itemCount = 2;
      Widget grid;
      (grid = obtain()).initScreen(58, 87, 66, 25, 25, true);
      grid.visibleCount = 4;
      grid.pageSize = 6;
      grid.topNode = GameCanvas.lists[3].next;
      grid.visibleTopNode = grid.topNode;
      grid.itemCount = grid.topNode == null ? 0 : grid.topNode.countNodes();
      this.addChild(grid);
      Widget info;
      (info = obtain()).initScreen(14, 83, 153, 155, 49, true);
      info.params[2] = 0;
      this.addChild(info);
      Widget child;
      (child = obtain()).initScreen(33, 85, 80, 150, 80, false);
      this.addChild(child);
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      grid.queueChild(info);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildSkillsHeader() {
      this.buildBackground(-1, -1, -1, -1, 0);
      this.setData(4112, 1032, 264224, false, 25);
      // itemCount follows the party size; the cursor slot is zeroed here because setScreen zeroes
      // it only after this builder returns.
      this.itemCount = GameCanvas.partySize;
      GameCanvas.cursorPositions[this.dataIndex] = 0;
   }

   /**
    * The list starts at the node after the first party member's firstLayer head. The info panel is
    * sized from the measured text of string 795 plus the first key, or gets key -1 for an empty
    * list. The header and info child are queued so they update with this widget.
    */
   private void buildSkills() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(16388, 258, 264224, false, 11);
      this.visibleCount = 3;
      this.topNode = GameCanvas.players[GameCanvas.partyOrder[0]].firstLayer.next;
      this.visibleTopNode = this.topNode;
      this.itemCount = this.topNode == null ? 0 : this.topNode.countNodes();
      Widget header;
      (header = obtain()).initScreen(24, 84, 52, 0, 0, true);
      this.addChild(header);
      Widget child;
      (child = obtain()).initScreen(25, 72, 16, 176, 208, false);
      this.addChild(child);
      Widget info;
      (info = obtain()).initScreen(14, 78, 132, 164, 75, false);
      info.visible = true;
      info.params[0] = 1;
      info.params[2] = 1;
      if (this.topNode != null) {
         info.params[1] = this.topNode.key;
         info.setSelected(GameCanvas.measureText(GameCanvas.getString(795 + this.topNode.key), info.bounds[2] - 10, 1));
      } else {
         info.params[1] = -1;
      }

      this.addChild(info);
      this.queueChild(header);
      this.queueChild(info);
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildSkillDetail() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(0, 0, 264224, false, 32);
      this.allocParams(27);
      Widget child;
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildDescription() {
      this.buildBackground(9, 10, 11, 15334396, 0);
      this.allocParams(8);
   }

   private void buildSkillText() {
      this.buildBackground(9, 10, 11, 15334396, 0);
      this.allocParams(8);
   }

   /**
    * One member card per party member, 56 pixels apart from x 76; each card's first param is an
    * entry of GameCanvas.partyOrder.
    */
   private void buildParty() {
      this.itemCount = GameCanvas.partySize;
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(4112, 1032, 264224, true, 3);
      this.allocParams(8);

      for(int i = 0; i < this.itemCount; ++i) {
         Widget card;
         (card = obtain()).initScreen(15, 76 + 56 * i, 38, 55, 163, true);
         card.addParam(GameCanvas.partyOrder[i == this.itemCount - 1 ? i + GameCanvas.partySize - this.itemCount : i]);
         this.addChild(card);
      }

      Widget child;
      (child = obtain()).setScreen(0);
      this.addChild(child);
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildMemberCard() {
      this.buildBackground(6, 7, 8, 15334396, 0);
      this.allocParams(8);
   }

   private void buildTutorialStep() {
      this.buildBackground(9, 10, 11, 15334396, 0);
      this.allocParams(8);
   }

   private void buildListPopup() {
      this.buildBackground(6, 7, 8, 16777215, 0);
      this.allocParams(24);
      this.itemCount = 8;
      this.visibleCount = 6;
   }

   /**
    * Reads the current player and slot cursors before setScreen zeroes this widget's slot. The
    * info panel's third param is 1 when that slot holds equipment, and its text comes from string
    * 438 plus the equipment id. The header and info child are queued.
    */
   private void buildEquipment() {
      this.itemCount = indices.length;
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(16388, 258, 264224, true, 5);
      Widget header;
      (header = obtain()).initScreen(16, 72, 16, 176, 89, true);
      this.addChild(header);
      Widget child;
      (child = obtain()).initScreen(20, this.bounds[0] + 62, this.bounds[1] + 23, 52, 72, false);
      this.addChild(child);
      (child = obtain()).initScreen(17, 72, 16, 176, 208, false);
      this.addChild(child);
      (child = obtain()).initScreen(18, 72, 16, 176, 208, false);
      this.addChild(child);
      Widget info;
      (info = obtain()).initScreen(14, this.bounds[0] + 6, this.bounds[1] + 160, 164, 30, true);
      info.params[2] = GameCanvas.players[GameCanvas.partyOrder[GameCanvas.cursorPositions[header.dataIndex]]].equipment[GameCanvas.cursorPositions[this.dataIndex]] >= 0 ? 1 : 0;
      info.params[0] = 2;
      info.params[1] = GameCanvas.players[GameCanvas.partyOrder[0]].equipment[0];
      int playerCursor = GameCanvas.cursorPositions[header.dataIndex];
      int slotCursor = GameCanvas.cursorPositions[this.dataIndex];
      info.setSelected(GameCanvas.measureText(GameCanvas.getString(438 + GameCanvas.players[GameCanvas.partyOrder[playerCursor]].equipment[slotCursor]), info.bounds[2] - 10, 1));
      this.addChild(info);
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      this.queueChild(header);
      this.queueChild(info);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   /**
    * Starts its param list with a -1 entry.
    */
   private void buildMemberHeader() {
      this.buildBackground(-1, -1, -1, -1, 0);
      this.setData(4112, 1032, 264224, true, 4);
      this.itemCount = GameCanvas.partySize;
      this.allocParams(8);
      this.addParam(-1);
   }

   /**
    * The grid's overlay, type 19, is released together with the grid. The info child and the grid
    * are both queued on this widget.
    */
   private void buildPicker() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(0, 0, 264224, false, 36);
      this.itemCount = 5;
      this.allocParams(8);
      Widget info;
      (info = obtain()).initScreen(14, 78, 132, 164, 75, true);
      info.params[2] = 1;
      info.params[0] = 2;
      this.addChild(info);
      Widget grid;
      (grid = obtain()).initScreen(58, 136, 48, 25, 23, true);
      grid.pageSize = 4;
      grid.visibleCount = 4;
      grid.extra = 1;
      grid.overlay = obtain();
      grid.overlay.initScreen(19, 0, 0, 75, 102, false);
      this.addChild(grid);
      this.queueChild(info);
      this.queueChild(grid);
   }

   /**
    * GameCanvas.attachGoods fills the grid from indices[0]. The info child is queued on the grid,
    * and the grid gets a type 19 overlay.
    */
   private void buildShop() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(16388, 258, 264224, true, 5);
      this.itemCount = 5;
      Widget info;
      (info = obtain()).initScreen(14, 78, 132, 164, 75, true);
      info.params[0] = 2;
      this.addChild(info);
      Widget grid;
      (grid = obtain()).initScreen(58, 136, 48, 25, 23, true);
      grid.pageSize = 4;
      grid.visibleCount = 4;
      GameCanvas.attachGoods(indices[0], grid, -1);
      this.addChild(grid);
      Widget child;
      (child = obtain()).initScreen(18, 72, 16, 176, 208, false);
      this.addChild(child);
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      grid.queueChild(info);
      grid.overlay = obtain();
      grid.overlay.initScreen(19, 0, 0, 75, 102, false);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildPreview() {
      // The only builder that uses fill mode 1, so bounds must be set before this runs for the
      // image size.
      this.buildBackground(6, 7, 8, 14543359, 1);
      this.allocParams(22);
   }

   private void buildActionMenu() {
      this.buildBackground(-1, -1, -1, -1, 0);
      this.setData(16388, 258, 264224, true, 6);
      this.itemCount = 3;
   }

   private void buildCompare() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(0, 0, 264224, false, 0);
      this.allocParams(12);
      Widget child;
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   /**
    * The grid is fed from lists[0] and updates the info child through its own queue.
    */
   private void buildItems() {
      this.itemCount = 3;
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(16388, 258, 264224, true, 7);
      this.allocParams(8);
      Widget info;
      (info = obtain()).initScreen(14, 78, 131, 164, 75, true);
      info.params[2] = 0;
      info.params[0] = 0;
      this.addChild(info);
      Widget grid;
      (grid = obtain()).initScreen(58, 136, 47, 25, 23, true);
      grid.visibleCount = 4;
      grid.pageSize = 4;
      GameCanvas.attachSource(0, grid, GameCanvas.lists[0]);
      grid.queueChild(info);
      this.addChild(grid);
      Widget child;
      (child = obtain()).initScreen(5, 72, 16, 176, 208, false);
      this.addChild(child);
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      (child = obtain()).initScreen(52, 80, 50, 160, 140, false);
      this.addChild(child);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildFieldMenu() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(16388, 258, 264224, true, 9);
      this.itemCount = 6;
      Widget child;
      (child = obtain()).setScreen(0);
      this.addChild(child);
      (child = obtain()).initScreen(56, 79, 90, 162, 60, false);
      this.addChild(child);
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, false);
      this.addChild(child);
   }

   /**
    * visibleCount equals the item count, so every row is on screen and the list never scrolls.
    */
   private void buildMaterials() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(16388, 258, 264224, false, 33);
      this.itemCount = GameCanvas.listBagEntries(12, -1);
      this.visibleCount = this.itemCount;
      this.topNode = GameCanvas.itemHead.next;
      this.visibleTopNode = this.topNode;
      Widget child;
      (child = obtain()).initScreen(32, 72, 16, 176, 208, false);
      child.allocParams(8);
      this.addChild(child);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildList() {
      this.buildBackground(-1, -1, -1, -1, 0);
   }

   private void buildGrid() {
      this.buildBackground(-1, -1, -1, -1, 0);
      this.setData(4112, 1032, 264224, false, 23);
   }

   private void buildTargets() {
      this.itemCount = 4;
      this.visibleCount = 4;
      this.setData(16388, 258, 264224, true, 17);
   }

   private void buildTutorialInput() {
      this.allocParams(8);
   }

   /**
    * The list's dataIndex is set before setScreen, so the slot zeroed there is this widget's own;
    * setData then points the list at slot 11. GameCanvas.actingSkills must return a node, since
    * its count and key are read at once. Both this widget and the info child get measured text
    * sizes.
    */
   private void buildBattleSkills() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      Widget list;
      (list = obtain()).dataIndex = this.dataIndex;
      list.setScreen(55);
      list.setData(16388, 258, 264224, false, 11);
      list.topNode = GameCanvas.actingSkills();
      list.visibleTopNode = list.topNode;
      list.itemCount = list.topNode.countNodes();
      list.visibleCount = 4;
      this.addChild(list);
      Widget child;
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      Widget info;
      (info = obtain()).initScreen(36, this.bounds[0] + 6, this.bounds[1] + 116, 164, 75, true);
      info.params[0] = 1;
      info.params[1] = list.topNode.key;
      this.addChild(info);
      this.queueChild(list);
      this.queueChild(info);
      this.setSelected(GameCanvas.measureText(GameCanvas.getString(1176 + list.topNode.key), 90, 0));
      info.setSelected(GameCanvas.measureText(GameCanvas.getString(795 + list.topNode.key), info.bounds[2] - 10, 1));
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildSkillBook() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      // Slot 12 is set directly without key masks, so this widget itself does no navigation in
      // updateState.
      this.dataIndex = 12;
      Widget grid;
      (grid = obtain()).initScreen(58, this.bounds[0] + 33, this.bounds[1] + 33, 25, 23, true);
      grid.pageSize = 5;
      grid.visibleCount = 4;
      grid.topNode = GameCanvas.lists[5].next;
      grid.visibleTopNode = grid.topNode;
      // lists[5] must have at least one node after its head, since its count and key are read at
      // once.
      grid.itemCount = grid.topNode.countNodes();
      grid.extra = 1;
      this.addChild(grid);
      Widget info;
      (info = obtain()).initScreen(36, this.bounds[0] + 6, this.bounds[1] + 116, 164, 75, true);
      info.params[0] = 5;
      info.params[1] = grid.topNode.key;
      info.setSelected(GameCanvas.measureText(GameCanvas.getString(75 + info.params[1]), info.bounds[2] - 10, 1));
      this.addChild(info);
      Widget child;
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      this.queueChild(grid);
      this.queueChild(info);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildStatusBox() {
      this.buildBackground(6, 7, 8, 15334396, 0);
      this.allocParams(8);
   }

   /**
    * The type 21 list is built through initScreen, so buildRecordList has already attached its
    * source when its first key is read here. The info text is measured from string 1419 plus that
    * key.
    */
   private void buildRecords() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(4112, 1032, 264224, true, 34);
      this.itemCount = 2;
      Widget list;
      (list = obtain()).initScreen(21, 79, 51, 162, 80, true);
      this.addChild(list);
      Widget info;
      (info = obtain()).initScreen(14, 79, 131, 162, 75, true);
      info.params[0] = 10;
      info.params[1] = list.topNode == null ? -1 : list.topNode.key;
      info.params[2] = 1;
      this.addChild(info);
      Widget child;
      (child = obtain()).initScreen(22, 72, 16, 176, 208, false);
      this.addChild(child);
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      this.queueChild(list);
      this.queueChild(info);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
      if (list.topNode != null) {
         info.params[1] = list.topNode.key;
         info.setSelected(GameCanvas.measureText(GameCanvas.getString(1419 + list.topNode.key), info.bounds[2] - 10, 1));
      }

   }

   /**
    * Attaches lists[10] and measures string 1402 plus the first key, or plus 0 when the list is
    * empty.
    */
   private void buildRecordList() {
      this.buildBackground(-1, -1, -1, -1, 0);
      this.visibleCount = 2;
      this.setData(16388, 258, 264224, false, 35);
      GameCanvas.attachSource(0, this, GameCanvas.lists[10]);
      this.setSelected(GameCanvas.measureText(GameCanvas.getString(1402 + (this.itemCount > 0 ? this.topNode.key : 0)), 95, 0));
   }

   private void buildRecordEntry() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.setData(0, 0, 264224, false, 0);
      this.allocParams(12);
      Widget child;
      (child = obtain()).initScreen(23, 72, 46, 176, boxHeight, false);
      this.addChild(child);
      (child = obtain()).initScreen(61, 78, 83, 165, 75, false);
      this.addChild(child);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }

   private void buildRematch() {
      this.buildBackground(6, 7, 8, 15334396, 0);
      this.allocParams(12);
      Widget child;
      (child = obtain()).initScreen(62, 72, 46, 176, boxHeight, false);
      this.addChild(child);
      (child = obtain()).initScreen(27, 0, 0, 320, 240, false);
      this.addChild(child);
   }

   private void buildGoldWarning() {
      this.buildBackground(6, 7, 8, 15334396, 0);
      Widget child;
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      (child = obtain()).initScreen(59, 72, 46, 176, boxHeight, true);
      this.addChild(child);
      (child = obtain()).initScreen(27, 0, 0, 320, 240, false);
      this.addChild(child);
   }

   // Centers the shared sprite's animation inside this widget.
   private void buildRecordAnimation() {
      this.buildBackground(9, 10, 11, 15334396, 0);
      // playAnimation hides the widget once skin.finished is set; looping is switched off here.
      skin.setPosition(this.bounds[0] + (this.bounds[2] >> 1), this.bounds[1] + (this.bounds[3] >> 1));
      skin.loop = false;
   }

   private void buildPortalPage() {
      // No frame pieces, only a fill in colour 0 across the whole bounds.
      this.buildBackground(-1, -1, -1, 0, 0);
   }

   private void buildPurchase() {
      Widget child = obtain();
      this.buildBackground(0, 1, 2, 14543359, 0);
      child.initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      // Resets GameCanvas.payStep whenever a purchase screen is built.
      GameCanvas.payStep = 0;
   }

   /**
    * Forced visible whatever the caller passed. extra is set to -1 and handed to listBagEntries,
    * and the list then starts at the node after GameCanvas.itemHead. The type 0 child gets no
    * setScreen call and only fills a child slot.
    */
   private void buildKeyItems() {
      this.buildBackground(0, 1, 2, 14543359, 0);
      this.visible = true;
      this.setData(16388, 258, 264224, false, 28);
      this.extra = -1;
      this.itemCount = GameCanvas.listBagEntries(7, this.extra);
      this.topNode = GameCanvas.itemHead.next;
      this.visibleTopNode = this.topNode;
      Widget child;
      (child = obtain()).type = 0;
      this.addChild(child);
      (child = obtain()).initScreen(57, 90, hintY, 140, panelHeight, false);
      this.addChild(child);
      (child = obtain()).initScreen(59, 72, 16, 176, 208, true);
      this.addChild(child);
   }
}
