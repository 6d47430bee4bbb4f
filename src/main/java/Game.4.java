/*
 * Holds the shared static state of the game screen and the routines that rebuild its palette, load
 * data and palette-bearing PNG images, and draw sprites, numbers and the HUD. updatePalette fills
 * palette from basePalette and extPalette, and loadImage splices that palette into each image it
 * builds, so a palette change reaches only images loaded afterwards. resetLevel clears the 20
 * packed slots and, by screenMode, chooses the layer bitmasks that drawHud reads for each
 * hudStage. Every sprite goes through drawSprite, which reads an 8-byte frame record and clips one
 * region out of a shared image.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas 
{
    
// <editor-fold defaultstate="collapsed" desc=" Variables ">
    public static Creature hero;
    public static Creature buttonBar;
    public static int stage,
            baseOffset;
    public static boolean darkTheme;
    /**
     * cameraY indexes blendWeights in updatePalette, so it must stay in 0..23; zoomLevel is used
     * as zoomLevel / 25, which gives a 0..4 weight when zoomLevel runs from 0 to 100.
     */
    public static int cameraX,
            cameraY,
            cellWidth,
            zoomLevel,
            startHealth,
            maxLives,
            maxBombs,
            weaponStartA, weaponStartB, weaponStartC,
            viewX, viewY,
            hudWidth,
            hudY,
            loadCount;
    /**
     * Sized to 22 in the static block; the drawing code here uses slots 3 and 4 for the hero, 9
     * for digits, and 11 and 12 with effectBytes and iconBytes.
     */
    public static Image[] images;
    public static BitmapFont[] textLabels;
    /**
     * Like the arrays below, these hold 8-byte frame records, one per sprite index, in the layout
     * read by drawSprite.
     */
    public static byte[] digitBytes;
    public static byte[] levelSpritesA,
            levelSpritesB,
            effectBytes,
            iconBytes;
            
    /**
     * saveBuffer has 81 bytes, 80 of game data plus a final language byte; palette holds 256 RGB
     * triples (768 bytes); extPalette must also hold 768 bytes, because the default branch of
     * updatePalette reads up to index 767.
     */
    public static byte[] saveBuffer,
            palette,
            basePalette,
            extPalette,
            pngBuffer;

    /**
     * Percent weights indexed by cameraY; the table rises and falls symmetrically, with 0 in the
     * middle entries and 100 at both ends.
     */
    private static final byte[] blendWeights;
            
    /**
     * Fill colours for the circle around a type-5 slot, indexed by its 2-bit variant, so exactly
     * four entries are needed.
     */
    public static final int[] bombColors;
    public static int screenMode,
            flagsA,
            flagsB,
            flagsC,
            layerA,
            layerB,
            layerC,
            hudMode, 
            hudCenterX;
    // Packed slot entries: bits 0-3 type, 4-13 x, 14-23 y, 24-25 variant, 30-33 mode, 38-39 state, 40-45 radius
    public static long[] slots;
    /**
     * Three entries each, zeroed by resetLevel; mode 2 then sets counterB[0] to 1.
     */
    public static int[] counterA,
            counterB;
    public static int iconIndex,
            startHp,
            bulletX,
            bulletY,
            frameOffset,
            dirA,
            speedA,
            speedB,
            slotWidth,
            slotHeight,
            halfWidth,
            halfHeight,
            quarterWidth,
            quarterHeight,
            currentType,
            currentTypeCopy,
            rowWidth,
            rowHeight,
            rowGap,
            bonusCount,
            bonusCopy;
    public static boolean firstRun;
    public static int scoreA,
            scoreB,
            cursorBase,
            cursorLimit,
            iconOverride;
    /**
     * Each entry packs 2-bit fields that drawHud reads in pairs, one pair per sprite placed around
     * a type-5 slot.
     */
    public static int[] rotations;
    public static long timeA,
            timeB;
    /**
     * Read by drawHud as the sprite position right after each addLine call.
     */
    public static int drawX, drawY;
