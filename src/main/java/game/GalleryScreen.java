package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen on NodeNavigator nodes: 14 is the title, 7 the photo grid and 8 a single photo.
 * Nodes 5, 6, 9 and 11 show messages, and any other node draws a framed item list.
 */
public final class GalleryScreen extends NodeNavigator {
    private Image backgroundImage;
    private SpriteSheet charSprite;
    private SpriteSheet titleSprite;
    private int boxX;
    private int labelWidth;
    private int boxWidth;
    private int boxHeight;
    private int boxY;
    private int phase;
    private int titleY;
    private String[] productNames;
    private SpriteSheet gallerySprite;
    private SpriteSheet markerSprite;
    private int selected;
    private int idleTimer;
    private boolean repaintNeeded;
    private int scrollX;
    private int scrollY;
    private int[][][] photoActors;
    private int[][] photoImageIds;
    private int[] photoScrollX;
    private int[] photoScrollY;
    private SpriteSheet photoFrames;

    public GalleryScreen() {
        // Indexed by selected in the photo view, so selected must stay below nine, which also
        // matches the nine actor tables read in loadGallery.
        this.productNames = new String[]{"CHCME20", "LIGEN45", "CHOCO93", "CEREA19", "TENAT67", "TOMAT53", "CEBOL77", "MAZZU27", "COCOC38"};
    }

    /**
     * The null checks let onLeave call this again after the gallery has released the title art.
     * Menu data, music and the saved game load only on first entry.
     */
    public final int onStart() {
        if (this.backgroundImage == null) {
            this.backgroundImage = GfxUtil.loadImage("BACK", 0);
        }
        if (this.charSprite == null) {
            this.charSprite = GfxUtil.loadSprite("CHAR");
        }
        if (this.titleSprite == null) {
            this.titleSprite = GfxUtil.loadSprite("TITL");
        }
        if (links == null) {
            NodeNavigator.load("/main.mnu");
            SoundManager.queueTrack(1, true);
            currentNode = 14;
            currentIndex = 0;
            GameState.loadGame();
        }
        if (GameState.menuSprite == null) {
            GameState.menuSprite = GfxUtil.loadSprite("IGMN");
        }
        this.labelWidth = ByteUtil.centerX + 18;
        // The box sits right of centre: with screenWidth 240, centerX 120 and pieceHeight[1] 16,
        // labelWidth is 138 and boxX is 240 - 69 - 12 = 159.
        this.boxX = ByteUtil.screenWidth - (labelWidth >> 1) - (GameState.menuSprite.pieceHeight[1] * 3 >> 2);
        this.boxY = ByteUtil.centerY - GameState.menuSprite.pieceHeight[1] - 5;
        this.titleY = this.boxY + (GameState.menuSprite.pieceHeight[1] + BitmapFont.lineHeights[1] >> 1);
        this.boxWidth = labelWidth + GameState.menuSprite.pieceHeight[1] + (GameState.menuSprite.pieceHeight[1] >> 1);
        // Height fits six large lines, half a line and one small line, plus the frame piece width.
        this.boxHeight = BitmapFont.lineHeights[1] * 6;
        this.boxHeight += (BitmapFont.lineHeights[1] >> 1) + BitmapFont.lineHeights[0];
        this.boxHeight += GameState.menuSprite.pieceWidth[1];
        // Toggle labels show the current settings; onSelect swaps between the same two ids.
        items[3][0] = GameState.soundEnabled ? 68 : 67;
        items[3][1] = GameState.vibrationEnabled ? 84 : 83;
        links[7][3] |= 1;
        // With none of the low four progress bits set, this entry's target becomes 17, which
        // onSelect turns into screen 3 with worldEntry 0.
        if ((GameState.progressFlags & 0xF) == 0) {
            targets[0][0] = 17;
        }
        // 0x40000000 marks a hidden menu entry
        if ((GameState.progressFlags & 0xE) == 0) {
            items[1][2] |= 0x40000000;
        }
        if ((GameState.progressFlags & 1) == 0) {
            items[1][0] |= 0x40000000;
            links[1][2] = 1;
        }
        return 0;
    }

    public final void pause() {
        SoundManager.pauseTrack(1);
    }

