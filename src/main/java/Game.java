/*
 * Holds the whole game state in static fields and turns it into a saved byte form and into drawn
 * frames. unpackSave and packSave copy counters between the flags array and named fields, with
 * flags[4] picking one of three slot blocks, so flags[4] must be set before either runs. addToken
 * reacts to a numbered token: it may rewrite a field of bitsA, and it may queue an event through
 * addShot into eventQueue, which paintGame later decodes and draws. setupCreatures and
 * resetPositions prepare the three creatures and a random food spot. showResult builds the end
 * text and then reloads saved values, and paintGame and paintTitle draw their screens back to
 * front and set drawn.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all data is static and shared across instances; only cheatIndex2 and showBonus belong to
 * an instance, so paintGame reads showBonus per canvas while everything else is global.
 */
public final class Game extends GameCanvas {

    public static Creature hero = new Creature();
    public static Creature buttonBar = new Creature();
    public static Creature auxState = new Creature();
    public static Random random = new Random();
    /**
     * Each nonzero entry packs a kind in bits 0-3, drawn as frame 33 + kind, x in bits 4-13 and y
     * in bits 14-23. Zero marks an empty slot, so the kind must be 1..15 for a pellet to show.
     */
    public static int[] pellets = new int[20];
    /**
     * Mirrored one-to-one with flags[56..79] by unpackSave and packSave.
     */
    public static byte[] stageTable = new byte[24];
    /**
     * Event slots are packed by addShot and decoded in paintGame. A value of 0 means the slot is
     * free, so an entry that packs to 0 counts as free.
     */
    public static long[] eventQueue = new long[20];
    public static int pendingCount;
    public static long lastSeed;
    public static int frameIndex;
    public static int interval;
    public static long lastEventTime;
    public static int angle;
    public static int bonusY;
    public static int frameCount;
    public static int frameCount2;
    public static int hintTimer;
    public static int mode3;
    public static int gridMinX;
    public static int gridMinY;
    public static int gridMaxX;
    public static int mode2;
    public static long lastUpdateTime;
    public static int nextState;
    public static int timeStep;
    public static int baseX;
    public static int level;
    public static boolean altVariant;
    public static int brightness;
    public static int jumpB;
    public static long lastSwitchTime;
    public static int currentCode;
    public static long codeBits;
    public static int codeCount;
    public static int fireDirY;
    public static int clockTens;
    public static int clockOnes;
    public static int buildResultText;
    public static int countMiddle;
    public static int accumulator;
    public static int blinkTimer;
    public static int codeCounter;
    public static int delayTicks;
    public static int entryCount;
    public static int comfort;
    public static int countLeft;
    public static int hStep;
    public static int dayCount;
    public static int jumpCount;
    public static int lowComfortCount;
    public static int bonusCount;
    public static int comboA;
    public static int comboB;
    public static int comboC;
    public static int cameraX;
    public static int cameraY;
    public static int screenWidth;
    public static int hudY;
    public static int currentStep;
    public static int itemB;
    public static int animSpeedX;
    public static int animSpeedY;
    public static int bonus;
    public static int cursorY;
    public static int bonusPoints;
    public static int dragY;
    public static Image[] images = new Image[22];
    public static TextBlock[] labels = new TextBlock[2];
    public static int[] layout = new int[24];
    public static byte[] aquariumData;
    public static byte[] iconData;
    public static byte[] panelData;
    public static byte[] bloatSmallData;
    public static byte[] frameData;
    public static byte[] effectData;
    public static byte[] overlayData;
    public static byte[] bubbleData;
    public static byte[] foodData;
    public static byte[] sheetI;
    public static byte[] decorData;
    public static byte[] sheetK;
    public static byte[] endsceneData;
    public static boolean drawn;
    /**
     * Save image: flags[4] picks the slot block and flags[5..10] hold values shared by all slots.
     * The three 15-byte slot blocks lie at 11..25, 26..40 and 41..55, and 56..79 hold stageTable.
     */
    public static byte[] flags = new byte[81];
    public static long markTime;
    public static long prevMarkTime;
    public static long nextMarkTime;
    public static int tableIndex;
    public static int tableCount;
    public static byte[] paletteData = new byte[768];
    public static byte[] mapData;
    public static byte[] tileData;
    public static int tileCount;
    public static byte[] extraData;
    /**
     * Starts with four 100s, steps down by 25 every two entries to six zeros, then climbs back to
     * 100 the same way, for 24 entries in all.
     */
    private static final byte[] SHADE_CURVE = {100, 100, 100, 100, 75, 75, 50, 50, 25, 25, 0, 0, 0, 0, 0, 0, 25, 25, 50, 50, 75,
            75, 100, 100};
    private static final int[] CURVE_POINTS = {6553650, 6488122, 6291523, 6094923, 5767250, 5374040, 4915293, 4391008, 3801187,
            3276900};
    public static final int[] BAR_COLORS = {16747520, 43264, 16712704, 820401};
    public static final int[] BAR_OFFSETS = {0, 11, 13, 14};
    public static int animProgress;
    public static long animStartTime;
    public static int eventFlags;
    public static int boardHeight;
    public static int bitCount;
    public static int firstMarkFlags;
    public static int secondMarkFlags;
    public static int itemC;
    public static int itemD;
    public static int cursorX;
    /**
     * Indexed by the param of addToken tokens 8 and 9, so that param must be 0..19. Bits 30-33 of
     * each entry form a 4-bit field that those tokens rewrite.
     */
    public static long[] bitsA = new long[20];
    public static int[] choiceScores = new int[3];
    public static int[] spawnLimits = new int[3];
    public static int flagA;
    public static int flagB;
    public static int flagC;
    public static int flagD;
    public static int flagE;
    public static int cursorX2;
    public static int cursorY2;
    public static int flagH;
    public static int flagI;
    public static int flagJ;
    public static int flagK;
    public static int flagL;
    public static int coins;
    public static int energy;
    public static int flagM;
    public static int flagX;
    public static int rotations;
    public static int rangeX;
    public static int rangeY;
    public static int hitCount;
    public static int maxHits;
    public static int soundG;
    public static int selectedIndex;
    public static int statusCode;
    public static boolean blinkOn;
    public static int stepCount;
    public static int phase;
    public static int phaseTimer;
    public static int slotIndex;
    public static int slotCount;
    public static int retryCount;
    public static int holdTicks;
    public static long pieceBits;
    public static long lastFireTime;
    public static int sequencePos;
    public static long randomBits;
    public static int pendingEffect;
    public static int effectTimer;
    public static int[] rotations2 = new int[4];
    public static int spawnInterval;
    public static long phaseStartTime;
    public static long timeA;
    public static long lastMoveTime;
    public static long timeB;
    public static long lastTick;
    public static long flagBits;
    public static int action;
    public static boolean keepHeldState;
    public static int countA;
    public static int countB;
    public static int countC;
    public static int countD;
    public static int countE;
    public static int countF;
    public static int countG;
    public static int countH;
    public static int countI;
    public static int countJ;
    public static int countK;
    public static int countL;
    private static byte[] distTable = new byte[30];
    private static short shortA;
    private static short shortB;
    private static boolean boolA;
    private static boolean boolB;
    public int cheatIndex2;
    public boolean showBonus;
    public static int[] barA = new int[4];
    public static int[] barB = new int[4];
    public static boolean menuActive;
    public static boolean gameActive;
    public static int meterA;
    public static int meterB;
    public static int anchorY;
    public static int meterD;
    public static int lineCount2;
    public static int headerIndex;
    public static int baseFlags;
    public static int footerIndex;
    public static int meterI;
    public static int meterJ;
    public static int itemIndex;
    public static long[] crcTable = new long[256];
    public static boolean crcReady;

