/*
 * Supplies the concrete screens of a menu-driven game on top of GameCanvas, all through static
 * state shared with the base class. onDraw paints the letterbox border, then layers the game,
 * title, overlay and fixed screens chosen by the nState and nLock bit flags. It flushes the buffer
 * only when a layer asks for it. hasNoActiveCommand turns a soft-key label on the current screen
 * into a run code, and run sends that code to a doXxx handler. The handlers read nSel, set shared
 * fields such as nInfoText or iPushType, and move on with setDialogState. Helpers scale layout
 * rectangles, pick icon frames and work out arc points.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas
{
	public static GameObject firstObject = new GameObject();
	public static GameObject secondObject = new GameObject();
	public static GameObject thirdObject = new GameObject();
	public static Random random = new Random();
	public static int nStep;
	public static int nPhase;
	public static int nMode;
	public static long iLastTime;
	public static int nCount;
	public static long iLastTime2;
	public static int nTimer;
	public static int nDelay;
	public static int iBreed;
	public static int nMeterValue;
	public static int nMeterTarget;
	public static int iFeed;
	public static int iRetryWeen;
	public static int nIndex;
	public static int nPage;
	public static int nRow;
	public static int nTileHeight;
	public static int nLoadItem;
	public static int iLoadNum;
	public static int nColumn;
	public static int nSpan;
	public static int iMaxTimeLeft;
	public static int nOffset;
	public static int nLabelIndex;
	public static int nLevel;
	/**
	 * Image slots read by index: 0 to 2 for the screen 1 sequence, 9 for iconFrameData sprites, 14
	 * for frameData sprites.
	 */
	public static Image[] images = new Image[ 22 ];
	public static BitmapFont[] fonts = new BitmapFont[ 2 ];
	/**
	 * Six rectangles of four ints each, filled by setScreenRect. onDraw also reads single slots,
	 * for example 20 and 21 as the anchor for bottom-centred text.
	 */
	public static int[] anScreenRect = new int[ 24 ];
	public static byte[] iconFrameData;
	public static byte[] levelData;
	public static byte[] mapData;
	public static byte[] frameData;
	/**
	 * Reset at the start of each onDraw and set by any branch that needs flushBuffer at the end of
	 * the frame.
	 */
	public static boolean isFirst;
	/**
	 * Option bytes; this class reads and writes slots 0, 2, 3 and 4.
	 */
	public static byte[] nOption = new byte[ 81 ];
	public static int nNeedMark;
	/**
	 * 0 when the confirm screen is reached from the options menu, 1 when it is reached from the
	 * mode menu; doProcAllow branches on it.
	 */
	public static int iGoBackType;
	public static int nStage;
	// Each entry packs an x percentage in the high and a y percentage in the low 16 bits.
	private static final int[] arcTable = { 6553650, 6488122, 6291523, 6094923, 5767250, 5374040, 4915293, 4391008, 3801187,
			3276900 };
	public static int nRound;
	public static int nTurn;
	public static int nBonus;
	public static int nChoice;
	public static long nEffectTick;
	/**
	 * Bit flags read by onDraw to pick layers and the loading and message branches. Command
	 * handling and doProcAllow clear some of them.
	 */
	public static long nLock;
	/**
	 * Bit 0x01 asks onDraw to clear the frame first, and bit 0x04 asks it to draw the bottom
	 * label.
	 */
	public static int nState;
	public static int nPlay;
	public static int iAudioRate;
	public static int iPushType;
	public static int nLine;
	public static int nTileGrowRate;
	/**
	 * Outputs of addLine, which callers read after each call.
	 */
	public static int arcX;
	public static int arcY;
	/**
	 * While false, run ignores every command code.
	 */
	public static boolean m_isActive;
	public static int nFaceNumOfGame;
	public static int nSelected;
	public static int nInfoText;
	public static int nNumOfSception;

	public final boolean onDraw( Graphics oGraphics1, Graphics oGraphics2 )
	{
		isFirst = false;
		
		// Color fills the four bands between the buffer and the display edges. The negative
		// coordinates reach outside the buffer origin, above and to the left of it.
		if ( isFullRepaint )
		{
			oGraphics1.setColor( 0x191E23 );
			oGraphics1.fillRect( -offsetX, -offsetY, getWidth(), offsetY );
			oGraphics1.fillRect( -offsetX, bufferHeight, getWidth(), playHeight - ( offsetY + bufferHeight ) );
			oGraphics1.fillRect( -offsetX, 0, offsetX, bufferHeight );
			oGraphics1.fillRect( bufferWidth, 0, offsetX, bufferHeight );
		}
		// The subclass draws only when the base class has not handled the frame itself.
		if ( false == super.onDraw( oGraphics1, oGraphics2 ) )
		{
			if ( ( nState & 0x01 ) == 0x01 )
			{
				if ( GameCanvas.screen == 12 )
				{
					// On screen 12 only the strip holding the bottom text line is cleared, sized
					// from the font height plus a small margin, so the rest of the frame stays.
					int i = fonts[ 0 ].getHeight();
					oGraphics2.setColor( 0x000000 );
					oGraphics2.fillRect( 0, anScreenRect[ 21 ] - i - 2, bufferWidth, i + 5 );
				}
				else
				{
					oGraphics2.setColor( 0x000000 );
					oGraphics2.fillRect( 0, 0, bufferWidth, bufferHeight );
				}
			}
			if ( ( nState & 0x04 ) == 0x04 )
			{
				strBuffer.setLength( 0 );
				strBuffer.append( strSoft[ 87 ] );
				
				fonts[ 0 ].color = -1;
				fonts[ 0 ].drawString( oGraphics2, strBuffer.toString(), anScreenRect[ 20 ], anScreenRect[ 21 ], Graphics.HCENTER | Graphics.BOTTOM );
			}
			// A message frame draws only strSoft[31] and returns at once, skipping every later
			// layer. The screen 12 command strSoft[33] clears this bit.
			if ( ( nLock & 0x0080L ) == 0x0080L )
			{
				strBuffer.setLength( 0 );
				strBuffer.append( strSoft[ 31 ] );
				fonts[ 0 ].color = -1;
				fonts[ 0 ].drawString( oGraphics2, strBuffer.toString(), anScreenRect[ 20 ], anScreenRect[ 21 ], Graphics.HCENTER | Graphics.BOTTOM );
				
				flushBuffer();
				return true;
			}
			
			if ( ( ( nLock & 0x0040L ) == 0x0040L ) && ( ( nLock & 0x0100L ) == 0x0100L ) )
			{
				// Loading progress bar.
				if ( nLoadItem > 1 )
				{
					// Bar thickness scales with height but is capped at 4. For a buffer height of
					// 181 the thickness is 10*180/180 = 10, capped to 4; for a height of 60 it is
					// 590/180 = 3.
					int j = Math.min( 4, 10 * ( bufferHeight - 1 ) / 180 );
					oGraphics2.setColor( 0x263D4B );
					oGraphics2.fillRect( 0, bufferHeight - j - 1, bufferWidth - 1, j );
					oGraphics2.setColor( 0xBDDFF7 );
					// Filled width is iLoadNum/nLoadItem of the bar; for example 3 of 6 items on a
					// 121-wide buffer gives 3*120/6 = 60. The nLoadItem > 1 test keeps the divisor
					// nonzero.
					oGraphics2.fillRect( 0, bufferHeight - j - 1, iLoadNum * ( bufferWidth - 1 ) / nLoadItem, j );
					oGraphics2.setColor( 0x000000 );
					oGraphics2.drawRect( 0, bufferHeight - j - 1, bufferWidth - 1, j );
				}
				// Loading ends when there is nothing to load or bit 0x0200 is set. Clearing 0x0100
				// and 0x0200 and zeroing nState stops this branch on the next frame.
				if ( ( nLoadItem == 0 ) || ( ( nLock & 0x0200L ) == 0x0200L ) )
				{
					nLock &= ~0x0300L;
					nState = 0;
				}
				
				flushBuffer();
				return true;
			}
			// These layers are not exclusive: game, title, overlay and stripe lines can all be
			// drawn in one frame, in this order.
			if ( ( nLock & 0x0001L ) == 0x0001L )
			{
				paintGame( oGraphics2 );
			}
			if ( ( nLock & 0x0010L ) == 0x0010L )
			{
				paintTitle( oGraphics2 );
			}
			if ( ( nLock & 0x0002L ) == 0x0002L )
			{
				drawOverlay( oGraphics2 );
			}
			if ( ( nLock & 0x0020L ) == 0x0020L )
			{
				oGraphics2.setColor( 0x000000 );
				// Draws black lines every nTileGrowRate pixels below nLine down to nTileHeight.
				// nTileGrowRate must be positive for the loop to end.
				for ( int i = 0; i < nTileHeight; i += nTileGrowRate ) oGraphics2.drawLine( 0, nLine + i, bufferWidth, nLine + i );
				
				isFirst = true;
			}
			switch ( GameCanvas.screen )
			{
				case 1:
					if ( getHeight() < 180 ) isSmallScreen = true;
					// Shows a three-step sequence timed from nEffectTick: under 10 ticks black
					// with images[0], then white with images[1] until 1010 ticks, then black with
					// images[2] from then on.
					if ( lastFrameTick - nEffectTick < 10 )
					{
						oGraphics2.setColor( 0x000000 );
						oGraphics2.fillRect( 0, 0, bufferWidth, bufferHeight );
						drawImage( oGraphics2, images[ 0 ], bufferWidth >> 1, bufferHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
					}
					else if ( ( lastFrameTick - nEffectTick >= 10 ) && ( lastFrameTick - nEffectTick < 1010 ) )
					{
						oGraphics2.setColor( 0xffffff );
						oGraphics2.fillRect( 0, 0, bufferWidth, bufferHeight );
						drawImage( oGraphics2, images[ 1 ], bufferWidth >> 1, bufferHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
					}
					else if ( lastFrameTick - nEffectTick >= 1010 )
					{
						oGraphics2.setColor( 0x000000 );
						oGraphics2.fillRect( 0, 0, bufferWidth, bufferHeight );
						drawImage( oGraphics2, images[ 2 ], bufferWidth >> 1, bufferHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
					}
					
					isFirst = true;
				break;
				
				case 14:
					drawSprite( oGraphics2, images[ 14 ], frameData, 0, anScreenRect[ 0 ], anScreenRect[ 1 ], Graphics.HCENTER | Graphics.VCENTER );
					drawSprite( oGraphics2, images[ 14 ], frameData, 1, anScreenRect[ 2 ], anScreenRect[ 3 ], Graphics.HCENTER | Graphics.VCENTER );
					drawSprite( oGraphics2, images[ 14 ], frameData, 2, anScreenRect[ 4 ], anScreenRect[ 5 ], Graphics.HCENTER | Graphics.TOP );
					drawSprite( oGraphics2, images[ 14 ], frameData, 3, anScreenRect[ 6 ], anScreenRect[ 7 ], Graphics.HCENTER | Graphics.TOP );
					drawSprite( oGraphics2, images[ 14 ], frameData, 4, anScreenRect[ 8 ], anScreenRect[ 9 ], Graphics.HCENTER | Graphics.TOP );
					// Draws three columns of ten segments, each 9 pixels above the last. Segment l
					// is lit while its value exceeds l*10, so a value of 35 lights segments 0 to
					// 3.
					for ( int l = 0; l < 10; l++ )
					{
						drawSprite( oGraphics2, images[ 14 ], frameData, ( iRetryWeen > l * 10 ) ? 8 : 7, anScreenRect[ 4 ], anScreenRect[ 11 ] - l * 9, Graphics.HCENTER | Graphics.BOTTOM );
						drawSprite( oGraphics2, images[ 14 ], frameData, ( iBreed > l * 10 ) ? 9 : 7, anScreenRect[ 6 ], anScreenRect[ 11 ] - l * 9, Graphics.HCENTER | Graphics.BOTTOM );
						drawSprite( oGraphics2, images[ 14 ], frameData, ( iFeed > l * 10 ) ? 10 : 7, anScreenRect[ 8 ], anScreenRect[ 11 ] - l * 9, Graphics.HCENTER | Graphics.BOTTOM );
					}
					oGraphics2.setColor( 0 );
					oGraphics2.drawLine( anScreenRect[ 12 ], anScreenRect[ 13 ], anScreenRect[ 14 ], anScreenRect[ 15 ] );
					// The marker moves from 5 pixels right of the line start (value 0) to 6 pixels
					// before its end (value 100). With ends at 20 and 131 and a value of 50, x =
					// 20+5+50*100/100 = 75. Frame 6 is used once the value reaches nMeterTarget.
					drawSprite( oGraphics2, images[ 14 ], frameData, ( nMeterValue >= nMeterTarget ) ? 6 : 5, anScreenRect[ 12 ] + 5 + nMeterValue * ( anScreenRect[ 14 ] - anScreenRect[ 12 ] - 11 ) / 100, anScreenRect[ 13 ], Graphics.HCENTER | Graphics.VCENTER );
					
					isFirst = true;
				break;
				
				case 30:
					drawCheatMenu( oGraphics2 );
					isFirst = true;
				break;
			}
			if ( isFirst )
			{
				flushBuffer();
			}
		}
		return true;
	}
	
	public final boolean hasNoActiveCommand()
	{
		boolean isUsed = false;
		
		// Only commands that the base class leaves unhandled are sent on by screen. The method
		// returns true in every case.
		if ( false == super.hasNoActiveCommand() )
		{
			switch ( GameCanvas.screen )
			{
				case 0:
					isUsed = true;
				break;
				
				case 1:
					// Labels are compared by reference, so a command matches only if its label is
					// the very String object held in strSoft.
					if ( activeCommand.getLabel() == strSoft[ 29 ] )
					{
						setScreen( 2 );
					}
					isUsed = true;
				break;
				
				case 2:
					isUsed = true;
				break;
				
				case 4:
					if ( activeCommand.getLabel() == strSoft[ 27 ] ) { run( 4 ); }
					isUsed = true;
				break;
				
				case 5:
				case 27:
					if ( activeCommand.getLabel() == strSoft[ 27 ] ) { run( 1 ); }
					isUsed = true;
				break;
				
				case 6:
					if ( activeCommand.getLabel() == strSoft[ 27 ] ) { run( 12 ); }
					isUsed = true;
				break;
				
				case 7:
					if ( activeCommand.getLabel() == strSoft[ 27 ] ) { run( 11 ); }
					isUsed = true;
				break;
				
				case 9:
					if ( activeCommand.getLabel() == strSoft[ 30 ] ) { setScreen( 15 ); }
					if ( activeCommand.getLabel() == strSoft[101] ) { setScreen( 12 ); }
					isUsed = true;
				break;
				
				case 11:
					if ( activeCommand.getLabel() == strSoft[ 27 ] ) { run( 2 ); }
					isUsed = true;
				break;
				
				case 12:
					if ( activeCommand.getLabel() == strSoft[ 33 ] )
					{
						nLock &= ~0x0180L;
						popScreen();
					}
					isUsed = true;
				break;

				case 13:
					if ( activeCommand.getLabel() == strSoft[ 27 ] ) { run( 9 ); }
					isUsed = true;
				break;
				
				case 14:
					if ( activeCommand.getLabel() == strSoft[ 8 ] )
					{
						restartLevel();
					}
					isUsed = true;
				break;
				
				case 15:
					if ( activeCommand.getLabel() == strSoft[ 27 ] ) { run( 8 ); }
					isUsed = true;
				break;
				
				case 16:
				case 18:
				case 19:
				case 22:
				case 23:
				case 24:
					if ( activeCommand.getLabel() == strSoft[ 8 ] )
					{
						restartLevel();
					}
					isUsed = true;
				break;
				
				case 17:
					if ( activeCommand.getLabel() == strSoft[ 27 ] ) { run( 5 ); }
					isUsed = true;
				break;
				
				case 20:
					if ( activeCommand.getLabel() == strSoft[ 8 ] )
					{
						doProcBack();
					}
					isUsed = true;
				break;
				
				case 21:
					if ( activeCommand.getLabel() == strSoft[ 27 ] ) { run( 3 ); }
					isUsed = true;
				break;
				
				case 25:
					if ( activeCommand.getLabel() == strSoft[ 27 ] ) { run( 7 ); }
					isUsed = true;
				break;
				
				case 26:
					if ( activeCommand.getLabel() == strSoft[ 27 ] ) { run( 6 ); }
					isUsed = true;
				break;
				
				case 28:
					if ( activeCommand.getLabel() == strSoft[ 28 ] ) { run( 10 ); }
					isUsed = true;
				break;
				
				case 31:
					if ( activeCommand.getLabel() == strSoft[ 8 ] )
					{
						popScreen();
					}
					isUsed = true;
				break;
				
				case 32:
					if ( activeCommand.getLabel() == strSoft[ 28 ] ) { setScreen( 33 ); }
					isUsed = true;
				break;
				
				case 33:
					if ( activeCommand.getLabel() == strSoft[ 28 ] ) { setScreen( 34 ); }
					isUsed = true;
				break;
				
				case 35:
				case 36:
					if ( activeCommand.getLabel() == strSoft[ 27 ] ) { run( 13 ); }
					isUsed = true;
				break;
				
				case 50:
					if ( activeCommand.getLabel() == strSoft[ 100 ] ) { run( 50 ); }
					isUsed = true;
				break;
			}
			
			// On any prompt screen, strSoft[8] backs out with target -1 no matter which case ran
			// above.
			if ( isPromptState() && ( activeCommand.getLabel() == strSoft[ 8 ] ) )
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
	
	public final void onLoad()
	{
		// Switches to screen 12 only from screens numbered 30 or below, and not when screen 12 is
		// already shown. It turns off play and resets iAudioRate on the way.
		if ( false == isMenuState() )
		{
			return;
		}
		if ( GameCanvas.screen == 12 )
		{
			return;
		}
		nPlay = 0;
		iAudioRate = -1;
		setScreen( 12 );
	}

	private static boolean isMenuState()
	{
		// Screens above 30 are not menu screens; every lower number, negatives included, counts as
		// one.
		if ( GameCanvas.screen > 30 ) return false;
		return true;
	}

	private static boolean isPromptState()
	{
		boolean isUsed = false;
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
				isUsed = true;
			break;
		}
		return isUsed;
	}

	private void run( final int e )
	{
		// Codes come from hasNoActiveCommand's screen cases; an unknown code does nothing.
		if ( false == m_isActive ) return;
		
		switch ( e )
		{
			case 1:
				doProcOptions();
			break;

			case 2:
				doProcTute();
			break;

			case 3:
				doSelectSkin();
			break;

			case 4:
				doSelectModeIndex();
			break;

			case 5:
				doChooseSta0();
			break;

			case 6:
				doChooseSta5();
			break;

			case 7:
				doChooseSta1();
			break;

			case 8:
				doProcPlay();
			break;

			case 9:
				doSelectBackground();
			break;

			case 10:
				doProcCancel();
			break;

			case 11:
				doSelectCharac();
			break;

			case 12:
				doSelectSpeed();
			break;

			case 13:
				doProcAllow();
			break;

			case 50:
				doProcSync();
			break;
		}
	}

	private void doProcOptions()
	{
		int iItem = nSel;
		// With a single language the language entry is missing, so later entries shift by one.
		if ( iLangNum == 1 ) iItem += ( iItem > 2 ) ? 1 : 0;
		switch ( iItem )
		{
			case 0:
			{
				final byte b = nOption[ 0 ];
				// Any value other than 1 becomes 1, so the byte always ends as 0 or 1.
				nOption[ 0 ] = b == 1 ? (byte) 0 : (byte) 1;
				applyFlags();
			}
			break;
			
			case 1:
				nOption[ 2 ] = nOption[ 2 ] == 1 ? (byte) 0 : (byte) 1;
				applyFlags();
				// nPlay follows the new value of nOption[2].
				if ( nOption[ 2 ] == 1 )
					nPlay = 1;
				else
					nPlay = 0;
			break;
			
			case 2:
				iGoBackType = 0;
				// Sets iGoBackType to 0 so that doProcAllow's confirm runs the full reset path.
				// The target screen depends on whether this menu is screen 5.
				setDialogState( 34, ( GameCanvas.screen == 5 ) ? 35 : 36 );
			break;
			
			case 3:
				++iLanguage;
				// Wraps around, so with three languages index 2 moves to 0.
				if ( iLanguage >= iLangNum ) iLanguage = 0;
				loadText( iLanguage );
				saveSetting( iLanguage );
				// Passes the command label from the newly loaded strSoft, so the reference
				// comparisons in hasNoActiveCommand match strings of the current language.
				setCommandLabels( strSoft[ nLabelIndex ], " " );
			break;

			case 4:
				setDialogState( 34, -1 );
			break;
		}
	}

	private void doProcSync()
	{
		// nSel is used directly as the language index, then the choice is saved and screen 4
		// follows.
		iLanguage = nSel;
		loadText( iLanguage );
		saveSetting( iLanguage );
		setScreen( 4 );
	}

	private void doProcTute()
	{
		switch ( nSel )
		{
			case 0:
				setDialogState( 2, -1 );
			break;
			
			case 1:
				setDialogState( 2, 8 );
			break;
		}
	}

	private void doProcAllow()
	{
		switch ( nSel )
		{
			case 0:
				if ( iGoBackType == 0 )
				{
					// Clears bit 0x00080000 of nLock, then rebuilds slots and settings before the
					// load flags are updated.
					nLock &= ~0x00080000L;
					
					createSlots( false );
					syncSettings();
					applyFlags();
					
					// Bits 0x00001821 are masked out of nNeedMark before the fixed mask 0x00001829
					// is applied, and the nNeedMark call is skipped when it is zero.
					if ( nNeedMark != 0 ) updateLoadFlags( nNeedMark & ~0x00001821 );
					updateLoadFlags( 0x00001829 );
					
					// iPushType is 3 when confirming from screen 35 and 8 otherwise; both paths go
					// on to screen 37.
					iPushType = ( GameCanvas.screen == 35 ) ? 3 : 8;
					setDialogState( 2, 37 );
				}
				else
				{
					// iGoBackType 1 is set by the mode menu; its confirm only moves to screen 10.
					setDialogState( 2, 10 );
				}
			break;
			
			case 1:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doSelectBackground()
	{
		switch ( nSel )
		{
			case 0:
				setDialogState( 2, 17 );
			break;
			
			case 1:
				// nInfoText is set before the screen change for choices 1 to 3; choices 0 and 4
				// leave it as it was.
				nInfoText = 62;
				setDialogState( 2, 20 );
			break;
			
			case 2:
				nInfoText = 61;
				setDialogState( 2, 19 );
			break;
			
			case 3:
				nInfoText = 59;
				setDialogState( 2, 16 );
			break;
			
			case 4:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doSelectCharac()
	{
		// nSelected goes back to 0 first, so only choices 1 and 6 leave a nonzero value. Each of
		// choices 0 to 6 fills nNumOfSception and nFaceNumOfGame before going to screen 31.
		nSelected = 0;
		switch ( nSel )
		{
			case 0:
				nNumOfSception = 14;
				nFaceNumOfGame = 64;
				setDialogState( 2, 31 );
			break;
			
			case 1:
				nSelected = 73;
				nNumOfSception = 15;
				nFaceNumOfGame = 65;
				setDialogState( 2, 31 );
			break;
			
			case 2:
				nNumOfSception = 16;
				nFaceNumOfGame = 89;
				setDialogState( 2, 31 );
			break;
			
			case 3:
				nNumOfSception = 17;
				nFaceNumOfGame = 96;
				setDialogState( 2, 31 );
			break;
			
			case 4:
				nNumOfSception = 18;
				nFaceNumOfGame = 97;
				setDialogState( 2, 31 );
			break;
			
			case 5:
				nNumOfSception = 19;
				nFaceNumOfGame = 98;
				setDialogState( 2, 31 );
			break;
			
			case 6:
				nSelected = 8201;
				nNumOfSception = 20;
				nFaceNumOfGame = 66;
				setDialogState( 2, 31 );
			break;
			case 7: setDialogState( 2, -1 ); break;
		}
	}

	private void doSelectSkin()
	{
		switch ( nSel )
		{
			case 0:
				nInfoText = 96;
				setDialogState( 2, 22 );
			break;
			
			case 1:
				nInfoText = 97;
				setDialogState( 2, 23 );
			break;
			
			case 2:
				nInfoText = 98;
				setDialogState( 2, 24 );
			break;
			
			case 3:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doProcPlay()
	{
		switch ( nSel )
		{
			case 0: setDialogState( 2, 13 ); break;
			case 1: setDialogState( 2, 21 ); break;
			case 2: setDialogState( 2, 14 ); break;
			case 3: setDialogState( 2, 25 ); break;
			case 4: setDialogState( 2, 26 ); break;
			case 5: setDialogState( 2, 27 ); break;
			
			case 6:
				iMaxTimeLeft = 0;
				iPushType = 3;
				setDialogState( 2, 37 );
			break;
			
			case 7:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doSelectModeIndex()
	{
		nSelected = 0;
		switch ( nSel )
		{
			case 0:
				// Both timestamps start at the same frame tick.
				iLastTime = lastFrameTick;
				iLastTime2 = lastFrameTick;
				// Masking first keeps the value between 0 and 255, so the modulo gives 0 to 5 and
				// nInfoText is 53 to 58. A low byte of 7 gives 7 % 6 = 1, so nInfoText is 54.
				nInfoText = 53 + ( random.nextInt() & 0xff ) % 6;
				iPushType = 8;
				setDialogState( 34, 37 );
			break;

			case 1: setDialogState( 34, 5 ); break;
			case 2: setDialogState( 34, 6 ); break;
			case 3: setDialogState( 34, 7 ); break;

			case 4:
				nNumOfSception = 21;
				nFaceNumOfGame = 67;
				setDialogState( 34, 31 );
			break;

			case 5:
				nNumOfSception = 22;
				nFaceNumOfGame = 68;
				setDialogState( 34, 31 );
			break;

			case 6:
				// Marks the mode-menu route, so confirming on screen 35 takes doProcAllow's short
				// branch.
				iGoBackType = 1;
				setDialogState( 34, 35 );
			break;
		}
	}

	private void doSelectSpeed()
	{
		nSelected = 0;
		switch ( nSel )
		{
			case 0:
				nNumOfSception = 90;
				nFaceNumOfGame = 91;
				setDialogState( 2, 31 );
			break;
			
			case 1:
				nNumOfSception = 92;
				nFaceNumOfGame = 93;
				setDialogState( 2, 31 );
			break;
			
			case 2:
				nNumOfSception = 95;
				nFaceNumOfGame = 94;
				setDialogState( 2, 31 );
			break;
			
			case 3:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doProcCancel()
	{
		setDialogState( 64, 29 );
	}

	private void doChooseSta0()
	{
		switch ( nSel )
		{
			case 0:
			case 1:
			case 2:
				nInfoText = 60;
				// Records which of the first three entries was chosen.
				nChoice = nSel;
				setDialogState( 2, 18 );
			break;
			
			case 3:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doChooseSta1()
	{
		switch ( nSel )
		{
			case 0:
			case 1:
				// The option is written, and applyFlags runs, only when the choice changes; screen
				// 8 follows either way.
				if ( nOption[ 3 ] != (byte) nSel )
				{
					nOption[ 3 ] = (byte) nSel;
					applyFlags();
				}
				setDialogState( 2, 8 );
			break;
			
			case 2:
				setDialogState( 2, -1 );
			break;
		}
	}

	private void doChooseSta5()
	{
		switch ( nSel )
		{
			case 0:
			case 1:
			case 2:
				if ( nOption[ 4 ] != (byte) nSel )
				{
					// unloadSettings runs while nOption[4] still holds the old value, and
					// syncSettings runs after the new value is stored.
					unloadSettings();
					nOption[ 4 ] = (byte) nSel;
					applyFlags();
					syncSettings();
				}
				iPushType = 8;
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

	private static void restartLevel()
	{
		// Used by several result screens on strSoft[8]. applyFlags runs both before the reset and
		// after the switch to screen 8.
		applyFlags();
		resetProgress();
		firstObject.reset( true );
		setScreen( 8 );
		applyFlags();
	}

	public final void onSpacing( int pos )
	{
		// Unlisted positions end with both values at 2. Positions 14 to 16 get different values,
		// 14 and 34 after the final increment.
		idx1 = idx2 = 0;
		
		switch ( pos )
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				idx1 = idx2 = 14;
			break;
			
			case 7:
			case 8:
				idx1 = idx2 = 32;
			break;
			
			case 9:
			case 10:
			case 11:
				idx1 = idx2 = 24;
			break;
			
			case 12:
			case 13:
				idx1 = idx2 = 14;
			break;
			
			case 14:
			case 15:
			case 16:
				idx1 = 12;
				idx2 = 32;
			break;
		}
		
		idx1 += 2;
		idx2 += 2;
	}

	public final void drawIcon( Graphics g, int icon, int x, int y )
	{
		// Icons 7 to 11 reuse frames 0 to 4 from the frameData sheet. Icons 14 to 16 share base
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
				// Icons listed here come from images[9] with iconFrameData; any other icon number
				// goes to the default branch and the images[14] sheet.
				drawSprite( g, images[ 9 ], iconFrameData, iFrame, x, y, Graphics.LEFT | Graphics.TOP );
				if ( iOverlay != -1 )
				{
					drawSprite( g, images[ 9 ], iconFrameData, iOverlay, x, y, Graphics.LEFT | Graphics.TOP );
					return;
				}
			break;
			
			default:
				drawSprite( g, images[ 14 ], frameData, iFrame, x, y, Graphics.LEFT | Graphics.TOP );
			break;
		}
	}

	private static void setScreenRect( int index, int x1, int y1, int x2, int y2 )
	{
		// Coordinates are given for a 180 x 180 screen and scaled to the buffer.
		anScreenRect[ 4 * index + 0 ] = x1 * bufferWidth / 180;
		anScreenRect[ 4 * index + 1 ] = y1 * bufferHeight / 180;
		anScreenRect[ 4 * index + 2 ] = x2 * bufferWidth / 180;
		anScreenRect[ 4 * index + 3 ] = y2 * bufferHeight / 180;
	}

	public static void addLine( final int x, final int y, final int sx, final int sy, int p )
	{
		// Each block of 9 steps of p mirrors the table into another quadrant.
		if ( p >= 0 && p < 9 )
		{
			// For p 0 to 8 the entry is used as is. For 9 to 17 it is read backwards from index
			// 18-p with x mirrored, for 18 to 26 both axes are mirrored, and up to 36 it is read
			// backwards with y mirrored. A p below 0 or above 36 gives an index outside 0 to 9 and
			// throws ArrayIndexOutOfBoundsException.
			arcX = ( arcTable[ p ] >> 16 & 0xffff );
			arcY = ( arcTable[ p ] & 0xffff );
		}
		else if ( p >= 9 && p < 18 )
		{
			arcX = ( 100 - ( arcTable[ 18 - p ] >> 16 & 0xffff ) );
			arcY = ( arcTable[ 18 - p ] & 0xffff );
		}
		else if ( p >= 18 && p < 27 )
		{
			arcX = ( 100 - ( arcTable[ p - 18 ] >> 16 & 0xffff ) );
			arcY = ( 100 - ( arcTable[ p - 18 ] & 0xffff ) );
		}
		else
		{
			arcX = ( arcTable[ 36 - p ] >> 16 & 0xffff );
			arcY = ( ( 100 - ( arcTable[ 36 - p ] & 0xffff ) ) );
		}

		// Maps percentages to coordinates: 50 gives the centre x, 100 gives x+sx and 0 gives x-sx.
		// With x = 40, sx = 20 and a percentage of 100, arcX = 40+50*20/50 = 60.
		arcX = ( x + ( arcX - 50 ) * sx / 50 );
		arcY = ( y + ( arcY - 50 ) * sy / 50 );
	}
}
