/*
 * Keeps a tutorial guide's position as a stage and step pair, stored as two signed bytes under
 * record 1. advanceState turns the current pair into a hint. That hint is either a PopupScreen
 * placed in Game.popup, or a Point in bubble that renderMarker, renderBubble or handleInput draws
 * later. At some pairs advanceState also saves the progress or skips ahead before placing the
 * hint. tick drives the timed parts: the stage 0 opening walk, the stage 0 step 5 arrival check
 * and the stage 5 pause. onButtonAction moves to the next step or ends the guide. Whatever changes
 * stage or step must call advanceState afterwards for the hint to follow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Subclass of Draw, whose static sprites sheet supplies the pointer arrows that drawBubble draws.
 */
public final class QuestProgress extends Draw {

    /**
     * Current guide chapter. -1 means no guide: tick does nothing while it is negative, and
     * advanceState matches no case, so it changes no hint. It stays -1 until load or
     * restoreIfEmpty sets it.
     */
    public int stage = -1;

    /**
     * Position within the stage. Stage 0 uses -5 to -1 for its opening walk, and -5 is the idle
     * step that dispatchStage leaves alone. save keeps only the low byte, so only values in
     * -128..127 survive a reload.
     */
    public int step = -5;

    /** Draw layer on which the current bubble is shown; -1 means any layer. */
    private int nextAction = -2;

    /**
     * Frame counter for tick's waits. After a walk with no path left (steps -4 and -2) it must
     * pass 10, for step -3 it must pass 60, and stage 5 step 0 waits until it reaches 20.
     * dispatchStage and the stage 5 step 0 branch of advanceState reset it when a wait begins.
     */
    private int waitTicks = 0;

    /**
     * Countdown run by tick. When it drops to 1, advanceState runs, unless a popup or the menu is
     * open, in which case it restarts at 20. Zero and negative values are ignored. tick sets it to
     * -1 when a popup shows up during the opening walk, which stops it.
     */
    public int timer = 0;

    /** Buttons used by the hint popups and by the skip prompt. */
    private Button bubbleButton = new Button(Assets.BUTTON_CANCEL, 0, this);
    /**
     * Hint-labelled button with id 0, the same id as bubbleButton. It is added only to the skip
     * prompt in dispatchStage, so pressing it takes the onButtonAction step-advance branch.
     */
    private Button nextBubble = new Button(Assets.BUTTON_HINT, 0, this);

    /** Current hint anchor: a marker (mode 0) or a text bubble (mode 1). */
    public Point bubble;

    /**
     * Animation drawn at a marker anchor. Only dispatchStage step 4 sets it, and until then
     * renderMarker and renderBubble skip the marker drawing.
     */
    private AnimatedIcon markerAnim;

    /**
     * Hint text split to the bubble width. It is set together with bubble whenever a kind 1 bubble
     * is built, and passed to drawBubble. bubble.height is always its line count times
     * Game.lineHeight.
     */
    private String[] wrappedLines;

    /**
     * Colours used by drawBubble: index 0 for the outer frame, index 1 for the inner fill.
     */
    private static int[] boxColors = { -13427660, -16788 };

    /**
     * Set once stage 5 step 8 has cleared the hint with input free, so later advanceState calls at
     * that step leave the screen alone. Nothing in this class resets it.
     */
    private boolean finished;

    /** Restores the default button labels. */
    public final void resetPortraits() {
        // advanceState restores bubbleButton's label on every pass, but nextBubble's label is
        // restored only here.
        bubbleButton.text = Assets.BUTTON_CANCEL;
        nextBubble.text = Assets.BUTTON_HINT;
    }

    /**
     * Handles presses on this class's buttons. Action 1 ends the guide, action 0 moves to the next
     * step, and value is not read. Any other action only closes the pending screen.
     */
    public final void onButtonAction(int action, int value) {
        // The skip question is a popup of its own and closes with either answer.
        Game.pendingScreen = null;
        switch (action) {
            // Stage -1 with step 0 is the stored "no guide" state. advanceState then matches no
            // stage, and save writes the bytes -1 and 0, so load restores the same state on the
            // next start.
            case 1:
                Game.clearHint();
                // Skipping the guide during its opening walk gives the hero back to the player.
                Unit.pauseMoves = false;
                bubble = null;
                stage = -1;
                step = 0;
                advanceState();
                save();
                break;
            case 0:
                // For example, stage 3 step 5 becomes step 6, and advanceState replaces the hint
                // with the step 6 popup. Saving is left to advanceState's list of saved steps, so
                // stage 3 step 6 is not written.
                step++;
                advanceState();
                break;
        }
    }

    /**
     * Applies the same null-data defaults as load, but neither drops bubble nor rebuilds the hint.
     * Non-null data changes nothing here.
     */
    public final void restoreIfEmpty(byte[] data) {
        if (data == null) {
            stage = 0;
            step = -5;
        }
    }