    /**
     * Loads the working values from flags. flags[4] selects which of the
     * three slot blocks holds the values for blinkTimer .. bonusCount.
     */
    private static void unpackSave() {
        // The shared values sit in flags[5..10] whatever slot is chosen. Java bytes are signed, so
        // each single-byte value reads back in -128..127.
        fireDirY = flags[5];
        clockTens = flags[6];
        buildResultText = flags[7];
        countMiddle = flags[8];
        // A two-byte big-endian value: the high byte keeps its sign and the low byte is masked to
        // 0..255. For example, flags[9]=1 and flags[10]=(byte)0xF4 give 256 + 244 = 500, and the
        // full range is -32768..32767.
        accumulator = (flags[9] << 8) | (flags[10] & 0xFF);
        
        // Slots are not stored in index order: slot 0 uses flags[11..25], slot 1 uses
        // flags[41..55] and slot 2 uses flags[26..40]. Any other flags[4] leaves blinkTimer
        // through bonusCount unchanged.
        switch (flags[4]) {
            case 0:
                blinkTimer = flags[11];
                codeCounter = flags[12];
                delayTicks = flags[13];
                entryCount = flags[14];
                comfort = flags[15];
                countLeft = flags[16];
                hStep = flags[17];
                dayCount = (flags[18] << 8) | (flags[19] & 0xFF);
                jumpCount = (flags[20] << 8) | (flags[21] & 0xFF);
                lowComfortCount = (flags[22] << 8) | (flags[23] & 0xFF);
                bonusCount = (flags[24] << 8) | (flags[25] & 0xFF);
                break;
                
            case 1:
                blinkTimer = flags[41];
                codeCounter = flags[42];
                delayTicks = flags[43];
                entryCount = flags[44];
                comfort = flags[45];
                countLeft = flags[46];
                hStep = flags[47];
                dayCount = (flags[48] << 8) | (flags[49] & 0xFF);
                jumpCount = (flags[50] << 8) | (flags[51] & 0xFF);
                lowComfortCount = (flags[52] << 8) | (flags[53] & 0xFF);
                bonusCount = (flags[54] << 8) | (flags[55] & 0xFF);
                break;
                
            case 2:
                blinkTimer = flags[26];
                codeCounter = flags[27];
                delayTicks = flags[28];
                entryCount = flags[29];
                comfort = flags[30];
                countLeft = flags[31];
                hStep = flags[32];
                dayCount = (flags[33] << 8) | (flags[34] & 0xFF);
                jumpCount = (flags[35] << 8) | (flags[36] & 0xFF);
                lowComfortCount = (flags[37] << 8) | (flags[38] & 0xFF);
                bonusCount = (flags[39] << 8) | (flags[40] & 0xFF);
                break;
        }
        
        // Restore stageTable
        for (int i = 0; i < 24; i++) {
            // Copies into the existing stageTable array instead of replacing it, so any other
            // reference to that array sees the loaded values.
            stageTable[i] = flags[56 + i];
        }
    }

