/**
 * Screen entry set-up and per-frame screen update handling.
 */
public final class Game extends GameCanvas {

	/**
	 * Single creature shared by every screen. Screen 8's entry turns its AI on. Screen 32's entry
	 * clears its queue, turns the AI off and queues a scripted walk, and onUpdate waits on
	 * hero.isBusy() for that walk.
	 */
	public static Creature hero = new Creature();

	public static Creature partner = new Creature();

	public static int frameCount2;

	public static int hintTimer;

	public static int diffIndex;

	public static int mode2;

	public static int nextState;

	public static boolean fromTop;

	public static int codeCount;

	public static int fireDirY;

	public static int clockTens;

	public static int clockOnes;

	public static int cursorY;

	public static int changeTimer;

	public static int countMiddle;

	public static int accumulator;

	public static int walkCycle;

	public static int hilightTimer;

	public static int blinkTimer;

	public static int codeCounter;

	public static int scrollWait;

	public static int delayTicks;

	public static int entryCount;

	public static int comfort;

	public static int standTimer;

	public static int cameraX;

	public static int baseX;

	/**
	 * Set on screen 0 to canvasWidth, capped at 180; boardHeight is likewise playHeight capped at
	 * 180.
	 */
	public static int boardWidth;

	public static int boardHeight;

	/**
	 * Value of flags[4] last adopted by screen 38. Screens 37 and 38 compare it with flags[4] to
	 * decide whether sprites need laying out again, and screen 34 zeroes it after passing it to
	 * checkCheat.
	 */
	public static int bonus;

	/**
	 * Value of flags[3] last seen on entry to screen 8; a change since then triggers a reload
	 * using dirtyFlags.
	 */
	public static int coins;

	/**
	 * gameStrings index for the left command label. Every entry resets it to -1, which means keep
	 * the current labels. onUpdate relabels only when it is set and differs from hintC.
	 */
	public static int hintB;

	/**
	 * Last hintB applied to the labels. Screen 30 writes blank labels and zeroes it, so any later
	 * hintB other than 0 relabels again.
	 */
	public static int hintC;

	public static byte[] commonData;

	/**
	 * 81 entries (indices 0..80). Index 3 is compared with coins and index 4 with bonus to detect
	 * changes between screen visits.
	 */
	public static byte[] flags = new byte[80 + 1];

	/**
	 * onUpdate does no other work while any of the three pending masks is nonzero; it calls
	 * loadNextAsset once per frame instead.
	 */
	public static long pendingImages;

	public static long pendingData;

	public static long pendingPalette;

	/**
	 * When nonzero, masked copies are passed to updateLoadFlags on entry to screens 8, 32, 33, 34
	 * and 38; zero skips those calls, or on screen 32 falls back to a fixed mask.
	 */
	public static int dirtyFlags;

	public static int bonusPoints;

	/**
	 * 0 for plain screens. A nonzero value makes onEnter call applyScreenMode after the switch,
	 * unless keepHeldState is set.
	 */
	public static int screenMode;

	public static int flagCounter;

	public static int itemCount;

	public static int itemSlot;

	public static int itemCursor;

	public static int[] choiceScores = new int[3];

	public static long lastTick;

	/**
	 * Bit set chosen per screen in onEnter and tested bit by bit in onUpdate each frame: 0x8000
	 * runs handleMenuInput, 0x2000 runs updatePet, 0x80000 runs updateStats, 0x20000 runs
	 * updateFrame, 0x2000000 counts countI, and 0x40000 enables scrolling.
	 */
	public static long flagBits;

	public static int actionType;

	/**
	 * Set by screens 11 and 12. While it is set, applyScreenMode is skipped. Entering any other
	 * screen clears it during that same entry, also without calling applyScreenMode.
	 */
	public static boolean keepHeldState;

	/**
	 * Packs 4-bit fields that seed spareCounter on menu entry. Screen 4 reads bits 0-3, screens
	 * 5/27 bits 4-7, screen 7 bits 8-11, screen 6 bits 12-15, screen 15 bits 16-19 and screen 13
	 * bits 20-23. For example, 0x2310 gives screen 5 the value 1.
	 */
	public static int countA;

	/**
	 * Sound state requested by the current screen. It is 1 (with countC 5) on sounding menus and 0
	 * (with countC -1) elsewhere. onUpdate acts on it only when it differs from countE.
	 */
	public static int countB;

	public static int countC;

	public static int countD;