    public final void resume() {
        // The photo view adds to scrollY on every repaint, so the stored start position is
        // restored before forcing one.
        GameState.needsRedraw = true;
        this.repaintNeeded = true;
        if (this.photoScrollX != null && this.selected >= 0) {
            this.scrollX = this.photoScrollX[this.selected];
            this.scrollY = this.photoScrollY[this.selected];
        }
        if (GameState.soundEnabled) {
            SoundManager.queueTrack(1, true);
        }
    }

    public final int getKeyAction() {
        if (currentNode == 14) {
            // Any key in the low 19 bits of the mask leaves the title for node 0.
            if (GameCanvas.consumeKey(524287)) {
                currentNode = 0;
                currentIndex = 0;
            }
        } else if (currentNode == 5 || currentNode == 9) {
            if (GameState.updateMessage()) {
                return 1;
            }
        } else if (currentNode == 11) {
            if (GameState.updateMessage() || GameCanvas.consumeKey(128)) {
                currentNode = 12;
                currentIndex = 0;
            }
        } else if (currentNode == 6) {
            if (this.phase == 1) {
                // Title art is dropped before the gallery art loads; onLeave(7) reloads it through
                // onStart.
                this.backgroundImage = null;
                this.charSprite = null;
                this.titleSprite = null;
                this.gallerySprite = GfxUtil.loadSprite("GLRY");
                this.markerSprite = GfxUtil.loadSprite("GUI0");
                // Every grid entry leads to node 8, the single photo view.
                items[7] = new int[GameState.photoCount];
                targets[7] = new int[GameState.photoCount];
                for (int i = 0; i < GameState.photoCount; ++i) {
                    targets[7][i] = 8;
                }
                Sprite.initImages();
                this.loadGallery();
                this.photoFrames = GfxUtil.loadSprite("PHOT");
                this.idleTimer = 0;
                GameState.startMessage(StringTable.getString(23), ByteUtil.eighthHeight + ByteUtil.eighthHeight, ByteUtil.centerY);
                GameState.needsRedraw = true;
                this.phase = 2;
            } else if (this.phase == 2 && GameState.updateMessage()) {
                currentNode = 7;
                currentIndex = 0;
            }
        } else if (currentNode == 7) {
            if (GameCanvas.consumeKey(128)) {
                return 1;
            }
            if (GameState.photoCount > 0) {
                if (GameCanvas.consumeKey(48)) {
                    return 2;
                }
                if (GameCanvas.consumeKey(8)) {
                    return 4;
                }
                if (GameCanvas.consumeKey(2)) {
                    return 3;
                }
                if (GameCanvas.consumeKey(1)) {
                    // Steps of two move one grid row. selected copies currentIndex only when
                    // drawGallery runs, so it can lag by one frame.
                    if (this.selected > 1) {
                        currentIndex -= 2;
                    }
                } else if (GameCanvas.consumeKey(4) && this.selected < GameState.photoCount - 2) {
                    currentIndex += 2;
                }
            }
        } else if (currentNode == 8) {
            if (GameCanvas.consumeKey(128)) {
                return 1;
            }
            if (GameCanvas.consumeKey(2)) {
                // The index is clamped, but loadPhoto runs even at either end, reloading and
                // repainting the same photo.
                if (this.selected < GameState.photoCount - 1) {
                    ++this.selected;
                }
                this.loadPhoto();
            } else if (GameCanvas.consumeKey(8)) {
                if (this.selected > 0) {
                    --this.selected;
                }
                this.loadPhoto();
            }
        } else {
            if (GameCanvas.consumeKey(128)) {
                return 1;
            }
            if (GameCanvas.consumeKey(48)) {
                return 2;
            }
            if (GameCanvas.consumeKey(1)) {
                return 4;
            }
            if (GameCanvas.consumeKey(4)) {
                return 3;
            }
        }
        return 0;
    }