    /**
     * packSave — the inverse of unpackSave(): writes the working values
     * back into flags, into the slot block selected by flags[4].
     */
    private static void packSave() {
        // Write shared working variables to flags[5..10].
        flags[5] = (byte) fireDirY;
        flags[6] = (byte) clockTens;
        flags[7] = (byte) buildResultText;
        flags[8] = (byte) countMiddle;
        // Each int is cut to its low 8 or 16 bits, so out-of-range values wrap. A countMiddle of
        // 200 is stored as -56 and unpackSave reads back -56. An accumulator of 70000 keeps only
        // 70000 & 0xFFFF = 4464.
        flags[9] = (byte) ((accumulator >> 8) & 0xFF);
        flags[10] = (byte) (accumulator & 0xFF);
        
        // Uses the same slot-to-range mapping as unpackSave, so a round trip restores the same
        // fields. An unknown flags[4] writes only the shared bytes and stageTable.
        switch (flags[4]) {
            case 0: // flags[11..25]
                flags[11] = (byte) blinkTimer;
                flags[12] = (byte) codeCounter;
                flags[13] = (byte) delayTicks;
                flags[14] = (byte) entryCount;
                flags[15] = (byte) comfort;
                flags[16] = (byte) countLeft;
                flags[17] = (byte) hStep;
                flags[18] = (byte) ((dayCount >> 8) & 0xFF);
                flags[19] = (byte) (dayCount & 0xFF);
                flags[20] = (byte) ((jumpCount >> 8) & 0xFF);
                flags[21] = (byte) (jumpCount & 0xFF);
                flags[22] = (byte) ((lowComfortCount >> 8) & 0xFF);
                flags[23] = (byte) (lowComfortCount & 0xFF);
                flags[24] = (byte) ((bonusCount >> 8) & 0xFF);
                flags[25] = (byte) (bonusCount & 0xFF);
                break;
                
            case 1: // flags[41..55]
                flags[41] = (byte) blinkTimer;
                flags[42] = (byte) codeCounter;
                flags[43] = (byte) delayTicks;
                flags[44] = (byte) entryCount;
                flags[45] = (byte) comfort;
                flags[46] = (byte) countLeft;
                flags[47] = (byte) hStep;
                flags[48] = (byte) ((dayCount >> 8) & 0xFF);
                flags[49] = (byte) (dayCount & 0xFF);
                flags[50] = (byte) ((jumpCount >> 8) & 0xFF);
                flags[51] = (byte) (jumpCount & 0xFF);
                flags[52] = (byte) ((lowComfortCount >> 8) & 0xFF);
                flags[53] = (byte) (lowComfortCount & 0xFF);
                flags[54] = (byte) ((bonusCount >> 8) & 0xFF);
                flags[55] = (byte) (bonusCount & 0xFF);
                break;
                
            case 2: // flags[26..40]
                flags[26] = (byte) blinkTimer;
                flags[27] = (byte) codeCounter;
                flags[28] = (byte) delayTicks;
                flags[29] = (byte) entryCount;
                flags[30] = (byte) comfort;
                flags[31] = (byte) countLeft;
                flags[32] = (byte) hStep;
                flags[33] = (byte) ((dayCount >> 8) & 0xFF);
                flags[34] = (byte) (dayCount & 0xFF);
                flags[35] = (byte) ((jumpCount >> 8) & 0xFF);
                flags[36] = (byte) (jumpCount & 0xFF);
                flags[37] = (byte) ((lowComfortCount >> 8) & 0xFF);
                flags[38] = (byte) (lowComfortCount & 0xFF);
                flags[39] = (byte) ((bonusCount >> 8) & 0xFF);
                flags[40] = (byte) (bonusCount & 0xFF);
                break;
        }
        
        // Sync stageTable to flags[56..79].
        for (int i = 0; i < 24; i++) {
            // Relies on stageTable still holding at least 24 entries, which its initializer
            // provides unless the public field is reassigned.
            flags[56 + i] = stageTable[i];
        }
    }

