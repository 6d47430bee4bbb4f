/*
 * Holds the whole game state in static fields and turns it into a saved byte form and into drawn
 * frames. unpackSave and packSave copy counters between the flags array and named fields, with
 * flags[4] picking one of three slot blocks, so flags[4] must be set before either runs. handleToken
 * reacts to a numbered token: it may rewrite a field of items, and it may queue an event through
 * addBubble into bubbles, which paintGame later decodes and draws. setupCreatures and
 * resetPositions prepare the three creatures and a random food spot. showResult builds the end
 * text and then reloads saved values, and paintGame and paintTitle draw their screens back to
 * front and set drawn.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all data is static and shared across instances; only cheatIndex and showStats belong to
 * an instance, so paintGame reads showStats per canvas while everything else is global.
 */
public final class Game extends GameCanvas {

    /**
     * Single creature shared by every screen. Screen 8's entry turns its AI on. Screen 32's entry
     * clears its queue, turns the AI off and queues a scripted walk, and onUpdate waits on
     * hero.isBusy() for that walk.
     * Receives queued moves from handleMenuInput when screenFlags bit 0x4000 is set: two entries each
     * time, from a screen edge to the horizontal centre.
     */
    // <editor-fold defaultstate="collapsed" desc=" Variables ">
    public static Creature hero = new Creature();
    public static Creature companionA = new Creature();
    public static Creature companionB = new Creature();
    public static Random random = new Random();
    /**
     * Each nonzero entry packs a kind in bits 0-3, drawn as frame 33 + kind, x in bits 4-13 and y
     * in bits 14-23. Zero marks an empty slot, so the kind must be 1..15 for a pellet to show.
     * Each used slot packs a count of 1 to 5 in bits 0–3, x in bits 4–13 and y in bits 14–23, and
     * 0 marks an empty slot. So 20 slots hold at most 100, the same cap adjustStat puts on slimeLevel.
     * Each nonzero entry packs hit points in bits 0-3, x in bits 4-13 and y in bits 14-23; an
     * entry with zero hit points and zero position packs to 0, which marks it free.
     */
    public static int[] slimeBlobs = new int[20];
    /**
     * Mirrored one-to-one with flags[56..79] by unpackSave and packSave.
     * Holds one level value (0 to 4) per value of clockTens. initStageTable redraws it each time
     * clockTens wraps to 0, and resetSave copies it into flags 56–79.
     */
    public static byte[] stageTable = new byte[24];
    /**
     * Event slots are packed by addBubble and decoded in paintGame. A value of 0 means the slot is
     * free, so an entry that packs to 0 counts as free.
     * A slot equal to 0L is empty and skipped; the bit layout is given above the loop in
     * updatePet.
     */
    public static long[] bubbles = new long[20];
    public static int pendingCount;
    public static long lastTankAnimTime;
    public static int tankAnimFrame;
    public static int bubbleInterval;
    public static long lastBubbleTime;
    public static int starfishX;
    public static int starfishY;
    public static int starfishTargetX;
    public static int starfishStep;
    public static int starfishState;
    public static int starfishTimer;
    public static int gridMinX;
    public static int gridMinY;
    public static int gridMaxX;
    public static int gridMaxY;
    public static long lastUpdateTime;
    public static int clockPeriod;
    public static int timeStep;
    public static int codeDuration;
    public static int tankFeel;
    public static boolean winEnding;
    public static int brightness;
    public static int slimeTint;
    public static long codeShownTime;
    public static int currentCode;
    /**
     * Queue of 4-bit codes: queueCode writes at nibble codeCount and updatePet reads the low nibble
     * and shifts right, so codes come out in the order they were added.
     */
    public static long codeBits;
    public static int codeCount;
    public static int chestState;
    /**
     * clockTens indexes SHADE_CURVE in updatePalette, so it must stay in 0..23; slimeLevel is used
     * as slimeLevel / 25, which gives a 0..4 weight when slimeLevel runs from 0 to 100.
     */
    public static int clockTens;
    public static int clockOnes;
    public static int gaugeSetting;
    public static int changeTimer;
    public static int slimeLevel;
    public static int dayScore;
    public static int walkCycle;
    public static int hilightTimer;
    public static int favouriteFood;
    public static int lastMealHour;
    public static int scrollWait;
    public static int escapeMeter;
    public static int lastEscapeMeter;
    public static int fullness;
    public static int happiness;
    public static int fun;
    public static int loadStepsTotal;
    public static int dayCount;
    public static int unhappyCount;
    public static int hungryCount;
    public static int uncomfortableCount;
    public static int foodCatchLevel;
    public static int ringsLevel;
    public static int memoryLevel;
    public static int cameraX;
    public static int cameraY;
    /**
     * Set on screen 0 to canvasWidth, capped at 180; hudHeight is likewise canvasHeight capped at
     * 180.
     */
    public static int hudWidth;
    public static int hudHeight;
    public static int loadStepsDone;
    public static int itemB;
    public static int tankAnimX;
    public static int tankAnimY;
    /**
     * Value of flags[4] last adopted by screen 38. Screens 37 and 38 compare it with flags[4] to
     * decide whether sprites need laying out again, and screen 34 zeroes it after passing it to
     * resetFishSlot.
     */
    public static int activeFish;
    /**
     * Value of flags[3] last seen on entry to screen 8; a change since then triggers a reload
     * using dirtyFlags.
     */
    public static int activeTank;
    /**
     * gameStrings index for the left command label. Every entry resets it to -1, which means keep
     * the current labels. onUpdate relabels only when it is set and differs from appliedLabelId.
     */
    public static int commandLabelId;
    /**
     * Last commandLabelId applied to the labels. Screen 30 writes blank labels and zeroes it, so any later
     * commandLabelId other than 0 relabels again.
     */
    public static int appliedLabelId;
    /**
     * Image slots shared by the asset groups. Several groups write the same slot: slots 3, 4, 7 and
     * 8 take whichever fish's set is loaded, slot 12 is shared by groups 256, 512 and 1024, and slot
     * 14 by groups 64 and 8192.
     * Sized to 22 in the static block; the drawing code here uses items 3 and 4 for the hero, 9
     * for digits, and 11 and 12 with commonData and miniGameData.
     * Image slots read by index: 0 to 2 for the screen 1 sequence, 9 for aquariumData sprites, 14
     * for gaugeData sprites.
     */
    // Sizes set here fix the limits the methods rely on: 20 items, 22 images, 2 fonts, an
    // 81-byte save buffer and a 768-byte palette.
    public static Image[] images = new Image[22];
    public static BitmapFont[] fonts = new BitmapFont[2];
    /**
     * Six rectangles of four ints each, filled by setScreenRect. onDraw also reads single slots,
     * for example 20 and 21 as the anchor for bottom-centred text.
     */
    public static int[] layout = new int[24];
    /**
     * Like the arrays below, these hold 8-byte frame records, one per sprite index, in the layout
     * read by drawSprite.
     */
    public static byte[] aquariumData;
    public static byte[] heroData1;
    public static byte[] heroData2;
    public static byte[] companionAData;
    public static byte[] companionBData;
    public static byte[] commonData;
    public static byte[] miniGameData;
    public static byte[] gaugeData;
    public static byte[] starfishData;
    public static byte[] chestData;
    public static byte[] menuData;
    public static byte[] tankAnimData;
    public static byte[] endsceneData;
    /**
     * Reset at the start of each onDraw and set by any branch that needs flushBuffer at the end of
     * the frame.
     * Set true at the end of every drawOverlay pass that is not cut short by the 0x20000000 hide
     * bit.
     */
    public static boolean drawn;
    /**
     * Save image: flags[4] picks the slot block and flags[5..10] hold values shared by all slots.
     * The three 15-byte slot blocks lie at 11..25, 26..40 and 41..55, and 56..79 hold stageTable.
     * Layout as written by resetSave: 0–10 are single settings, three 15-byte stat blocks start at
     * 11, 26 and 41, and the stage table fills 56–79.
     * Index 3 picks the tank variant. The value 0 or 1 selects one of the two tank palette, image
     * and animation sets; any other value queues none of them.
     * flags has 81 bytes, 80 of game data plus a final language byte; palette holds 256 RGB
     * triples (768 bytes); scenePalette must also hold 768 bytes, because the default branch of
     * updatePalette reads up to index 767.
     * 81 entries (indices 0..80). Index 3 is compared with activeTank and index 4 with activeFish to detect
     * changes between screen visits.
     * Option bytes; this class reads and writes slots 0, 2, 3 and 4.
     */
    public static byte[] flags = new byte[81];
    /**
     * Each set bit names one image still to load; which file a bit stands for is fixed by the
     * branch chain in loadNextAsset.
     * onUpdate does no other work while any of the three pending masks is nonzero; it calls
     * loadNextAsset once per frame instead.
     */
    public static long pendingImages;
    /**
     * Each set bit names one byte-data file still to load, mapped to its file by the branch chain
     * in loadNextAsset.
     */
    public static long pendingData;
    /**
     * Each set bit names one palette still to load, except bit 64, which stands for the updatePalette
     * step.
     */
    public static long pendingPalettes;
    /**
     * One bit per asset group. The bit is set as soon as the group is queued, not when its loads
     * finish, and it is cleared when the group's slots are nulled.
     * When nonzero, masked copies are passed to updateLoadFlags on entry to screens 8, 32, 33, 34
     * and 38; zero skips those calls, or on screen 32 falls back to a fixed mask.
     */
    public static int dirtyFlags;
    /**
     * 0 when the confirm screen is reached from the options menu, 1 when it is reached from the
     * mode menu; doConfirmMenu branches on it.
     */
    public static int confirmSource;
    public static byte[] palette = new byte[768];
    public static byte[] commonPalette;
    public static byte[] scenePalette;
    public static int pngBufferSize;
    public static byte[] pngBuffer;
    /**
     * Starts with four 100s, steps down by 25 every two entries to six zeros, then climbs back to
     * 100 the same way, for 24 entries in all.
     * Indexed by clockTens (0–23): 100 at 0–3 and 22–23, 0 at 10–15, changing in steps of 25
     * between.
     * Percent weights indexed by clockTens; the table rises and falls symmetrically, with 0 in the
     * middle entries and 100 at both ends.
     */
    private static final byte[] SHADE_CURVE = {100, 100, 100, 100, 75, 75, 50, 50, 25, 25, 0, 0, 0, 0, 0, 0, 25, 25, 50, 50, 75,
            75, 100, 100};
    // Each entry packs an x percentage in the high and a y percentage in the low 16 bits.
    private static final int[] CURVE_POINTS = {6553650, 6488122, 6291523, 6094923, 5767250, 5374040, 4915293, 4391008, 3801187,
            3276900};
    /**
     * Fill colours for the circle around a type-5 slot, indexed by its 2-bit variant, so exactly
     * four entries are needed.
     */
    public static final int[] RING_COLORS = {16747520, 43264, 16712704, 820401};
    /**
     * One entry is added every third frame in hint state 2, so a full run raises starfishY by
     * 0+11+13+14 = 38, the margin checked before entering that state.
     */
    public static final int[] DROP_STEPS = {0, 11, 13, 14};
    /**
     * 0 for plain screens. A nonzero value makes onEnter call resetLevel after the switch,
     * unless keepHeldState is set.
     */
    public static int screenMode;
    /**
     * History of up to seven 9-bit cell masks for mode 3, newest in the low nine bits; each shot
     * shifts older entries up by nine and the oldest drops off the top.
     */
    public static long cellHistory;
    public static int eventFlags;
    public static int systemFlags;
    public static int phaseFlags;
    public static int backLayerMask;
    public static int frontLayerMask;
    public static int topLayerMask;
    public static int bannerKind;
    public static int hudCenterX;
    /**
     * Indexed by the param of handleToken tokens 8 and 9, so that param must be 0..19. Bits 30-33 of
     * each entry form a 4-bit field that those tokens rewrite.
     * Bit layout read by updateItems: type 0-3 (0 is empty), x 4-13, y 14-23, dir 24-25, maxTicks
     * 26-29, state 30-33, counter 34-37, toggle 38-39, wait 40-45.
     */
    // Packed slot entries: bits 0-3 type, 4-13 x, 14-23 y, 24-25 variant, 30-33 mode, 38-39 state, 40-45 radius
    // Packed objects: bits 0-3 type, 4-13 x, 14-23 y, 24-25 lane,
    // 26-29 speed, 30-33 state, 34-37 extra, 38-39 phase.
    public static long[] items = new long[20];
    /**
     * Three entries each, zeroed by resetLevel; mode 2 then sets spawnLimits[0] to 1.
     * Decremented when a type 1, type 2 or type 3 slot expires, in that index order.
     * Indexed by spawn kind 0 to 2. initLevel sets the limits, the spawner raises the counts, and
     * removing a type 1 object lowers count 0, which lets another kind 0 object spawn.
     */
    public static int[] spawnCounts = new int[3];
    public static int[] spawnLimits = new int[3];
    public static int iconIndex;
    public static int iconTicks;
    public static int swimSpeed;
    public static int aimX;
    public static int aimY;
    public static int cursorX;
    public static int cursorY;
    public static int frameOffset;
    public static int frameTicks;
    public static int ticksPerFrame;
    public static int actionFrames;
    public static int cursorWidth;
    public static int cursorHeight;
    public static int halfWidth;
    public static int halfHeight;
    public static int quarterWidth;
    public static int quarterHeight;
    public static int gameLevel;
    public static int startLevel;
    public static int rowWidth;
    public static int rowHeight;
    public static int cursorStartY;
    public static int energy;
    public static int maxEnergy;
    public static boolean blinkOn;
    public static int roundScore;
    public static int roundGoal;
    public static int gridGapX;
    public static int gridGapY;
    /**
     * Used in initLevel as a position counter that cycles from 0 to groupSize - 1 and is reset to
     * 0 afterwards. checkCompletion compares it with groupSize.
     */
    public static int pickCount;
    public static int groupSize;
    public static int groupCount;
    /**
     * Stack of 4-bit entries, each holding a chosen digit plus one, so a zero nibble never matches
     * an entry. initLevel checks its low 10 nibbles to keep digits unique.
     */
    public static long usedDigits;
    public static long lastFireTime;
    public static int selectedIndex;
    /**
     * Read two bits per step as a slot number 0-3: step n uses bits 2n and 2n+1, so low bits
     * 0b1001 give slot 1 and then slot 2.
     */
    public static long sequenceBits;
    public static int sequencePos;
    public static int resultIcon;
    /**
     * Each entry packs 2-bit fields that drawGameLayer reads in pairs, one pair per sprite placed around
     * a type-5 slot.
     * Each entry holds twelve 2-bit steps, the first in the top pair.
     */
    public static int[] rotations = new int[4];
    public static int spawnInterval;
    public static long phaseStartTime;
    public static long lastSpawnTime;
    public static long lastHitTime;
    public static int soundPending;
    public static int soundId;
    public static int soundLoop;
    public static int timerTicks;
    public static long lastFlashTime;
    public static long loadDoneTime;
    /**
     * Bit set chosen per screen in onEnter and tested bit by bit in onUpdate each frame: 0x8000
     * runs handleMenuInput, 0x2000 runs updatePet, 0x80000 runs updateStats, 0x20000 runs
     * updateRound, 0x2000000 counts wipeOffset, and 0x40000 enables scrolling.
     * Bit flags read by onDraw to pick layers and the loading and message branches. Command
     * handling and doConfirmMenu clear some of them.
     * Bit set read by drawOverlay and handleMenuInput. 0x20000000 hides the whole overlay, and
     * 0x40000000 through 0x800000000 each enable one drawn part. 0x10000 enables the close key and
     * 0x4000 the hero moves.
     */
    public static long screenFlags;
    /**
     * Bit 0x01 asks onDraw to clear the frame first, and bit 0x04 asks it to draw the bottom
     * label.
     */
    public static int loadingFlags;
    /**
     * Set by screens 11 and 12. While it is set, resetLevel is skipped. Entering any other
     * screen clears it during that same entry, also without calling resetLevel.
     */
    public static boolean keepHeldState;
    /**
     * Packs 4-bit fields that seed selectedRow on menu entry. Screen 4 reads bits 0-3, screens
     * 5/27 bits 4-7, screen 7 bits 8-11, screen 6 bits 12-15, screen 15 bits 16-19 and screen 13
     * bits 20-23. For example, 0x2310 gives screen 5 the value 1.
     * Packs one 4-bit saved selection per screen: screen 4 in bits 0-3, screens 5 and 27 in bits
     * 4-7, 7 in 8-11, 6 in 12-15, 15 in 16-19 and 13 in 20-23.
     */
    public static int menuSelections;
    /**
     * Sound state requested by the current screen. It is 1 (with musicTune 5) on sounding menus and 0
     * (with musicTune -1) elsewhere. onUpdate acts on it only when it differs from musicState.
     */
    public static int musicRequest;
    public static int musicTune;
    public static int countD;
    /**
     * Sound state last acted on. After handling a change, onUpdate copies musicRequest here and musicTune
     * into lastMusicTune, so the sound block runs once per change.
     */
    public static int musicState;
    public static int lastMusicTune;
    public static int countG;
    /**
     * Screen that screens 37 and 39 return to. A value of 3 also changes how screens 37 and 38
     * treat flags[4].
     */
    public static int returnScreen;
    /**
     * Frame counter for screen 32. Entry resets it to 0, and it then rises by one per frame once
     * bit 0x2000000 is set.
     */
    public static int wipeOffset;
    /**
     * Number of 10-pixel rows covering hudHeight, rounded up. A hudHeight of 175 gives 17,
     * raised to 18 because 170 < 175.
     */
    public static int wipeSpacing;
    /**
     * Read by drawGameLayer as the sprite position right after each circlePoint call.
     * Outputs of circlePoint, which callers read after each call.
     */
    public static int drawX;
    public static int drawY;
    /**
     * Source-row offsets for the wave, built by initDistanceTable and read by drawWave for rows 1
     * to 29.
     * Runs after the field initializers above. distTable and crcTable must exist before
     * initDistanceTable or crc32 runs, and the CRC table stays empty until its first use.
     */
    private static byte[] distTable = new byte[30];
    /**
     * Current wave offset. updateWave swings it between -11 and 11 with step 1, and as far as -13
     * or 13 in fast mode.
     */
    private static short waveOffset;
    /**
     * Countdown of fast-mode updates, reloaded to 45.
     */
    private static short fastWaveTimer;
    /**
     * Wave direction, true while waveOffset is rising.
     */
    private static boolean waveRising;
    /**
     * Fast mode: while set, waveOffset moves by 3 instead of 1.
     */
    private static boolean fastWave;
    /**
     * Selected cheat entry, kept in 0..12 by the wraparound in handleCheatInput; drawCheatMenu
     * labels the same indices.
     */
    public int cheatIndex;
    public boolean showStats;
    public static int[] overlayX = new int[4];
    public static int[] overlayY = new int[4];
    /**
     * While false, runCommand ignores every command code.
     */
    public static boolean menuReady;
    public static boolean overlayShown;
    /**
     * Pending transition flags. setDialogState writes them and handleMenuInput consumes them, then
     * zeroes them; while nonzero, further setDialogState requests are ignored.
     */
    public static int transitionBits;
    /**
     * Index of the entry whose label the bar shows. chosenEntry holds the newly chosen index until the
     * transition is consumed.
     */
    public static int shownEntry;
    /**
     * Start y of overlayY[0] when a slide began. drawOverlay divides by it to size the strip.
     */
    public static int slideStartY;
    public static int chosenEntry;
    public static int barLines;
    public static int dialogTextId;
    public static int extraLoadGroups;
    public static int infoTextId;
    /**
     * Target parked when a footer message diverts transitionTarget to 28; a later request with targetScreen 29 resumes
     * it.
     */
    public static int parkedTarget;
    public static int transitionTarget;
    public static int titleTextId;
    /**
     * CRC-32 lookup indexed by one byte value, filled on the first crc32 call.
     */
    public static long[] crcTable = new long[256];
    public static boolean crcReady;
    // </editor-fold>

