/*
 * Drives a timed simulation whose state lives entirely in static fields. updatePet runs each
 * frame: a wandering state machine moves the point hero follows, bit-packed events in eventQueue
 * are stepped and retired, two creatures chase each other, queued codes are shown one at a time,
 * and blinkOn toggles. updateStats advances a clock (clockOnes 0–59, clockTens 0–23) at most once
 * per nextState ticks and pushes several 0–100 stats up and down by band rules. Those stats feed
 * back into motion through level, fireDirY and the pellet count that playPending keeps equal to
 * energy. resetSave, checkCheat and initStageTable fill flags and the per-hour table with
 * defaults, and initStorage sets the timing periods before loading flags.
 */
import java.util.Random;

// Main game logic
/** The Game class holds the game's state and its update routines. */
public final class Game extends GameCanvas {
    public static Creature hero = new Creature();
    public static Creature buttonBar = new Creature();
    public static Creature auxState = new Creature();
    public static Random random = new Random();
    /**
     * Each used slot packs a count of 1 to 5 in bits 0–3, x in bits 4–13 and y in bits 14–23, and
     * 0 marks an empty slot. So 20 slots hold at most 100, the same cap adjustStat puts on energy.
     */
    public static int[] pellets = new int[20];
    /**
     * Holds one level value (0 to 4) per value of clockTens. initStageTable redraws it each time
     * clockTens wraps to 0, and resetSave copies it into flags 56–79.
     */
    public static byte[] stageTable = new byte[24];
    /**
     * A slot equal to 0L is empty and skipped; the bit layout is given above the loop in
     * updatePet.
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
    public static int scrollX;
    public static int level;
    public static boolean altVariant;
    public static int brightness;
    public static int jumpB;
    public static long lastSwitchTime;
    public static int currentCode;
    /**
     * Queue of 4-bit codes: endToken writes at nibble codeCount and updatePet reads the low nibble
     * and shifts right, so codes come out in the order they were added.
     */
    public static long codeBits;
    public static int codeCount;
    public static int fireDirY;
    public static int clockTens;
    public static int clockOnes;
    public static int mood;
    public static int energy;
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
    public static int bonus;
    public static BitmapFont[] labels = new BitmapFont[2];
    /**
     * Layout as written by resetSave: 0–10 are single settings, three 15-byte stat blocks start at
     * 11, 26 and 41, and the stage table fills 56–79.
     */
    public static byte[] flags = new byte[81];
    public static int dirtyFlags;
    public static int bufferSize;
    public static byte[] mapSide;
    /**
     * Indexed by clockTens (0–23): 100 at 0–3 and 22–23, 0 at 10–15, changing in steps of 25
     * between.
     */
    private static final byte[] brightnessCurve = {100, 100, 100, 100, 75, 75, 50, 50, 25, 25, 0, 0, 0, 0, 0, 0, 25, 25, 50, 50, 75,
            75, 100, 100};
    /**
     * One entry is added every third frame in hint state 2, so a full run raises bonusY by
     * 0+11+13+14 = 38, the margin checked before entering that state.
     */
    public static final int[] angleSteps = {0, 11, 13, 14};
    public static int cursorX;
    public static int[] choiceScores = new int[3];
    public static boolean blinkOn;
    public static long lastFlashTime;
    public static long flagBits;