    /**
     * Applies one token by type. Types 0 and 1 set fireDirY, which paintGame uses as the frame of
     * the sprite at (110,153). Types 6 and 7 clear one bit of eventFlags. Types 8 and 9 move the
     * mark bit between firstMarkFlags and secondMarkFlags and rewrite bitsA[param]. Type 10 calls
     * restartLevel, and any other type changes nothing.
     */
    public static void addToken(int type, int param) {
        boolean playSound = false;
        switch (type) {
            case 0:
                fireDirY = 1;
                break;
            case 1:
                playSound = true;
                fireDirY = 2;
                break;
            case 2:
            case 3:
                playSound = true;
                break;
            case 6:
                // -5 is ~4, so only bit value 4 of eventFlags is cleared; the -33 below likewise
                // clears only bit value 32.
                eventFlags &= -5;
                break;
            case 7:
                eventFlags &= -33;
                break;
            case 8:
            case 9:
                // Bit value 2 is cleared in both first, so that afterwards only the one chosen
                // below holds it.
                secondMarkFlags &= -3;
                firstMarkFlags &= -3;
                long mux = bitsA[param];
                // Bits 30-33 are cleared and then set to 5 for type 8 (0x140000000 >> 30) or to 7
                // for type 9 (0x1c0000000 >> 30). Other bits of the entry are kept. A param
                // outside 0..19 throws on the array access.
                mux &= ~0x3c0000000L;
                if (type == 8) {
                    firstMarkFlags |= 2;
                    mux |= 0x140000000L;
                } else {
                    secondMarkFlags |= 2;
                    mux |= 0x1c0000000L;
                }
                bitsA[param] = mux;
                break;
            case 10:
                restartLevel();
                break;
            default:
                break;
        }
        // Tokens 1, 2 and 3 queue a type-1 event at the fixed point (110,153) through addShot. If
        // eventQueue has no free slot, the event is dropped.
        if ( playSound ) addShot(110, 153, 1);
    }