	/**
	 * Sound state last acted on. After handling a change, onUpdate copies countB here and countC
	 * into countF, so the sound block runs once per change.
	 */
	public static int countE;

	public static int countF;

	public static int countG;

	/**
	 * Screen that screens 37 and 39 return to. A value of 3 also changes how screens 37 and 38
	 * treat flags[4].
	 */
	public static int countH;

	/**
	 * Frame counter for screen 32. Entry resets it to 0, and it then rises by one per frame once
	 * bit 0x2000000 is set.
	 */
	public static int countI;

	/**
	 * Number of 10-pixel rows covering boardHeight, rounded up. A boardHeight of 175 gives 17,
	 * raised to 18 because 170 < 175.
	 */
	public static int countJ;

	public static int lineCount2;

	public static int baseFlags;

	public static int itemIndex;

	/**
	 * Runs its body only when super.onEnter returns false, and always returns true. Each case
	 * picks flagBits, the requested sound state, load flags and, on menu screens, an item list in
	 * keyHistory with its length in pendingScreenIndex.
	 */
	public final boolean onEnter() {

		/* - entry process - */
		if(!super.onEnter()) {

			hintB = -1;

			switch (screen) {
			case 0:
				initBuffers();
				initStorage();

				cameraX = 0;
				baseX = 0;
				boardWidth = Math.min(canvasWidth, 180);
				boardHeight = Math.min(playHeight, 180);
				countJ = boardHeight / 10;
				if (countJ * 10 < boardHeight) {
					countJ++;
				}

				lineCount2 = 1;

				// Tables and timers are built once here, before onUpdate's splash wait moves on to
				// screen 1.
				initDistanceTable();
				initStageTable();

				resetTimers();
				break;

			case 1:
				setLayoutRect(5, 90, 50, 0, 0);
				flagBits = 64L;
				actionType = 5;
				updateLoadFlags(5);
				hintB = 29;
				break;

			case 2:
				setLayoutRect(4, 80, 50, 50, 10);
				flagBits = 64L;
				actionType = 5;
				updateLoadFlags(0);
				updateLoadFlags(6185);
				startLevelSelect();
				break;

			case 3:
				flagBits = 64L;
				actionType = 8;
				countB = 1;
				countC = 5;
				countA = 0;
				updateLoadFlags(6185);
				startIntro();
				break;

			case 4: {
				screenMode = 0;
				flagBits = 3556831299L;
				countB = 1;
				countC = 5;
				itemIndex = -1;

				// Item ids go into keyHistory in display order, and n ends as the count (7 here).
				// Later menu cases follow the same pattern.
				int n = 0;
				keyHistory[n++] = 0;
				keyHistory[n++] = 1;
				keyHistory[n++] = 9;
				keyHistory[n++] = 13;
				keyHistory[n++] = 21;
				keyHistory[n++] = 22;
				keyHistory[n++] = 23;
				pendingScreenIndex = n;

				spareCounter = (countA >> 0) & 0x0f;
				updateLoadFlags(6185);
				setDialogState(17, 0);
				hintB = 27;
				break;
			}

			case 5:
			case 27: {
				screenMode = 0;
				flagBits = 1409396803L;

				// Screen 5 keeps sound on and adds bit 0x4000; screen 27 requests silence and adds
				// bits 0x18000c instead.
				if (screen == 5) {
					countB = 1;
					countC = 5;
					flagBits |= 0x4000L;
				} else {
					countB = 0;
					countC = -1;
					flagBits |= 0x18000cL;
				}

				itemIndex = 1;

				int n = 0;
				keyHistory[n++] = 2;
				keyHistory[n++] = 3;
				keyHistory[n++] = 5;
				// Id 99 is listed only when more than one language exists, so the menu has 5 or 4
				// entries.
				if (langCount > 1)
					keyHistory[n++] = 99;
				keyHistory[n++] = 8;
				pendingScreenIndex = n;

				spareCounter = (countA >> 4) & 0x0f;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				hintB = 27;
				break;
			}

			case 6:
				screenMode = 0;
				flagBits = 1409413187L;
				countB = 1;
				countC = 5;
				itemIndex = 9;

				keyHistory[0] = 10;
				keyHistory[1] = 11;
				keyHistory[2] = 12;
				keyHistory[3] = 8;
				pendingScreenIndex = 4;

				spareCounter = (countA >> 12) & 0x0f;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				hintB = 27;
				break;

			case 7: {
				screenMode = 0;
				flagBits = 1409413187L;
				countB = 1;
				countC = 5;
				itemIndex = 13;

				int n = 0;
				keyHistory[n++] = 14;
				keyHistory[n++] = 15;
				keyHistory[n++] = 16;
				keyHistory[n++] = 17;
				keyHistory[n++] = 18;
				keyHistory[n++] = 19;
				keyHistory[n++] = 20;
				keyHistory[n++] = 8;
				pendingScreenIndex = n;

				spareCounter = (countA >> 8) & 0x0f;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				hintB = 27;
				break;
			}

			case 8:
				screenMode = 0;
				flagBits = 64L;
				actionType |= 8;
				countB = 0;
				countC = -1;
				countA = 0;

				// Reloads with bits 0x1801 masked out only if flags[3] changed since coins was
				// recorded. coins is then refreshed so the next entry compares against the new
				// value.
				if (coins != flags[3] && dirtyFlags != 0) {
					updateLoadFlags(dirtyFlags & ~0x1801);
				}
				coins = flags[3];
				updateLoadFlags(6185);
				startIntro();
				hero.setAiEnabled(true);
				break;

			case 9:
				countA = 0;
				screenMode = 0;
				flagBits = 890779725L;
				countB = 0;
				countC = -1;
				updateLoadFlags(6185);
				hintB = 30;
				break;

			case 10:
				// Stops sound and resets progress before jumping to screen -9.
				requestStop();
				resetProgress();
				setScreen(-9);
				break;

			case 11:
				flagBits = 1073840195L;
				// screenMode still holds the previous screen's value, because this case does not
				// reset it. Arriving from screen 19 (mode 1), 17 or 18 (mode 2) or 16 (mode 3)
				// adds bit 0x1000.
				if (screenMode == 1 || screenMode == 2 || screenMode == 3) {
					flagBits |= 0x1000L;
				}
				countB = 0;
				countC = -1;
				keepHeldState = true;

				itemIndex = 30;
				keyHistory[0] = 33;
				keyHistory[1] = 0;
				pendingScreenIndex = 2;
				spareCounter = 0;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				hintB = 27;
				break;

			case 12:
				clearKeys();
				flagBits = 384L;
				actionType = 1;
				countB = 0;
				countC = -1;
				keepHeldState = true;
				// flagBits 384 is 0x180; onUpdate clears exactly these bits when screen 12 is
				// dismissed.
				setCommandLabels(gameStrings[33], " ");
				break;

			case 13:
				screenMode = 0;
				flagBits = 1410971727L;
				countB = 0;
				countC = -1;
				itemIndex = 24;

				keyHistory[0] = 35;
				keyHistory[1] = 45;
				keyHistory[2] = 36;
				keyHistory[3] = 34;
				keyHistory[4] = 8;
				pendingScreenIndex = 5;

				spareCounter = (countA >> 20) & 0x0f;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				hintB = 27;
				break;

			case 14:
				setLayoutRect(0, 28, 28, 152, 28);
				setLayoutRect(1, 40, 150, 90, 150);
				setLayoutRect(2, 140, 150, 0, 145);
				setLayoutRect(3, 47, 27, 132, 27);
				screenMode = 0;
				flagBits = 8943841359L;
				countB = 0;
				countC = -1;
				updateLoadFlags(6249);
				hintB = 8;
				break;

			case 15: {
				screenMode = 0;
				flagBits = 1410971727L;
				countB = 0;
				countC = -1;
				itemIndex = 30;

				int n = 0;
				keyHistory[n++] = 24;
				keyHistory[n++] = 25;
				keyHistory[n++] = 26;
				keyHistory[n++] = 47;
				keyHistory[n++] = 48;
				keyHistory[n++] = 1;
				keyHistory[n++] = 49;
				keyHistory[n++] = 8;
				pendingScreenIndex = n;

				spareCounter = (countA >> 16) & 0x0f;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				hintB = 27;
				break;
			}

			case 16:
				screenMode = 3;
				flagBits = 941243469L;
				countB = 0;
				countC = -1;
				updateLoadFlags(6313);
				hintB = 8;
				break;

			case 17:
				screenMode = 2;
				flagBits = 1410971727L;
				countB = 0;
				countC = -1;
				itemIndex = 46;

				keyHistory[0] = 50;
				keyHistory[1] = 51;
				keyHistory[2] = 52;
				keyHistory[3] = 8;
				pendingScreenIndex = 4;

				spareCounter = 0;
				updateLoadFlags(6313);
				setDialogState(1, 0);
				hintB = 27;
				break;

			case 18:
				screenMode = 2;
				flagBits = 874134605L;
				countB = 0;
				countC = -1;
				updateLoadFlags(6313);
				hintB = 8;
				break;

			case 19:
				screenMode = 1;
				flagBits = 673856589L;
				countB = 0;
				countC = -1;
				updateLoadFlags(6313);
				hintB = 8;
				break;

			case 20:
				screenMode = 0;
				flagBits = 34696966223L;
				countB = 0;
				countC = -1;
				updateLoadFlags(14377);
				setDialogState(256, 0);
				hintB = 8;
				break;

			case 21: {
				screenMode = 0;
				flagBits = 1410971727L;
				countB = 0;
				countC = -1;

				int n = 0;
				itemIndex = 25;
				keyHistory[n++] = 17;
				keyHistory[n++] = 18;
				keyHistory[n++] = 19;
				keyHistory[n++] = 8;
				pendingScreenIndex = n;

				spareCounter = 0;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				hintB = 27;
				break;
			}

			case 22:
				screenMode = 4;
				flagBits = 671231041L;
				countB = 0;
				countC = -1;
				updateLoadFlags(6569);
				hintB = 8;
				break;

			case 23:
				screenMode = 5;
				flagBits = 671231041L;
				countB = 0;
				countC = -1;
				updateLoadFlags(7337);
				hintB = 8;
				break;

			case 24:
				screenMode = 6;
				flagBits = 671231041L;
				countB = 0;
				countC = -1;
				updateLoadFlags(6825);
				hintB = 8;
				break;

			case 25: {
				screenMode = 0;
				flagBits = 1410969679L;
				countB = 0;
				countC = -1;
				itemIndex = 47;

				int n = 0;
				keyHistory[n++] = 39;
				keyHistory[n++] = 40;
				keyHistory[n++] = 8;
				pendingScreenIndex = n;

				spareCounter = flags[3];
				updateLoadFlags(6185);
				setDialogState(1, 0);
				hintB = 27;
				break;
			}

			case 26: {
				screenMode = 0;
				flagBits = 1410969679L;
				countB = 0;
				countC = -1;
				itemIndex = 44;

				int n = 0;
				keyHistory[n++] = 10;
				keyHistory[n++] = 11;
				keyHistory[n++] = 12;
				keyHistory[n++] = 8;
				pendingScreenIndex = n;

				spareCounter = flags[4];
				updateLoadFlags(6185);
				setDialogState(1, 0);
				hintB = 27;
				break;
			}

			case 28:
				screenMode = 0;
				flagBits = 17247285315L;
				countB = 0;
				countC = -1;
				updateLoadFlags(6201);
				setDialogState(128, 0);
				hintB = 28;
				break;

			case 30:
				setCommandLabels(" ", " ");
				hintC = 0;
				break;

			case 31:
				screenMode = 0;
				flagBits = 4295229506L;
				updateLoadFlags(0x1829 | baseFlags);
				hintB = 8;
				break;

			case 32:
				screenMode = 0;
				flagBits = 603988033L;
				countB = 0;
				countC = -1;

				// With no dirtyFlags a fixed mask is loaded; otherwise load flags are updated
				// twice, first with bits 0x802 cleared and then with them set.
				if (dirtyFlags == 0) {
					updateLoadFlags(6187);
				} else {
					updateLoadFlags(dirtyFlags & ~0x802);
					updateLoadFlags(dirtyFlags | 0x802);
				}

				// Scripted exit: move to the buffer centre at speed 10, then action 2 with a
				// second argument of 2 or 14 depending on fromTop, then move to the top edge (y 0)
				// or bottom edge (y bufferHeight) at hero.speed.
				hero.clearActions();
				hero.setAiEnabled(false);
				hero.queueAction(4, bufferWidth >> 1, bufferHeight >> 1, 10);
				hero.queueAction(2, fromTop ? 2 : 14, 1, 2);
				hero.queueAction(4, bufferWidth >> 1, fromTop ? 0 : bufferHeight, hero.speed);
				countI = 0;
				hintB = 28;
				break;

			case 33:
				screenMode = 0;
				flagBits = 612630608L;
				countB = 0;
				countC = -1;

				if (dirtyFlags != 0) {
					updateLoadFlags(dirtyFlags & ~1);
				}

				updateLoadFlags(16385);
				buildResultText();
				hintB = 28;
				break;

			case 34:
				flagBits = 64L;
				actionType = 5;
				countB = 0;
				countC = -1;

				// The hero is recentred and the camera reset before checkCheat reads bonus. bonus
				// is zeroed only afterwards, so checkCheat sees the value before the reset.
				hero.setPosition(bufferWidth >> 1, bufferHeight >> 1);

				resetCamera();

				checkCheat(bonus);

				resetTimers();

				resetProgress();

				bonus = 0;

				if (dirtyFlags != 0) {
					updateLoadFlags(dirtyFlags & ~0x21);
				}
				break;

			case 35:
			case 36:
				screenMode = 0;
				flagBits = 1409396803L;

				if (screen == 35) {
					countB = 1;
					countC = 5;
					flagBits |= 0x4000L;
				} else {
					countB = 0;
					countC = -1;
					flagBits |= 0x18000cL;
				}

				// The list starts at item 5 when bonusPoints is 0, otherwise at 23.
				itemIndex = bonusPoints == 0 ? 5 : 23;

				keyHistory[0] = 6;
				keyHistory[1] = 7;
				pendingScreenIndex = 2;

				spareCounter = 0;
				updateLoadFlags(6185);
				setDialogState(1, 0);
				hintB = 27;
				break;

			case 37:
				screenMode = 0;
				flagBits = 67121217L;
				countB = 0;
				countC = -1;

				// When returning to screen 3, sprites are laid out whenever flags[4] is nonzero;
				// otherwise they are laid out only if bonus differs from flags[4].
				if (countH == 3) {
					if (flags[4] != 0) {
						layoutSprites();
					}
				} else if (bonus != flags[4]) {
					layoutSprites();
				}
				updateLoadFlags(6185);
				break;

			case 38:
				flagBits = 64L;

				if (bonus != flags[4] && dirtyFlags != 0) {
					updateLoadFlags(dirtyFlags & ~0x20);
				}
				// With countH 3, bonus keeps its old value here.
				if (countH != 3) {
					bonus = flags[4];
				}
				updateLoadFlags(6185);
				break;

			case 39:
				flagBits = 67121217L;
				initSprites();
				updateLoadFlags(6185);
				break;

			case 50:
				screenMode = 0;
				flagBits = 1409396803L;
				itemIndex = 99;

				// Each language gets an id of -100 plus its index (-100, -99, …), and the cursor
				// starts at langIndex.
				for (int n = 0; n < langCount; n++) {
					keyHistory[n] = -100 + n;
				}
				pendingScreenIndex = langCount;
				spareCounter = langIndex;

				updateLoadFlags(6185);
				setDialogState(1, 0);
				hintB = 100;
				break;

			default:
				break;

			} /* switch(screen)*/

			if(keepHeldState) {
				if(screen!=11&&screen!=12) {
					keepHeldState=false;
				}
			} else if (screenMode != 0) {
				applyScreenMode();
			}
		}

		/* normal return */
		return true;
	}

