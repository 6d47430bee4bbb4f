/*
 * Drives item objects for several numbered game modes, each object packed into one long in
 * lightBall. initLevel clears the 20 slots and fills them per gameMode with level-scaled timing,
 * spawn limits and grids, while resetForLevel clears the flag words and records the level per
 * mode. updateItems spawns objects on a timer, then unpacks every slot, reacts when hero.hits
 * reports contact by queueing hero actions, setting flags and starting a timer, and repacks the
 * slot. checkCompletion and checkMemoryDone wait until hero.isBusy is false before judging a round
 * and, once sequenceIndex reaches sequenceLength, set nextState to 68. All state is shared through
 * public static fields.
 */
import java.util.Random;

public final class Game extends GameCanvas {
    public static Actor hero = new Actor();
    public static Actor companion = new Actor();
    public static Actor opponent = new Actor();
    public static Random random = new Random();
    public static int score;
    public static int threadHits;
    public static int gameState;
    public static int chosenSlot;
    public static int previousHits;
    public static int highScore;
    public static int levelMode4;
    public static int levelMode5;
    public static int levelMode6;
    public static int totalScore;
    public static int bonusScore;
    public static int gameMode;
    public static int stateFlags;
    public static int flags;
    public static int nextState;
    public static int eventFlags;
    public static int extraFlags;
    public static int displayFlags;
    // Packed objects: bits 0-3 type, 4-13 x, 14-23 y, 24-25 lane,
    // 26-29 speed, 30-33 state, 34-37 extra, 38-39 phase.
    public static long[] lightBall = new long[20];
    /**
     * Indexed by spawn kind 0 to 2. initLevel sets the limits, the spawner raises the counts, and
     * removing a type 1 object lowers count 0, which lets another kind 0 object spawn.
     */
    public static int[] spawnCounts = new int[3];
    public static int[] spawnLimits = new int[3];
    public static int targetSlot;
    public static int moveStep;
    public static int level;
    public static int roundTime;
    public static int sequenceIndex;
    public static int sequenceLength;
    public static int rangeX;
    public static int rangeY;
    /**
     * Used in initLevel as a position counter that cycles from 0 to shotCount - 1 and is reset to
     * 0 afterwards. checkCompletion compares it with shotCount.
     */
    public static int hitCount;
    public static int shotCount;
    public static int damageDelay;
    /**
     * Stack of 4-bit entries, each holding a chosen digit plus one, so a zero nibble never matches
     * an entry. initLevel checks its low 10 nibbles to keep digits unique.
     */
    public static long pattern;
    public static long colorSequence;
    public static int inputIndex;
    public static int pendingEffect;
    public static int[] patterns = new int[4];
    public static int spawnInterval;
    public static long lastSpawnTime;
    public static long lastMoveTime;
    public static int timerActive;
    public static int timerId;
    public static int timerArg;
    public static int timerTicks;