    /** Packs x, y and type into the first free slot of eventQueue. */
    private static void addShot(int x, int y, int type) {
        // Scans from slot 0, so the lowest free slot is reused first. When all 20 are taken,
        // nothing is stored and no error is raised.
        for ( int i = 0; i < 20; i++ )
            if ( eventQueue[i] == 0L ) {
                // x takes bits 0-9 and y starts at bit 10, so both must be 0..1023, or a larger y
                // spills into the direction bits 20-21 that paintGame reads. Direction bits are
                // never set here, so events from addShot always draw with dir 0. The type must be
                // 0..3 to fit bits 38-39.
                eventQueue[i] = (long) x | ((long) y << 10) | ((long) type << 38);
                return;
            }
    }

    /**
     * setupCreatures — prepare the hero and the two other creatures.
     *
     * The other two creatures take the two indices (0..2) that the hero,
     * chosen by bonus, does not use.
     */
    private static void setupCreatures() {
        hero.init(bonus, true);
        // On screen 3 the hero starts at 100 health; otherwise it carries over countLeft, which
        // unpackSave loads from the active slot.
        hero.setHealth(screen == 3 ? 100 : countLeft);
        hero.clearQueue();
        hero.setAiEnabled( true );
        hero.setHome( (screenWidth >> 1), (hudY >> 1) );
        hero.setAlt( 110, 153 );
        // A fireDirY of 1, as set by token 0, is promoted to 2; other values stay as they are.
        if ( fireDirY == 1 ) fireDirY = 2;

        int indexA = 0, indexB = 0;
        // For example, bonus 1 gives the other two creatures indices 0 and 2. A bonus outside 0..2
        // leaves both at 0, so both get index 0.
        switch ( bonus ) {
            case 0: indexA = 1; indexB = 2; break;
            case 1: indexA = 0; indexB = 2; break;
            case 2: indexA = 0; indexB = 1; break;
            default: break;
        }
        buttonBar.init( indexA, false );
        auxState.init( indexB, false );
        // Each companion's home is set to the other's current position, read after both init
        // calls.
        buttonBar.setHome( auxState.posX, auxState.posY );
        auxState.setHome( buttonBar.posX, buttonBar.posY );
        buttonBar.setAiEnabled( true );
        auxState.setAiEnabled( true );
        buttonBar.setHealth( 100 );
        auxState.setHealth( 100 );
        buttonBar.clearQueue();
        auxState.clearQueue();
    }

    /**
     * resetPositions — reset codes and timers and reposition all characters.
     *
     * Seeds the random generator from the frame tick, picks a new random
     * food position within the grid bounds and puts each creature back at
     * its start position.
     */
    private static void resetPositions() {
        // -1 marks currentCode and codeCount as empty; paintGame skips the key prompt while
        // currentCode is -1.
        currentCode = -1;
        codeCount = -1;
        brightness = -1;
        jumpB = -1;
        // Both timers restart from the same frame tick used as the seed below, so a given tick
        // always yields the same food spot.
        lastSeed =lastEventTime = GameCanvas.lastFrameTick;
        comboA = comboB = comboC = 1;
        // Generate random food position within bounds
        random.setSeed( GameCanvas.lastFrameTick );
        gridMinX = 18;
        gridMinY = 19;
        // Margins of 18 and 19 on a 180-unit field give x bounds 18..162 and y bounds 19..161.
        gridMaxX = 180 - gridMinX;
        mode2 = 180 - gridMinY;
        // Only the low 8 bits of each random int are used, giving r in 0..255, reduced modulo the
        // span. So x = 18 + r % 144 lies in 18..161, e.g. r = 200 gives 18 + 56 = 74, and y = 19 +
        // r % 142 lies in 19..160. The upper bound itself is never reached.
        angle = gridMinX
            + ( random.nextInt() & 0xFF ) % ( gridMaxX - gridMinX );
        bonusY = gridMinY
            + ( random.nextInt() & 0xFF ) % ( mode2 - gridMinY );
        // frameCount2 also drives the food animation frame in paintGame, so the food restarts at
        // frame 0.
        frameCount2 = hintTimer = 0;
        // The hero starts at the centre. The other two start at one third of the height, at one
        // third and two thirds of the width.
        hero.setPosition( (screenWidth >> 1), (hudY >> 1) );
        buttonBar.setPosition( (screenWidth / 3), (hudY / 3) );
        auxState.setPosition( (2 * screenWidth / 3), (hudY / 3) );
    }

