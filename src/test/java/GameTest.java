/*
 * Plays level 1 through GameHarness by feeding keys to the canvas and stepping GameUtil.update
 * frame by frame. Each test checks counters, movement, collisions, the camera and the level
 * contents against fixed pixel positions on that level. Pixel values go through fixed and px, so a
 * y of 288 means feet on the top of row 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The player's own jobs on level 1, and the rules they rest on. */
public class GameTest extends GameHarness {

    @Test
    public void startShowsLevelOneAndRunsTheLoop() {
        assertEquals(1, GameUtil.level);
        assertEquals(GameUtil.PLAY, GameUtil.state);
        assertEquals(0, GameUtil.score);
        assertEquals(3, GameUtil.lives);
        assertEquals(5, GameUtil.health);
        assertEquals(10, GameUtil.ammo);
        // The camera starts at x 0 and y 316758, which is 116 px. Screen pixel (60, 160) is
        // therefore map pixel (60, 276), inside the player's 22 px box that runs from 266 to 288.
        Image screen = Image.createImage(176, 220);
        canvas.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 60, 160, 1, 1);
        assertEquals("the player", 0xFFD040, rgb[0] & 0xFFFFFF);
        int timer = player().timer;
        canvas.showNotify();
        // Runs the real loop for half a second; the sleep after stop lets the thread finish before
        // timer is read.
        canvas.start();
        sleep(500);
        canvas.stop();
        sleep(200);
        assertTrue(player().timer >= timer + 3);
    }

    @Test
    public void walksAndIdles() {
        int x = player().posX;
        hold(RIGHT, 10);
        // Walking moves 13653 per frame, which is 5 px rounded down in fixed point.
        assertEquals(x + 10 * 13653, player().posX);
        assertEquals(1, player().animSeq);
        frames(37);
        assertEquals(0, player().velocityX);
        assertEquals(7, player().animSeq);
        hold(LEFT, 10);
        assertEquals(x, player().posX);
    }

    @Test
    public void jumpsLandsAndIsStoppedByACeiling() {
        tap(UP);
        frames(5);
        assertTrue(player().posY < fixed(250));
        frames(30);
        // 288 px is exactly the top of row 12, where the player lands and phase returns to 0.
        assertEquals(fixed(288), player().posY);
        assertEquals(0, player().phase);
        int x = player().posX;
        // Key code 51 is the '3' key.
        tap(51);
        frames(30);
        assertTrue("key 3 jumps right", player().posX > x + fixed(48));
        put(player(), 276, 288);
        tap(UP);
        frames(5);
        assertEquals("a solid cell above the head", fixed(288), player().posY);
    }

    @Test
    public void jumpsUpThroughAOneWayFloorAndDropsThroughIt() {
        put(player(), 384, 288);
        tap(UP);
        frames(30);
        // 240 px is the top of row 10: the jump passes up through the one-way floor and lands on
        // it. A down tap then drops back to row 12.
        assertEquals(fixed(240), player().posY);
        tap(DOWN);
        frames(20);
        assertEquals(fixed(288), player().posY);
    }

    @Test
    public void rollsBouncesJumpsAndStandsUp() {
        tap(POUND);
        assertEquals(1, GameActor.mode);
        // 19114 is 7 px in fixed point, against 5 px for walking.
        assertEquals("faster than walking", 19114, player().velocityX);
        tap(UP);
        frames(3);
        assertTrue(player().velocityY < 0);
        put(player(), 60, 288);
        hold(LEFT, 1);
        assertEquals(-19114, player().velocityX);
        frames(8);
        assertEquals("bounced off the wall", 19114, player().velocityX);
        put(player(), 31, 288);
        tap(POUND);
        assertEquals(0, GameActor.mode);
        // Standing up inside column 0 moves the box so its left edge is at 24 px, within one unit.
        assertEquals("pushed out of the wall", fixed(24), player().posX - player().width / 2, 1);
        tap(POUND);
        put(player(), 100, 200);
        // Steps until the next frame would bring the feet within 4096 (1.5 px) of the ground, then
        // presses jump. The peak must then be above 236 px.
        while (player().posY + player().velocityY + 4096 < fixed(288)) {
            frames(1);
        }
        tap(UP);
        int top = player().posY;
        for (int i = 0; i < 20; ++i) {
            frames(1);
            top = Math.min(top, player().posY);
        }
        assertTrue("a press just before landing counts " + px(top), top < fixed(236));
    }

    @Test
    public void firesWhileAmmoLasts() {
        GameUtil.ammo = 1;
        tap(FIRE);
        assertEquals(0, GameUtil.ammo);
        assertEquals(1, GameUtil.shots.size());
        GameActor shot = (GameActor) GameUtil.shots.elementAt(0);
        int x = shot.posX;
        frames(2);
        assertTrue(shot.posX > x);
        // With ammo at 0 this press adds no shot; the one in the list is still the first.
        tap(FIRE);
        assertEquals(1, GameUtil.shots.size());
    }

    @Test
    public void spikesTakeALifeUntilTheGameIsOver() {
        // At x 492 px the box is in column 20, and walking right reaches the spikes of column 21.
        put(player(), 492, 288);
        frames(2);
        hold(RIGHT, 10);
        // Phase 5 follows the spikes; 40 frames later a life is gone and health is back at 5.
        assertEquals(5, player().phase);
        frames(40);
        assertEquals(2, GameUtil.lives);
        assertEquals(5, GameUtil.health);
        assertEquals("back at the last safe spot", fixed(496), player().posX, fixed(8));
        assertFalse("blinking", GameActor.canBeHurt());
        GameUtil.lives = 1;
        frames(60);
        hold(RIGHT, 10);
        frames(40);
        assertEquals(GameUtil.GAME_OVER, GameUtil.state);
        tap(FIRE);
        assertEquals(GameUtil.PLAY, GameUtil.state);
        assertEquals(3, GameUtil.lives);
    }

    @Test
    public void pausesWithTheSoftKeyOrWhenHidden() {
        int x = player().posX;
        canvas.keyPressed(RIGHT);
        tap(-6);
        assertEquals(GameUtil.PAUSED, GameUtil.state);
        frames(5);
        assertEquals(x, player().posX);
        tap(-6);
        assertEquals(GameUtil.PLAY, GameUtil.state);
        frames(1);
        x = player().posX;
        canvas.hideNotify();
        assertEquals(GameUtil.PAUSED, GameUtil.state);
        assertEquals(0, GameCanvas.keyState);
        DeviceControl.setLights(0, 0);
        canvas.showNotify();
        assertEquals(100, DeviceControl.lightLevel);
        frames(5);
        assertEquals(x, player().posX);
        tap(FIRE);
        assertEquals(GameUtil.PLAY, GameUtil.state);
    }

    @Test
    public void cheatZeroMakesThePlayerImmune() {
        tap(STAR);
        tap(STAR);
        // Star, star, 48 (the '0' key) toggles cheat 0 in handleKey; the same sequence turns it
        // off again.
        tap(48);
        put(player(), 492, 288);
        hold(RIGHT, 10);
        assertTrue(player().isActive());
        player().hurt(5);
        assertEquals(5, GameUtil.health);
        tap(STAR);
        tap(STAR);
        tap(48);
        assertFalse(GameUtil.isCheatEnabled(0));
    }

    @Test
    public void cameraFollowsThePlayerWithinTheMap() {
        assertEquals(0, GameUtil.cameraX);
        // At the start the camera sits at the map's bottom: 14 rows minus the 600746 units of the
        // view.
        assertEquals((14 << 16) - (220 << 16) / 24, GameUtil.cameraY);
        put(player(), 1250, 288);
        frames(1);
        assertEquals(player().posX - (176 << 16) / 24 / 2, GameUtil.cameraX);
        put(player(), 96 * 24 - 30, 72);
        frames(1);
        // Near the right edge of the 96-column map the camera stops at its last full view, and at
        // y 72 px it stops at the top.
        assertEquals((96 << 16) - (176 << 16) / 24, GameUtil.cameraX);
        assertEquals(0, GameUtil.cameraY);
    }

    @Test
    public void collisionsStopFlushAndReportCells() {
        int h = fixed(22);
        // walking left into the wall of column 0
        assertEquals(1, GameUtil.collideX(fixed(32), fixed(288), fixed(16), h, -fixed(5)));
        // The box's left edge, 32 - 8 = 24 px, would move to 19 px; the correction cancels the 5
        // px so the edge stays at 24 px.
        assertEquals(fixed(24) - (fixed(32) - fixed(8) - fixed(5)), GameUtil.correctionX);
        // landing on the ground and on a one-way floor from above
        assertEquals(1, GameUtil.collideY(fixed(60), fixed(286), fixed(16), h, fixed(5)));
        assertEquals(fixed(288) - fixed(286) - fixed(5), GameUtil.correctionY);
        // Feet at 238 px moving 5 px down cross 240 px, the top of the one-way row 10, from above,
        // so bit 2 stops them.
        assertEquals(2, GameUtil.collideY(fixed(384), fixed(238), fixed(16), h, fixed(5)));
        assertEquals(fixed(240) - fixed(238) - fixed(5), GameUtil.correctionY);
        // a one-way floor neither stops a move up or sideways, nor one from below its top
        assertEquals(0, GameUtil.collideY(fixed(384), fixed(266), fixed(16), h, -fixed(5)));
        assertEquals(0, GameUtil.collideX(fixed(320), fixed(250), fixed(16), h, fixed(10)));
        // Feet at 242 px already start below that top, so the floor lets them pass.
        assertEquals(0, GameUtil.collideY(fixed(384), fixed(242), fixed(16), h, fixed(5)));
        assertEquals(0, GameUtil.correctionY);
        // spikes and turn markers are reported, never corrected
        assertEquals(4, GameUtil.collideX(fixed(495), fixed(288), fixed(16), h, fixed(5)));
        assertEquals(0, GameUtil.correctionX);
        assertEquals(8, GameUtil.collideX(fixed(566), fixed(288), fixed(16), h, fixed(5)));
        // outside the map is solid
        assertEquals(1, GameUtil.collideY(fixed(60), fixed(30), fixed(16), h, -fixed(10)));
        // The top would reach -2 px; row -1, outside the map, reads solid, so the top stops at 0.
        assertEquals(fixed(30) - h - fixed(10), -GameUtil.correctionY);
    }

    @Test
    public void levelFileMakesTheMapAndEveryObject() {
        // Every object of level 1 by type code, except the player, which is not kept in actors.
        int[] types = {231, 231, 231, 231, 238, 239, 243, 240, 240, 240, 235, 235, 235, 245, 246, 246, 246, 247};
        int[] counts = new int[256];
        for (int i = 0; i < GameUtil.actors.size(); ++i) {
            counts[((GameActor) GameUtil.actors.elementAt(i)).type]++;
        }
        for (int i = 0; i < types.length; ++i) {
            counts[types[i]]--;
        }
        for (int i = 0; i < 256; ++i) {
            assertEquals("objects of type " + i, 0, counts[i]);
        }
        assertEquals(2, find(246, 2).kind);
        assertEquals(1, GameUtil.tileAt(0, 0));
        assertEquals(2, GameUtil.tileAt(14, 10));
        assertEquals(4, GameUtil.tileAt(21, 11));
        assertEquals(8, GameUtil.tileAt(24, 11));
        assertEquals(0, GameUtil.tileAt(6, 11));
        // Column 96 lies past the map's last column and reads as solid.
        assertEquals(1, GameUtil.tileAt(96, 5));
    }
}