    private void updatePet() {
        // Advances the three-frame animation index once more than 100 ticks have passed; Math.abs
        // keeps the test working if the tick value goes backwards.
        if (Math.abs(GameCanvas.lastFrameTick - lastSeed) > 100L) {
            frameIndex = (frameIndex + 1) % 3;
            lastSeed = GameCanvas.lastFrameTick;
        }
        if (fireDirY != 2) {
            // A fireDirY of 0 spawns a shot every 5000 ticks and any other value except 2 every
            // 1000; 2 stops spawning.
            interval = fireDirY == 0 ? 5000 : 1000;
            if (Math.abs(GameCanvas.lastFrameTick - lastEventTime) > interval) {
                // The third argument is 1 when the low byte of a random int is a multiple of 5,
                // which is 52 of 256 values, roughly one shot in five.
                addShot(110, 153, (random.nextInt() & 0xff) % 5 == 0 ? 1 : 0);
                lastEventTime = GameCanvas.lastFrameTick;
            }
        }
        // Each event is packed into a long: x (10 bits), ticks (10), dir (2), arg (4), phase (4), life (8), extra (2)
        for (int slot = 0; slot < 20; slot++) {
            long event;
            if ((event = eventQueue[slot]) == 0L) {
                continue;
            }
            int px = (int) event & 0x3ff;
            int ticks = (int) (event >> 10) & 0x3ff;
            int dir = (int) (event >> 20) & 3;
            int arg = (int) (event >> 22) & 15;
            int phase = (int) (event >> 26) & 15;
            int life = (int) (event >> 30) & 0xff;
            int extra = (int) (event >> 38) & 3;
            int drop = 0;
            switch (phase) {
                case 0:
                    // Phase 0 runs for ticks steps. Every tenth step x moves by -1 or +1, and life
                    // counts down from 2 between turns, so dir cycles 0→1→2→3 once every third
                    // step.
                    if (ticks > 0) {
                        ticks--;
                        if (ticks % 10 == 0) {
                            px += 2 * ((random.nextInt() & 0xff) % 2) - 1;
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
            eventQueue[slot] =
                    drop != 0
                            ? 0L
                            : px
                                    | ((long) ticks << 10)
                                    | ((long) dir << 20)
                                    | ((long) arg << 22)
                                    | ((long) phase << 26)
                                    | ((long) life << 30)
                                    | ((long) extra << 38);
        }
        // hintTimer is the state of a wandering routine for the point (angle, bonusY) that hero
        // follows. mode3 is the countdown or direction used by the current state, frameCount holds
        // a walk target and frameCount2 a step index.
        switch (hintTimer) {
            case 0:
                frameCount2 = 0;
                int choice;
                // Picks 1 to 4: 1 waits, 2 may start a step sequence, 3 makes one clamped move,
                // and 4 does nothing, so state 0 runs again next frame.
                switch (choice = 1 + (random.nextInt() & 0xff) % 4) {
                    case 1:
                        hintTimer = 1;
                        // The wait is an even number of frames from 10 to 28.
                        mode3 = 10 + 2 * ((random.nextInt() & 0xff) % 10);
                        break;
                    case 2:
                        // Gives one chance in ten (26 of 256 low-byte values), and only while
                        // bonusY has room for the full 38-unit rise before reaching mode2.
                        if ((random.nextInt() & 0xff) % 10 == 0 && bonusY + 38 < mode2) {
                            hintTimer = 2;
                            mode3 = 2;
                        }
                        break;
                    case 3:
                        hintTimer = 3;
                        mode3 = (random.nextInt() & 0xff) % 8;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if (mode3 > 0) {
                    mode3--;
                    frameCount2 = 0;
                } else {
                    hintTimer = 0;
                }
                break;
            case 2:
                if (mode3 > 0) {
                    mode3--;
                } else {
                    mode3 = 2;
                    // With mode3 reset to 2, a step happens every third frame. Four steps use all
                    // of angleSteps, leaving frameCount2 at 4, and control returns to state 0.
                    if (frameCount2 <= 3) {
                        bonusY += angleSteps[frameCount2++];
                    } else {
                        hintTimer = 0;
                    }
                }
                break;
            case 3:
                // Each axis takes a 2-bit field of a packed constant, selected by the direction
                // 0–7 in mode3, minus 1, giving a move of -1 to +2 units. angle is then clamped to
                // gridMinX..gridMaxX and bonusY to gridMinY..mode2.
                angle =
                        Math.max(
                                gridMinX,
                                Math.min(
                                        angle
                                                + ((27200 >> 2 * mode3) & 3)
                                                - 1,
                                        gridMaxX));
                bonusY =
                        Math.max(
                                gridMinY,
                                Math.min(
                                        bonusY
                                                + ((1700 >> 2 * mode3) & 3)
                                                - 1,
                                        mode2));
                // After the move the routine rests 20 frames in state 1, unless bonusY has reached
                // mode2.
                mode3 = 20;
                hintTimer = 1;
                if (bonusY == mode2) {
                    mode3 = 15;
                    // At mode2 it walks left (state 4) if angle is under 90, otherwise right
                    // (state 5), one unit every 16 frames.
                    hintTimer = angle < 90 ? 4 : 5;
                }
                break;
            case 4:
                if (mode3 > 0) {
                    mode3--;
                } else {
                    mode3 = 15;
                    // Decreases angle until it reaches -18. It then picks a target 0–89 units past
                    // gridMinX, resets bonusY to gridMinY and walks back right in state 6.
                    if (angle + 18 > 0) {
                        angle--;
                    } else {
                        frameCount = gridMinX + (random.nextInt() & 0xff) % 90;
                        hintTimer = 6;
                        bonusY = gridMinY;
                    }
                }
                break;
            case 5:
                if (mode3 > 0) {
                    mode3--;
                } else {
                    mode3 = 15;
                    // Mirrors state 4: walks right until angle reaches 198, then walks back left
                    // toward a new target in state 7.
                    if (angle - 18 < 180) {
                        angle++;
                    } else {
                        frameCount = gridMinX + (random.nextInt() & 0xff) % 90;
                        hintTimer = 7;
                        bonusY = gridMinY;
                    }
                }
                break;
            case 6: // Move right until frameCount is reached
                if (mode3 > 0) {
                    mode3--;
                } else {
                    mode3 = 15;
                    if (angle < frameCount) {
                        angle++;
                    } else {
                        hintTimer = 0;
                    }
                }
                break;
            case 7: // Move left until frameCount is reached
                if (mode3 > 0) {
                    mode3--;
                } else {
                    mode3 = 15;
                    if (angle > frameCount) {
                        angle--;
                    } else {
                        hintTimer = 0;
                    }
                }
                break;
        }
        // buttonBar and auxState take each other as home. Because buttonBar ticks first, auxState
        // reads buttonBar's position after this frame's tick, while buttonBar reads auxState's
        // from the previous frame.
        buttonBar.setHome(auxState.posX, auxState.posY);
        buttonBar.tick();
        auxState.setHome(buttonBar.posX, buttonBar.posY);
        auxState.tick();
        hero.setHome(angle, bonusY);
        hero.tick();
        updateWave();
        // While this flag bit is set, codes are taken from codeBits one at a time. Each stays in
        // currentCode for scrollX ticks (3000 after initStorage) before the next is read.
        if ((flagBits & 0x80000L) == 524288L) {
            if (codeCount >= 0) {
                if (currentCode == -1) {
                    // Example: from codeCount -1, endToken(3) and endToken(4) leave codeBits 0x43
                    // and codeCount 1. This reads 3, leaving 0x4 and count 0, and a later frame
                    // reads 4.
                    currentCode = (int) (codeBits & 0xfL);
                    codeBits >>= 4;
                    codeCount--;
                    lastSwitchTime = GameCanvas.lastFrameTick;
                }
            } else {
                // A negative count is pinned at -1, so the next endToken writes at nibble 0.
                codeCount = -1;
            }
            if (currentCode != -1 && Math.abs(GameCanvas.lastFrameTick - lastSwitchTime) > scrollX) {
                currentCode = -1;
            }
        }
        // The pellet count is always totalled, but pellets are added or removed to match energy
        // only while this flag bit is set.
        playPending((flagBits & 0x10000000L) == 268435456L);
        // Toggles blinkOn every 500 ticks while this flag bit is set; it keeps its last value when
        // the bit is cleared.
        if ((flagBits & 0x200000L) == 0x200000L && Math.abs(GameCanvas.lastFrameTick - lastFlashTime) > 500L) {
            lastFlashTime = GameCanvas.lastFrameTick;
            blinkOn = !blinkOn;
        }
    }

    private void updateStats() {
        // Everything in this block runs at most once per nextState ticks (1000 after initStorage),
        // whatever the frame rate.
        if (Math.abs(GameCanvas.lastFrameTick - lastUpdateTime) > nextState) {
            if ((flagBits & 0x100000L) == 1048576L) {
                // clockOnes wraps at 60, and the cases below fire only when it lands exactly on 0,
                // 5, 20, 35 or 50. With timeStep 2, cases 5 and 35 never fire. With the flag bit
                // clear, clockOnes stays put and the same case repeats every period.
                clockOnes = (clockOnes + timeStep) % 60;
            }
            switch (clockOnes) {
                case 0:
                    int spare1 = 0;
                    int spare2 = 0;
                    int spare3 = 0;
                    int levelScore = 0;
                    int gBand;
                    // Bands for countLeft, comfort and hStep: 66–100 scores 2, 33–65 scores 1, and
                    // anything lower scores 0. For the first two, a low band is also counted in
                    // jumpCount or lowComfortCount.
                    if (((countLeft >= 66 ? 1 : 0) & (countLeft <= 100 ? 1 : 0)) != 0) {
                        gBand = 2;
                    } else if (((countLeft >= 33 ? 1 : 0) & (countLeft <= 65 ? 1 : 0)) != 0) {
                        gBand = 1;
                    } else {
                        gBand = 0;
                        jumpCount++;
                    }
                    int fBand;
                    if (((comfort >= 66 ? 1 : 0) & (comfort <= 100 ? 1 : 0)) != 0) {
                        fBand = 2;
                    } else if (((comfort >= 33 ? 1 : 0) & (comfort <= 65 ? 1 : 0)) != 0) {
                        fBand = 1;
                    } else {
                        fBand = 0;
                        lowComfortCount++;
                    }
                    // Stat 2 lowers hStep, so high energy drains hStep by 8 per wrap and middle
                    // energy by 4; low energy costs nothing.
                    if (((energy >= 66 ? 1 : 0) & (energy <= 100 ? 1 : 0)) != 0) {
                        adjustStat(2, 8);
                    } else if (((energy >= 33 ? 1 : 0) & (energy <= 65 ? 1 : 0)) != 0) {
                        adjustStat(2, 4);
                    }
                    int hBand;
                    // hStep's band sets how countLeft and comfort change: +1/-2 when high, -6/-4
                    // in the middle, -12/-8 when low.
                    if (((hStep >= 66 ? 1 : 0) & (hStep <= 100 ? 1 : 0)) != 0) {
                        hBand = 2;
                        adjustStat(5, 1);
                        adjustStat(10, 2);
                    } else if (((hStep >= 33 ? 1 : 0) & (hStep <= 65 ? 1 : 0)) != 0) {
                        hBand = 1;
                        adjustStat(6, 6);
                        adjustStat(10, 4);
                    } else {
                        hBand = 0;
                        adjustStat(6, 12);
                        adjustStat(10, 8);
                    }
                    // level sets a score and stat changes. Levels 0 and 4 count toward bonusCount,
                    // 0 and 1 drain energy, 3 and 4 restore it, and only 2 raises hStep (by 5).
                    switch (level) {
                        case 0:
                            levelScore = 0;
                            bonusCount++;
                            adjustStat(8, 1);
                            adjustStat(2, 10);
                            break;
                        case 1:
                            levelScore = 1;
                            adjustStat(8, 1);
                            adjustStat(2, 16);
                            break;
                        case 2:
                            levelScore = 2;
                            adjustStat(1, 5);
                            break;
                        case 3:
                            levelScore = 1;
                            adjustStat(7, 1);
                            adjustStat(2, 14);
                            break;
                        case 4:
                            levelScore = 0;
                            bonusCount++;
                            adjustStat(7, 2);
                            adjustStat(2, 20);
                            break;
                    }
                    // clockTens advances once per clockOnes wrap and wraps at 24. At 0 the day's
                    // accumulator is judged, codeCounter and accumulator are reset, and a new
                    // stage table is drawn.
                    clockTens = (clockTens + 1) % 24;
                    switch (clockTens) {
                        case 0:
                            // Each wrap adds at most 2+2+2+2 = 8 to accumulator, so 24 wraps give
                            // at most 192. A total from 61 to 192 raises delayTicks by 6;
                            // otherwise it falls by 6.
                            if (((accumulator > 60 ? 1 : 0) & (accumulator <= 192 ? 1 : 0))
                                    != 0) {
                                adjustStat(3, 6);
                            } else {
                                adjustStat(4, 6);
                            }
                            codeCounter = 0;
                            accumulator = 0;
                            dayCount++;
                            // The new table is read by the level lookup at the end of this same
                            // call; only resetSave copies it into flags.
                            initStageTable();
                            break;
                    }
                    // Every wrap also takes 5 from hStep whatever its band, and hero's health is
                    // set from countLeft after all the changes above.
                    adjustStat(2, 5);
                    hero.setHealth(countLeft);
                    // The score uses bands measured before this wrap's stat changes. At clockTens
                    // 0 it is added after the reset, so it counts toward the new day.
                    accumulator += gBand + fBand + hBand + levelScore;
                    refreshDisplay();
                    break;
                // At 5, 20, 35 and 50, endToken queues a code: 5 or 6 for level 0 or 3, 3 for low
                // comfort, 4 for low hStep, and 0, 1 or 2 for high, middle or low countLeft.
                case 5:
                    if (level == 0) {
                        endToken(5);
                        break;
                    }
                    if (level == 3) {
                        endToken(6);
                        break;
                    }
                    break;
                case 20:
                    if (comfort < 33) {
                        endToken(3);
                    }
                    break;
                case 35:
                    if (hStep < 33) {
                        endToken(4);
                    }
                    break;
                case 50:
                    if (!(((countLeft >= 66 ? 1 : 0) & (countLeft <= 100 ? 1 : 0)) != 0)) {
                        if (((countLeft >= 33 ? 1 : 0) & (countLeft <= 65 ? 1 : 0)) != 0) {
                            endToken(1);
                            break;
                        }
                        endToken(2);
                        break;
                    }
                    endToken(0);
                    break;
            }
            lastUpdateTime = GameCanvas.lastFrameTick;
        }
        // energy/25 gives a value 0–4 over energy's range. When it or the hour's brightness
        // changes, bits 0x802 of dirtyFlags are cleared and then set again.
        if (jumpB != energy / 25 || brightness != brightnessCurve[clockTens]) {
            setDirty(dirtyFlags & ~0x802);
            setDirty(dirtyFlags | 0x802);
        }
        jumpB = energy / 25;
        brightness = brightnessCurve[clockTens];
        if ((flagBits & 0x20000000L) == 0x20000000L) {
            // delayTicks is kept in 0–100, so this fires only at 0 or 100, with altVariant true
            // only at 100. It fires on every call while delayTicks stays there.
            if (delayTicks % 100 == 0) {
                altVariant = delayTicks == 100;
                GameCanvas.setScreen(32);
            }
            // Above 75, a fireDirY of 0 becomes 2, which stops updatePet spawning shots.
            if (delayTicks > 75 && fireDirY == 0) {
                fireDirY = 2;
                refreshDisplay();
            }
        }
        // The hour's stage value is shifted by mood around 2 and clamped to 0–4. For example,
        // stage 3 with mood 0 gives 1, and with mood 4 gives min(4, 5) = 4.
        level = stageTable[clockTens];
        if (mood < 2) {
            level = Math.max(0, level - (2 - mood));
            return;
        }
        if (mood > 2) {
            level = Math.min(4, level + (mood - 2));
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
     * Totals all slot counts into pendingCount. While flag is true, it moves that total toward
     * energy one step at a time by changing a random slot.
     */
    private static void playPending(boolean flag) {
        pendingCount = 0;
        for (int i = 0; i < 20; i++) {
            if (pellets[i] != 0) {
                pendingCount += pellets[i] & 0xf;
            }
        }
        while (flag && energy != pendingCount) {
            int slot = (random.nextInt() & 0xff) % 20;
            int count = pellets[slot] & 0xf;
            int px = (pellets[slot] >> 4) & 0x3ff;
            int py = (pellets[slot] >> 14) & 0x3ff;
            if (energy < pendingCount) {
                if (count > 0) {
                    count--;
                }
                // A slot whose count reaches 0 is cleared to 0 so it counts as empty again.
                if (count == 0) {
                    px = 0;
                    py = 0;
                }
                pendingCount--;
            } else if (energy > pendingCount) {
                // An empty slot gets one pellet at a random point inside hero's min/max bounds,
                // and an occupied slot grows up to 5. A full slot is left as is and the loop draws
                // again.
                if (pellets[slot] == 0) {
                    count = 1;
                    px = hero.minX + (random.nextInt() & 0xff) % (hero.maxX - hero.minX);
                    py = hero.minY + (random.nextInt() & 0xff) % (hero.maxY - hero.minY);
                    pendingCount++;
                } else if (count < 5) {
                    count++;
                    pendingCount++;
                }
            }
            pellets[slot] = (px << 4) | (py << 14) | count;
        }
    }

    /**
     * Once codeCount is 10, further codes are dropped, so the highest nibble used is bits 40–43.
     */
    private static void endToken(int code) {
        if (codeCount < 10) {
            codeCount++;
            codeBits |= (long) code << (4 * codeCount);
        }
    }

    /**
     * Stat ids come in raise/lower pairs: 1/2 hStep, 3/4 delayTicks, 5/6 countLeft, 7/8 energy,
     * 9/10 comfort. Every result is clamped to 0–100, and unknown ids do nothing.
     */
    private static void adjustStat(int stat, int amount) {
        switch (stat) {
            case 1:
                hStep = Math.min(hStep + amount, 100);
                break;
            case 2:
                hStep = Math.max(0, hStep - amount);
                break;
            case 3:
                // Keeps the previous delayTicks in entryCount before changing it.
                entryCount = delayTicks;
                delayTicks = Math.min(delayTicks + amount, 100);
                break;
            case 4:
                entryCount = delayTicks;
                delayTicks = Math.max(0, delayTicks - amount);
                break;
            case 5:
                countLeft = Math.min(countLeft + amount, 100);
                break;
            case 6:
                countLeft = Math.max(0, countLeft - amount);
                break;
            case 7:
                energy = Math.min(energy + amount, 100);
                break;
            case 8:
                energy = Math.max(0, energy - amount);
                break;
            case 9:
                comfort = Math.min(comfort + amount, 100);
                break;
            case 10:
                comfort = Math.max(0, comfort - amount);
                break;
        }
    }

    private static void initSprites() {
        hero.enqueue(45, 45, 0);
        buttonBar.enqueue(90, 45, 1);
        auxState.enqueue(135, 45, 1);
    }

    /**
     * Gives each creature one of the columns 45, 90 and 135 according to hero.kind and bonus. Any
     * pair not listed, including kind equal to bonus, leaves all three at 0.
     */
    private static void layoutSprites() {
        int dirA = 0;
        int dirB = 0;
        int dirC = 0;
        switch (hero.kind) {
            case 0:
                switch (bonus) {
                    case 1:
                        dirA = 135;
                        dirB = 90;
                        dirC = 45;
                        break;
                    case 2:
                        dirA = 90;
                        dirB = 135;
                        dirC = 45;
                        break;
                }
                break;
            case 1:
                switch (bonus) {
                    case 0:
                        dirA = 135;
                        dirB = 90;
                        dirC = 45;
                        break;
                    case 2:
                        dirA = 90;
                        dirB = 45;
                        dirC = 135;
                        break;
                }
                break;
            case 2:
                switch (bonus) {
                    case 0:
                        dirA = 135;
                        dirB = 45;
                        dirC = 90;
                        break;
                    case 1:
                        dirA = 90;
                        dirB = 45;
                        dirC = 135;
                        break;
                }
                break;
        }
        hero.setPosition(dirA, 45);
        hero.enqueue(2, 1, 300, 1);
        hero.enqueue(4, 90, 90, 10);
        buttonBar.setPosition(dirB, 45);
        buttonBar.enqueue(2, 0, 150, 1);
        auxState.setPosition(dirC, 45);
        auxState.enqueue(2, 0, 150, 1);
    }

    /** Returns true if none of the three sprites is busy. */
    private static boolean allIdle() {
        boolean heroBusy;
        boolean buttonBusy;
        boolean auxBusy;
        // Uses the non-short-circuit |, so isBusy is called on all three creatures every time.
        if (!(auxBusy = (buttonBusy = (heroBusy = hero.isBusy()) | buttonBar.isBusy()) | auxState.isBusy())) {
            return true;
        }
        return false;
    }

    /**
     * Sets clockOnes to 0, settings 3–10 and all three stat blocks back to defaults; flags 0–2 are
     * reset only when resetCounts is true, and flag 80 is never written here.
     */
    private static void resetSave(boolean resetCounts) {
        clockOnes = 0;
        if (resetCounts) {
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
        checkCheat(-1);
        // Saves the current stage table into flags 56–79 and empties every pellet slot.
        for (int i = 0; i < 24; i++) {
            flags[56 + i] = stageTable[i];
        }
        for (int i = 0; i < 20; i++) {
            pellets[i] = 0;
        }
    }

    /** Resets the stat block of one slot (0, 1 or 2), or of all three when given -1. */
    private static void checkCheat(int which) {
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
        byte[] unused = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        GameCanvas.init();
        bufferSize = 8800 * 2;
        mapSide = new byte[bufferSize];
    }

    private static void initStorage() {
        labels[0] = new BitmapFont(0, 0, 0);
        labels[1] = new BitmapFont(0, 1, 0);
        // Sets the update period read by updateStats, the clock step and how long a code stays in
        // currentCode; flags is then passed whole to loadSave.
        nextState = 1000;
        timeStep = 1;
        scrollX = 3000;
        GameCanvas.loadSave(flags, flags.length);
    }

}