    /**
     * Builds the end-of-round text into logBuffer, lays it out in labels[0] and then reloads
     * state. The text uses the values current before the reload, because unpackSave runs only
     * after setText.
     */
    private void showResult()
    {
        // The alternate variant starts timer 4, the normal one timer 10.
        setTimer(altVariant ? 4 : 10, 0);
        logBuffer.setLength( 0 );
        logBuffer.append("<ac>");
        if (altVariant)
        {
            logBuffer.append( gameStrings[76] ).append("\n\n");

            logBuffer.append( gameStrings[71] );
        } else {
            logBuffer.append( gameStrings[70] );
        }
        logBuffer.append("\n\n");
        // Names the hero by kind through strings 10..12. Any other kind appends nothing, leaving
        // only the following space.
        switch (hero.kind)
        {
            case 0:
                logBuffer.append( gameStrings[10] );
                break;
            case 1:
                logBuffer.append( gameStrings[11] );
                break;
            case 2:
                logBuffer.append( gameStrings[12] );
        }
        logBuffer.append(" ");
        logBuffer.append(altVariant ? gameStrings[73]
            : gameStrings[72]);
        if (altVariant)
        {
            // Only the alternate text includes dayCount.
            logBuffer.append(dayCount);
            logBuffer.append(" ");
            logBuffer.append( gameStrings[74] );
            logBuffer.append("\n");
        }

        logBuffer.append("\n");
        if (altVariant)
        {
            logBuffer.append( gameStrings[75] );
        } else {
            switch (hero.kind)
            {
                case 0:
                    logBuffer.append( gameStrings[10] );
                    break;
                case 1:
                    logBuffer.append( gameStrings[11] );
                    break;
                case 2:
                    logBuffer.append( gameStrings[12] );
            }
            logBuffer.append(" ");
            // Picks the largest of the three counters; ties go to jumpCount first, then
            // lowComfortCount. For example, jumpCount 3, lowComfortCount 5 and bonusCount 5 select
            // strings 79 and 82. The last else-if always matches when the earlier ones fail, since
            // max equals one of the three.
            int max = Math.max(jumpCount,
                Math.max(lowComfortCount, bonusCount));
            if (max == jumpCount)
                logBuffer.append( gameStrings[78] );
            else if (max == lowComfortCount)
                logBuffer.append( gameStrings[79] );
            else if (max == bonusCount)
                logBuffer.append( gameStrings[80] );
            logBuffer.append(" ");
            logBuffer.append( gameStrings[77] );
            logBuffer.append(" ");
            if (max == jumpCount)
                logBuffer.append( gameStrings[81] );
            else if (max == lowComfortCount)
                logBuffer.append( gameStrings[82] );
            else if (max == bonusCount)
                logBuffer.append( gameStrings[83] );
        }
        setText(logBuffer.toString(), labels[0],
            screenWidth, (hudY >> 1));
        checkCheat( hero.kind );
        // Reloading from flags here replaces the slot values in memory, so any changes not first
        // written back by packSave are lost.
        unpackSave();
        refreshStats();
    }

