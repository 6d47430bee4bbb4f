/*
 * Runs one frame of a mini-game round. updateFrame first reads cursor input for the current mode
 * (itemA). It then advances the packed slot entities through updateItems and walks bit flags in
 * itemC, itemB and itemD that form a state machine. itemD drives the round phases: an opening
 * curtain, play, and a closing curtain that scores the result. itemC gates which per-frame systems
 * run, and itemB carries one-shot requests that are consumed within the frame that reads them.
 * hero is steered only by queueing actions on it, and all state lives in static fields.
 */
import java.util.Random;

public final class Game extends GameCanvas {
	public static Creature hero = new Creature();
	public static Creature buttonBar = new Creature();
	public static Creature auxState = new Creature();
	public static Random random = new Random();
	/**
	 * Each nonzero entry packs hit points in bits 0-3, x in bits 4-13 and y in bits 14-23; an
	 * entry with zero hit points and zero position packs to 0, which marks it free.
	 */
	public static int[] pellets = new int[20];
	public static int pendingCount;
	public static int gridMinX;
	public static int fireDirY;
	public static int blinkTimer;
	public static int dayCount;
	public static int lowComfortCount;
	public static int bonusCount;
	public static int comboA;
	public static int comboB;
	public static int comboC;
	public static int baseX;
	public static int boardWidth;
	public static int boardHeight;
	public static byte[] flags = new byte[81];
	public static int itemA;
	/**
	 * History of up to seven 9-bit cell masks for mode 3, newest in the low nine bits; each shot
	 * shifts older entries up by nine and the oldest drops off the top.
	 */
	public static long cellMask;
	public static int itemB;
	public static int itemC;
	public static int itemD;
	public static int cursorX;
	public static int bonusPoints;
	public static int dragY;
	public static int animProgress;
	/**
	 * Bit layout read by updateItems: type 0-3 (0 is empty), x 4-13, y 14-23, dir 24-25, maxTicks
	 * 26-29, state 30-33, counter 34-37, toggle 38-39, wait 40-45.
	 */
	public static long[] bitsA = new long[20];
	/**
	 * Decremented when a type 1, type 2 or type 3 slot expires, in that index order.
	 */
	public static int[] choiceScores = new int[3];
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
	public static int flagN;
	public static int flagO;
	public static int flagP;
	public static int flagQ;
	public static int flagR;
	public static int flagS;
	public static int flagV;
	public static int energy;
	public static int flagX;
	public static boolean blinkOn;
	public static int sequenceIndex;
	public static int sequenceLength;
	public static int rangeX;
	public static int rangeY;
	public static int hitCount;
	public static int maxHits;
	public static long lastFireTime;
	public static int selectedIndex;
	/**
	 * Read two bits per step as a slot number 0-3: step n uses bits 2n and 2n+1, so low bits
	 * 0b1001 give slot 1 and then slot 2.
	 */
	public static long randomBits;
	public static int sequencePos;
	public static int pendingEffect;
	/**
	 * Each entry holds twelve 2-bit steps, the first in the top pair.
	 */
	public static int[] patterns = new int[4];
	public static long phaseStartTime;
	public static long lastMoveTime;
	public static long lastFlashTime;
	private static boolean boolB;

