/*
 * Manages asset loading in two phases. updateLoadFlags compares a requested group bitmask with
 * dirtyFlags, nulls the image and data slots of groups no longer wanted, and sets bits in three
 * pending masks for groups newly wanted. loadNextAsset is then called repeatedly, and each call
 * loads the single highest-priority pending item into images or a byte-array field, then clears
 * its bit. All state is static and shared: the group bits in dirtyFlags, the pending masks, and
 * bitCount, which tells how many loading steps to expect. Loading is complete when all three masks
 * reach zero, and at that point bit 512 is set in flagBits.
 */
import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas {
   public static Creature buttonBar = new Creature();
   public static int mode2;
   public static boolean altVariant;
   public static int codeCount;
   public static int countLeft;
   public static int hStep;
   public static int bitCount;
   public static int currentStep;
   public static int animSpeedX;
   public static int animSpeedY;
   public static int bonus;
   public static int hintC;
   /**
    * Image slots shared by the asset groups. Several groups write the same slot: slots 3, 4, 7 and
    * 8 take whichever bonus set is loaded, slot 12 is shared by groups 256, 512 and 1024, and slot
    * 14 by groups 64 and 8192.
    */
   public static Image[] images = new Image[22];
   public static byte[] aquariumData;
   public static byte[] nemoHalfData;
   public static byte[] nemoAltData;
   public static byte[] bloatSmallData;
   public static byte[] frameData;
   public static byte[] commonData;
   public static byte[] foodData;
   public static byte[] gaugeData;
   public static byte[] sheetH;
   public static byte[] sheetI;
   public static byte[] menuData;
   public static byte[] sheetK;
   public static byte[] endsceneData;
   /**
    * Index 3 picks the tank variant. The value 0 or 1 selects one of the two tank palette, image
    * and animation sets; any other value queues none of them.
    */
   public static byte[] flags = new byte[81];
   /**
    * Each set bit names one image still to load; which file a bit stands for is fixed by the
    * branch chain in loadNextAsset.
    */
   public static long pendingImagesA;
   /**
    * Each set bit names one byte-data file still to load, mapped to its file by the branch chain
    * in loadNextAsset.
    */
   public static long pendingDataB;
   /**
    * Each set bit names one palette still to load, except bit 64, which stands for the loadSheets
    * step.
    */
   public static long pendingPaletteC;
   /**
    * One bit per asset group. The bit is set as soon as the group is queued, not when its loads
    * finish, and it is cleared when the group's slots are nulled.
    */
   public static int dirtyFlags;
   public static byte[] commonPalette;
   public static byte[] mapBottom;
   public static long lastTick;
   public static long flagBits;
   public static int actionType;

   // Frees the asset groups not requested in groups, queues loading of the newly requested ones
   // as pending bits, and counts the pending loads in bitCount.
   private void updateLoadFlags(int groups) {
      // Resets the hint index and passes a single space as both command labels while loading
      // starts.
      hintC = -1;
      this.setCommandLabels(" ", " ");
      // The pending masks are rebuilt from scratch here while dirtyFlags keeps its bits.
      // loadNextAsset should therefore have emptied the masks before this runs again, or items
      // already marked in dirtyFlags will never be loaded.
      pendingImagesA = 0L;
      pendingDataB = 0L;
      pendingPaletteC = 0L;
      // Bit 256 of flagBits is set on every call; loadNextAsset sets bit 512 once the queue is
      // empty.
      flagBits |= 256L;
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
         mapBottom = null;
         dirtyFlags &= -2;
      }

      if((groups & 8) == 0 && (dirtyFlags & 8) != 0) {
         images[9] = null;
         aquariumData = null;
         images[18] = null;
         sheetH = null;
         images[19] = null;
         sheetI = null;
         images[13] = null;
         menuData = null;
         images[17] = null;
         dirtyFlags &= -9;
      }

      if((groups & 16) == 0 && (dirtyFlags & 16) != 0) {
         images[10] = null;
         dirtyFlags &= -17;
      }

      // Group 32 frees the four image slots and four byte arrays that every bonus set writes into,
      // whichever set was loaded.
      if((groups & 32) == 0 && (dirtyFlags & 32) != 0) {
         images[3] = null;
         nemoHalfData = null;
         images[4] = null;
         nemoAltData = null;
         images[7] = null;
         bloatSmallData = null;
         images[8] = null;
         frameData = null;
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

      // Groups 256, 512 and 1024 all use images[12] and foodData, so releasing any one of them
      // empties that shared slot.
      if((groups & 256) == 0 && (dirtyFlags & 256) != 0) {
         images[12] = null;
         foodData = null;
         dirtyFlags &= -257;
      }

      if((groups & 512) == 0 && (dirtyFlags & 512) != 0) {
         images[12] = null;
         foodData = null;
         dirtyFlags &= -513;
      }

      if((groups & 1024) == 0 && (dirtyFlags & 1024) != 0) {
         images[12] = null;
         foodData = null;
         dirtyFlags &= -1025;
      }

      if((groups & 2048) == 0 && (dirtyFlags & 2048) != 0) {
         images[15] = null;
         dirtyFlags &= -2049;
      }

      if((groups & 4096) == 0 && (dirtyFlags & 4096) != 0) {
         images[16] = null;
         sheetK = null;
         dirtyFlags &= -4097;
      }

      // Group 8192 uses the same images[14] and gaugeData as group 64.
      if((groups & 8192) == 0 && (dirtyFlags & 8192) != 0) {
         images[14] = null;
         gaugeData = null;
         dirtyFlags &= -8193;
      }

      // Frees both end-scene image slots and their data, whichever altVariant and bonus choice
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
      // Bits 1, 2 and 4 of pendingImagesA are the three logo images.
      if((groups & 4) != 0 && (dirtyFlags & 4) == 0) {
         pendingImagesA |= 7L;
         dirtyFlags |= 4;
      }

      // The common palette (bit 2) is always queued with group 1. The second palette depends on
      // the screen: screen 1 takes bit 1, screen 33 takes 4 or 8 by altVariant, and any other
      // screen chooses by flags[3]. All of these write mapBottom.
      if((groups & 1) != 0 && (dirtyFlags & 1) == 0) {
         pendingPaletteC |= 2L;
         if(this.screen == 1) {
            pendingPaletteC |= 1L;
         } else if(this.screen == 33) {
            pendingPaletteC |= altVariant? 4L : 8L;
         } else {
            // flags[3] of 0 queues bit 32 and 1 queues bit 16; any other value queues no second
            // palette, yet group 1 is still marked.
            switch(flags[3]) {
            case 0:
               pendingPaletteC |= 32L;
               break;
            case 1:
               pendingPaletteC |= 16L;
            }
         }

         dirtyFlags |= 1;
      }

      // Bit 64, the loadSheets step, is queued whenever group 1 or 2 is requested, even if group 1
      // is already loaded. Group 2 has no dirtyFlags bit, so the step is queued again on every
      // such call.
      if((groups & 1) != 0 || (groups & 2) != 0) {
         pendingPaletteC |= 64L;
      }

      // Group 8 queues five images (bits 8 to 128) and four data files (bits 1 to 8); the fifth
      // image, the title, has no data file.
      if((groups & 8) != 0 && (dirtyFlags & 8) == 0) {
         pendingImagesA |= 8L;
         pendingDataB |= 1L;
         pendingImagesA |= 16L;
         pendingDataB |= 2L;
         pendingImagesA |= 32L;
         pendingDataB |= 4L;
         pendingImagesA |= 64L;
         pendingDataB |= 8L;
         pendingImagesA |= 128L;
         dirtyFlags |= 8;
      }

      if((groups & 16) != 0 && (dirtyFlags & 16) == 0) {
         pendingImagesA |= 256L;
         dirtyFlags |= 16;
      }

      // setupBonus runs before the switch, so bonus is read after that call. Bonus values 0, 1 and
      // 2 each queue a set of four images and four data files, and every set writes images[3],
      // [4], [7], [8] and the same four byte fields. Any other value queues nothing but still
      // marks group 32.
      if((groups & 32) != 0 && (dirtyFlags & 32) == 0) {
         setupBonus();
         switch(bonus) {
         case 0:
            pendingImagesA |= 512L;
            pendingDataB |= 16L;
            pendingImagesA |= 1024L;
            pendingDataB |= 32L;
            pendingImagesA |= 8192L;
            pendingDataB |= 256L;
            pendingImagesA |= 16384L;
            pendingDataB |= 512L;
            break;
         case 1:
            pendingImagesA |= 2097152L;
            pendingDataB |= 65536L;
            pendingImagesA |= 4194304L;
            pendingDataB |= 131072L;
            pendingImagesA |= 33554432L;
            pendingDataB |= 1048576L;
            pendingImagesA |= 67108864L;
            pendingDataB |= 2097152L;
            break;
         case 2:
            pendingImagesA |= 32768L;
            pendingDataB |= 1024L;
            pendingImagesA |= 65536L;
            pendingDataB |= 2048L;
            pendingImagesA |= 524288L;
            pendingDataB |= 16384L;
            pendingImagesA |= 1048576L;
            pendingDataB |= 32768L;
         }

         dirtyFlags |= 32;
      }

      if((groups & 64) != 0 && (dirtyFlags & 64) == 0) {
         pendingImagesA |= 134217728L;
         pendingDataB |= 4194304L;
         dirtyFlags |= 64;
      }

      if((groups & 128) != 0 && (dirtyFlags & 128) == 0) {
         pendingImagesA |= 268435456L;
         pendingDataB |= 8388608L;
         dirtyFlags |= 128;
      }

      if((groups & 256) != 0 && (dirtyFlags & 256) == 0) {
         pendingImagesA |= 536870912L;
         pendingDataB |= 16777216L;
         dirtyFlags |= 256;
      }

      if((groups & 512) != 0 && (dirtyFlags & 512) == 0) {
         pendingImagesA |= 1073741824L;
         pendingDataB |= 33554432L;
         dirtyFlags |= 512;
      }

      if((groups & 1024) != 0 && (dirtyFlags & 1024) == 0) {
         pendingImagesA |= 2147483648L;
         pendingDataB |= 67108864L;
         dirtyFlags |= 1024;
      }

      if((groups & 2048) != 0 && (dirtyFlags & 2048) == 0) {
         // Chooses the tank background by flags[3]; other values queue nothing but still mark
         // group 2048.
         switch(flags[3]) {
         case 0:
            pendingImagesA |= 4294967296L;
            break;
         case 1:
            pendingImagesA |= 8589934592L;
         }

         dirtyFlags |= 2048;
      }

      if((groups & 4096) != 0 && (dirtyFlags & 4096) == 0) {
         // Besides queuing, this sets the animation constants for the chosen tank: 102 and 4 for
         // variant 0, 79 and 21 for variant 1. Other flags[3] values leave both unchanged.
         switch(flags[3]) {
         case 0:
            pendingImagesA |= 17179869184L;
            pendingDataB |= 134217728L;
            animSpeedX = 102;
            animSpeedY = 4;
            break;
         case 1:
            pendingImagesA |= 34359738368L;
            pendingDataB |= 268435456L;
            animSpeedX = 79;
            animSpeedY = 21;
         }

         dirtyFlags |= 4096;
      }

      if((groups & 8192) != 0 && (dirtyFlags & 8192) == 0) {
         pendingImagesA |= 68719476736L;
         pendingDataB |= 536870912L;
         dirtyFlags |= 8192;
      }

      if((groups & 16384) != 0 && (dirtyFlags & 16384) == 0) {
         // altVariant chooses between the two files of each end-scene pair: one for the
         // background, and one each for the image and data of the current bonus. Example:
         // altVariant true with bonus 1 queues image bits 2^37 and 2^41 and data bit 2^32.
         pendingImagesA |= altVariant? 137438953472L : 274877906944L;
         switch(bonus) {
         case 0:
            pendingImagesA |= altVariant? 549755813888L : 1099511627776L;
            pendingDataB |= altVariant? 1073741824L : 2147483648L;
            break;
         case 1:
            pendingImagesA |= altVariant? 2199023255552L : 4398046511104L;
            pendingDataB |= altVariant? 4294967296L : 8589934592L;
            break;
         case 2:
            pendingImagesA |= altVariant? 8796093022208L : 17592186044416L;
            pendingDataB |= altVariant? 17179869184L : 34359738368L;
         }

         dirtyFlags |= 16384;
      }

      // bitCount is the number of loadNextAsset calls expected to load one item each, and
      // currentStep restarts at zero along with it.
      currentStep = 0;
      bitCount = 0;

      // Counts set bits in all three masks in a single pass. Every bit used lies below 2^45, so 64
      // iterations cover them all.
      for(bit = 0; bit < 64; ++bit) {
         if((pendingImagesA >> bit & 1L) == 1L) {
            ++bitCount;
         }

         if((pendingDataB >> bit & 1L) == 1L) {
            ++bitCount;
         }

         if((pendingPaletteC >> bit & 1L) == 1L) {
            ++bitCount;
         }
      }

      // The loadSheets bit is left out of the count. Example: groups 5 on screen 1, starting from
      // dirtyFlags 0, gives pendingImagesA 7 and pendingPaletteC 2|1|64, so bitCount is 3 + 3 - 1
      // = 5.
      if((pendingPaletteC & 64L) == 64L) {
         --bitCount;
      }

   }

   // Loads one pending asset per call; once nothing is pending, marks loading as finished.
   private void loadNextAsset() {
      // Exactly one branch runs per call, and the order of this chain is the load order: palettes
      // first, then the loadSheets step, then images and data in group order. Each branch clears
      // its own bit, so the next call moves on.
      if((pendingPaletteC & 2L) == 2L) {
         commonPalette = this.loadBytes("common.pal", -1);
         pendingPaletteC &= -3L;
      } else if((pendingPaletteC & 1L) == 1L) {
         mapBottom = this.loadBytes("logo.pal", -1);
         pendingPaletteC &= -2L;
      } else if((pendingPaletteC & 4L) == 4L) {
         mapBottom = this.loadBytes("endscene_win_bg.pal", -1);
         pendingPaletteC &= -5L;
      } else if((pendingPaletteC & 8L) == 8L) {
         mapBottom = this.loadBytes("endscene_lose_bg.pal", -1);
         pendingPaletteC &= -9L;
      } else if((pendingPaletteC & 16L) == 16L) {
         // This branch also clears bit 32, so a queued bit 32 gets no load of its own after it
         // runs; mapBottom ends up holding the second file read here.
         mapBottom = this.loadBytes("tank_volcano.pal", -1);
         pendingPaletteC &= -33L;
         mapBottom = this.loadBytes("tank_shipwreck.pal", -1);
         pendingPaletteC &= -17L;
      } else if((pendingPaletteC & 32L) == 32L) {
         mapBottom = this.loadBytes("tank_volcano.pal", -1);
         pendingPaletteC &= -33L;
      } else if((pendingPaletteC & 64L) == 64L) {
         // Because it comes after the palette branches, loadSheets runs only once every queued
         // palette has been read.
         this.loadSheets();
         pendingPaletteC &= -65L;
      } else if((pendingImagesA & 1L) == 1L) {
         images[0] = this.loadImage("logo_disney.png");
         pendingImagesA &= -2L;
      } else if((pendingImagesA & 2L) == 2L) {
         images[1] = this.loadImage("logo_hudson.png");
         pendingImagesA &= -3L;
      } else if((pendingImagesA & 4L) == 4L) {
         images[2] = this.loadImage("logo_upstart.png");
         pendingImagesA &= -5L;
      } else if((pendingImagesA & 8L) == 8L) {
         images[9] = this.loadImage("aquarium.png");
         pendingImagesA &= -9L;
      } else if((pendingDataB & 1L) == 1L) {
         aquariumData = this.loadBytes("aquarium.dat", 0);
         pendingDataB &= -2L;
      } else if((pendingImagesA & 16L) == 16L) {
         images[18] = this.loadImage("starfish.png");
         pendingImagesA &= -17L;
      } else if((pendingDataB & 2L) == 2L) {
         sheetH = this.loadBytes("starfish.dat", 10);
         pendingDataB &= -3L;
      } else if((pendingImagesA & 32L) == 32L) {
         images[19] = this.loadImage("treasure_chest.png");
         pendingImagesA &= -33L;
      } else if((pendingDataB & 4L) == 4L) {
         sheetI = this.loadBytes("treasure_chest.dat", 11);
         pendingDataB &= -5L;
      } else if((pendingImagesA & 64L) == 64L) {
         images[13] = this.loadImage("menu.png");
         pendingImagesA &= -65L;
      } else if((pendingDataB & 8L) == 8L) {
         menuData = this.loadBytes("menu.dat", 17);
         pendingDataB &= -9L;
      } else if((pendingImagesA & 128L) == 128L) {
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
         pendingImagesA &= -129L;
      } else if((pendingImagesA & 256L) == 256L) {
         images[10] = this.loadImage("crush.png");
         pendingImagesA &= -257L;
      } else if((pendingImagesA & 512L) == 512L) {
         // The bonus branches below all write into the same slots. Which files end up there is
         // fixed by the bits updateLoadFlags queued for the current bonus.
         images[3] = this.loadImage("nemo1.png");
         pendingImagesA &= -513L;
      } else if((pendingImagesA & 1024L) == 1024L) {
         images[4] = this.loadImage("nemo2.png");
         pendingImagesA &= -1025L;
      } else if((pendingDataB & 16L) == 16L) {
         nemoHalfData = this.loadBytes("nemo1.dat", 21);
         pendingDataB &= -17L;
      } else if((pendingDataB & 32L) == 32L) {
         nemoAltData = this.loadBytes("nemo2.dat", 24);
         pendingDataB &= -33L;
      } else if((pendingImagesA & 8192L) == 8192L) {
         images[7] = this.loadImage("bloat_small.png");
         pendingImagesA &= -8193L;
      } else if((pendingDataB & 256L) == 256L) {
         bloatSmallData = this.loadBytes("bloat_small.dat", 14);
         pendingDataB &= -257L;
      } else if((pendingImagesA & 16384L) == 16384L) {
         images[8] = this.loadImage("gill_small.png");
         pendingImagesA &= -16385L;
      } else if((pendingDataB & 512L) == 512L) {
         frameData = this.loadBytes("gill_small.dat", 13);
         pendingDataB &= -513L;
      } else if((pendingImagesA & 2097152L) == 2097152L) {
         images[3] = this.loadImage("gill1.png");
         pendingImagesA &= -2097153L;
      } else if((pendingImagesA & 4194304L) == 4194304L) {
         images[4] = this.loadImage("gill2.png");
         pendingImagesA &= -4194305L;
      } else if((pendingDataB & 65536L) == 65536L) {
         nemoHalfData = this.loadBytes("gill1.dat", 22);
         pendingDataB &= -65537L;
      } else if((pendingDataB & 131072L) == 131072L) {
         nemoAltData = this.loadBytes("gill2.dat", 25);
         pendingDataB &= -131073L;
      } else if((pendingImagesA & 33554432L) == 33554432L) {
         images[7] = this.loadImage("bloat_small.png");
         pendingImagesA &= -33554433L;
      } else if((pendingDataB & 1048576L) == 1048576L) {
         bloatSmallData = this.loadBytes("bloat_small.dat", 14);
         pendingDataB &= -1048577L;
      } else if((pendingImagesA & 67108864L) == 67108864L) {
         images[8] = this.loadImage("nemo_small.png");
         pendingImagesA &= -67108865L;
      } else if((pendingDataB & 2097152L) == 2097152L) {
         frameData = this.loadBytes("nemo_small.dat", 12);
         pendingDataB &= -2097153L;
      } else if((pendingImagesA & 32768L) == 32768L) {
         images[3] = this.loadImage("bloat1.png");
         pendingImagesA &= -32769L;
      } else if((pendingImagesA & 65536L) == 65536L) {
         images[4] = this.loadImage("bloat2.png");
         pendingImagesA &= -65537L;
      } else if((pendingDataB & 1024L) == 1024L) {
         nemoHalfData = this.loadBytes("bloat1.dat", 23);
         pendingDataB &= -1025L;
      } else if((pendingDataB & 2048L) == 2048L) {
         nemoAltData = this.loadBytes("bloat2.dat", 26);
         pendingDataB &= -2049L;
      } else if((pendingImagesA & 524288L) == 524288L) {
         images[7] = this.loadImage("gill_small.png");
         pendingImagesA &= -524289L;
      } else if((pendingDataB & 16384L) == 16384L) {
         bloatSmallData = this.loadBytes("gill_small.dat", 13);
         pendingDataB &= -16385L;
      } else if((pendingImagesA & 1048576L) == 1048576L) {
         images[8] = this.loadImage("nemo_small.png");
         pendingImagesA &= -1048577L;
      } else if((pendingDataB & 32768L) == 32768L) {
         frameData = this.loadBytes("nemo_small.dat", 12);
         pendingDataB &= -32769L;
      } else if((pendingImagesA & 134217728L) == 134217728L) {
         images[14] = this.loadImage("information.png");
         pendingImagesA &= -134217729L;
      } else if((pendingDataB & 4194304L) == 4194304L) {
         gaugeData = this.loadBytes("information.dat", 1);
         pendingDataB &= -4194305L;
      } else if((pendingImagesA & 268435456L) == 268435456L) {
         images[11] = this.loadImage("game_common.png");
         pendingImagesA &= -268435457L;
      } else if((pendingDataB & 8388608L) == 8388608L) {
         commonData = this.loadBytes("game_common.dat", 2);
         pendingDataB &= -8388609L;
      } else if((pendingImagesA & 536870912L) == 536870912L) {
         images[12] = this.loadImage("game_food.png");
         pendingImagesA &= -536870913L;
      } else if((pendingDataB & 16777216L) == 16777216L) {
         foodData = this.loadBytes("game_food.dat", 18);
         pendingDataB &= -16777217L;
      } else if((pendingImagesA & 1073741824L) == 1073741824L) {
         images[12] = this.loadImage("game_memory.png");
         pendingImagesA &= -1073741825L;
      } else if((pendingDataB & 33554432L) == 33554432L) {
         foodData = this.loadBytes("game_memory.dat", 20);
         pendingDataB &= -33554433L;
      } else if((pendingImagesA & 2147483648L) == 2147483648L) {
         images[12] = this.loadImage("game_rings.png");
         pendingImagesA &= -2147483649L;
      } else if((pendingDataB & 67108864L) == 67108864L) {
         foodData = this.loadBytes("game_rings.dat", 19);
         pendingDataB &= -67108865L;
      } else if((pendingImagesA & 4294967296L) == 4294967296L) {
         images[15] = this.loadImage("tank_volcano.png");
         pendingImagesA &= -4294967297L;
      } else if((pendingImagesA & 8589934592L) == 8589934592L) {
         // Loads the first tank image and clears its bit too, then overwrites the slot with the
         // second; images[15] ends up holding the second file.
         images[15] = this.loadImage("tank_volcano.png");
         pendingImagesA &= -4294967297L;
         images[15] = this.loadImage("tank_shipwreck.png");
         pendingImagesA &= -8589934593L;
      } else if((pendingImagesA & 17179869184L) == 17179869184L) {
         images[16] = this.loadImage("tank_volcano_animation.png");
         pendingImagesA &= -17179869185L;
      } else if((pendingDataB & 134217728L) == 134217728L) {
         sheetK = this.loadBytes("tank_volcano_animation.dat", 15);
         pendingDataB &= -134217729L;
      } else if((pendingImagesA & 34359738368L) == 34359738368L) {
         // Same pattern as the tank background: images[16] ends up holding the second animation
         // image, and both bits are cleared.
         images[16] = this.loadImage("tank_volcano_animation.png");
         pendingImagesA &= -17179869185L;
         images[16] = this.loadImage("tank_shipwreck_animation.png");
         pendingImagesA &= -34359738369L;
      } else if((pendingDataB & 268435456L) == 268435456L) {
         // sheetK likewise ends up holding the second animation data, and both data bits are
         // cleared.
         sheetK = this.loadBytes("tank_volcano_animation.dat", 15);
         pendingDataB &= -134217729L;
         sheetK = this.loadBytes("tank_shipwreck_animation.dat", 16);
         pendingDataB &= -268435457L;
      } else if((pendingImagesA & 68719476736L) == 68719476736L) {
         images[14] = this.loadImage("gauge.png");
         pendingImagesA &= -68719476737L;
      } else if((pendingDataB & 536870912L) == 536870912L) {
         gaugeData = this.loadBytes("gauge.dat", 3);
         pendingDataB &= -536870913L;
      } else if((pendingImagesA & 137438953472L) == 137438953472L) {
         // updateLoadFlags queued only one file of each win/lose pair by altVariant, so only one
         // branch of each pair fires.
         images[20] = this.loadImage("endscene_win_bg.png");
         pendingImagesA &= -137438953473L;
      } else if((pendingImagesA & 274877906944L) == 274877906944L) {
         images[20] = this.loadImage("endscene_lose_bg.png");
         pendingImagesA &= -274877906945L;
      } else if((pendingImagesA & 549755813888L) == 549755813888L) {
         images[21] = this.loadImage("endscene_win_nemo.png");
         pendingImagesA &= -549755813889L;
      } else if((pendingImagesA & 1099511627776L) == 1099511627776L) {
         images[21] = this.loadImage("endscene_lose_nemo.png");
         pendingImagesA &= -1099511627777L;
      } else if((pendingDataB & 1073741824L) == 1073741824L) {
         endsceneData = this.loadBytes("endscene_win_nemo.dat", 9);
         pendingDataB &= -1073741825L;
      } else if((pendingDataB & 2147483648L) == 2147483648L) {
         endsceneData = this.loadBytes("endscene_lose_nemo.dat", 6);
         pendingDataB &= -2147483649L;
      } else if((pendingImagesA & 2199023255552L) == 2199023255552L) {
         images[21] = this.loadImage("endscene_win_gill.png");
         pendingImagesA &= -2199023255553L;
      } else if((pendingImagesA & 4398046511104L) == 4398046511104L) {
         images[21] = this.loadImage("endscene_lose_gill.png");
         pendingImagesA &= -4398046511105L;
      } else if((pendingDataB & 4294967296L) == 4294967296L) {
         endsceneData = this.loadBytes("endscene_win_gill.dat", 8);
         pendingDataB &= -4294967297L;
      } else if((pendingDataB & 8589934592L) == 8589934592L) {
         endsceneData = this.loadBytes("endscene_lose_gill.dat", 5);
         pendingDataB &= -8589934593L;
      } else if((pendingImagesA & 8796093022208L) == 8796093022208L) {
         images[21] = this.loadImage("endscene_win_bloat.png");
         pendingImagesA &= -8796093022209L;
      } else if((pendingImagesA & 17592186044416L) == 17592186044416L) {
         images[21] = this.loadImage("endscene_lose_bloat.png");
         pendingImagesA &= -17592186044417L;
      } else if((pendingDataB & 17179869184L) == 17179869184L) {
         endsceneData = this.loadBytes("endscene_win_bloat.dat", 7);
         pendingDataB &= -17179869185L;
      } else if((pendingDataB & 34359738368L) == 34359738368L) {
         endsceneData = this.loadBytes("endscene_lose_bloat.dat", 4);
         pendingDataB &= -34359738369L;
      }

      // This check runs after every call, including the one that loads the last item, so that call
      // also marks loading finished. Calls made when the masks are already empty repeat the
      // marking.
      if(pendingImagesA == 0L && pendingDataB == 0L && pendingPaletteC == 0L) {
         // lastTick records the frame tick at which loading finished, and bit 512 of flagBits
         // signals completion.
         lastTick = this.lastFrameTick;
         flagBits |= 512L;
         // When bit 8 of actionType is set, the screen-stack reset waits until loading ends;
         // clearing the bit makes it happen only once.
         if((actionType & 8) == 8) {
            this.resetScreenStack();
            actionType &= -9;
         }

      }
   }

}
