/*
 * Game-wide state lives in static fields of this canvas subclass, shared by the menu, dialog and
 * overlay code below. Menu changes run as a handshake: setDialogState stores transition bits in
 * meterA and a target in meterJ and clears menuActive. The next handleMenuInput call consumes them
 * and then pops or switches the screen. drawOverlay draws whichever parts flagBits enables, at the
 * bar positions setDialogState placed in barA and barB. initDistanceTable, updateWave and drawWave
 * produce a row-shifting wave, a cheat menu edits stats in steps of 10, and crc32 computes a
 * standard CRC-32.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas
{
    /**
     * Receives queued moves from handleMenuInput when flagBits bit 0x4000 is set: two entries each
     * time, from a screen edge to the horizontal centre.
     */
    public static Creature hero = new Creature();
    public static Creature buttonBar = new Creature();
    public static Creature auxState = new Creature();
    public static int bonusY;
    public static int frameCount;
    public static int frameCount2;
    public static int nextState;
    public static int timeStep;
    public static int cameraX;
    public static int cellWidth;
    public static int spriteGap;
    public static int zoomLevel;
    public static int delayTicks;
    public static int entryCount;
    public static int comfort;
    public static int countLeft;
    public static int dayCount;
    public static Image[] images;
    public static BitmapFont[] labels;
    public static int[] layout;
    public static byte[] commonData;
    public static byte[] gaugeData;
    public static byte[] menuData;
    /**
     * Set true at the end of every drawOverlay pass that is not cut short by the 0x20000000 hide
     * bit.
     */
    public static boolean drawn;
    public static byte[] flags;
    public static int itemD;
    public static int cursorX;
    public static int cursorY;
    public static int bonusPoints;
    public static int dragY;
    /**
     * Bit set read by drawOverlay and handleMenuInput. 0x20000000 hides the whole overlay, and
     * 0x40000000 through 0x800000000 each enable one drawn part. 0x10000 enables the close key and
     * 0x4000 the hero moves.
     */
    public static long flagBits;
    /**
     * Packs one 4-bit saved selection per screen: screen 4 in bits 0-3, screens 5 and 27 in bits
     * 4-7, 7 in 8-11, 6 in 12-15, 15 in 16-19 and 13 in 20-23.
     */
    public static int countA;
    /**
     * Source-row offsets for the wave, built by initDistanceTable and read by drawWave for rows 1
     * to 29.
     */
    private static byte[] distTable;
    /**
     * Current wave offset. updateWave swings it between -11 and 11 with step 1, and as far as -13
     * or 13 in fast mode.
     */
    private static short shortA;
    /**
     * Countdown of fast-mode updates, reloaded to 45.
     */
    private static short shortB;
    /**
     * Wave direction, true while shortA is rising.
     */
    private static boolean boolA;
    /**
     * Fast mode: while set, shortA moves by 3 instead of 1.
     */
    private static boolean boolB;
    /**
     * Selected cheat entry, kept in 0..12 by the wraparound in handleCheatInput; drawCheatMenu
     * labels the same indices.
     */
    public int cheatIndex2;
    public boolean showBonus;
    public static int[] barA;
    public static int[] barB;
    public static boolean menuActive;
    public static boolean active;
    public static int itemIndex;
    /**
     * Pending transition flags. setDialogState writes them and handleMenuInput consumes them, then
     * zeroes them; while nonzero, further setDialogState requests are ignored.
     */
    public static int meterA;
    /**
     * Index of the entry whose label the bar shows. meterD holds the newly chosen index until the
     * transition is consumed.
     */
    public static int meterB;
    /**
     * Start y of barB[0] when a slide began. drawOverlay divides by it to size the strip.
     */
    public static int anchorY;
    public static int meterD;
    public static int lineCount2;
    public static int headerIndex;
    public static int footerIndex;
    /**
     * Target parked when a footer message diverts meterJ to 28; a later request with j 29 resumes
     * it.
     */
    public static int meterI;
    public static int meterJ;
    /**
     * CRC-32 lookup indexed by one byte value, filled on the first crc32 call.
     */
    public static long[] crcTable;
    public static boolean crcReady;
    /**
     * Resets the wave state and fills distTable. Slots 0 to 6 get the even values 0 to 12. Slots 7
     * to 29 count up from 15, with every third slot copied from the one before. Slot 0 is finally
     * forced to 1. Traced: slots 7 to 12 become 15, 16, 16, 17, 18, 18, and slots 28 and 29 end
     * with 29 and 30.
     */
    private static void initDistanceTable() {
        Game.shortA = -10;
        Game.boolA = true;
        Game.boolB = false;
        Game.shortB = 45;
        // Marks all 30 slots unset so the later pass can find the skipped ones.
        for (int i5 = 0; i5 < 30; i5++)
        {
            Game.distTable[i5] = -1;
        }

        int i6 = 0;
        int i = 0;
        for (i = 0; i < 7; i++)
        {
            Game.distTable[i6++] = (byte)(0 + i * 2);
        }

        // every third slot is left at -1 and filled from its neighbour below
        i6 = 0;
        int i3 = 15;
        for (i = 7; i < 30; i++)
        {
            if (i6 == 2)
            {
                i6 = 0;
                continue;
            }
            Game.distTable[i] = (byte)i3++;
            i6++;
        }


        // Ascending order means each -1 copies a slot that is already final. i - 1 is at least 8
        // here, because slots 0 to 8 are always written.
        for (i = 0; i < 30; i++)
        {
            if (Game.distTable[i] == -1)
            {
                Game.distTable[i] = Game.distTable[i - 1];
            }
        }

        // Overrides the 0 written earlier; drawWave starts at row 1, so it never reads slot 0.
        Game.distTable[0] = 1;
    }
    /**
     * Draws the buffer image once per screen row i from 1 to 29. The clip confines each pass to
     * the single row at y = shortA + i, and the image is shifted up by distTable[i] - i, so that
     * row shows buffer row shortA + distTable[i]. With shortA 0 and i 7, screen row 7 shows buffer
     * row 15.
     */
    private static void drawWave(Graphics g) {
        for (int i = 1; i < 30; i++)
        {
            // Rows that would land above y = 1 are skipped; with shortA at -10, the first ten rows
            // are dropped.
            if (Game.shortA + i < 1)
            {
                continue;
            }
            setClipRect(g, 0, Game.shortA + i, bufferWidth, 1);
            drawImage(g, buffer, 0, i - Game.distTable[i], Graphics.TOP | Graphics.LEFT);
            popClip(g);
        }

    }
    /**
     * Moves shortA one step in the current direction, by 1 normally or 3 in fast mode, and
     * reverses once it passes 10 or -10. Fast mode is timed by shortB: starting from 45, it lasts
     * 46 calls before shortB reloads and boolB clears.
     */
    private static void updateWave() {
        if (Game.boolA)
        {
            if (!Game.boolB)
            {
                Game.shortA++;
            }
            else
            {
                Game.shortA += 3;
            }
            // Checked after the step, so the value overshoots: from 10 the next step gives 11, or
            // 13 in fast mode.
            if (Game.shortA > 10)
            {
                Game.boolA = false;
            }
        }
        else
        {
            if (!Game.boolB)
            {
                Game.shortA--;
            }
            else
            {
                Game.shortA -= 3;
            }
            if (Game.shortA < -10)
            {
                Game.boolA = true;
            }
        }
        if (!Game.boolB)
        {
            return;
        }
        if (Game.shortB > 0)
        {
            Game.shortB--;
            return;
        }
        Game.shortB = 45;
        Game.boolB = false;
    }
    /**
     * Reads the cheat menu keys. One key pops the screen, another applies the selected entry and
     * then pops, and two others step cheatIndex2 down or up with wraparound. Stat entries move by
     * 10 and clamp to 0..100, so 95 plus 10 gives 100.
     */
    private void handleCheatInput() {
        if (isJustReleased(2048))
        {
            popScreen();
        }
        if (isJustReleased(65568))
        {
            switch (cheatIndex2)
            {
            case 0:
                cameraX = 0;
                refreshCheatState();
                break;
            case 1:
                cameraX = 2;
                refreshCheatState();
                break;
            case 2:
                countLeft = Math.min(countLeft + 10, 100);
                break;
            case 3:
                countLeft = Math.max(0, countLeft - 10);
                break;
            case 4:
                comfort = Math.min(comfort + 10, 100);
                break;
            case 5:
                comfort = Math.max(0, comfort - 10);
                break;
            case 6:
                // The value before the change is kept in entryCount.
                entryCount = delayTicks;
                delayTicks = Math.min(delayTicks + 10, 100);
                break;
            case 7:
                entryCount = delayTicks;
                delayTicks = Math.max(0, delayTicks - 10);
                break;
            case 8:
                zoomLevel = Math.min(zoomLevel + 10, 100);
                refreshCheatState();
                break;
            case 9:
                zoomLevel = Math.max(0, zoomLevel - 10);
                refreshCheatState();
                break;
            case 0xa:
                // Entries 10 and 11 set nextState and timeStep as a pair, and both zero cellWidth.
                nextState = 0;
                timeStep = 5;
                cellWidth = 0;
                break;
            case 0xb:
                nextState = 1000;
                timeStep = 1;
                cellWidth = 0;
                break;
            case 0xc:
                // Toggles showBonus; a second use flips it back.
                showBonus = !showBonus;
                break;
            default:
                break;
            }
            popScreen();
        }
        if (isJustReleased(8208))
        {
            // Wraps 0 to 12 and 12 to 0, matching the 13 cases in both switches.
            cheatIndex2--;
            if (cheatIndex2 < 0)
            {
                cheatIndex2 = 0xc;
            }
        }
        if (isJustReleased(16448))
        {
            cheatIndex2++;
            if (cheatIndex2 >= 0xd)
            {
                cheatIndex2 = 0;
            }
        }
    }
    /**
     * Clears the screen to black and draws the title at the top. Below it, at mid-height, the
     * selected entry's label is drawn between angle brackets. The cases must keep the same indices
     * as handleCheatInput, since both switch on cheatIndex2.
     */
    private void drawCheatMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, bufferWidth, bufferHeight);
        g.setColor(0xFFFFFF);
        g.drawString("CHEAT", bufferWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        // logBuffer is shared scratch text, reset before each use.
        logBuffer.setLength(0);
        logBuffer.append("<");
        switch (cheatIndex2)
        {
        
        case 0:
            logBuffer.append("TR CH LOCK");
            break;
        case 1:
            logBuffer.append("TR CH OPEN");
            break;
        case 2:
            logBuffer.append("HAPP + 10");
            break;
        case 3:
            logBuffer.append("HAPP - 10");
            break;
        case 4:
            logBuffer.append("TUMM + 10");
            break;
        case 5:
            logBuffer.append("TUMM - 10");
            break;
        case 6:
            logBuffer.append("ESC + 10");
            break;
        case 7:
            logBuffer.append("ESC - 10");
            break;
        case 8:
            logBuffer.append("SLIME + 10");
            break;
        
        case 9:
            logBuffer.append("SLIME - 10");
            break;
        case 0xa:
            logBuffer.append("TIME: FAST");
            break;
        case 0xb:
            logBuffer.append("TIME: NORMAL");
            break;
        case 0xc:
            logBuffer.append("TOGGLE STATS");
            break;               
        default:
            break;
        }
        logBuffer.append(">");
        g.drawString(logBuffer.toString(), bufferWidth >> 1, bufferHeight >> 1, Graphics.TOP | Graphics.HCENTER);
    }
    /**
     * Requests a menu transition. i is a set of bit flags placing the bar elements, and j is the
     * target passed to handleMenuInput through meterJ: -1 pops the screen, 0 stays, and other
     * values select a screen. It builds any pending header or footer text once, then clears
     * menuActive so the next handleMenuInput call consumes the request.
     */
    private void setDialogState(int i, int j) {
        // A request already waiting in meterA wins; later calls do nothing until handleMenuInput
        // zeroes it.
        if (Game.meterA != 0)
        {
            return;
        }
        Game.active = false;
        Game.meterA = i;
        if (Game.headerIndex != 0)
        {
            String s;
            logBuffer.setLength(0);
            logBuffer.append("<c000000>");
            logBuffer.append("<ac>").append(gameStrings[Game.itemIndex]).append("\n\n<al>");
            // Header 68 is preceded by the application's name and version properties. One name is
            // rewritten for display, and the version is added only when that property exists.
            if (Game.headerIndex == 68)
            {
                s = NemoMidlet.getInstance().getAppProperty("MIDlet-Name");
                if (s.equals("Nemos Aquarium"))
                {
                    s = "Nemo's Aquarium";
                }
                logBuffer.append(s);
                logBuffer.append("\n");
                logBuffer.append(gameStrings[69]);
                logBuffer.append(" ");
                s = NemoMidlet.getInstance().getAppProperty("MIDlet-Version");
                if (s != null)
                {
                    logBuffer.append(s);
                }
                logBuffer.append("\n\n");
            }
            logBuffer.append(gameStrings[Game.headerIndex]);
            setText(logBuffer.toString(), labels[0], bufferWidth - 4, bufferHeight - 4);
            // Cleared so the text is built only once per request.
            Game.headerIndex = 0;
        }
        // A footer appears only when flags[0] is 1. The target j is then parked in meterI and
        // meterJ becomes 28. Example: j 5 with a footer gives meterJ 28 and meterI 5; a later call
        // with j 29 and no footer sets meterJ back to 5.
        if (Game.footerIndex != 0 && flags[0] == 1)
        {
            logBuffer.setLength(0);
            logBuffer.append("<c000000>").append(gameStrings[Game.footerIndex]);
            setLayoutRect(0, 10, 10, 160, 90);
            setText(logBuffer.toString(), labels[0], layout[2] - 4, layout[3] - 4);
            Game.meterI = j;
            Game.meterJ = 28;
        }
        else
        {
            Game.meterJ = j != 29 ? j : Game.meterI;
        }
        Game.footerIndex = 0;
        // Bits are tested in order, and later ones overwrite shared slots: 0x100 and 0x200 replace
        // the barA[0] and barB[0] set by bits 1 and 2. Bits 1 and 2 also record the start height
        // in anchorY, which drawOverlay uses for the strip width.
        if ((Game.meterA & 1) == 1)
        {
            // The old selection stays in meterB so its label remains on the bar during the slide.
            Game.meterB = spareCounter;
            Game.barA[0] = bufferWidth >> 1;
            Game.barB[0] = bufferHeight - 22;
            Game.barA[1] = Game.barA[0];
            Game.barB[1] = Game.barB[0];
            Game.anchorY = Game.barB[0];
        }
        if ((Game.meterA & 2) == 2)
        {
            Game.barA[0] = bufferWidth >> 1;
            Game.barB[0] = bufferHeight;
            Game.barA[1] = Game.barA[0];
            Game.barB[1] = Game.barB[0];
            Game.anchorY = Game.barB[0];
        }
        if ((Game.meterA & 4) == 4)
        {
            Game.barA[1] = bufferWidth >> 1;
            Game.barB[1] = bufferHeight - 22;
            Game.barA[2] = bufferWidth >> 1;
            Game.barB[2] = bufferHeight - 22;
        }
        if ((Game.meterA & 8) == 8)
        {
            Game.barA[1] = bufferWidth >> 1;
            Game.barB[1] = bufferHeight - 22;
            Game.barA[2] = bufferWidth >> 1;
            Game.barB[2] = bufferHeight - 22;
        }
        if ((Game.meterA & 0x10) == 16)
        {
            Game.barA[3] = 0;
            Game.barB[3] = 0;
        }
        if ((Game.meterA & 0x20) == 32)
        {
            Game.barA[3] = 0;
            Game.barB[3] = -60;
        }
        if ((Game.meterA & 0x40) == 64)
        {
            Game.barA[3] = bufferWidth;
            Game.barB[3] = bufferHeight - 60;
        }
        if ((Game.meterA & 0x80) == 128)
        {
            Game.barA[3] = bufferWidth - 60;
            Game.barB[3] = bufferHeight - 60;
        }
        if ((Game.meterA & 0x100) == 256)
        {
            Game.barA[0] = 0;
            Game.barB[0] = bufferHeight >> 1;
        }
        if ((Game.meterA & 0x200) == 512)
        {
            Game.barA[0] = 0;
            Game.barB[0] = bufferHeight + 22;
        }
        // The current screen's 4-bit slot in countA is always cleared. It is refilled with
        // spareCounter only when j is not -1, so leaving with -1 forgets the selection.
        // spareCounter must fit in 4 bits or it spills into the next slot; on screen 6 with
        // spareCounter 3, countA gains 0x3000.
        switch (screen)
        {     
        case 7:
            Game.countA &= ~0xf00;
            break;
        case 4:
            Game.countA &= ~0xf;
            break;
        case 6:
            Game.countA &= ~0xf000;
            break;
        case 15:
            Game.countA &= ~0xf0000;
            break;
        case 5:
        case 27:
            Game.countA &= ~0xf0;
            break;
        case 13:
            Game.countA &= ~0xf00000;
            break;
        }
        if (j != -1)
        {
            switch (screen)
            {             
            case 7:
                Game.countA |= spareCounter << 8;
                break;
            case 4:
                Game.countA |= spareCounter << 0;
                break;
            case 6:
                Game.countA |= spareCounter << 12;
                break;
            case 15:
                Game.countA |= spareCounter << 16;
                break;
            case 5:
            case 27:
                Game.countA |= spareCounter << 4;
                break;
            case 13:
                Game.countA |= spareCounter << 20;
                break;
            }
        }
        // Hands the request to the next handleMenuInput call.
        Game.menuActive = false;
    }
    /**
     * Writes a 1-based numbered label for entry i into logBuffer. keyHistory[i] picks the text; a
     * negative value indexes langNames offset by 100, so -100 gives langNames[0]. On screens 5 and
     * 27, rows also show their setting. Rows 0 and 1 add an on/off word, gameStrings[37] or [38],
     * from flags[0] and flags[2]. Row 2 adds nothing, and row 3 adds the current language name.
     */
    private static void appendItemLabel(int i) {
        logBuffer.setLength(0);
        logBuffer.append(i + 1);
        logBuffer.append(". ");        
        String s = keyHistory[i] < 0 ? langNames[keyHistory[i] + 100] : gameStrings[keyHistory[i]];
        switch (screen)
        {         
        case 5:
        case 27:
            logBuffer.append(s);
            // With only one language, rows from index 3 up shift by one, so list row 3 maps to
            // case 4 and gets no suffix.
            int j = langCount == 1 ? i + (i > 2 ? 1 : 0) : i;
            if (j == 0)
            {
                logBuffer.append(": ");
                logBuffer.append(flags[0] == 1 ? gameStrings[37] : gameStrings[38]);
            }
            else if (j == 1)
            {
                logBuffer.append(": ");
                logBuffer.append(flags[2] == 1 ? gameStrings[37] : gameStrings[38]);
            }
            else if (j == 2)
            {               
            }
            else if (j == 3)
            {
                logBuffer.append(": ");
                logBuffer.append(langNames[langIndex]);
            }
            break;
        default:
            logBuffer.append(s);
            break;
        }
    }
    /**
     * Draws a bordered panel at (i, j), k wide and l high. It fills the inside inset by 4 pixels,
     * places the four 4-pixel corner frames, then tiles the edges every 4 pixels.
     */
    private static void drawFrame(Graphics g, int i, int j, int k, int l) {
        g.setColor(12443639);
        g.fillRect(i + 4, j + 4, k - 8, l - 8);
        drawSprite(g, Game.images[13], Game.menuData, 5, i, j, 0);
        drawSprite(g, Game.images[13], Game.menuData, 7, i + k - 4, j, 0);
        drawSprite(g, Game.images[13], Game.menuData, 11, i, j + l - 4, 0);
        drawSprite(g, Game.images[13], Game.menuData, 13, i + k - 4, j + l - 4, 0);
        int i1 = i + 4;
        // The do-while draws at least one tile even when k is 8 or less. With k 20, tiles go at
        // i+4, i+8 and i+12, stopping before the right corner at i+16.
        do
        {
            drawSprite(g, Game.images[13], Game.menuData, 6, i1, j, 0);
            drawSprite(g, Game.images[13], Game.menuData, 12, i1, (j + l) - 4, 0);
            i1 += 4;
        } while (i1 < (i + k) - 4);

        int j1 = j + 4;
        do
        {
            drawSprite(g, Game.images[13], Game.menuData, 8, i, j1, 0);
            drawSprite(g, Game.images[13], Game.menuData, 10, (i + k) - 4, j1, 0);
            j1 += 4;
        } while (j1 < (j + l) - 4);

    }
    /**
     * Draws each overlay part whose flagBits bit is set, in a fixed order so later parts cover
     * earlier ones, then marks drawn. The 0x20000000 bit returns at once and leaves drawn
     * untouched.
     */
    private void drawOverlay(Graphics g) {
        if ((Game.flagBits & 0x20000000L) == 0x20000000L)
        {
            return;
        }
        if ((Game.flagBits & 0x40000000L) == 0x40000000L)
        {
            if (Game.itemIndex != -1)
            {
                g.setColor(0x263D4B);
                int i = 0;
                int j = bufferWidth;
                int k = Game.labels[0].getHeight() + 4;
                // The strip sits above lineCount2 bar rows of 22 pixels each; k is the label
                // height plus 4.
                int l = bufferHeight - (Game.lineCount2 * 22 + k);
                int i1 = l + 2;
                boolean flag = (Game.meterA & 0xc) != 0;
                if ((Game.meterA & 1) == 1)
                {
                    i = 0;
                    // While bit 1 slides the bar, the strip widens as barB[0] leaves anchorY. With
                    // anchorY 200 and barB[0] 150, the width is 50 * bufferWidth / 200, a quarter
                    // of the screen.
                    j = (Game.anchorY - Game.barB[0]) * bufferWidth / Game.anchorY;
                    flag = true;
                }
                if ((Game.meterA & 2) == 2)
                {
                    // Bit 2 uses the same ratio to move the left edge right and narrow the width,
                    // so the strip retracts from the left.
                    i = (Game.barB[0] - Game.anchorY) * bufferWidth / -Game.anchorY;
                    j = bufferWidth - i;
                    flag = true;
                }
                if ((Game.active || flag) && screen != 4)
                {
                    g.fillRect(i, l, j, k);
                }
                // The title is drawn only when neither slide bit is set.
                if ((Game.meterA & 3) == 0)
                {
                    logBuffer.setLength(0);
                    logBuffer.append(gameStrings[Game.itemIndex]);
                    Game.labels[0].color = 0xFFFFFF;
                    Game.labels[0].drawString(g, logBuffer.toString(), bufferWidth >> 1, i1, Graphics.TOP | Graphics.HCENTER);
                    // On screen 17, an icon frame chosen by spareCounter is drawn above the strip,
                    // only for values 0 to 2.
                    if (screen == 17 && spareCounter < 3)
                    {
                        g.setColor(0x263D4B);
                        g.fillRect((bufferWidth - 20 - 2) >> 1, l - 24, 22, 24);
                        drawSprite(g, Game.images[11], Game.commonData, 0 + spareCounter, bufferWidth >> 1, l - 23, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
            // Vertical offset that centres a label line in a 22-pixel row.
            int j1 = (22 - Game.labels[0].getHeight()) >> 1;
            int k1 = 20;
            // Tiles the bar between the 20-pixel end caps; the do-while draws one tile even on a
            // very narrow screen.
            do
            {
                drawSprite(g, Game.images[13], Game.menuData, 2, k1, Game.barB[0], 0);
                k1 += 20;
            } while (k1 < bufferWidth - 20);
            appendItemLabel(Game.meterB);
            Game.labels[0].color = 0x263D4B;
            if (Game.lineCount2 == 1)
            {
                Game.labels[0].drawString(g, logBuffer.toString(), Game.barA[1], Game.barB[1] + j1, Graphics.TOP | Graphics.HCENTER);
            }
            // The left cap uses frame 1 while bit 4 is active and frame 0 otherwise; the right cap
            // likewise picks frame 3 or 4 from bit 8.
            if ((Game.meterA & 4) == 4)
            {
                drawSprite(g, Game.images[13], Game.menuData, 1, 0, Game.barB[0], 0);
            }
            else
            {
                drawSprite(g, Game.images[13], Game.menuData, 0, 0, Game.barB[0], 0);
            }
            if ((Game.meterA & 8) == 8)
            {
                drawSprite(g, Game.images[13], Game.menuData, 3, bufferWidth - 20, Game.barB[0], 0);
            }
            else
            {
                drawSprite(g, Game.images[13], Game.menuData, 4, bufferWidth - 20, Game.barB[0], 0);
            }
        }
        if ((Game.flagBits & 0x80000000L) == 0x80000000L)
        {
            drawImage(g, Game.images[17], bufferWidth >> 1, Game.barB[3], Graphics.TOP | Graphics.HCENTER);
        }
        if ((Game.flagBits & 0x400000000L) == 0x400000000L)
        {
            if (Game.active)
            {
                drawFrame(g, layout[0], layout[1], layout[2], layout[3]);
                drawText(g, layout[0] + 2, layout[1] + 2);
            }
            drawImage(g, Game.images[10], Game.barA[3], Game.barB[3], Graphics.TOP | Graphics.LEFT);
        }
        if ((Game.flagBits & 0x800000000L) == 0x800000000L)
        {
            drawSprite(g, Game.images[14], Game.gaugeData, 0, bufferWidth >> 1, Game.barB[0], Graphics.VCENTER | Graphics.HCENTER);
            drawSprite(g, Game.images[14], Game.gaugeData, 1 + spriteGap, bufferWidth >> 1, Game.barB[0], Graphics.VCENTER | Graphics.HCENTER);
        }
        // The full-screen framed text also needs super.needsDraw.
        if ((Game.flagBits & 0x100000000L) == 0x100000000L && super.needsDraw)
        {
            drawFrame(g, 0, 0, bufferWidth, bufferHeight);
            drawText(g, 2, 2);
        }
        if ((Game.flagBits & 0x200000000L) == 0x200000000L)
        {
            drawFrame(g, 0, 0, bufferWidth, bufferHeight);
        }
        Game.drawn = true;
    }
    /**
     * Does one of two jobs per call. While menuActive is true, it reads navigation keys, updates
     * spareCounter, meterB and meterD, and requests a slide through setDialogState. When
     * menuActive is false, it consumes the pending request: it sets active from meterA, zeroes
     * meterA and acts on meterJ.
     */
    private void handleMenuInput() {
        if (Game.menuActive)
        {
            if ((Game.flagBits & 0x40000000L) == 0x40000000L)
            {
                int k = 0;
                // The backward key wraps from 0 to the last entry, pendingScreenIndex - 1; the
                // forward key below wraps back to 0.
                if (isJustReleased(40960))
                {
                    Game.meterB = spareCounter;
                    if (spareCounter > 0)
                    {
                        spareCounter--;
                    }
                    else
                    {
                        spareCounter = pendingScreenIndex - 1;
                    }
                    Game.meterD = spareCounter;
                    canvasCleared = true;
                    k = 1;
                    setDialogState(4, 0);
                }
                else if (isJustReleased(20480))
                {
                    Game.meterB = spareCounter;
                    if (spareCounter < pendingScreenIndex - 1)
                    {
                        spareCounter++;
                    }
                    else
                    {
                        spareCounter = 0;
                    }
                    Game.meterD = spareCounter;
                    canvasCleared = true;
                    k = 2;
                    setDialogState(8, 0);
                }
                else
                {
                    // Direct keys choose entries 0 to 8; the close key returns early instead.
                    int j = -1;
                    if (isJustReleased(2))
                    {
                        j = 0;
                    }
                    else if (isJustReleased(4))
                    {
                        j = 1;
                    }
                    else if (isJustReleased(8))
                    {
                        j = 2;
                    }
                    else if (isJustReleased(16))
                    {
                        j = 3;
                    }
                    else if (isJustReleased(32))
                    {
                        j = 4;
                    }
                    else if (isJustReleased(64))
                    {
                        j = 5;
                    }
                    else if (isJustReleased(128))
                    {
                        j = 6;
                    }
                    else if (isJustReleased(256))
                    {
                        j = 7;
                    }
                    else if (isJustReleased(512))
                    {
                        j = 8;
                    }
                    else if (isJustReleased(1024))
                    {
                        // Close works only with flag 0x10000. It slides the bar out (2) and moves
                        // the image (0x20) when those parts are shown, then pops the screen
                        // through target -1.
                        if ((Game.flagBits & 0x10000L) == 0x10000L)
                        {
                            int i1 = 0;
                            if ((Game.flagBits & 0x40000000L) == 0x40000000L)
                            {
                                i1 = 2;
                            }
                            if ((Game.flagBits & 0x80000000L) == 0x80000000L)
                            {
                                i1 |= 0x20;
                            }
                            setDialogState(i1, -1);
                            return;
                        }
                    }
                    // Clamps a direct choice to the last entry: with pendingScreenIndex 4, entry 8
                    // becomes 3. -1 stays -1, and choosing the current entry starts no slide.
                    if ((j = Math.min(j, pendingScreenIndex - 1)) != -1)
                    {
                        spareCounter = j;
                        Game.meterD = j;
                        canvasCleared = true;
                        if (j < Game.meterB)
                        {
                            k = 2;
                            setDialogState(4, 0);
                        }
                        else if (j > Game.meterB)
                        {
                            k = 1;
                            setDialogState(8, 0);
                        }
                    }
                }
                // Queues hero moves from the side the new entry enters to the centre, at y =
                // bufferHeight - (lineCount2 + 1) * 22; with one line, that is bufferHeight - 44.
                if ((Game.flagBits & 0x4000L) == 0x4000L)
                {
                    switch (k)
                    {
                    case 1:
                        Game.hero.clearQueue();
                        Game.hero.enqueue(4, 0, bufferHeight - (2 + Game.lineCount2 - 1) * 22, 5);
                        Game.hero.enqueue(4, bufferWidth >> 1, bufferHeight - (2 + Game.lineCount2 - 1) * 22, 5);
                        break;
                    case 2:
                        Game.hero.clearQueue();
                        Game.hero.enqueue(4, bufferWidth, bufferHeight - (2 + Game.lineCount2 - 1) * 22, 5);
                        Game.hero.enqueue(4, bufferWidth >> 1, bufferHeight - (2 + Game.lineCount2 - 1) * 22, 5);
                        break;
                    default:
                        break;
                    }
                }
            }
            return;
        }
        else
        {
            Game.menuActive = true;
        }
        // Always true here, since the flag was just set.
        if (Game.menuActive)
        {
            // After a left or right slide, the newly chosen entry becomes the shown one.
            if ((Game.meterA & 0xc) != 0)
            {
                Game.meterB = Game.meterD;
            }
            // active records whether the finished transition brought the bar or panel in, for
            // drawOverlay.
            Game.active = (Game.meterA & 1) == 1 || (Game.meterA & 4) == 4 || (Game.meterA & 8) == 8 || (Game.meterA & 0x80) == 128;
            Game.meterA = 0;
            switch (Game.meterJ)
            {
            case -1:
                Game.meterB = 0;
                Game.meterD = 0;
                // Both exit paths hide the overlay: bits 0x40000000 through 0x400000000 are
                // cleared and the hide bit is set.
                Game.flagBits &= ~0x7c0000000L;
                Game.flagBits |= 0x20000000L;
                popScreen();
                break;
            // Target 0 keeps the current screen, as after a slide.
            case 0:
                break;
            default:
                Game.meterB = 0;
                Game.meterD = 0;
                Game.flagBits &= ~0x7c0000000L;
                Game.flagBits |= 0x20000000L;
                setScreen(Game.meterJ);
                break;
            }
        }
    }
    /**
     * Fills crcTable with the standard reflected CRC-32 table for polynomial 0xEDB88320. Each byte
     * value is shifted right eight times, and the polynomial is XORed in whenever the dropped bit
     * is 1.
     */
    private static void initCrcTable() {
        for (int i = 0; i < 256; i++)
        {
            long l = i;
            for (int j = 0; j < 8; j++)
            {
                if ((l & 1L) != 0L)
                {
                    l = 0xedb88320L ^ l >> 1;
                }
                else
                {
                    l >>= 1;
                }
            }

            Game.crcTable[i] = l;
        }

        // crc32 reads this flag so the table is built only once.
        Game.crcReady = true;
    }
    /**
     * Returns the CRC-32 of j bytes of data starting at offset i, as a non-negative value in the
     * low 32 bits of a long. The register starts at all ones, each byte updates it through one
     * table lookup, and it is inverted at the end; a zero length therefore gives 0. i + j must
     * stay within data.
     */
    private static long crc32(byte[] data, int i, int j) {
        long l = 0xffffffffL;
        if (!Game.crcReady)
        {
            initCrcTable();
        }
        for (int k = 0; k < j; k++)
        {
            // Masking with 255 after the XOR keeps the index in 0..255 even though Java bytes are
            // signed.
            l = Game.crcTable[(int)((l ^ (long)data[k + i]) & 255L)] ^ l >> 8;
        }

        return l ^ 0xffffffffL;
    }
    /**
     * Runs after the field initializers above. distTable and crcTable must exist before
     * initDistanceTable or crc32 runs, and the CRC table stays empty until its first use.
     */
    static 
    {
        Game.images = new Image[22];
        Game.labels = new BitmapFont[2];
        Game.layout = new int[24];
        Game.flags = new byte[81];
        Game.distTable = new byte[30];
        Game.barA = new int[4];
        Game.barB = new int[4];
        Game.crcTable = new long[256];
        Game.crcReady = false;
    }
}