    protected final boolean onSelect(int node, int index, int item) {
        switch (item) {
            case 29: {
                StringTable.loadLanguage((byte) 0);
                move(1, currentNode, currentIndex);
                GameState.persist();
                break;
            }
            case 30: {
                StringTable.loadLanguage((byte) 1);
                move(1, currentNode, currentIndex);
                GameState.persist();
                break;
            }
            case 34: {
                StringTable.loadLanguage((byte) 2);
                move(1, currentNode, currentIndex);
                GameState.persist();
                break;
            }
            case 42: {
                GameState.worldEntry = 2;
                nextScreen = 3;
                break;
            }
            case 57: {
                nextScreen = 5;
                GameState.minigameMode = 0;
                GameState.worldEntry = 4;
                break;
            }
            case 67:
            case 68: {
                // Either label id toggles, because the label is rewritten to match the new state.
                GameState.soundEnabled = !GameState.soundEnabled;
                items[currentNode][currentIndex] = GameState.soundEnabled ? 68 : 67;
                if (GameState.soundEnabled) {
                    SoundManager.queueTrack(1, true);
                } else {
                    SoundManager.pauseTrack(1);
                }
                GameState.persist();
                break;
            }
            case 83:
            case 84: {
                GameState.vibrationEnabled = !GameState.vibrationEnabled;
                items[currentNode][currentIndex] = GameState.vibrationEnabled ? 84 : 83;
                if (GameState.vibrationEnabled) {
                    GameCanvas.vibrate(500);
                }
                GameState.persist();
                break;
            }
        }
        if (node == 12 && item == 47) {
            move(1, currentNode, currentIndex);
        }
        // Target 6 sets phase 1 so the next key pass loads the gallery, 11 starts message 22, 8
        // loads the photo, and 5 and 9 start the credits or string 25.
        if (targets[node][index] == 6) {
            this.phase = 1;
            GameState.needsRedraw = true;
        } else if (targets[node][index] == 11) {
            this.phase = 2;
            GameState.startMessage(StringTable.getString(22), ByteUtil.eighthHeight + ByteUtil.eighthHeight, ByteUtil.centerY);
            GameState.needsRedraw = true;
        } else if (targets[node][index] == 8) {
            this.loadPhoto();
        } else if (targets[node][index] == 5 || targets[node][index] == 9) {
            String text = targets[node][index] == 5 ? GameState.creditsText : StringTable.getString(25);
            GameState.startMessage(text, ByteUtil.centerY - 18, ByteUtil.centerY);
        }
        // 15 returns to screen 0; 18 and 17 open screen 3 with worldEntry 1 and 0.
        if (targets[node][index] == 15) {
            GalleryScreen.switchScreen(0, -1);
            GameState.persist();
        }
        if (targets[node][index] == 18) {
            GalleryScreen.switchScreen(3, 1);
        } else if (targets[node][index] == 17) {
            GalleryScreen.switchScreen(3, 0);
        }
        return true;
    }

    protected final boolean onLeave(int node) {
        if (node == 7) {
            // Leaving the grid frees gallery images and restores the title art for the menu.
            this.photoFrames = null;
            this.gallerySprite = null;
            Sprite.disposeImages();
            System.gc();
            this.onStart();
        }
        if (node == 8) {
            ByteUtil.clearArray(Sprite.images);
            // The grid cursor lands on the photo last viewed.
            currentIndex = this.selected;
            GameState.needsRedraw = true;
        }
        if (node == 5 || node == 9) {
            GameState.messageText = null;
        }
        return true;
    }