// </editor-fold>
    

    private static void updatePalette() 
    {
        // Entries 0..127 always come straight from basePalette; only entries 128..255 depend on
        // the current screen.
        for (int i = 0; i < 256; i++) {
            if (i < 128) {
                palette[i * 3 + 0] = basePalette[i * 3 + 0];
                palette[i * 3 + 1] = basePalette[i * 3 + 1];
                palette[i * 3 + 2] = basePalette[i * 3 + 2];
            } else {
                switch (GameCanvas.screen) {
                    case 1:
                    case 33:
                        // Screens 1 and 33 copy the first 128 extPalette entries unchanged.
                        palette[i * 3 + 0] = extPalette[(i - 128) * 3 + 0];
                        palette[i * 3 + 1] = extPalette[(i - 128) * 3 + 1];
                        palette[i * 3 + 2] = extPalette[(i - 128) * 3 + 2];
                        break;
                    case 32:
                        // Screen 32 recolours each entry by a weighted sum clamped to 255. Example
                        // with darkTheme and r=g=b=200: green = 600*50/100 = 300, clamped to 255;
                        // without darkTheme, red = (1000+200+200)*5/100 = 70.
                        int r = extPalette[(i - 128) * 3 + 0] & 0xff;
                        int g = extPalette[(i - 128) * 3 + 1] & 0xff;
                        int b = extPalette[(i - 128) * 3 + 2] & 0xff;
                        palette[i * 3 + 0] = darkTheme ? (byte) Math.min(255, (2 * r + g + b) * 50 / 100)
                                : (byte) Math.min(255, (5 * r + g + b) * 5 / 100);
                        palette[i * 3 + 1] = darkTheme ? (byte) Math.min(255, (r + g + b) * 50 / 100) 
                                : (byte) Math.min(255, (r + g + 5 * b) * 5 / 100);
                        palette[i * 3 + 2] = darkTheme ? (byte) Math.min(255, (r + g + b) * 50 / 100) 
                                : (byte) Math.min(255, (r + g + 2 * b) * 25 / 100);
                        break;
                    default:
                        // All other screens mix two extPalette colours, then blend that mix toward
                        // a tint by zoomLevel.
                        r = extPalette[(i - 128) * 3 + 0] & 0xff;
                        g = extPalette[(i - 128) * 3 + 1] & 0xff;
                        b = extPalette[(i - 128) * 3 + 2] & 0xff;
                        int tintSrcR = Math.max(0, r - 32);
                        int tintSrcG = Math.min(255, g + 64);
                        // This reads entry i of extPalette, the second half, rather than i - 128,
                        // so each upper entry is paired with a second colour 128 entries further
                        // on.
                        int r2 = extPalette[i * 3 + 0] & 0xff;
                        int g2 = extPalette[i * 3 + 1] & 0xff;
                        int b2 = extPalette[i * 3 + 2] & 0xff;
                        int tintG = r2;
                        int tintB = b2;
                        // blendWeights[cameraY] is the percent taken from the second-half colour.
                        // Example: weight 75, r2=200, r=100 gives (15000+2500)/100 = 175.
                        int mixR = (blendWeights[cameraY] * r2 + (100 - blendWeights[cameraY]) * r) / 100;
                        int mixG = (blendWeights[cameraY] * g2 + (100 - blendWeights[cameraY]) * g) / 100;
                        int mixB = (blendWeights[cameraY] * b2 + (100 - blendWeights[cameraY]) * b) / 100;
                        // The tint is built with the same weight; its red part fades toward 0 and
                        // its blue part grows from 0 as the weight rises.
                        int outR = (blendWeights[cameraY] * 0 + (100 - blendWeights[cameraY]) * tintSrcR) / 100;
                        int outG = (blendWeights[cameraY] * tintG + (100 - blendWeights[cameraY]) * tintSrcG) / 100;
                        int outB = (blendWeights[cameraY] * tintB + (100 - blendWeights[cameraY]) * 0) / 100;
                        // zoomLevel / 25 uses integer division, so 0..24 keeps the plain mix and
                        // 100 gives pure tint. Example: zoomLevel 50 gives weight 2, the average
                        // of tint and mix; 49 gives weight 1.
                        palette[i * 3 + 0] = (byte) (((zoomLevel / 25 * outR + (4 - zoomLevel / 25) * mixR) / 4) & 0xff);
                        palette[i * 3 + 1] = (byte) (((zoomLevel / 25 * outG + (4 - zoomLevel / 25) * mixG) / 4) & 0xff);
                        palette[i * 3 + 2] = (byte) (((zoomLevel / 25 * outB + (4 - zoomLevel / 25) * mixB) / 4) & 0xff);
                        break;
                }
            }
        }
    }
    private static byte[] loadData(String name, int resID) 
    {
        // Counted on every call, before the read and whether or not it succeeds.
        loadCount++;
        // With resID -1, the name is loaded as its own resource; any other resID reads that
        // indexed entry of dat.wad and ignores name.
        return resID != -1 ? GameCanvas.readResourceBytes(GameCanvas.openIndexedResource("dat.wad", resID)) : GameCanvas.readResource(name);
    }
    // Rebuilds a PNG from a stripped resource, inserting the current palette as the PLTE chunk
    private static Image loadImage(String name) 
    {
        // Counted even when loading fails and null is returned.
        loadCount++;
        Image image = null;
        try {
            // Writes the standard 8-byte PNG signature. The stored resource lacks it and lacks a
            // palette chunk.
            pngBuffer[0] = -119;
            pngBuffer[1] = 80;
            pngBuffer[2] = 78;
            pngBuffer[3] = 71;
            pngBuffer[4] = 13;
            pngBuffer[5] = 10;
            pngBuffer[6] = 26;
            pngBuffer[7] = 10;
            int pos = 8;

            // Resource layout: a 4-byte big-endian length N, then N bytes copied right after the
            // signature, then the rest, which is appended after the inserted palette chunk.
            InputStream inputStream = ((Object) GameCanvas.instance).getClass().getResourceAsStream("/" + name);
            int size = 0;
            for (int i = 0; i < 4; i++) {
                size = size << 8 | inputStream.read() & 0xff;
            }
            int z = 0;
            for (int i = 0; i < size; i++) {
                z = inputStream.read();
                pngBuffer[pos++] = (byte) (z & 0xff);
            }

            // Chunk length 768 in big-endian bytes (3*256), then the PLTE type, matching 256
            // entries of 3 bytes.
            pngBuffer[pos++] = 0;
            pngBuffer[pos++] = 0;
            pngBuffer[pos++] = 3;
            pngBuffer[pos++] = 0;
            pngBuffer[pos++] = 80;
            pngBuffer[pos++] = 76;
            pngBuffer[pos++] = 84;
            pngBuffer[pos++] = 69;
            
            // The whole current palette is copied, so updatePalette must run before images that
            // should use it are loaded.
            System.arraycopy(palette, 0, pngBuffer, pos, 768);
            pos += 768;

            // PNG CRCs cover the chunk type and data, 4 + 768 = 772 bytes, which start 772 bytes
            // back from pos.
            long s = crc32(pngBuffer, pos - 772, 772);
            pngBuffer[pos++] = (byte) ((s >> 24) & 0xff);
            pngBuffer[pos++] = (byte) ((s >> 16) & 0xff);
            pngBuffer[pos++] = (byte) ((s >> 8) & 0xff);
            pngBuffer[pos++] = (byte) (s & 0xff);

            // Copies every remaining chunk up to end of stream; pngBuffer must be large enough for
            // the whole rebuilt file.
            while ((z = inputStream.read()) != -1) {
                pngBuffer[pos++] = (byte) (z & 0xff);
            }
            inputStream.close();

            // Any exception, such as a missing resource giving a null stream or pngBuffer
            // overflowing, is swallowed, so callers get null.
            image = Image.createImage(pngBuffer, 0, pos);
        } catch (Exception e) {

        }

        return image;
    }
    
    private static void drawNumber(Graphics graphics, int param, int paramB, int paramC, int paramC2) 
    {
        // Negative values are drawn as zeros; exactly paramB digits are drawn, with leading zeros.
        int value = Math.max(param, 0);
        for (int i = 0; i < paramB; i++) {
            // value - value/10*10 is the last digit, drawn as frame 13 + digit, 12 px apart from
            // right to left. Example: 305 with paramB 2 draws 5 at paramC+12 and 0 at paramC, so
            // higher digits are dropped.
            drawSprite(graphics, images[9], digitBytes, 13 + value - value / 10 * 10, 
                    paramC + (paramB - i - 1) * 12, paramC2, 20);
            value /= 10;
        }
    }
    private static void drawHero(Graphics graphics, int paramC, int paramC2) 
    {
        // Animations 0..6 use sheet 3 with levelSpritesA; higher ones use sheet 4, rebased by 7,
        // so each row holds hero.frames frames.
        if (hero.anim < 7) {
            drawSprite(graphics, images[3], levelSpritesA, hero.frames * hero.anim + hero.frame, paramC, paramC2, 3);
            return;
        }
        drawSprite(graphics, images[4], levelSpritesB, hero.frames * (hero.anim - 7) + hero.frame, paramC, paramC2, 3);
    }
    private static void drawSprite(Graphics g, Image image, byte[] sprData, int idx, int screenX, int screenY, int anchor) 
    {
        // Record for sprite idx starts at idx*8: reference point, visible width and height,
        // logical output size, then the trim offset of the visible region.
        int trimX = sprData[(idx << 3) + 6] & 0xff;
        int trimY = sprData[(idx << 3) + 7] & 0xff;
        int width = sprData[(idx << 3) + 2] & 0xff;
        int height = sprData[(idx << 3) + 3] & 0xff;
        int refPx = sprData[(idx << 3)] & 0xff;
        int refPy = sprData[(idx << 3) + 1] & 0xff;
        int outputWidth = sprData[(idx << 3) + 4] & 0xff;
        int outputHeight = sprData[(idx << 3) + 5] & 0xff;
        int anchorX = 0;
        int anchorY = 0;
        // Anchors shift by the logical output size, not the trimmed size. Example: HCENTER with
        // outputWidth 20 moves the sprite 10 px left.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            anchorX = 0 - (outputWidth >> 1);
        } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            anchorX = 0 - outputWidth;
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            anchorY = 0 - (outputHeight >> 1);
        } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            anchorY = 0 - outputHeight;
        }
        // The current clip is read so the sprite's clip can be narrowed to its overlap with it.
        int inputX = GameCanvas.clipX();
        int inputY = GameCanvas.clipY();
        int inputWidth = GameCanvas.clipWidth();
        int inputHeight = GameCanvas.clipHeight();
        int left = screenX + trimX + anchorX;
        int top = screenY + trimY + anchorY;
        int spriteWidth = width;
        int spriteHeight = height;
        // Intersection of the current clip with the trimmed sprite rectangle.
        int x1 = Math.max(inputX, left);
        int x2 = Math.min(inputX + inputWidth, left + spriteWidth);
        int y1 = Math.max(inputY, top);
        int y2 = Math.min(inputY + inputHeight, top + spriteHeight);
        GameCanvas.setClipRect(g, x1, y1, x2 - x1, y2 - y1);
        if (image != null) {
            // The shared image is drawn shifted by the reference point, so only its region for
            // this frame falls inside the clip.
            GameCanvas.drawImage(g, image, screenX - refPx + trimX + anchorX,
                    screenY - refPy + trimY + anchorY, 0);
        }
        // Restores the clip set above; each setClipRect here is paired with this pop.
        GameCanvas.popClip(g);
    }
    private static void saveState() 
    {
        // prepareSave runs first; only the first 80 bytes of saveBuffer are copied.
        prepareSave();
        byte[] tmp = new byte[saveBuffer.length];
        for (int x = 0; x < 80; ++x)
            tmp[x] = saveBuffer[x];
        // The last byte of the save always holds the language index, overriding saveBuffer's own
        // last byte.
        tmp[saveBuffer.length - 1] = (byte) GameCanvas.langIndex;

        GameCanvas.writeSave(tmp, saveBuffer.length);
    }
    private static void resetLevel() 
    {
        // All 20 slots become type 0, which drawHud skips.
        for (int i = 0; i < 20; i++) {
            slots[i] = 0L;
        }
        for (int i = 0; i < 3; i++) {
            counterA[i] = 0;
            counterB[i] = 0;
        }
        // Each mode chooses slot size, starting values and the layer masks that drawHud reads for
        // hudStage 1, 2 and 3; mode 0 and unknown modes keep the previous values.
        switch (screenMode) {
            case 1:
                slotWidth = 18;
                slotHeight = 26;
                layerA = 0;
                layerB = 0;
                layerC = 32;
                flagsB = 1;
                flagsA = 0;
                flagsC = 2;
                startHp = hero.moveSpeed;
                break;
            case 2:
                // Mode 2 sets no slotWidth, slotHeight or currentType, so the values from the
                // previous level carry over.
                layerA = 0;
                layerB = 2;
                layerC = 0;
                flagsB = 66;
                flagsA = 256;
                flagsC = 2;
                counterB[0] = 1;
                startHp = 10;
                break;
            case 3:
                slotWidth = 18;
                slotHeight = 18;
                layerA = 0;
                layerB = 0;
                layerC = 1;
                flagsB = 1;
                flagsA = 0;
                flagsC = 2;
                startHp = hero.moveSpeed;
                break;
            case 4:
                currentType = weaponStartA;
                slotWidth = 18;
                slotHeight = 18;
                layerA = 0;
                layerB = 2;
                layerC = 8;
                flagsB = 66;
                flagsA = 0;
                flagsC = 65;
                startHp = 10;
                break;
            case 5:
                currentType = weaponStartB;
                slotWidth = 18;
                slotHeight = 18;
                layerA = 0;
                layerB = 2;
                layerC = 72;
                flagsB = 2;
                flagsA = 0;
                flagsC = 65;
                bonusCount = 90;
                bonusCopy = bonusCount;
                startHp = 10;
                break;
            case 6:
                currentType = weaponStartC;
                slotWidth = 18;
                slotHeight = 18;
                layerA = 0;
                layerB = 0;
                layerC = 10;
                flagsB = 2;
                flagsA = 0;
                flagsC = 65;
                startHp = 10;
                break;
            default:
                break;
        }
        frameOffset = 0;
        speedA = 6;
        speedB = 3;
        dirA = 0;
        rowWidth = slotWidth;
        rowHeight = slotHeight;
        // Example: slotHeight 26 gives rowGap 154, and bulletY starts at that row.
        rowGap = 180 - rowHeight;
        bulletX = 90;
        bulletY = rowGap;
        // Both timestamps start from the same frame tick.
        timeB = GameCanvas.lastFrameTick;
        timeA = GameCanvas.lastFrameTick;
        // Example: slotWidth 18 gives halfWidth 9 and quarterWidth 4.
        halfWidth = slotWidth >> 1;
        halfHeight = slotHeight >> 1;
        quarterWidth = slotWidth >> 2;
        quarterHeight = slotHeight >> 2;
        currentTypeCopy = currentType;
        // firstRun makes drawHud show bonusCount even when it is below 10.
        firstRun = true;
    }
    
