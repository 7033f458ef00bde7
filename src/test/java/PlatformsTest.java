/*
 * Checks the crumbling, pausing and triggered platforms, then the exit and the win on level 2,
 * reading each platform's posX, posY and segments array. landOn drops the player onto a platform
 * and confirms it stands there before a test goes on, so later checks start from known contact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Platforms, the exit, level 2 and the end of the game. */
public class PlatformsTest extends GameHarness {

    /**
     * Starts the player 8 pixels above the platform's top and after 4 frames requires its posY to
     * equal the platform's.
     */
    private static void landOn(GameActor platform, int x) {
        put(player(), x, px(platform.posY) - 8);
        frames(4);
        assertEquals(platform.posY, player().posY);
    }

    @Test
    public void blocksCrumbleUnderThePlayerAndComeBack() {
        GameActor blocks = find(235, 0);
        landOn(blocks, 1644);
        // Index 0 at 1 marks the block under the player crumbling; walking right for 8 frames sets
        // index 3 as well.
        assertEquals("crumbling", 1, blocks.segments[0]);
        hold(RIGHT, 8);
        assertEquals("walked onto the next block", 1, blocks.segments[3]);
        frames(14);
        // 14 frames later the player is over 12 pixels below the blocks' top, and 24 more bring
        // segments[0] back to 0.
        assertTrue("fell through the gone blocks", player().posY > blocks.posY + fixed(12));
        frames(24);
        assertEquals("back again", 0, blocks.segments[0]);
    }

    @Test
    public void pausingPlatformCarriesThePlayerWhoJumpsOff() {
        GameActor platform = find(235, 1);
        landOn(platform, px(platform.posX) + 24);
        // Stores the player's offset from the platform and waits up to 200 frames for it to move
        // 20 pixels; an unchanged offset shows the player rode along.
        int offset = player().posX - platform.posX;
        int start = platform.posX;
        for (int i = 0; i < 200 && Math.abs(platform.posX - start) < fixed(20); ++i) {
            frames(1);
        }
        assertEquals("carried", offset, player().posX - platform.posX);
        tap(UP);
        frames(3);
        assertTrue(player().posY < platform.posY - fixed(20));
    }

    @Test
    public void triggeredPlatformRisesWhenSteppedOnAndReturnsWhenLeft() {
        GameActor platform = find(235, 2);
        frames(20);
        // The untouched platform stays at 168; standing on it lifts both to 72 in 30 frames, and
        // after the player steps onto the ledge it returns to 168.
        assertEquals("still", fixed(168), platform.posY);
        landOn(platform, px(platform.posX) + 24);
        frames(30);
        assertEquals(fixed(72), platform.posY);
        assertEquals(fixed(72), player().posY);
        hold(RIGHT, 12);
        assertEquals("on the ledge", fixed(72), player().posY);
        frames(30);
        assertEquals("back down", fixed(168), platform.posY);
    }

    @Test
    public void jumpingUpFromBelowPassesThroughThenLands() {
        GameActor platform = find(235, 2);
        // Jumping from 192 below the platform, the player is above its top after 4 frames and by
        // 20 has landed on it, which has started it rising.
        put(player(), 2040, 192);
        tap(UP);
        frames(4);
        assertTrue("passed through", player().posY < platform.posY);
        frames(20);
        assertTrue(platform.posY < fixed(168));
        assertEquals(platform.posY, player().posY);
    }

    @Test
    public void exitLoadsLevelTwoWithTheCountersThenTheGameIsWon() {
        // Set counters must survive the level change: the exit switches to LEVEL_END, after 36
        // frames level 2 plays with the same values, and 37 frames at 420,192 reach WON; FIRE then
        // restarts at level 1 with score 0.
        GameUtil.score = 120;
        GameUtil.ammo = 7;
        GameUtil.lives = 4;
        GameUtil.health = 3;
        put(player(), 2244, 72);
        frames(1);
        assertEquals(GameUtil.LEVEL_END, GameUtil.state);
        frames(36);
        assertEquals(2, GameUtil.level);
        assertEquals(GameUtil.PLAY, GameUtil.state);
        assertEquals(120, GameUtil.score);
        assertEquals(4, GameUtil.lives);
        assertEquals(7, GameUtil.ammo);
        assertEquals(3, GameUtil.health);
        put(player(), 420, 192);
        frames(37);
        assertEquals(GameUtil.WON, GameUtil.state);
        tap(FIRE);
        assertEquals(1, GameUtil.level);
        assertEquals(0, GameUtil.score);
    }

    @Test
    public void aNewGameStartsWithNoPlatformHeld() {
        GameActor platform = find(235, 1);
        landOn(platform, px(platform.posX) + 24);
        // Waits, with the player aboard, until posX differs from segments[4]; after newGame the
        // player's x holds for 5 frames, so no platform carries it.
        for (int i = 0; i < 200 && platform.posX == platform.segments[4]; ++i) {
            frames(1);
        }
        GameUtil.newGame();
        int x = player().posX;
        frames(5);
        assertEquals(x, player().posX);
    }
}