    private void updateItems() {
        // Ends the round in mode 4 once enough type 1 objects have been removed. Each removal
        // raises sequenceIndex, and sequenceLength is 10 for that mode.
        if (gameMode == 4 && sequenceIndex == sequenceLength) {
            nextState = 68;
            flags &= ~4;
        }
        // The spawn timestamp is refreshed even when nothing spawns because the chosen kind is at
        // its limit or no slot is free, so a full pool still waits another whole interval.
        if ((flags & 0x40) == 64 && Math.abs(GameCanvas.lastFrameTick - lastSpawnTime) > spawnInterval) {
            lastSpawnTime = GameCanvas.lastFrameTick;
            // The mask keeps the value in 0 to 255, never negative, so the remainder is always a
            // valid kind from 0 to 2.
            int kind = (random.nextInt() & 0xff) % 3;
            if (spawnCounts[kind] < spawnLimits[kind]) {
                int freeSlot = -1;
                for (int slot = 0; slot < 20; slot++) {
                    if (lightBall[slot] == 0L) {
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
                            lane = gameMode == 4 ? (random.nextInt() & 0xff) % 3 : targetSlot;
                            // Speed falls with level and is clamped at 1. Level 1 gives 9/3 = 3,
                            // level 4 gives 2, and level 7 gives 1; from level 10 on the quotient
                            // is 0 or negative, so the result is 1. Mode 2 always uses 6.
                            speed = gameMode == 2 ? 6 : Math.max(1, (10 - level) / 3);
                            phase = 1;
                            break;
                        case 1:
                            type = 2;
                            x = hero.minX + (random.nextInt() & 0xff) % (hero.maxX - hero.minX);
                            y = 0;
                            lane = 0;
                            speed = Math.max(1, (10 - level) / 3);
                            phase = 1;
                            break;
                        case 2:
                            type = 3;
                            x = hero.minX + (random.nextInt() & 0xff) % (hero.maxX - hero.minX);
                            y = 180;
                            lane = 0;
                            speed = Math.max(1, (10 - level) / 3);
                            phase = 1;
                            break;
                        default:
                            break;
                    }
                    // Packing relies on every field fitting its bit width. x and y need 0 to 1023,
                    // lane 0 to 3, speed, state and extra 0 to 15, phase 0 to 3; a larger value
                    // would spill into the next field.
                    lightBall[freeSlot] = type | (long) x << 4 | (long) y << 14 | (long) lane << 24 | (long) speed << 26
                            | (long) state << 30 | (long) extra << 34 | (long) phase << 38;
                }
            }
        }
        // Once a type 2 or type 3 hit sets this bit, the whole scan below is skipped on every call
        // until the bit is cleared, so at most one such hit is handled.
        if ((stateFlags & 0x20) == 32) {
            return;
        }
        // Every slot is unpacked, handled and repacked in place, so changes to speed, state or
        // extra persist into the next call.
        for (int i = 0; i < 20; i++) {
            int type = (int) (lightBall[i] & 0xfL);
            int x = (int) (lightBall[i] >> 4 & 0x3ffL);
            int y = (int) (lightBall[i] >> 14 & 0x3ffL);
            int lane = (int) (lightBall[i] >> 24 & 3L);
            int speed = (int) (lightBall[i] >> 26 & 0xfL);
            int state = (int) (lightBall[i] >> 30 & 0xfL);
            int extra = (int) (lightBall[i] >> 34 & 0xfL);
            int phase = (int) (lightBall[i] >> 38 & 3L);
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
                        if (gameMode == 2) {
                            flags &= ~0x40;
                            hero.clearQueue();
                            hero.enqueue(1, 400, 1, 0);
                            if (chosenSlot == targetSlot) {
                                hero.enqueue(2, 2, 800, 1);
                            } else {
                                hero.enqueue(1, 600, 1, 0);
                            }
                            hero.enqueue(3, 10, 0, 0);
                            int difference;
                            // The size of the change in threadHits since the previous hit picks
                            // the second effect value. For example, 25 against 17 gives a
                            // difference of 8; with chosenSlot equal to targetSlot that calls
                            // addEffect(9, 60), otherwise addEffect(9, 50).
                            if ((difference = Math.abs(threadHits - previousHits)) >= 10) {
                                addEffect(1, 60);
                                addEffect(9, 40);
                            } else if (difference >= 7 && difference <= 9) {
                                if (chosenSlot == targetSlot) {
                                    addEffect(1, 60);
                                    addEffect(9, 60);
                                } else {
                                    addEffect(1, 60);
                                    addEffect(9, 50);
                                }
                            } else if (chosenSlot == targetSlot) {
                                addEffect(1, 60);
                                addEffect(9, 50);
                            } else {
                                addEffect(1, 60);
                                addEffect(9, 45);
                            }
                            // Stores the current count so the next hit measures its difference
                            // from this one.
                            previousHits = threadHits;
                            resetPlayfield();
                        }
                        setTimer(2, 0);
                    }
                    // State 4 is never set in this method. When a slot arrives with it, the object
                    // is counted toward sequenceIndex, its kind-0 spawn count is given back, and
                    // the slot is zeroed.
                    if (state == 4) {
                        sequenceIndex++;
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
                        // Restarts the move step counter and stamps lastMoveTime with the current
                        // frame tick, so timing measured against it starts from this hit.
                        moveStep = 0;
                        lastMoveTime = GameCanvas.lastFrameTick;
                        eventFlags |= 0x10;
                        flags |= 8;
                        stateFlags &= ~0x10;
                        stateFlags |= 0x20;
                        extra = 0;
                        speed = 0;
                        state = 2;
                        shot = true;
                        setTimer(11, 0);
                    }
                    break;
                case 3:
                    if (hero.hits(x, y, 9)) {
                        // Picks a random x from 0 to 179 and passes it, with the hero's current y,
                        // to enqueue.
                        int targetX = (random.nextInt() & 0xff) % 180;
                        hero.clearQueue();
                        hero.enqueue(4, targetX, hero.y, 5);
                        hero.enqueue(3, 6, 0, 0);
                        hero.enqueue(3, 7, 0, 0);
                        stateFlags &= ~0x10;
                        stateFlags |= 0x20;
                        extra = 0;
                        speed = 0;
                        state = 2;
                        shot = true;
                        setTimer(0, 0);
                    }
                    break;
                default:
                    break;
            }
            if (shot) {
                // An effect is added at the object's own position whenever a hit or removal
                // happened this frame.
                addShot(x, y, 0);
            }
            lightBall[i] = remove ? 0L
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
        pendingEffect = -1;
        if (sequenceIndex == sequenceLength) {
            nextState = 68;
            flags &= ~4;
        }
    }

    private static void checkCompletion() {
        // Runs only while bit 0x200 is set. The bit stays set during the busy branch, so the round
        // is judged exactly once, after the hero becomes idle.
        if ((stateFlags & 0x200) == 512) {
            if (!hero.isBusy()) {
                if (hitCount == shotCount) {
                    int matchValue = -1;
                    int matches = 0;
                    // Counts cells in phase 2 whose value in bits 30-33 equals that of the first
                    // such cell. With shotCount 3, digits 7, 7, 7 give 3 matches, a success; 7, 7,
                    // 2 give 2, a failure.
                    for (int i = 0; i < 16; i++) {
                        int value = (int) (lightBall[i] >> 30 & 0xfL);
                        int phase = (int) (lightBall[i] >> 38 & 3L);
                        if (phase == 2) {
                            if (matchValue == -1) {
                                matchValue = value;
                                matches = 1;
                            } else if (matchValue == value) {
                                matches++;
                            }
                        }
                    }
                    if (matches == shotCount) {
                        hero.enqueue(2, 2, 1000, 1);
                        sequenceIndex++;
                    }
                    hero.enqueue(2, 1, 0, 1);
                    if (sequenceIndex == sequenceLength) {
                        nextState = 68;
                        flags &= ~4;
                    }
                    for (int i = 0; i < 16; i++) {
                        if ((int) (lightBall[i] >> 38 & 3L) == 2) {
                            // Clearing bit 39 turns phase 2 into 0. The next line then sets phase
                            // 3 on success or phase 1 on failure, leaving the other fields
                            // untouched.
                            lightBall[i] &= ~0x8000000000L;
                            if (matches == shotCount) {
                                lightBall[i] |= 0xc000000000L;
                            } else {
                                lightBall[i] |= 0x4000000000L;
                            }
                        }
                    }
                    hitCount = 0;
                }
                displayFlags |= 1;
                flags |= 1;
                stateFlags &= ~0x200;
                return;
            }
            // While the hero is busy, bit 1 of both words stays cleared and bit 0x200 is kept, so
            // the judgment is retried on a later call.
            displayFlags &= ~1;
            flags &= ~1;
        }
    }

    private static void resetForLevel() {
        // Every flag word and nextState is zeroed before the per-mode handling, so nothing from
        // the previous level remains.
        eventFlags = 0;
        extraFlags = 0;
        displayFlags = 0;
        flags = 0;
        nextState = 0;
        switch (gameMode) {
            case 1:
                resetPlayfield();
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
                levelMode4 = level;
                break;
            case 5:
                levelMode5 = level;
                return;
            case 6:
                levelMode6 = level;
                return;
            default:
                break;
        }
    }

    private static void initLevel() {
        for (int i = 0; i < 20; i++) {
            lightBall[i] = 0L;
        }
        switch (gameMode) {
            case 4:
                // Round time shrinks by 10 for every two levels. Level 1 gives 180, level 4 gives
                // 160, and level 9 gives 140; from level 10 on it is fixed at 140.
                roundTime = level < 10 ? 180 - 10 * (level >> 1) : 140;
                // Level 1 spawns every 2000 ticks and level 5 every 1600. From level 10 on the
                // interval is 500.
                spawnInterval = level < 10 ? 2000 - (level - 1) * 100 : 500;
                spawnCounts[0] = 0;
                spawnCounts[1] = 0;
                spawnCounts[2] = 0;
                // Level 1 allows 1, 1 and 0 objects of kinds 0, 1 and 2, and level 4 allows 2, 2
                // and 1. Kind 2 never spawns at level 1.
                spawnLimits[0] = 1 + level / 3;
                spawnLimits[1] = 1 + (level - 1) / 3;
                spawnLimits[2] = level == 1 ? 0 : 1 + (level - 2) / 3;
                sequenceLength = 10;
                return;
            case 5:
                {
                    rangeX = 26;
                    rangeY = 26;
                    int startIndex = 0;
                    int index = 0;
                    // Builds a 2x2 grid with centres at x and y of 51 and 127, because the step is
                    // rangeX + 50 = 76.
                    int y = rangeY + 25;
                    for (int row = 0; row < 2; row++) {
                        int x = rangeX + 25;
                        for (int column = 0; column < 2; column++) {
                            // Each cell is type 5 with lane equal to its index 0 to 3; the masks
                            // set speed to 1 and phase to 1.
                            lightBall[index] = 5L | (long) x << 4 | (long) y << 14 | (long) index << 24 | 0x4000000L
                                    | 0x4000000000L;
                            index++;
                            x += rangeX + 50;
                        }
                        y += rangeY + 50;
                    }
                    inputIndex = 0;
                    for (int step = 0; step < 32; step++) {
                        // Thirty-two 2-bit values fill all 64 bits, so any earlier contents are
                        // shifted out completely.
                        colorSequence = colorSequence << 2 | (random.nextInt() & 0xff) % 4;
                    }
                    pendingEffect = -1;
                    sequenceLength = level;
                    for (int p = 0; p < 4; p++) {
                        int bits = 0;
                        // Twelve 2-bit values fill the low 24 bits of each pattern.
                        for (int step = 0; step < 12; step++) {
                            bits = bits << 2 | (random.nextInt() & 0xff) % 4;
                        }
                        patterns[p] = bits;
                    }
                    return;
                }
            case 6:
                {
                    roundTime = level < 10 ? 180 - 10 * (level >> 1) : 140;
                    int startX = 0;
                    int startY = 0;
                    int index = 0;
                    rangeX = 10;
                    rangeY = 10;
                    int y = rangeY + 16;
                    // A 4x4 grid with centres at 26, 68, 110 and 152 on each axis, because the
                    // step is rangeX + 32 = 42. Each cell is type 4 with a random lane, speed 3
                    // and phase 0.
                    for (int row = 0; row < 4; row++) {
                        int x = rangeX + 16;
                        for (int column = 0; column < 4; column++) {
                            int lane = (random.nextInt() & 0xff) % 4;
                            lightBall[index++] = 4L | (long) x << 4 | (long) y << 14 | (long) lane << 24 | 0xc000000L;
                            x += rangeX + 32;
                        }
                        y += rangeY + 32;
                    }
                    hitCount = 0;
                    // Level 1 gives group size 2, level 4 gives 3, and level 10 on gives 4.
                    // damageDelay is the number of groups, and it becomes the round's
                    // sequenceLength.
                    shotCount = level < 10 ? 2 + (level - 1) / 3 : 4;
                    if (level < 7) {
                        damageDelay = 9 - level;
                    } else if (level >= 7 && level < 10) {
                        damageDelay = 11 - level;
                    } else {
                        damageDelay = 2;
                    }
                    pattern = 0L;
                    sequenceLength = damageDelay;
                    int digit = 0;
                    int total = shotCount * damageDelay;
                    int placed = 0;
                    // Assign a fresh, unused digit to each group of cells and scatter them over the grid
                    do {
                        // A new digit is drawn at the start of each group, when hitCount is 0, and
                        // for every cell past shotCount * damageDelay. At level 1, 2 * 8 = 16
                        // cells form 8 pairs; at level 4, the total of 18 exceeds the 16 cells, so
                        // there are five groups of 3 plus one lone cell.
                        if (placed < total && hitCount == 0 || placed >= total) {
                            int used;
                            do {
                                digit = (random.nextInt() & 0xff) % 10;
                                used = 0;
                                for (int n = 0; n < 10; n++) {
                                    used |= (pattern >> n * 4 & 0xfL) == digit + 1 ? 1 : 0;
                                }
                            } while (used != 0);
                            pattern = pattern << 4 | digit + 1;
                        }
                        if (hitCount < shotCount - 1) {
                            hitCount++;
                        } else {
                            hitCount = 0;
                        }
                        int cell;
                        do {
                            cell = (random.nextInt() & 0xff) % 16;
                        } while ((lightBall[cell] >> 38 & 3L) != 0L);
                        // Writes the digit into bits 30-33 and sets phase 1. These are the bits
                        // checkCompletion reads and compares.
                        lightBall[cell] |= (long) digit << 30 | 0x4000000000L;
                    } while (++placed < 16);
                    // Resets the counter so checkCompletion starts counting from zero.
                    hitCount = 0;
                    break;
                }
            default:
                break;
        }
    }

    private static void setTimer(int id, int arg) {
        // Restarting with zero ticks means a new call replaces any running timer rather than
        // extending it.
        timerTicks = 0;
        timerActive = 1;
        timerId = id;
        timerArg = arg;
    }
}