	/**
	 * Runs its body only when super.onUpdate returns false, and always returns true. Asset loading
	 * preempts the frame; otherwise it updates labels, then the subsystems selected by flagBits,
	 * then scrolling and sound, and finally per-screen input and transitions.
	 */
	public final boolean onUpdate() {

		/* - entry process - */
		if(!super.onUpdate()) {

			/* load routine */
			if(pendingImages != 0L||pendingData != 0L||pendingPalette != 0L) {
				loadNextAsset();
				return true;
			}

			/* update command if needed */
			String cmdL=" ";
			// Right label becomes gameStrings[8] in prompt states; screen 9 overrides it with
			// gameStrings[hintB].
			if(isPromptState()) {
				cmdL=gameStrings[8];
			}

			if(screen==9) {
				cmdL=gameStrings[hintB];
			}

			// On screen 9 (hintB 30) this sets gameStrings[101] on the left and gameStrings[30] on
			// the right, then records 30 in hintC so the labels are not set again every frame.
			if(!((hintB!=-1)&&(hintC!=hintB))) {
				cmdL.length();
			} else {
				if(screen==9) {
					setCommandLabels(gameStrings[101], cmdL);
				} else {
					setCommandLabels(gameStrings[hintB], cmdL);
				}
				hintC=hintB;
			}

			if((flagBits&0x8000L)==32768L)
				 {
				handleMenuInput();
			}

			if((flagBits&0x2000L)==8192L)
				 {
				updatePet();
			}

			if((flagBits&0x80000L)==524288L)
			{
				updateStats();
			}

			if((flagBits&0x20000L)==131072L)
			 {
				updateFrame();
			}

			if((flagBits&0x2000000L)==33554432L) {
				countI++;
			}

			/* scroll */
			if((flagBits&0x40000L)==262144L){

				// Key masks 4100 and 33024 scroll up and down. A cleared canvas also forces a
				// redraw even without a key.
				if(isJustReleased(4100)) {
					scrollUp();
					needsDraw=true;
				} else if(isJustReleased(33024)) {
					scrollDown();
					needsDraw=true;
				}

				needsDraw=needsDraw||canvasCleared;
			}

			/* common sound procedure */
			if(countE!=countB
				) {
				// A zero in commonData[2] forces the request to 0, so sound stays off whatever the
				// screen asks for.
				if(commonData[2] == 0)
				{
					countB = 0;
				}
				// Off-to-on transition: stops any current sound, sets volume to 100, then requests
				// sound countC, passing true only for id 5.
				if(countE==0&&countB==1)
				{
					stopSound();
					setVolume(100);
					requestSound(countC, countC == 5);
				}
				if(countE==1&&countB==1&&(countF==countC||
					countG<=countD)) {
					stopSound();
					setVolume(100);
					requestSound(countC, countC == 5);
				}
				// On-to-off transition stops playback.
				if(countE==1&&countB==0)
				{
					requestStop();
				}

				countE=countB;
				countF=countC;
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
					// Leaves on key 65536 or once lastFrameTick exceeds lastTick by more than
					// 2010.
					if(isJustReleased(65536) ||
							(lastFrameTick-lastTick)>2010L) {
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
						runAction(4);
					}
					break;

				case 5:
				case 27:
					if(isJustReleased(65536)) {
						runAction(1);
					}
					break;

				case 6:
					if(isJustReleased(65536)) {
						runAction(12);
					}
					break;

				case 7:
					if(isJustReleased(65536)) {
						runAction(11);
					}
					break;

				case 8:
					setScreen(9);
					break;

				case 9:
					// Key 1024 goes to screen 30 when cheatActive, otherwise to 12; key 65536 goes
					// to 15, 4100 to 20, and 1 to 14.
					if (isJustReleased(1024)) {
						if (cheatActive) {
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
						runAction(2);
					}
					break;

				case 12:
					if (isJustReleased(1024) || isJustReleased(65536)) {
						flagBits &= ~0x180L;
						popScreen();
					}
					break;

				case 13:
					if (isJustReleased(65536)) {
						runAction(9);
					}
					break;

				case 14:
					if (isJustReleased(65537)) {
						closeLayout();
					}
					break;

				case 15:
					if (isJustReleased(65536)) {
						runAction(8);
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
						runAction(5);
					}
					break;

				case 20:
					if (isJustReleased(20548)) {
						// Keeps cursorY within 0..4.
						cursorY = Math.min(cursorY + 1, 4);
					}
					if (isJustReleased(41232)) {
						cursorY = Math.max(0, cursorY - 1);
					}
					if (isJustReleased(65536)) {
						selectCursorItem();
					}
					break;

				case 21:
					if (isJustReleased(65536)) {
						runAction(3);
					}
					break;

				case 25:
					if (isJustReleased(65536)) {
						runAction(7);
					}
					break;

				case 26:
					if (isJustReleased(65536)) {
						runAction(6);
					}
					break;

				case 28:
					if (isJustReleased(65536)) {
						runAction(10);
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
					// The first time the hero finishes its walk (countI 0), bits 0x2001 are
					// cleared and 0x2000020 set, so countI begins counting frames. When it reaches
					// countJ the screen moves to 33, and key 65536 skips there at once.
					if (!hero.isBusy()) {
						if (countI == 0) {
							flagBits &= ~0x2001L;
							flagBits |= 0x2000020L;
						} else if (countI == countJ) {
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
						runAction(13);
					}
					break;

				case 37:
					// While bonus differs from flags[4], the screen waits for allIdle before going
					// to 38; otherwise it returns straight to countH.
					if (bonus != flags[4]) {
						if (allIdle()) {
							setScreen(38);
						}
					} else {
						setScreen(countH);
					}
					break;

				case 38:
					setScreen(39);
					break;

				case 39:
					if (allIdle()) {
						setScreen(countH);
					}
					break;

				case 50:
					if(isJustReleased(65536)) {
						runAction(50);
					}
					break;

				default:
					break;

			} /* switch(screen)*/

		}
		/* normal return */
		return true;
	}
}