// <editor-fold defaultstate="collapsed" desc=" drawHud ">
    private static void drawHud(Graphics graphics, int hudStage) 
    {
        // Mode 0 draws no HUD at all.
        if (screenMode == 0) {
            return;
        }
        int someFlags = 0;
        // hudStage selects which layer mask applies; other stages leave the mask 0, which draws
        // nothing.
        switch (hudStage) {
            case 1:
                someFlags = layerA;
                break;
            case 2:
                someFlags = layerB;
                break;
            case 3:
                someFlags = layerC;
                break;
            default:
                break;
        }
        // Bit 2 draws the slots. Fields are unpacked as in the comment on slots, and positions are
        // made relative to viewX and viewY.
        if ((someFlags & 2) == 2) {
            for (int i = 0; i < 20; i++) {
                int sType = (int) (slots[i] & 15L);
                if (sType == 0) {
                    continue;
                }
                int slotX = (int) ((slots[i] >> 4) & 1023L) - viewX;
                int slotY = (int) ((slots[i] >> 14) & 1023L) - viewY;
                int slotSpecial = (int) ((slots[i] >> 24) & 3L);
                int slotMode = (int) ((slots[i] >> 30) & 15L);
                int slotData = (int) ((slots[i] >> 38) & 3L);
                int slotPower = (int) ((slots[i] >> 40) & 63L);
                // A slot with state bits 0 is hidden even when its type is set.
                if (slotData == 0) {
                    continue;
                }
                switch (sType) {
                    case 1:
                        int iconFrame = 0;
                        // Mode 3 moves type-1 slots to frames 3..5, and the variant picks within
                        // the group.
                        if (slotMode == 3) {
                            iconFrame = 3;
                        }
                        drawSprite(graphics, images[11], effectBytes, iconFrame + slotSpecial, slotX, slotY, 3);
                        break;
                    case 2:
                        drawSprite(graphics, images[12], iconBytes, 4, slotX, slotY, 3);
                        break;
                    case 3:
                        // The frame comes from a 4-bit field of the constant 4128, chosen by the
                        // 2-bit variant.
                        drawSprite(graphics, images[12], iconBytes, 0 + (4128 >> 4 * slotSpecial & 15), slotX, slotY, 3);
                        break;
                    case 4:
                        // State 1 uses frame base 10 and states 2 and 3 use 13; those last two
                        // also overlay the icon for slotMode.
                        int frameOffset = slotData == 1 ? 10 : 13;
                        drawSprite(graphics, images[12], iconBytes, frameOffset + (4128 >> 4 * slotSpecial & 15), slotX, slotY, 3);
                        if (slotData >> 1 == 1) {
                            drawSprite(graphics, images[12], iconBytes, 0 + slotMode, slotX, slotY, 3);
                        }
                        break;
                    case 5:
                        // The filled circle shows only when slotMode is nonzero and flagsB has bit
                        // 32. Example: power 10 gives radius 35 and a 70 px box.
                        if (slotMode != 0 && (flagsB & 32) == 32) {
                            graphics.setColor(bombColors[slotSpecial]);
                            graphics.fillArc(slotX - (slotPower + 25), slotY - (slotPower + 25), 2 * (slotPower + 25), 2 * (slotPower + 25), 0, 360);
                        }
                        int jdx = 0;
                        // The loop runs 12 times, for angles 0, 3, ..., 33; jdx picks the next
                        // 2-bit field of rotations[i] each time.
                        for (int angle = 0; angle <= 35; angle += 3) {
                            int index = (rotations[i] >> 2 * jdx) & 3;
                            addLine(slotX, slotY, slotPower + 25, slotPower + 25, angle);
                            drawSprite(graphics, images[12], iconBytes, 0 + 3 * slotSpecial + (4128 >> 4 * index) & 15, drawX, drawY, 3);
                            jdx++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if ((someFlags & 64) == 64) {
            for (int i = 0; i < 20; i++) {
                int sType = (int) (slots[i] & 15L);
                if (sType == 5) {
                    // Bit 64 draws a digit-sheet marker on every type-5 slot, whatever its state
                    // bits, using a 4-bit field of 38705 chosen by the variant.
                    drawSprite(graphics, images[9], digitBytes, 13 + (38705 >> 4 * (int) ((slots[i] >> 24) & 3L) & 15), (int) ((slots[i] >> 4) & 1023L) - viewX, (int) ((slots[i] >> 14) & 1023L) - viewY, 3);
                }
            }
        }
        if ((someFlags & 4) == 4) {
            // logBuffer is cleared before reuse; an unknown hudMode draws an empty banner.
            GameCanvas.logBuffer.setLength(0);
            switch (hudMode) {
                case 1:
                    GameCanvas.logBuffer.append(GameCanvas.gameStrings[88]);
                    GameCanvas.logBuffer.append(" ");
                    GameCanvas.logBuffer.append(currentType);
                    break;
                case 2:
                    GameCanvas.logBuffer.append(GameCanvas.gameStrings[85]);
                    break;
                case 3:
                    GameCanvas.logBuffer.append(GameCanvas.gameStrings[86]);
                    break;
                default:
                    break;
            }
            graphics.setColor(2506059);
            // Shift binds looser than addition, so the bar top is (hudY + hero.height - 4) >> 1
            // and lines up with the text row below.
            graphics.fillRect(0, hudY + hero.height - 4 >> 1, hudWidth, textLabels[1].getHeight() + 4);
            textLabels[1].color = 16777215;
            textLabels[1].drawString(graphics, GameCanvas.logBuffer.toString(), hudCenterX, hudY + hero.height >> 1, 17);
        }
        if ((someFlags & 16) == 16) {
            // Bit 16 draws icon 5 + iconIndex centred half the hero's height above its hit point.
            drawSprite(graphics, images[12], iconBytes, 5 + iconIndex, hero.hitX - viewX, hero.hitY - (hero.height >> 1) - viewY, 3);
        }
        // Bit 8 draws the status bar; frameX -1 means the mode has no corner icon.
        if ((someFlags & 8) == 8) {
            drawSprite(graphics, images[11], effectBytes, 12, 2, 2, 20);
            int frameX = -1;
            switch (screenMode) {
                case 4:
                    frameX = 8;
                    break;
                case 5:
                    frameX = 14;
                    if (iconOverride != -1) {
                        // iconOverride -1 suppresses the bottom-right icon.
                        drawSprite(graphics, images[12], iconBytes, iconOverride, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 11, 20);
                    }
                    break;
                case 6:
                    frameX = 16;
                    // Mode 6 shows cursorLimit - cursorBase as one digit, so only its last digit
                    // appears.
                    drawNumber(graphics, cursorLimit - cursorBase, 1, GameCanvas.screenWidth - 14, GameCanvas.screenHeight - 13);
                    break;
                default:
                    break;
            }
            if (frameX != -1) {
                drawSprite(graphics, images[12], iconBytes, frameX, GameCanvas.screenWidth - 2, 2, 24);
            }
            // Below 10, bonusCount is drawn only while firstRun is set.
            if (bonusCount >= 10 || firstRun) {
                drawNumber(graphics, bonusCount, 3, 16, 4);
            }
            // scoreA and scoreB are drawn as two digits each, with digit-sheet frame 23 drawn
            // between them.
            drawNumber(graphics, scoreA, 2, GameCanvas.screenWidth - 76, 4);
            drawSprite(graphics, images[9], digitBytes, 23, GameCanvas.screenWidth - 52, 4, 20);
            drawNumber(graphics, scoreB, 2, GameCanvas.screenWidth - 40, 4);
            drawNumber(graphics, currentType, 2, 2, GameCanvas.screenHeight - 13);
        }
        // Bits 1 and 32 draw the same bullet position with different frame bases, 9 and 6, each
        // offset by frameOffset.
        if ((someFlags & 1) == 1) {
            drawSprite(graphics, images[11], effectBytes, 9 + frameOffset, bulletX - viewX, bulletY - viewY, 3);
        }
        if ((someFlags & 32) == 32) {
            drawSprite(graphics, images[11], effectBytes, 6 + frameOffset, bulletX - viewX, bulletY - viewY, 3);
        }
    }
// </editor-fold>

    static 
    {
        // Sizes set here fix the limits the methods rely on: 20 slots, 22 images, 2 fonts, an
        // 81-byte save buffer and a 768-byte palette.
        hero = new Creature();
        buttonBar = new Creature();
        images = new Image[22];
        textLabels = new BitmapFont[2];
        saveBuffer = new byte[81];
        palette = new byte[768];
        blendWeights = new byte[]
        {
            100, 100, 100, 100, 75, 75, 50, 50, 25, 25, 0, 0, 0, 0, 0, 0, 25, 25, 50, 50, 75, 75, 100, 100
        };
        bombColors = new int[]
        {
            16747520, 43264, 16712704, 820401
        };
        slots = new long[20];
        counterA = new int[3];
        counterB = new int[3];
        rotations = new int[4];
    }
    
}
