/*
 * The fish's action queue and movement, on their own: actions run in order, the fish is busy
 * until the last one ends, a token reaches Game.handleToken, a move ends at its target, hits reaches
 * exactly r and the AI keeps a fish about its home.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CreatureTest {

    /**
     * The test holds one Creature with no game screen around it. Only the static Game fields it
     * touches, such as chestState, are shared.
     */
    private final Creature fish = new Creature();

    @Before
    public void setUp() {
        // Each tick adds 50 ms to the frame clock, so an action's milliseconds translate into
        // ticks. For example, 300 ms takes 6 ticks.
        GameCanvas.lastFrameTick = 1000;
        fish.init(0, true);
        fish.setPosition(50, 50);
    }

    private void tick(int times) {
        for (int i = 0; i < times; i++) {
            GameCanvas.lastFrameTick += 50;
            fish.tick();
        }
    }

    @Test
    public void actionsRunInOrderAndTheFishIsBusyUntilTheLastEnds() {
        // chestState is reset because token 0 reaches it through Game.handleToken, and the field
        // is shared with other tests.
        Game.chestState = 0;
        fish.enqueue(2, 3, 200, 1);
        fish.enqueue(3, 0, 0, 0);
        fish.enqueue(1, 300, 0, 0);
        tick(1);
        assertEquals(3, fish.anim);
        assertEquals("the token waits for the animation", 0, Game.chestState);
        // The first action's 200 ms animation ends after 4 more ticks. Token 0 then runs, setting
        // chestState to 1.
        tick(4);
        assertEquals("token 0 reached Game.handleToken", 1, Game.chestState);
        assertTrue(fish.isBusy());
        // The final 300 ms wait needs 6 ticks. After them the queue is empty and the fish is no
        // longer busy.
        tick(6);
        assertFalse(fish.isBusy());
    }

    @Test
    public void clearQueueDropsTheRunningActionAndTheRest() {
        Game.chestState = 0;
        fish.enqueue(1, 500, 0, 0);
        fish.enqueue(3, 0, 0, 0);
        tick(1);
        // clearQueue runs while the 500 ms wait is still running. The 20 ticks that follow (1000
        // ms) would have reached token 0 if it were still queued, so chestState staying 0 shows it
        // was dropped.
        fish.clearQueue();
        assertFalse(fish.isBusy());
        tick(20);
        assertEquals(0, Game.chestState);
    }

    @Test
    public void anAnimationForCyclesLastsWholeCyclesOfItsRow() {
        fish.enqueue(2, 1, 2, 2);
        tick(1);
        // Two cycles of 4 frames at 150 ms each come to 1200 ms, or 24 ticks. After 7 ticks (350
        // ms) the fish is still busy; after 27 ticks it is done.
        tick(6);
        assertTrue("4 frames of 150 ms make a cycle", fish.isBusy());
        tick(20);
        assertFalse(fish.isBusy());
        assertEquals("the row stays after the action", 1, fish.anim);
    }

    @Test
    public void aMoveEndsExactlyAtItsTargetAtItsSpeed() {
        // The move heads to (87, 23) at 5 pixels a tick. The first tick takes x from 50 to 55, and
        // the last step lands on the target exactly.
        fish.enqueue(4, 87, 23, 5);
        tick(1);
        assertEquals(55, fish.posX);
        tick(40);
        assertEquals(87, fish.posX);
        assertEquals(23, fish.posY);
        assertFalse(fish.isBusy());
    }

    @Test
    public void queueSwimInBoundsSwimsTowardThePointKeptInsideTheBounds() {
        // The target (500, -20) lies outside the fish's bounds. It is clamped to maxX and minY
        // before the swim.
        fish.queueSwimInBounds(500, -20, false, true);
        tick(100);
        assertEquals(fish.maxX, fish.posX);
        assertEquals(fish.minY, fish.posY);
    }

    @Test
    public void hitsReachesExactlyRadiusR() {
        // The distances are 10, sqrt(6² + 8²) = 10 and 11. The first two are at radius r, so the
        // edge counts as a hit.
        assertTrue(fish.hits(60, 50, 10));
        assertTrue(fish.hits(56, 58, 10));
        assertFalse(fish.hits(61, 50, 10));
    }

    @Test
    public void tokensFiveAndFourHideTheHeroAndBringItOutAtTheChest() {
        fish.setHidePoint(110, 153);
        fish.enqueue(3, 5, 0, 0);
        tick(1);
        assertFalse(fish.active);
        fish.enqueue(3, 4, 0, 0);
        tick(1);
        assertTrue(fish.active);
        assertEquals(110, fish.posX);
        assertEquals(153, fish.posY);
    }

    @Test
    public void withNothingQueuedTheAiSwimsAboutItsHome() {
        fish.setHome(120, 100);
        fish.setHappiness(100);
        fish.setAiEnabled(true);
        tick(60);
        // After 60 ticks the fish must be within 30 pixels of its home on each axis. The later
        // checks allow 3 more pixels for the step taken within a single tick.
        assertTrue(Math.abs(fish.posX - 120) <= 30 && Math.abs(fish.posY - 100) <= 30);
        for (int i = 0; i < 200; i++) {
            tick(1);
            assertTrue(Math.abs(fish.posX - 120) <= 30 + 3 && Math.abs(fish.posY - 100) <= 30 + 3);
        }
        // With the AI off and nothing queued, 100 ticks must leave the fish exactly where it was.
        fish.setAiEnabled(false);
        int x = fish.posX;
        int y = fish.posY;
        tick(100);
        assertEquals(x, fish.posX);
        assertEquals(y, fish.posY);
    }
}
