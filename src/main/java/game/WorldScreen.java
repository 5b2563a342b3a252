/*
 * Runs the world screen. The first update after start loads the map resource, builds the entities,
 * sprites and three actors, and starts a script chosen by GameState.worldEntry. Each later frame
 * moves the camera, updates sprites and advances the script and a queue of deferred commands, and
 * render draws whichever phase and sub-step is active. checkCondition and runCommand take opcode
 * arrays whose first element picks the action, and they read and change the shared static state:
 * flag words, camera mode, panel list, pending choice and the command queue. Queued commands,
 * those over 100, run across frames until one asks to wait. A pause menu forms a second phase, and
 * update's return value names the state to move to next.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class WorldScreen implements GameScreen {

    /**
     * Three fallback names that pickPhoneNames cycles through to fill its eight slots before any
     * contact names replace them.
     */
    private static String[] defaultNames = {"Eduardo", "Mac", "Wilt"};

    /**
     * Top-level mode: 0 loads the map on the next update, 1 runs the world and 2 shows the pause
     * menu. Only startPhase assigns it.
     */
    private static int phase;
    /**
     * Sub-step within the phase. In phase 1 it is the world step stored by enterWorldStep (0
     * scrolling view, 1 panel picker, 2 zoomed view, 3 hand-over, 4 waiting screen). In phase 2 it
     * is 0 for the menu, 5 for the message and 6 for the quit confirmation.
     */
    private static int phaseStep;
    /**
     * State of the panel picker in doPanelInput: 0 lays out the panels, 1 animates them and 2
     * reads keys. enterWorldStep resets it to 0.
     */
    private static int selectState;
    /**
     * Value that update returns every frame. start restores 3, and it becomes 2 or 5 when a menu
     * choice, world step 3 or command 125 asks to leave this screen.
     */
    private static int nextState = 3;
    /**
     * World width in 1/1024-pixel units: column count times tile width, shifted left by 10.
     */
    private static int worldWidthPx;
    /**
     * Largest allowed cameraX: the world width less the visible width, both in 1/1024-pixel units.
     * update clamps cameraX to 0..maxCameraX every world frame.
     */
    public static int maxCameraX;
    /**
     * Left edge of the view in 1/1024 pixels; drawWorld shifts it right by 10 to get whole pixels.
     */
    public static int cameraX;
    /**
     * Top of the view in whole pixels, unlike cameraX.
     */
    public static int cameraY;
    /**
     * Position that cameraX eases toward, recomputed by updateCameraTarget each world frame.
     */
    private static int cameraTargetX;
    /**
     * Camera mode set by command 21: 0 holds still, 1 frames the cheese actor against the selected
     * entity's walk stop, 2 centres on one focus target and 4 frames two actors.
     */
    private static int cameraChase;
    /**
     * Picker result read by condition 13: -1 for nothing chosen yet or a locked panel, -2 for
     * cancelled, otherwise the chosen panel id.
     */
    private static int selectedPanel;
    /**
     * Index into panels of the panel currently at the front.
     */
    private static int panelIndex;
    /**
     * Set to 3 or 1 by a scroll; render uses it to decide which neighbour panel is drawn first.
     */
    private static int scrollDirection;
    /**
     * Progress of the panel animation, from 0 up to animDuration. drawPanel interpolates positions
     * and scales by animTime / animDuration.
     */
    private int animTime;
    /**
     * Length of the current panel animation. drawPanel divides by it.
     */
    private int animDuration;
    // Each panel: id, start x, end x, start scale, end scale
    private static int[][] panels;
    /**
     * Flags with ids below 50 are kept here as bits, addressed by id through commands 13 and 18.
     * The panel picker treats a clear bit n as panel n being locked.
     */
    private static int flagsLow = 0;
    /**
     * Flags with ids 50 to 99, stored at bit id - 50.
     */
    private static int flagsMid = 0;
    /**
     * Flags with ids 100 and up, stored at bit id - 100. Condition 20 tests for exactly the low
     * nine bits being set, and command 29 counts the low 15.
     */
    private static int flagsHigh = 0;
    /**
     * Offscreen image for the current world step. startPhase and enterWorldStep release it before
     * allocating a new one.
     */
    private static ImageBuffer buffer;
    /**
     * How many sprite layers drawWorld draws, capped by the number of layers that exist.
     */
    private static int layerCount = 4;
    /**
     * Script-controlled bit mask. Command 9 sets and clears it, condition 9 tests it and drawWorld
     * reads bits 0x100 and 0x400. It is saved and restored with the game.
     */
    public static int scriptFlags = 0;
    /**
     * Eight names filled by pickPhoneNames. Once this is non-null the list is not rebuilt.
     */
    public static String[] phoneNames;
    /**
     * Numbers that match phoneNames slot for slot.
     */
    public static String[] phoneNumbers;
    /**
     * Image index passed to drawSearchMarker. start sets 8, and command 27 with actor id -4
     * changes it.
     */
    private static int markerImage;
    /**
     * When set, update runs each frame as if delta were 1.
     */
    public static boolean fastForward;
    /**
     * Choice waiting to be consumed by condition 15, or -1 for none. isIdle is false while a
     * choice is pending.
     */
    private static int pendingChoice;
    /**
     * Number of commands in queueItems. At 0 the queue is empty and runQueue does nothing.
     */
    private static int queueCount;
    /**
     * Index of the queued command that runQueue runs next.
     */
    private static int queueIter;
    /**
     * Queued commands, each an opcode over 100 followed by its arguments. Command 19 appends at
     * queueCount into the 26 slots that start allocates.
     */
    private static short[][] queueItems;
    private String[][] panelText;
    /**
     * True while the dialog opened by queued command 128 is on screen. update closes it when
     * GameState.updateMessage returns true, and command 129 waits for that.
     */
    private static boolean dialogOpen;
    /**
     * Fill colours for the map rectangles, indexed by a rectangle's colour field.
     */
    private int[] rectColors;
    /**
     * Map rectangles from the map resource, each holding a colour index, x, screen-adjusted y,
     * width and height, in pixels.
     */
    private int[][] mapRects;
    /**
     * Second actor framed by camera mode 4.
     */
    private static int secondFocusTarget;
    /**
     * What camera modes 2 and 4 follow. -4 means the selected entity's walk stop, other negative
     * values are actor ids and non-negative values are entity types.
     */
    private static int focusTarget;
    // Packed positions: x in the high 16 bits, y in the low 16 bits
    public static int[] waypoints;
    /**
     * Map height in pixels, rows times tile height. Every y read from the map is shifted by
     * screenHeight - mapHeight so the map's bottom lines up with the screen's bottom.
     */
    static int mapHeight;

    /**
     * Distance between two waypoints: unpacks each into x and y, then hands off to
     * MathUtil.distance.
     */
    public static int distance(int a, int b) {
        return MathUtil.distance(waypoints[a] >> 16, waypoints[a] & 0xffff, waypoints[b] >> 16, waypoints[b] & 0xffff);
    }

    /**
     * Resets the static state left from an earlier visit, since static fields outlive the screen
     * object. It then enters phase 0 so that the next update loads the map.
     */
    @Override
    public final void start() {
        flagsLow = 0;
        flagsMid = 0;
        flagsHigh = 0;
        layerCount = 4;
        scriptFlags = 0;
        // 8 is the marker image until command 27 changes it.
        markerImage = 8;
        // Room for 26 queued commands and, below, 90 packed waypoints. Waypoint indices from the
        // map and queued commands must stay within these sizes.
        queueItems = new short[26][];
        pendingChoice = -1;
        queueCount = 0;
        queueIter = 0;
        nextState = 3;
        phaseStep = 0;
        buffer = null;
        cameraX = 0;
        cameraY = 0;
        rectColors = new int[]{13034977, 14673635, 7688277, 6768977, 11791338, 7717839, 9806039, 11385314, 8621766};
        waypoints = new int[90];
        // Phase 0 only hides the cursor here; the loading itself happens in the next update.
        startPhase(0, 0);
        // The menu sprite is loaded only when it is missing, and release does not clear it.
        if (GameState.menuSprite == null) {
            GameState.menuSprite = GfxUtil.loadSpriteVariant("IGMN", 0);
        }
    }

    /**
     * Calls the release routines of Sprite, Entity, WorldActor and ScriptPlayer, then drops the
     * buffers and tables this screen allocated. start rebuilds them.
     */
    @Override
    public final void release() {
        Sprite.release();
        Sprite.disposeImages();
        Entity.release();
        WorldActor.release();
        ScriptPlayer.reset();
        buffer = null;
        waypoints = null;
        rectColors = null;
        panelText = null;
        GameState.menuItems = null;
    }

    @Override
    public final void pause() {
    }

    /**
     * After a resume, only the pause menu asks for a full redraw.
     */
    @Override
    public final void resume() {
        if (phase == 2) {
            GameState.needsRedraw = true;
        }
    }

    /**
     * Switches phase. It first releases the offscreen buffer and collects garbage so the next
     * buffer can be allocated. Phase 1 hands the step to enterWorldStep, which stores phaseStep
     * itself. Phase 2 builds the menu for the step and stores the step directly.
     */
    private static void startPhase(int newPhase, int step) {
        if (buffer != null) {
            buffer.release();
            buffer = null;
            System.gc();
        }
        switch (newPhase) {
            case 0:
                Cursor.setCursor(-1, -1);
                break;
            case 1:
                enterWorldStep(step);
                break;
            case 2:
                if (step == 0) {
                    GameState.needsRedraw = true;
                    GameState.menuSelection = 0;
                    // The sound and vibration entries hold the id for the current setting. update
                    // swaps each id with its partner when the entry is selected.
                    GameState.menuItems = new int[]{6, GameState.soundEnabled ? 68 : 67, GameState.vibrationEnabled ? 84 : 83, 21, 13};
                    Cursor.setCursor(-1, -1);
                } else if (step == 5) {
                    GameState.needsRedraw = true;
                    GameState.menuItems = null;
                    // Passes centerY less half of visibleHeight, together with visibleHeight, so
                    // the message span is centred on centerY.
                    int visibleHeight = ByteUtil.centerY;
                    GameState.startMessage(StringTable.getString(24), ByteUtil.centerY - (visibleHeight >> 1), visibleHeight);
                } else if (step == 6) {
                    GameState.needsRedraw = true;
                    GameState.menuSelection = 0;
                    // Confirmation menu: 85 sets nextState to 2, and 47 returns to the main menu.
                    GameState.menuItems = new int[]{85, 47};
                }
                phaseStep = step;
                break;
            default:
                break;
        }
        phase = newPhase;
    }

    /**
     * Sets up one world step. It frees the old buffer, allocates what the step draws into, places
     * the camera and cursor, then stores the step and resets the panel picker. Commands 14 and 111
     * call it directly, so a script can change steps without going through startPhase.
     */
    private static void enterWorldStep(int step) {
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
        System.gc();
        switch (step) {
            case 0:
                cameraY = 0;
                selectedPanel = -1;
                // Full-width scrolling view: the camera may travel the world width less one
                // screen.
                maxCameraX = worldWidthPx - (ByteUtil.screenWidth << 10);
                Cursor.setCursor(-1, 7);
                break;
            case 1:
                // 80 by 100 buffer that holds one panel at a time before it is scaled onto the
                // screen.
                buffer = new ImageBuffer(80, 100, 3, true);
                Cursor.setCursor(-1, 4);
                break;
            case 2: {
                // Buffer for the zoomed view. drawWorld renders into it with shift 1, and render
                // doubles the result onto the screen.
                buffer = new ImageBuffer(ByteUtil.centerX, ByteUtil.centerY, 1, false);
                int frame = Entity.entities[Entity.selected].animation;
                SpriteSheet sheet = Sprite.images[Entity.entities[Entity.selected].imageIndex];
                // Starts cameraX at the selected entity's position plus the offset of the first
                // part of its current frame. The sum is in pixels and is then shifted into 1/1024
                // units; cameraY takes the matching y in pixels.
                cameraX = Entity.entities[Entity.selected].posX + sheet.partX[frame][0][0] << 10;
                cameraY = Entity.entities[Entity.selected].posY + sheet.partY[frame][0][0];
                // Only half a screen of world is drawn in this step, so the limit uses centerX.
                maxCameraX = worldWidthPx - (ByteUtil.centerX << 10);
                cameraChase = 0;
                Cursor.setCursor(-1, -1);
                break;
            }
            case 3:
                // Step 3 makes update return 2.
                nextState = 2;
                Cursor.setCursor(-1, -1);
                break;
            case 4:
                // Step 4 is the waiting screen. The menu is cleared, and render shows string 58
                // until a script changes the step.
                GameState.needsRedraw = true;
                GameState.menuItems = null;
                Cursor.setCursor(-1, -1);
                break;
            default:
                break;
        }
        phaseStep = step;
        selectState = 0;
        System.gc();
    }

    // Camera x centred between two points; when they are more than half a screen apart, centred a quarter screen from startX toward targetX
    private static int framingX(int targetX, int startX) {
        // Example in pixels, before the <<10 scaling, with centerX 88 and quarterWidth 44. targetX
        // 300 and startX 100 are 200 apart, more than 88, so the result is 100 - 88 + 44 = 56.
        // targetX 150 and startX 100 give (250 >> 1) - 88 = 37, which places the midpoint 125 at
        // screen x 88.
        int result;
        int distance = Math.abs(targetX - startX);
        if (distance > ByteUtil.centerX << 10) {
            int left = startX - (ByteUtil.centerX << 10);
            if (targetX > startX) {
                result = left + (ByteUtil.quarterWidth << 10);
            } else {
                result = left - (ByteUtil.quarterWidth << 10);
            }
        } else {
            result = (targetX + startX >> 1) - (ByteUtil.centerX << 10);
        }
        return result;
    }

    /**
     * Advances one frame and returns the state to move to. nextState stays 3 until something
     * changes it.
     */
    @Override
    public final int update(int delta) {
        // fastForward replaces the elapsed time with 1 for the camera, sprites and script.
        if (fastForward) {
            delta = 1;
        }
        switch (phase) {
            // Phase 0 loads the whole map in one frame and then always goes to phase 1, step 4.
            case 0:
                Entity.init();
                Sprite.init();
                try {
                    // Resource layout: 4 skipped bytes, column count, row count, tile width and
                    // tile height, then the rectangles, the waypoints and three object layers, in
                    // that order. An IOException abandons the rest of the read, and loading
                    // carries on with whatever was read.
                    InputStream is = GameCanvas.getResourceStream("/MAPZ");
                    DataInputStream dis = new DataInputStream(is);
                    dis.skipBytes(4);
                    int columns = dis.readUnsignedByte();
                    mapHeight = dis.readUnsignedByte();
                    int tileWidth = dis.readUnsignedByte();
                    mapHeight *= dis.readUnsignedByte();
                    // worldWidthPx is assigned inside this expression before the screen width is
                    // subtracted. Example: 40 columns of 16-pixel tiles give 640 pixels, which is
                    // 655360 in 1/1024 units. With a 176-pixel screen, maxCameraX = 655360 -
                    // 180224 = 475136.
                    maxCameraX = (worldWidthPx = columns * tileWidth << 10) - (ByteUtil.screenWidth << 10);
                    int rectCount = dis.readUnsignedByte();
                    mapRects = new int[rectCount][5];
                    for (int k = 0; k < rectCount; k++) {
                        // Colour indices are stored from 1, so subtracting 1 gives the rectColors
                        // index.
                        mapRects[k][0] = dis.readUnsignedByte() - 1;
                        mapRects[k][1] = dis.readUnsignedShort();
                        // Example: with mapHeight 320 and screenHeight 208, a stored y of 300
                        // becomes 300 - 320 + 208 = 188.
                        mapRects[k][2] = dis.readUnsignedShort() - mapHeight + ByteUtil.screenHeight;
                        mapRects[k][3] = dis.readUnsignedShort();
                        mapRects[k][4] = dis.readUnsignedShort();
                    }
                    // The waypoints and then the layers 1, 2 and 3 must be read in the resource's
                    // order.
                    readPositions(dis);
                    loadObjects(dis, 1);
                    loadObjects(dis, 2);
                    loadObjects(dis, 3);
                    dis.close();
                } catch (IOException e) {
                }
                // The three actors are created with ids -1, -2 and -3. Negative ids in command
                // arguments are looked up through WorldActor.getActor.
                WorldActor.cheese = Sprite.createActor(-1, 2);
                WorldActor.bloo = Sprite.createActor(-2, 2);
                WorldActor.coco = Sprite.createActor(-3, 2);
                Entity.sortByX();
                // worldEntry picks the script to load. Entries 1 and 3 also restore the saved
                // flags and meters. Entries 2 and 3 set script variable 3; for entry 3 it comes
                // from minigameMode, where 0 gives 13, 3 gives 8 and any other mode gives 12.
                if (GameState.worldEntry == 0) {
                    ScriptPlayer.load(3);
                } else if (GameState.worldEntry == 1) {
                    ScriptPlayer.load(5);
                    loadSave();
                } else if (GameState.worldEntry == 3) {
                    ScriptPlayer.load(1);
                    loadSave();
                    if (GameState.minigameMode == 0) {
                        ScriptPlayer.variables[3] = 13;
                    } else if (GameState.minigameMode == 3) {
                        ScriptPlayer.variables[3] = 8;
                    } else {
                        ScriptPlayer.variables[3] = 12;
                    }
                } else if (GameState.worldEntry == 2) {
                    ScriptPlayer.load(4);
                    ScriptPlayer.variables[3] = 10;
                }
                startPhase(1, 4);
                break;
            case 1:
                // The dialog is updated before the queue runs, so command 129 can see it close in
                // the same frame.
                if (dialogOpen && GameState.updateMessage()) {
                    dialogOpen = false;
                }
                // Step 4 only runs the queue and the script: no input, camera or sprite updates.
                if (phaseStep == 4) {
                    runQueue();
                    ScriptPlayer.advance(delta);
                    break;
                }
                if (phaseStep == 0) {
                    // Only step 0 opens the pause menu. startPhase(2, 0) also stores 0 in
                    // phaseStep, and that is the step the menu later resumes with.
                    if (GameCanvas.consumeKey(128)) {
                        startPhase(2, 0);
                        break;
                    }
                } else if (phaseStep == 1) {
                    doPanelInput();
                }
                // The target is refreshed every frame, so moving actors keep being followed.
                updateCameraTarget();
                if (cameraChase != 0) {
                    // Each frame the camera moves delta times 1/256 of the remaining gap, clamped
                    // to 32768, which is 32 pixels. Example: a 100-pixel gap is 102400, and >> 8
                    // gives 400. With delta 50 the step is 20000, about 19.5 pixels; with delta
                    // 100 it would be 40000 and is clamped to 32768.
                    int step = delta * (cameraTargetX - cameraX >> 8);
                    if (step > 32768 && step > 0) {
                        step = 32768;
                    }
                    if (step < -32768 && step < 0) {
                        step = -32768;
                    }
                    cameraX += step;
                }
                // The clamp runs even when the camera is not chasing, so a jump made by command 21
                // also stays inside the world.
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraX > maxCameraX) {
                    cameraX = maxCameraX;
                }
                // Sprites update first, then the queue runs, and the script advances last.
                Sprite.updateAll(delta);
                runQueue();
                ScriptPlayer.advance(delta);
                break;
            case 2:
                // Step 5 shows only the message. When updateMessage returns true, the main menu
                // comes back.
                if (phaseStep == 5) {
                    if (GameState.updateMessage()) {
                        startPhase(2, 0);
                    }
                    break;
                }
                // The selection moves up and down but stays within the menu's entries.
                if (GameCanvas.consumeKey(1) && GameState.menuSelection > 0) {
                    GameState.menuSelection--;
                }
                if (GameCanvas.consumeKey(4)
                        && GameState.menuSelection < GameState.menuItems.length
                        - 1) {
                    GameState.menuSelection++;
                }
                // Back from the confirmation returns to the main menu. From the main menu it
                // resumes the world at phaseStep.
                if (GameCanvas.consumeKey(128)) {
                    if (phaseStep == 6) {
                        startPhase(2, 0);
                    } else {
                        startPhase(1, phaseStep);
                    }
                }
                if (GameCanvas.consumeKey(48)) {
                    // Menu entries are string ids, so the selected id decides the action. Toggles
                    // rewrite the entry to the id for the new setting.
                    switch (GameState.menuItems[GameState.menuSelection]) {
                        case 6:
                            startPhase(1, phaseStep);
                            break;
                        case 68:
                            GameState.menuItems[GameState.menuSelection] = 67;
                            GameState.soundEnabled = false;
                            break;
                        case 67:
                            GameState.menuItems[GameState.menuSelection] = 68;
                            GameState.soundEnabled = true;
                            break;
                        case 84:
                            GameState.menuItems[GameState.menuSelection] = 83;
                            GameState.vibrationEnabled = false;
                            break;
                        case 83:
                            GameState.menuItems[GameState.menuSelection] = 84;
                            GameState.vibrationEnabled = true;
                            // Switching vibration on gives a vibration of 500 as feedback.
                            GameCanvas.vibrate(500);
                            break;
                        case 21:
                            startPhase(2, 5);
                            break;
                        case 13:
                            startPhase(2, 6);
                            break;
                        case 85:
                            // Confirmed quit: update returns 2 from this frame on.
                            nextState = 2;
                            break;
                        case 47:
                            startPhase(2, 0);
                            break;
                        default:
                            break;
                    }
                    // Settings are persisted after every select press, whichever entry it was.
                    GameState.persist();
                }
                break;
            default:
                break;
        }
        return nextState;
    }

    /**
     * Recomputes cameraTargetX for the current camera mode; mode 0 and any other unlisted mode
     * leave it as it was. WorldActor posX is already in 1/1024 units, while entity and waypoint x
     * values are whole pixels and are shifted left by 10 first.
     */
    private static void updateCameraTarget() {
        if (cameraChase == 2) {
            int x;
            if (focusTarget == -4) {
                // -4 follows the waypoint the selected entity walks to, with x unpacked from the
                // high 16 bits.
                int waypoint = Entity.entities[Entity.selected].walkStop;
                x = waypoints[waypoint] >> 16 << 10;
            } else if (focusTarget < 0) {
                x = WorldActor.getActor(focusTarget).posX;
            } else {
                x = Entity.entities[Entity.indexOfType(focusTarget)].posX << 10;
            }
            // Subtracting half a screen puts the followed point in the middle of the view.
            cameraTargetX = x - (ByteUtil.centerX << 10);
            return;
        }
        if (cameraChase == 1) {
            int waypoint = Entity.entities[Entity.selected].walkStop;
            int x = waypoints[waypoint] >> 16 << 10;
            // Mode 1 uses framingX to keep both the cheese actor and that waypoint in view.
            cameraTargetX = framingX(WorldActor.cheese.posX, x);
            return;
        }
        if (cameraChase == 4) {
            cameraTargetX = framingX(WorldActor.getActor(focusTarget).posX, WorldActor.getActor(secondFocusTarget).posX);
        }
    }

    /**
     * Reads the block that command 29 writes: an 8-character name at byte 54, then 24 ints from
     * byte 62. The first six ints are the three flag words, scriptFlags and two meters;
     * ScriptPlayer restores its own state from index 6.
     */
    private static void loadSave() {
        int[] save = new int[24];
        GameState.loadGame();
        int offset = 54;
        offset += 8; // skip the 8-character name
        for (int k = 0; k < 24; k++) {
            save[k] = ByteUtil.readInt(SaveStore.data, offset);
            offset += 4;
        }
        flagsLow = save[0];
        flagsMid = save[1];
        flagsHigh = save[2];
        scriptFlags = save[3];
        WorldActor.meters[0][0] = save[4];
        WorldActor.meters[1][0] = save[5];
        // The third meter is not in the save and starts from 0.
        WorldActor.meters[2][0] = 0;
        ScriptPlayer.restoreState(save, 6);
    }

    /**
     * Runs the panel picker state machine once per frame: lay out, animate, then wait for a key. A
     * scroll changes each panel's start and end slot instead of moving panels in the array, so
     * panelIndex tracks which panel is at the front.
     */
    private void doPanelInput() {
        switch (selectState) {
            case 0:
                // The front panel grows to full size at the centre, the last panel goes 40 pixels
                // left at half size and panel 1 goes 40 pixels right at half size. With two
                // panels, panel 1 is also the last one, so it is placed only once, on the left.
                setPanel(0, ByteUtil.centerX, ByteUtil.centerX, 0, 1024);
                if (panels.length > 1) {
                    setPanel(panels.length - 1, ByteUtil.centerX, ByteUtil.centerX - 40, 0, 512);
                }
                if (panels.length > 2) {
                    setPanel(1, ByteUtil.centerX, ByteUtil.centerX + 40, 0, 512);
                }
                if (panels.length > 3) {
                    // The remaining panels sit at the centre with end scale 0.
                    for (int k = 2; k < panels.length - 1; k++) {
                        setPanel(k, ByteUtil.centerX, ByteUtil.centerX, 0, 0);
                    }
                }
                animDuration = 512;
                animTime = 0;
                selectState = 1;
                return;
            case 1:
                // The animation ends only once animTime passes animDuration. It is then clamped so
                // drawPanel draws the exact end positions.
                if (animTime > animDuration) {
                    animTime = animDuration;
                    selectState = 2;
                    return;
                }
                // Ease-out: each frame adds an eighth of what is left plus 3, so the motion slows
                // near the end but always passes the duration. Example with 512: 0, 67, 125, 176,
                // and so on.
                animTime += (animDuration - animTime >> 3) + 3;
                return;
            case 2:
                if (GameCanvas.consumeKey(128)) {
                    // -2 tells the script that the picker was cancelled.
                    selectedPanel = -2;
                    return;
                }
                if (GameCanvas.consumeKey(16)) {
                    // A panel whose flagsLow bit is clear is locked, and the choice becomes -1
                    // instead.
                    selectedPanel = panels[panelIndex][0];
                    if ((flagsLow >> selectedPanel & 1) == 0) {
                        selectedPanel = -1;
                        return;
                    }
                    break;
                }
                // Every panel takes its neighbour's end slot and starts from its own old end, so
                // each slides one slot while the front index moves one way round the ring,
                // wrapping at both ends.
                if (GameCanvas.isKeyDown(10) && panels.length > 1) {
                    if (GameCanvas.isKeyDown(8)) {
                        // The last panel's end slot is saved before the loop overwrites it, and
                        // then given to panel 0.
                        int endX = panels[panels.length - 1][2];
                        int endScale = panels[panels.length - 1][4];
                        for (int k = panels.length - 1; k > 0; k--) {
                            panels[k][1] = panels[k][2];
                            panels[k][3] = panels[k][4];
                            panels[k][2] = panels[k - 1][2];
                            panels[k][4] = panels[k - 1][4];
                        }
                        panels[0][1] = panels[0][2];
                        panels[0][3] = panels[0][4];
                        panels[0][2] = endX;
                        panels[0][4] = endScale;
                        panelIndex = panelIndex == panels.length - 1 ? 0 : panelIndex + 1;
                        scrollDirection = 3;
                    }
                    if (GameCanvas.isKeyDown(2)) {
                        // Mirror of the other direction: panel 0's end slot is saved and then
                        // given to the last panel.
                        int endX = panels[0][2];
                        int endScale = panels[0][4];
                        for (int k = 0; k < panels.length - 1; k++) {
                            panels[k][1] = panels[k][2];
                            panels[k][3] = panels[k][4];
                            panels[k][2] = panels[k + 1][2];
                            panels[k][4] = panels[k + 1][4];
                        }
                        panels[panels.length - 1][1] = panels[panels.length - 1][2];
                        panels[panels.length - 1][3] = panels[panels.length - 1][4];
                        panels[panels.length - 1][2] = endX;
                        panels[panels.length - 1][4] = endScale;
                        panelIndex = panelIndex == 0 ? panels.length - 1 : panelIndex - 1;
                        scrollDirection = 1;
                    }
                    // A scroll restarts the animation with a duration of 500 and then clears key
                    // 10.
                    animTime = 0;
                    animDuration = 500;
                    selectState = 1;
                    GameCanvas.clearKey(10);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores a panel's start and end centre x and its end scale. The start scale is always written
     * as 0, so every panel grows from nothing.
     */
    private static void setPanel(int index, int fromX, int toX, int fromScale, int toScale) {
        panels[index][1] = fromX;
        panels[index][2] = toX;
        panels[index][3] = 0;
        panels[index][4] = toScale;
    }

    /**
     * Draws the active phase and step, then the cursors. In world step 2 the world is drawn into
     * the buffer and doubled onto the screen. In step 1 the world is drawn directly and the panels
     * are scaled over it.
     */
    public final void render(Graphics g) {
        switch (phase) {
            case 1:
                // The waiting screen shows the menu frame and string 58 centred, and nothing of
                // the world.
                if (phaseStep == 4) {
                    GameState.drawMenu(g, ByteUtil.screenWidth - ByteUtil.quarterWidth, ByteUtil.eighthHeight);
                    BitmapFont.selectFont(1);
                    BitmapFont.drawString(StringTable.getString(58), ByteUtil.centerX, ByteUtil.centerY, 5);
                    break;
                }
                if (phaseStep == 0) {
                    drawWorld(g, 0);
                } else if (phaseStep == 2) {
                    // drawWorld gets shift 1, so it clips to half the screen size. SpriteSheet's
                    // target is switched to the buffer for that draw and back to g afterwards.
                    Graphics bufferGraphics = buffer.image.getGraphics();
                    SpriteSheet.setGraphics(bufferGraphics);
                    drawWorld(bufferGraphics, 1);
                    SpriteSheet.setGraphics(g);
                    // The screen clip is narrowed to bufWidth by bufHeight, and that region is
                    // mapped into buffer coordinates: halved in scale mode 1, doubled otherwise.
                    g.clipRect(0, 0, buffer.bufWidth, buffer.bufHeight);
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    int srcX;
                    int srcY;
                    int srcWidth;
                    int srcHeight;
                    if (buffer.scaleMode == 1) {
                        srcX = clipX >> 1;
                        srcY = clipY >> 1;
                        srcWidth = clipWidth >> 1;
                        srcHeight = clipHeight >> 1;
                    } else {
                        srcX = clipX << 1;
                        srcY = clipY << 1;
                        srcWidth = clipWidth << 1;
                        srcHeight = clipHeight << 1;
                    }
                    if (clipWidth > 0 && clipHeight > 0) {
                        // The source rectangle is read with its own width as scan length, so index
                        // y * srcWidth + x is pixel (x, y).
                        buffer.image.getRGB(buffer.sourcePixels, 0, srcWidth, srcX, srcY, srcWidth, srcHeight);
                        int scanLength;
                        if (buffer.scaleMode == 1) {
                            // Upscale by two: edges are copied, inner pixels are interpolated
                            int lastCol = srcWidth - 1;
                            int stride = srcWidth << 1;
                            int strideNext = stride + 1;
                            int backStep = stride - 2;
                            int skipStep = stride + 2;
                            int rowSkip = stride + 4;
                            int topSrc = srcWidth - 1;
                            int colStep = srcWidth - 1;
                            int topDst = stride - 2;
                            int bottomSrc = srcWidth * srcHeight - 1;
                            int bottomDst = stride * (srcHeight - 1 << 1) - 2;
                            while (topSrc >= 0) {
                                int topColor = buffer.sourcePixels[topSrc];
                                buffer.pixels[topDst] = topColor;
                                buffer.pixels[topDst + 1] = topColor;
                                buffer.pixels[topDst + stride] = topColor;
                                buffer.pixels[topDst + strideNext] = topColor;
                                int bottomColor = buffer.sourcePixels[bottomSrc];
                                buffer.pixels[bottomDst] = bottomColor;
                                buffer.pixels[bottomDst + 1] = bottomColor;
                                buffer.pixels[bottomDst + stride] = bottomColor;
                                buffer.pixels[bottomDst + strideNext] = bottomColor;
                                topDst -= 2;
                                bottomDst -= 2;
                                topSrc--;
                                bottomSrc--;
                            }
                            // Next come the left and right columns, bottom up, one row per pass.
                            // Subtracting colStep moves edgeSrc from a row's right edge to its
                            // left edge, and the decrement moves it to the right edge of the row
                            // above.
                            int edgeSrc = srcWidth * srcHeight - 1;
                            int leftDst;
                            for (int rightDst = stride * (srcHeight - 1 << 1) - 2; rightDst > 0; rightDst = leftDst - skipStep) {
                                int rightColor = buffer.sourcePixels[edgeSrc];
                                buffer.pixels[rightDst] = rightColor;
                                buffer.pixels[rightDst + 1] = rightColor;
                                buffer.pixels[rightDst + stride] = rightColor;
                                buffer.pixels[rightDst + strideNext] = rightColor;
                                edgeSrc -= colStep;
                                leftDst = rightDst - backStep;
                                int leftColor = buffer.sourcePixels[edgeSrc];
                                buffer.pixels[leftDst] = leftColor;
                                buffer.pixels[leftDst + 1] = leftColor;
                                buffer.pixels[leftDst + stride] = leftColor;
                                buffer.pixels[leftDst + strideNext] = leftColor;
                                edgeSrc--;
                            }
                            // Inner pixels run from the second-last column of the second-last row
                            // back to column 1 of row 1. Each block keeps the pixel, puts the
                            // average with its right neighbour beside it and the average with the
                            // pixel below under it. Its fourth corner is the mean of those two
                            // averages and the two neighbours.
                            int innerSrc = srcWidth * (srcHeight - 1) - 2;
                            int innerDst = stride * ((srcHeight << 1) - 3) - 4;
                            int remaining = lastCol;
                            while (innerSrc > srcWidth + 1) {
                                int color = buffer.sourcePixels[innerSrc];
                                int rightColor = buffer.sourcePixels[innerSrc + 1];
                                int belowColor = buffer.sourcePixels[innerSrc + srcWidth];
                                int red = color >> 16;
                                int green = color >> 8 & 0xff;
                                int blue = color & 0xff;
                                int rightRed = rightColor >> 16;
                                int rightGreen = rightColor >> 8 & 0xff;
                                int rightBlue = rightColor & 0xff;
                                int belowRed = belowColor >> 16;
                                int belowGreen = belowColor >> 8 & 0xff;
                                int belowBlue = belowColor & 0xff;
                                buffer.pixels[innerDst] = color;
                                int rightMix = red + rightRed >> 1 << 16 | green + rightGreen >> 1 << 8 | blue + rightBlue >> 1;
                                buffer.pixels[innerDst + 1] = rightMix;
                                int belowMix = red + belowRed >> 1 << 16 | green + belowGreen >> 1 << 8 | blue + belowBlue >> 1;
                                buffer.pixels[innerDst + stride] = belowMix;
                                buffer.pixels[innerDst + strideNext] = rightRed + (belowMix >> 16) + (rightMix >> 16) + belowRed >> 2 << 16
                                        | rightGreen + (belowMix >> 8 & 0xff) + (rightMix >> 8 & 0xff) + belowGreen >> 2 << 8
                                        | rightBlue + (belowMix & 0xff) + (rightMix & 0xff) + belowBlue >> 2;
                                innerSrc--;
                                innerDst -= 2;
                                // remaining counts the inner columns of a row. When it reaches 1
                                // the row is done, and both indices jump past the edge pixels to
                                // the previous row.
                                if (--remaining == 1) {
                                    remaining = lastCol;
                                    innerSrc -= 2;
                                    innerDst -= rowSkip;
                                }
                            }
                            int cornerColor = buffer.pixels[0];
                            int cornerDst = (stride << 1) + 2;
                            buffer.pixels[cornerDst] = cornerColor;
                            buffer.pixels[cornerDst + 1] = cornerColor;
                            buffer.pixels[cornerDst + stride] = cornerColor;
                            buffer.pixels[cornerDst + strideNext] = cornerColor;
                            scanLength = stride;
                        } else {
                            // Downscale by two, turning opaque black into transparent
                            int column = srcWidth;
                            // Walks backwards, taking every second pixel of every second row;
                            // column counts down by two, and at zero the source skips a whole row.
                            // Example with srcWidth 8: four destination pixels come from source
                            // columns 7, 5, 3 and 1, then the row above is skipped.
                            int srcIndex = column * srcHeight - 1;
                            int dstIndex = (srcWidth >> 1) * (srcHeight >> 1) - 1;
                            while (dstIndex >= 0) {
                                int color = buffer.sourcePixels[srcIndex];
                                buffer.pixels[dstIndex] = color == -16777216 ? 0 : color;
                                dstIndex--;
                                srcIndex -= 2;
                                column -= 2;
                                if (column == 0) {
                                    column = srcWidth;
                                    srcIndex -= srcWidth;
                                }
                            }
                            scanLength = srcWidth >> 1;
                        }
                        g.drawRGB(buffer.pixels, 0, scanLength, clipX, clipY, clipWidth, clipHeight, false);
                    }
                } else if (phaseStep == 1) {
                    // Panel picker: the world is drawn normally. Once layout has begun, the two
                    // neighbours and then the front panel are scaled over it.
                    drawWorld(g, 0);
                    if (selectState > 0) {
                        Graphics bufferGraphics = buffer.image.getGraphics();
                        SpriteSheet.setGraphics(bufferGraphics);
                        // The order of the two neighbours follows scrollDirection. The front panel
                        // is drawn last so it overlaps both.
                        if (scrollDirection == 1) {
                            int cur = panelIndex == 0 ? panels.length - 1 : panelIndex - 1;
                            drawPanel(g, bufferGraphics, panels[cur]);
                            cur = panelIndex == panels.length - 1 ? 0 : panelIndex + 1;
                            drawPanel(g, bufferGraphics, panels[cur]);
                        } else {
                            int cur = panelIndex == panels.length - 1 ? 0 : panelIndex + 1;
                            drawPanel(g, bufferGraphics, panels[cur]);
                            cur = panelIndex == 0 ? panels.length - 1 : panelIndex - 1;
                            drawPanel(g, bufferGraphics, panels[cur]);
                        }
                        drawPanel(g, bufferGraphics, panels[panelIndex]);
                    }
                }
                // A dialog opened by command 128 is drawn over whichever world step is showing.
                if (dialogOpen) {
                    GameState.needsRedraw = false;
                    GameState.drawMenu(g, ByteUtil.screenWidth - ByteUtil.quarterWidth, GameState.messageHeight);
                    GameState.drawMessage(g, 5);
                }
                break;
            case 2:
                if (phaseStep == 0) {
                    // The menu box is as tall as its entries at font 1's line height.
                    int dy = GameState.menuItems.length * BitmapFont.lineHeights[1];
                    GameState.drawMenu(g, ByteUtil.centerX, dy);
                    Cursor.drawCursors(g, 5, 4);
                    break;
                }
                if (phaseStep == 6) {
                    // The confirmation box is four lines tall, with string 1 two lines above the
                    // centre.
                    int dy = 4 * BitmapFont.lineHeights[1];
                    GameState.drawMenu(g, ByteUtil.centerX, dy);
                    BitmapFont.drawStringById(1, ByteUtil.centerX, ByteUtil.centerY - (BitmapFont.lineHeights[1] << 1), 1);
                    Cursor.drawCursors(g, 5, 4);
                    break;
                }
                // Step 5: the message box.
                GameState.drawMenu(g, ByteUtil.screenWidth - ByteUtil.quarterWidth, GameState.messageHeight);
                GameState.drawMessage(g, 4);
                break;
            default:
                break;
        }
        // Cursors are drawn last, over every phase.
        Cursor.drawCursors(g, Cursor.cursorState[0], Cursor.cursorState[1]);
    }

    /**
     * Draws one panel. It renders the panel art into the 80 by 100 buffer over opaque black, then
     * scales the buffer onto the screen at the panel's current position and size, turning the
     * black transparent so only the art shows. Negative ids are skipped.
     */
    private void drawPanel(Graphics g, Graphics bufferGraphics, int[] panel) {
        if (panel[0] < 0) {
            return;
        }
        bufferGraphics.setColor(-16777216);
        bufferGraphics.setClip(0, 0, 80, 100);
        bufferGraphics.fillRect(0, 0, 80, 100);
        int panelId = panel[0];
        // Linear interpolation by animTime / animDuration. Example: a panel going from scale 0 to
        // 512 is at 256 when animTime is 256 of 512, so it is 20 by 25 pixels.
        int scale = panel[3] + (panel[4] - panel[3]) * animTime / animDuration;
        int centerX = panel[1] + (panel[2] - panel[1]) * animTime / animDuration;
        int width = scale * 80 >> 10;
        int height = scale * 100 >> 10;
        int left = centerX - (width >> 1);
        // Frame panelId + 1 of image 9 is the panel art. Frame 16 is laid over it when the panel's
        // flagsLow bit is clear.
        Sprite.images[9].drawFrame(40, 50, panelId + 1, 0);
        if ((flagsLow >> panelId & 1) == 0) {
            Sprite.images[9].drawFrame(40, 62, 16, 0);
        }
        // The panel rectangle is centred vertically on centerY and horizontally on its
        // interpolated centre x.
        g.setClip(left, ByteUtil.centerY - (height >> 1), width, height);
        int top = ByteUtil.centerY - (height >> 1);
        // Only a scale-mode 3 buffer is drawn, such as the one world step 1 allocates. scale is
        // capped at 1024, so a panel is never shown larger than the buffer.
        if (buffer.scaleMode == 3) {
            if (scale > 1024) {
                scale = 1024;
            }
            if (scale > 0) {
                g.clipRect(left, top, buffer.width, buffer.height);
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // The clip is cut to the scaled buffer size and then mapped back into source
                // pixels by dividing by scale. Example at scale 512: a 40-pixel clip width reads
                // 80 source pixels.
                if (clipWidth > buffer.bufWidth * scale >> 10) {
                    clipWidth = buffer.bufWidth * scale >> 10;
                }
                if (clipHeight > buffer.bufHeight * scale >> 10) {
                    clipHeight = buffer.bufHeight * scale >> 10;
                }
                int srcX = (clipX - left << 10) / scale;
                int srcY = (clipY - top << 10) / scale;
                int srcWidth = (clipWidth << 10) / scale;
                int srcHeight = (clipHeight << 10) / scale;
                // Nothing is drawn when the clip is empty.
                if (clipWidth <= 0 || clipHeight <= 0) {
                    return;
                }
                if (srcWidth > buffer.bufWidth) {
                    srcWidth = buffer.bufWidth;
                }
                if (srcHeight > buffer.bufHeight) {
                    srcHeight = buffer.bufHeight;
                }
                buffer.image.getRGB(buffer.sourcePixels, 0, srcWidth, srcX, srcY, srcWidth, srcHeight);
                // Nearest-neighbour scaling, turning opaque black into transparent
                int dstWidth = srcWidth * scale >> 10;
                int dstHeight = srcHeight * scale >> 10;
                // Fills the destination backwards from its last pixel. Each destination column and
                // row maps to source by multiplying by 1024 / scale, and rowStart carries a -1
                // because column runs from dstWidth down to 1. Example at scale 512: destination
                // column 40 reads source column 79.
                int dst = dstWidth * dstHeight - 1;
                int column = dstWidth;
                int row = dstHeight - 1;
                int rowStart = (row << 10) / scale * srcWidth - 1;
                while (dst > 0) {
                    int color = buffer.sourcePixels[(column << 10) / scale + rowStart];
                    // Opaque black, the fill colour, becomes fully transparent.
                    buffer.pixels[dst] = color == -16777216 ? 0 : color;
                    dst--;
                    if (--column == 0) {
                        column = dstWidth;
                        row--;
                        rowStart = (row << 10) / scale * srcWidth - 1;
                    }
                }
                // buffer.alpha is passed as drawRGB's processAlpha argument.
                g.drawRGB(buffer.pixels, 0, dstWidth, clipX, clipY, clipWidth - 1, clipHeight - 1, buffer.alpha);
            }
        }
    }

    /**
     * Draws the map rectangles, the visible sprite layers, any markers and the three actors'
     * messages, all offset by the camera. shift 0 clips to the whole screen, and shift 1 clips to
     * half of it for the zoomed buffer.
     */
    private void drawWorld(Graphics g, int shift) {
        int scrollX = cameraX >> 10;
        g.setClip(0, 0, ByteUtil.screenWidth >> shift, ByteUtil.screenHeight >> shift);
        for (int k = 0; k < mapRects.length; k++) {
            int[] rect = mapRects[k];
            g.setColor(rectColors[rect[0]]);
            g.fillRect(rect[1] - scrollX, rect[2] - cameraY, rect[3], rect[4]);
        }
        // layerCount, set by commands 15 and 117, limits how many layers are drawn. Each layer
        // draws only those of its first layerCounts entries that are on screen.
        int visibleLayers = Sprite.layers.length > layerCount ? layerCount : Sprite.layers.length;
        for (int layer = 0; layer < visibleLayers; layer++) {
            for (int k = 0; k < Sprite.layerCounts[layer] && k < Sprite.layers[layer].length; k++) {
                if (Sprite.layers[layer][k].isOnScreen(scrollX)) {
                    Sprite.layers[layer][k].draw(scrollX, cameraY);
                }
            }
        }
        // Bit 0x100 of scriptFlags shows the search marker.
        if ((scriptFlags & 0x100) != 0) {
            WorldActor.drawSearchMarker(markerImage, scrollX, cameraY);
        }
        // Bit 0x400 shows direction arrows, once image 10 is loaded. They blink, appearing for the
        // first 256 of every 512 uptime units.
        if ((scriptFlags & 0x400) != 0 && Sprite.images[10] != null && (GameCanvas.uptime & 0x1ff) < 256) {
            // Entity types 46 and 49 split the entity indices into three ranges. An arrow points
            // left when the searched entity lies in an earlier range than the selected one, and
            // right when it lies in a later one.
            int firstIndex = Entity.indexOfType(46);
            int secondIndex = Entity.indexOfType(49);
            if (Entity.selected > firstIndex && (Entity.selected < secondIndex && Entity.searched < firstIndex
                    || Entity.selected > secondIndex && Entity.searched < secondIndex)) {
                Sprite.images[10].drawFrame(ByteUtil.eighthWidth, ByteUtil.centerY, 5, 0);
            }
            if (Entity.selected < secondIndex && (Entity.selected > firstIndex && Entity.searched > secondIndex
                    || Entity.selected < firstIndex && Entity.searched > firstIndex)) {
                Sprite.images[10].drawFrame(ByteUtil.screenWidth - ByteUtil.eighthWidth, ByteUtil.centerY, 4, 0);
            }
        }
        // Actor messages are drawn last, over the world.
        if (WorldActor.cheese != null) {
            WorldActor.cheese.drawMessage();
        }
        if (WorldActor.bloo != null) {
            WorldActor.bloo.drawMessage();
        }
        if (WorldActor.coco != null) {
            WorldActor.coco.drawMessage();
        }
    }

    /**
     * Reads one layer's objects: a count, then per object a type, x, y, a parameter count and that
     * many parameter bytes. Objects with parameters become Entity instances, added both to
     * Entity.entities and to the layer. Objects without them become plain sprites whose image is
     * type / 15 and animation type % 15, so type 47 gives image 3, animation 2.
     */
    private static void loadObjects(DataInputStream dis, int layer) throws IOException {
        int objectCount = dis.readUnsignedByte();
        for (int i = 0; i < objectCount; i++) {
            int type = dis.readUnsignedByte();
            int x = dis.readUnsignedShort();
            // y gets the same bottom alignment as the rectangles, so mapHeight must already have
            // been read.
            int y = dis.readUnsignedShort() - mapHeight + ByteUtil.screenHeight;
            int paramCount = dis.readUnsignedByte();
            if (paramCount > 0) {
                int[] params = new int[paramCount];
                for (int j = 0; j < paramCount; j++) {
                    params[j] = dis.readUnsignedByte();
                }
                Entity entity = new Entity(type, x, y, params);
                entity.visible = true;
                Sprite.addToLayer(entity, layer);
                Entity.entities[Entity.entityCount] = entity;
                Entity.entityCount++;
            } else {
                Sprite sprite = new Sprite();
                sprite.imageIndex = type / 15;
                sprite.animation = type % 15;
                sprite.frameTime = 0;
                sprite.visible = true;
                sprite.posX = x;
                sprite.posY = y;
                Sprite.addToLayer(sprite, layer);
            }
        }
    }

    /**
     * Reads the waypoint table: a count, then per waypoint its index, x, y and a count of extra
     * bytes that are skipped. Each waypoint is packed as x << 16 | y at its index, which must be
     * below the 90 slots start allocates. Example: x 300 and y 40 are stored as 19660840.
     */
    public static void readPositions(DataInputStream dis) throws IOException {
        int count = dis.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            int index = dis.readUnsignedByte();
            int x = dis.readUnsignedShort();
            int y = dis.readUnsignedShort() - mapHeight + ByteUtil.screenHeight;
            int extraCount = dis.readUnsignedByte();
            for (int j = 0; j < extraCount; j++) {
                dis.readUnsignedByte();
            }
            waypoints[index] = x << 16 | y;
        }
    }

    /**
     * Evaluates one script condition, where value[0] selects the test and the rest are its
     * arguments. Any other opcode gives false.
     */
    public static boolean checkCondition(short[] value) {
        boolean result = false;
        switch (value[0]) {
            case 8:
                // Meter thresholds are percentages of 8000000. Example: value[3] 25 compares
                // against 2000000 using comparison value[2].
                result = ScriptPlayer.compare(WorldActor.meters[value[1]][0], value[3] * 8000000 / 100, value[2]);
                break;
            case 9: {
                // True when whether any bit of mask value[1] is set in scriptFlags matches the
                // expected value, which is 1 when none is given.
                short expected = value.length > 2 ? value[2] : 1;
                result = ((scriptFlags & value[1]) != 0 ? 1 : 0) == expected;
                break;
            }
            case 10:
                if (value.length > 2) {
                    // With a third element, value[2] 1 asks for the selected entity's type to
                    // match, and any other value asks for it not to.
                    result = (Entity.entities[Entity.selected].typeId == value[1]) == (value[2] == 1);
                    break;
                }
                result = Entity.entities[Entity.selected].typeId == value[1];
                break;
            case 11:
                result = WorldActor.cheese.isFinished();
                break;
            case 12:
                result = phaseStep == value[1];
                break;
            case 13:
                result = selectedPanel == value[1];
                break;
            case 15:
                // A matching choice is consumed, so one choice satisfies only one check.
                result = value[1] == pendingChoice;
                if (result) {
                    pendingChoice = -1;
                }
                break;
            case 16:
                result = isIdle();
                break;
            case 17: {
                Sprite sprite = WorldActor.getActor(value[1]);
                if (sprite != null) {
                    result = ScriptPlayer.compare(sprite.visible ? 1 : 0, value[3], value[2]);
                }
                break;
            }
            case 18:
                if (value[1] < 50) {
                    // A flag id picks its word by range, as in command 13. value[2] 0 tests for a
                    // set flag and any other value for a clear one.
                    result = (flagsLow >> value[1] & 1) == (value[2] == 0 ? 1 : 0);
                    break;
                }
                if (value[1] < 100) {
                    result = (flagsMid >> value[1] - 50 & 1) == (value[2] == 0 ? 1 : 0);
                    break;
                }
                result = (flagsHigh >> value[1] - 100 & 1) == (value[2] == 0 ? 1 : 0);
                break;
            case 19:
                result = (Entity.searched == Entity.selected) == (value[1] == 1);
                break;
            case 20:
                // True when flagsHigh is exactly 511, meaning flags 100 to 108 are set and no
                // others, compared against value[1] being 1.
                result = (flagsHigh == 511) == (value[1] == 1);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * True when the command queue is empty and no choice is waiting.
     */
    public static boolean isIdle() {
        return queueCount == 0 && pendingChoice == -1;
    }

    /**
     * Carries out one script command, where value[0] is the opcode. Opcodes 6 to 29 act at once.
     * Opcodes over 100 run immediately through runQueuedCommand with the result ignored, unless
     * command 19 queues them to run across frames.
     */
    public static void runCommand(short[] value) {
        switch (value[0]) {
            case 6:
                // Commands 6 and 7 add to or subtract from script variable value[1].
                ScriptPlayer.variables[value[1]] += value[2];
                return;
            case 7:
                ScriptPlayer.variables[value[1]] -= value[2];
                return;
            case 8:
                return;
            case 9:
                if (value[2] == 0) {
                    // value[2] 0 clears the mask bits in value[1], and any other value sets them.
                    scriptFlags &= ~value[1];
                    return;
                }
                scriptFlags |= value[1];
                return;
            case 10:
                // Meter values are 8000 per unit of value[3].
                WorldActor.meters[value[1]][value[2]] = 8000 * value[3];
                return;
            case 11:
                // Rebuilds the panel list from the ids in value[1] onward. Positions and scales
                // are filled when the picker lays the panels out.
                panels = new int[value.length - 1][5];
                for (int i = 0; i < panels.length; i++) {
                    panels[i][0] = value[i + 1];
                }
                panelIndex = 0;
                return;
            case 12:
                if (value[2] == 1) {
                    Sprite.loadImage(value[1]);
                    return;
                }
                Sprite.unloadImage(value[1]);
                return;
            case 13:
                // value[2] 0 sets the flag and any other value clears it, which matches condition
                // 18.
                if (value[1] < 50) {
                    if (value[2] == 0) {
                        flagsLow |= 1 << value[1];
                        return;
                    }
                    flagsLow &= ~(1 << value[1]);
                    return;
                }
                if (value[1] < 100) {
                    if (value[2] == 0) {
                        flagsMid |= 1 << value[1] - 50;
                        return;
                    }
                    flagsMid &= ~(1 << value[1] - 50);
                    return;
                }
                if (value[2] == 0) {
                    flagsHigh |= 1 << value[1] - 100;
                    return;
                }
                flagsHigh &= ~(1 << value[1] - 100);
                return;
            case 14:
                // Changes the world step at once without changing phase.
                enterWorldStep(value[1]);
                return;
            case 15:
                layerCount = value[1];
                return;
            case 17:
                // Drops every queued command.
                queueCount = 0;
                queueIter = 0;
                return;
            case 18:
                // -1 picks one of the values from index 2 onward through MathUtil.randomRange;
                // otherwise value[1] is the choice. Either way the queue is emptied.
                if (value[1] == -1) {
                    pendingChoice = value[MathUtil.randomRange(2, value.length)];
                } else {
                    pendingChoice = value[1];
                }
                queueIter = 0;
                queueCount = 0;
                return;
            case 19:
                if (value[1] > 100) {
                    // Copies value[1] onward, so the queued array starts with the inner opcode.
                    // Example: {19, 102, -1} queues {102, -1}, a wait on actor -1. Inner opcodes
                    // of 100 or less are not queued.
                    queueItems[queueCount] = new short[value.length - 1];
                    for (int i = value.length - 1; i >= 1; i--) {
                        queueItems[queueCount][i - 1] = value[i];
                    }
                    queueCount++;
                    return;
                }
                break;
            case 20:
                pendingChoice = value[1];
                return;
            case 21:
                // In mode 0 with a target given, the camera jumps so the target sits in the
                // middle. Actor x is already in 1/1024 units, while entity x is shifted after
                // centerX is subtracted.
                cameraChase = value[1];
                if (cameraChase == 2 || cameraChase == 4) {
                    focusTarget = value[2];
                }
                if (cameraChase == 4) {
                    secondFocusTarget = value[3];
                }
                if (cameraChase == 0 && value.length >= 3) {
                    if (value[2] < 0) {
                        cameraX = WorldActor.getActor(value[2]).posX - (ByteUtil.centerX << 10);
                    } else {
                        cameraX = Entity.entities[Entity.indexOfType(value[2])].posX - ByteUtil.centerX << 10;
                    }
                }
                // The target is computed at once, so a following command 112 compares against the
                // new target.
                updateCameraTarget();
                return;
            case 22:
                // The indices of the two given entity types bound the range that command 28
                // searches.
                Entity.rangeStart = Entity.indexOfType(value[1]);
                Entity.rangeEnd = Entity.indexOfType(value[2]);
                return;
            case 23: {
                WorldActor actor = WorldActor.getActor(value[1]);
                if (actor != null) {
                    actor.setWeight(value[2], value[3]);
                    return;
                }
                break;
            }
            case 24: {
                WorldActor actor = WorldActor.getActor(value[1]);
                if (actor != null) {
                    // The actor's weighted pick becomes the pending choice, and the queue is
                    // emptied.
                    pendingChoice = actor.pickWeighted();
                }
                queueIter = 0;
                queueCount = 0;
                return;
            }
            case 25:
                // Takes 3500000 off a meter and stops at 0.
                WorldActor.meters[value[1]][0] -= 3500000;
                if (WorldActor.meters[value[1]][0] < 0) {
                    WorldActor.meters[value[1]][0] = 0;
                    return;
                }
                break;
            case 26: {
                int idx = Entity.indexOfType(value[1]);
                // Stops are numbered from 1 in the script and stored from 0.
                Entity.entities[idx].markerStop = value[2] - 1;
                return;
            }
            case 27: {
                Sprite sprite = WorldActor.getActor(value[1]);
                if (sprite != null) {
                    sprite.imageIndex = value[2];
                    sprite.animation = 0;
                    sprite.frameTime = 0;
                    return;
                }
                // When no actor has id -4, that id changes the search marker image instead.
                if (value[1] == -4) {
                    markerImage = value[2];
                    return;
                }
                break;
            }
            case 28: {
                // Counts the entities in the range that have a reward stop and picks one of them
                // at random. It then walks from rangeStart, counting down at each eligible entity
                // until the count goes negative. Example: with eligible indices 5, 8 and 9 and a
                // pick of 1, the walk stops at 8.
                int count = 0;
                for (int i = Entity.rangeStart; i <= Entity.rangeEnd; i++) {
                    if (Entity.entities[i].rewardStop > 0) {
                        count++;
                    }
                }
                int pick = MathUtil.randomRange(0, count);
                int i;
                for (i = Entity.rangeStart; i < Entity.entityCount - 1; i++) {
                    if (Entity.entities[i].rewardStop > 0) {
                        pick--;
                    }
                    if (pick < 0) {
                        break;
                    }
                }
                // The cheese actor goes to the chosen entity's reward stop plus one and to its
                // layer less one. That entity becomes Entity.searched, and its reward value goes
                // into script variable 0 as a byte.
                int waypoint = Entity.entities[i].rewardStop + 1;
                Entity.searched = i;
                WorldActor.cheese.setPosition(waypoint);
                WorldActor.cheese.moveToLayer((byte) Entity.entities[i].layer - 1);
                ScriptPlayer.variables[0] = (byte) Entity.entities[i].rewardValue;
                return;
            }
            case 29: {
                // Bit 1 of progressFlags is always set here. Bit 2 is added when script variable 9
                // is at least 4.
                GameState.progressFlags |= 1;
                if (ScriptPlayer.variables[9] >= 4) {
                    GameState.progressFlags |= 2;
                }
                int[] save = new int[24];
                save[0] = flagsLow;
                save[1] = flagsMid;
                save[2] = flagsHigh;
                save[4] = WorldActor.meters[0][0];
                save[5] = WorldActor.meters[1][0];
                save[3] = scriptFlags;
                // Counts the set flags among the lowest 15 bits of flagsHigh, flag ids 100 to 114,
                // and keeps the larger of that count and GameState.photoCount.
                int flags = flagsHigh;
                int count = 0;
                for (int i = 0; i < 15; i++) {
                    if ((flags & 1) != 0) {
                        count++;
                    }
                    flags >>= 1;
                }
                if (count > GameState.photoCount) {
                    GameState.photoCount = count;
                }
                // ScriptPlayer fills the save from index 6 onward. The layout written here is the
                // one loadSave reads.
                ScriptPlayer.saveState(save, 6);
                int offset = 54;
                // A fixed 8-character name goes at byte 54, and the 24 ints follow from byte 62,
                // 96 bytes in all.
                ByteUtil.writeName(SaveStore.data, 54, "Fosters", 8);
                offset += 8;
                for (int i = 0; i < 24; i++) {
                    ByteUtil.writeInt(SaveStore.data, offset, save[i]);
                    offset += 4;
                }
                GameState.persist();
                return;
            }
            default:
                if (value[0] > 100) {
                    runQueuedCommand(value);
                }
                break;
        }
    }

    /**
     * Runs queued commands from queueIter until one returns 0 or 2 or the queue runs out. 1 moves
     * on and continues, 0 moves on but ends this frame, and 2 stays on the same command so it runs
     * again next frame. Passing the last command empties the queue. Example: for {103}, {102},
     * {107}, the message is set, the wait repeats each frame until the actor finishes, and then
     * the track is queued.
     */
    private static void runQueue() {
        while (queueCount > 0) {
            int result = runQueuedCommand(queueItems[queueIter]);
            if (result != 2) {
                queueIter++;
            }
            if (queueIter >= queueCount) {
                queueCount = 0;
                queueIter = 0;
            }
            if (result != 1) {
                break;
            }
        }
    }

    // Returns 1 to continue with the next command, 2 to wait, 0 to stop for this frame
    private static int runQueuedCommand(short[] v) {
        // Most commands act and return 1. The waits return 2 until their test passes.
        int result = 1;
        switch (v[0]) {
            case 101: {
                WorldActor actor = WorldActor.getActor(v[1]);
                if (actor != null) {
                    short animation;
                    // -1 takes the animation from script variable v[3] instead of v[2].
                    if (v[2] == -1) {
                        animation = ScriptPlayer.variables[v[3]];
                    } else {
                        animation = v[2];
                    }
                    actor.setAnimation(animation);
                    break;
                }
                // An id that is not an actor is an entity type. v[2] 0 clears flag 0x40 on that
                // entity, and any other value sets it.
                int i = Entity.indexOfType(v[1]);
                if (v[2] == 0) {
                    Entity.entities[i].flags &= ~0x40;
                    break;
                }
                Entity.entities[i].flags |= 0x40;
                break;
            }
            case 102: {
                WorldActor actor = WorldActor.getActor(v[1]);
                if (actor != null) {
                    // Waits until the actor or entity reports that it is finished.
                    result = actor.isFinished() ? 1 : 2;
                    break;
                }
                int i = Entity.indexOfType(v[1]);
                result = Entity.entities[i].isFinished() ? 1 : 2;
                break;
            }
            case 103: {
                WorldActor actor = WorldActor.getActor(v[1]);
                if (actor != null) {
                    actor.setMessage(v[2]);
                }
                break;
            }
            case 104:
                // Loop: while the count in v[2] is above 0, queueIter moves by v[1] and the count
                // drops by one. Returning 2 stops runQueue from stepping past the new position, so
                // the jump target runs next frame. The count lives in the queued copy and is used
                // up. Example: {104, -2, 2} jumps back two commands twice, then lets the queue go
                // on.
                if (v[2] > 0) {
                    queueIter += v[1];
                    v[2]--;
                    result = 2;
                }
                break;
            case 105: {
                WorldActor actor = WorldActor.getActor(v[1]);
                if (actor != null) {
                    // Targets are numbered from 1 in the script.
                    actor.target = v[2] - 1;
                }
                break;
            }
            case 106: {
                WorldActor actor = WorldActor.getActor(v[1]);
                if (actor != null) {
                    // Waits until tryArrive(v[2]) returns true. With no actor it goes on at once.
                    result = actor.tryArrive(v[2]) ? 1 : 2;
                }
                break;
            }
            case 107:
                SoundManager.queueTrack(v[1], false);
                break;
            case 108: {
                WorldActor actor = WorldActor.getActor(v[1]);
                if (actor != null) {
                    actor.setPosition(v[2]);
                }
                break;
            }
            case 109: {
                WorldActor actor = WorldActor.getActor(v[1]);
                if (actor != null) {
                    actor.moveToLayer(v[2]);
                }
                break;
            }
            case 110:
                Entity.selected = Entity.indexOfType(v[1]);
                // Selecting an entity also sets the cheese actor's target to that entity's marker
                // stop.
                WorldActor.cheese.target = Entity.entities[Entity.selected].markerStop;
                break;
            case 111:
                enterWorldStep(v[1]);
                break;
            case 112:
                // Waits until the camera is within an eighth of the screen width of its target.
                // Example with eighthWidth 22: gaps under 22528 pass.
                result = Math.abs(cameraX - cameraTargetX) < ByteUtil.eighthWidth << 10 ? 1 : 2;
                break;
            case 113:
                // Only the low byte of v[2] is kept.
                ScriptPlayer.variables[v[1]] = (byte) v[2];
                break;
            case 114: {
                WorldActor actor = WorldActor.getActor(v[1]);
                if (actor != null) {
                    // Waits until the actor's message is gone.
                    result = actor.message == null ? 1 : 2;
                }
                break;
            }
            case 115:
                if (v[1] == -1) {
                    pendingChoice = v[MathUtil.randomRange(2, v.length)];
                } else {
                    pendingChoice = v[1];
                }
                // Clearing the count ends the queue, and runQueue resets queueIter right after
                // this command.
                queueCount = 0;
                break;
            case 116: {
                Sprite sprite = WorldActor.getActor(v[1]);
                if (sprite != null) {
                    // Writes the sprite's layer field directly, unlike 109, which calls
                    // moveToLayer.
                    sprite.layer = v[2];
                }
                break;
            }
            case 117:
                layerCount = v[1];
                break;
            case 118: {
                WorldActor actor = WorldActor.getActor(v[1]);
                if (actor != null) {
                    faceTowardPlayer(actor);
                }
                break;
            }
            case 119: {
                // Starts out waiting. With an actor present, the actor is sent toward the stop
                // beside the cheese actor. The wait ends once its low and high index are equal and
                // within one stop of the cheese actor's low index. With no actor it waits every
                // frame.
                result = 2;
                WorldActor actor = WorldActor.getActor(v[1]);
                if (actor != null) {
                    faceTowardPlayer(actor);
                    if (actor.lowIndex == actor.highIndex) {
                        if (actor.highIndex > WorldActor.cheese.lowIndex) {
                            result = actor.lowIndex - WorldActor.cheese.lowIndex <= 1 ? 1 : 2;
                            break;
                        }
                        result = WorldActor.cheese.lowIndex - actor.lowIndex <= 1 ? 1 : 2;
                    }
                }
                break;
            }
            case 120:
                pickPhoneNames();
                break;
            case 121: {
                WorldActor actor = WorldActor.getActor(v[1]);
                if (actor != null) {
                    actor.animations[v[2]] = v[3];
                }
                break;
            }
            case 123: {
                Sprite sprite = WorldActor.getActor(v[1]);
                if (sprite != null) {
                    sprite.visible = v[2] == 1;
                    break;
                }
                int i = Entity.indexOfType(v[1]);
                Entity.entities[i].visible = v[2] == 1;
                break;
            }
            case 124:
                WorldActor.coco.placeEntity(v[1], v[2], v[3]);
                break;
            case 125:
                // Leaves for state 5 with minigame mode 1, plus 0x100 when flag 54, bit 4 of
                // flagsMid, is clear.
                nextState = 5;
                GameState.minigameMode = 1;
                if ((flagsMid >> 4 & 1) == 0) {
                    GameState.minigameMode |= 0x100;
                }
                break;
            case 126:
                if (v[2] == 1) {
                    Sprite.loadImage(v[1]);
                } else {
                    Sprite.unloadImage(v[1]);
                }
                // Returns 0, so the queue stops for this frame after the image change.
                result = 0;
                break;
            case 127:
                GameCanvas.vibrate(500);
                break;
            case 128: {
                // Opens the dialog with string 24, centred like the pause message, and hides the
                // cursor. Command 129 waits for the dialog to close.
                dialogOpen = true;
                GameState.needsRedraw = false;
                GameState.menuItems = null;
                int visibleHeight = ByteUtil.centerY;
                GameState.startMessage(StringTable.getString(24), ByteUtil.centerY - (visibleHeight >> 1), visibleHeight);
                Cursor.setCursor(-1, -1);
                break;
            }
            case 129:
                // Waits while the dialog is open, then restores the cursor that world step 0 uses.
                if (dialogOpen) {
                    result = 2;
                    break;
                }
                result = 1;
                Cursor.setCursor(-1, 7);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Sets the actor's target to the stop next to the cheese actor on the actor's own side. That
     * is one below the cheese actor's low index when the actor's high index is below it, and one
     * above otherwise.
     */
    private static void faceTowardPlayer(WorldActor actor) {
        if (actor.highIndex < WorldActor.cheese.lowIndex) {
            actor.target = WorldActor.cheese.lowIndex - 1;
            return;
        }
        actor.target = WorldActor.cheese.lowIndex + 1;
    }

    // Fills the name list from the defaults, then from random contacts when there are any
    private static void pickPhoneNames() {
        // The lists are built only on the first call; later calls keep them.
        try {
            if (phoneNames != null) {
                return;
            }
            phoneNames = new String[8];
            phoneNumbers = new String[8];
            int nameIndex = 0;
            // Eight slots cycle through the three defaults, so slots 0, 3 and 6 get the first
            // name, and every slot gets the same number.
            for (int j = 0; j < 8; j++) {
                phoneNames[j] = defaultNames[nameIndex];
                phoneNumbers[j] = "5554564";
                nameIndex = nameIndex >= defaultNames.length - 1 ? 0 : nameIndex + 1;
            }
            // Up to 128 contacts are copied, and each of the eight slots takes a randomly drawn
            // one, so a contact can appear more than once. Any exception ends the work and leaves
            // whatever slots were already filled.
            if (GameState.contactCount > 0) {
                String[] contactNames = new String[128];
                String[] contactNumbers = new String[128];
                int len = Math.min(128, GameState.contactCount);
                for (int i = 0; i < len; i++) {
                    contactNames[i] = GameState.contactNames[i];
                    contactNumbers[i] = GameState.contactValues[i];
                }
                for (int i = 0; len > 0 && i < 8; i++) {
                    int idx = MathUtil.randomRange(0, len - 1);
                    phoneNames[i] = contactNames[idx];
                    phoneNumbers[i] = contactNumbers[idx];
                }
            }
        } catch (Exception e) {
        }
    }
}