    private static void switchScreen(int screen, int worldEntry) {
        GameState.worldEntry = worldEntry;
        GalleryScreen.nextScreen = screen;
    }

    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, ByteUtil.screenWidth, ByteUtil.screenHeight);
        if (currentNode == 14) {
            graphics.drawImage(this.backgroundImage, ByteUtil.centerX - (this.backgroundImage.getWidth() >> 1), 0, 0);
            this.charSprite.drawPieceWithOffset(ByteUtil.screenWidth, ByteUtil.screenHeight, 1);
            // Title pieces come in groups of three per language; piece 1 + 3 * language gives the
            // position.
            this.titleSprite.drawFrame(this.titleSprite.pieceOffsetX[1 + 3 * GameState.language], this.titleSprite.pieceOffsetY[1 + 3 * GameState.language], GameState.language, 0);
            // Blinks: drawn for 127 of every 256 uptime units.
            if ((GameCanvas.uptime & 0xFF) > 128) {
                BitmapFont.selectFont(1);
                BitmapFont.drawString(StringTable.getString(60), ByteUtil.centerX, ByteUtil.screenHeight - (BitmapFont.currentHeight << 1), 1);
            }
        } else if (currentNode == 5 || currentNode == 9) {
            graphics.drawImage(this.backgroundImage, ByteUtil.centerX - (this.backgroundImage.getWidth() >> 1), 0, 0);
            GameState.drawMessage(graphics, 4);
        } else if (currentNode == 7) {
            this.drawGallery();
            Cursor.drawCursors(graphics, GameState.photoCount == 0 ? -1 : 5, 4);
        } else if (currentNode == 6 || currentNode == 11) {
            if (this.phase == 2) {
                if (GameState.needsRedraw) {
                    if (currentNode == 6) {
                        this.drawGallery();
                    } else {
                        graphics.drawImage(this.backgroundImage, ByteUtil.centerX - (this.backgroundImage.getWidth() >> 1), 0, 0);
                    }
                    GameState.needsRedraw = false;
                }
                BitmapFont.selectFont(1);
                GameState.drawMenu(graphics, ByteUtil.centerX + ByteUtil.quarterWidth, GameState.messageHeight);
                GameState.drawMessage(graphics, 5);
            }
        } else if (currentNode == 8) {
            if (this.repaintNeeded) {
                this.repaintNeeded = false;
                int border = this.photoFrames.pieceHeight[1];
                GfxUtil.clearScreen(0);
                GfxUtil.drawFrame(ByteUtil.eighthWidth >> 1, ByteUtil.eighthHeight >> 1, ByteUtil.screenWidth - ByteUtil.eighthWidth, ByteUtil.screenHeight - ByteUtil.quarterHeight, this.photoFrames, 1, 0);
                // The clip sits half a border inside the frame on each side, so the map never
                // paints over it.
                graphics.setClip(ByteUtil.eighthWidth + border >> 1, ByteUtil.eighthHeight + border >> 1, ByteUtil.screenWidth - ByteUtil.eighthWidth - border, ByteUtil.screenHeight - ByteUtil.quarterHeight - border);
                // Adds rather than sets, so every repaint needs a prior reset from photoScrollY,
                // as loadPhoto and resume do. Otherwise the map shifts by two borders each time.
                this.scrollY += border << 1;
                this.drawMap(graphics);
                GfxUtil.resetClip();
                if (this.selected > 0) {
                    this.photoFrames.drawPieceWithOffset(0, ByteUtil.centerY, 10);
                }
                if (this.selected < GameState.photoCount - 1) {
                    this.photoFrames.drawPieceWithOffset(ByteUtil.screenWidth, ByteUtil.centerY, 9);
                }
                BitmapFont.selectFont(0);
                BitmapFont.drawString(this.productNames[this.selected], ByteUtil.centerX, ByteUtil.screenHeight - 18, 9);
                Cursor.drawCursors(graphics, -1, 4);
            }
        } else {
            graphics.drawImage(this.backgroundImage, ByteUtil.centerX - (this.backgroundImage.getWidth() >> 1), 0, 0);
            GameCanvas.g.clipRect(0, 0, ByteUtil.screenWidth, ByteUtil.screenHeight);
            GfxUtil.drawFrame(this.boxX - (this.boxWidth >> 1), this.boxY, this.boxWidth, this.boxHeight, GameState.menuSprite, 1, 16614840);
            if (links[currentNode][0] != 0) {
                if (links[currentNode][0] == 1) {
                    BitmapFont.selectFont(1);
                } else {
                    BitmapFont.selectFont(0);
                }
                BitmapFont.drawString(StringTable.getString(links[currentNode][0]), this.boxX, this.titleY, 1);
            }
            BitmapFont.selectFont(1);
            // Lists shorter than five entries are centred: three entries give two lines of
            // padding, moving the first one down by one line.
            int padding = (5 - items[currentNode].length) * BitmapFont.currentHeight;
            int y = this.titleY + BitmapFont.currentHeight + (BitmapFont.currentHeight >> 1) + (padding >> 1);
            for (int i = 0; i < items[currentNode].length; ++i) {
                if ((items[currentNode][i] & 0x40000000) != 0) continue;
                if (currentIndex == i) {
                    graphics.setColor(16512897);
                    graphics.setClip(this.boxX - (this.labelWidth >> 1) - 5, y, this.labelWidth + 10, BitmapFont.currentHeight);
                    graphics.fillRect(this.boxX - (this.labelWidth >> 1) - 5, y, this.labelWidth + 10, BitmapFont.currentHeight);
                }
                // The low 16 bits of an item are the string id; the high bits carry flags such as
                // the hidden marker.
                String label = StringTable.getString(items[currentNode][i] & 0xFFFF);
                BitmapFont.drawString(label, this.boxX, y, 1);
                y += BitmapFont.currentHeight;
            }
            Cursor.drawCursors(graphics, 5, 4);
        }
    }

    /**
     * File order is fixed: image-id table, nine actor tables, then the start X and start Y arrays.
     * An IOException leaves later fields unchanged.
     */
    private void loadGallery() {
        try {
            InputStream is = GameCanvas.getResourceStream("/GLRY");
            DataInputStream dis = new DataInputStream(is);
            this.photoImageIds = ByteUtil.readJaggedArray(dis);
            this.photoActors = new int[9][][];
            for (int i = 0; i < this.photoActors.length; ++i) {
                this.photoActors[i] = ByteUtil.readJaggedArray(dis);
            }
            this.photoScrollX = ByteUtil.readIntArray(dis);
            this.photoScrollY = ByteUtil.readIntArray(dis);
            dis.close();
        }
        catch (IOException ignored) {
        }
    }

    private void drawGallery() {
        int shown = 0;
        this.gallerySprite.drawFrameWithFlags(ByteUtil.centerX, ByteUtil.centerY, 0, 0, 0);
        // Animations from 1 on each hold frameCount - 1 photos, and the frame number is how many
        // to show. With 7 photos and two animations of 5 frames, they draw frames 4 and 3.
        for (int i = 1; i < this.gallerySprite.animationCount; ++i) {
            int remaining = GameState.photoCount - shown;
            int capacity = this.gallerySprite.frameCount[i] - 1;
            shown += (remaining > capacity ? capacity : remaining);
            this.gallerySprite.drawFrameWithFlags(ByteUtil.centerX, ByteUtil.centerY, i, remaining > capacity ? capacity : remaining, 0);
        }
        this.selected = currentIndex;
        if (GameState.photoCount == 0) {
            // With no photos, the grid leaves by itself once idleTimer, summed from GameCanvas.dt,
            // passes 2500.
            if (this.idleTimer > 2500) {
                move(1, currentNode, currentIndex);
            } else {
                this.idleTimer += GameCanvas.dt;
            }
            BitmapFont.selectFont(1);
            BitmapFont.drawWrappedText(StringTable.getString(48), ByteUtil.eighthWidth, 0, ByteUtil.centerX + ByteUtil.quarterWidth, ByteUtil.screenHeight, 5);
        } else {
            // The marker shows for 383 of every 512 uptime units, at the part of animation 5
            // matching currentIndex.
            if ((GameCanvas.uptime & 0x1FF) > 128) {
                this.markerSprite.drawFrame(ByteUtil.centerX + this.gallerySprite.partX[5][0][currentIndex], ByteUtil.centerY + this.gallerySprite.partY[5][0][currentIndex], 0, this.markerSprite.frameAt(0, this.idleTimer));
            }
        }
    }

    private void loadPhoto() {
        this.scrollX = this.photoScrollX[this.selected];
        this.scrollY = this.photoScrollY[this.selected];
        // The previous photo's images are dropped and collected before loading, so only one
        // photo's set is held.
        ByteUtil.clearArray(Sprite.images);
        System.gc();
        for (int i = 0; i < this.photoImageIds[this.selected].length; ++i) {
            Sprite.loadImage(this.photoImageIds[this.selected][i]);
        }
        this.repaintNeeded = true;
    }

    /**
     * Rereads the whole MAPZ resource on every repaint. Sections come in order: header,
     * rectangles, positions, then sprite layers 1 to 3, with later layers drawn on top.
     */
    private void drawMap(Graphics g) {
        int[] colors = new int[]{13034977, 14673635, 7688277, 6768977, 11791338, 7717839, 9806039, 11385314, 8621766};
        try {
            InputStream is = GameCanvas.getResourceStream("/MAPZ");
            DataInputStream dis = new DataInputStream(is);
            dis.skipBytes(4);
            dis.readUnsignedByte();
            WorldScreen.mapHeight = dis.readUnsignedByte();
            dis.readUnsignedByte();
            // Map height is the product of the second and fourth header bytes.
            WorldScreen.mapHeight *= dis.readUnsignedByte();
            int nRects = dis.readUnsignedByte();
            int[] rect = new int[5];
            for (int i = 0; i < nRects; ++i) {
                // The colour index is stored 1-based.
                rect[0] = dis.readUnsignedByte() - 1;
                rect[1] = dis.readUnsignedShort();
                // Y is rebased so the map's bottom meets the screen's bottom: on a map 800 high
                // and a 320 screen, y 700 becomes 220.
                rect[2] = dis.readUnsignedShort() - WorldScreen.mapHeight + ByteUtil.screenHeight;
                rect[3] = dis.readUnsignedShort();
                rect[4] = dis.readUnsignedShort();
                g.setColor(colors[rect[0]]);
                g.fillRect(rect[1] - this.scrollX, rect[2] - this.scrollY, rect[3], rect[4]);
            }
            WorldScreen.waypoints = new int[90];
            WorldScreen.readPositions(dis);
            this.drawSprites(dis, 1);
            this.drawSprites(dis, 2);
            this.drawSprites(dis, 3);
            dis.close();
        }
        catch (IOException ignored) {
        }
    }

    /**
     * Draws one layer's map sprites, then the selected photo's actors whose column 5 equals
     * matchLayer.
     */
    private void drawSprites(DataInputStream dis, int matchLayer) throws IOException {
        int count = dis.readUnsignedByte();
        for (int i = 0; i < count; ++i) {
            int spriteType = dis.readUnsignedByte();
            int spriteX = dis.readUnsignedShort();
            int spriteY = dis.readUnsignedShort() - WorldScreen.mapHeight + ByteUtil.screenHeight;
            int extraCount = dis.readUnsignedByte();
            // Extra bytes are read only to keep the stream aligned.
            for (int j = 0; j < extraCount; ++j) {
                dis.readUnsignedByte();
            }
            // each image holds 15 cells
            int frameImage = spriteType / 15;
            int frameCell = spriteType % 15;
            // Images not loaded for this photo are skipped.
            if (Sprite.images[frameImage] != null) {
                Sprite.images[frameImage].drawFrameWithFlags(spriteX - this.scrollX, spriteY - this.scrollY, frameCell, 0, 1);
            }
        }
        for (int i = 0; i < this.photoActors[this.selected].length; ++i) {
            int animLayer = this.photoActors[this.selected][i][5];
            if (animLayer != matchLayer) continue;
            int image = this.photoActors[this.selected][i][0];
            int sequenceIndex = this.photoActors[this.selected][i][1];
            int cellIndex = this.photoActors[this.selected][i][2];
            // Column 3 is a 1-based index into the waypoint table filled by readPositions.
            int waypoint = this.photoActors[this.selected][i][3] - 1;
            // A column 4 value of 3 adds flag 2; flag 1 is always set.
            int flags = this.photoActors[this.selected][i][4] == 3 ? 2 : 0;
            flags |= 1;
            // positions are packed as x << 16 | y
            int drawX = WorldScreen.waypoints[waypoint] >> 16;
            int drawY = WorldScreen.waypoints[waypoint] & 0xFFFF;
            if (Sprite.images[image] != null) {
                Sprite.images[image].drawFrameWithFlags(drawX - this.scrollX, drawY - this.scrollY, sequenceIndex, cellIndex, flags);
            }
        }
    }

    public final void onRelease() {
        this.titleSprite = null;
        this.charSprite = null;
        this.backgroundImage = null;
        if (GameState.soundEnabled) {
            SoundManager.pauseAll();
        }
        NodeNavigator.unload();
        System.gc();
        System.gc();
    }
}