    /**
     * Loads the working values from flags. flags[4] selects which of the
     * three slot blocks holds the values for favouriteFood .. uncomfortableCount.
     */
    private static void unpackSave() {
        // The shared values sit in flags[5..10] whatever slot is chosen. Java bytes are signed, so
        // each single-byte value reads back in -128..127.
        chestState = flags[5];
        clockTens = flags[6];
        gaugeSetting = flags[7];
        slimeLevel = flags[8];
        // A two-byte big-endian value: the high byte keeps its sign and the low byte is masked to
        // 0..255. For example, flags[9]=1 and flags[10]=(byte)0xF4 give 256 + 244 = 500, and the
        // full range is -32768..32767.
        dayScore = (flags[9] << 8) | (flags[10] & 0xFF);
        
        // Slots are not stored in index order: slot 0 uses flags[11..25], slot 1 uses
        // flags[41..55] and slot 2 uses flags[26..40]. Any other flags[4] leaves favouriteFood
        // through uncomfortableCount unchanged.
        switch (flags[4]) {
            case 0:
                favouriteFood = flags[11];
                lastMealHour = flags[12];
                escapeMeter = flags[13];
                lastEscapeMeter = flags[14];
                fullness = flags[15];
                happiness = flags[16];
                fun = flags[17];
                dayCount = (flags[18] << 8) | (flags[19] & 0xFF);
                unhappyCount = (flags[20] << 8) | (flags[21] & 0xFF);
                hungryCount = (flags[22] << 8) | (flags[23] & 0xFF);
                uncomfortableCount = (flags[24] << 8) | (flags[25] & 0xFF);
                break;
                
            case 1:
                favouriteFood = flags[41];
                lastMealHour = flags[42];
                escapeMeter = flags[43];
                lastEscapeMeter = flags[44];
                fullness = flags[45];
                happiness = flags[46];
                fun = flags[47];
                dayCount = (flags[48] << 8) | (flags[49] & 0xFF);
                unhappyCount = (flags[50] << 8) | (flags[51] & 0xFF);
                hungryCount = (flags[52] << 8) | (flags[53] & 0xFF);
                uncomfortableCount = (flags[54] << 8) | (flags[55] & 0xFF);
                break;
                
            case 2:
                favouriteFood = flags[26];
                lastMealHour = flags[27];
                escapeMeter = flags[28];
                lastEscapeMeter = flags[29];
                fullness = flags[30];
                happiness = flags[31];
                fun = flags[32];
                dayCount = (flags[33] << 8) | (flags[34] & 0xFF);
                unhappyCount = (flags[35] << 8) | (flags[36] & 0xFF);
                hungryCount = (flags[37] << 8) | (flags[38] & 0xFF);
                uncomfortableCount = (flags[39] << 8) | (flags[40] & 0xFF);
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
        flags[5] = (byte) chestState;
        flags[6] = (byte) clockTens;
        flags[7] = (byte) gaugeSetting;
        flags[8] = (byte) slimeLevel;
        // Each int is cut to its low 8 or 16 bits, so out-of-range values wrap. A slimeLevel of
        // 200 is stored as -56 and unpackSave reads back -56. A dayScore of 70000 keeps only
        // 70000 & 0xFFFF = 4464.
        flags[9] = (byte) ((dayScore >> 8) & 0xFF);
        flags[10] = (byte) (dayScore & 0xFF);
        
        // Uses the same slot-to-range mapping as unpackSave, so a round trip restores the same
        // fields. An unknown flags[4] writes only the shared bytes and stageTable.
        switch (flags[4]) {
            case 0: // flags[11..25]
                flags[11] = (byte) favouriteFood;
                flags[12] = (byte) lastMealHour;
                flags[13] = (byte) escapeMeter;
                flags[14] = (byte) lastEscapeMeter;
                flags[15] = (byte) fullness;
                flags[16] = (byte) happiness;
                flags[17] = (byte) fun;
                flags[18] = (byte) ((dayCount >> 8) & 0xFF);
                flags[19] = (byte) (dayCount & 0xFF);
                flags[20] = (byte) ((unhappyCount >> 8) & 0xFF);
                flags[21] = (byte) (unhappyCount & 0xFF);
                flags[22] = (byte) ((hungryCount >> 8) & 0xFF);
                flags[23] = (byte) (hungryCount & 0xFF);
                flags[24] = (byte) ((uncomfortableCount >> 8) & 0xFF);
                flags[25] = (byte) (uncomfortableCount & 0xFF);
                break;
                
            case 1: // flags[41..55]
                flags[41] = (byte) favouriteFood;
                flags[42] = (byte) lastMealHour;
                flags[43] = (byte) escapeMeter;
                flags[44] = (byte) lastEscapeMeter;
                flags[45] = (byte) fullness;
                flags[46] = (byte) happiness;
                flags[47] = (byte) fun;
                flags[48] = (byte) ((dayCount >> 8) & 0xFF);
                flags[49] = (byte) (dayCount & 0xFF);
                flags[50] = (byte) ((unhappyCount >> 8) & 0xFF);
                flags[51] = (byte) (unhappyCount & 0xFF);
                flags[52] = (byte) ((hungryCount >> 8) & 0xFF);
                flags[53] = (byte) (hungryCount & 0xFF);
                flags[54] = (byte) ((uncomfortableCount >> 8) & 0xFF);
                flags[55] = (byte) (uncomfortableCount & 0xFF);
                break;
                
            case 2: // flags[26..40]
                flags[26] = (byte) favouriteFood;
                flags[27] = (byte) lastMealHour;
                flags[28] = (byte) escapeMeter;
                flags[29] = (byte) lastEscapeMeter;
                flags[30] = (byte) fullness;
                flags[31] = (byte) happiness;
                flags[32] = (byte) fun;
                flags[33] = (byte) ((dayCount >> 8) & 0xFF);
                flags[34] = (byte) (dayCount & 0xFF);
                flags[35] = (byte) ((unhappyCount >> 8) & 0xFF);
                flags[36] = (byte) (unhappyCount & 0xFF);
                flags[37] = (byte) ((hungryCount >> 8) & 0xFF);
                flags[38] = (byte) (hungryCount & 0xFF);
                flags[39] = (byte) ((uncomfortableCount >> 8) & 0xFF);
                flags[40] = (byte) (uncomfortableCount & 0xFF);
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
     * Applies one token by type. Types 0 and 1 set chestState, which paintGame uses as the frame of
     * the sprite at (110,153). Types 6 and 7 clear one bit of eventFlags. Types 8 and 9 move the
     * mark bit between backLayerMask and frontLayerMask and rewrite items[param]. Type 10 calls
     * returnToTank, and any other type changes nothing.
     */
    public static void handleToken(int type, int param) {
        boolean spawnBubble = false;
        switch (type) {
            case 0:
                chestState = 1;
                break;
            case 1:
                spawnBubble = true;
                chestState = 2;
                break;
            case 2:
            case 3:
                spawnBubble = true;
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
                frontLayerMask &= -3;
                backLayerMask &= -3;
                long itemEntry = items[param];
                // Bits 30-33 are cleared and then set to 5 for type 8 (0x140000000 >> 30) or to 7
                // for type 9 (0x1c0000000 >> 30). Other bits of the entry are kept. A param
                // outside 0..19 throws on the array access.
                itemEntry &= ~0x3c0000000L;
                if (type == 8) {
                    backLayerMask |= 2;
                    itemEntry |= 0x140000000L;
                } else {
                    frontLayerMask |= 2;
                    itemEntry |= 0x1c0000000L;
                }
                items[param] = itemEntry;
                break;
            case 10:
                returnToTank();
                break;
            default:
                break;
        }
        // Tokens 1, 2 and 3 queue a type-1 event at the fixed point (110,153) through addBubble. If
        // bubbles has no free slot, the event is dropped.
        if ( spawnBubble ) addBubble(110, 153, 1);
    }

    /** Packs x, y and type into the first free slot of bubbles. */
    private static void addBubble(int x, int y, int type) {
        // Scans from slot 0, so the lowest free slot is reused first. When all 20 are taken,
        // nothing is stored and no error is raised.
        for ( int i = 0; i < 20; i++ )
            if ( bubbles[i] == 0L ) {
                // x takes bits 0-9 and y starts at bit 10, so both must be 0..1023, or a larger y
                // spills into the direction bits 20-21 that paintGame reads. Direction bits are
                // never set here, so events from addBubble always draw with dir 0. The type must be
                // 0..3 to fit bits 38-39.
                bubbles[i] = x | ((long) y << 10) | ((long) type << 38);
                return;
            }
    }

    /**
     * setupCreatures — prepare the hero and the two other creatures.
     *
     * The other two creatures take the two indices (0..2) that the hero,
     * chosen by activeFish, does not use.
     */
    private static void setupCreatures() {
        hero.init(activeFish, true);
        // On screen 3 the hero starts at 100 health; otherwise it carries over happiness, which
        // unpackSave loads from the active slot.
        hero.setHappiness(screen == 3 ? 100 : happiness);
        hero.clearQueue();
        hero.setAiEnabled( true );
        hero.setHome( (hudWidth >> 1), (hudHeight >> 1) );
        hero.setHidePoint( 110, 153 );
        // A chestState of 1, as set by token 0, is promoted to 2; other values stay as they are.
        if ( chestState == 1 ) chestState = 2;

        int kindA = 0, kindB = 0;
        // For example, activeFish 1 gives the other two creatures indices 0 and 2. An activeFish outside 0..2
        // leaves both at 0, so both get index 0.
        switch ( activeFish ) {
            case 0: kindA = 1; kindB = 2; break;
            case 1: kindA = 0; kindB = 2; break;
            case 2: kindA = 0; kindB = 1; break;
            default: break;
        }
        companionA.init( kindA, false );
        companionB.init( kindB, false );
        // Each companion's home is set to the other's current position, read after both init
        // calls.
        companionA.setHome( companionB.posX, companionB.posY );
        companionB.setHome( companionA.posX, companionA.posY );
        companionA.setAiEnabled( true );
        companionB.setAiEnabled( true );
        companionA.setHappiness( 100 );
        companionB.setHappiness( 100 );
        companionA.clearQueue();
        companionB.clearQueue();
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
        slimeTint = -1;
        // Both timers restart from the same frame tick used as the seed below, so a given tick
        // always yields the same food spot.
        lastTankAnimTime =lastBubbleTime = GameCanvas.lastFrameTick;
        foodCatchLevel = ringsLevel = memoryLevel = 1;
        // Generate random food position within bounds
        random.setSeed( GameCanvas.lastFrameTick );
        gridMinX = 18;
        gridMinY = 19;
        // Margins of 18 and 19 on a 180-unit field give x bounds 18..162 and y bounds 19..161.
        gridMaxX = 180 - gridMinX;
        gridMaxY = 180 - gridMinY;
        // Only the low 8 bits of each random int are used, giving r in 0..255, reduced modulo the
        // span. So x = 18 + r % 144 lies in 18..161, e.g. r = 200 gives 18 + 56 = 74, and y = 19 +
        // r % 142 lies in 19..160. The upper bound itself is never reached.
        starfishX = gridMinX
            + ( random.nextInt() & 0xFF ) % ( gridMaxX - gridMinX );
        starfishY = gridMinY
            + ( random.nextInt() & 0xFF ) % ( gridMaxY - gridMinY );
        // starfishStep also drives the food animation frame in paintGame, so the food restarts at
        // frame 0.
        starfishStep = starfishState = 0;
        // The hero starts at the centre. The other two start at one third of the height, at one
        // third and two thirds of the width.
        hero.setPosition( (hudWidth >> 1), (hudHeight >> 1) );
        companionA.setPosition( (hudWidth / 3), (hudHeight / 3) );
        companionB.setPosition( (2 * hudWidth / 3), (hudHeight / 3) );
    }

    /**
     * Builds the end-of-round text into textBuffer, lays it out in fonts[0] and then reloads
     * state. The text uses the values current before the reload, because unpackSave runs only
     * after setText.
     */
    private void showResult()
    {
        // The alternate variant starts timer 4, the normal one timer 10.
        queueSound(winEnding ? 4 : 10, 0);
        textBuffer.setLength( 0 );
        textBuffer.append("<ac>");
        if (winEnding)
        {
            textBuffer.append( gameStrings[76] ).append("\n\n");

            textBuffer.append( gameStrings[71] );
        } else {
            textBuffer.append( gameStrings[70] );
        }
        textBuffer.append("\n\n");
        // Names the hero by kind through strings 10..12. Any other kind appends nothing, leaving
        // only the following space.
        switch (hero.kind)
        {
            case 0:
                textBuffer.append( gameStrings[10] );
                break;
            case 1:
                textBuffer.append( gameStrings[11] );
                break;
            case 2:
                textBuffer.append( gameStrings[12] );
        }
        textBuffer.append(" ");
        textBuffer.append(winEnding ? gameStrings[73]
            : gameStrings[72]);
        if (winEnding)
        {
            // Only the alternate text includes dayCount.
            textBuffer.append(dayCount);
            textBuffer.append(" ");
            textBuffer.append( gameStrings[74] );
            textBuffer.append("\n");
        }

        textBuffer.append("\n");
        if (winEnding)
        {
            textBuffer.append( gameStrings[75] );
        } else {
            switch (hero.kind)
            {
                case 0:
                    textBuffer.append( gameStrings[10] );
                    break;
                case 1:
                    textBuffer.append( gameStrings[11] );
                    break;
                case 2:
                    textBuffer.append( gameStrings[12] );
            }
            textBuffer.append(" ");
            // Picks the largest of the three counters; ties go to unhappyCount first, then
            // hungryCount. For example, unhappyCount 3, hungryCount 5 and uncomfortableCount 5 select
            // strings 79 and 82. The last else-if always matches when the earlier ones fail, since
            // max equals one of the three.
            int max = Math.max(unhappyCount,
                Math.max(hungryCount, uncomfortableCount));
            if (max == unhappyCount)
                textBuffer.append( gameStrings[78] );
            else if (max == hungryCount)
                textBuffer.append( gameStrings[79] );
            else if (max == uncomfortableCount)
                textBuffer.append( gameStrings[80] );
            textBuffer.append(" ");
            textBuffer.append( gameStrings[77] );
            textBuffer.append(" ");
            if (max == unhappyCount)
                textBuffer.append( gameStrings[81] );
            else if (max == hungryCount)
                textBuffer.append( gameStrings[82] );
            else if (max == uncomfortableCount)
                textBuffer.append( gameStrings[83] );
        }
        setText(textBuffer.toString(), fonts[0],
            hudWidth, (hudHeight >> 1));
        resetFishSlot( hero.kind );
        // Reloading from flags here replaces the slot values in memory, so any changes not first
        // written back by packSave are lost.
        unpackSave();
        saveState();
    }

    /**
     * Draws one game frame back to front: clear, background, animated scenery, the two companions,
     * hero shadow, the fixed sprite, queued events, layers around the hero, food, slime blobs, HUD and
     * optional numbers. World positions are shifted by (cameraX, cameraY), while HUD items use
     * fixed screen coordinates.
     */
    private void paintGame( Graphics graphics )
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, hudWidth, hudHeight);

        drawImage( graphics, images[15],
            (GameCanvas.bufferWidth >> 1) - cameraX, -cameraY,
            Graphics.HCENTER | Graphics.TOP);

        drawSprite( graphics, images[16],
            tankAnimData, tankAnimFrame, tankAnimX
                - cameraX, tankAnimY - cameraY, Graphics.LEFT | Graphics.TOP);

        // The frame index is frames * anim + frame; e.g. 4 frames per animation, anim 2 and frame
        // 1 give frame 9.
        drawSprite( graphics, images[7],
            companionAData, (companionA.frames
                * companionA.anim + companionA.frame),
            companionA.posX - cameraX,
            companionA.posY - cameraY, Graphics.HCENTER | Graphics.VCENTER);

        drawSprite( graphics, images[8],
            companionBData, (companionB.frames
                * companionB.anim + companionB.frame),
            companionB.posX - cameraX,
            companionB.posY - cameraY, Graphics.HCENTER | Graphics.VCENTER);

        // Both branches draw the same frame 12 at the fixed height 180 - layout[19], following the
        // hero's x. Nothing is drawn when posY is at most layout[16] and also below 180 -
        // layout[17].
        if ((hero.posY > layout[16])
            && (hero.posY < (180 - layout[17])))
        {
            drawSprite( graphics, images[9],
                aquariumData, 12, hero.posX - cameraX,
                ((180 - layout[19]) - cameraY),  Graphics.HCENTER | Graphics.VCENTER);
        } else if (hero.posY >= (180 - layout[17]))
        {
            drawSprite( graphics, images[9],
                aquariumData, 12, hero.posX - cameraX,
                ((180 - layout[19]) - cameraY), Graphics.HCENTER | Graphics.VCENTER);
        }

        // chestState selects the frame, so tokens 0 and 1 switch this sprite between frames 1 and 2.
        drawSprite( graphics, images[19],
            chestData, chestState, (110 - cameraX),
            (153 - cameraY), Graphics.HCENTER | Graphics.VCENTER);

        // Queue entries: x in bits 0-9, y in 10-19, direction in 20-21, type in 38-39
        for (int slot = 0; slot < 20; slot++) {
            long entry;
            if ((entry = bubbles[slot])
                != 0L) {
                int x = (int) (entry & 1023L);
                int y = (int) ((entry >> 10) &
                    1023L);
                int dir = (int) ((entry >> 20) &
                    3L);
                int type = (int) ((entry >> 38) &
                    3L);
                int spriteFrame = 0;

                // Type 0 uses frame 11 and type 1 picks a frame by direction. Types 2 and 3 keep
                // spriteFrame at 0.
                switch (type) {
                    case 0:
                        spriteFrame = 11;
                        break;
                    case 1:
                        // One 4-bit frame offset per direction
                        int dirFrames = 4128;

                        // 4128 is 0x1020, so the nibbles for dir 0..3 are 0, 2, 0, 1, and the
                        // frame is 7, 9, 7 or 8. For dir 1: (7 + 258) & 15 = 9.
                        spriteFrame = (7 + (dirFrames >> (4 * dir))) & 15;
                        break;
                    default:
                        break;
                }
                drawSprite( graphics, images[9],
                    aquariumData, spriteFrame, (x - cameraX),
                    (y - cameraY), Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // Flag bit 1024 puts layer 1 behind the hero and layer 2 in front, and later adds layer 3
        // clipped to the screen.
        if ( (screenFlags & 1024L) == 1024L)
            drawGameLayer(graphics, 1);

        if ( hero.active ) {
            drawHero( graphics,
                hero.posX - cameraX, hero.posY - cameraY);
        }

        if ( (screenFlags & 1024L) == 1024L)
            drawGameLayer(graphics, 2);

        drawWave(graphics);

        // The key prompt needs an active hero, flag bit 8 and a code other than -1. It draws frame
        // 27 and then the frame given by the low 4 bits of currentCode, e.g. 0x23 shows frame 3.
        if ( hero.active
            && (screenFlags & 8L) == 8L
            && (currentCode != -1)) {
            drawSprite( graphics, images[9],
                aquariumData, 27, hero.posX
                    - cameraX, hero.posY - cameraY, Graphics.HCENTER | Graphics.BOTTOM);

            drawSprite( graphics, images[9],
                aquariumData, currentCode & 15,
                hero.posX - cameraX,
                hero.posY - cameraY, Graphics.HCENTER | Graphics.BOTTOM);
        }

        // The food cycles through frames 0..3 as starfishStep grows.
        drawSprite( graphics, images[18],
            starfishData, (starfishStep % 4),
            starfishX - cameraX, starfishY
                - cameraY, Graphics.HCENTER | Graphics.VCENTER);
        if ( (screenFlags & 4096L) == 4096L) {
            for (int blob = 0; blob < 20; blob++)
                if ( slimeBlobs[blob] != 0 ) {
                    // The frame is 33 + kind, with x from bits 4-13 and y from bits 14-23 of the
                    // blob word.
                    drawSprite( graphics, images[9],
                        aquariumData, 34 + (slimeBlobs[blob] & 15) - 1,
                        (slimeBlobs[blob] >> 4 & 1023) - cameraX,
                        (slimeBlobs[blob] >> 14 & 1023) - cameraY, Graphics.HCENTER | Graphics.VCENTER);
                }
        }

        if ( (screenFlags & 1024L) == 1024L) {
            // pushClip and popClip are paired, so layer 3 stays within hudWidth by hudHeight and
            // the clip is restored before the HUD.
            pushClip(graphics, 0, 0,
                hudWidth, hudHeight);
            drawGameLayer(graphics, 3);
            popClip(graphics);
        }

        // Flag bit 4 shows the HUD. With bit 2097152 set, the clock shows only while blinkOn is
        // true and its separator is drawn steadily. Without that bit, the clock always shows and
        // the separator appears only when clockOnes is even.
        if ((screenFlags & 4L) == 4L) {
            if ( ((screenFlags
                & 2097152L) != 2097152L) || blinkOn) {
                // Frame 25 when clockTens is 8..19, otherwise frame 26.
                drawSprite(graphics, images[9],
                    aquariumData, (((clockTens >= 8) && (clockTens < 20)) ? 25 : 26),
                    2, 2, Graphics.LEFT | Graphics.TOP);
                drawNumber(graphics, clockTens, 2, 16, 3);

                if ( ((screenFlags
                    & 2097152L) == 2097152L) || (clockOnes % 2 == 0)) {
                    drawSprite( graphics, images[9],
                        aquariumData, 24, 40, 3, Graphics.LEFT | Graphics.TOP);
                }

                drawNumber(graphics, clockOnes, 2,
                    46, 3);
            }

            // Frame 28 and then frame 29 + tankFeel are drawn at the top-right corner.
            drawSprite(graphics, images[9],
                aquariumData, 28, (GameCanvas.bufferWidth - 1), 1, Graphics.RIGHT | Graphics.TOP);

            drawSprite(graphics, images[9],
                aquariumData, 29 + tankFeel,
                (GameCanvas.bufferWidth - 1), 1, Graphics.RIGHT | Graphics.TOP);
        }

        if ( showStats ) {
            // Five 3-digit values in a column 42 pixels in from the right edge, placed 14 pixels
            // apart.
            drawNumber(graphics, fun, 3,
                GameCanvas.bufferWidth - 42, 0);
            drawNumber(graphics, escapeMeter, 3,
                GameCanvas.bufferWidth - 42, 14);
            drawNumber(graphics, happiness, 3,
                GameCanvas.bufferWidth - 42, 28);
            drawNumber(graphics, slimeLevel, 3,
                GameCanvas.bufferWidth - 42, 42);
            drawNumber(graphics, fullness, 3,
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
        graphics.fillRect(0, 0, hudWidth, hudHeight);

        drawImage( graphics, images[20],
            (GameCanvas.bufferWidth >> 1), 0, Graphics.HCENTER | Graphics.TOP);

        drawSprite( graphics, images[21],
            endsceneData, 0, (GameCanvas.bufferWidth >> 1),
            0, Graphics.HCENTER | Graphics.TOP);

        drawText( graphics, 0, (hudHeight >> 1) );

        drawn = true;
    }

    /*
     * Drives a timed simulation whose state lives entirely in static fields. updatePet runs each
     * frame: a wandering state machine moves the point hero follows, bit-packed events in bubbles
     * are stepped and retired, two creatures chase each other, queued codes are shown one at a time,
     * and blinkOn toggles. updateStats advances a clock (clockOnes 0–59, clockTens 0–23) at most once
     * per clockPeriod ticks and pushes several 0–100 stats up and down by band rules. Those stats feed
     * back into motion through tankFeel, chestState and the pellet count that syncSlimeBlobs keeps equal to
     * slimeLevel. resetSave, resetFishSlot and initStageTable fill flags and the per-hour table with
     * defaults, and initStorage sets the timing periods before loading flags.
     */

    // Main game logic
    /* The Game class holds the game's state and its update routines. */
    private void updatePet() {
        // Advances the three-frame animation index once more than 100 ticks have passed; Math.abs
        // keeps the test working if the tick value goes backwards.
        if (Math.abs(GameCanvas.lastFrameTick - lastTankAnimTime) > 100L) {
            tankAnimFrame = (tankAnimFrame + 1) % 3;
            lastTankAnimTime = GameCanvas.lastFrameTick;
        }
        if (chestState != 2) {
            // A chestState of 0 spawns a shot every 5000 ticks and any other value except 2 every
            // 1000; 2 stops spawning.
            bubbleInterval = chestState == 0 ? 5000 : 1000;
            if (Math.abs(GameCanvas.lastFrameTick - lastBubbleTime) > bubbleInterval) {
                // The third argument is 1 when the low byte of a random int is a multiple of 5,
                // which is 52 of 256 values, roughly one shot in five.
                addBubble(110, 153, (random.nextInt() & 0xff) % 5 == 0 ? 1 : 0);
                lastBubbleTime = GameCanvas.lastFrameTick;
            }
        }
        // Each event is packed into a long: x (10 bits), ticks (10), dir (2), arg (4), phase (4), life (8), bubbleKind (2)
        for (int slot = 0; slot < 20; slot++) {
            long event;
            if ((event = bubbles[slot]) == 0L) {
                continue;
            }
            int bubbleX = (int) event & 0x3ff;
            int ticks = (int) (event >> 10) & 0x3ff;
            int dir = (int) (event >> 20) & 3;
            int arg = (int) (event >> 22) & 15;
            int phase = (int) (event >> 26) & 15;
            int life = (int) (event >> 30) & 0xff;
            int bubbleKind = (int) (event >> 38) & 3;
            int drop = 0;
            switch (phase) {
                case 0:
                    // Phase 0 runs for ticks steps. Every tenth step x moves by -1 or +1, and life
                    // counts down from 2 between turns, so dir cycles 0→1→2→3 once every third
                    // step.
                    if (ticks > 0) {
                        ticks--;
                        if (ticks % 10 == 0) {
                            bubbleX += 2 * ((random.nextInt() & 0xff) % 2) - 1;
                        }
                        if (life > 0) {
                            life--;
                        } else {
                            life = 2;
                            dir = (dir + 1) % 4;
                        }
                    } else {
                        // When ticks run out the event moves to phase 1 with 10 steps of life.
                        life = 10;
                        phase = 1;
                    }
                    break;
                case 1:
                    if (life > 0) {
                        life--;
                        // Phase 1 holds dir at 3 for those 10 steps and then drops the event; any
                        // other phase value leaves the event unchanged.
                        dir = 3;
                    } else {
                        drop = 1;
                    }
                    break;
                default:
                    break;
            }
            // Repacks the updated fields in the same layout; a dropped event becomes 0L, which
            // frees the slot.
            bubbles[slot] =
                    drop != 0
                            ? 0L
                            : bubbleX
                                    | ((long) ticks << 10)
                                    | ((long) dir << 20)
                                    | ((long) arg << 22)
                                    | ((long) phase << 26)
                                    | ((long) life << 30)
                                    | ((long) bubbleKind << 38);
        }
        // starfishState is the state of a wandering routine for the point (starfishX, starfishY) that hero
        // follows. starfishTimer is the countdown or direction used by the current state, starfishTargetX holds
        // a walk target and starfishStep a step index.
        switch (starfishState) {
            case 0:
                starfishStep = 0;
                // Picks 1 to 4: 1 waits, 2 may start a step sequence, 3 makes one clamped move,
                // and 4 does nothing, so state 0 runs again next frame.
                switch (1 + (random.nextInt() & 0xff) % 4) {
                    case 1:
                        starfishState = 1;
                        // The wait is an even number of frames from 10 to 28.
                        starfishTimer = 10 + 2 * ((random.nextInt() & 0xff) % 10);
                        break;
                    case 2:
                        // Gives one chance in ten (26 of 256 low-byte values), and only while
                        // starfishY has room for the full 38-unit rise before reaching gridMaxY.
                        if ((random.nextInt() & 0xff) % 10 == 0 && starfishY + 38 < gridMaxY) {
                            starfishState = 2;
                            starfishTimer = 2;
                        }
                        break;
                    case 3:
                        starfishState = 3;
                        starfishTimer = (random.nextInt() & 0xff) % 8;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if (starfishTimer > 0) {
                    starfishTimer--;
                    starfishStep = 0;
                } else {
                    starfishState = 0;
                }
                break;
            case 2:
                if (starfishTimer > 0) {
                    starfishTimer--;
                } else {
                    starfishTimer = 2;
                    // With starfishTimer reset to 2, a step happens every third frame. Four steps use all
                    // of DROP_STEPS, leaving starfishStep at 4, and control returns to state 0.
                    if (starfishStep <= 3) {
                        starfishY += DROP_STEPS[starfishStep++];
                    } else {
                        starfishState = 0;
                    }
                }
                break;
            case 3:
                // Each axis takes a 2-bit field of a packed constant, selected by the direction
                // 0–7 in starfishTimer, minus 1, giving a move of -1 to +2 units. starfishX is then clamped to
                // gridMinX..gridMaxX and starfishY to gridMinY..gridMaxY.
                starfishX =
                        Math.max(
                                gridMinX,
                                Math.min(
                                        starfishX
                                                + ((27200 >> 2 * starfishTimer) & 3)
                                                - 1,
                                        gridMaxX));
                starfishY =
                        Math.max(
                                gridMinY,
                                Math.min(
                                        starfishY
                                                + ((1700 >> 2 * starfishTimer) & 3)
                                                - 1,
                                        gridMaxY));
                // After the move the routine rests 20 frames in state 1, unless starfishY has reached
                // gridMaxY.
                starfishTimer = 20;
                starfishState = 1;
                if (starfishY == gridMaxY) {
                    starfishTimer = 15;
                    // At gridMaxY it walks left (state 4) if starfishX is under 90, otherwise right
                    // (state 5), one unit every 16 frames.
                    starfishState = starfishX < 90 ? 4 : 5;
                }
                break;
            case 4:
                if (starfishTimer > 0) {
                    starfishTimer--;
                } else {
                    starfishTimer = 15;
                    // Decreases starfishX until it reaches -18. It then picks a target 0–89 units past
                    // gridMinX, resets starfishY to gridMinY and walks back right in state 6.
                    if (starfishX + 18 > 0) {
                        starfishX--;
                    } else {
                        starfishTargetX = gridMinX + (random.nextInt() & 0xff) % 90;
                        starfishState = 6;
                        starfishY = gridMinY;
                    }
                }
                break;
            case 5:
                if (starfishTimer > 0) {
                    starfishTimer--;
                } else {
                    starfishTimer = 15;
                    // Mirrors state 4: walks right until starfishX reaches 198, then walks back left
                    // toward a new target in state 7.
                    if (starfishX - 18 < 180) {
                        starfishX++;
                    } else {
                        starfishTargetX = gridMinX + (random.nextInt() & 0xff) % 90;
                        starfishState = 7;
                        starfishY = gridMinY;
                    }
                }
                break;
            case 6: // Move right until starfishTargetX is reached
                if (starfishTimer > 0) {
                    starfishTimer--;
                } else {
                    starfishTimer = 15;
                    if (starfishX < starfishTargetX) {
                        starfishX++;
                    } else {
                        starfishState = 0;
                    }
                }
                break;
            case 7: // Move left until starfishTargetX is reached
                if (starfishTimer > 0) {
                    starfishTimer--;
                } else {
                    starfishTimer = 15;
                    if (starfishX > starfishTargetX) {
                        starfishX--;
                    } else {
                        starfishState = 0;
                    }
                }
                break;
        }
        // companionA and companionB take each other as home. Because companionA ticks first, companionB
        // reads companionA's position after this frame's tick, while companionA reads companionB's
        // from the previous frame.
        companionA.setHome(companionB.posX, companionB.posY);
        companionA.tick();
        companionB.setHome(companionA.posX, companionA.posY);
        companionB.tick();
        hero.setHome(starfishX, starfishY);
        hero.tick();
        updateWave();
        // While this flag bit is set, codes are taken from codeBits one at a time. Each stays in
        // currentCode for codeDuration ticks (3000 after initStorage) before the next is read.
        if ((screenFlags & 0x80000L) == 524288L) {
            if (codeCount >= 0) {
                if (currentCode == -1) {
                    // Example: from codeCount -1, queueCode(3) and queueCode(4) leave codeBits 0x43
                    // and codeCount 1. This reads 3, leaving 0x4 and count 0, and a later frame
                    // reads 4.
                    currentCode = (int) (codeBits & 0xfL);
                    codeBits >>= 4;
                    codeCount--;
                    codeShownTime = GameCanvas.lastFrameTick;
                }
            } else {
                // A negative count is pinned at -1, so the next queueCode writes at nibble 0.
                codeCount = -1;
            }
            if (currentCode != -1 && Math.abs(GameCanvas.lastFrameTick - codeShownTime) > codeDuration) {
                currentCode = -1;
            }
        }
        // The pellet count is always totalled, but pellets are added or removed to match slimeLevel
        // only while this flag bit is set.
        syncSlimeBlobs((screenFlags & 0x10000000L) == 268435456L);
        // Toggles blinkOn every 500 ticks while this flag bit is set; it keeps its last value when
        // the bit is cleared.
        if ((screenFlags & 0x200000L) == 0x200000L && Math.abs(GameCanvas.lastFrameTick - lastFlashTime) > 500L) {
            lastFlashTime = GameCanvas.lastFrameTick;
            blinkOn = !blinkOn;
        }
    }

    private void updateStats() {
        // Everything in this block runs at most once per clockPeriod ticks (1000 after initStorage),
        // whatever the frame rate.
        if (Math.abs(GameCanvas.lastFrameTick - lastUpdateTime) > clockPeriod) {
            if ((screenFlags & 0x100000L) == 1048576L) {
                // clockOnes wraps at 60, and the cases below fire only when it lands exactly on 0,
                // 5, 20, 35 or 50. With timeStep 2, cases 5 and 35 never fire. With the flag bit
                // clear, clockOnes stays put and the same case repeats every period.
                clockOnes = (clockOnes + timeStep) % 60;
            }
            switch (clockOnes) {
                case 0:
                    int feelScore = 0;
                    int happinessBand;
                    // Bands for happiness, fullness and fun: 66–100 scores 2, 33–65 scores 1, and
                    // anything lower scores 0. For the first two, a low band is also counted in
                    // unhappyCount or hungryCount.
                    if (((happiness >= 66 ? 1 : 0) & (happiness <= 100 ? 1 : 0)) != 0) {
                        happinessBand = 2;
                    } else if (((happiness >= 33 ? 1 : 0) & (happiness <= 65 ? 1 : 0)) != 0) {
                        happinessBand = 1;
                    } else {
                        happinessBand = 0;
                        unhappyCount++;
                    }
                    int fullnessBand;
                    if (((fullness >= 66 ? 1 : 0) & (fullness <= 100 ? 1 : 0)) != 0) {
                        fullnessBand = 2;
                    } else if (((fullness >= 33 ? 1 : 0) & (fullness <= 65 ? 1 : 0)) != 0) {
                        fullnessBand = 1;
                    } else {
                        fullnessBand = 0;
                        hungryCount++;
                    }
                    // Stat 2 lowers fun, so high slimeLevel drains fun by 8 per wrap and middle
                    // slimeLevel by 4; low slimeLevel costs nothing.
                    if (((slimeLevel >= 66 ? 1 : 0) & (slimeLevel <= 100 ? 1 : 0)) != 0) {
                        adjustStat(2, 8);
                    } else if (((slimeLevel >= 33 ? 1 : 0) & (slimeLevel <= 65 ? 1 : 0)) != 0) {
                        adjustStat(2, 4);
                    }
                    int funBand;
                    // fun's band sets how happiness and fullness change: +1/-2 when high, -6/-4
                    // in the middle, -12/-8 when low.
                    if (((fun >= 66 ? 1 : 0) & (fun <= 100 ? 1 : 0)) != 0) {
                        funBand = 2;
                        adjustStat(5, 1);
                        adjustStat(10, 2);
                    } else if (((fun >= 33 ? 1 : 0) & (fun <= 65 ? 1 : 0)) != 0) {
                        funBand = 1;
                        adjustStat(6, 6);
                        adjustStat(10, 4);
                    } else {
                        funBand = 0;
                        adjustStat(6, 12);
                        adjustStat(10, 8);
                    }
                    // tankFeel sets a score and stat changes. Levels 0 and 4 count toward uncomfortableCount,
                    // 0 and 1 drain slimeLevel, 3 and 4 restore it, and only 2 raises fun (by 5).
                    switch (tankFeel) {
                        case 0:
                            feelScore = 0;
                            uncomfortableCount++;
                            adjustStat(8, 1);
                            adjustStat(2, 10);
                            break;
                        case 1:
                            feelScore = 1;
                            adjustStat(8, 1);
                            adjustStat(2, 16);
                            break;
                        case 2:
                            feelScore = 2;
                            adjustStat(1, 5);
                            break;
                        case 3:
                            feelScore = 1;
                            adjustStat(7, 1);
                            adjustStat(2, 14);
                            break;
                        case 4:
                            feelScore = 0;
                            uncomfortableCount++;
                            adjustStat(7, 2);
                            adjustStat(2, 20);
                            break;
                    }
                    // clockTens advances once per clockOnes wrap and wraps at 24. At 0 the day's
                    // dayScore is judged, lastMealHour and dayScore are reset, and a new
                    // stage table is drawn.
                    clockTens = (clockTens + 1) % 24;
                    switch (clockTens) {
                        case 0:
                            // Each wrap adds at most 2+2+2+2 = 8 to dayScore, so 24 wraps give
                            // at most 192. A total from 61 to 192 raises escapeMeter by 6;
                            // otherwise it falls by 6.
                            if (((dayScore > 60 ? 1 : 0) & (dayScore <= 192 ? 1 : 0))
                                    != 0) {
                                adjustStat(3, 6);
                            } else {
                                adjustStat(4, 6);
                            }
                            lastMealHour = 0;
                            dayScore = 0;
                            dayCount++;
                            // The new table is read by the tankFeel lookup at the end of this same
                            // call; only resetSave copies it into flags.
                            initStageTable();
                            break;
                    }
                    // Every wrap also takes 5 from fun whatever its band, and hero's health is
                    // set from happiness after all the changes above.
                    adjustStat(2, 5);
                    hero.setHappiness(happiness);
                    // The score uses bands measured before this wrap's stat changes. At clockTens
                    // 0 it is added after the reset, so it counts toward the new day.
                    dayScore += happinessBand + fullnessBand + funBand + feelScore;
                    saveState();
                    break;
                // At 5, 20, 35 and 50, queueCode queues a code: 5 or 6 for tankFeel 0 or 3, 3 for low
                // fullness, 4 for low fun, and 0, 1 or 2 for high, middle or low happiness.
                case 5:
                    if (tankFeel == 0) {
                        queueCode(5);
                        break;
                    }
                    if (tankFeel == 3) {
                        queueCode(6);
                        break;
                    }
                    break;
                case 20:
                    if (fullness < 33) {
                        queueCode(3);
                    }
                    break;
                case 35:
                    if (fun < 33) {
                        queueCode(4);
                    }
                    break;
                case 50:
                    if (!(((happiness >= 66 ? 1 : 0) & (happiness <= 100 ? 1 : 0)) != 0)) {
                        if (((happiness >= 33 ? 1 : 0) & (happiness <= 65 ? 1 : 0)) != 0) {
                            queueCode(1);
                            break;
                        }
                        queueCode(2);
                        break;
                    }
                    queueCode(0);
                    break;
            }
            lastUpdateTime = GameCanvas.lastFrameTick;
        }
        // slimeLevel/25 gives a value 0–4 over slimeLevel's range. When it or the hour's brightness
        // changes, bits 0x802 of dirtyFlags are cleared and then set again.
        if (slimeTint != slimeLevel / 25 || brightness != SHADE_CURVE[clockTens]) {
            updateLoadFlags(dirtyFlags & ~0x802);
            updateLoadFlags(dirtyFlags | 0x802);
        }
        slimeTint = slimeLevel / 25;
        brightness = SHADE_CURVE[clockTens];
        if ((screenFlags & 0x20000000L) == 0x20000000L) {
            // escapeMeter is kept in 0–100, so this fires only at 0 or 100, with winEnding true
            // only at 100. It fires on every call while escapeMeter stays there.
            if (escapeMeter % 100 == 0) {
                winEnding = escapeMeter == 100;
                GameCanvas.setScreen(32);
            }
            // Above 75, a chestState of 0 becomes 2, which stops updatePet spawning shots.
            if (escapeMeter > 75 && chestState == 0) {
                chestState = 2;
                saveState();
            }
        }
        // The hour's stage value is shifted by gaugeSetting around 2 and clamped to 0–4. For example,
        // stage 3 with gaugeSetting 0 gives 1, and with gaugeSetting 4 gives min(4, 5) = 4.
        tankFeel = stageTable[clockTens];
        if (gaugeSetting < 2) {
            tankFeel = Math.max(0, tankFeel - (2 - gaugeSetting));
            return;
        }
        if (gaugeSetting > 2) {
            tankFeel = Math.min(4, tankFeel + (gaugeSetting - 2));
        }
    }

    private static void initStageTable() {
        for (int i = 0; i < 24; i++) {
            // Hours are grouped in threes, and each group takes a 3-bit base from a packed
            // constant. A 2-bit field of a second constant, picked at random among three, minus 1,
            // is added, and the sum is clamped to 0–4.
            stageTable[i] = (byte) Math.max(0, Math.min(((2737800 >> (i / 3) * 3) & 7) + ((36 >> 2 * ((random.nextInt() & 0xff) % 3)) & 3) - 1, 4));
        }
    }

    /**
     * Totals all slot counts into pendingCount. While adjust is true, it moves that total toward
     * slimeLevel one step at a time by changing a random slot.
     */
    private static void syncSlimeBlobs(boolean adjust) {
        pendingCount = 0;
        for (int i = 0; i < 20; i++) {
            if (slimeBlobs[i] != 0) {
                pendingCount += slimeBlobs[i] & 0xf;
            }
        }
        while (adjust && slimeLevel != pendingCount) {
            int slot = (random.nextInt() & 0xff) % 20;
            int count = slimeBlobs[slot] & 0xf;
            int px = (slimeBlobs[slot] >> 4) & 0x3ff;
            int py = (slimeBlobs[slot] >> 14) & 0x3ff;
            if (slimeLevel < pendingCount) {
                if (count > 0) {
                    count--;
                    pendingCount--;
                }
                // A slot whose count reaches 0 is cleared to 0 so it counts as empty again.
                if (count == 0) {
                    px = 0;
                    py = 0;
                }
            } else if (slimeLevel > pendingCount) {
                // An empty slot gets one pellet at a random point inside hero's min/max bounds,
                // and an occupied slot grows up to 5. A full slot is left as is and the loop draws
                // again.
                if (slimeBlobs[slot] == 0) {
                    count = 1;
                    px = hero.minX + (random.nextInt() & 0xff) % (hero.maxX - hero.minX);
                    py = hero.minY + (random.nextInt() & 0xff) % (hero.maxY - hero.minY);
                    pendingCount++;
                } else if (count < 5) {
                    count++;
                    pendingCount++;
                }
            }
            slimeBlobs[slot] = (px << 4) | (py << 14) | count;
        }
    }

    /**
     * Once codeCount is 10, further codes are dropped, so the highest nibble used is bits 40–43.
     */
    private static void queueCode(int code) {
        if (codeCount < 10) {
            codeCount++;
            codeBits |= (long) code << (4 * codeCount);
        }
    }

    /**
     * Stat ids come in raise/lower pairs: 1/2 fun, 3/4 escapeMeter, 5/6 happiness, 7/8 slimeLevel,
     * 9/10 fullness. Every result is clamped to 0–100, and unknown ids do nothing.
     */
    private static void adjustStat(int stat, int amount) {
        switch (stat) {
            case 1:
                fun = Math.min(fun + amount, 100);
                break;
            case 2:
                fun = Math.max(0, fun - amount);
                break;
            case 3:
                // Keeps the previous escapeMeter in lastEscapeMeter before changing it.
                lastEscapeMeter = escapeMeter;
                escapeMeter = Math.min(escapeMeter + amount, 100);
                break;
            case 4:
                lastEscapeMeter = escapeMeter;
                escapeMeter = Math.max(0, escapeMeter - amount);
                break;
            case 5:
                happiness = Math.min(happiness + amount, 100);
                break;
            case 6:
                happiness = Math.max(0, happiness - amount);
                break;
            case 7:
                slimeLevel = Math.min(slimeLevel + amount, 100);
                break;
            case 8:
                slimeLevel = Math.max(0, slimeLevel - amount);
                break;
            case 9:
                fullness = Math.min(fullness + amount, 100);
                break;
            case 10:
                fullness = Math.max(0, fullness - amount);
                break;
        }
    }

    private static void initSprites() {
        hero.enqueue(45, 45, 0);
        companionA.enqueue(90, 45, 1);
        companionB.enqueue(135, 45, 1);
    }

    /**
     * Gives each creature one of the columns 45, 90 and 135 according to hero.kind and activeFish. Any
     * pair not listed, including kind equal to activeFish, leaves all three at 0.
     */
    private static void layoutSprites() {
        int heroX = 0;
        int companionAX = 0;
        int companionBX = 0;
        switch (hero.kind) {
            case 0:
                switch (activeFish) {
                    case 1:
                        heroX = 135;
                        companionAX = 90;
                        companionBX = 45;
                        break;
                    case 2:
                        heroX = 90;
                        companionAX = 135;
                        companionBX = 45;
                        break;
                }
                break;
            case 1:
                switch (activeFish) {
                    case 0:
                        heroX = 135;
                        companionAX = 90;
                        companionBX = 45;
                        break;
                    case 2:
                        heroX = 90;
                        companionAX = 45;
                        companionBX = 135;
                        break;
                }
                break;
            case 2:
                switch (activeFish) {
                    case 0:
                        heroX = 135;
                        companionAX = 45;
                        companionBX = 90;
                        break;
                    case 1:
                        heroX = 90;
                        companionAX = 45;
                        companionBX = 135;
                        break;
                }
                break;
        }
        hero.setPosition(heroX, 45);
        hero.enqueue(2, 1, 300, 1);
        hero.enqueue(4, 90, 90, 10);
        companionA.setPosition(companionAX, 45);
        companionA.enqueue(2, 0, 150, 1);
        companionB.setPosition(companionBX, 45);
        companionB.enqueue(2, 0, 150, 1);
    }

    /** Returns true if none of the three sprites is busy. */
    private static boolean allIdle() {
        // Uses the non-short-circuit |, so isBusy is called on all three creatures every time.
        if (!(hero.isBusy() | companionA.isBusy() | companionB.isBusy())) {
            return true;
        }
        return false;
    }

    /**
     * Sets clockOnes to 0, settings 3–10 and all three stat blocks back to defaults; flags 0–2 are
     * reset only when resetOptions is true, and flag 80 is never written here.
     */
    private static void resetSave(boolean resetOptions) {
        clockOnes = 0;
        if (resetOptions) {
            flags[0] = 1;
            flags[1] = 1;
            flags[2] = 1;
        }
        flags[3] = 0;
        flags[4] = 0;
        flags[5] = 0;
        flags[6] = 8;
        flags[7] = 2;
        flags[8] = 0;
        flags[9] = 0;
        flags[10] = 64;
        resetFishSlot(-1);
        // Saves the current stage table into flags 56–79 and empties every pellet slot.
        for (int i = 0; i < 24; i++) {
            flags[56 + i] = stageTable[i];
        }
        for (int i = 0; i < 20; i++) {
            slimeBlobs[i] = 0;
        }
    }

    /** Resets the stat block of one slot (0, 1 or 2), or of all three when given -1. */
    private static void resetFishSlot(int which) {
        // All blocks share one 15-byte layout: a random value 0–2, then 8, 50, 50, 75, 75, 75 and
        // eight zeros. Slot 0 starts at 11, slot 2 at 26 and slot 1 at 41.
        if (which == -1 || which == 0) {
            flags[11] = (byte) ((random.nextInt() & 0xff) % 3);
            flags[12] = 8;
            flags[13] = 50;
            flags[14] = 50;
            flags[15] = 75;
            flags[16] = 75;
            flags[17] = 75;
            flags[18] = 0;
            flags[19] = 0;
            flags[20] = 0;
            flags[21] = 0;
            flags[22] = 0;
            flags[23] = 0;
            flags[24] = 0;
            flags[25] = 0;
        }
        if (which == -1 || which == 1) {
            flags[41] = (byte) ((random.nextInt() & 0xff) % 3);
            flags[42] = 8;
            flags[43] = 50;
            flags[44] = 50;
            flags[45] = 75;
            flags[46] = 75;
            flags[47] = 75;
            flags[48] = 0;
            flags[49] = 0;
            flags[50] = 0;
            flags[51] = 0;
            flags[52] = 0;
            flags[53] = 0;
            flags[54] = 0;
            flags[55] = 0;
        }
        if (which == -1 || which == 2) {
            flags[26] = (byte) ((random.nextInt() & 0xff) % 3);
            flags[27] = 8;
            flags[28] = 50;
            flags[29] = 50;
            flags[30] = 75;
            flags[31] = 75;
            flags[32] = 75;
            flags[33] = 0;
            flags[34] = 0;
            flags[35] = 0;
            flags[36] = 0;
            flags[37] = 0;
            flags[38] = 0;
            flags[39] = 0;
            flags[40] = 0;
        }
    }

    private static void initBuffers() {
        // flags gets its defaults before GameCanvas.init runs.
        resetSave(true);
        GameCanvas.init();
        pngBufferSize = 8800 * 2;
        pngBuffer = new byte[pngBufferSize];
    }

    private static void initStorage() {
        fonts[0] = new BitmapFont(0, 0, 0);
        fonts[1] = new BitmapFont(0, 1, 0);
        // Sets the update period read by updateStats, the clock step and how long a code stays in
        // currentCode; flags is then passed whole to loadSave.
        clockPeriod = 1000;
        timeStep = 1;
        codeDuration = 3000;
        GameCanvas.loadSave(flags, flags.length);
    }

    /*
     * Manages asset loading in two phases. updateLoadFlags compares a requested group bitmask with
     * dirtyFlags, nulls the image and data slots of groups no longer wanted, and sets bits in three
     * pending masks for groups newly wanted. loadNextAsset is then called repeatedly, and each call
     * loads the single highest-priority pending item into images or a byte-array field, then clears
     * its bit. All state is static and shared: the group bits in dirtyFlags, the pending masks, and
     * loadStepsTotal, which tells how many loading steps to expect. Loading is complete when all three masks
     * reach zero, and at that point bit 512 is set in screenFlags.
     */
   // Frees the asset groups not requested in groups, queues loading of the newly requested ones
   // as pending bits, and counts the pending loads in loadStepsTotal.
   private void updateLoadFlags(int groups) {
      // Resets the hint index and passes a single space as both command labels while loading
      // starts.
      appliedLabelId = -1;
      this.setCommandLabels(" ", " ");
      // The pending masks are rebuilt from scratch here while dirtyFlags keeps its bits.
      // loadNextAsset should therefore have emptied the masks before this runs again, or items
      // already marked in dirtyFlags will never be loaded.
      pendingImages = 0L;
      pendingData = 0L;
      pendingPalettes = 0L;
      // Bit 256 of screenFlags is set on every call and bit 512 cleared, since a load that held
      // only the updatePalette step may have left it; loadNextAsset sets bit 512 once the queue
      // is empty.
      screenFlags |= 256L;
      screenFlags &= -513L;
      // In the freeing phase, a group is released only if its dirtyFlags bit is set and groups
      // leaves it out, so groups that are both loaded and requested are left alone. In two's
      // complement -5 equals ~4, so this mask clears bit 4 alone; each later negative mask is
      // likewise the complement of its group bit.
      if((groups & 4) == 0 && (dirtyFlags & 4) != 0) {
         images[0] = null;
         images[1] = null;
         images[2] = null;
         dirtyFlags &= -5;
      }

      if((groups & 1) == 0 && (dirtyFlags & 1) != 0) {
         commonPalette = null;
         scenePalette = null;
         dirtyFlags &= -2;
      }

      if((groups & 8) == 0 && (dirtyFlags & 8) != 0) {
         images[9] = null;
         aquariumData = null;
         images[18] = null;
         starfishData = null;
         images[19] = null;
         chestData = null;
         images[13] = null;
         menuData = null;
         images[17] = null;
         dirtyFlags &= -9;
      }

      if((groups & 16) == 0 && (dirtyFlags & 16) != 0) {
         images[10] = null;
         dirtyFlags &= -17;
      }

      // Group 32 frees the four image slots and four byte arrays that every fish's set writes into,
      // whichever set was loaded.
      if((groups & 32) == 0 && (dirtyFlags & 32) != 0) {
         images[3] = null;
         heroData1 = null;
         images[4] = null;
         heroData2 = null;
         images[7] = null;
         companionAData = null;
         images[8] = null;
         companionBData = null;
         dirtyFlags &= -33;
      }

      if((groups & 64) == 0 && (dirtyFlags & 64) != 0) {
         images[14] = null;
         gaugeData = null;
         dirtyFlags &= -65;
      }

      if((groups & 128) == 0 && (dirtyFlags & 128) != 0) {
         images[11] = null;
         commonData = null;
         dirtyFlags &= -129;
      }

      // Groups 256, 512 and 1024 all use images[12] and miniGameData, so releasing any one of them
      // empties that shared slot.
      if((groups & 256) == 0 && (dirtyFlags & 256) != 0) {
         images[12] = null;
         miniGameData = null;
         dirtyFlags &= -257;
      }

      if((groups & 512) == 0 && (dirtyFlags & 512) != 0) {
         images[12] = null;
         miniGameData = null;
         dirtyFlags &= -513;
      }

      if((groups & 1024) == 0 && (dirtyFlags & 1024) != 0) {
         images[12] = null;
         miniGameData = null;
         dirtyFlags &= -1025;
      }

      if((groups & 2048) == 0 && (dirtyFlags & 2048) != 0) {
         images[15] = null;
         dirtyFlags &= -2049;
      }

      if((groups & 4096) == 0 && (dirtyFlags & 4096) != 0) {
         images[16] = null;
         tankAnimData = null;
         dirtyFlags &= -4097;
      }

      // Group 8192 uses the same images[14] and gaugeData as group 64.
      if((groups & 8192) == 0 && (dirtyFlags & 8192) != 0) {
         images[14] = null;
         gaugeData = null;
         dirtyFlags &= -8193;
      }

      // Frees both end-scene image slots and their data, whichever winEnding and activeFish choice
      // filled them.
      if((groups & 16384) == 0 && (dirtyFlags & 16384) != 0) {
         images[20] = null;
         images[21] = null;
         endsceneData = null;
         dirtyFlags &= -16385;
      }

      int bit;
      // In the queuing phase, a group's items are added only if the group is requested and not
      // already marked. The group is marked at once, so a repeated request is not queued twice.
      // Bits 1, 2 and 4 of pendingImages are the three logo images.
      if((groups & 4) != 0 && (dirtyFlags & 4) == 0) {
         pendingImages |= 7L;
         dirtyFlags |= 4;
      }

      // The common palette (bit 2) is always queued with group 1. The second palette depends on
      // the screen: screen 1 takes bit 1, screen 33 takes 4 or 8 by winEnding, and any other
      // screen chooses by flags[3]. All of these write scenePalette.
      if((groups & 1) != 0 && (dirtyFlags & 1) == 0) {
         pendingPalettes |= 2L;
         if(this.screen == 1) {
            pendingPalettes |= 1L;
         } else if(this.screen == 33) {
            pendingPalettes |= winEnding? 4L : 8L;
         } else {
            // flags[3] of 0 queues bit 32 and 1 queues bit 16; any other value queues no second
            // palette, yet group 1 is still marked.
            switch(flags[3]) {
            case 0:
               pendingPalettes |= 32L;
               break;
            case 1:
               pendingPalettes |= 16L;
            }
         }

         dirtyFlags |= 1;
      }

      // Bit 64, the updatePalette step, is queued whenever group 1 or 2 is requested, even if group 1
      // is already loaded. Group 2 has no dirtyFlags bit, so the step is queued again on every
      // such call.
      if((groups & 1) != 0 || (groups & 2) != 0) {
         pendingPalettes |= 64L;
      }

      // Group 8 queues five images (bits 8 to 128) and four data files (bits 1 to 8); the fifth
      // image, the title, has no data file.
      if((groups & 8) != 0 && (dirtyFlags & 8) == 0) {
         pendingImages |= 8L;
         pendingData |= 1L;
         pendingImages |= 16L;
         pendingData |= 2L;
         pendingImages |= 32L;
         pendingData |= 4L;
         pendingImages |= 64L;
         pendingData |= 8L;
         pendingImages |= 128L;
         dirtyFlags |= 8;
      }

      if((groups & 16) != 0 && (dirtyFlags & 16) == 0) {
         pendingImages |= 256L;
         dirtyFlags |= 16;
      }

      // setupCreatures runs before the switch, so activeFish is read after that call. activeFish values 0, 1 and
      // 2 each queue a set of four images and four data files, and every set writes images[3],
      // [4], [7], [8] and the same four byte fields. Any other value queues nothing but still
      // marks group 32.
      if((groups & 32) != 0 && (dirtyFlags & 32) == 0) {
         setupCreatures();
         switch(activeFish) {
         case 0:
            pendingImages |= 512L;
            pendingData |= 16L;
            pendingImages |= 1024L;
            pendingData |= 32L;
            pendingImages |= 8192L;
            pendingData |= 256L;
            pendingImages |= 16384L;
            pendingData |= 512L;
            break;
         case 1:
            pendingImages |= 2097152L;
            pendingData |= 65536L;
            pendingImages |= 4194304L;
            pendingData |= 131072L;
            pendingImages |= 33554432L;
            pendingData |= 1048576L;
            pendingImages |= 67108864L;
            pendingData |= 2097152L;
            break;
         case 2:
            pendingImages |= 32768L;
            pendingData |= 1024L;
            pendingImages |= 65536L;
            pendingData |= 2048L;
            pendingImages |= 524288L;
            pendingData |= 16384L;
            pendingImages |= 1048576L;
            pendingData |= 32768L;
         }

         dirtyFlags |= 32;
      }

      if((groups & 64) != 0 && (dirtyFlags & 64) == 0) {
         pendingImages |= 134217728L;
         pendingData |= 4194304L;
         dirtyFlags |= 64;
      }

      if((groups & 128) != 0 && (dirtyFlags & 128) == 0) {
         pendingImages |= 268435456L;
         pendingData |= 8388608L;
         dirtyFlags |= 128;
      }

      if((groups & 256) != 0 && (dirtyFlags & 256) == 0) {
         pendingImages |= 536870912L;
         pendingData |= 16777216L;
         dirtyFlags |= 256;
      }

      if((groups & 512) != 0 && (dirtyFlags & 512) == 0) {
         pendingImages |= 1073741824L;
         pendingData |= 33554432L;
         dirtyFlags |= 512;
      }

      if((groups & 1024) != 0 && (dirtyFlags & 1024) == 0) {
         pendingImages |= 2147483648L;
         pendingData |= 67108864L;
         dirtyFlags |= 1024;
      }

      if((groups & 2048) != 0 && (dirtyFlags & 2048) == 0) {
         // Chooses the tank background by flags[3]; other values queue nothing but still mark
         // group 2048.
         switch(flags[3]) {
         case 0:
            pendingImages |= 4294967296L;
            break;
         case 1:
            pendingImages |= 8589934592L;
         }

         dirtyFlags |= 2048;
      }

      if((groups & 4096) != 0 && (dirtyFlags & 4096) == 0) {
         // Besides queuing, this sets the animation constants for the chosen tank: 102 and 4 for
         // variant 0, 79 and 21 for variant 1. Other flags[3] values leave both unchanged.
         switch(flags[3]) {
         case 0:
            pendingImages |= 17179869184L;
            pendingData |= 134217728L;
            tankAnimX = 102;
            tankAnimY = 4;
            break;
         case 1:
            pendingImages |= 34359738368L;
            pendingData |= 268435456L;
            tankAnimX = 79;
            tankAnimY = 21;
         }

         dirtyFlags |= 4096;
      }

      if((groups & 8192) != 0 && (dirtyFlags & 8192) == 0) {
         pendingImages |= 68719476736L;
         pendingData |= 536870912L;
         dirtyFlags |= 8192;
      }

      if((groups & 16384) != 0 && (dirtyFlags & 16384) == 0) {
         // winEnding chooses between the two files of each end-scene pair: one for the
         // background, and one each for the image and data of the current activeFish. Example:
         // winEnding true with activeFish 1 queues image bits 2^37 and 2^41 and data bit 2^32.
         pendingImages |= winEnding? 137438953472L : 274877906944L;
         switch(activeFish) {
         case 0:
            pendingImages |= winEnding? 549755813888L : 1099511627776L;
            pendingData |= winEnding? 1073741824L : 2147483648L;
            break;
         case 1:
            pendingImages |= winEnding? 2199023255552L : 4398046511104L;
            pendingData |= winEnding? 4294967296L : 8589934592L;
            break;
         case 2:
            pendingImages |= winEnding? 8796093022208L : 17592186044416L;
            pendingData |= winEnding? 17179869184L : 34359738368L;
         }

         dirtyFlags |= 16384;
      }

      // loadStepsTotal is the number of loadNextAsset calls expected to load one item each, and
      // loadStepsDone restarts at zero along with it.
      loadStepsDone = 0;
      loadStepsTotal = 0;

      // Counts set bits in all three masks in a single pass. Every bit used lies below 2^45, so 64
      // iterations cover them all.
      for(bit = 0; bit < 64; ++bit) {
         if((pendingImages >> bit & 1L) == 1L) {
            ++loadStepsTotal;
         }

         if((pendingData >> bit & 1L) == 1L) {
            ++loadStepsTotal;
         }

         if((pendingPalettes >> bit & 1L) == 1L) {
            ++loadStepsTotal;
         }
      }

      // The updatePalette bit is left out of the count. Example: groups 5 on screen 1, starting from
      // dirtyFlags 0, gives pendingImages 7 and pendingPalettes 2|1|64, so loadStepsTotal is 3 + 3 - 1
      // = 5.
      if((pendingPalettes & 64L) == 64L) {
         --loadStepsTotal;
      }

   }

   // Loads one pending asset per call; once nothing is pending, marks loading as finished.
   private void loadNextAsset() {
      // Exactly one branch runs per call, and the order of this chain is the load order: palettes
      // first, then the updatePalette step, then images and data in group order. Each branch clears
      // its own bit, so the next call moves on.
      if((pendingPalettes & 2L) == 2L) {
         commonPalette = this.loadData("common.pal", -1);
         pendingPalettes &= -3L;
      } else if((pendingPalettes & 1L) == 1L) {
         scenePalette = this.loadData("logo.pal", -1);
         pendingPalettes &= -2L;
      } else if((pendingPalettes & 4L) == 4L) {
         scenePalette = this.loadData("endscene_win_bg.pal", -1);
         pendingPalettes &= -5L;
      } else if((pendingPalettes & 8L) == 8L) {
         scenePalette = this.loadData("endscene_lose_bg.pal", -1);
         pendingPalettes &= -9L;
      } else if((pendingPalettes & 16L) == 16L) {
         // This branch also clears bit 32, so a queued bit 32 gets no load of its own after it
         // runs; scenePalette ends up holding the second file read here.
         scenePalette = this.loadData("tank_volcano.pal", -1);
         pendingPalettes &= -33L;
         scenePalette = this.loadData("tank_shipwreck.pal", -1);
         pendingPalettes &= -17L;
      } else if((pendingPalettes & 32L) == 32L) {
         scenePalette = this.loadData("tank_volcano.pal", -1);
         pendingPalettes &= -33L;
      } else if((pendingPalettes & 64L) == 64L) {
         // Because it comes after the palette branches, updatePalette runs only once every queued
         // palette has been read.
         this.updatePalette();
         pendingPalettes &= -65L;
      } else if((pendingImages & 1L) == 1L) {
         images[0] = this.loadImage("logo_disney.png");
         pendingImages &= -2L;
      } else if((pendingImages & 2L) == 2L) {
         images[1] = this.loadImage("logo_hudson.png");
         pendingImages &= -3L;
      } else if((pendingImages & 4L) == 4L) {
         images[2] = this.loadImage("logo_upstart.png");
         pendingImages &= -5L;
      } else if((pendingImages & 8L) == 8L) {
         images[9] = this.loadImage("aquarium.png");
         pendingImages &= -9L;
      } else if((pendingData & 1L) == 1L) {
         aquariumData = this.loadData("aquarium.dat", 0);
         pendingData &= -2L;
      } else if((pendingImages & 16L) == 16L) {
         images[18] = this.loadImage("starfish.png");
         pendingImages &= -17L;
      } else if((pendingData & 2L) == 2L) {
         starfishData = this.loadData("starfish.dat", 10);
         pendingData &= -3L;
      } else if((pendingImages & 32L) == 32L) {
         images[19] = this.loadImage("treasure_chest.png");
         pendingImages &= -33L;
      } else if((pendingData & 4L) == 4L) {
         chestData = this.loadData("treasure_chest.dat", 11);
         pendingData &= -5L;
      } else if((pendingImages & 64L) == 64L) {
         images[13] = this.loadImage("menu.png");
         pendingImages &= -65L;
      } else if((pendingData & 8L) == 8L) {
         menuData = this.loadData("menu.dat", 17);
         pendingData &= -9L;
      } else if((pendingImages & 128L) == 128L) {
         // Prefer the title image for the current language, falling back to the other one
         if(this.langCodes[this.langIndex].equals("es")) {
            try {
               images[17] = Image.createImage("/title__es.png");
            } catch (Exception primaryError) {
               try {
                  images[17] = Image.createImage("/titlelogo.png");
               } catch (Exception fallbackError) {
                  ;
               }
            }
         } else {
            try {
               images[17] = Image.createImage("/titlelogo.png");
            } catch (Exception primaryError) {
               try {
                  images[17] = Image.createImage("/title__es.png");
               } catch (Exception fallbackError) {
                  ;
               }
            }
         }

         // The bit is cleared whether or not either title image loaded, so a failed load never
         // stalls the queue; images[17] then keeps whatever it held before.
         pendingImages &= -129L;
      } else if((pendingImages & 256L) == 256L) {
         images[10] = this.loadImage("crush.png");
         pendingImages &= -257L;
      } else if((pendingImages & 512L) == 512L) {
         // The activeFish branches below all write into the same slots. Which files end up there is
         // fixed by the bits updateLoadFlags queued for the current activeFish.
         images[3] = this.loadImage("nemo1.png");
         pendingImages &= -513L;
      } else if((pendingImages & 1024L) == 1024L) {
         images[4] = this.loadImage("nemo2.png");
         pendingImages &= -1025L;
      } else if((pendingData & 16L) == 16L) {
         heroData1 = this.loadData("nemo1.dat", 21);
         pendingData &= -17L;
      } else if((pendingData & 32L) == 32L) {
         heroData2 = this.loadData("nemo2.dat", 24);
         pendingData &= -33L;
      } else if((pendingImages & 8192L) == 8192L) {
         images[7] = this.loadImage("bloat_small.png");
         pendingImages &= -8193L;
      } else if((pendingData & 256L) == 256L) {
         companionAData = this.loadData("bloat_small.dat", 14);
         pendingData &= -257L;
      } else if((pendingImages & 16384L) == 16384L) {
         images[8] = this.loadImage("gill_small.png");
         pendingImages &= -16385L;
      } else if((pendingData & 512L) == 512L) {
         companionBData = this.loadData("gill_small.dat", 13);
         pendingData &= -513L;
      } else if((pendingImages & 2097152L) == 2097152L) {
         images[3] = this.loadImage("gill1.png");
         pendingImages &= -2097153L;
      } else if((pendingImages & 4194304L) == 4194304L) {
         images[4] = this.loadImage("gill2.png");
         pendingImages &= -4194305L;
      } else if((pendingData & 65536L) == 65536L) {
         heroData1 = this.loadData("gill1.dat", 22);
         pendingData &= -65537L;
      } else if((pendingData & 131072L) == 131072L) {
         heroData2 = this.loadData("gill2.dat", 25);
         pendingData &= -131073L;
      } else if((pendingImages & 33554432L) == 33554432L) {
         images[7] = this.loadImage("bloat_small.png");
         pendingImages &= -33554433L;
      } else if((pendingData & 1048576L) == 1048576L) {
         companionAData = this.loadData("bloat_small.dat", 14);
         pendingData &= -1048577L;
      } else if((pendingImages & 67108864L) == 67108864L) {
         images[8] = this.loadImage("nemo_small.png");
         pendingImages &= -67108865L;
      } else if((pendingData & 2097152L) == 2097152L) {
         companionBData = this.loadData("nemo_small.dat", 12);
         pendingData &= -2097153L;
      } else if((pendingImages & 32768L) == 32768L) {
         images[3] = this.loadImage("bloat1.png");
         pendingImages &= -32769L;
      } else if((pendingImages & 65536L) == 65536L) {
         images[4] = this.loadImage("bloat2.png");
         pendingImages &= -65537L;
      } else if((pendingData & 1024L) == 1024L) {
         heroData1 = this.loadData("bloat1.dat", 23);
         pendingData &= -1025L;
      } else if((pendingData & 2048L) == 2048L) {
         heroData2 = this.loadData("bloat2.dat", 26);
         pendingData &= -2049L;
      } else if((pendingImages & 524288L) == 524288L) {
         images[7] = this.loadImage("gill_small.png");
         pendingImages &= -524289L;
      } else if((pendingData & 16384L) == 16384L) {
         companionAData = this.loadData("gill_small.dat", 13);
         pendingData &= -16385L;
      } else if((pendingImages & 1048576L) == 1048576L) {
         images[8] = this.loadImage("nemo_small.png");
         pendingImages &= -1048577L;
      } else if((pendingData & 32768L) == 32768L) {
         companionBData = this.loadData("nemo_small.dat", 12);
         pendingData &= -32769L;
      } else if((pendingImages & 134217728L) == 134217728L) {
         images[14] = this.loadImage("information.png");
         pendingImages &= -134217729L;
      } else if((pendingData & 4194304L) == 4194304L) {
         gaugeData = this.loadData("information.dat", 1);
         pendingData &= -4194305L;
      } else if((pendingImages & 268435456L) == 268435456L) {
         images[11] = this.loadImage("game_common.png");
         pendingImages &= -268435457L;
      } else if((pendingData & 8388608L) == 8388608L) {
         commonData = this.loadData("game_common.dat", 2);
         pendingData &= -8388609L;
      } else if((pendingImages & 536870912L) == 536870912L) {
         images[12] = this.loadImage("game_food.png");
         pendingImages &= -536870913L;
      } else if((pendingData & 16777216L) == 16777216L) {
         miniGameData = this.loadData("game_food.dat", 18);
         pendingData &= -16777217L;
      } else if((pendingImages & 1073741824L) == 1073741824L) {
         images[12] = this.loadImage("game_memory.png");
         pendingImages &= -1073741825L;
      } else if((pendingData & 33554432L) == 33554432L) {
         miniGameData = this.loadData("game_memory.dat", 20);
         pendingData &= -33554433L;
      } else if((pendingImages & 2147483648L) == 2147483648L) {
         images[12] = this.loadImage("game_rings.png");
         pendingImages &= -2147483649L;
      } else if((pendingData & 67108864L) == 67108864L) {
         miniGameData = this.loadData("game_rings.dat", 19);
         pendingData &= -67108865L;
      } else if((pendingImages & 4294967296L) == 4294967296L) {
         images[15] = this.loadImage("tank_volcano.png");
         pendingImages &= -4294967297L;
      } else if((pendingImages & 8589934592L) == 8589934592L) {
         // Loads the first tank image and clears its bit too, then overwrites the slot with the
         // second; images[15] ends up holding the second file.
         images[15] = this.loadImage("tank_volcano.png");
         pendingImages &= -4294967297L;
         images[15] = this.loadImage("tank_shipwreck.png");
         pendingImages &= -8589934593L;
      } else if((pendingImages & 17179869184L) == 17179869184L) {
         images[16] = this.loadImage("tank_volcano_animation.png");
         pendingImages &= -17179869185L;
      } else if((pendingData & 134217728L) == 134217728L) {
         tankAnimData = this.loadData("tank_volcano_animation.dat", 15);
         pendingData &= -134217729L;
      } else if((pendingImages & 34359738368L) == 34359738368L) {
         // Same pattern as the tank background: images[16] ends up holding the second animation
         // image, and both bits are cleared.
         images[16] = this.loadImage("tank_volcano_animation.png");
         pendingImages &= -17179869185L;
         images[16] = this.loadImage("tank_shipwreck_animation.png");
         pendingImages &= -34359738369L;
      } else if((pendingData & 268435456L) == 268435456L) {
         // tankAnimData likewise ends up holding the second animation data, and both data bits are
         // cleared.
         tankAnimData = this.loadData("tank_volcano_animation.dat", 15);
         pendingData &= -134217729L;
         tankAnimData = this.loadData("tank_shipwreck_animation.dat", 16);
         pendingData &= -268435457L;
      } else if((pendingImages & 68719476736L) == 68719476736L) {
         images[14] = this.loadImage("gauge.png");
         pendingImages &= -68719476737L;
      } else if((pendingData & 536870912L) == 536870912L) {
         gaugeData = this.loadData("gauge.dat", 3);
         pendingData &= -536870913L;
      } else if((pendingImages & 137438953472L) == 137438953472L) {
         // updateLoadFlags queued only one file of each win/lose pair by winEnding, so only one
         // branch of each pair fires.
         images[20] = this.loadImage("endscene_win_bg.png");
         pendingImages &= -137438953473L;
      } else if((pendingImages & 274877906944L) == 274877906944L) {
         images[20] = this.loadImage("endscene_lose_bg.png");
         pendingImages &= -274877906945L;
      } else if((pendingImages & 549755813888L) == 549755813888L) {
         images[21] = this.loadImage("endscene_win_nemo.png");
         pendingImages &= -549755813889L;
      } else if((pendingImages & 1099511627776L) == 1099511627776L) {
         images[21] = this.loadImage("endscene_lose_nemo.png");
         pendingImages &= -1099511627777L;
      } else if((pendingData & 1073741824L) == 1073741824L) {
         endsceneData = this.loadData("endscene_win_nemo.dat", 9);
         pendingData &= -1073741825L;
      } else if((pendingData & 2147483648L) == 2147483648L) {
         endsceneData = this.loadData("endscene_lose_nemo.dat", 6);
         pendingData &= -2147483649L;
      } else if((pendingImages & 2199023255552L) == 2199023255552L) {
         images[21] = this.loadImage("endscene_win_gill.png");
         pendingImages &= -2199023255553L;
      } else if((pendingImages & 4398046511104L) == 4398046511104L) {
         images[21] = this.loadImage("endscene_lose_gill.png");
         pendingImages &= -4398046511105L;
      } else if((pendingData & 4294967296L) == 4294967296L) {
         endsceneData = this.loadData("endscene_win_gill.dat", 8);
         pendingData &= -4294967297L;
      } else if((pendingData & 8589934592L) == 8589934592L) {
         endsceneData = this.loadData("endscene_lose_gill.dat", 5);
         pendingData &= -8589934593L;
      } else if((pendingImages & 8796093022208L) == 8796093022208L) {
         images[21] = this.loadImage("endscene_win_bloat.png");
         pendingImages &= -8796093022209L;
      } else if((pendingImages & 17592186044416L) == 17592186044416L) {
         images[21] = this.loadImage("endscene_lose_bloat.png");
         pendingImages &= -17592186044417L;
      } else if((pendingData & 17179869184L) == 17179869184L) {
         endsceneData = this.loadData("endscene_win_bloat.dat", 7);
         pendingData &= -17179869185L;
      } else if((pendingData & 34359738368L) == 34359738368L) {
         endsceneData = this.loadData("endscene_lose_bloat.dat", 4);
         pendingData &= -34359738369L;
      }

      // This check runs after every call, including the one that loads the last item, so that call
      // also marks loading finished. Calls made when the masks are already empty repeat the
      // marking.
      if(pendingImages == 0L && pendingData == 0L && pendingPalettes == 0L) {
         // loadDoneTime records the frame tick at which loading finished, and bit 512 of screenFlags
         // signals completion.
         loadDoneTime = this.lastFrameTick;
         screenFlags |= 512L;
         // When bit 8 of loadingFlags is set, the screen-stack reset waits until loading ends;
         // clearing the bit makes it happen only once.
         if((loadingFlags & 8) == 8) {
            this.resetScreenStack();
            loadingFlags &= -9;
         }

      }
   }

    /*
     * Holds the shared static state of the game screen and the routines that rebuild its palette, load
     * data and palette-bearing PNG images, and draw sprites, numbers and the HUD. updatePalette fills
     * palette from commonPalette and scenePalette, and loadImage splices that palette into each image it
     * builds, so a palette change reaches only images loaded afterwards. resetLevel clears the 20
     * packed items and, by screenMode, chooses the layer bitmasks that drawGameLayer reads for each
     * layer. Every sprite goes through drawSprite, which reads an 8-byte frame record and clips one
     * region out of a shared image.
     */
    

    private static void updatePalette() 
    {
        // Entries 0..127 always come straight from commonPalette; only entries 128..255 depend on
        // the current screen.
        for (int i = 0; i < 256; i++) {
            if (i < 128) {
                palette[i * 3 + 0] = commonPalette[i * 3 + 0];
                palette[i * 3 + 1] = commonPalette[i * 3 + 1];
                palette[i * 3 + 2] = commonPalette[i * 3 + 2];
            } else {
                switch (GameCanvas.screen) {
                    case 1:
                    case 33:
                        // Screens 1 and 33 copy the first 128 scenePalette entries unchanged.
                        palette[i * 3 + 0] = scenePalette[(i - 128) * 3 + 0];
                        palette[i * 3 + 1] = scenePalette[(i - 128) * 3 + 1];
                        palette[i * 3 + 2] = scenePalette[(i - 128) * 3 + 2];
                        break;
                    case 32:
                        // Screen 32 recolours each entry by a weighted sum clamped to 255. Example
                        // with winEnding and r=g=b=200: green = 600*50/100 = 300, clamped to 255;
                        // without winEnding, red = (1000+200+200)*5/100 = 70.
                        int r = scenePalette[(i - 128) * 3 + 0] & 0xff;
                        int g = scenePalette[(i - 128) * 3 + 1] & 0xff;
                        int b = scenePalette[(i - 128) * 3 + 2] & 0xff;
                        palette[i * 3 + 0] = winEnding ? (byte) Math.min(255, (2 * r + g + b) * 50 / 100)
                                : (byte) Math.min(255, (5 * r + g + b) * 5 / 100);
                        palette[i * 3 + 1] = winEnding ? (byte) Math.min(255, (r + g + b) * 50 / 100) 
                                : (byte) Math.min(255, (r + g + 5 * b) * 5 / 100);
                        palette[i * 3 + 2] = winEnding ? (byte) Math.min(255, (r + g + b) * 50 / 100) 
                                : (byte) Math.min(255, (r + g + 2 * b) * 25 / 100);
                        break;
                    default:
                        // All other screens mix two scenePalette colours, then blend that mix toward
                        // a tint by slimeLevel.
                        r = scenePalette[(i - 128) * 3 + 0] & 0xff;
                        g = scenePalette[(i - 128) * 3 + 1] & 0xff;
                        b = scenePalette[(i - 128) * 3 + 2] & 0xff;
                        int tintSrcR = Math.max(0, r - 32);
                        int tintSrcG = Math.min(255, g + 64);
                        // This reads entry i of scenePalette, the second half, rather than i - 128,
                        // so each upper entry is paired with a second colour 128 entries further
                        // on.
                        int r2 = scenePalette[i * 3 + 0] & 0xff;
                        int g2 = scenePalette[i * 3 + 1] & 0xff;
                        int b2 = scenePalette[i * 3 + 2] & 0xff;
                        // SHADE_CURVE[clockTens] is the percent taken from the second-half colour.
                        // Example: weight 75, r2=200, r=100 gives (15000+2500)/100 = 175.
                        int mixR = (SHADE_CURVE[clockTens] * r2 + (100 - SHADE_CURVE[clockTens]) * r) / 100;
                        int mixG = (SHADE_CURVE[clockTens] * g2 + (100 - SHADE_CURVE[clockTens]) * g) / 100;
                        int mixB = (SHADE_CURVE[clockTens] * b2 + (100 - SHADE_CURVE[clockTens]) * b) / 100;
                        // The tint is built with the same weight; its red part fades toward 0 and
                        // its blue part grows from 0 as the weight rises.
                        int outR = (SHADE_CURVE[clockTens] * 0 + (100 - SHADE_CURVE[clockTens]) * tintSrcR) / 100;
                        int outG = (SHADE_CURVE[clockTens] * r2 + (100 - SHADE_CURVE[clockTens]) * tintSrcG) / 100;
                        int outB = (SHADE_CURVE[clockTens] * b2 + (100 - SHADE_CURVE[clockTens]) * 0) / 100;
                        // slimeLevel / 25 uses integer division, so 0..24 keeps the plain mix and
                        // 100 gives pure tint. Example: slimeLevel 50 gives weight 2, the average
                        // of tint and mix; 49 gives weight 1.
                        palette[i * 3 + 0] = (byte) (((slimeLevel / 25 * outR + (4 - slimeLevel / 25) * mixR) / 4) & 0xff);
                        palette[i * 3 + 1] = (byte) (((slimeLevel / 25 * outG + (4 - slimeLevel / 25) * mixG) / 4) & 0xff);
                        palette[i * 3 + 2] = (byte) (((slimeLevel / 25 * outB + (4 - slimeLevel / 25) * mixB) / 4) & 0xff);
                        break;
                }
            }
        }
    }
    private static byte[] loadData(String name, int wadIndex) 
    {
        // Counted on every call, before the read and whether or not it succeeds.
        loadStepsDone++;
        // With wadIndex -1, the name is loaded as its own resource; any other wadIndex reads that
        // indexed entry of dat.wad and ignores name.
        return wadIndex != -1 ? GameCanvas.readResourceBytes(GameCanvas.openIndexedResource("dat.wad", wadIndex)) : GameCanvas.readResource(name);
    }
    // Rebuilds a PNG from a stripped resource, inserting the current palette as the PLTE chunk
    private static Image loadImage(String name) 
    {
        // Counted even when loading fails and null is returned.
        loadStepsDone++;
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
            InputStream inputStream = GameCanvas.instance.getClass().getResourceAsStream("/" + name);
            int size = 0;
            for (int i = 0; i < 4; i++) {
                size = size << 8 | inputStream.read() & 0xff;
            }
            int nextByte = 0;
            for (int i = 0; i < size; i++) {
                nextByte = inputStream.read();
                pngBuffer[pos++] = (byte) (nextByte & 0xff);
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
            long crc = crc32(pngBuffer, pos - 772, 772);
            pngBuffer[pos++] = (byte) ((crc >> 24) & 0xff);
            pngBuffer[pos++] = (byte) ((crc >> 16) & 0xff);
            pngBuffer[pos++] = (byte) ((crc >> 8) & 0xff);
            pngBuffer[pos++] = (byte) (crc & 0xff);

            // Copies every remaining chunk up to end of stream; pngBuffer must be large enough for
            // the whole rebuilt file.
            while ((nextByte = inputStream.read()) != -1) {
                pngBuffer[pos++] = (byte) (nextByte & 0xff);
            }
            inputStream.close();

            // Any exception, such as a missing resource giving a null stream or pngBuffer
            // overflowing, is swallowed, so callers get null.
            image = Image.createImage(pngBuffer, 0, pos);
        } catch (Exception e) {

        }

        return image;
    }
    
    private static void drawNumber(Graphics graphics, int number, int digits, int leftX, int topY) 
    {
        // Negative values are drawn as zeros; exactly the given count of digits is drawn, with leading zeros.
        int value = Math.max(number, 0);
        for (int i = 0; i < digits; i++) {
            // value - value/10*10 is the last digit, drawn as frame 13 + digit, 12 px apart from
            // right to left. Example: 305 with digits 2 draws 5 at leftX+12 and 0 at leftX, so
            // higher digits are dropped.
            drawSprite(graphics, images[9], aquariumData, 13 + value - value / 10 * 10, 
                    leftX + (digits - i - 1) * 12, topY, Graphics.LEFT | Graphics.TOP);
            value /= 10;
        }
    }
    private static void drawHero(Graphics graphics, int centerX, int centerY) 
    {
        // Animations 0..6 use sheet 3 with heroData1; higher ones use sheet 4, rebased by 7,
        // so each row holds hero.frames frames.
        if (hero.anim < 7) {
            drawSprite(graphics, images[3], heroData1, hero.frames * hero.anim + hero.frame, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        drawSprite(graphics, images[4], heroData2, hero.frames * (hero.anim - 7) + hero.frame, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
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
        int alignX = 0;
        int alignY = 0;
        // Anchors shift by the logical output size, not the trimmed size. Example: HCENTER with
        // outputWidth 20 moves the sprite 10 px left.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            alignX = 0 - (outputWidth >> 1);
        } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            alignX = 0 - outputWidth;
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            alignY = 0 - (outputHeight >> 1);
        } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            alignY = 0 - outputHeight;
        }
        // The current clip is read so the sprite's clip can be narrowed to its overlap with it.
        int curClipX = GameCanvas.clipX();
        int curClipY = GameCanvas.clipY();
        int curClipWidth = GameCanvas.clipWidth();
        int curClipHeight = GameCanvas.clipHeight();
        int left = screenX + trimX + alignX;
        int top = screenY + trimY + alignY;
        // Intersection of the current clip with the trimmed sprite rectangle.
        int x1 = Math.max(curClipX, left);
        int x2 = Math.min(curClipX + curClipWidth, left + width);
        int y1 = Math.max(curClipY, top);
        int y2 = Math.min(curClipY + curClipHeight, top + height);
        GameCanvas.pushClip(g, x1, y1, x2 - x1, y2 - y1);
        if (image != null) {
            // The shared image is drawn shifted by the reference point, so only its region for
            // this frame falls inside the clip.
            GameCanvas.drawImage(g, image, screenX - refPx + trimX + alignX,
                    screenY - refPy + trimY + alignY, 0);
        }
        // Restores the clip set above; each pushClip here is paired with this pop.
        GameCanvas.popClip(g);
    }
    private static void saveState() 
    {
        // packSave runs first; only the first 80 bytes of flags are copied.
        packSave();
        byte[] saveRecord = new byte[flags.length];
        for (int i = 0; i < 80; ++i)
            saveRecord[i] = flags[i];
        // The last byte of the save always holds the language index, overriding flags's own
        // last byte.
        saveRecord[flags.length - 1] = (byte) GameCanvas.langIndex;

        GameCanvas.writeSave(saveRecord, flags.length);
    }
    // Writes the save record from flags as it stands. It does not run packSave, so a fish switch
    // that packed the old fish and then changed flags[4] keeps each fish's stats in its own slot.
    private static void writeSaveData() 
    {
        GameCanvas.writeSave(flags, flags.length);
    }
    private static void resetLevel() 
    {
        // All 20 items become type 0, which drawGameLayer skips.
        for (int i = 0; i < 20; i++) {
            items[i] = 0L;
        }
        for (int i = 0; i < 3; i++) {
            spawnCounts[i] = 0;
            spawnLimits[i] = 0;
        }
        // Each mode chooses slot size, starting values and the layer masks that drawGameLayer reads for
        // layer 1, 2 and 3; mode 0 and unknown modes keep the previous values.
        switch (screenMode) {
            case 1:
                cursorWidth = 18;
                cursorHeight = 26;
                backLayerMask = 0;
                frontLayerMask = 0;
                topLayerMask = 32;
                systemFlags = 1;
                eventFlags = 0;
                phaseFlags = 2;
                swimSpeed = hero.moveSpeed;
                break;
            case 2:
                // Mode 2 sets no cursorWidth, cursorHeight or gameLevel, so the values from the
                // previous level carry over.
                backLayerMask = 0;
                frontLayerMask = 2;
                topLayerMask = 0;
                systemFlags = 66;
                eventFlags = 256;
                phaseFlags = 2;
                spawnLimits[0] = 1;
                swimSpeed = 10;
                break;
            case 3:
                cursorWidth = 18;
                cursorHeight = 18;
                backLayerMask = 0;
                frontLayerMask = 0;
                topLayerMask = 1;
                systemFlags = 1;
                eventFlags = 0;
                phaseFlags = 2;
                swimSpeed = hero.moveSpeed;
                break;
            case 4:
                gameLevel = foodCatchLevel;
                cursorWidth = 18;
                cursorHeight = 18;
                backLayerMask = 0;
                frontLayerMask = 2;
                topLayerMask = 8;
                systemFlags = 66;
                eventFlags = 0;
                phaseFlags = 65;
                swimSpeed = 10;
                break;
            case 5:
                gameLevel = ringsLevel;
                cursorWidth = 18;
                cursorHeight = 18;
                backLayerMask = 0;
                frontLayerMask = 2;
                topLayerMask = 72;
                systemFlags = 2;
                eventFlags = 0;
                phaseFlags = 65;
                energy = 90;
                maxEnergy = energy;
                swimSpeed = 10;
                break;
            case 6:
                gameLevel = memoryLevel;
                cursorWidth = 18;
                cursorHeight = 18;
                backLayerMask = 0;
                frontLayerMask = 0;
                topLayerMask = 10;
                systemFlags = 2;
                eventFlags = 0;
                phaseFlags = 65;
                swimSpeed = 10;
                break;
            default:
                break;
        }
        frameOffset = 0;
        ticksPerFrame = 6;
        actionFrames = 3;
        frameTicks = 0;
        rowWidth = cursorWidth;
        rowHeight = cursorHeight;
        // Example: cursorHeight 26 gives cursorStartY 154, and cursorY starts at that row.
        cursorStartY = 180 - rowHeight;
        cursorX = 90;
        cursorY = cursorStartY;
        // Both timestamps start from the same frame tick.
        lastFlashTime = GameCanvas.lastFrameTick;
        lastSpawnTime = GameCanvas.lastFrameTick;
        // Example: cursorWidth 18 gives halfWidth 9 and quarterWidth 4.
        halfWidth = cursorWidth >> 1;
        halfHeight = cursorHeight >> 1;
        quarterWidth = cursorWidth >> 2;
        quarterHeight = cursorHeight >> 2;
        startLevel = gameLevel;
        // blinkOn makes drawGameLayer show energy even when it is below 10.
        blinkOn = true;
    }
    
// <editor-fold defaultstate="collapsed" desc=" drawGameLayer ">
    private static void drawGameLayer(Graphics graphics, int layer) 
    {
        // Mode 0 draws no HUD at all.
        if (screenMode == 0) {
            return;
        }
        int layerMask = 0;
        // layer selects which layer mask applies; other stages leave the mask 0, which draws
        // nothing.
        switch (layer) {
            case 1:
                layerMask = backLayerMask;
                break;
            case 2:
                layerMask = frontLayerMask;
                break;
            case 3:
                layerMask = topLayerMask;
                break;
            default:
                break;
        }
        // Bit 2 draws the items. Fields are unpacked as in the comment on items, and positions are
        // made relative to cameraX and cameraY.
        if ((layerMask & 2) == 2) {
            for (int i = 0; i < 20; i++) {
                int sType = (int) (items[i] & 15L);
                if (sType == 0) {
                    continue;
                }
                int slotX = (int) ((items[i] >> 4) & 1023L) - cameraX;
                int slotY = (int) ((items[i] >> 14) & 1023L) - cameraY;
                int variant = (int) ((items[i] >> 24) & 3L);
                int slotMode = (int) ((items[i] >> 30) & 15L);
                int slotPhase = (int) ((items[i] >> 38) & 3L);
                int slotPower = (int) ((items[i] >> 40) & 63L);
                // A slot with state bits 0 is hidden even when its type is set.
                if (slotPhase == 0) {
                    continue;
                }
                switch (sType) {
                    case 1:
                        int iconFrame = 0;
                        // Mode 3 moves type-1 items to frames 3..5, and the variant picks within
                        // the group.
                        if (slotMode == 3) {
                            iconFrame = 3;
                        }
                        drawSprite(graphics, images[11], commonData, iconFrame + variant, slotX, slotY, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 2:
                        drawSprite(graphics, images[12], miniGameData, 4, slotX, slotY, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 3:
                        // The frame comes from a 4-bit field of the constant 4128, chosen by the
                        // 2-bit variant.
                        drawSprite(graphics, images[12], miniGameData, 4128 >> 4 * variant & 15, slotX, slotY, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 4:
                        // State 1 uses frame base 10 and states 2 and 3 use 13; those last two
                        // also overlay the icon for slotMode.
                        int frameOffset = slotPhase == 1 ? 10 : 13;
                        drawSprite(graphics, images[12], miniGameData, frameOffset + (4128 >> 4 * variant & 15), slotX, slotY, Graphics.HCENTER | Graphics.VCENTER);
                        if (slotPhase >> 1 == 1) {
                            drawSprite(graphics, images[12], miniGameData, slotMode, slotX, slotY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                    case 5:
                        // The filled circle shows only when slotMode is nonzero and systemFlags has bit
                        // 32. Example: power 10 gives radius 35 and a 70 px box.
                        if (slotMode != 0 && (systemFlags & 32) == 32) {
                            graphics.setColor(RING_COLORS[variant]);
                            graphics.fillArc(slotX - (slotPower + 25), slotY - (slotPower + 25), 2 * (slotPower + 25), 2 * (slotPower + 25), 0, 360);
                        }
                        int ringStep = 0;
                        // The loop runs 12 times, for angles 0, 3, ..., 33; ringStep picks the next
                        // 2-bit field of rotations[i] each time.
                        for (int angle = 0; angle <= 35; angle += 3) {
                            int index = (rotations[i] >> 2 * ringStep) & 3;
                            circlePoint(slotX, slotY, slotPower + 25, slotPower + 25, angle);
                            drawSprite(graphics, images[12], miniGameData, 3 * variant + (4128 >> 4 * index) & 15, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                            ringStep++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if ((layerMask & 64) == 64) {
            for (int i = 0; i < 20; i++) {
                int sType = (int) (items[i] & 15L);
                if (sType == 5) {
                    // Bit 64 draws a digit-sheet marker on every type-5 slot, whatever its state
                    // bits, using a 4-bit field of 38705 chosen by the variant.
                    drawSprite(graphics, images[9], aquariumData, 13 + (38705 >> 4 * (int) ((items[i] >> 24) & 3L) & 15), (int) ((items[i] >> 4) & 1023L) - cameraX, (int) ((items[i] >> 14) & 1023L) - cameraY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        if ((layerMask & 4) == 4) {
            // textBuffer is cleared before reuse; an unknown bannerKind draws an empty banner.
            GameCanvas.textBuffer.setLength(0);
            switch (bannerKind) {
                case 1:
                    GameCanvas.textBuffer.append(GameCanvas.gameStrings[88]);
                    GameCanvas.textBuffer.append(" ");
                    GameCanvas.textBuffer.append(gameLevel);
                    break;
                case 2:
                    GameCanvas.textBuffer.append(GameCanvas.gameStrings[85]);
                    break;
                case 3:
                    GameCanvas.textBuffer.append(GameCanvas.gameStrings[86]);
                    break;
                default:
                    break;
            }
            graphics.setColor(2506059);
            // Shift binds looser than addition, so the bar top is (hudHeight + hero.height - 4) >> 1
            // and lines up with the text row below.
            graphics.fillRect(0, hudHeight + hero.height - 4 >> 1, hudWidth, fonts[1].getHeight() + 4);
            fonts[1].color = 16777215;
            fonts[1].drawString(graphics, GameCanvas.textBuffer.toString(), hudCenterX, hudHeight + hero.height >> 1, Graphics.HCENTER | Graphics.TOP);
        }
        if ((layerMask & 16) == 16) {
            // Bit 16 draws icon 5 + iconIndex centred half the hero's height above its hit point.
            drawSprite(graphics, images[12], miniGameData, 5 + iconIndex, hero.hitX - cameraX, hero.hitY - (hero.height >> 1) - cameraY, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Bit 8 draws the status bar; cornerFrame -1 means the mode has no corner icon.
        if ((layerMask & 8) == 8) {
            drawSprite(graphics, images[11], commonData, 12, 2, 2, Graphics.LEFT | Graphics.TOP);
            int cornerFrame = -1;
            switch (screenMode) {
                case 4:
                    cornerFrame = 8;
                    break;
                case 5:
                    cornerFrame = 14;
                    if (resultIcon != -1) {
                        // resultIcon -1 suppresses the bottom-right icon.
                        drawSprite(graphics, images[12], miniGameData, resultIcon, GameCanvas.bufferWidth - 12, GameCanvas.bufferHeight - 11, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 6:
                    cornerFrame = 16;
                    // Mode 6 shows groupSize - pickCount as one digit, so only its last digit
                    // appears.
                    drawNumber(graphics, groupSize - pickCount, 1, GameCanvas.bufferWidth - 14, GameCanvas.bufferHeight - 13);
                    break;
                default:
                    break;
            }
            if (cornerFrame != -1) {
                drawSprite(graphics, images[12], miniGameData, cornerFrame, GameCanvas.bufferWidth - 2, 2, Graphics.RIGHT | Graphics.TOP);
            }
            // Below 10, energy is drawn only while blinkOn is set.
            if (energy >= 10 || blinkOn) {
                drawNumber(graphics, energy, 3, 16, 4);
            }
            // roundScore and roundGoal are drawn as two digits each, with digit-sheet frame 23 drawn
            // between them.
            drawNumber(graphics, roundScore, 2, GameCanvas.bufferWidth - 76, 4);
            drawSprite(graphics, images[9], aquariumData, 23, GameCanvas.bufferWidth - 52, 4, Graphics.LEFT | Graphics.TOP);
            drawNumber(graphics, roundGoal, 2, GameCanvas.bufferWidth - 40, 4);
            drawNumber(graphics, gameLevel, 2, 2, GameCanvas.bufferHeight - 13);
        }
        // Bits 1 and 32 draw the same bullet position with different frame bases, 9 and 6, each
        // offset by frameOffset.
        if ((layerMask & 1) == 1) {
            drawSprite(graphics, images[11], commonData, 9 + frameOffset, cursorX - cameraX, cursorY - cameraY, Graphics.HCENTER | Graphics.VCENTER);
        }
        if ((layerMask & 32) == 32) {
            drawSprite(graphics, images[11], commonData, 6 + frameOffset, cursorX - cameraX, cursorY - cameraY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
// </editor-fold>


    /*
     * Runs one frame of a mini-game round. updateRound first reads cursor input for the current mode
     * (screenMode). It then advances the packed slot entities through updateItems and walks bit flags in
     * systemFlags, eventFlags and phaseFlags that form a state machine. phaseFlags drives the round phases: an opening
     * curtain, play, and a closing curtain that scores the result. systemFlags gates which per-frame systems
     * run, and eventFlags carries one-shot requests that are consumed within the frame that reads them.
     * hero is steered only by queueing actions on it, and all state lives in static fields.
     */
	// Each slot packs type, position, direction, timing, state, counter, toggle and wait into one long.
	private void updateItems() {
		boolean stepped, dead;
		int dir, x, y, state, counter, maxTicks, toggle, type, wait, packed, k, step;
		// updateRound calls this every frame, but slots only advance while systemFlags bit 2 is set.
		if ((systemFlags & 2) != 2) return;
		for (int slot = 0; slot < 20; slot++) {
			// Type 0 marks an empty slot, so a slot written as 0 is skipped from then on.
			if ((type = (int) (items[slot] & 15)) == 0) continue;
			x = (int) ((items[slot] >> 4) & 1023);
			y = (int) ((items[slot] >> 14) & 1023);
			dir = (int) ((items[slot] >> 24) & 3);
			maxTicks = (int) ((items[slot] >> 26) & 15);
			state = (int) ((items[slot] >> 30) & 15);
			counter = (int) ((items[slot] >> 34) & 15);
			toggle = (int) ((items[slot] >> 38) & 3);
			wait = (int) ((items[slot] >> 40) & 63);
			stepped = dead = false;
			switch (type) {
			case 1:
			case 2:
				switch (state) {
				case 0:
					// counter and maxTicks form a frame divider: the body runs once every
					// maxTicks+1 frames, so maxTicks 3 moves the slot 2 pixels every 4 frames.
					if (counter < maxTicks) {
						++counter;
						break;
					}
					counter = 0;
					// Falling stops at y 169 or more: a shot spawns there and the slot switches to
					// a fixed 15-tick pause.
					if (y < 169) {
						y += 2;
						if (y % 10 == 0) stepped = true;
					} else {
						addBubble(x, y, 0);
						state = 1;
						counter = 0;
						maxTicks = 15;
					}
					break;
				case 1:
					if (counter < maxTicks) {
						++counter;
						break;
					}
					counter = 0;
					state = 2;
					break;
				case 2:
					if (counter < maxTicks) {
						// Flips toggle on counts 0, 5, 10 and so on until maxTicks is reached,
						// then the slot expires.
						if (counter % 5 == 0) toggle = toggle == 0 ? 1 : 0;
						++counter;
						break;
					}
					if (type == 1) spawnCounts[0]--;
					else spawnCounts[1]--;
					dead = true;
					break;
				// No case here enters state 3, and its result, state 4, is never advanced by this
				// method.
				case 3:
					if (counter < maxTicks) {
						++counter;
						break;
					}
					toggle = 0;
					state = 4;
					break;
				}
				break;
			case 3:
				switch (state) {
				case 0:
					// Turns dir a quarter on the frame where counter is 1, so once per divider
					// cycle.
					if (counter == 1) dir = (dir + 1) % 4;
					if (counter < maxTicks) {
						++counter;
						break;
					}
					counter = 0;
					if (y > 0) {
						y -= 2;
						if (y % 10 == 0) stepped = true;
					} else {
						state = 2;
					}
					break;
				case 2:
					if (counter < maxTicks) {
						dir = 3;
						++counter;
						break;
					}
					spawnCounts[2]--;
					dead = true;
					break;
				}
				break;
			case 4:
				if (counter == 1) dir = (dir + 1) % 4;
				if (counter < maxTicks) {
					++counter;
					break;
				}
				counter = 0;
				break;
			case 5:
				switch (state) {
				// Playback in updateRound moves slots into states 5 and 7; this method carries
				// them on to 6 and 8.
				case 5:
					// On the first frame of state 5 it records the fire time, starts a timer
					// chosen by dir and puts the cursor on the slot.
					if (wait == 0) {
						lastFireTime = lastFrameTick;
						queueSound(6 + dir, 0);
						cursorX = x;
						cursorY = y;
					}
					// wait climbs 0, 2, 4, 6, 8, 10, so state 6 is set on the sixth frame.
					if (wait < 10) {
						wait += 2;
						break;
					}
					state = 6;
					break;
				case 7:
					if (wait > 0) {
						wait -= 2;
						break;
					}
					// Once wait is back to 0, the slot holds until more than 1500 ms have passed
					// since it fired, then parks the cursor at x 90 below hero's height.
					if (Math.abs(lastFireTime - lastFrameTick) > 1500) {
						state = 8;
						cursorX = 90;
						cursorY = 90 + hero.height;
					}
					break;
				}
				// Type 5 slots reach the shared divider after their state step, whatever the
				// state.
				if (counter < maxTicks) {
					++counter;
					break;
				}
				counter = 0;
				packed = 0;
				// Rotate each of the 12 two-bit steps by one.
				for (k = 0; k < 12; ++k) {
					// Steps are read from the top pair down, so their order is kept while each one
					// advances, e.g. 3 wraps to 0.
					step = (rotations[slot] >> 2 * (11 - k)) & 3;
					packed = packed << 2 | ((step + 1) % 4);
				}
				rotations[slot] = packed;
				break;
			}
			// When y lands on a multiple of 10, x shifts by -1 or +1, since a random low bit b
			// gives 2*b-1.
			if (stepped) x += 2 * ((random.nextInt() & 255) % 2) - 1;
			// Fields are repacked without masking, so each must stay inside its bit width or it
			// spills into the next field.
			items[slot] = dead ? 0 :
				type | ((long) x << 4) | ((long) y) << 14 | ((long) dir << 24) | ((long) maxTicks << 26) | ((long) state << 30) | ((long) counter << 34) | ((long) toggle << 38) | ((long) wait << 40);
		}
	}

	private void updateRound() {
		// Input is read only while systemFlags bit 1 is set.
		if ((systemFlags & 1) == 1) {
			switch (screenMode) {
			case 1:
			case 3:
			case 4:
				// Several held masks add their moves before the clamps, so a diagonal plus a
				// straight key moves further that frame.
				if (isDown(8208)) cursorX -= quarterWidth;
				if (isDown(16448)) cursorX += quarterWidth;
				if (isDown(4100)) cursorY -= quarterHeight;
				if (isDown(33024)) cursorY += quarterHeight;
				if (isDown(2)) {
					cursorX -= quarterWidth;
					cursorY -= quarterHeight;
				}
				if (isDown(8)) {
					cursorX += quarterWidth;
					cursorY -= quarterHeight;
				}
				if (isDown(128)) {
					cursorX -= quarterWidth;
					cursorY += quarterHeight;
				}
				if (isDown(512)) {
					cursorX += quarterWidth;
					cursorY += quarterHeight;
				}
				// Keeps the cursor at least halfWidth and halfHeight pixels inside the board edges.
				if (cursorX < halfWidth) cursorX = halfWidth;
				else if (cursorX > hudWidth - halfWidth) cursorX = hudWidth - halfWidth;
				if (cursorY < halfHeight) cursorY = halfHeight;
				else if (cursorY > hudHeight - halfHeight) cursorY = hudHeight - halfHeight;
				// Fire stores the target in aimX and aimY and starts the action timer (eventFlags bit
				// 1); the result is applied when that timer ends.
				if (isJustPressed(65568)) {
					aimX = cursorX;
					aimY = cursorY;
					eventFlags |= 1;
					if ((topLayerMask & 1) == 1) queueSound(3, 0);
					else if ((topLayerMask & 32) == 32) queueSound(1, 0);
				}
				break;
			case 5:
				int pick = -1;
				if (isDown(2)) pick = 0;
				if (isDown(8)) pick = 1;
				if (isDown(128)) pick = 2;
				if (isDown(512)) pick = 3;
				// Later masks win within one frame; picks are ignored once the current pick has
				// resolved (eventFlags bit 4).
				if (pick != -1 && (eventFlags & 4) != 4) {
					cursorX = (int) ((items[pick] >> 4) & 1023);
					cursorY = (int) ((items[pick] >> 14) & 1023);
					selectedIndex = pick;
					eventFlags |= 1;
				}
				break;
			case 6:
				// Moves in whole cells; with gridGapX 0 the x clamp allows 16 to 112, so the columns
				// sit at 16, 48, 80 and 112.
				if (isJustPressed(4100)) cursorY -= gridGapY + 32;
				if (isJustPressed(33024)) cursorY += gridGapY + 32;
				if (isJustPressed(8208)) cursorX -= gridGapX + 32;
				if (isJustPressed(16448)) cursorX += gridGapX + 32;
				if (cursorX < gridGapX + 16) cursorX = gridGapX + 16;
				else if (cursorX > (16 + 4 * gridGapX + 96)) cursorX = 16 + 4 * gridGapX + 96;
				if (cursorY < gridGapY + 16) cursorY = gridGapY + 16;
				else if (cursorY > (16 + 4 * gridGapY + 96)) cursorY = 16 + 4 * gridGapY + 96;
				if (isJustPressed(65568)) {
					aimX = cursorX;
					aimY = cursorY;
					eventFlags |= 1;
					queueSound(3, 0);
				}
				break;
			}
		}
		updateItems();
		if ((systemFlags & 4) == 4) {
			// blinkOn flips every 500 ms, and each flip to true spends one energy. With energy
			// already 0 the drain stops and phaseFlags becomes 68, setting bits 4 and 64, which starts
			// the closing phase below.
			if (Math.abs(lastFrameTick - lastFlashTime) > 500) {
				lastFlashTime = lastFrameTick;
				blinkOn = !blinkOn;
				if (blinkOn) {
					if (energy > 0) energy--;
					else {
						phaseFlags = 68;
						systemFlags &= ~4;
					}
				}
			}
		}
		if ((systemFlags & 8) == 8) {
			// While the last move is under 1000 ms old, iconIndex cycles 0, 1, 2, advancing every
			// sixth frame.
			if (Math.abs(lastFrameTick - lastHitTime) < 1000) {
				++iconTicks;
				if (iconTicks % 6 == 0) iconIndex = (iconIndex + 1) % 3;
			} else {
				backLayerMask &= ~16;
				systemFlags &= ~8;
			}
		}
		if ((systemFlags & 16) == 16) {
			if (sequencePos < roundGoal) {
				systemFlags |= 32;
				// Each frame nudges the current slot's state (0 to 5, 6 to 7, 8 to 0); updateItems
				// supplies 5 to 6 and 7 to 8, and reaching state 8 moves playback to the next
				// step.
				int slot = (int) ((sequenceBits >> 2 * sequencePos) & 3);
				int state = (int) ((items[slot] >> 30) & 15);
				switch (state) {
				case 0:
					state = 5;
					break;
				case 6:
					state = 7;
					break;
				case 8:
					state = 0;
					++sequencePos;
					break;
				}
				// 0x3C0000000L covers bits 30-33, so only the state field is replaced.
				items[slot] &= ~0x3C0000000L;
				items[slot] |= ((long) state << 30);
			} else {
				systemFlags &= ~32;
				systemFlags &= ~16;
				// Playback is done, so input and energy drain start.
				topLayerMask |= 1;
				systemFlags |= 1 | 4;
				sequencePos = 0;
			}
		}
		if ((eventFlags & 1) == 1) {
			// frameTicks counts frames up to ticksPerFrame and frameOffset counts those rounds up to actionFrames; with both
			// at 3 the action resolves on the ninth frame.
			++frameTicks;
			if (frameTicks >= ticksPerFrame) {
				frameTicks = 0;
				++frameOffset;
			}
			if (frameOffset >= actionFrames) {
				frameOffset = 0;
				frameTicks = 0;
				eventFlags &= ~1;
				// Resolves once per pick and only in the play phase (phaseFlags bit 2); eventFlags bit 4
				// then blocks repeats.
				if ((eventFlags & 4) != 4) {
					if ((phaseFlags & 2) == 2) {
						int mask, found;
						switch (screenMode) {
						case 1:
							for (int blobIndex = 0; blobIndex < 20; ++blobIndex) {
								if (slimeBlobs[blobIndex] != 0) {
									int hp = slimeBlobs[blobIndex] & 15;
									int x = (slimeBlobs[blobIndex] >> 4) & 1023;
									int y = (slimeBlobs[blobIndex] >> 14) & 1023;
									if (aimX >= x - 10 && cursorX < x + 10 && aimY >= y - 11 && cursorY < y + 11) {
										if (hp > 0) {
											--hp;
											adjustStat(8, 1);
											--pendingCount;
										}
										// With hp 0 the entry packs to 0 and its pellet slot
										// becomes free.
										if (hp == 0) {
											x = 0;
											y = 0;
										}
										slimeBlobs[blobIndex] = x << 4 | y << 14 | hp;
									}
								}
							}
							// Bit 8 spawns the shot pair below and also clears bit 4, so mode 1
							// can fire again.
							eventFlags |= 8;
							if (pendingCount == 0) returnToTank();
							break;
						case 3:
							// Maps the target to one bit of a 3x3 grid of 60-pixel cells: (130,
							// 70) gives column 2, row 1, bit 5, mask 32.
							mask = 1 << (aimX / 60 % 3 + 3 * (aimY / 60 % 3));
							found = -1;
							// found keeps the highest matching index, the oldest remembered shot
							// at that cell, and is computed before the new mask is pushed.
							for (int k = 0; k < 7; ++k) {
								if (mask == ((cellHistory >> k * 9) & 511)) found = k;
							}
							cellHistory <<= 9;
							cellHistory &= ~511;
							cellHistory |= mask;
							if (found == -1) {
								adjustStat(5, 25);
								adjustStat(1, 60);
							} else if (found >= 0 && found <= 3) {
								adjustStat(1, 50);
							} else adjustStat(1, 60);
							saveState();
							eventFlags |= 2;
							for (int k = 0; k < 2; ++k) {
								// Random x values fall in 0 to 179.
								addBubble((random.nextInt() & 255) % 180, 170, 1);
								addBubble((random.nextInt() & 255) % 180, 173, 0);
							}
							fastWave = true;
							break;
						case 4:
							eventFlags |= 16;
							break;
						case 5:
							eventFlags |= 1024;
							break;
						case 6:
							eventFlags |= 512;
							int target = -1;
							// Checks slots 0-15 for toggle 1 within 16 pixels of the target; the
							// last match wins.
							for (int n = 0; n < 16; ++n) {
								int x = (int) ((items[n] >> 4) & 1023);
								int y = (int) ((items[n] >> 14) & 1023);
								int flag = (int) ((items[n] >> 38) & 3);
								if (flag == 1 && Math.abs(aimX - x) < 16 && Math.abs(aimY - y) < 16) target = n;
							}
							if (target != -1) {
								if (pickCount < groupSize) ++pickCount;
								// Turns toggle from 1 to 2 by clearing bit 38 and setting bit 39.
								items[target] &= ~0x4000000000L;
								items[target] |= 0x8000000000L;
							}
							hero.enqueue(3, 6, 0, 0);
							hero.enqueue(1, pickCount < groupSize ? 100 : 500, 0, 1);
							break;
						}
						eventFlags |= 4;
					}
				}
			}
		}
		// When one type-1 choice is left and slot 0's y exceeds cameraY by more than half of
		// hero.minY, hero goes to 90,90 (bit 64), then flees from slot 0 whenever idle (bit 128).
		if ((eventFlags & 256) == 256 && spawnCounts[0] == 1) if ((int) ((items[0] >> 14) & 1023) - cameraY > (hero.minY >> 1)) {
			eventFlags &= ~256;
			eventFlags |= 64;
		}
		if ((eventFlags & 64) == 64) {
			hero.clearQueue();
			hero.enqueue(4, 90, 90, swimSpeed);
			hero.enqueue(2, 2, 2, 2);
			eventFlags &= ~64;
			eventFlags |= 128;
		}
		if ((eventFlags & 128) == 128 && !hero.isBusy()) {
			hero.queueSwimInBounds((int) ((items[0] >> 4) & 1023), (int) ((items[0] >> 14) & 1023), false, false);
		}
		if ((eventFlags & 2) == 2) {
			// The target counts as near when it is within 25 pixels of (110, 153) on both axes.
			boolean near = Math.abs(aimX - 110) < 25 && Math.abs(aimY - 153) < 25;
			hero.clearQueue();
			if (!near && !hero.active && chestState == 1) {
				hero.enqueue(2, 1, 200, 1);
				hero.enqueue(3, 4, 0, 0);
				hero.enqueue(3, 1, 0, 0);
			} else {
				hero.enqueue(2, 3, 2, 2);
				if (hero.kind == 2) hero.enqueue(2, 3, 0, 2);
			}
			hero.enqueue(4, aimX, aimY, swimSpeed);
			if (!near || !hero.active || chestState != 2) hero.enqueue(1, 1, 2, 0);
			else {
				hero.enqueue(2, 0, 0, 1);
				hero.enqueue(3, 5, 0, 0);
				hero.enqueue(3, 0, 0, 0);
			}
			hero.enqueue(3, 6, 0, 0);
			eventFlags &= ~2;
		}
		if ((eventFlags & 8) == 8) {
			addBubble(aimX, aimY, 1);
			addBubble(aimX, aimY - 2, 0);
			eventFlags &= ~(8 | 4);
		}
		if ((eventFlags & 16) == 16) {
			hero.queueSwimInBounds(aimX, aimY, screenMode == 3, true);
			hero.enqueue(3, 6, 0, 0);
			eventFlags &= ~16;
		}
		if ((eventFlags & 1024) == 1024) {
			int picked;
			// A correct pick advances roundScore and a wrong one costs 5 energy; either way
			// hero plays the carry-and-return queue, with the reaction chosen by the outcome.
			if ((picked = (int) ((sequenceBits >> 2 * roundScore) & 3)) == selectedIndex) {
				resultIcon = 12;
				++roundScore;
			} else {
				resultIcon = 13;
				energy -= 5;
			}
			hero.enqueue(3, 8, selectedIndex, 0);
			hero.enqueue(4, cursorX, cursorY, 5);
			hero.enqueue(3, 9, selectedIndex, 0);
			hero.enqueue(4, 90, 90, 5);
			hero.enqueue(2, picked == selectedIndex ? 2 : 14, 500, 1);
			hero.enqueue(2, 1, 0, 1);
			hero.enqueue(3, 6, 0, 0);
			eventFlags &= ~1024;
		}
		if ((phaseFlags & 1) == 1) {
			// phaseFlags bit 64 marks a phase's first frame, which sets up once and then clears the bit
			// so the curtain steps run.
			if ((phaseFlags & 64) == 64) {
				hero.setAiEnabled(false);
				hero.clearQueue();
				if (gameLevel == startLevel) hero.enqueue(4, 90, 90, swimSpeed);
				hero.enqueue(2, 1, 1, 2);
				roundScore = 0;
				roundGoal = 0;
				bannerKind = 1;
				hudCenterX = 0;
				topLayerMask |= 4;
				phaseFlags &= ~64;
				phaseFlags |= 8;
				eventFlags = 0;
				// Resets frameOffset and frameTicks to 0 and sets blinkOn true, since 0 == 0.
				blinkOn = (frameOffset = 0) == (frameTicks = 0);
				ticksPerFrame = actionFrames = 3;
				initLevel();
				if (screenMode == 6) {
					cursorX = 16 + 3 * gridGapX + 64;
					cursorY = 16 + 3 * gridGapY + 64;
				} else {
					cursorX = 90;
					cursorY = cursorStartY;
				}
			}
			if ((phaseFlags & 8) == 8) {
				// Grows 7 pixels a frame: with hudWidth 176 it climbs 0, 7, ..., 91 over 13
				// frames, is pinned to 88, holds 1000 ms, then grows to full width.
				if (hudCenterX < hudWidth >> 1) hudCenterX += 7;
				else {
					hudCenterX = hudWidth >> 1;
					phaseStartTime = lastFrameTick;
					phaseFlags &= ~8;
					phaseFlags |= 16;
				}
			}
			if ((phaseFlags & 16) == 16 && Math.abs(lastFrameTick - phaseStartTime) > 1000) {
				phaseFlags &= ~16;
				phaseFlags |= 32;
			}
			if ((phaseFlags & 32) == 32) {
				if (hudCenterX < hudWidth) hudCenterX += 7;
				else {
					topLayerMask &= ~4;
					// Play waits for hero's queue to drain; mode 5 starts with sequence playback,
					// and other modes get input and energy drain at once.
					if (!hero.isBusy()) {
						phaseFlags &= ~(32 | 1);
						phaseFlags |= 2;
						switch (screenMode) {
						case 5:
							topLayerMask &= ~1;
							systemFlags &= ~(1 | 4);
							systemFlags |= 16;
							break;
						default:
							topLayerMask |= 1;
							systemFlags |= 1 | 4;
							break;
						}
					}
				}
			}
		}
		if ((phaseFlags & 2) == 2) switch (screenMode) {
		case 2:
		case 4:
			spawnAndCheckHits();
			break;
		case 5:
			checkMemoryDone();
			break;
		case 6:
			checkCompletion();
			break;
		}
		if ((phaseFlags & 4) == 4) {
			if ((phaseFlags & 64) == 64) {
				// Only modes 4, 5 and 6 can succeed, by matching the whole sequence; other modes
				// always take the failure path (bannerKind 3).
				boolean won = false;
				switch (screenMode) {
				case 4:
				case 6:
					won = roundScore == roundGoal;
					break;
				case 5:
					won = roundScore == roundGoal;
					if (roundScore == roundGoal) {
						// A win in mode 5 refills energy by twice gameLevel, capped at maxEnergy.
						energy = Math.min(energy + 2 * gameLevel, maxEnergy);
					}
					break;
				}
				bannerKind = won ? 2 : 3;
				queueSound(bannerKind == 2 ? 4 : 10, 0);
				hero.setAiEnabled(false);
				hero.clearQueue();
				if (screenMode == 4) hero.enqueue(4, 90, 90, swimSpeed);
				hero.enqueue(2, bannerKind == 2 ? 2 : 14, 1, 2);
				hudCenterX = 0;
				topLayerMask &= ~1;
				topLayerMask |= 4;
				phaseFlags &= ~64;
				phaseFlags |= 8;
				systemFlags &= ~1;
			}
			if ((phaseFlags & 8) == 8) {
				if (hudCenterX < hudWidth >> 1) hudCenterX += 7;
				else {
					hudCenterX = hudWidth >> 1;
					phaseStartTime = lastFrameTick;
					phaseFlags &= ~8;
					phaseFlags |= 16;
				}
			}
			if ((phaseFlags & 16) == 16 && Math.abs(lastFrameTick - phaseStartTime) > 1000) {
				phaseFlags &= ~16;
				phaseFlags |= 32;
			}
			if ((phaseFlags & 32) == 32) {
				if (hudCenterX < hudWidth) hudCenterX += 7;
				else {
					topLayerMask &= ~4;
					if (!hero.isBusy()) {
						// Success sets phaseFlags to 65 (bits 1 and 64), so the next frame reopens the
						// round with gameLevel one higher; failure calls returnToTank.
						if (bannerKind == 2) {
							systemFlags = 2;
							if (screenMode == 4) systemFlags |= 64;
							phaseFlags = 65;
							++gameLevel;
							adjustStat(1, 60);
							adjustStat(5, 50);
						} else {
							returnToTank();
						}
						adjustStat(1, 60);
						saveState();
					}
				}
			}
		}
	}

    /*
     * Drives item objects for several numbered game modes, each object packed into one long in
     * items. initLevel clears the 20 slots and fills them per screenMode with gameLevel-scaled timing,
     * spawn limits and grids, while leaveGame clears the flag words and records the gameLevel per
     * mode. spawnAndCheckHits spawns objects on a timer, then unpacks every slot, reacts when hero.hits
     * reports contact by queueing hero actions, setting systemFlags and starting a timer, and repacks the
     * slot. checkCompletion and checkMemoryDone wait until hero.isBusy is false before judging a round
     * and, once roundScore reaches roundGoal, set phaseFlags to 68. All state is shared through
     * public static fields.
     */
    private void spawnAndCheckHits() {
        // Ends the round in mode 4 once enough type 1 objects have been removed. Each removal
        // raises roundScore, and roundGoal is 10 for that mode.
        if (screenMode == 4 && roundScore == roundGoal) {
            phaseFlags = 68;
            systemFlags &= ~4;
        }
        // The spawn timestamp is refreshed even when nothing spawns because the chosen kind is at
        // its limit or no slot is free, so a full pool still waits another whole interval.
        if ((systemFlags & 0x40) == 64 && Math.abs(GameCanvas.lastFrameTick - lastSpawnTime) > spawnInterval) {
            lastSpawnTime = GameCanvas.lastFrameTick;
            // The mask keeps the value in 0 to 255, never negative, so the remainder is always a
            // valid kind from 0 to 2.
            int kind = (random.nextInt() & 0xff) % 3;
            if (spawnCounts[kind] < spawnLimits[kind]) {
                int freeSlot = -1;
                for (int slot = 0; slot < 20; slot++) {
                    if (items[slot] == 0L) {
                        freeSlot = slot;
                        break;
                    }
                }
                if (freeSlot != -1) {
                    spawnCounts[kind]++;
                    int type = 0;
                    int x = 0;
                    int y = 0;
                    int lane = 0;
                    int speed = 0;
                    int state = 0;
                    int extra = 0;
                    int phase = 0;
                    switch (kind) {
                        case 0:
                            type = 1;
                            // x lands in [minX, maxX). For example, with minX 10 and maxX 170 the
                            // offset is r % 160, so x ranges from 10 to 169.
                            x = hero.minX + (random.nextInt() & 0xff) % (hero.maxX - hero.minX);
                            y = 0;
                            lane = screenMode == 4 ? (random.nextInt() & 0xff) % 3 : iconIndex;
                            // Speed falls with gameLevel and is clamped at 1. Level 1 gives 9/3 = 3,
                            // gameLevel 4 gives 2, and gameLevel 7 gives 1; from gameLevel 10 on the quotient
                            // is 0 or negative, so the result is 1. Mode 2 always uses 6.
                            speed = screenMode == 2 ? 6 : Math.max(1, (10 - gameLevel) / 3);
                            phase = 1;
                            break;
                        case 1:
                            type = 2;
                            x = hero.minX + (random.nextInt() & 0xff) % (hero.maxX - hero.minX);
                            y = 0;
                            lane = 0;
                            speed = Math.max(1, (10 - gameLevel) / 3);
                            phase = 1;
                            break;
                        case 2:
                            type = 3;
                            x = hero.minX + (random.nextInt() & 0xff) % (hero.maxX - hero.minX);
                            y = 180;
                            lane = 0;
                            speed = Math.max(1, (10 - gameLevel) / 3);
                            phase = 1;
                            break;
                        default:
                            break;
                    }
                    // Packing relies on every field fitting its bit width. x and y need 0 to 1023,
                    // lane 0 to 3, speed, state and extra 0 to 15, phase 0 to 3; a larger value
                    // would spill into the next field.
                    items[freeSlot] = type | (long) x << 4 | (long) y << 14 | (long) lane << 24 | (long) speed << 26
                            | (long) state << 30 | (long) extra << 34 | (long) phase << 38;
                }
            }
        }
        // Once a type 2 or type 3 hit sets this bit, the whole scan below is skipped on every call
        // until the bit is cleared, so at most one such hit is handled.
        if ((eventFlags & 0x20) == 32) {
            return;
        }
        // Every slot is unpacked, handled and repacked in place, so changes to speed, state or
        // extra persist into the next call.
        for (int i = 0; i < 20; i++) {
            int type = (int) (items[i] & 0xfL);
            int x = (int) (items[i] >> 4 & 0x3ffL);
            int y = (int) (items[i] >> 14 & 0x3ffL);
            int lane = (int) (items[i] >> 24 & 3L);
            int speed = (int) (items[i] >> 26 & 0xfL);
            int state = (int) (items[i] >> 30 & 0xfL);
            int extra = (int) (items[i] >> 34 & 0xfL);
            int phase = (int) (items[i] >> 38 & 3L);
            boolean shot = false;
            boolean remove = false;
            switch (type) {
                case 1:
                    // Reacts only while state is 0, so an object already at state 3 is not handled
                    // twice even if contact continues over later frames.
                    if (hero.hits(x, y, 10) && state == 0) {
                        extra = 0;
                        speed = 10;
                        state = 3;
                        if (screenMode == 2) {
                            systemFlags &= ~0x40;
                            hero.clearQueue();
                            hero.enqueue(1, 400, 1, 0);
                            if (favouriteFood == iconIndex) {
                                hero.enqueue(2, 2, 800, 1);
                            } else {
                                hero.enqueue(1, 600, 1, 0);
                            }
                            hero.enqueue(3, 10, 0, 0);
                            int difference;
                            // The size of the change in clockTens since the previous hit picks
                            // the second effect value. For example, 25 against 17 gives a
                            // difference of 8; with favouriteFood equal to iconIndex that calls
                            // adjustStat(9, 60), otherwise adjustStat(9, 50).
                            if ((difference = Math.abs(clockTens - lastMealHour)) >= 10) {
                                adjustStat(1, 60);
                                adjustStat(9, 40);
                            } else if (difference >= 7 && difference <= 9) {
                                if (favouriteFood == iconIndex) {
                                    adjustStat(1, 60);
                                    adjustStat(9, 60);
                                } else {
                                    adjustStat(1, 60);
                                    adjustStat(9, 50);
                                }
                            } else if (favouriteFood == iconIndex) {
                                adjustStat(1, 60);
                                adjustStat(9, 50);
                            } else {
                                adjustStat(1, 60);
                                adjustStat(9, 45);
                            }
                            // Stores the current count so the next hit measures its difference
                            // from this one.
                            lastMealHour = clockTens;
                            saveState();
                        }
                        queueSound(2, 0);
                    }
                    // State 4 is never set in this method. When a slot arrives with it, the object
                    // is counted toward roundScore, its kind-0 spawn count is given back, and
                    // the slot is zeroed.
                    if (state == 4) {
                        roundScore++;
                        spawnCounts[0]--;
                        remove = true;
                        shot = true;
                    }
                    break;
                case 2:
                    if (hero.hits(x, y, 12)) {
                        hero.clearQueue();
                        hero.enqueue(2, 3, 1, 2);
                        hero.enqueue(2, 1, 0, 1);
                        hero.enqueue(3, 6, 0, 0);
                        hero.enqueue(3, 7, 0, 0);
                        // Restarts the move step counter and stamps lastHitTime with the current
                        // frame tick, so timing measured against it starts from this hit.
                        iconTicks = 0;
                        lastHitTime = GameCanvas.lastFrameTick;
                        backLayerMask |= 0x10;
                        systemFlags |= 8;
                        eventFlags &= ~0x10;
                        eventFlags |= 0x20;
                        extra = 0;
                        speed = 0;
                        state = 2;
                        shot = true;
                        queueSound(11, 0);
                    }
                    break;
                case 3:
                    if (hero.hits(x, y, 9)) {
                        // Picks a random x from 0 to 179 and passes it, with the hero's current y,
                        // to enqueue.
                        int targetX = (random.nextInt() & 0xff) % 180;
                        hero.clearQueue();
                        hero.enqueue(4, targetX, hero.posY, 5);
                        hero.enqueue(3, 6, 0, 0);
                        hero.enqueue(3, 7, 0, 0);
                        eventFlags &= ~0x10;
                        eventFlags |= 0x20;
                        extra = 0;
                        speed = 0;
                        state = 2;
                        shot = true;
                        queueSound(0, 0);
                    }
                    break;
                default:
                    break;
            }
            if (shot) {
                // An effect is added at the object's own position whenever a hit or removal
                // happened this frame.
                addBubble(x, y, 0);
            }
            items[i] = remove ? 0L
                    : type | (long) x << 4 | (long) y << 14 | (long) lane << 24 | (long) speed << 26 | (long) state << 30
                    | (long) extra << 34 | (long) phase << 38;
        }
    }

    private static void checkMemoryDone() {
        // Does nothing while the hero still has queued work, so the check is simply retried on a
        // later call.
        if (hero.isBusy()) {
            return;
        }
        resultIcon = -1;
        if (roundScore == roundGoal) {
            phaseFlags = 68;
            systemFlags &= ~4;
        }
    }

    private static void checkCompletion() {
        // Runs only while bit 0x200 is set. The bit stays set during the busy branch, so the round
        // is judged exactly once, after the hero becomes idle.
        if ((eventFlags & 0x200) == 512) {
            if (!hero.isBusy()) {
                if (pickCount == groupSize) {
                    int matchValue = -1;
                    int matches = 0;
                    // Counts cells in phase 2 whose value in bits 30-33 equals that of the first
                    // such cell. With groupSize 3, digits 7, 7, 7 give 3 matches, a success; 7, 7,
                    // 2 give 2, a failure.
                    for (int i = 0; i < 16; i++) {
                        int value = (int) (items[i] >> 30 & 0xfL);
                        int phase = (int) (items[i] >> 38 & 3L);
                        if (phase == 2) {
                            if (matchValue == -1) {
                                matchValue = value;
                                matches = 1;
                            } else if (matchValue == value) {
                                matches++;
                            }
                        }
                    }
                    if (matches == groupSize) {
                        hero.enqueue(2, 2, 1000, 1);
                        roundScore++;
                    }
                    hero.enqueue(2, 1, 0, 1);
                    if (roundScore == roundGoal) {
                        phaseFlags = 68;
                        systemFlags &= ~4;
                    }
                    for (int i = 0; i < 16; i++) {
                        if ((items[i] >> 38 & 3L) == 2) {
                            // Clearing bit 39 turns phase 2 into 0. The next line then sets phase
                            // 3 on success or phase 1 on failure, leaving the other fields
                            // untouched.
                            items[i] &= ~0x8000000000L;
                            if (matches == groupSize) {
                                items[i] |= 0xc000000000L;
                            } else {
                                items[i] |= 0x4000000000L;
                            }
                        }
                    }
                    pickCount = 0;
                }
                topLayerMask |= 1;
                systemFlags |= 1;
                eventFlags &= ~0x200;
                return;
            }
            // While the hero is busy, bit 1 of both words stays cleared and bit 0x200 is kept, so
            // the judgment is retried on a later call.
            topLayerMask &= ~1;
            systemFlags &= ~1;
        }
    }

    private static void leaveGame() {
        // Every flag word and phaseFlags is zeroed before the per-mode handling, so nothing from
        // the previous gameLevel remains.
        backLayerMask = 0;
        frontLayerMask = 0;
        topLayerMask = 0;
        systemFlags = 0;
        phaseFlags = 0;
        switch (screenMode) {
            case 1:
                saveState();
                return;
            case 3:
                // Queues the two actions only when the hero is inactive; an active hero leaves the
                // queue as it is.
                if (!hero.active) {
                    hero.enqueue(3, 4, 0, 0);
                    hero.enqueue(3, 1, 0, 0);
                    return;
                }
                break;
            case 4:
                foodCatchLevel = gameLevel;
                break;
            case 5:
                ringsLevel = gameLevel;
                return;
            case 6:
                memoryLevel = gameLevel;
                return;
            default:
                break;
        }
    }

    private static void initLevel() {
        for (int i = 0; i < 20; i++) {
            items[i] = 0L;
        }
        switch (screenMode) {
            case 4:
                // Round time shrinks by 10 for every two levels. Level 1 gives 180, gameLevel 4 gives
                // 160, and gameLevel 9 gives 140; from gameLevel 10 on it is fixed at 140.
                energy = gameLevel < 10 ? 180 - 10 * (gameLevel >> 1) : 140;
                // Level 1 spawns every 2000 ticks and gameLevel 5 every 1600. From gameLevel 10 on the
                // interval is 500.
                spawnInterval = gameLevel < 10 ? 2000 - (gameLevel - 1) * 100 : 500;
                spawnCounts[0] = 0;
                spawnCounts[1] = 0;
                spawnCounts[2] = 0;
                // Level 1 allows 1, 1 and 0 objects of kinds 0, 1 and 2, and gameLevel 4 allows 2, 2
                // and 1. Kind 2 never spawns at gameLevel 1.
                spawnLimits[0] = 1 + gameLevel / 3;
                spawnLimits[1] = 1 + (gameLevel - 1) / 3;
                spawnLimits[2] = gameLevel == 1 ? 0 : 1 + (gameLevel - 2) / 3;
                roundGoal = 10;
                return;
            case 5:
                {
                    gridGapX = 26;
                    gridGapY = 26;
                    int index = 0;
                    // Builds a 2x2 grid with centres at x and y of 51 and 127, because the step is
                    // gridGapX + 50 = 76.
                    int y = gridGapY + 25;
                    for (int row = 0; row < 2; row++) {
                        int x = gridGapX + 25;
                        for (int column = 0; column < 2; column++) {
                            // Each cell is type 5 with lane equal to its index 0 to 3; the masks
                            // set speed to 1 and phase to 1.
                            items[index] = 5L | (long) x << 4 | (long) y << 14 | (long) index << 24 | 0x4000000L
                                    | 0x4000000000L;
                            index++;
                            x += gridGapX + 50;
                        }
                        y += gridGapY + 50;
                    }
                    sequencePos = 0;
                    for (int step = 0; step < 32; step++) {
                        // Thirty-two 2-bit values fill all 64 bits, so any earlier contents are
                        // shifted out completely.
                        sequenceBits = sequenceBits << 2 | (random.nextInt() & 0xff) % 4;
                    }
                    resultIcon = -1;
                    roundGoal = gameLevel;
                    for (int p = 0; p < 4; p++) {
                        int bits = 0;
                        // Twelve 2-bit values fill the low 24 bits of each pattern.
                        for (int step = 0; step < 12; step++) {
                            bits = bits << 2 | (random.nextInt() & 0xff) % 4;
                        }
                        rotations[p] = bits;
                    }
                    return;
                }
            case 6:
                {
                    energy = gameLevel < 10 ? 180 - 10 * (gameLevel >> 1) : 140;
                    int index = 0;
                    gridGapX = 10;
                    gridGapY = 10;
                    int y = gridGapY + 16;
                    // A 4x4 grid with centres at 26, 68, 110 and 152 on each axis, because the
                    // step is gridGapX + 32 = 42. Each cell is type 4 with a random lane, speed 3
                    // and phase 0.
                    for (int row = 0; row < 4; row++) {
                        int x = gridGapX + 16;
                        for (int column = 0; column < 4; column++) {
                            int lane = (random.nextInt() & 0xff) % 4;
                            items[index++] = 4L | (long) x << 4 | (long) y << 14 | (long) lane << 24 | 0xc000000L;
                            x += gridGapX + 32;
                        }
                        y += gridGapY + 32;
                    }
                    pickCount = 0;
                    // Level 1 gives group size 2, gameLevel 4 gives 3, and gameLevel 10 on gives 4.
                    // groupCount is the number of groups, and it becomes the round's
                    // roundGoal.
                    groupSize = gameLevel < 10 ? 2 + (gameLevel - 1) / 3 : 4;
                    if (gameLevel < 7) {
                        groupCount = 9 - gameLevel;
                    } else if (gameLevel >= 7 && gameLevel < 10) {
                        groupCount = 11 - gameLevel;
                    } else {
                        groupCount = 2;
                    }
                    usedDigits = 0L;
                    roundGoal = groupCount;
                    int digit = 0;
                    int total = groupSize * groupCount;
                    int placed = 0;
                    // Assign a fresh, unused digit to each group of cells and scatter them over the grid
                    do {
                        // A new digit is drawn at the start of each group, when pickCount is 0, and
                        // for every cell past groupSize * groupCount. At gameLevel 1, 2 * 8 = 16
                        // cells form 8 pairs; at gameLevel 4, the total of 18 exceeds the 16 cells, so
                        // there are five groups of 3 plus one lone cell.
                        if (placed < total && pickCount == 0 || placed >= total) {
                            int used;
                            do {
                                digit = (random.nextInt() & 0xff) % 10;
                                used = 0;
                                for (int n = 0; n < 10; n++) {
                                    used |= (usedDigits >> n * 4 & 0xfL) == digit + 1 ? 1 : 0;
                                }
                            } while (used != 0);
                            usedDigits = usedDigits << 4 | digit + 1;
                        }
                        if (pickCount < groupSize - 1) {
                            pickCount++;
                        } else {
                            pickCount = 0;
                        }
                        int cell;
                        do {
                            cell = (random.nextInt() & 0xff) % 16;
                        } while ((items[cell] >> 38 & 3L) != 0L);
                        // Writes the digit into bits 30-33 and sets phase 1. These are the bits
                        // checkCompletion reads and compares.
                        items[cell] |= (long) digit << 30 | 0x4000000000L;
                    } while (++placed < 16);
                    // Resets the counter so checkCompletion starts counting from zero.
                    pickCount = 0;
                    break;
                }
            default:
                break;
        }
    }

    private static void queueSound(int tune, int loop) {
        // Restarting with zero ticks means a new call replaces any running timer rather than
        // extending it.
        timerTicks = 0;
        soundPending = 1;
        soundId = tune;
        soundLoop = loop;
    }

    /**
     * Screen entry set-up and per-frame screen update handling.
     */
	/**
	 * Runs its body only when super.onEnter returns false, and always returns true. Each case
	 * picks screenFlags, the requested sound state, load flags and, on menu screens, an item list in
	 * menuItems with its length in menuItemCount.
	 */
	public final boolean onEnter() {

		/* - entry process - */
		if(!super.onEnter()) {

			commandLabelId = -1;

			switch (screen) {
			case 0:
				// The hour table is drawn before initBuffers, whose resetSave copies it into the
				// defaults in flags that a first run keeps.
				initStageTable();
				initBuffers();
				initStorage();

				cameraX = 0;
				cameraY = 0;
				hudWidth = Math.min(canvasWidth, 180);
				hudHeight = Math.min(canvasHeight, 180);
				wipeSpacing = hudHeight / 10;
				if (wipeSpacing * 10 < hudHeight) {
					wipeSpacing++;
				}

				barLines = 1;

				// Tables and timers are built once here, before onUpdate's splash wait moves on to
				// screen 1.
				initDistanceTable();

				unpackSave();
				break;

			case 1:
				setScreenRect(5, 90, 50, 0, 0);
				screenFlags = 64L;
				loadingFlags = 5;
				updateLoadFlags(5);
				commandLabelId = 29;
				break;

			case 2:
				setScreenRect(4, 80, 50, 50, 10);
				screenFlags = 64L;
				loadingFlags = 5;
				updateLoadFlags(0);
				updateLoadFlags(6185);
				resetPositions();
				break;

			case 3:
				screenFlags = 64L;
				loadingFlags = 8;
				musicRequest = 1;
				musicTune = 5;
				menuSelections = 0;
				updateLoadFlags(6185);
				setupCreatures();
				break;

			case 4: {
				screenMode = 0;
				screenFlags = 3556831299L;
				musicRequest = 1;
				musicTune = 5;
				titleTextId = -1;

				// Item ids go into menuItems in display order, and n ends as the count (7 here).
				// Later menu cases follow the same pattern.
				int n = 0;
				menuItems[n++] = 0;
				menuItems[n++] = 1;
				menuItems[n++] = 9;
				menuItems[n++] = 13;
				menuItems[n++] = 21;
				menuItems[n++] = 22;
				menuItems[n++] = 23;
				menuItemCount = n;

				selectedRow = (menuSelections >> 0) & 0x0f;
				updateLoadFlags(6185);
				setDialogState(17, 0);
				commandLabelId = 27;
				break;
			}

			case 5:
			case 27: {
				screenMode = 0;
				screenFlags = 1409396803L;

				// Screen 5 keeps sound on and adds bit 0x4000; screen 27 requests silence and adds
				// bits 0x18000c instead.
				if (screen == 5) {
					musicRequest = 1;
					musicTune = 5;
					screenFlags |= 0x4000L;
				} else {
					musicRequest = 0;
					musicTune = -1;
					screenFlags |= 0x18000cL;
				}

				titleTextId = 1;

				int n = 0;
				menuItems[n++] = 2;
				menuItems[n++] = 3;
				menuItems[n++] = 5;
				// Id 99 is listed only when more than one language exists, so the menu has 5 or 4
				// entries.
				if (langCount > 1)
					menuItems[n++] = 99;
				menuItems[n++] = 8;
				menuItemCount = n;

				selectedRow = (menuSelections >> 4) & 0x0f;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				commandLabelId = 27;
				break;
			}

			case 6:
				screenMode = 0;
				screenFlags = 1409413187L;
				musicRequest = 1;
				musicTune = 5;
				titleTextId = 9;

				menuItems[0] = 10;
				menuItems[1] = 11;
				menuItems[2] = 12;
				menuItems[3] = 8;
				menuItemCount = 4;

				selectedRow = (menuSelections >> 12) & 0x0f;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				commandLabelId = 27;
				break;

			case 7: {
				screenMode = 0;
				screenFlags = 1409413187L;
				musicRequest = 1;
				musicTune = 5;
				titleTextId = 13;

				int n = 0;
				menuItems[n++] = 14;
				menuItems[n++] = 15;
				menuItems[n++] = 16;
				menuItems[n++] = 17;
				menuItems[n++] = 18;
				menuItems[n++] = 19;
				menuItems[n++] = 20;
				menuItems[n++] = 8;
				menuItemCount = n;

				selectedRow = (menuSelections >> 8) & 0x0f;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				commandLabelId = 27;
				break;
			}

			case 8:
				screenMode = 0;
				screenFlags = 64L;
				loadingFlags |= 8;
				musicRequest = 0;
				musicTune = -1;
				menuSelections = 0;

				// Reloads with bits 0x1801 masked out only if flags[3] changed since activeTank was
				// recorded. activeTank is then refreshed so the next entry compares against the new
				// value.
				if (activeTank != flags[3] && dirtyFlags != 0) {
					updateLoadFlags(dirtyFlags & ~0x1801);
				}
				activeTank = flags[3];
				updateLoadFlags(6185);
				setupCreatures();
				hero.setAiEnabled(true);
				break;

			case 9:
				menuSelections = 0;
				screenMode = 0;
				screenFlags = 890779725L;
				musicRequest = 0;
				musicTune = -1;
				updateLoadFlags(6185);
				commandLabelId = 30;
				break;

			case 10:
				// Stops sound and resets progress before jumping to screen -9.
				requestStop();
				leaveGame();
				setScreen(-9);
				break;

			case 11:
				screenFlags = 1073840195L;
				// screenMode still holds the previous screen's value, because this case does not
				// reset it. Arriving from screen 19 (mode 1), 17 or 18 (mode 2) or 16 (mode 3)
				// adds bit 0x1000.
				if (screenMode == 1 || screenMode == 2 || screenMode == 3) {
					screenFlags |= 0x1000L;
				}
				musicRequest = 0;
				musicTune = -1;
				keepHeldState = true;

				titleTextId = 30;
				menuItems[0] = 33;
				menuItems[1] = 0;
				menuItemCount = 2;
				selectedRow = 0;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				commandLabelId = 27;
				break;

			case 12:
				clearKeys();
				screenFlags = 384L;
				loadingFlags = 1;
				musicRequest = 0;
				musicTune = -1;
				keepHeldState = true;
				// screenFlags 384 is 0x180; onUpdate clears exactly these bits when screen 12 is
				// dismissed.
				setCommandLabels(gameStrings[33], " ");
				break;

			case 13:
				screenMode = 0;
				screenFlags = 1410971727L;
				musicRequest = 0;
				musicTune = -1;
				titleTextId = 24;

				menuItems[0] = 35;
				menuItems[1] = 45;
				menuItems[2] = 36;
				menuItems[3] = 34;
				menuItems[4] = 8;
				menuItemCount = 5;

				selectedRow = (menuSelections >> 20) & 0x0f;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				commandLabelId = 27;
				break;

			case 14:
				setScreenRect(0, 28, 28, 152, 28);
				setScreenRect(1, 40, 150, 90, 150);
				setScreenRect(2, 140, 150, 0, 145);
				setScreenRect(3, 47, 27, 132, 27);
				screenMode = 0;
				screenFlags = 8943841359L;
				musicRequest = 0;
				musicTune = -1;
				updateLoadFlags(6249);
				commandLabelId = 8;
				break;

			case 15: {
				screenMode = 0;
				screenFlags = 1410971727L;
				musicRequest = 0;
				musicTune = -1;
				titleTextId = 30;

				int n = 0;
				menuItems[n++] = 24;
				menuItems[n++] = 25;
				menuItems[n++] = 26;
				menuItems[n++] = 47;
				menuItems[n++] = 48;
				menuItems[n++] = 1;
				menuItems[n++] = 49;
				menuItems[n++] = 8;
				menuItemCount = n;

				selectedRow = (menuSelections >> 16) & 0x0f;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				commandLabelId = 27;
				break;
			}

			case 16:
				screenMode = 3;
				screenFlags = 941243469L;
				musicRequest = 0;
				musicTune = -1;
				updateLoadFlags(6313);
				commandLabelId = 8;
				break;

			case 17:
				screenMode = 2;
				screenFlags = 1410971727L;
				musicRequest = 0;
				musicTune = -1;
				titleTextId = 46;

				menuItems[0] = 50;
				menuItems[1] = 51;
				menuItems[2] = 52;
				menuItems[3] = 8;
				menuItemCount = 4;

				selectedRow = 0;
				updateLoadFlags(6313);
				setDialogState(1, 0);
				commandLabelId = 27;
				break;

			case 18:
				screenMode = 2;
				screenFlags = 874134605L;
				musicRequest = 0;
				musicTune = -1;
				updateLoadFlags(6313);
				commandLabelId = 8;
				break;

			case 19:
				screenMode = 1;
				screenFlags = 673856589L;
				musicRequest = 0;
				musicTune = -1;
				updateLoadFlags(6313);
				commandLabelId = 8;
				break;

			case 20:
				screenMode = 0;
				screenFlags = 34696966223L;
				musicRequest = 0;
				musicTune = -1;
				updateLoadFlags(14377);
				setDialogState(256, 0);
				commandLabelId = 8;
				break;

			case 21: {
				screenMode = 0;
				screenFlags = 1410971727L;
				musicRequest = 0;
				musicTune = -1;

				int n = 0;
				titleTextId = 25;
				menuItems[n++] = 17;
				menuItems[n++] = 18;
				menuItems[n++] = 19;
				menuItems[n++] = 8;
				menuItemCount = n;

				selectedRow = 0;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				commandLabelId = 27;
				break;
			}

			case 22:
				screenMode = 4;
				screenFlags = 671231041L;
				musicRequest = 0;
				musicTune = -1;
				updateLoadFlags(6569);
				commandLabelId = 8;
				break;

			case 23:
				screenMode = 5;
				screenFlags = 671231041L;
				musicRequest = 0;
				musicTune = -1;
				updateLoadFlags(7337);
				commandLabelId = 8;
				break;

			case 24:
				screenMode = 6;
				screenFlags = 671231041L;
				musicRequest = 0;
				musicTune = -1;
				updateLoadFlags(6825);
				commandLabelId = 8;
				break;

			case 25: {
				screenMode = 0;
				screenFlags = 1410969679L;
				musicRequest = 0;
				musicTune = -1;
				titleTextId = 47;

				int n = 0;
				menuItems[n++] = 39;
				menuItems[n++] = 40;
				menuItems[n++] = 8;
				menuItemCount = n;

				selectedRow = flags[3];
				updateLoadFlags(6185);
				setDialogState(1, 0);
				commandLabelId = 27;
				break;
			}

			case 26: {
				screenMode = 0;
				screenFlags = 1410969679L;
				musicRequest = 0;
				musicTune = -1;
				titleTextId = 44;

				int n = 0;
				menuItems[n++] = 10;
				menuItems[n++] = 11;
				menuItems[n++] = 12;
				menuItems[n++] = 8;
				menuItemCount = n;

				selectedRow = flags[4];
				updateLoadFlags(6185);
				setDialogState(1, 0);
				commandLabelId = 27;
				break;
			}

			case 28:
				screenMode = 0;
				screenFlags = 17247285315L;
				musicRequest = 0;
				musicTune = -1;
				updateLoadFlags(6201);
				setDialogState(128, 0);
				commandLabelId = 28;
				break;

			case 30:
				setCommandLabels(" ", " ");
				appliedLabelId = 0;
				break;

			case 31:
				screenMode = 0;
				screenFlags = 4295229506L;
				updateLoadFlags(0x1829 | extraLoadGroups);
				commandLabelId = 8;
				break;

			case 32:
				screenMode = 0;
				screenFlags = 603988033L;
				musicRequest = 0;
				musicTune = -1;

				// With no dirtyFlags a fixed mask is loaded; otherwise load flags are updated
				// twice, first with bits 0x802 cleared and then with them set.
				if (dirtyFlags == 0) {
					updateLoadFlags(6187);
				} else {
					updateLoadFlags(dirtyFlags & ~0x802);
					updateLoadFlags(dirtyFlags | 0x802);
				}

				// Scripted exit: move to the buffer centre at speed 10, then action 2 with a
				// second argument of 2 or 14 depending on winEnding, then move to the top edge (y 0)
				// or bottom edge (y bufferHeight) at hero.moveSpeed.
				hero.clearQueue();
				hero.setAiEnabled(false);
				hero.enqueue(4, bufferWidth >> 1, bufferHeight >> 1, 10);
				hero.enqueue(2, winEnding ? 2 : 14, 1, 2);
				hero.enqueue(4, bufferWidth >> 1, winEnding ? 0 : bufferHeight, hero.moveSpeed);
				wipeOffset = 0;
				commandLabelId = 28;
				break;

			case 33:
				screenMode = 0;
				screenFlags = 612630608L;
				musicRequest = 0;
				musicTune = -1;

				if (dirtyFlags != 0) {
					updateLoadFlags(dirtyFlags & ~1);
				}

				updateLoadFlags(16385);
				showResult();
				commandLabelId = 28;
				break;

			case 34:
				screenFlags = 64L;
				loadingFlags = 5;
				musicRequest = 0;
				musicTune = -1;

				// The hero is recentred and the camera reset before resetFishSlot reads activeFish. activeFish
				// is zeroed only afterwards, so resetFishSlot sees the value before the reset.
				hero.setPosition(bufferWidth >> 1, bufferHeight >> 1);

				resetCamera();

				resetFishSlot(activeFish);

				unpackSave();

				leaveGame();

				activeFish = 0;

				if (dirtyFlags != 0) {
					updateLoadFlags(dirtyFlags & ~0x21);
				}
				break;

			case 35:
			case 36:
				screenMode = 0;
				screenFlags = 1409396803L;

				if (screen == 35) {
					musicRequest = 1;
					musicTune = 5;
					screenFlags |= 0x4000L;
				} else {
					musicRequest = 0;
					musicTune = -1;
					screenFlags |= 0x18000cL;
				}

				// The list starts at item 5 when confirmSource is 0, otherwise at 23.
				titleTextId = confirmSource == 0 ? 5 : 23;

				menuItems[0] = 6;
				menuItems[1] = 7;
				menuItemCount = 2;

				selectedRow = 0;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				commandLabelId = 27;
				break;

			case 37:
				screenMode = 0;
				screenFlags = 67121217L;
				musicRequest = 0;
				musicTune = -1;

				// When returning to screen 3, sprites are laid out whenever flags[4] is nonzero;
				// otherwise they are laid out only if activeFish differs from flags[4].
				if (returnScreen == 3) {
					if (flags[4] != 0) {
						layoutSprites();
					}
				} else if (activeFish != flags[4]) {
					layoutSprites();
				}
				updateLoadFlags(6185);
				break;

			case 38:
				screenFlags = 64L;

				if (activeFish != flags[4] && dirtyFlags != 0) {
					updateLoadFlags(dirtyFlags & ~0x20);
				}
				// With returnScreen 3, activeFish keeps its old value here.
				if (returnScreen != 3) {
					activeFish = flags[4];
				}
				updateLoadFlags(6185);
				break;

			case 39:
				screenFlags = 67121217L;
				initSprites();
				updateLoadFlags(6185);
				break;

			case 50:
				screenMode = 0;
				screenFlags = 1409396803L;
				titleTextId = 99;

				// Each language gets an id of -100 plus its index (-100, -99, …), and the cursor
				// starts at langIndex.
				for (int n = 0; n < langCount; n++) {
					menuItems[n] = -100 + n;
				}
				menuItemCount = langCount;
				selectedRow = langIndex;

				updateLoadFlags(6185);
				setDialogState(1, 0);
				commandLabelId = 100;
				break;

			default:
				break;

			} /* switch(screen)*/

			if(keepHeldState) {
				if(screen!=11&&screen!=12) {
					keepHeldState=false;
				}
			} else if (screenMode != 0) {
				resetLevel();
			}
		}

		/* normal return */
		return true;
	}

	/**
	 * Runs its body only when super.onUpdate returns false, and always returns true. Asset loading
	 * preempts the frame; otherwise it updates labels, then the subsystems selected by screenFlags,
	 * then scrolling and sound, and finally per-screen input and transitions.
	 */
	public final boolean onUpdate() {

		/* - entry process - */
		if(!super.onUpdate()) {

			/* load routine */
			if(pendingImages != 0L||pendingData != 0L||pendingPalettes != 0L) {
				loadNextAsset();
				return true;
			}

			/* update command if needed */
			String rightLabel=" ";
			// Right label becomes gameStrings[8] in prompt states; screen 9 overrides it with
			// gameStrings[commandLabelId].
			if(hasBackCommand()) {
				rightLabel=gameStrings[8];
			}

			if(screen==9) {
				rightLabel=gameStrings[commandLabelId];
			}

			// On screen 9 (commandLabelId 30) this sets gameStrings[101] on the left and gameStrings[30] on
			// the right, then records 30 in appliedLabelId so the labels are not set again every frame.
			if(!((commandLabelId!=-1)&&(appliedLabelId!=commandLabelId))) {
				rightLabel.length();
			} else {
				if(screen==9) {
					setCommandLabels(gameStrings[101], rightLabel);
				} else {
					setCommandLabels(gameStrings[commandLabelId], rightLabel);
				}
				appliedLabelId=commandLabelId;
			}

			if((screenFlags&0x8000L)==32768L)
				 {
				handleMenuInput();
			}

			if((screenFlags&0x2000L)==8192L)
				 {
				updatePet();
			}

			if((screenFlags&0x80000L)==524288L)
			{
				updateStats();
			}

			if((screenFlags&0x20000L)==131072L)
			 {
				updateRound();
			}

			if((screenFlags&0x2000000L)==33554432L) {
				wipeOffset++;
			}

			/* scroll */
			if((screenFlags&0x40000L)==262144L){

				// Key masks 4100 and 33024 scroll up and down. A cleared canvas also forces a
				// redraw even without a key.
				if(isJustReleased(4100)) {
					scrollUp();
					needsDraw=true;
				} else if(isJustReleased(33024)) {
					scrollDown();
					needsDraw=true;
				}

				needsDraw=needsDraw||contentChanged;
			}

			/* common sound procedure */
			if(musicState!=musicRequest
				) {
				// A zero in flags[2] forces the request to 0, so sound stays off whatever the
				// screen asks for.
				if(flags[2] == 0)
				{
					musicRequest = 0;
				}
				// Off-to-on transition: stops any current sound, sets volume to 100, then requests
				// sound musicTune, passing true only for id 5.
				if(musicState==0&&musicRequest==1)
				{
					stopSound();
					setVolume(100);
					requestSound(musicTune, musicTune == 5);
				}
				if(musicState==1&&musicRequest==1&&(lastMusicTune==musicTune||
					countG<=countD)) {
					stopSound();
					setVolume(100);
					requestSound(musicTune, musicTune == 5);
				}
				// On-to-off transition stops playback.
				if(musicState==1&&musicRequest==0)
				{
					requestStop();
				}

				musicState=musicRequest;
				lastMusicTune=musicTune;
			}

			/* sound effect */
			// A request recorded by queueSound plays once, and only while sound is on.
			if(soundPending == 1) {
				soundPending = 0;
				if(flags[2] == 1) {
					stopSound();
					requestSound(soundId, soundLoop == 1);
				}
			}

			/* screen procedure */
			switch(screen) {
				case 0:
					// Holds the splash until splashFrames reaches 20.
					if (splashFrames >= 20) {
						setScreen(1);
					}
					break;

				case 1:
					// Leaves on key 65536 or once lastFrameTick exceeds loadDoneTime by more than
					// 2010.
					if(isJustReleased(65536) ||
							(lastFrameTick-loadDoneTime)>2010L) {
						setScreen(2);
					}
					break;

				case 2:
					setScreen(3);
					break;

				case 3:
					// The language picker appears at most once, on first run with several
					// languages.
					if (firstRun && langCount > 1) {
						setScreen(50);
						firstRun = false;
					} else {
						setScreen(4);
					}
					break;

				case 4:
					if(isJustReleased(65536)) {
						runCommand(4);
					}
					break;

				case 5:
				case 27:
					if(isJustReleased(65536)) {
						runCommand(1);
					}
					break;

				case 6:
					if(isJustReleased(65536)) {
						runCommand(12);
					}
					break;

				case 7:
					if(isJustReleased(65536)) {
						runCommand(11);
					}
					break;

				case 8:
					setScreen(9);
					break;

				case 9:
					// Key 1024 goes to screen 30 when cheatMenuEnabled, otherwise to 12; key 65536 goes
					// to 15, 4100 to 20, and 1 to 14.
					if (isJustReleased(1024)) {
						if (cheatMenuEnabled) {
							setScreen(30);
						} else {
							setScreen(12);
						}
					}

					if (isJustReleased(65536)) {
						setScreen(15);
					}

					if (isJustReleased(4100)) {
						setScreen(20);
					}

					if (isJustReleased(1)) {
						setScreen(14);
					}
					break;

				case 11:
					if (isJustReleased(65536)) {
						runCommand(2);
					}
					break;

				case 12:
					if (isJustReleased(1024) || isJustReleased(65536)) {
						screenFlags &= ~0x180L;
						popScreen();
					}
					break;

				case 13:
					if (isJustReleased(65536)) {
						runCommand(9);
					}
					break;

				case 14:
					if (isJustReleased(65537)) {
						returnToTank();
					}
					break;

				case 15:
					if (isJustReleased(65536)) {
						runCommand(8);
					}
					break;

				case 16:
				case 18:
				case 19:
				case 22:
				case 23:
				case 24:
					if (isJustReleased(1024)) {
						setScreen(11);
					}
					break;

				case 17:
					if (isJustReleased(65536)) {
						runCommand(5);
					}
					break;

				case 20:
					if (isJustReleased(20548)) {
						// Keeps gaugeSetting within 0..4.
						gaugeSetting = Math.min(gaugeSetting + 1, 4);
					}
					if (isJustReleased(41232)) {
						gaugeSetting = Math.max(0, gaugeSetting - 1);
					}
					if (isJustReleased(65536)) {
						confirmGauge();
					}
					break;

				case 21:
					if (isJustReleased(65536)) {
						runCommand(3);
					}
					break;

				case 25:
					if (isJustReleased(65536)) {
						runCommand(7);
					}
					break;

				case 26:
					if (isJustReleased(65536)) {
						runCommand(6);
					}
					break;

				case 28:
					if (isJustReleased(65536)) {
						runCommand(10);
					}
					break;

				case 30:
					handleCheatInput();
					break;

				case 31:
					if (isJustReleased(65536) ||
							isJustReleased(1024)) {
						popScreen();
					}
					break;

				case 32:
					// The first time the hero finishes its walk (wipeOffset 0), bits 0x2001 are
					// cleared and 0x2000020 set, so wipeOffset begins counting frames. When it reaches
					// wipeSpacing the screen moves to 33, and key 65536 skips there at once.
					if (!hero.isBusy()) {
						if (wipeOffset == 0) {
							screenFlags &= ~0x2001L;
							screenFlags |= 0x2000020L;
						} else if (wipeOffset == wipeSpacing) {
							setScreen(33);
						}
					}
					if (isJustReleased(65536)) {
						setScreen(33);
					}
					break;

				case 33:
					if (isJustReleased(65536)) {
						setScreen(34);
					}
					break;

				case 34:
					setScreen(3);
					break;

				case 35:
				case 36:
					if (isJustReleased(65536)) {
						runCommand(13);
					}
					break;

				case 37:
					// While activeFish differs from flags[4], the screen waits for allIdle before going
					// to 38; otherwise it returns straight to returnScreen.
					if (activeFish != flags[4]) {
						if (allIdle()) {
							setScreen(38);
						}
					} else {
						setScreen(returnScreen);
					}
					break;

				case 38:
					setScreen(39);
					break;

				case 39:
					if (allIdle()) {
						setScreen(returnScreen);
					}
					break;

				case 50:
					if(isJustReleased(65536)) {
						runCommand(50);
					}
					break;

				default:
					break;

			} /* switch(screen)*/

		}
		/* normal return */
		return true;
	}

    /*
     * Supplies the concrete screens of a menu-driven game on top of GameCanvas, all through static
     * state shared with the base class. onDraw paints the letterbox border, then layers the game,
     * title, overlay and fixed screens chosen by the loadingFlags and screenFlags bit flags. It flushes the buffer
     * only when a layer asks for it. onCommand turns a soft-key label on the current screen
     * into a command code, and runCommand sends that code to a doXxx handler. The handlers read selectedRow, set shared
     * fields such as infoTextId or returnScreen, and move on with setDialogState. Helpers scale layout
     * rectangles, pick icon frames and work out arc points.
     */
	public final boolean onDraw( Graphics screenG, Graphics bufferG )
	{
		drawn = false;
		
		// Color fills the four bands between the buffer and the display edges. The negative
		// coordinates reach outside the buffer origin, above and to the left of it.
		if ( isFullRepaint )
		{
			screenG.setColor( 0x191E23 );
			screenG.fillRect( -offsetX, -offsetY, getWidth(), offsetY );
			screenG.fillRect( -offsetX, bufferHeight, getWidth(), canvasHeight - ( offsetY + bufferHeight ) );
			screenG.fillRect( -offsetX, 0, offsetX, bufferHeight );
			screenG.fillRect( bufferWidth, 0, offsetX, bufferHeight );
		}
		// The subclass draws only when the base class has not handled the frame itself.
		if ( false == super.onDraw( screenG, bufferG ) )
		{
			if ( ( loadingFlags & 0x01 ) == 0x01 )
			{
				if ( GameCanvas.screen == 12 )
				{
					// On screen 12 only the strip holding the bottom text line is cleared, sized
					// from the font height plus a small margin, so the rest of the frame stays.
					int i = fonts[ 0 ].getHeight();
					bufferG.setColor( 0x000000 );
					bufferG.fillRect( 0, layout[ 21 ] - i - 2, bufferWidth, i + 5 );
				}
				else
				{
					bufferG.setColor( 0x000000 );
					bufferG.fillRect( 0, 0, bufferWidth, bufferHeight );
				}
			}
			if ( ( loadingFlags & 0x04 ) == 0x04 )
			{
				textBuffer.setLength( 0 );
				textBuffer.append( gameStrings[ 87 ] );
				
				fonts[ 0 ].color = -1;
				fonts[ 0 ].drawString( bufferG, textBuffer.toString(), layout[ 20 ], layout[ 21 ], Graphics.HCENTER | Graphics.BOTTOM );
			}
			// A message frame draws only gameStrings[31] and returns at once, skipping every later
			// layer. The screen 12 command gameStrings[33] clears this bit.
			if ( ( screenFlags & 0x0080L ) == 0x0080L )
			{
				textBuffer.setLength( 0 );
				textBuffer.append( gameStrings[ 31 ] );
				fonts[ 0 ].color = -1;
				fonts[ 0 ].drawString( bufferG, textBuffer.toString(), layout[ 20 ], layout[ 21 ], Graphics.HCENTER | Graphics.BOTTOM );
				
				flushBuffer();
				return true;
			}
			
			if ( ( ( screenFlags & 0x0040L ) == 0x0040L ) && ( ( screenFlags & 0x0100L ) == 0x0100L ) )
			{
				// Loading progress bar.
				if ( loadStepsTotal > 1 )
				{
					// Bar thickness scales with height but is capped at 4. For a buffer height of
					// 181 the thickness is 10*180/180 = 10, capped to 4; for a height of 60 it is
					// 590/180 = 3.
					int j = Math.min( 4, 10 * ( bufferHeight - 1 ) / 180 );
					bufferG.setColor( 0x263D4B );
					bufferG.fillRect( 0, bufferHeight - j - 1, bufferWidth - 1, j );
					bufferG.setColor( 0xBDDFF7 );
					// Filled width is loadStepsDone/loadStepsTotal of the bar; for example 3 of 6 items on a
					// 121-wide buffer gives 3*120/6 = 60. The loadStepsTotal > 1 test keeps the divisor
					// nonzero.
					bufferG.fillRect( 0, bufferHeight - j - 1, loadStepsDone * ( bufferWidth - 1 ) / loadStepsTotal, j );
					bufferG.setColor( 0x000000 );
					bufferG.drawRect( 0, bufferHeight - j - 1, bufferWidth - 1, j );
				}
				// Loading ends when there is nothing to load or bit 0x0200 is set. Clearing 0x0100
				// and 0x0200 and zeroing loadingFlags stops this branch on the next frame.
				if ( ( loadStepsTotal == 0 ) || ( ( screenFlags & 0x0200L ) == 0x0200L ) )
				{
					screenFlags &= ~0x0300L;
					loadingFlags = 0;
				}
				
				flushBuffer();
				return true;
			}
			// These layers are not exclusive: game, title, overlay and stripe lines can all be
			// drawn in one frame, in this order.
			if ( ( screenFlags & 0x0001L ) == 0x0001L )
			{
				paintGame( bufferG );
			}
			if ( ( screenFlags & 0x0010L ) == 0x0010L )
			{
				paintTitle( bufferG );
			}
			if ( ( screenFlags & 0x0002L ) == 0x0002L )
			{
				drawOverlay( bufferG );
			}
			if ( ( screenFlags & 0x0020L ) == 0x0020L )
			{
				bufferG.setColor( 0x000000 );
				// Draws black lines every wipeSpacing pixels below wipeOffset down to hudHeight.
				// wipeSpacing must be positive for the loop to end.
				for ( int i = 0; i < hudHeight; i += wipeSpacing ) bufferG.drawLine( 0, wipeOffset + i, bufferWidth, wipeOffset + i );
				
				drawn = true;
			}
			switch ( GameCanvas.screen )
			{
				case 1:
					if ( getHeight() < 180 ) isSmallScreen = true;
					// Shows a three-step sequence timed from loadDoneTime: under 10 ticks black
					// with images[0], then white with images[1] until 1010 ticks, then black with
					// images[2] from then on.
					if ( lastFrameTick - loadDoneTime < 10 )
					{
						bufferG.setColor( 0x000000 );
						bufferG.fillRect( 0, 0, bufferWidth, bufferHeight );
						drawImage( bufferG, images[ 0 ], bufferWidth >> 1, bufferHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
					}
					else if ( ( lastFrameTick - loadDoneTime >= 10 ) && ( lastFrameTick - loadDoneTime < 1010 ) )
					{
						bufferG.setColor( 0xffffff );
						bufferG.fillRect( 0, 0, bufferWidth, bufferHeight );
						drawImage( bufferG, images[ 1 ], bufferWidth >> 1, bufferHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
					}
					else if ( lastFrameTick - loadDoneTime >= 1010 )
					{
						bufferG.setColor( 0x000000 );
						bufferG.fillRect( 0, 0, bufferWidth, bufferHeight );
						drawImage( bufferG, images[ 2 ], bufferWidth >> 1, bufferHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
					}
					
					drawn = true;
				break;
				
				case 14:
					drawSprite( bufferG, images[ 14 ], gaugeData, 0, layout[ 0 ], layout[ 1 ], Graphics.HCENTER | Graphics.VCENTER );
					drawSprite( bufferG, images[ 14 ], gaugeData, 1, layout[ 2 ], layout[ 3 ], Graphics.HCENTER | Graphics.VCENTER );
					drawSprite( bufferG, images[ 14 ], gaugeData, 2, layout[ 4 ], layout[ 5 ], Graphics.HCENTER | Graphics.TOP );
					drawSprite( bufferG, images[ 14 ], gaugeData, 3, layout[ 6 ], layout[ 7 ], Graphics.HCENTER | Graphics.TOP );
					drawSprite( bufferG, images[ 14 ], gaugeData, 4, layout[ 8 ], layout[ 9 ], Graphics.HCENTER | Graphics.TOP );
					// Draws three columns of ten segments, each 9 pixels above the last. Segment l
					// is lit while its value exceeds l*10, so a value of 35 lights segments 0 to
					// 3.
					for ( int l = 0; l < 10; l++ )
					{
						drawSprite( bufferG, images[ 14 ], gaugeData, ( happiness > l * 10 ) ? 8 : 7, layout[ 4 ], layout[ 11 ] - l * 9, Graphics.HCENTER | Graphics.BOTTOM );
						drawSprite( bufferG, images[ 14 ], gaugeData, ( slimeLevel > l * 10 ) ? 9 : 7, layout[ 6 ], layout[ 11 ] - l * 9, Graphics.HCENTER | Graphics.BOTTOM );
						drawSprite( bufferG, images[ 14 ], gaugeData, ( fullness > l * 10 ) ? 10 : 7, layout[ 8 ], layout[ 11 ] - l * 9, Graphics.HCENTER | Graphics.BOTTOM );
					}
					bufferG.setColor( 0 );
					bufferG.drawLine( layout[ 12 ], layout[ 13 ], layout[ 14 ], layout[ 15 ] );
					// The marker moves from 5 pixels right of the line start (value 0) to 6 pixels
					// before its end (value 100). With ends at 20 and 131 and a value of 50, x =
					// 20+5+50*100/100 = 75. Frame 6 is used once the value reaches lastEscapeMeter.
					drawSprite( bufferG, images[ 14 ], gaugeData, ( escapeMeter >= lastEscapeMeter ) ? 6 : 5, layout[ 12 ] + 5 + escapeMeter * ( layout[ 14 ] - layout[ 12 ] - 11 ) / 100, layout[ 13 ], Graphics.HCENTER | Graphics.VCENTER );
					
					drawn = true;
				break;
				
				case 30:
					drawCheatMenu( bufferG );
					drawn = true;
				break;
			}
			if ( drawn )
			{
				flushBuffer();
			}
		}
		return true;
	}
	
	public final boolean onCommand()
	{
		boolean isUsed = false;
		
		// Only commands that the base class leaves unhandled are sent on by screen. The method
		// returns true in every case.
		if ( false == super.onCommand() )
		{
			switch ( GameCanvas.screen )
			{
				case 0:
					isUsed = true;
				break;
				
				case 1:
					// Labels are compared by reference, so a command matches only if its label is
					// the very String object held in gameStrings.
					if ( activeCommand.getLabel() == gameStrings[ 29 ] )
					{
						setScreen( 2 );
					}
					isUsed = true;
				break;
				
				case 2:
					isUsed = true;
				break;
				
				case 4:
					if ( activeCommand.getLabel() == gameStrings[ 27 ] ) { runCommand( 4 ); }
					isUsed = true;
				break;
				
				case 5:
				case 27:
					if ( activeCommand.getLabel() == gameStrings[ 27 ] ) { runCommand( 1 ); }
					isUsed = true;
				break;
				
				case 6:
					if ( activeCommand.getLabel() == gameStrings[ 27 ] ) { runCommand( 12 ); }
					isUsed = true;
				break;
				
				case 7:
					if ( activeCommand.getLabel() == gameStrings[ 27 ] ) { runCommand( 11 ); }
					isUsed = true;
				break;
				
				case 9:
					if ( activeCommand.getLabel() == gameStrings[ 30 ] ) { setScreen( 15 ); }
					if ( activeCommand.getLabel() == gameStrings[101] ) { setScreen( 12 ); }
					isUsed = true;
				break;
				
				case 11:
					if ( activeCommand.getLabel() == gameStrings[ 27 ] ) { runCommand( 2 ); }
					isUsed = true;
				break;
				
				case 12:
					if ( activeCommand.getLabel() == gameStrings[ 33 ] )
					{
						screenFlags &= ~0x0180L;
						popScreen();
					}
					isUsed = true;
				break;

				case 13:
					if ( activeCommand.getLabel() == gameStrings[ 27 ] ) { runCommand( 9 ); }
					isUsed = true;
				break;
				
				case 14:
					if ( activeCommand.getLabel() == gameStrings[ 8 ] )
					{
						returnToTank();
					}
					isUsed = true;
				break;
				
				case 15:
					if ( activeCommand.getLabel() == gameStrings[ 27 ] ) { runCommand( 8 ); }
					isUsed = true;
				break;
				
				case 16:
				case 18:
				case 19:
				case 22:
				case 23:
				case 24:
					if ( activeCommand.getLabel() == gameStrings[ 8 ] )
					{
						returnToTank();
					}
					isUsed = true;
				break;
				
				case 17:
					if ( activeCommand.getLabel() == gameStrings[ 27 ] ) { runCommand( 5 ); }
					isUsed = true;
				break;
				
				case 20:
					if ( activeCommand.getLabel() == gameStrings[ 8 ] )
					{
						doProcBack();
					}
					isUsed = true;
				break;
				
				case 21:
					if ( activeCommand.getLabel() == gameStrings[ 27 ] ) { runCommand( 3 ); }
					isUsed = true;
				break;
				
				case 25:
					if ( activeCommand.getLabel() == gameStrings[ 27 ] ) { runCommand( 7 ); }
					isUsed = true;
				break;
				
				case 26:
					if ( activeCommand.getLabel() == gameStrings[ 27 ] ) { runCommand( 6 ); }
					isUsed = true;
				break;
				
				case 28:
					if ( activeCommand.getLabel() == gameStrings[ 28 ] ) { runCommand( 10 ); }
					isUsed = true;
				break;
				
				case 31:
					if ( activeCommand.getLabel() == gameStrings[ 8 ] )
					{
						popScreen();
					}
					isUsed = true;
				break;
				
				case 32:
					if ( activeCommand.getLabel() == gameStrings[ 28 ] ) { setScreen( 33 ); }
					isUsed = true;
				break;
				
				case 33:
					if ( activeCommand.getLabel() == gameStrings[ 28 ] ) { setScreen( 34 ); }
					isUsed = true;
				break;
				
				case 35:
				case 36:
					if ( activeCommand.getLabel() == gameStrings[ 27 ] ) { runCommand( 13 ); }
					isUsed = true;
				break;
				
				case 50:
					if ( activeCommand.getLabel() == gameStrings[ 100 ] ) { runCommand( 50 ); }
					isUsed = true;
				break;
			}
			
			// On any prompt screen, gameStrings[8] backs out with target -1 no matter which case ran
			// above.
			if ( hasBackCommand() && ( activeCommand.getLabel() == gameStrings[ 8 ] ) )
			{
				setDialogState( 2, -1 );
				isUsed = true;
			}
			
			if ( isUsed )
			{
				// Clearing the command marks it as consumed, so it is not handled again.
				activeCommand = null;
			}
		}
		return true;
	}
	
	public final void onInterrupt()
	{
		// Switches to screen 12 only from screens numbered 30 or below, and not when screen 12 is
		// already shown. It turns off play and resets musicTune on the way.
		if ( false == isPausable() )
		{
			return;
		}
		if ( GameCanvas.screen == 12 )
		{
			return;
		}
		musicRequest = 0;
		musicTune = -1;
		setScreen( 12 );
	}

	private static boolean isPausable()
	{
		// Screens above 30 are not menu screens; every lower number, negatives included, counts as
		// one.
		if ( GameCanvas.screen > 30 ) return false;
		return true;
	}

	private static boolean hasBackCommand()
	{
		boolean hasBack = false;
		switch ( GameCanvas.screen )
		{
			case 5:
			case 6:
			case 7:
			case 13:
			case 15:
			case 17:
			case 21:
			case 25:
			case 26:
			case 27:
				hasBack = true;
			break;
		}
		return hasBack;
	}

	private void runCommand( final int commandCode )
	{
		// Codes come from onCommand's screen cases; an unknown code does nothing.
		if ( false == menuReady ) return;
		
		switch ( commandCode )
		{
			case 1:
				doOptionsMenu();
			break;

			case 2:
				doPauseMenu();
			break;

			case 3:
				doGamesMenu();
			break;

			case 4:
				doMainMenu();
			break;

			case 5:
				doFoodMenu();
			break;

			case 6:
				doChangeFishMenu();
			break;

			case 7:
				doDecorMenu();
			break;

			case 8:
				doTankMenu();
			break;

			case 9:
				doCareMenu();
			break;

			case 10:
				doCloseTip();
			break;

			case 11:
				doHelpMenu();
			break;

			case 12:
				doFishInfoMenu();
			break;

			case 13:
				doConfirmMenu();
			break;

			case 50:
				doLanguageMenu();
			break;
		}
	}

	private void doOptionsMenu()
	{
		int iItem = selectedRow;
		// With a single language the language entry is missing, so later entries shift by one.
		if ( langCount == 1 ) iItem += ( iItem > 2 ) ? 1 : 0;
		switch ( iItem )
		{
			case 0:
			{
				// Any value other than 1 becomes 1, so the byte always ends as 0 or 1.
				flags[ 0 ] = flags[ 0 ] == 1 ? (byte) 0 : (byte) 1;
				writeSaveData();
			}
			break;
			
			case 1:
				flags[ 2 ] = flags[ 2 ] == 1 ? (byte) 0 : (byte) 1;
				writeSaveData();
				// musicRequest follows the new value of flags[2].
				if ( flags[ 2 ] == 1 )
					musicRequest = 1;
				else
					musicRequest = 0;
			break;
			
			case 2:
				confirmSource = 0;
				// Sets confirmSource to 0 so that doConfirmMenu's confirm runs the full reset path.
				// The target screen depends on whether this menu is screen 5.
				setDialogState( 34, ( GameCanvas.screen == 5 ) ? 35 : 36 );
			break;
			
			case 3:
				++langIndex;
				// Wraps around, so with three languages index 2 moves to 0.
				if ( langIndex >= langCount ) langIndex = 0;
				loadText( langIndex );
				saveLanguage( langIndex );
				// Passes the command label from the newly loaded gameStrings, so the reference
				// comparisons in onCommand match strings of the current language.
				setCommandLabels( gameStrings[ commandLabelId ], " " );
			break;

			case 4:
				setDialogState( 34, -1 );
			break;
		}
	}

	private void doLanguageMenu()
	{
		// selectedRow is used directly as the language index, then the choice is saved and screen 4
		// follows.
		langIndex = selectedRow;
		loadText( langIndex );
		saveLanguage( langIndex );
		setScreen( 4 );
	}

	private void saveLanguage( int lang )
	{
		// The save record's last byte is the language.
		flags[ flags.length - 1 ] = (byte) lang;
		writeSaveData();
	}

	private void doPauseMenu()
	{
		switch ( selectedRow )
		{
			case 0:
				setDialogState( 2, -1 );
			break;
			
			case 1:
				setDialogState( 2, 8 );
			break;
		}
	}

	private void doConfirmMenu()
	{
		switch ( selectedRow )
		{
			case 0:
				if ( confirmSource == 0 )
				{
					// Clears bit 0x00080000 of screenFlags, then rebuilds slots and settings before the
					// load flags are updated.
					screenFlags &= ~0x00080000L;
					
					resetSave( false );
					unpackSave();
					writeSaveData();
					
					// Bits 0x00001821 are masked out of dirtyFlags before the fixed mask 0x00001829
					// is applied, and the dirtyFlags call is skipped when it is zero.
					if ( dirtyFlags != 0 ) updateLoadFlags( dirtyFlags & ~0x00001821 );
					updateLoadFlags( 0x00001829 );
					
					// returnScreen is 3 when confirming from screen 35 and 8 otherwise; both paths go
					// on to screen 37.
					returnScreen = ( GameCanvas.screen == 35 ) ? 3 : 8;
					setDialogState( 2, 37 );
				}
				else
				{
					// confirmSource 1 is set by the mode menu; its confirm only moves to screen 10.
					setDialogState( 2, 10 );
				}
			break;
			
			case 1:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doCareMenu()
	{
		switch ( selectedRow )
		{
			case 0:
				setDialogState( 2, 17 );
			break;
			
			case 1:
				// infoTextId is set before the screen change for choices 1 to 3; choices 0 and 4
				// leave it as it was.
				infoTextId = 62;
				setDialogState( 2, 20 );
			break;
			
			case 2:
				infoTextId = 61;
				setDialogState( 2, 19 );
			break;
			
			case 3:
				infoTextId = 59;
				setDialogState( 2, 16 );
			break;
			
			case 4:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doHelpMenu()
	{
		// extraLoadGroups goes back to 0 first, so only choices 1 and 6 leave a nonzero value. Each of
		// choices 0 to 6 fills titleTextId and dialogTextId before going to screen 31.
		extraLoadGroups = 0;
		switch ( selectedRow )
		{
			case 0:
				titleTextId = 14;
				dialogTextId = 64;
				setDialogState( 2, 31 );
			break;
			
			case 1:
				extraLoadGroups = 73;
				titleTextId = 15;
				dialogTextId = 65;
				setDialogState( 2, 31 );
			break;
			
			case 2:
				titleTextId = 16;
				dialogTextId = 89;
				setDialogState( 2, 31 );
			break;
			
			case 3:
				titleTextId = 17;
				dialogTextId = 96;
				setDialogState( 2, 31 );
			break;
			
			case 4:
				titleTextId = 18;
				dialogTextId = 97;
				setDialogState( 2, 31 );
			break;
			
			case 5:
				titleTextId = 19;
				dialogTextId = 98;
				setDialogState( 2, 31 );
			break;
			
			case 6:
				extraLoadGroups = 8201;
				titleTextId = 20;
				dialogTextId = 66;
				setDialogState( 2, 31 );
			break;
			case 7: setDialogState( 2, -1 ); break;
		}
	}

	private void doGamesMenu()
	{
		switch ( selectedRow )
		{
			case 0:
				infoTextId = 96;
				setDialogState( 2, 22 );
			break;
			
			case 1:
				infoTextId = 97;
				setDialogState( 2, 23 );
			break;
			
			case 2:
				infoTextId = 98;
				setDialogState( 2, 24 );
			break;
			
			case 3:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doTankMenu()
	{
		switch ( selectedRow )
		{
			case 0: setDialogState( 2, 13 ); break;
			case 1: setDialogState( 2, 21 ); break;
			case 2: setDialogState( 2, 14 ); break;
			case 3: setDialogState( 2, 25 ); break;
			case 4: setDialogState( 2, 26 ); break;
			case 5: setDialogState( 2, 27 ); break;
			
			case 6:
				activeFish = 0;
				returnScreen = 3;
				setDialogState( 2, 37 );
			break;
			
			case 7:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doMainMenu()
	{
		extraLoadGroups = 0;
		switch ( selectedRow )
		{
			case 0:
				// Both timestamps start at the same frame tick.
				lastBubbleTime = lastFrameTick;
				lastUpdateTime = lastFrameTick;
				// Masking first keeps the value between 0 and 255, so the modulo gives 0 to 5 and
				// infoTextId is 53 to 58. A low byte of 7 gives 7 % 6 = 1, so infoTextId is 54.
				infoTextId = 53 + ( random.nextInt() & 0xff ) % 6;
				returnScreen = 8;
				setDialogState( 34, 37 );
			break;

			case 1: setDialogState( 34, 5 ); break;
			case 2: setDialogState( 34, 6 ); break;
			case 3: setDialogState( 34, 7 ); break;

			case 4:
				titleTextId = 21;
				dialogTextId = 67;
				setDialogState( 34, 31 );
			break;

			case 5:
				titleTextId = 22;
				dialogTextId = 68;
				setDialogState( 34, 31 );
			break;

			case 6:
				// Marks the mode-menu route, so confirming on screen 35 takes doConfirmMenu's short
				// branch.
				confirmSource = 1;
				setDialogState( 34, 35 );
			break;
		}
	}

	private void doFishInfoMenu()
	{
		extraLoadGroups = 0;
		switch ( selectedRow )
		{
			case 0:
				titleTextId = 90;
				dialogTextId = 91;
				setDialogState( 2, 31 );
			break;
			
			case 1:
				titleTextId = 92;
				dialogTextId = 93;
				setDialogState( 2, 31 );
			break;
			
			case 2:
				titleTextId = 95;
				dialogTextId = 94;
				setDialogState( 2, 31 );
			break;
			
			case 3:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doCloseTip()
	{
		setDialogState( 64, 29 );
	}

	private void doFoodMenu()
	{
		switch ( selectedRow )
		{
			case 0:
			case 1:
			case 2:
				infoTextId = 60;
				// Records which of the first three entries was chosen.
				iconIndex = selectedRow;
				setDialogState( 2, 18 );
			break;
			
			case 3:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doDecorMenu()
	{
		switch ( selectedRow )
		{
			case 0:
			case 1:
				// The option is written, and writeSaveData runs, only when the choice changes; screen
				// 8 follows either way.
				if ( flags[ 3 ] != selectedRow )
				{
					flags[ 3 ] = (byte) selectedRow;
					writeSaveData();
				}
				setDialogState( 2, 8 );
			break;
			
			case 2:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doChangeFishMenu()
	{
		switch ( selectedRow )
		{
			case 0:
			case 1:
			case 2:
				if ( flags[ 4 ] != selectedRow )
				{
					// packSave runs while flags[4] still holds the old value, and
					// unpackSave runs after the new value is stored.
					packSave();
					flags[ 4 ] = (byte) selectedRow;
					writeSaveData();
					unpackSave();
				}
				returnScreen = 8;
				setDialogState( 2, 37 );
			break;
			
			case 3:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doProcBack()
	{
		setDialogState( 512, 8 );
	}

	private void confirmGauge()
	{
		// The gauge's setting is gaugeSetting itself, so it is kept by saving, then the screen is left
		// as Back leaves it.
		saveState();
		doProcBack();
	}

	private void resetCamera()
	{
		cameraX = 0;
		cameraY = 0;
	}

	private static void returnToTank()
	{
		// Used by several result screens on gameStrings[8]. writeSaveData runs both before the reset and
		// after the switch to screen 8.
		writeSaveData();
		leaveGame();
		hero.reset( true );
		setScreen( 8 );
		writeSaveData();
	}

	public final void measureIcon( int icon )
	{
		// Unlisted icons end with both values at 2. Icons 14 to 16 get different values,
		// 14 and 34 after the final increment.
		iconBoxWidth = iconBoxHeight = 0;
		
		switch ( icon )
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				iconBoxWidth = iconBoxHeight = 14;
			break;
			
			case 7:
			case 8:
				iconBoxWidth = iconBoxHeight = 32;
			break;
			
			case 9:
			case 10:
			case 11:
				iconBoxWidth = iconBoxHeight = 24;
			break;
			
			case 12:
			case 13:
				iconBoxWidth = iconBoxHeight = 14;
			break;
			
			case 14:
			case 15:
			case 16:
				iconBoxWidth = 12;
				iconBoxHeight = 32;
			break;
		}
		
		iconBoxWidth += 2;
		iconBoxHeight += 2;
	}

	public final void drawIcon( Graphics g, int icon, int x, int y )
	{
		// Icons 7 to 11 reuse frames 0 to 4 from the gaugeData sheet. Icons 14 to 16 share base
		// frame 28 and add an overlay frame drawn at the same spot.
		int iFrame = -1;
		int iOverlay = -1;
		switch ( icon )
		{
			case 0: iFrame = 0; break;
			case 1: iFrame = 1; break;
			case 2: iFrame = 2; break;
			case 3: iFrame = 3; break;
			case 4: iFrame = 4; break;
			case 5: iFrame = 5; break;
			case 6: iFrame = 6; break;
			case 7: iFrame = 1; break;
			case 8: iFrame = 0; break;
			case 9: iFrame = 2; break;
			case 10: iFrame = 3; break;
			case 11: iFrame = 4; break;
			case 12: iFrame = 25; break;
			case 13: iFrame = 26; break;
			
			case 14:
				iFrame = 28;
				iOverlay = 29;
			break;
			
			case 15:
				iFrame = 28;
				iOverlay = 31;
			break;
			
			case 16:
				iFrame = 28;
				iOverlay = 33;
			break;
		}
		switch ( icon )
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				// Icons listed here come from images[9] with aquariumData; any other icon number
				// goes to the default branch and the images[14] sheet.
				drawSprite( g, images[ 9 ], aquariumData, iFrame, x, y, Graphics.LEFT | Graphics.TOP );
				if ( iOverlay != -1 )
				{
					drawSprite( g, images[ 9 ], aquariumData, iOverlay, x, y, Graphics.LEFT | Graphics.TOP );
					return;
				}
			break;
			
			default:
				drawSprite( g, images[ 14 ], gaugeData, iFrame, x, y, Graphics.LEFT | Graphics.TOP );
			break;
		}
	}

	private static void setScreenRect( int index, int x1, int y1, int x2, int y2 )
	{
		// Coordinates are given for a 180 x 180 screen and scaled to the buffer.
		layout[ 4 * index + 0 ] = x1 * bufferWidth / 180;
		layout[ 4 * index + 1 ] = y1 * bufferHeight / 180;
		layout[ 4 * index + 2 ] = x2 * bufferWidth / 180;
		layout[ 4 * index + 3 ] = y2 * bufferHeight / 180;
	}

	public static void circlePoint( final int x, final int y, final int rx, final int ry, int angleStep )
	{
		// Each block of 9 steps of angleStep mirrors the table into another quadrant.
		if ( angleStep >= 0 && angleStep < 9 )
		{
			// For angleStep 0 to 8 the entry is used as is. For 9 to 17 it is read backwards from index
			// 18-angleStep with x mirrored, for 18 to 26 both axes are mirrored, and up to 36 it is read
			// backwards with y mirrored. An angleStep below 0 or above 36 gives an index outside 0 to 9 and
			// throws ArrayIndexOutOfBoundsException.
			drawX = ( CURVE_POINTS[ angleStep ] >> 16 & 0xffff );
			drawY = ( CURVE_POINTS[ angleStep ] & 0xffff );
		}
		else if ( angleStep >= 9 && angleStep < 18 )
		{
			drawX = ( 100 - ( CURVE_POINTS[ 18 - angleStep ] >> 16 & 0xffff ) );
			drawY = ( CURVE_POINTS[ 18 - angleStep ] & 0xffff );
		}
		else if ( angleStep >= 18 && angleStep < 27 )
		{
			drawX = ( 100 - ( CURVE_POINTS[ angleStep - 18 ] >> 16 & 0xffff ) );
			drawY = ( 100 - ( CURVE_POINTS[ angleStep - 18 ] & 0xffff ) );
		}
		else
		{
			drawX = ( CURVE_POINTS[ 36 - angleStep ] >> 16 & 0xffff );
			drawY = ( ( 100 - ( CURVE_POINTS[ 36 - angleStep ] & 0xffff ) ) );
		}

		// Maps percentages to coordinates: 50 gives the centre x, 100 gives x+rx and 0 gives x-rx.
		// With x = 40, rx = 20 and a percentage of 100, drawX = 40+50*20/50 = 60.
		drawX = ( x + ( drawX - 50 ) * rx / 50 );
		drawY = ( y + ( drawY - 50 ) * ry / 50 );
	}

    /*
     * Game-wide state lives in static fields of this canvas subclass, shared by the menu, dialog and
     * overlay code below. Menu changes run as a handshake: setDialogState stores transition bits in
     * transitionBits and a target in transitionTarget and clears menuReady. The next handleMenuInput call consumes them
     * and then pops or switches the screen. drawOverlay draws whichever parts screenFlags enables, at the
     * bar positions setDialogState placed in overlayX and overlayY. initDistanceTable, updateWave and drawWave
     * produce a row-shifting wave, a cheat menu edits stats in steps of 10, and crc32 computes a
     * standard CRC-32.
     */
    /**
     * Resets the wave state and fills distTable. Slots 0 to 6 get the even values 0 to 12. Slots 7
     * to 29 count up from 15, with every third slot copied from the one before. Slot 0 is finally
     * forced to 1. For example, slots 7 to 12 become 15, 16, 16, 17, 18, 18, and slots 28 and 29 end
     * with 29 and 30.
     */
    private static void initDistanceTable() {
        Game.waveOffset = -10;
        Game.waveRising = true;
        Game.fastWave = false;
        Game.fastWaveTimer = 45;
        // Marks all 30 slots unset so the later pass can find the skipped ones.
        for (int slotIndex = 0; slotIndex < 30; slotIndex++)
        {
            Game.distTable[slotIndex] = -1;
        }

        int runCount = 0;
        int i = 0;
        for (i = 0; i < 7; i++)
        {
            Game.distTable[i] = (byte)(i * 2);
        }

        // every third slot is left at -1 and filled from its neighbour below
        runCount = 0;
        int nextValue = 15;
        for (i = 7; i < 30; i++)
        {
            if (runCount == 2)
            {
                runCount = 0;
                continue;
            }
            Game.distTable[i] = (byte)nextValue++;
            runCount++;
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
     * the single row at y = waveOffset + i, and the image is shifted up by distTable[i] - i, so that
     * row shows buffer row waveOffset + distTable[i]. With waveOffset 0 and i 7, screen row 7 shows buffer
     * row 15.
     */
    private static void drawWave(Graphics g) {
        for (int i = 1; i < 30; i++)
        {
            // Rows that would land above y = 1 are skipped; with waveOffset at -10, the first ten rows
            // are dropped.
            if (Game.waveOffset + i < 1)
            {
                continue;
            }
            pushClip(g, 0, Game.waveOffset + i, bufferWidth, 1);
            drawImage(g, buffer, 0, i - Game.distTable[i], Graphics.TOP | Graphics.LEFT);
            popClip(g);
        }

    }
    /**
     * Moves waveOffset one step in the current direction, by 1 normally or 3 in fast mode, and
     * reverses once it passes 10 or -10. Fast mode is timed by fastWaveTimer: starting from 45, it lasts
     * 46 calls before fastWaveTimer reloads and fastWave clears.
     */
    private static void updateWave() {
        if (Game.waveRising)
        {
            if (!Game.fastWave)
            {
                Game.waveOffset++;
            }
            else
            {
                Game.waveOffset += 3;
            }
            // Checked after the step, so the value overshoots: from 10 the next step gives 11, or
            // 13 in fast mode.
            if (Game.waveOffset > 10)
            {
                Game.waveRising = false;
            }
        }
        else
        {
            if (!Game.fastWave)
            {
                Game.waveOffset--;
            }
            else
            {
                Game.waveOffset -= 3;
            }
            if (Game.waveOffset < -10)
            {
                Game.waveRising = true;
            }
        }
        if (!Game.fastWave)
        {
            return;
        }
        if (Game.fastWaveTimer > 0)
        {
            Game.fastWaveTimer--;
            return;
        }
        Game.fastWaveTimer = 45;
        Game.fastWave = false;
    }
    /**
     * Reads the cheat menu keys. One key pops the screen, another applies the selected entry and
     * then pops, and two others step cheatIndex down or up with wraparound. Stat entries move by
     * 10 and clamp to 0..100, so 95 plus 10 gives 100.
     */
    private void handleCheatInput() {
        if (isJustReleased(2048))
        {
            popScreen();
        }
        if (isJustReleased(65568))
        {
            switch (cheatIndex)
            {
            case 0:
                chestState = 0;
                saveState();
                break;
            case 1:
                chestState = 2;
                saveState();
                break;
            case 2:
                happiness = Math.min(happiness + 10, 100);
                break;
            case 3:
                happiness = Math.max(0, happiness - 10);
                break;
            case 4:
                fullness = Math.min(fullness + 10, 100);
                break;
            case 5:
                fullness = Math.max(0, fullness - 10);
                break;
            case 6:
                // The value before the change is kept in lastEscapeMeter.
                lastEscapeMeter = escapeMeter;
                escapeMeter = Math.min(escapeMeter + 10, 100);
                break;
            case 7:
                lastEscapeMeter = escapeMeter;
                escapeMeter = Math.max(0, escapeMeter - 10);
                break;
            case 8:
                slimeLevel = Math.min(slimeLevel + 10, 100);
                saveState();
                break;
            case 9:
                slimeLevel = Math.max(0, slimeLevel - 10);
                saveState();
                break;
            case 0xa:
                // Entries 10 and 11 set clockPeriod and timeStep as a pair, and both zero clockOnes.
                clockPeriod = 0;
                timeStep = 5;
                clockOnes = 0;
                break;
            case 0xb:
                clockPeriod = 1000;
                timeStep = 1;
                clockOnes = 0;
                break;
            case 0xc:
                // Toggles showStats; a second use flips it back.
                showStats = !showStats;
                break;
            default:
                break;
            }
            popScreen();
        }
        if (isJustReleased(8208))
        {
            // Wraps 0 to 12 and 12 to 0, matching the 13 cases in both switches.
            cheatIndex--;
            if (cheatIndex < 0)
            {
                cheatIndex = 0xc;
            }
        }
        if (isJustReleased(16448))
        {
            cheatIndex++;
            if (cheatIndex >= 0xd)
            {
                cheatIndex = 0;
            }
        }
    }
    /**
     * Clears the screen to black and draws the title at the top. Below it, at mid-height, the
     * selected entry's label is drawn between angle brackets. The cases must keep the same indices
     * as handleCheatInput, since both switch on cheatIndex.
     */
    private void drawCheatMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, bufferWidth, bufferHeight);
        g.setColor(0xFFFFFF);
        g.drawString("CHEAT", bufferWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        // textBuffer is shared scratch text, reset before each use.
        textBuffer.setLength(0);
        textBuffer.append("<");
        switch (cheatIndex)
        {
        
        case 0:
            textBuffer.append("TR CH LOCK");
            break;
        case 1:
            textBuffer.append("TR CH OPEN");
            break;
        case 2:
            textBuffer.append("HAPP + 10");
            break;
        case 3:
            textBuffer.append("HAPP - 10");
            break;
        case 4:
            textBuffer.append("TUMM + 10");
            break;
        case 5:
            textBuffer.append("TUMM - 10");
            break;
        case 6:
            textBuffer.append("ESC + 10");
            break;
        case 7:
            textBuffer.append("ESC - 10");
            break;
        case 8:
            textBuffer.append("SLIME + 10");
            break;
        
        case 9:
            textBuffer.append("SLIME - 10");
            break;
        case 0xa:
            textBuffer.append("TIME: FAST");
            break;
        case 0xb:
            textBuffer.append("TIME: NORMAL");
            break;
        case 0xc:
            textBuffer.append("TOGGLE STATS");
            break;               
        default:
            break;
        }
        textBuffer.append(">");
        g.drawString(textBuffer.toString(), bufferWidth >> 1, bufferHeight >> 1, Graphics.TOP | Graphics.HCENTER);
    }
    /**
     * Requests a menu transition. bits is a set of bit flags placing the bar elements, and targetScreen is the
     * target passed to handleMenuInput through transitionTarget: -1 pops the screen, 0 stays, and other
     * values select a screen. It builds any pending header or footer text once, then clears
     * menuReady so the next handleMenuInput call consumes the request.
     */
    private void setDialogState(int bits, int targetScreen) {
        // A request already waiting in transitionBits wins; later calls do nothing until handleMenuInput
        // zeroes it.
        if (Game.transitionBits != 0)
        {
            return;
        }
        Game.overlayShown = false;
        Game.transitionBits = bits;
        if (Game.dialogTextId != 0)
        {
            String s;
            textBuffer.setLength(0);
            textBuffer.append("<c000000>");
            textBuffer.append("<ac>").append(gameStrings[Game.titleTextId]).append("\n\n<al>");
            // Header 68 is preceded by the application's name and version properties. One name is
            // rewritten for display, and the version is added only when that property exists.
            if (Game.dialogTextId == 68)
            {
                s = NemoMidlet.getInstance().getAppProperty("MIDlet-Name");
                if (s.equals("Nemos Aquarium"))
                {
                    s = "Nemo's Aquarium";
                }
                textBuffer.append(s);
                textBuffer.append("\n");
                textBuffer.append(gameStrings[69]);
                textBuffer.append(" ");
                s = NemoMidlet.getInstance().getAppProperty("MIDlet-Version");
                if (s != null)
                {
                    textBuffer.append(s);
                }
                textBuffer.append("\n\n");
            }
            textBuffer.append(gameStrings[Game.dialogTextId]);
            setText(textBuffer.toString(), fonts[0], bufferWidth - 4, bufferHeight - 4);
            // Cleared so the text is built only once per request.
            Game.dialogTextId = 0;
        }
        // A footer appears only when flags[0] is 1. The target targetScreen is then parked in parkedTarget and
        // transitionTarget becomes 28. Example: targetScreen 5 with a footer gives transitionTarget 28 and parkedTarget 5; a later call
        // with targetScreen 29 and no footer sets transitionTarget back to 5.
        if (Game.infoTextId != 0 && flags[0] == 1)
        {
            textBuffer.setLength(0);
            textBuffer.append("<c000000>").append(gameStrings[Game.infoTextId]);
            setScreenRect(0, 10, 10, 160, 90);
            setText(textBuffer.toString(), fonts[0], layout[2] - 4, layout[3] - 4);
            Game.parkedTarget = targetScreen;
            Game.transitionTarget = 28;
        }
        else
        {
            Game.transitionTarget = targetScreen != 29 ? targetScreen : Game.parkedTarget;
        }
        Game.infoTextId = 0;
        // Bits are tested in order, and later ones overwrite shared slots: 0x100 and 0x200 replace
        // the overlayX[0] and overlayY[0] set by bits 1 and 2. Bits 1 and 2 also record the start height
        // in slideStartY, which drawOverlay uses for the strip width.
        if ((Game.transitionBits & 1) == 1)
        {
            // The old selection stays in shownEntry so its label remains on the bar during the slide.
            Game.shownEntry = selectedRow;
            Game.overlayX[0] = bufferWidth >> 1;
            Game.overlayY[0] = bufferHeight - 22;
            Game.overlayX[1] = Game.overlayX[0];
            Game.overlayY[1] = Game.overlayY[0];
            Game.slideStartY = Game.overlayY[0];
        }
        if ((Game.transitionBits & 2) == 2)
        {
            Game.overlayX[0] = bufferWidth >> 1;
            Game.overlayY[0] = bufferHeight;
            Game.overlayX[1] = Game.overlayX[0];
            Game.overlayY[1] = Game.overlayY[0];
            Game.slideStartY = Game.overlayY[0];
        }
        if ((Game.transitionBits & 4) == 4)
        {
            Game.overlayX[1] = bufferWidth >> 1;
            Game.overlayY[1] = bufferHeight - 22;
            Game.overlayX[2] = bufferWidth >> 1;
            Game.overlayY[2] = bufferHeight - 22;
        }
        if ((Game.transitionBits & 8) == 8)
        {
            Game.overlayX[1] = bufferWidth >> 1;
            Game.overlayY[1] = bufferHeight - 22;
            Game.overlayX[2] = bufferWidth >> 1;
            Game.overlayY[2] = bufferHeight - 22;
        }
        if ((Game.transitionBits & 0x10) == 16)
        {
            Game.overlayX[3] = 0;
            Game.overlayY[3] = 0;
        }
        if ((Game.transitionBits & 0x20) == 32)
        {
            Game.overlayX[3] = 0;
            Game.overlayY[3] = -60;
        }
        if ((Game.transitionBits & 0x40) == 64)
        {
            Game.overlayX[3] = bufferWidth;
            Game.overlayY[3] = bufferHeight - 60;
        }
        if ((Game.transitionBits & 0x80) == 128)
        {
            Game.overlayX[3] = bufferWidth - 60;
            Game.overlayY[3] = bufferHeight - 60;
        }
        if ((Game.transitionBits & 0x100) == 256)
        {
            Game.overlayX[0] = 0;
            Game.overlayY[0] = bufferHeight >> 1;
        }
        if ((Game.transitionBits & 0x200) == 512)
        {
            Game.overlayX[0] = 0;
            Game.overlayY[0] = bufferHeight + 22;
        }
        // The current screen's 4-bit slot in menuSelections is always cleared. It is refilled with
        // selectedRow only when targetScreen is not -1, so leaving with -1 forgets the selection.
        // selectedRow must fit in 4 bits or it spills into the next slot; on screen 6 with
        // selectedRow 3, menuSelections gains 0x3000.
        switch (screen)
        {     
        case 7:
            Game.menuSelections &= ~0xf00;
            break;
        case 4:
            Game.menuSelections &= ~0xf;
            break;
        case 6:
            Game.menuSelections &= ~0xf000;
            break;
        case 15:
            Game.menuSelections &= ~0xf0000;
            break;
        case 5:
        case 27:
            Game.menuSelections &= ~0xf0;
            break;
        case 13:
            Game.menuSelections &= ~0xf00000;
            break;
        }
        if (targetScreen != -1)
        {
            switch (screen)
            {             
            case 7:
                Game.menuSelections |= selectedRow << 8;
                break;
            case 4:
                Game.menuSelections |= selectedRow << 0;
                break;
            case 6:
                Game.menuSelections |= selectedRow << 12;
                break;
            case 15:
                Game.menuSelections |= selectedRow << 16;
                break;
            case 5:
            case 27:
                Game.menuSelections |= selectedRow << 4;
                break;
            case 13:
                Game.menuSelections |= selectedRow << 20;
                break;
            }
        }
        // Hands the request to the next handleMenuInput call.
        Game.menuReady = false;
    }
    /**
     * Writes a 1-based numbered label for entry row into textBuffer. menuItems[row] picks the text; a
     * negative value indexes langNames offset by 100, so -100 gives langNames[0]. On screens 5 and
     * 27, rows also show their setting. Rows 0 and 1 add an on/off word, gameStrings[37] or [38],
     * from flags[0] and flags[2]. Row 2 adds nothing, and row 3 adds the current language name.
     */
    private static void appendItemLabel(int row) {
        textBuffer.setLength(0);
        textBuffer.append(row + 1);
        textBuffer.append(". ");        
        String s = menuItems[row] < 0 ? langNames[menuItems[row] + 100] : gameStrings[menuItems[row]];
        switch (screen)
        {         
        case 5:
        case 27:
            textBuffer.append(s);
            // With only one language, rows from index 3 up shift by one, so list row 3 maps to
            // case 4 and gets no suffix.
            int optionEntry = langCount == 1 ? row + (row > 2 ? 1 : 0) : row;
            if (optionEntry == 0)
            {
                textBuffer.append(": ");
                textBuffer.append(flags[0] == 1 ? gameStrings[37] : gameStrings[38]);
            }
            else if (optionEntry == 1)
            {
                textBuffer.append(": ");
                textBuffer.append(flags[2] == 1 ? gameStrings[37] : gameStrings[38]);
            }
            else if (optionEntry == 2)
            {               
            }
            else if (optionEntry == 3)
            {
                textBuffer.append(": ");
                textBuffer.append(langNames[langIndex]);
            }
            break;
        default:
            textBuffer.append(s);
            break;
        }
    }
    /**
     * Draws a bordered panel at (x, y), width wide and height high. It fills the inside inset by 4 pixels,
     * places the four 4-pixel corner frames, then tiles the edges every 4 pixels.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(12443639);
        g.fillRect(x + 4, y + 4, width - 8, height - 8);
        drawSprite(g, Game.images[13], Game.menuData, 5, x, y, 0);
        drawSprite(g, Game.images[13], Game.menuData, 7, x + width - 4, y, 0);
        drawSprite(g, Game.images[13], Game.menuData, 11, x, y + height - 4, 0);
        drawSprite(g, Game.images[13], Game.menuData, 13, x + width - 4, y + height - 4, 0);
        int edgeX = x + 4;
        // The do-while draws at least one tile even when width is 8 or less. With width 20, tiles go at
        // x+4, x+8 and x+12, stopping before the right corner at x+16.
        do
        {
            drawSprite(g, Game.images[13], Game.menuData, 6, edgeX, y, 0);
            drawSprite(g, Game.images[13], Game.menuData, 12, edgeX, (y + height) - 4, 0);
            edgeX += 4;
        } while (edgeX < (x + width) - 4);

        int edgeY = y + 4;
        do
        {
            drawSprite(g, Game.images[13], Game.menuData, 8, x, edgeY, 0);
            drawSprite(g, Game.images[13], Game.menuData, 10, (x + width) - 4, edgeY, 0);
            edgeY += 4;
        } while (edgeY < (y + height) - 4);

    }
    /**
     * Draws each overlay part whose screenFlags bit is set, in a fixed order so later parts cover
     * earlier ones, then marks drawn. The 0x20000000 bit returns at once and leaves drawn
     * untouched.
     */
    private void drawOverlay(Graphics g) {
        if ((Game.screenFlags & 0x20000000L) == 0x20000000L)
        {
            return;
        }
        if ((Game.screenFlags & 0x40000000L) == 0x40000000L)
        {
            if (Game.titleTextId != -1)
            {
                g.setColor(0x263D4B);
                int i = 0;
                int j = bufferWidth;
                int k = Game.fonts[0].getHeight() + 4;
                // The strip sits above barLines bar rows of 22 pixels each; k is the label
                // height plus 4.
                int l = bufferHeight - (Game.barLines * 22 + k);
                int i1 = l + 2;
                boolean flag = (Game.transitionBits & 0xc) != 0;
                if ((Game.transitionBits & 1) == 1)
                {
                    i = 0;
                    // While bit 1 slides the bar, the strip widens as overlayY[0] leaves slideStartY. With
                    // slideStartY 200 and overlayY[0] 150, the width is 50 * bufferWidth / 200, a quarter
                    // of the screen.
                    j = (Game.slideStartY - Game.overlayY[0]) * bufferWidth / Game.slideStartY;
                    flag = true;
                }
                if ((Game.transitionBits & 2) == 2)
                {
                    // Bit 2 uses the same ratio to move the left edge right and narrow the width,
                    // so the strip retracts from the left.
                    i = (Game.overlayY[0] - Game.slideStartY) * bufferWidth / -Game.slideStartY;
                    j = bufferWidth - i;
                    flag = true;
                }
                if ((Game.overlayShown || flag) && screen != 4)
                {
                    g.fillRect(i, l, j, k);
                }
                // The title is drawn only when neither slide bit is set.
                if ((Game.transitionBits & 3) == 0)
                {
                    textBuffer.setLength(0);
                    textBuffer.append(gameStrings[Game.titleTextId]);
                    Game.fonts[0].color = 0xFFFFFF;
                    Game.fonts[0].drawString(g, textBuffer.toString(), bufferWidth >> 1, i1, Graphics.TOP | Graphics.HCENTER);
                    // On screen 17, an icon frame chosen by selectedRow is drawn above the strip,
                    // only for values 0 to 2.
                    if (screen == 17 && selectedRow < 3)
                    {
                        g.setColor(0x263D4B);
                        g.fillRect((bufferWidth - 20 - 2) >> 1, l - 24, 22, 24);
                        drawSprite(g, Game.images[11], Game.commonData, selectedRow, bufferWidth >> 1, l - 23, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
            // Vertical offset that centres a label line in a 22-pixel row.
            int j1 = (22 - Game.fonts[0].getHeight()) >> 1;
            int k1 = 20;
            // Tiles the bar between the 20-pixel end caps; the do-while draws one tile even on a
            // very narrow screen.
            do
            {
                drawSprite(g, Game.images[13], Game.menuData, 2, k1, Game.overlayY[0], 0);
                k1 += 20;
            } while (k1 < bufferWidth - 20);
            appendItemLabel(Game.shownEntry);
            Game.fonts[0].color = 0x263D4B;
            if (Game.barLines == 1)
            {
                Game.fonts[0].drawString(g, textBuffer.toString(), Game.overlayX[1], Game.overlayY[1] + j1, Graphics.TOP | Graphics.HCENTER);
            }
            // The left cap uses frame 1 while bit 4 is active and frame 0 otherwise; the right cap
            // likewise picks frame 3 or 4 from bit 8.
            if ((Game.transitionBits & 4) == 4)
            {
                drawSprite(g, Game.images[13], Game.menuData, 1, 0, Game.overlayY[0], 0);
            }
            else
            {
                drawSprite(g, Game.images[13], Game.menuData, 0, 0, Game.overlayY[0], 0);
            }
            if ((Game.transitionBits & 8) == 8)
            {
                drawSprite(g, Game.images[13], Game.menuData, 3, bufferWidth - 20, Game.overlayY[0], 0);
            }
            else
            {
                drawSprite(g, Game.images[13], Game.menuData, 4, bufferWidth - 20, Game.overlayY[0], 0);
            }
        }
        if ((Game.screenFlags & 0x80000000L) == 0x80000000L)
        {
            drawImage(g, Game.images[17], bufferWidth >> 1, Game.overlayY[3], Graphics.TOP | Graphics.HCENTER);
        }
        if ((Game.screenFlags & 0x400000000L) == 0x400000000L)
        {
            if (Game.overlayShown)
            {
                drawFrame(g, layout[0], layout[1], layout[2], layout[3]);
                drawText(g, layout[0] + 2, layout[1] + 2);
            }
            drawImage(g, Game.images[10], Game.overlayX[3], Game.overlayY[3], Graphics.TOP | Graphics.LEFT);
        }
        if ((Game.screenFlags & 0x800000000L) == 0x800000000L)
        {
            drawSprite(g, Game.images[14], Game.gaugeData, 0, bufferWidth >> 1, Game.overlayY[0], Graphics.VCENTER | Graphics.HCENTER);
            drawSprite(g, Game.images[14], Game.gaugeData, 1 + gaugeSetting, bufferWidth >> 1, Game.overlayY[0], Graphics.VCENTER | Graphics.HCENTER);
        }
        // The full-screen framed text also needs super.needsDraw.
        if ((Game.screenFlags & 0x100000000L) == 0x100000000L && super.needsDraw)
        {
            drawFrame(g, 0, 0, bufferWidth, bufferHeight);
            drawText(g, 2, 2);
        }
        if ((Game.screenFlags & 0x200000000L) == 0x200000000L)
        {
            drawFrame(g, 0, 0, bufferWidth, bufferHeight);
        }
        Game.drawn = true;
    }
    /**
     * Does one of two jobs per call. While menuReady is true, it reads navigation keys, updates
     * selectedRow, shownEntry and chosenEntry, and requests a slide through setDialogState. When
     * menuReady is false, it consumes the pending request: it sets overlayShown from transitionBits, zeroes
     * transitionBits and acts on transitionTarget.
     */
    private void handleMenuInput() {
        if (Game.menuReady)
        {
            if ((Game.screenFlags & 0x40000000L) == 0x40000000L)
            {
                int slideDir = 0;
                // The backward key wraps from 0 to the last entry, menuItemCount - 1; the
                // forward key below wraps back to 0.
                if (isJustReleased(40960))
                {
                    Game.shownEntry = selectedRow;
                    if (selectedRow > 0)
                    {
                        selectedRow--;
                    }
                    else
                    {
                        selectedRow = menuItemCount - 1;
                    }
                    Game.chosenEntry = selectedRow;
                    contentChanged = true;
                    slideDir = 1;
                    setDialogState(4, 0);
                }
                else if (isJustReleased(20480))
                {
                    Game.shownEntry = selectedRow;
                    if (selectedRow < menuItemCount - 1)
                    {
                        selectedRow++;
                    }
                    else
                    {
                        selectedRow = 0;
                    }
                    Game.chosenEntry = selectedRow;
                    contentChanged = true;
                    slideDir = 2;
                    setDialogState(8, 0);
                }
                else
                {
                    // Direct keys choose entries 0 to 8; the close key returns early instead.
                    int directEntry = -1;
                    if (isJustReleased(2))
                    {
                        directEntry = 0;
                    }
                    else if (isJustReleased(4))
                    {
                        directEntry = 1;
                    }
                    else if (isJustReleased(8))
                    {
                        directEntry = 2;
                    }
                    else if (isJustReleased(16))
                    {
                        directEntry = 3;
                    }
                    else if (isJustReleased(32))
                    {
                        directEntry = 4;
                    }
                    else if (isJustReleased(64))
                    {
                        directEntry = 5;
                    }
                    else if (isJustReleased(128))
                    {
                        directEntry = 6;
                    }
                    else if (isJustReleased(256))
                    {
                        directEntry = 7;
                    }
                    else if (isJustReleased(512))
                    {
                        directEntry = 8;
                    }
                    else if (isJustReleased(1024))
                    {
                        // Close works only with flag 0x10000. It slides the bar out (2) and moves
                        // the image (0x20) when those parts are shown, then pops the screen
                        // through target -1.
                        if ((Game.screenFlags & 0x10000L) == 0x10000L)
                        {
                            int closeBits = 0;
                            if ((Game.screenFlags & 0x40000000L) == 0x40000000L)
                            {
                                closeBits = 2;
                            }
                            if ((Game.screenFlags & 0x80000000L) == 0x80000000L)
                            {
                                closeBits |= 0x20;
                            }
                            setDialogState(closeBits, -1);
                            return;
                        }
                    }
                    // Clamps a direct choice to the last entry: with menuItemCount 4, entry 8
                    // becomes 3. -1 stays -1, and choosing the current entry starts no slide.
                    if ((directEntry = Math.min(directEntry, menuItemCount - 1)) != -1)
                    {
                        selectedRow = directEntry;
                        Game.chosenEntry = directEntry;
                        contentChanged = true;
                        if (directEntry < Game.shownEntry)
                        {
                            slideDir = 1;
                            setDialogState(4, 0);
                        }
                        else if (directEntry > Game.shownEntry)
                        {
                            slideDir = 2;
                            setDialogState(8, 0);
                        }
                    }
                }
                // Queues hero moves from the side the new entry enters to the centre, at y =
                // bufferHeight - (barLines + 1) * 22; with one line, that is bufferHeight - 44.
                if ((Game.screenFlags & 0x4000L) == 0x4000L)
                {
                    switch (slideDir)
                    {
                    case 1:
                        Game.hero.clearQueue();
                        Game.hero.enqueue(4, 0, bufferHeight - (2 + Game.barLines - 1) * 22, 5);
                        Game.hero.enqueue(4, bufferWidth >> 1, bufferHeight - (2 + Game.barLines - 1) * 22, 5);
                        break;
                    case 2:
                        Game.hero.clearQueue();
                        Game.hero.enqueue(4, bufferWidth, bufferHeight - (2 + Game.barLines - 1) * 22, 5);
                        Game.hero.enqueue(4, bufferWidth >> 1, bufferHeight - (2 + Game.barLines - 1) * 22, 5);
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
            Game.menuReady = true;
        }
        // Always true here, since the flag was just set.
        if (Game.menuReady)
        {
            // After a left or right slide, the newly chosen entry becomes the shown one.
            if ((Game.transitionBits & 0xc) != 0)
            {
                Game.shownEntry = Game.chosenEntry;
            }
            // overlayShown records whether the finished transition brought the bar or panel in, for
            // drawOverlay.
            Game.overlayShown = (Game.transitionBits & 1) == 1 || (Game.transitionBits & 4) == 4 || (Game.transitionBits & 8) == 8 || (Game.transitionBits & 0x80) == 128;
            Game.transitionBits = 0;
            switch (Game.transitionTarget)
            {
            case -1:
                Game.shownEntry = 0;
                Game.chosenEntry = 0;
                // Both exit paths hide the overlay: bits 0x40000000 through 0x400000000 are
                // cleared and the hide bit is set.
                Game.screenFlags &= ~0x7c0000000L;
                Game.screenFlags |= 0x20000000L;
                popScreen();
                break;
            // Target 0 keeps the current screen, as after a slide.
            case 0:
                break;
            default:
                Game.shownEntry = 0;
                Game.chosenEntry = 0;
                Game.screenFlags &= ~0x7c0000000L;
                Game.screenFlags |= 0x20000000L;
                setScreen(Game.transitionTarget);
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
            long crcEntry = i;
            for (int j = 0; j < 8; j++)
            {
                if ((crcEntry & 1L) != 0L)
                {
                    crcEntry = 0xedb88320L ^ crcEntry >> 1;
                }
                else
                {
                    crcEntry >>= 1;
                }
            }

            Game.crcTable[i] = crcEntry;
        }

        // crc32 reads this flag so the table is built only once.
        Game.crcReady = true;
    }
    /**
     * Returns the CRC-32 of length bytes of data starting at offset, as a non-negative value in the
     * low 32 bits of a long. The register starts at all ones, each byte updates it through one
     * table lookup, and it is inverted at the end; a zero length therefore gives 0. offset + length must
     * stay within data.
     */
    private static long crc32(byte[] data, int offset, int length) {
        long crc = 0xffffffffL;
        if (!Game.crcReady)
        {
            initCrcTable();
        }
        for (int k = 0; k < length; k++)
        {
            // Masking with 255 after the XOR keeps the index in 0..255 even though Java bytes are
            // signed.
            crc = Game.crcTable[(int)((crc ^ data[k + offset]) & 255L)] ^ crc >> 8;
        }

        return crc ^ 0xffffffffL;
    }

}