    /**
     * The record is two signed bytes, stage then step, as save writes them. Null data starts stage
     * 0 at the idle step -5. An unreadable or short record gives stage -1, which tick and
     * advanceState treat as no quest. The hint is rebuilt only away from the main (login) screen.
     */
    public final void load(byte[] data) {
        // Dropped first so that no anchor from the previous state survives the reload, whatever
        // the data holds.
        bubble = null;
        if (data == null) {
            stage = 0;
            step = -5;
            return;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(input);
        try {
            // readByte sign-extends, so a stored step of -5 reads back as -5. This is what lets
            // the negative walk steps resume.
            stage = dis.readByte();
            step = dis.readByte();
        } catch (Exception e) {
            // For example, a one-byte record reads the stage, then readByte throws at the end of
            // the data, and both fields are overwritten here.
            stage = -1;
            step = 0;
        }
        if (Game.currentScreen != Game.mainScreen) {
            advanceState();
        }
    }

    /**
     * Writes stage, then step, as one byte each, keeping only the low 8 bits, and stores the
     * two-byte array under id 1. Any exception is swallowed, so a failed store leaves the
     * in-memory state as it is.
     */
    public final void save() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(stage);
            dos.writeByte(step);
            // The array is taken before close. DataOutputStream.writeByte goes straight to the
            // ByteArrayOutputStream, so both bytes are already in it.
            MathUtil.store((byte) 1, baos.toByteArray());
            dos.close();
        } catch (Exception e) { }
    }

    /** Resets the quest to "stage 0, step 0" and persists it. */
    public static void saveDefault() {
        // Static, so it can run without an instance. It writes the record that save would write
        // for stage 0 step 0. On load, that pair sends dispatchStage to its default branch and the
        // bottom hint, not to the idle step -5.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(0);
            dos.writeByte(0);
            MathUtil.store((byte) 1, baos.toByteArray());
            dos.close();
        } catch (Exception e) { }
    }

    /**
     * Saves nothing and shows no hint. The callers, tick at stage 0 step 5 and advanceState at
     * stage 2 step 13, follow it with advanceState.
     */
    public final void advanceStage() {
        stage++;
        step = 0;
    }

    /**
     * Brings the hint in line with stage and step. It stops unless the level is in mode 0 and the
     * HUD is shown, saves at chosen steps, skips some steps when input is free, then builds a
     * popup or a bubble. The loop repeats only when stage 2 step 13 rolls into stage 3; every
     * other path returns after one pass.
     */
    public final void advanceState() {
        while (true) {
            // Both early returns leave the previous hint and the saved record untouched. The next
            // call made under the right conditions rebuilds the hint.
            if (Game.level.mode != 0) {
                return;
            }
            if (GameScreen.hudHidden) {
                return;
            }
            // A step of a window's stage is placed beside the open tab: with none open (a guide
            // resumed after a restart, or the window closed under its hint) it waits, with no
            // hint left over, and the window shows it as it opens.
            if (inWindow() && BaseTab.current() == null) {
                Game.clearHint();
                return;
            }
            // Reset on each pass. A step that names no layer below keeps -2, so handleInput draws
            // for it only when its action byte is -2.
            bubbleButton.text = Assets.BUTTON_CANCEL;
            nextAction = -2;
            boolean bl;
            // Steps whose arrival is persisted, so that a restart resumes there. For example,
            // stage 3 saves on reaching step 4 or 8, while step 5 is kept only in memory. Stage 4
            // and stages without a case never save here.
            switch (stage) {
                case 3: {
                    bl = step == 4 || step == 8;
                    break;
                }
                case 6: {
                    bl = step == 2 || step == 0;
                    break;
                }
                case 9: {
                    bl = step == 1 || step == 7;
                    break;
                }
                case 7: {
                    bl = step == 6 || step == 9;
                    break;
                }
                case 0: {
                    bl = step == 0;
                    break;
                }
                case 8: {
                    bl = step == 7 || step == 10;
                    break;
                }
                case 5: {
                    bl = step == 0 || step == 8;
                    break;
                }
                case 2: {
                    bl = step == 4 || step == 9;
                    break;
                }
                case 1: {
                    bl = step == 1 || step == 9;
                    break;
                }
                default: {
                    bl = false;
                }
            }
            if (bl) {
                save();
            }
            // With input free, these steps are skipped and saved at once: for example, stage 2
            // step 11 jumps to stage 4 step 9, and stage 7 step 1 to stage 8 step 0. The checks
            // run in order on the updated values, but no target matches a later check.
            if (!Game.inputLocked && !Config.tutorialLocked) {
                if (stage == 0 && step == 1) {
                    stage = 0;
                    step = 2;
                    save();
                }
                if (stage == 1 && step == 8) {
                    stage = 1;
                    step = 9;
                    save();
                }
                if (stage == 2 && step == 6) {
                    stage = 2;
                    step = 7;
                    save();
                }
                if (stage == 2 && step == 11) {
                    stage = 4;
                    step = 9;
                    save();
                }
                if (stage == 7 && step == 1) {
                    stage = 8;
                    step = 0;
                    save();
                }
                if (stage == 6 && step == 1) {
                    stage = 6;
                    step = 2;
                    save();
                }
            }
            // Default text table, indexed [stage][step]; touch mode swaps in Assets.scripts for
            // some steps. Every lookup below checks step against the row length and skips empty
            // strings, so a short or blank row shows no hint.
            String[][] hints = Assets.defaultScript;

            // In touch mode some steps anchor their hint elsewhere or use the alternate script.
            if (Game.touchMode) {
                switch (stage) {
                    case 7: {
                        switch (step) {
                            case 6:
                            case 9: {
                                hints = Assets.scripts;
                                break;
                            }
                        }
                        break;
                    }
                    case 9: {
                        if (step == 1 || step == 5) {
                            hints = Assets.scripts;
                        }
                        break;
                    }
                    // In touch mode, stage 5 steps 1, 2, 4, 5, 6 and 7 are fully handled here and
                    // return. Steps 0, 3 and 8 fall through to the shared switch below.
                    case 5: {
                        switch (step) {
                            case 2: {
                                Game.clearHint();
                                if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                    PopupScreen pp = new PopupScreen();
                                    pp.showLabel(hints[stage][step], bubbleButton, Game.screenWidth - 96, Game.radar.rows * Level.cellSize + 16, 6, 90);
                                    Game.popup = pp;
                                }
                                // Re-applies the level's current mode after the popup, as the
                                // non-touch step 2 branch also does.
                                Level.setMode(Game.level.mode);
                                return;
                            }
                            case 4: {
                                Game.clearHint();
                                if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                    PopupScreen pp = new PopupScreen();
                                    pp.showLabel(hints[stage][step], bubbleButton, Game.screenWidth - Game.radar.columns * Level.cellSize - 96, 45, 4, 90);
                                    Game.popup = pp;
                                }
                                return;
                            }
                            case 1: {
                                Game.clearHint();
                                if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                    PopupScreen pp = new PopupScreen();
                                    pp.showLabel(hints[stage][step], bubbleButton, Game.screenWidth - 96, Game.radar.rows * Level.cellSize + 16, 5, 90);
                                    Game.popup = pp;
                                }
                                return;
                            }
                            case 7: {
                                Game.clearHint();
                                if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                    PopupScreen pp = new PopupScreen();
                                    pp.showLabel(hints[stage][step], bubbleButton, Dialog.anchors[1][0], Dialog.anchors[1][1] + 45, 3, 90);
                                    Game.popup = pp;
                                }
                                return;
                            }
                            case 5: {
                                Game.clearHint();
                                if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                    PopupScreen pp = new PopupScreen();
                                    pp.showLabel(hints[stage][step], bubbleButton, Dialog.anchors[3][0] - 96 + 25, Dialog.anchors[3][1] - 10, 1, 90);
                                    Game.popup = pp;
                                }
                                return;
                            }
                            case 6: {
                                Game.clearHint();
                                if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                    PopupScreen pp = new PopupScreen();
                                    pp.showLabel(hints[stage][step], bubbleButton, Dialog.anchors[2][0] - 96 + 25, Dialog.anchors[2][1] - 10, 1, 90);
                                    Game.popup = pp;
                                }
                                return;
                            }
                        }
                        break;
                    }
                    // Steps 4, 9 and 10 get a bubble beside the open tab, and nextAction 0 ties
                    // its drawing to handleInput calls with action 0. BaseTab.current() is
                    // non-null here because inWindow covers stage 2 and was checked above. Steps
                    // 2, 3 and 7 only switch to the alternate text.
                    case 2: {
                        switch (step) {
                            case 2:
                            case 3:
                            case 7: {
                                hints = Assets.scripts;
                                break;
                            }
                            case 4:
                            case 9:
                            case 10: {
                                Game.clearHint();
                                if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                    this.bubble = new Point();
                                    // Right of the tab's first slot. For example, originX 10,
                                    // slotSize 20 and padding 3 give 10 + 20 + 12 = 42.
                                    bubble.x = ((BaseTab) BaseTab.current()).originX + BaseTab.slotSize + (BaseTab.padding << 2);
                                    bubble.width = 80;
                                    wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                    bubble.height = wrappedLines.length * Game.lineHeight;
                                    BaseTab.current();
                                    // y is the bubble's bottom edge, since drawBubble draws upward
                                    // from y - height. For example, screenHeight 320, slotSize 20
                                    // and two lines of 12 give 64 + 40 + 24 = 128, putting the top
                                    // at 104.
                                    bubble.y = Game.screenHeight / 5 + (BaseTab.slotSize << 1) + bubble.height;
                                    bubble.align = 3;
                                    bubble.kind = 1;
                                    bubble.mode = 1;
                                }
                                nextAction = 0;
                                return;
                            }
                        }
                        break;
                    }
                    case 8: {
                        if (step == 7) {
                            hints = Assets.scripts;
                        }
                        break;
                    }
                    // Stage 1 is not a window stage, so renderBubble draws the step 9 bubble. Step
                    // 8 is reached here only with input locked, because with input free the skip
                    // list above has already moved it to 9.
                    case 1: {
                        if (step == 0) {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                pp.showLabel(hints[stage][step], bubbleButton, Dialog.left - 40, Dialog.top - 40, 2, 80);
                                Game.popup = pp;
                            }
                            return;
                        }
                        if (step == 8) {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                pp.showLabel(hints[stage][step], bubbleButton, Dialog.anchors[0][0], Dialog.anchors[0][1] + 22, 3, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        if (step == 9) {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                this.bubble = new Point();
                                bubble.x = Dialog.anchors[0][0];
                                bubble.width = 80;
                                wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                bubble.height = wrappedLines.length * Game.lineHeight;
                                bubble.y = Dialog.anchors[0][1] + 22 + bubble.height;
                                bubble.align = 3;
                                bubble.kind = 1;
                                bubble.mode = 1;
                            }
                            return;
                        }
                        break;
                    }
                    // Stage 6 lies outside the window stages, so renderBubble draws this bubble
                    // rather than handleInput.
                    case 6: {
                        if (step == 2) {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                this.bubble = new Point();
                                bubble.x = Dialog.anchors[0][0];
                                bubble.width = 80;
                                wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                bubble.height = wrappedLines.length * Game.lineHeight;
                                bubble.y = Dialog.anchors[0][1] + bubble.height + 22;
                                bubble.align = 3;
                                bubble.kind = 1;
                                bubble.mode = 1;
                            }
                            return;
                        }
                        break;
                    }
                    case 0: {
                        // With input free, step 1 has already become step 2, so this popup follows
                        // straight on.
                        if (step == 2) {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                pp.showLabel(hints[stage][step], bubbleButton, Dialog.right - 45, Dialog.bottom - Dialog.barHeight - 5, 2, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        if (step == 3) {
                            hints = Assets.scripts;
                        }
                        break;
                    }
                    // Touch mode points the step 4 bubble at an inventory slot. With input free,
                    // the slot is that of the first type 3 item; with input locked, it is slot 3.
                    case 3: {
                        switch (step) {
                            case 4: {
                                if (!Game.inputLocked && !Config.tutorialLocked) {
                                    Game.clearHint();
                                    // itemIdx is 1-based and stays 3 when no type 3 item exists.
                                    // For example, a type 3 item at list index 1 gives itemIdx 2,
                                    // so x = originX + 2 * slotSize - 40 + 4 * padding.
                                    int itemIdx = 3;
                                    for (int i = 0; i < Item.inventory.size(); i++) {
                                        if (((Item) Item.inventory.get(i)).type == 3) {
                                            itemIdx = i + 1;
                                            break;
                                        }
                                    }
                                    new StringBuffer("index ").append(itemIdx);
                                    if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                        this.bubble = new Point();
                                        bubble.x = ((BaseTab) BaseTab.current()).originX + BaseTab.slotSize * itemIdx - 40 + (BaseTab.padding << 2);
                                        bubble.width = 80;
                                        wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                        bubble.height = wrappedLines.length * Game.lineHeight;
                                        BaseTab.current();
                                        bubble.y = Game.screenHeight / 5 + (BaseTab.slotSize << 1) + bubble.height;
                                        bubble.align = 5;
                                        bubble.kind = 1;
                                        bubble.mode = 1;
                                    }
                                    nextAction = 0;
                                    return;
                                }
                                // Locked input uses the fixed slot 3, the same value the
                                // free-input search falls back to.
                                Game.clearHint();
                                if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                    this.bubble = new Point();
                                    bubble.x = ((BaseTab) BaseTab.current()).originX + BaseTab.slotSize * 3 - 40 + (BaseTab.padding << 2);
                                    bubble.width = 80;
                                    wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                    bubble.height = wrappedLines.length * Game.lineHeight;
                                    BaseTab.current();
                                    bubble.y = Game.screenHeight / 5 + (BaseTab.slotSize << 1) + bubble.height;
                                    bubble.align = 5;
                                    bubble.kind = 1;
                                    bubble.mode = 1;
                                }
                                nextAction = 0;
                                return;
                            }
                            case 8: {
                                hints = Assets.scripts;
                                break;
                            }
                        }
                        break;
                    }
                    // handleInput draws this bubble at stage 4 step 9, the only stage 4 step it
                    // draws.
                    case 4: {
                        if (step == 9) {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                this.bubble = new Point();
                                // Anchored at the back button, raised by one button height.
                                // Align 0 puts the pointer under the left edge.
                                bubble.x = BackButtonPosition.x;
                                bubble.y = BackButtonPosition.y - Button.HEIGHT;
                                bubble.width = 80;
                                wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                bubble.height = wrappedLines.length * Game.lineHeight;
                                bubble.align = 0;
                                bubble.kind = 1;
                                bubble.mode = 1;
                            }
                            nextAction = -1;
                            return;
                        }
                        break;
                    }
                }
            }
            // Placement shared by both input modes, reached whenever the touch switch above did
            // not return.
            switch (stage) {
                case 6: {
                    switch (step) {
                        case 2: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                this.bubble = new Point();
                                // Bottom-left corner, just above the footer. Align 2 puts the
                                // pointer below the middle of the box's bottom edge.
                                bubble.x = 3;
                                bubble.y = Game.screenHeight - Game.footerHeight - 14;
                                bubble.width = 80;
                                wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                bubble.height = wrappedLines.length * Game.lineHeight;
                                bubble.align = 2;
                                bubble.kind = 1;
                                bubble.mode = 1;
                            }
                            return;
                        }
                        case 0:
                        case 1: {
                            // With input free, step 1 has already become step 2 above, so
                            // showBottomHint serves step 1 only when input is locked.
                            showBottomHint(hints);
                            return;
                        }
                    }
                    return;
                }
                // Stage 7 is a window stage, so inWindow guarantees an open tab for the
                // BaseTab.current() casts below.
                case 7: {
                    switch (step) {
                        case 0: {
                            Game.clearHint();
                            showNpcLine(2, hints);
                            return;
                        }
                        case 1:
                        case 2:
                        case 3: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                // The popup sits below a list whose height is rowSpacing times the
                                // label count. For example, 5 labels give 100, or 120 in touch
                                // mode, added to screenHeight/5 plus one slot and 20.
                                int rowSpacing = 20;
                                if (Game.touchMode) {
                                    rowSpacing = 24;
                                }
                                int x = ((BaseTab) BaseTab.current()).originX + BaseTab.width / 2;
                                int listHeight = rowSpacing * Assets.labels.length;
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, listHeight + Game.screenHeight / 5 + BaseTab.slotSize + 20, 5, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 4: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int rowSpacing = 20;
                                if (Game.touchMode) {
                                    rowSpacing = 24;
                                }
                                int x = ((BaseTab) BaseTab.current()).originX + BaseTab.width / 2;
                                int listHeight = rowSpacing * Assets.labels.length;
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, listHeight + Game.screenHeight / 5 + BaseTab.slotSize, 2, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 5:
                        case 7:
                        case 8: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int x = Game.centerX - 45;
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + 22, 6, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        // nextAction 2 makes handleInput draw this bubble only for action 2. Step
                        // 9 below uses -1, which accepts any action.
                        case 6: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                int x = ((BaseTab) BaseTab.current()).originX + BaseTab.width / 4 + 30;
                                BaseTab.current();
                                int y = Game.lineHeight + Game.screenHeight / 5 + 4 + (Game.touchMode ? 4 : 0);
                                this.bubble = new Point();
                                bubble.x = x;
                                bubble.width = 80;
                                wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                bubble.height = wrappedLines.length * Game.lineHeight;
                                bubble.y = y;
                                bubble.align = 2;
                                bubble.kind = 1;
                                bubble.mode = 1;
                            }
                            nextAction = 2;
                            return;
                        }
                        case 9: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                this.bubble = new Point();
                                bubble.x = ((BaseTab) BaseTab.current()).originX + BaseTab.padding + BaseTab.padding / 2;
                                bubble.width = 80;
                                wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                bubble.height = wrappedLines.length * Game.lineHeight;
                                BaseTab.current();
                                bubble.y = Game.screenHeight / 5 + BaseTab.slotSize + BaseTab.slotSize * 3 + 16 + bubble.height;
                                bubble.align = 3;
                                bubble.kind = 1;
                                bubble.mode = 1;
                            }
                            nextAction = -1;
                            return;
                        }
                    }
                    return;
                }
                case 8: {
                    showStageEightHint(hints);
                    return;
                }
                // Step 0 is outside the window stages, so it uses the bottom hint, which does not
                // need an open tab. Steps 1 to 7 are window steps.
                case 9: {
                    switch (step) {
                        case 0: {
                            Game.clearHint();
                            showBottomHint(hints);
                            return;
                        }
                        case 1: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                this.bubble = new Point();
                                bubble.x = ((BaseTab) BaseTab.current()).originX + BaseTab.padding + BaseTab.padding / 2;
                                bubble.width = 80;
                                wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                bubble.height = wrappedLines.length * Game.lineHeight;
                                BaseTab.current();
                                bubble.y = Game.screenHeight / 5 + BaseTab.slotSize * 5 + 16 + bubble.height;
                                bubble.align = 3;
                                bubble.kind = 1;
                                bubble.mode = 1;
                            }
                            nextAction = -1;
                            return;
                        }
                        case 2:
                        case 5:
                        case 6: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int x = Game.centerX - 45;
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + 22, 6, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 3: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int x = ((BaseTab) BaseTab.current()).originX + BaseTab.slotSize + BaseTab.width / 4 - 45;
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, BaseTab.slotSize + Game.screenHeight / 5 + 22, 5, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 4: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int x = ((BaseTab) BaseTab.current()).originX + BaseTab.slotSize + BaseTab.width / 4 * 3 - 45;
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, BaseTab.slotSize + Game.screenHeight / 5 + 22, 5, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        // Reaching step 7 ends the guide: stage -1 is saved, no hint follows, and
                        // the method returns after the switch.
                        case 7: {
                            Game.clearHint();
                            stage = -1;
                            step = 0;
                            save();
                            break;
                        }
                    }
                    break;
                }
                case 0: {
                    dispatchStage(hints);
                    return;
                }
                case 5: {
                    switch (step) {
                        case 1: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                // Above the radar at the bottom right. For example, screenHeight
                                // 320 and 10 radar rows of cell size 4 give 320 - 23 - 40 - 16 =
                                // 241.
                                pp.showLabel(hints[stage][step], bubbleButton, Game.screenWidth - 96, Game.screenHeight - 23 - Game.radar.rows * Level.cellSize - 16, 2, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 2: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                pp.showLabel(hints[stage][step], bubbleButton, Game.screenWidth - 96, Game.screenHeight - 23 - Game.radar.rows * Level.cellSize - 16, -1, 90);
                                Game.popup = pp;
                            }
                            Level.setMode(Game.level.mode);
                            return;
                        }
                        case 3: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                pp.showLabel(hints[stage][step], bubbleButton, 3, 60, 5, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 4: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                pp.showLabel(hints[stage][step], bubbleButton, Game.screenWidth - 93, 45, 5, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 5: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                pp.showLabel(hints[stage][step], bubbleButton, Game.screenWidth - 93, Game.screenHeight - Game.footerHeight, 2, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 6: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                pp.showLabel(hints[stage][step], bubbleButton, Game.centerX - 45, Game.screenHeight - Game.footerHeight - 14 - 25, 2, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 7: {
                            Game.clearHint();
                            showBottomHint(hints);
                            return;
                        }
                        // With input unlocked this only restarts tick's 20-tick count, which the
                        // opening walk shares. With input locked it also clears the hint and
                        // bubble, restores the default message and restarts the count.
                        case 0: {
                            if (!Game.inputLocked && !Config.tutorialLocked) {
                                waitTicks = 0;
                                return;
                            }
                            Game.clearHint();
                            this.bubble = null;
                            GameScreen.playerUnit.message = Assets.DEFAULT_MESSAGE;
                            waitTicks = 0;
                            return;
                        }
                        // With input free, the hint is cleared only on the first arrival, guarded
                        // by finished. With input locked, it is cleared on every call.
                        case 8: {
                            if (!Game.inputLocked && !Config.tutorialLocked) {
                                if (!finished) {
                                    Game.clearHint();
                                    this.bubble = null;
                                    GameScreen.playerUnit.message = Assets.DEFAULT_MESSAGE;
                                    waitTicks = 0;
                                    Game.clearHint();
                                    finished = true;
                                }
                                return;
                            }
                            Game.clearHint();
                            return;
                        }
                    }
                    return;
                }
                // Stage 3 is a window stage. Steps 0 to 3 point at slot 3, and step 4 shows a
                // bubble by the footer for handleInput with action 0. Step 8 places a bubble that
                // handleInput draws for any action.
                case 3: {
                    switch (step) {
                        case 7: {
                            Game.clearHint();
                            showNpcLine(1, hints);
                            return;
                        }
                        case 0:
                        case 1:
                        case 2:
                        case 3: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int x = ((BaseTab) BaseTab.current()).originX + BaseTab.slotSize * 3 - 40 + (BaseTab.padding << 2);
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + 22, 5, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 4: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                this.bubble = new Point();
                                bubble.x = Game.centerX - 40;
                                bubble.y = Game.screenHeight - Game.footerHeight - 14;
                                bubble.width = 80;
                                wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                bubble.height = wrappedLines.length * Game.lineHeight;
                                bubble.align = 2;
                                bubble.kind = 1;
                                bubble.mode = 1;
                            }
                            nextAction = 0;
                            return;
                        }
                        case 5:
                        case 6: {
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int x = Game.centerX - 45;
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + 22, 6, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 8: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                this.bubble = new Point();
                                bubble.x = ((BaseTab) BaseTab.current()).originX + BaseTab.padding + BaseTab.padding / 2;
                                bubble.width = 80;
                                wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                bubble.height = wrappedLines.length * Game.lineHeight;
                                BaseTab.current();
                                bubble.y = Game.screenHeight / 5 + (BaseTab.slotSize << 1) + 16 + bubble.height;
                                bubble.align = 3;
                                bubble.kind = 1;
                                bubble.mode = 1;
                            }
                            nextAction = -1;
                            return;
                        }
                    }
                    return;
                }
                // Steps 2 and 5 only clear the hint. Step 9 shows a bottom-left bubble that
                // renderBubble draws. Any other step, including one past the table's end, falls to
                // showBottomHint, which skips missing text.
                case 1: {
                    switch (step) {
                        case 2: {
                            Game.clearHint();
                            return;
                        }
                        case 5: {
                            Game.clearHint();
                            return;
                        }
                        case 9: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                this.bubble = new Point();
                                bubble.x = 3;
                                bubble.y = Game.screenHeight - Game.footerHeight - 14;
                                bubble.width = 80;
                                wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                bubble.height = wrappedLines.length * Game.lineHeight;
                                bubble.align = 2;
                                bubble.kind = 1;
                                bubble.mode = 1;
                            }
                            return;
                        }
                    }
                    showBottomHint(hints);
                    return;
                }
                // Stage 2 steps: 0 shows an NPC line, 1 to 3 and 7, 8, 11 and 12 show popups near
                // the slots, 4 and 9 show a footer bubble, and 5 and 6 show centred popups. Step
                // 10 keeps whatever hint is already shown.
                case 2: {
                    switch (step) {
                        case 0: {
                            Game.clearHint();
                            showNpcLine(0, hints);
                            return;
                        }
                        case 1: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int x = ((BaseTab) BaseTab.current()).originX + BaseTab.slotSize + BaseTab.padding * 3;
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + 22, 5, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 2:
                        case 3:
                        case 7:
                        case 8: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int x = ((BaseTab) BaseTab.current()).originX + BaseTab.slotSize + (BaseTab.padding << 2);
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + 22, 3, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 4:
                        case 9: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                this.bubble = new Point();
                                bubble.x = Game.centerX - 40;
                                bubble.y = Game.screenHeight - Game.footerHeight - 14;
                                bubble.width = 80;
                                wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                bubble.height = wrappedLines.length * Game.lineHeight;
                                bubble.align = 2;
                                bubble.kind = 1;
                                bubble.mode = 1;
                            }
                            nextAction = 0;
                            return;
                        }
                        case 5:
                        case 6: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int x = Game.centerX - 45;
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + 22, 6, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        // Only re-arms handleInput for action 0 and leaves the current hint in
                        // place. tick turns step 10 back into 9 once text input ends.
                        case 10: {
                            nextAction = 0;
                            return;
                        }
                        case 11:
                        case 12: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int x = ((BaseTab) BaseTab.current()).originX + (BaseTab.slotSize << 1) + (BaseTab.padding << 2);
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + 22, 3, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        // continue re-runs the loop as stage 3 step 0. The mode, window and save
                        // checks apply again, so stage 3's first popup appears in this same call.
                        case 13: {
                            advanceStage();
                            continue;
                        }
                    }
                    return;
                }
                case 4: {
                    switch (step) {
                        case 1: {
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                // Step 1 points right of the command tab's info column and step 2
                                // points 32 pixels further left. For the y offset, BaseTab.height
                                // 120 gives 120 / 12 = 10, shifted to 80 and halved to 40.
                                int x = ((BaseTab) BaseTab.current()).originX + BaseTab.slotSize + BaseTab.padding * 3 + (BaseTab.width / 5 << 1) + CommandTab.infoOffset + 16;
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + (BaseTab.height / 12 << 3) / 2, 7, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 2: {
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int x = ((BaseTab) BaseTab.current()).originX + BaseTab.slotSize + BaseTab.padding * 3 + (BaseTab.width / 5 << 1) + CommandTab.infoOffset - 16;
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + (BaseTab.height / 12 << 3) / 2, 8, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 9: {
                            Game.clearHint();
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                this.bubble = new Point();
                                bubble.x = Game.screenWidth - 83;
                                bubble.y = Game.screenHeight - Game.footerHeight - 14;
                                bubble.width = 80;
                                wrappedLines = FontLib.font.wrap(hints[stage][step], bubble.width);
                                bubble.height = wrappedLines.length * Game.lineHeight;
                                bubble.align = 2;
                                bubble.kind = 1;
                                bubble.mode = 1;
                            }
                            nextAction = -1;
                            return;
                        }
                        case 3: {
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int x = ((BaseTab) BaseTab.current()).originX + BaseTab.width / 2;
                                BaseTab.current();
                                // Near the tab's bottom edge: the y offset is one slot plus the
                                // tab height, minus two slots, the padding and 20.
                                pp.showLabel(hints[stage][step], bubbleButton, x, Game.screenHeight / 5 + BaseTab.slotSize + BaseTab.height - (BaseTab.slotSize << 1) - BaseTab.padding - 20, 2, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                        case 5:
                        case 7:
                        case 8:
                        case 6:
                        case 0:
                        case 4: {
                            if (step < hints[stage].length && hints[stage][step].length() > 0) {
                                PopupScreen pp = new PopupScreen();
                                int x = Game.centerX - 45;
                                BaseTab.current();
                                pp.showLabel(hints[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + 22, 6, 90);
                                Game.popup = pp;
                            }
                            return;
                        }
                    }
                    return;
                }
            }
            // Stage -1, stages without a case, and stage 9 steps that end in break all finish
            // here.
            return;
        }
    }

    /**
     * Whether the step belongs to a stage shown in the tab window (the stages renderMarker and
     * renderBubble leave to handleInput): 2, 3, 4, 7, 8, and 9 past its first step.
     */
    public final boolean inWindow() {
        return stage == 2 || stage == 3 || stage == 4 || stage == 7 || stage == 8 || (stage == 9 && step != 0);
    }

    public final boolean isAt(int s, int t) {
        if (stage == s && step == t) {
            return true;
        }
        return false;
    }

    /**
     * Runs the time-based parts of the guide on each call: the timer countdown, the stage 0 walk
     * and arrival checks, and the stage 5 step 0 pause. Nothing happens while stage is negative.
     */
    public final void tick() {
        if (stage >= 0) {
            if (timer > 0) {
                timer--;
                // Fires at 1, not 0. For example, timer 3 fires on the second call, and the next
                // call takes it to 0, where it stays idle.
                if (timer == 1) {
                    if (Game.popup != null || Game.menu.visible) {
                        timer = 20;
                    } else {
                        advanceState();
                    }
                }
            }
            switch (stage) {
                case 2: {
                    // Once text input ends, step 10 falls back to 9, with no call to save or
                    // advanceState.
                    if (!TextBox2.inputActive && step == 10) {
                        step = 9;
                    }
                    break;
                }
                case 0: {
                    // Walk steps. Once the hero has no path left and more than 10 ticks have
                    // passed, -4 becomes -3 and -2 becomes -1. A popup opened during the walk is
                    // cleared and the timer stopped.
                    if (step == -4 || step == -2) {
                        waitTicks++;
                        if (Game.popup != null) {
                            Game.clearHint();
                            timer = -1;
                        }
                        if (GameScreen.playerUnit.path == null && waitTicks > 10) {
                            step++;
                            advanceState();
                        }
                    }
                    // The pause after the first walk. On the 61st call, step -2 begins the second
                    // walk, and the counter is reset for it.
                    if (step == -3) {
                        if (Game.popup != null) {
                            Game.clearHint();
                        }
                        waitTicks++;
                        if (waitTicks > 60) {
                            step++;
                            advanceState();
                            waitTicks = 0;
                        }
                    }
                    // Step 5 ends when the hero is within 9 units of the bubble point on both
                    // axes, such as the marker dispatchStage places at step 4. For example, the
                    // hero at (105, 98) and the point at (100, 100) pass, and advanceStage moves
                    // to stage 1 step 0.
                    if (step == 5 && bubble != null) {
                        Point target = bubble;
                        Hero unit = (Hero) GameScreen.playerUnit;
                        if (MathUtil.abs(unit.posX - target.x) < 10) {
                            Point t2 = bubble;
                            unit = (Hero) GameScreen.playerUnit;
                            if (MathUtil.abs(unit.posY - t2.y) < 10) {
                                bubble = null;
                                advanceStage();
                                advanceState();
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    // After 20 calls, step 0 becomes 1. advanceState's stage 5 step 0 branch
                    // resets the counter each time it runs.
                    if (step == 0) {
                        waitTicks++;
                        if (waitTicks >= 20) {
                            step++;
                            advanceState();
                        }
                    }
                    break;
                }
            }
        }
    }

    /** Draws the animated marker for hint anchors in mode 0. */
    public final void renderMarker(Graphics g) {
        // Same test as inWindow: window stages draw their anchor through handleInput instead.
        if (stage == 2 || stage == 3 || stage == 4 || stage == 7 || stage == 8 || (stage == 9 && step != 0)) {
            return;
        }
        if (bubble == null || bubble.mode != 0) {
            return;
        }
        if (markerAnim == null) {
            return;
        }
        // The frame changes every second frame and wraps at count. For example, frameCount 13 with
        // 4 frames gives 6 % 4 = 2.
        markerAnim.drawFrameAt(Game.frameCount / 2 % markerAnim.count, bubble.x, bubble.y, 0, 3, g);
    }

    /**
     * Draws mode 1 anchors outside the window stages: kind 0 as the marker animation, kind 1 as a
     * text box. Mode 0 anchors are left to renderMarker.
     */
    public final void renderBubble(Graphics g) {
        if (stage == 2 || stage == 3 || stage == 4 || stage == 7 || stage == 8 || (stage == 9 && step != 0)) {
            return;
        }
        if (bubble == null || bubble.mode != 1) {
            return;
        }
        if (bubble.kind == 0) {
            if (markerAnim != null) {
                markerAnim.drawFrameAt(Game.frameCount / 2 % markerAnim.count, bubble.x, bubble.y, 0, 3, g);
            }
        } else if (bubble.kind == 1) {
            drawBubble(g, bubble.x, bubble.y, bubble.width, bubble.height, bubble.align, wrappedLines);
        }
    }

    /** Returns a per-step index, or -1 when the current step has none. */
    public final int getChoiceResult() {
        // Exactly six stage and step pairs give a value, three of them in stage 2. Every other
        // pair, including stage -1, gives -1.
        switch (stage) {
            case 1: {
                if (step == 9) {
                    return 0;
                }
                break;
            }
            case 6: {
                if (step == 2) {
                    return 0;
                }
                break;
            }
            case 2: {
                if (step == 4) {
                    return 0;
                }
                if (step == 10) {
                    return 4;
                }
                if (step == 9) {
                    return 1;
                }
                break;
            }
            case 3: {
                if (step == 4) {
                    return 0;
                }
                break;
            }
        }
        return -1;
    }

    /**
     * Draws the window-stage bubble over a backdrop. It proceeds only when action equals
     * nextAction or nextAction is -1; the step must then match and bubble must be set. Some steps
     * also require a particular kind of item.
     */
    public final void handleInput(Graphics g, Item item, byte action) {
        if (nextAction != action && nextAction != -1) {
            return;
        }
        switch (stage) {
            case 8: {
                if (step == 7 && bubble != null) {
                    Game.drawBackdrop(g);
                    drawBubble(g, bubble.x, bubble.y, bubble.width, bubble.height, bubble.align, wrappedLines);
                    return;
                }
                break;
            }
            case 3: {
                // Only the item with type 3 and category 6 brings up the step 4 bubble.
                if (step == 4 && item != null && item.type == 3 && item.category == 6 && bubble != null) {
                    Game.drawBackdrop(g);
                    drawBubble(g, bubble.x, bubble.y, bubble.width, bubble.height, bubble.align, wrappedLines);
                }
                if (step == 8 && bubble != null) {
                    Game.drawBackdrop(g);
                    drawBubble(g, bubble.x, bubble.y, bubble.width, bubble.height, bubble.align, wrappedLines);
                    return;
                }
                break;
            }
            case 9: {
                if (step == 1 && bubble != null) {
                    Game.drawBackdrop(g);
                    drawBubble(g, bubble.x, bubble.y, bubble.width, bubble.height, bubble.align, wrappedLines);
                }
                break;
            }
            case 2: {
                // With input free, steps 4 and 9 draw nothing here. With input locked, the bubble
                // appears only for a type 4 item with flag 0.
                if (!(Game.inputLocked || Config.tutorialLocked)) {
                    if (step == 4 || step == 9) {
                        return;
                    }
                }
                if ((step == 4 || step == 9) && item != null && item.type == 4 && item.flag == 0 && bubble != null) {
                    Game.drawBackdrop(g);
                    drawBubble(g, bubble.x, bubble.y, bubble.width, bubble.height, bubble.align, wrappedLines);
                    return;
                }
                break;
            }
            case 4: {
                if (step == 9 && bubble != null) {
                    Game.drawBackdrop(g);
                    drawBubble(g, bubble.x, bubble.y, bubble.width, bubble.height, bubble.align, wrappedLines);
                    return;
                }
                break;
            }
            case 7: {
                if ((step == 9 || step == 6) && bubble != null) {
                    Game.drawBackdrop(g);
                    drawBubble(g, bubble.x, bubble.y, bubble.width, bubble.height, bubble.align, wrappedLines);
                    return;
                }
                break;
            }
        }
    }

    /** Draws a framed text box whose bottom edge is at y, with a pointer chosen by align. */
    public static void drawBubble(Graphics g, int x, int y, int width, int height, int align, String[] text) {
        // Box corners are computed from its bottom edge. For example, y 128 and height 24 put the
        // text area at 104..128, with the frame reaching 3 pixels beyond it on each side.
        int top = y - height;
        g.setColor(boxColors[0]);
        // Two crossed rectangles form the frame and leave its 3-by-3 corners empty. The corner
        // sprites below fill those corners.
        g.fillRect(x - 3, top, width + 6, height);
        g.fillRect(x, top - 3, width, height + 6);
        g.setColor(boxColors[1]);
        g.fillRect(x - 2, top - 2, width + 4, height + 4);
        // The source rows at 0, 3, 9 and 6 are drawn at the top-left, top-right, bottom-left and
        // bottom-right corners.
        g.drawRegion(SpriteSheet.frames[0], 0, 0, 3, 3, 0, x - 3, top - 3, 0);
        g.drawRegion(SpriteSheet.frames[0], 0, 3, 3, 3, 0, x + width, top - 3, 0);
        g.drawRegion(SpriteSheet.frames[0], 0, 9, 3, 3, 0, x - 3, top + height, 0);
        g.drawRegion(SpriteSheet.frames[0], 0, 6, 3, 3, 0, x + width, top + height, 0);
        for (int i = 0; i < text.length; i++) {
            // Each line is drawn at the box's horizontal middle with anchor 2, one lineHeight
            // below the previous, starting at top + 1.
            FontLib.font.drawString(g, text[i], x + width / 2, top + 1 + i * Game.lineHeight, 2);
        }
        // A bobbing offset of 0 to 3 pixels that changes every second frame.
        int phase = Game.frameCount / 2 % 4;
        // Aligns 0, 1 and 2 put the pointer below the bottom edge at x, x + width and the middle.
        // Aligns 3, 4 and 5 put it above the top at the same points. Aligns 7 and 8 put it beside
        // the box at mid-height. -1 and 6 draw no pointer.
        switch (align) {
            case 0:
                g.drawSprite(Draw.sprites, x, y + phase + 2, 0);
                return;
            case 1:
                g.drawSprite(Draw.sprites, x + width, y + phase + 2, 24);
                return;
            case 2:
                // The middle pointer is left out when input is free and GameScreen.dialogState is
                // at stage 8, step 2 or 3.
                if ((Game.inputLocked || Config.tutorialLocked) || GameScreen.dialogState.stage != 8 || (GameScreen.dialogState.step != 3 && GameScreen.dialogState.step != 2)) {
                    g.drawSprite(Draw.sprites, x + width / 2, y + phase + 2, 17);
                }
                return;
            case 3:
                g.drawRegion(Draw.sprites, 0, 0, 12, 16, 1, x, top - 20 + phase + 2, 0);
                return;
            case 4:
                g.drawRegion(Draw.sprites, 0, 0, 12, 16, 1, x + width, top - 20 + phase + 2, 24);
                return;
            case 5:
                g.drawRegion(Draw.sprites, 0, 0, 12, 16, 1, x + width / 2, top - 20 + phase + 2, 17);
                return;
            case 7:
                g.drawRegion(Draw.sprites, 0, 0, 12, 16, 5, x + phase, y - height / 2, 10);
                return;
            case 8:
                g.drawRegion(Draw.sprites, 0, 0, 12, 16, 4, x + width + 1 + phase, y - height / 2, 6);
            default:
        }
    }

    /**
     * Stage 0 handler. Negative steps script the opening walk: -5 idle, -4 first walk, -3 pause,
     * -2 second walk and -1 skip prompt, with tick moving each on. Step 4 places a walk-to marker,
     * step 5 only clears the hint, and any other step shows the bottom hint.
     */
    private void dispatchStage(String[][] script) {
        switch (step) {
            case -5: {
                return;
            }
            case -4: {
                // Besides resetting the wait, it stores a one-byte record holding 0 under id 2,
                // separate from the progress record.
                this.waitTicks = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    dos.writeByte(0);
                    MathUtil.store((byte) 2, baos.toByteArray());
                    dos.close();
                } catch (Exception e) { }
                // Moves stay paused through the walk. Step 4 and onButtonAction(1) release them.
                Unit.pauseMoves = true;
                GameScreen.playerUnit.path = null;
                GameScreen.playerUnit.clearPath();
                ((Hero) GameScreen.playerUnit).homeX = ((Hero) GameScreen.playerUnit).posX;
                GameScreen.playerUnit.homeY = ((Hero) GameScreen.playerUnit).posY;
                GameScreen.playerUnit.moveTicks = 0;
                GameScreen.playerUnit.moveCount = 0;
                // The hero's tile is its position divided by Config.tileSize. For example, posX
                // 170 with tile size 16 gives column 10.
                GameScreen.playerUnit.path = Game.gameScreen.findPath(10,
                        16,
                        ((Hero) GameScreen.playerUnit).posX / Config.tileSize,
                        ((Hero) GameScreen.playerUnit).posY / Config.tileSize,
                        40);
                return;
            }
            // The hero stands with a "..." message while tick counts out the pause.
            case -3: {
                Unit.pauseMoves = true;
                GameScreen.playerUnit.path = null;
                GameScreen.playerUnit.clearPath();
                GameScreen.playerUnit.mode = 2;
                GameScreen.playerUnit.message = "...";
                this.waitTicks = 0;
                return;
            }
            case -2: {
                this.waitTicks = 0;
                Unit.pauseMoves = true;
                GameScreen.playerUnit.clearPath();
                ((Hero) GameScreen.playerUnit).homeX = ((Hero) GameScreen.playerUnit).posX;
                GameScreen.playerUnit.homeY = ((Hero) GameScreen.playerUnit).posY;
                GameScreen.playerUnit.moveTicks = 0;
                GameScreen.playerUnit.moveCount = 0;
                // Same as step -4, but the fixed tile pair is offset by MathUtil.random(3), so the
                // second walk's destination varies.
                GameScreen.playerUnit.path = Game.gameScreen.findPath(24 + MathUtil.random(3),
                        21 + MathUtil.random(3),
                        ((Hero) GameScreen.playerUnit).posX / Config.tileSize,
                        ((Hero) GameScreen.playerUnit).posY / Config.tileSize,
                        40);
                return;
            }
            case -1: {
                // The hint button and an OK button with id 1. Choosing OK reaches onButtonAction(1),
                // which ends the quest.
                PopupMenu m2 = new PopupMenu((byte) 0);
                m2.add(nextBubble);
                m2.add(new Button(Assets.BUTTON_OK, 1, this));
                Game.openScreen(Assets.POPUP_SCREEN, m2);
                return;
            }
            // Frees the hero, shows the step's text near the bottom, and places a marker for the
            // hero to reach; tick checks the arrival at step 5.
            case 4: {
                if (Unit.pauseMoves) {
                    Unit.pauseMoves = false;
                }
                if (!Unit.moveIdle) {
                    Unit.moveIdle = true;
                }
                if (step < script[stage].length && script[stage][step].length() > 0) {
                    // Width is the screen width minus 30, capped at 200, and the label is centred.
                    // For example, a 176-wide screen with centerX 88 gives width 146 at x 15.
                    int w = Game.screenWidth - 30;
                    if (w > 200) {
                        w = 200;
                    }
                    int x = Game.centerX - w / 2;
                    int y = Game.screenHeight - (Game.footerHeight << 1);
                    PopupScreen pp = new PopupScreen();
                    pp.showLabel(script[stage][step], bubbleButton, x, y, -1, w);
                    Game.popup = pp;
                }
                // Search for a walkable tile near the player, widening the radius every 10 tries.
                int r1 = 80;
                int g1 = 0;
                boolean bl = false;
                do {
                    g1++;
                    // Each try offsets both axes by randomRange(40, r1). g1 counts tries: once it
                    // passes 10, r1 grows by 10 and the count restarts. The loop ends only when a
                    // tile qualifies.
                    int rx = ((Hero) GameScreen.playerUnit).posX + MathUtil.randomRange(40, r1);
                    int ry = ((Hero) GameScreen.playerUnit).posY + MathUtil.randomRange(40, r1);
                    int p1 = Game.level.tileAt(rx, ry);
                    // The point must be on screen, and its tile must be neither -1 nor 1.
                    if (GameScreen.isOnScreen(rx, ry) && p1 != -1 && p1 != 1) {
                        bl = true;
                        this.bubble = new Point();
                        bubble.x = rx;
                        bubble.y = ry;
                        // Mode 0 and kind 0 make renderMarker draw markerAnim at this point.
                        bubble.mode = 0;
                        bubble.kind = 0;
                        markerAnim = Dialog.markerIcon;
                    }
                    if (g1 <= 10) continue;
                    r1 += 10;
                    g1 = 0;
                } while (!bl);
                return;
            }
            // Shows nothing. Step 5 ends in tick when the hero reaches the marker point.
            case 5: {
                Game.clearHint();
                return;
            }
            default: {
                Game.clearHint();
                showBottomHint(script);
            }
        }
    }

    /**
     * Stage 8 handler. With input free, steps 0 and 1 show an NPC line and select tab 3 or 4, and
     * step 4 ends the guide. With input locked, those steps show popups. Step 7 places a
     * pointerless bubble that handleInput draws for action 3.
     */
    private void showStageEightHint(String[][] script) {
        switch (step) {
            case 0: {
                if (!Game.inputLocked && !Config.tutorialLocked) {
                    Game.clearHint();
                    showNpcLine(3, script);
                    Game.tabWindow.selected = 3;
                    return;
                }
                Game.clearHint();
                if (step < script[stage].length && script[stage][step].length() > 0) {
                    PopupScreen pp = new PopupScreen();
                    int x = Game.centerX - 45;
                    BaseTab.current();
                    pp.showLabel(script[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + 22, 6, 90);
                    Game.popup = pp;
                }
                return;
            }
            case 1: {
                if (!Game.inputLocked && !Config.tutorialLocked) {
                    Game.clearHint();
                    showNpcLine(4, script);
                    Game.tabWindow.selected = 4;
                    return;
                }
                Game.clearHint();
                if (step < script[stage].length && script[stage][step].length() > 0) {
                    PopupScreen pp = new PopupScreen();
                    int x = ((BaseTab) BaseTab.current()).originX + BaseTab.padding + BaseTab.width / 2 + BaseTab.width / 8;
                    BaseTab.current();
                    pp.showLabel(script[stage][step], bubbleButton, x, Game.screenHeight / 5 + BaseTab.slotSize + BaseTab.height / 2, 7, 90);
                    Game.popup = pp;
                }
                return;
            }
            case 2: {
                Game.clearHint();
                if (step < script[stage].length && script[stage][step].length() > 0) {
                    PopupScreen pp = new PopupScreen();
                    int x = ((BaseTab) BaseTab.current()).originX + BaseTab.padding + BaseTab.width / 2 + BaseTab.width / 8;
                    BaseTab.current();
                    // Free input uses align 2; locked input uses 7 here and 8 at step 3, the side
                    // pointers.
                    int align = (!Game.inputLocked && !Config.tutorialLocked) ? 2 : 7;
                    pp.showLabel(script[stage][step], bubbleButton, x, Game.screenHeight / 5 + BaseTab.slotSize + BaseTab.height / 2, align, 90);
                    Game.popup = pp;
                }
                return;
            }
            case 3: {
                Game.clearHint();
                if (step < script[stage].length && script[stage][step].length() > 0) {
                    PopupScreen pp = new PopupScreen();
                    int x = ((BaseTab) BaseTab.current()).originX + BaseTab.padding + BaseTab.width / 4 * 3;
                    BaseTab.current();
                    int align = (!Game.inputLocked && !Config.tutorialLocked) ? 2 : 8;
                    pp.showLabel(script[stage][step], bubbleButton, x, Game.screenHeight / 5 + BaseTab.slotSize + BaseTab.height / 2, align, 90);
                    Game.popup = pp;
                }
                return;
            }
            case 4: {
                if (!Game.inputLocked && !Config.tutorialLocked) {
                    Game.clearHint();
                    stage = -1;
                    step = 0;
                    save();
                    return;
                }
                Game.clearHint();
                if (step < script[stage].length && script[stage][step].length() > 0) {
                    PopupScreen pp = new PopupScreen();
                    int x = Game.centerX - 45;
                    BaseTab.current();
                    pp.showLabel(script[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + 22, 6, 90);
                    Game.popup = pp;
                }
                return;
            }
            case 5:
            case 6:
            case 8:
            case 9: {
                Game.clearHint();
                if (step < script[stage].length && script[stage][step].length() > 0) {
                    PopupScreen pp = new PopupScreen();
                    int x = Game.centerX - 45;
                    BaseTab.current();
                    pp.showLabel(script[stage][step], bubbleButton, x, Game.screenHeight / 5 + (BaseTab.slotSize << 1) + 22, 6, 90);
                    Game.popup = pp;
                }
                return;
            }
            case 7: {
                Game.clearHint();
                if (step < script[stage].length && script[stage][step].length() > 0) {
                    this.bubble = new Point();
                    bubble.x = ((BaseTab) BaseTab.current()).originX + BaseTab.padding + BaseTab.padding / 2 + BaseTab.width / 8 * 3;
                    bubble.width = 80;
                    wrappedLines = FontLib.font.wrap(script[stage][step], bubble.width);
                    bubble.height = wrappedLines.length * Game.lineHeight;
                    BaseTab.current();
                    bubble.y = Game.screenHeight / 5 + BaseTab.slotSize;
                    // drawBubble has no case for -1, so this bubble has no pointer.
                    bubble.align = -1;
                    bubble.kind = 1;
                    bubble.mode = 1;
                }
                nextAction = 3;
                return;
            }
            case 10: {
                Game.clearHint();
                break;
            }
        }
    }

    /**
     * Shows a label up to 200 wide, centred above the footer. With no text for the step, it
     * changes nothing and leaves whatever hint the caller left.
     */
    private void showBottomHint(String[][] screen) {
        if (step < screen[stage].length && screen[stage][step].length() > 0) {
            int w = Game.screenWidth - 30;
            if (w > 200) {
                w = 200;
            }
            int x = Game.centerX - w / 2;
            int y = Game.screenHeight - (Game.footerHeight << 1);
            PopupScreen pp = new PopupScreen();
            pp.showLabel(screen[stage][step], bubbleButton, x, y, -1, w);
            Game.popup = pp;
        }
    }

    /**
     * The label sits screen slots lower in the tab. For example, screen 2 with slotSize 20 and
     * screenHeight 320 gives y = 64 + 20 + 16 + 40 = 140. Every caller is in a window stage, so
     * BaseTab.current() is set.
     */
    private void showNpcLine(int screen, String[][] script) {
        int x;
        Game.clearHint();
        if (step < script[stage].length && script[stage][step].length() > 0) {
            PopupScreen popup = new PopupScreen();
            String label = script[stage][step];
            Button button = bubbleButton;
            x = ((BaseTab) BaseTab.current()).originX + BaseTab.padding + BaseTab.padding / 2;
            BaseTab.current();
            int y = Game.screenHeight / 5 + BaseTab.slotSize + 16 + screen * BaseTab.slotSize;
            popup.showLabel(label, button, x, y, 3, 90);
            Game.popup = popup;
        }
    }

}
