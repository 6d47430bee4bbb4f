/*
 * The loader chain: for every asset group, tank, fish set and ending, loadNextAsset runs until its
 * masks are empty and leaves no slot it fills empty; loadImage rebuilds a stored image at its
 * size, and a missing resource gives null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest {

    /**
     * The two loader methods are private on Game, so they are reached by reflection and made
     * accessible once for the class.
     */
    private static Method updateLoadFlags;
    private static Method loadNextAsset;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.enter(4);
        updateLoadFlags = Game.class.getDeclaredMethod("updateLoadFlags", int.class);
        loadNextAsset = Game.class.getDeclaredMethod("loadNextAsset");
        updateLoadFlags.setAccessible(true);
        loadNextAsset.setAccessible(true);
    }

    /** Frees every group, then loads groups the way onUpdate does, one item a call. */
    private static void load(int groups) throws Exception {
        // Flags of 0 free every group first, so that a group loaded by an earlier batch cannot
        // pass for this one.
        updateLoadFlags.invoke(Phone.game, 0);
        Game.screenFlags = 0;
        updateLoadFlags.invoke(Phone.game, groups);
        // Each call loads one item and clears its bit from a pending mask. The loop runs until the
        // image, data and palette masks are all empty.
        while (Game.pendingImages != 0 || Game.pendingData != 0 || Game.pendingPalettes != 0) {
            loadNextAsset.invoke(Phone.game);
        }
        // screenFlags was cleared before the load, so bit 512 being set now means the loader set
        // it when the masks emptied.
        assertEquals(512L, Game.screenFlags & 512L);
    }

    private static void assertImages(int... slots) {
        for (int i = 0; i < slots.length; i++) {
            assertNotNull("images[" + slots[i] + "]", Game.images[slots[i]]);
        }
    }

    private static void assertData(byte[]... data) {
        for (int i = 0; i < data.length; i++) {
            assertNotNull("data " + i, data[i]);
        }
    }

    @Test
    public void everyFileTheLoaderNamesLoadsIntoItsSlot() throws Exception {
        GameCanvas.screen = 1;
        load(5);
        assertImages(0, 1, 2);
        assertData(Game.commonPalette, Game.scenePalette);

        GameCanvas.screen = 2;
        // Two tanks times three fish make six loads of the same groups. Each fills every slot
        // listed for them.
        for (int tank = 0; tank < 2; tank++) {
            for (int fish = 0; fish < 3; fish++) {
                Game.flags[3] = (byte) tank;
                Game.activeFish = fish;
                load(6185 | 16 | 128);
                assertImages(3, 4, 7, 8, 9, 10, 11, 13, 15, 16, 17, 18, 19);
                assertData(Game.commonPalette, Game.scenePalette, Game.aquariumData, Game.starfishData, Game.chestData,
                        Game.menuData, Game.heroData1, Game.heroData2, Game.companionAData, Game.companionBData,
                        Game.commonData, Game.tankAnimData);
            }
        }
        // The first two groups fill images[14] and gaugeData. The last three fill images[12] and
        // miniGameData, so these slots are shared between groups.
        int[] sharedSlotGroups = {64, 8192, 256, 512, 1024};
        for (int i = 0; i < sharedSlotGroups.length; i++) {
            load(sharedSlotGroups[i]);
            assertNotNull(i < 2 ? Game.images[14] : Game.images[12]);
            assertNotNull(i < 2 ? Game.gaugeData : Game.miniGameData);
        }

        GameCanvas.screen = 33;
        // Both endings times three fish make six loads with 16385. Each fills images[20],
        // images[21], endsceneData and scenePalette.
        for (int win = 0; win < 2; win++) {
            for (int fish = 0; fish < 3; fish++) {
                Game.winEnding = win == 1;
                Game.activeFish = fish;
                load(16385);
                assertImages(20, 21);
                assertData(Game.endsceneData, Game.scenePalette);
            }
        }
    }

    @Test
    public void loadImageRebuildsAStoredImageAtItsSizeAndMissingOnesAreNull() throws Exception {
        Method loadImage = Game.class.getDeclaredMethod("loadImage", String.class);
        loadImage.setAccessible(true);
        DataInputStream stored = new DataInputStream(getClass().getResourceAsStream("/aquarium.png"));
        // The expected width and height are read as two ints from the stored file, after its first
        // 12 bytes.
        stored.skipBytes(12);
        int width = stored.readInt();
        int height = stored.readInt();
        Image image = (Image) loadImage.invoke(null, "aquarium.png");
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());

        // A missing image, resource file or indexed entry gives null rather than throwing.
        assertNull(loadImage.invoke(null, "no_such_image.png"));
        assertNull(GameCanvas.readResource("no_such.pal"));
        assertNull(GameCanvas.readResourceBytes(GameCanvas.openIndexedResource("dat.wad", 27)));
    }
}