	// Each slot packs type, position, direction, timing, state, counter, toggle and wait into one long.
	private void updateItems() {
		boolean stepped, dead;
		int dir, x, y, state, counter, maxTicks, toggle, type, wait, packed, k, step;
		// updateFrame calls this every frame, but slots only advance while itemC bit 2 is set.
		if ((itemC & 2) != 2) return;
		for (int slot = 0; slot < 20; slot++) {
			// Type 0 marks an empty slot, so a slot written as 0 is skipped from then on.
			if ((type = (int) (bitsA[slot] & 15)) == 0) continue;
			x = (int) ((bitsA[slot] >> 4) & 1023);
			y = (int) ((bitsA[slot] >> 14) & 1023);
			dir = (int) ((bitsA[slot] >> 24) & 3);
			maxTicks = (int) ((bitsA[slot] >> 26) & 15);
			state = (int) ((bitsA[slot] >> 30) & 15);
			counter = (int) ((bitsA[slot] >> 34) & 15);
			toggle = (int) ((bitsA[slot] >> 38) & 3);
			wait = (int) ((bitsA[slot] >> 40) & 63);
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
						addShot(x, y, 0);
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
					if (type == 1) choiceScores[0]--;
					else choiceScores[1]--;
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
					choiceScores[2]--;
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
				// Playback in updateFrame moves slots into states 5 and 7; this method carries
				// them on to 6 and 8.
				case 5:
					// On the first frame of state 5 it records the fire time, starts a timer
					// chosen by dir and puts the cursor on the slot.
					if (wait == 0) {
						lastFireTime = lastFrameTick;
						setTimer(6 + dir, 0);
						cursorX2 = x;
						cursorY2 = y;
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
						cursorX2 = 90;
						cursorY2 = 90 + hero.height;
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
					step = (patterns[slot] >> 2 * (11 - k)) & 3;
					packed = packed << 2 | ((step + 1) % 4);
				}
				patterns[slot] = packed;
				break;
			}
			// When y lands on a multiple of 10, x shifts by -1 or +1, since a random low bit b
			// gives 2*b-1.
			if (stepped) x += (2) * (((random.nextInt()) & 255) % 2) - 1;
			// Fields are repacked without masking, so each must stay inside its bit width or it
			// spills into the next field.
			bitsA[slot] = dead ? 0 :
				type | ((long) x << 4) | ((long) y) << 14 | ((long) dir << 24) | ((long) maxTicks << 26) | ((long) state << 30) | ((long) counter << 34) | ((long) toggle << 38) | ((long) wait << 40);
		}
	}

	private void updateFrame() {
		// Input is read only while itemC bit 1 is set.
		if ((itemC & 1) == 1) {
			switch (itemA) {
			case 1:
			case 3:
			case 4:
				// Several held masks add their moves before the clamps, so a diagonal plus a
				// straight key moves further that frame.
				if (isDown(8208)) cursorX2 -= flagP;
				if (isDown(16448)) cursorX2 += flagP;
				if (isDown(4100)) cursorY2 -= flagQ;
				if (isDown(33024)) cursorY2 += flagQ;
				if (isDown(2)) {
					cursorX2 -= flagP;
					cursorY2 -= flagQ;
				}
				if (isDown(8)) {
					cursorX2 += flagP;
					cursorY2 -= flagQ;
				}
				if (isDown(128)) {
					cursorX2 -= flagP;
					cursorY2 += flagQ;
				}
				if (isDown(512)) {
					cursorX2 += flagP;
					cursorY2 += flagQ;
				}
				// Keeps the cursor at least flagN and flagO pixels inside the board edges.
				if (cursorX2 < flagN) cursorX2 = flagN;
				else if (cursorX2 > boardWidth - flagN) cursorX2 = boardWidth - flagN;
				if (cursorY2 < flagO) cursorY2 = flagO;
				else if (cursorY2 > boardHeight - flagO) cursorY2 = boardHeight - flagO;
				// Fire stores the target in flagD and flagE and starts the action timer (itemB bit
				// 1); the result is applied when that timer ends.
				if (isJustPressed(65568)) {
					flagD = cursorX2;
					flagE = cursorY2;
					itemB |= 1;
					if ((bonusPoints & 1) == 1) setTimer(3, 0);
					else if ((bonusPoints & 32) == 32) setTimer(1, 0);
					if (itemA == 3 && flags[1] == 1) {
					}
				}
				break;
			case 5:
				int pick = -1;
				if (isDown(2)) pick = 0;
				if (isDown(8)) pick = 1;
				if (isDown(128)) pick = 2;
				if (isDown(512)) pick = 3;
				// Later masks win within one frame; picks are ignored once the current pick has
				// resolved (itemB bit 4).
				if (pick != -1 && (itemB & 4) != 4) {
					cursorX2 = (int) ((bitsA[pick] >> 4) & 1023);
					cursorY2 = (int) ((bitsA[pick] >> 14) & 1023);
					selectedIndex = pick;
					itemB |= 1;
				}
				break;
			case 6:
				// Moves in whole cells; with rangeX 0 the x clamp allows 16 to 112, so the columns
				// sit at 16, 48, 80 and 112.
				if (isJustPressed(4100)) cursorY2 -= rangeY + 32;
				if (isJustPressed(33024)) cursorY2 += rangeY + 32;
				if (isJustPressed(8208)) cursorX2 -= rangeX + 32;
				if (isJustPressed(16448)) cursorX2 += rangeX + 32;
				if (cursorX2 < rangeX + 16) cursorX2 = rangeX + 16;
				else if (cursorX2 > (16 + 4 * rangeX + 96)) cursorX2 = 16 + 4 * rangeX + 96;
				if (cursorY2 < rangeY + 16) cursorY2 = rangeY + 16;
				else if (cursorY2 > (16 + 4 * rangeY + 96)) cursorY2 = 16 + 4 * rangeY + 96;
				if (isJustPressed(65568)) {
					flagD = cursorX2;
					flagE = cursorY2;
					itemB |= 1;
					setTimer(3, 0);
				}
				break;
			}
		}
		updateItems();
		if ((itemC & 4) == 4) {
			// blinkOn flips every 500 ms, and each flip to true spends one energy. With energy
			// already 0 the drain stops and itemD becomes 68, setting bits 4 and 64, which starts
			// the closing phase below.
			if (Math.abs(lastFrameTick - lastFlashTime) > 500) {
				lastFlashTime = lastFrameTick;
				blinkOn = !blinkOn;
				if (blinkOn) {
					if (energy > 0) energy--;
					else {
						itemD = 68;
						itemC &= ~4;
					}
				}
			}
		}
		if ((itemC & 8) == 8) {
			// While the last move is under 1000 ms old, flagA cycles 0, 1, 2, advancing every
			// sixth frame.
			if (Math.abs(lastFrameTick - lastMoveTime) < 1000) {
				++flagB;
				if (flagB % 6 == 0) flagA = (flagA + 1) % 3;
			} else {
				cursorX &= ~16;
				itemC &= ~8;
			}
		}
		if ((itemC & 16) == 16) {
			if (sequencePos < sequenceLength) {
				itemC |= 32;
				// Each frame nudges the current slot's state (0 to 5, 6 to 7, 8 to 0); updateItems
				// supplies 5 to 6 and 7 to 8, and reaching state 8 moves playback to the next
				// step.
				int slot = (int) ((randomBits >> 2 * sequencePos) & 3);
				int state = (int) ((bitsA[slot] >> 30) & 15);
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
				bitsA[slot] &= ~0x3C0000000L;
				bitsA[slot] |= ((long) state << 30);
			} else {
				itemC &= ~32;
				itemC &= ~16;
				// Playback is done, so input and energy drain start.
				bonusPoints |= 1;
				itemC |= 1 | 4;
				sequencePos = 0;
			}
		}
		if ((itemB & 1) == 1) {
			// flagI counts frames up to flagJ and flagH counts those rounds up to flagK; with both
			// at 3 the action resolves on the ninth frame.
			++flagI;
			if (flagI >= flagJ) {
				flagI = 0;
				++flagH;
			}
			if (flagH >= flagK) {
				flagH = 0;
				flagI = 0;
				itemB &= ~1;
				// Resolves once per pick and only in the play phase (itemD bit 2); itemB bit 4
				// then blocks repeats.
				if ((itemB & 4) != 4) {
					if ((itemD & 2) == 2) {
						int mask, found;
						switch (itemA) {
						case 1:
							int hit = 0;
							for (int attempt = 0; attempt < 20; ++attempt) {
								if (pellets[attempt] != 0) {
									int hp = pellets[attempt] & 15;
									int x = (pellets[attempt] >> 4) & 1023;
									int y = (pellets[attempt] >> 14) & 1023;
									if (flagD >= x - 10 && cursorX2 < x + 10 && flagE >= y - 11 && cursorY2 < y + 11) {
										if (hp > 0) {
											--hp;
											adjustStat(8, 1);
										}
										// With hp 0 the entry packs to 0 and its pellet slot
										// becomes free.
										if (hp == 0) {
											x = 0;
											y = 0;
										}
										pellets[attempt] = x << 4 | y << 14 | hp;
									}
								}
							}
							// Bit 8 spawns the shot pair below and also clears bit 4, so mode 1
							// can fire again.
							itemB |= 8;
							if (pendingCount == 0) restartLevel();
							break;
						case 3:
							// Maps the target to one bit of a 3x3 grid of 60-pixel cells: (130,
							// 70) gives column 2, row 1, bit 5, mask 32.
							mask = 1 << (flagD / 60 % 3 + 3 * (flagE / 60 % 3));
							found = -1;
							// found keeps the highest matching index, the oldest remembered shot
							// at that cell, and is computed before the new mask is pushed.
							for (int k = 0; k < 7; ++k) {
								if (mask == (int) ((cellMask >> k * 9) & 511)) found = k;
							}
							cellMask <<= 9;
							cellMask &= ~511;
							cellMask |= mask;
							if (found == -1) {
								adjustStat(5, 25);
								adjustStat(1, 60);
							} else if (found >= 0 && found <= 3) {
								adjustStat(1, 50);
							} else adjustStat(1, 60);
							refreshSlots();
							itemB |= 2;
							for (int k = 0; k < 2; ++k) {
								// Random x values fall in 0 to 179.
								addShot((random.nextInt() & 255) % 180, 170, 1);
								addShot(((random.nextInt() & 255)) % 180, 173, 0);
							}
							boolB = true;
							break;
						case 4:
							itemB |= 16;
							break;
						case 5:
							itemB |= 1024;
							break;
						case 6:
							itemB |= 512;
							int target = -1;
							// Checks slots 0-15 for toggle 1 within 16 pixels of the target; the
							// last match wins.
							for (int n = 0; n < 16; ++n) {
								int x = (int) ((bitsA[n] >> 4) & 1023);
								int y = (int) ((bitsA[n] >> 14) & 1023);
								int flag = (int) ((bitsA[n] >> 38) & 3);
								if (flag == 1 && Math.abs(flagD - x) < 16 && Math.abs(flagE - y) < 16) target = n;
							}
							if (target != -1) {
								if (hitCount < maxHits) ++hitCount;
								// Turns toggle from 1 to 2 by clearing bit 38 and setting bit 39.
								bitsA[target] &= ~0x4000000000L;
								bitsA[target] |= 0x8000000000L;
							}
							hero.enqueue(3, 6, 0, 0);
							hero.enqueue(1, hitCount < maxHits ? 100 : 500, 0, 1);
							break;
						}
						itemB |= 4;
					}
				}
			}
		}
		// When one type-1 choice is left and slot 0's y exceeds baseX by more than half of
		// hero.minY, hero goes to 90,90 (bit 64), then flees from slot 0 whenever idle (bit 128).
		if ((itemB & 256) == 256 && choiceScores[0] == 1) if ((int) ((bitsA[0] >> 14) & 1023) - (baseX) > (hero.minY >> 1)) {
			itemB &= ~256;
			itemB |= 64;
		}
		if ((itemB & 64) == 64) {
			hero.clearQueue();
			hero.enqueue(4, 90, 90, flagC);
			hero.enqueue(2, 2, 2, 2);
			itemB &= ~64;
			itemB |= 128;
		}
		if ((itemB & 128) == 128 && !hero.isBusy()) {
			hero.queueFlee((int) ((bitsA[0] >> 4) & 1023), (int) ((bitsA[0] >> 14) & 1023), false, false);
		}
		if ((itemB & 2) == 2) {
			// The target counts as near when it is within 25 pixels of (110, 153) on both axes.
			boolean near = Math.abs(flagD - 110) < 25 && Math.abs(flagE - 153) < 25;
			hero.clearQueue();
			if (!near && !hero.active && fireDirY == 1) {
				hero.enqueue(2, 1, 200, 1);
				hero.enqueue(3, 4, 0, 0);
				hero.enqueue(3, 1, 0, 0);
			} else {
				hero.enqueue(2, 3, 2, 2);
				if (hero.kind == 2) hero.enqueue(2, 3, 0, 2);
			}
			hero.enqueue(4, flagD, flagE, flagC);
			if (!near || !hero.active || fireDirY != 2) hero.enqueue(1, 1, 2, 0);
			else {
				hero.enqueue(2, 0, 0, 1);
				hero.enqueue(3, 5, 0, 0);
				hero.enqueue(3, 0, 0, 0);
			}
			hero.enqueue(3, 6, 0, 0);
			itemB &= ~2;
		}
		if ((itemB & 8) == 8) {
			addShot(flagD, flagE, 1);
			addShot(flagD, flagE - 2, 0);
			itemB &= ~(8 | 4);
		}
		if ((itemB & 16) == 16) {
			hero.queueFlee(flagD, flagE, itemA == 3, true);
			hero.enqueue(3, 6, 0, 0);
			itemB &= ~16;
		}
		if ((itemB & 1024) == 1024) {
			int picked;
			// A correct pick advances sequenceIndex and a wrong one costs 5 energy; either way
			// hero plays the carry-and-return queue, with the reaction chosen by the outcome.
			if ((picked = (int) ((randomBits >> 2 * sequenceIndex) & 3)) == selectedIndex) {
				pendingEffect = 12;
				++sequenceIndex;
			} else {
				pendingEffect = 13;
				energy -= 5;
			}
			hero.enqueue(3, 8, selectedIndex, 0);
			hero.enqueue(4, cursorX2, cursorY2, 5);
			hero.enqueue(3, 9, selectedIndex, 0);
			hero.enqueue(4, 90, 90, 5);
			hero.enqueue(2, picked == selectedIndex ? 2 : 14, 500, 1);
			hero.enqueue(2, 1, 0, 1);
			hero.enqueue(3, 6, 0, 0);
			itemB &= ~1024;
		}
		if ((itemD & 1) == 1) {
			// itemD bit 64 marks a phase's first frame, which sets up once and then clears the bit
			// so the curtain steps run.
			if ((itemD & 64) == 64) {
				hero.setAiEnabled(false);
				hero.clearQueue();
				if (flagR == flagS) hero.enqueue(4, 90, 90, flagC);
				hero.enqueue(2, 1, 1, 2);
				sequenceIndex = 0;
				sequenceLength = 0;
				dragY = 1;
				animProgress = 0;
				bonusPoints |= 4;
				itemD &= ~64;
				itemD |= 8;
				itemB = 0;
				// Resets flagH and flagI to 0 and sets blinkOn true, since 0 == 0.
				blinkOn = (flagH = 0) == (flagI = 0);
				flagJ = flagK = 3;
				initLevel();
				if (itemA == 6) {
					cursorX2 = 16 + 3 * rangeX + 64;
					cursorY2 = 16 + 3 * rangeY + 64;
				} else {
					cursorX2 = 90;
					cursorY2 = flagV;
				}
			}
			if ((itemD & 8) == 8) {
				// Grows 7 pixels a frame: with boardWidth 176 it climbs 0, 7, ..., 91 over 13
				// frames, is pinned to 88, holds 1000 ms, then grows to full width.
				if (animProgress < boardWidth >> 1) animProgress += 7;
				else {
					animProgress = boardWidth >> 1;
					phaseStartTime = lastFrameTick;
					itemD &= ~8;
					itemD |= 16;
				}
			}
			if ((itemD & 16) == 16 && Math.abs(lastFrameTick - phaseStartTime) > 1000) {
				itemD &= ~16;
				itemD |= 32;
			}
			if ((itemD & 32) == 32) {
				if (animProgress < boardWidth) animProgress += 7;
				else {
					bonusPoints &= ~4;
					// Play waits for hero's queue to drain; mode 5 starts with sequence playback,
					// and other modes get input and energy drain at once.
					if (!hero.isBusy()) {
						itemD &= ~(32 | 1);
						itemD |= 2;
						switch (itemA) {
						case 5:
							bonusPoints &= ~1;
							itemC &= ~(1 | 4);
							itemC |= 16;
							break;
						default:
							bonusPoints |= 1;
							itemC |= 1 | 4;
							break;
						}
					}
				}
			}
		}
		if ((itemD & 2) == 2) switch (itemA) {
		case 2:
		case 4:
			updateItems2();
			break;
		case 5:
			resetState2();
			break;
		case 6:
			checkCompletion();
			break;
		}
		if ((itemD & 4) == 4) {
			if ((itemD & 64) == 64) {
				// Only modes 4, 5 and 6 can succeed, by matching the whole sequence; other modes
				// always take the failure path (dragY 3).
				boolean ready = false;
				switch (itemA) {
				case 4:
				case 6:
					ready = sequenceIndex == sequenceLength;
					break;
				case 5:
					ready = sequenceIndex == sequenceLength;
					if (sequenceIndex == sequenceLength) {
						// A win in mode 5 refills energy by twice flagR, capped at flagX.
						energy = Math.min(energy + 2 * flagR, flagX);
					}
					break;
				}
				dragY = ready ? 2 : 3;
				setTimer(dragY == 2 ? 4 : 10, 0);
				hero.setAiEnabled(false);
				hero.clearQueue();
				if (itemA == 4) hero.enqueue(4, 90, 90, flagC);
				hero.enqueue(2, dragY == 2 ? 2 : 14, 1, 2);
				animProgress = 0;
				bonusPoints &= ~1;
				bonusPoints |= 4;
				itemD &= ~64;
				itemD |= 8;
				itemC &= ~1;
			}
			if ((itemD & 8) == 8) {
				if (animProgress < boardWidth >> 1) animProgress += 7;
				else {
					animProgress = boardWidth >> 1;
					phaseStartTime = lastFrameTick;
					itemD &= ~8;
					itemD |= 16;
				}
			}
			if ((itemD & 16) == 16 && Math.abs(lastFrameTick - phaseStartTime) > 1000) {
				itemD &= ~16;
				itemD |= 32;
			}
			if ((itemD & 32) == 32) {
				if (animProgress < boardWidth) animProgress += 7;
				else {
					bonusPoints &= ~4;
					if (!hero.isBusy()) {
						// Success sets itemD to 65 (bits 1 and 64), so the next frame reopens the
						// round with flagR one higher; failure calls restartLevel.
						if (dragY == 2) {
							itemC = 2;
							if (itemA == 4) itemC |= 64;
							itemD = 65;
							++flagR;
							adjustStat(1, 60);
							adjustStat(5, 50);
						} else {
							restartLevel();
						}
						adjustStat(1, 60);
						refreshSlots();
					}
				}
			}
		}
	}

}