    /**
     * Draws one game frame back to front: clear, background, animated scenery, the two companions,
     * hero shadow, the fixed sprite, queued events, layers around the hero, food, pellets, HUD and
     * optional numbers. World positions are shifted by (cameraX, cameraY), while HUD items use
     * fixed screen coordinates.
     */
    private void paintGame( Graphics graphics )
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, hudY);

        // 17 is the Graphics anchor HCENTER | TOP, and 3 used below is HCENTER | VCENTER.
        drawImage( graphics, images[15],
            (GameCanvas.bufferWidth >> 1) - cameraX, -cameraY,
            17);

        drawSprite( graphics, images[16],
            sheetK, frameIndex, animSpeedX
                - cameraX, animSpeedY - cameraY, 20);

        // The frame index is frames * anim + frame; e.g. 4 frames per animation, anim 2 and frame
        // 1 give frame 9.
        drawSprite( graphics, images[7],
            bloatSmallData, (buttonBar.frames
                * buttonBar.anim + buttonBar.frame),
            buttonBar.posX - cameraX,
            buttonBar.posY - cameraY, 3);

        drawSprite( graphics, images[8],
            frameData, (auxState.frames
                * auxState.anim + auxState.frame),
            auxState.posX - cameraX,
            auxState.posY - cameraY, 3);

        // Both branches draw the same frame 12 at the fixed height 180 - layout[19], following the
        // hero's x. Nothing is drawn when posY is at most layout[16] and also below 180 -
        // layout[17].
        if ((hero.posY > layout[16])
            && (hero.posY < (180 - layout[17])))
        {
            int spriteA = 0, spriteB = 0;

            drawSprite( graphics, images[9],
                aquariumData, 12, hero.posX - cameraX,
                ((180 - layout[19]) - cameraY),  3);
        } else if (hero.posY >= (180 - layout[17]))
        {
            drawSprite( graphics, images[9],
                aquariumData, 12, hero.posX - cameraX,
                ((180 - layout[19]) - cameraY), 3);
        }

        // fireDirY selects the frame, so tokens 0 and 1 switch this sprite between frames 1 and 2.
        drawSprite( graphics, images[19],
            sheetI, fireDirY, (110 - cameraX),
            (153 - cameraY), 3);

        // Queue entries: x in bits 0-9, y in 10-19, direction in 20-21, type in 38-39
        for (int slot = 0; slot < 20; slot++) {
            long entry;
            if ((entry = eventQueue[slot])
                != 0L) {
                int x = (int) (entry & 1023L);
                int y = (int) ((entry >> 10) &
                    1023L);
                int dir = (int) ((entry >> 20) &
                    3L);
                int type = (int) ((entry >> 38) &
                    3L);
                int table = 0;

                // Type 0 uses frame 11 and type 1 picks a frame by direction. Types 2 and 3 keep
                // table at 0.
                switch (type) {
                    case 0:
                        table = 11;
                        break;
                    case 1:
                        // One 4-bit frame offset per direction
                        int dirFrames = 4128;

                        // 4128 is 0x1020, so the nibbles for dir 0..3 are 0, 2, 0, 1, and the
                        // frame is 7, 9, 7 or 8. For dir 1: (7 + 258) & 15 = 9.
                        table = (7 + (dirFrames >> (4 * dir))) & 15;
                        break;
                    default:
                        break;
                }
                drawSprite( graphics, images[9],
                    aquariumData, table, (x - cameraX),
                    (y - cameraY), 3);
            }
        }

        // Flag bit 1024 puts layer 1 behind the hero and layer 2 in front, and later adds layer 3
        // clipped to the screen.
        if ( (flagBits & 1024L) == 1024L)
            drawLayer(graphics, 1);

        if ( hero.active ) {
            drawHero( graphics,
                hero.posX - cameraX, hero.posY - cameraY);
        }

        if ( (flagBits & 1024L) == 1024L)
            drawLayer(graphics, 2);

        drawWave(graphics);

        // The key prompt needs an active hero, flag bit 8 and a code other than -1. It draws frame
        // 27 and then the frame given by the low 4 bits of currentCode, e.g. 0x23 shows frame 3.
        // Anchor 33 is HCENTER | BOTTOM.
        if ( hero.active
            && (flagBits & 8L) == 8L
            && (currentCode != -1)) {
            drawSprite( graphics, images[9],
                aquariumData, 27, hero.posX
                    - cameraX, hero.posY - cameraY, 33);

            int keyCode = currentCode & 15;
            drawSprite( graphics, images[9],
                aquariumData, 0 + keyCode,
                hero.posX - cameraX,
                hero.posY - cameraY, 33);
        }

        // The food cycles through frames 0..3 as frameCount2 grows.
        drawSprite( graphics, images[18],
            foodData, (frameCount2 % 4),
            angle - cameraX, bonusY
                - cameraY, 3);
        if ( (flagBits & 4096L) == 4096L) {
            for (int pellet = 0; pellet < 20; pellet++)
                if ( pellets[pellet] != 0 ) {
                    // The frame is 33 + kind, with x from bits 4-13 and y from bits 14-23 of the
                    // pellet word.
                    drawSprite( graphics, images[9],
                        aquariumData, 34 + (pellets[pellet] & 15) - 1,
                        (pellets[pellet] >> 4 & 1023) - cameraX,
                        (pellets[pellet] >> 14 & 1023) - cameraY, 3);
                }
        }

        if ( (flagBits & 1024L) == 1024L) {
            // setClipRect and popClip are paired, so layer 3 stays within screenWidth by hudY and
            // the clip is restored before the HUD.
            setClipRect(graphics, 0, 0,
                screenWidth, hudY);
            drawLayer(graphics, 3);
            popClip(graphics);
        }

        // Flag bit 4 shows the HUD. With bit 2097152 set, the clock shows only while blinkOn is
        // true and its separator is drawn steadily. Without that bit, the clock always shows and
        // the separator appears only when clockOnes is even.
        if ((flagBits & 4L) == 4L) {
            if ( ((flagBits
                & 2097152L) != 2097152L) || blinkOn) {
                // Frame 25 when clockTens is 8..19, otherwise frame 26.
                drawSprite(graphics, images[9],
                    aquariumData, (((clockTens >= 8) && (clockTens < 20)) ? 25 : 26),
                    2, 2, 20);
                drawNumber(graphics, clockTens, 2, 16, 3);

                if ( ((flagBits
                    & 2097152L) == 2097152L) || (clockOnes % 2 == 0)) {
                    drawSprite( graphics, images[9],
                        aquariumData, 24, 40, 3, 20);
                }

                drawNumber(graphics, clockOnes, 2,
                    46, 3);
            }

            // Frame 28 and then frame 29 + level are drawn at the top-right corner; anchor 24 is
            // RIGHT | TOP.
            drawSprite(graphics, images[9],
                aquariumData, 28, (GameCanvas.bufferWidth - 1), 1, 24);

            drawSprite(graphics, images[9],
                aquariumData, 29 + level,
                (GameCanvas.bufferWidth - 1), 1, 24);
        }

        if ( showBonus ) {
            // Five 3-digit values in a column 42 pixels in from the right edge, placed 14 pixels
            // apart.
            drawNumber(graphics, hStep, 3,
                GameCanvas.bufferWidth - 42, 0);
            drawNumber(graphics, delayTicks, 3,
                GameCanvas.bufferWidth - 42, 14);
            drawNumber(graphics, countLeft, 3,
                GameCanvas.bufferWidth - 42, 28);
            drawNumber(graphics, countMiddle, 3,
                GameCanvas.bufferWidth - 42, 42);
            drawNumber(graphics, comfort, 3,
                GameCanvas.bufferWidth - 42, 56);
        }

        // Set after a full paint; paintTitle sets the same flag.
        drawn = true;
    }

    /**
     * Title screen: clears, draws the title image and frame 0 of the end-scene sprite centred at
     * the top, then draws text at half height.
     */
    private void paintTitle( Graphics graphics ) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, hudY);

        drawImage( graphics, images[20],
            (GameCanvas.bufferWidth >> 1), 0, 17);

        drawSprite( graphics, images[21],
            endsceneData, 0, (GameCanvas.bufferWidth >> 1),
            0, 17);

        drawText( graphics, 0, (hudY >> 1) );

        drawn = true;
    }

}
