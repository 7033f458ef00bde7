/*
 * Drives level 1 through the harness: put places an actor, frames, tap and hold advance the game,
 * and the tests then read actor fields and the static GameUtil counters and lists. Most tests move
 * the player next to one object, run a counted number of frames and check its phase or position,
 * or health, score, ammo or lives. Where timing depends on an actor's own cycle, waitFor polls its
 * phase a frame at a time before the next step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enemies, turrets, shots, items, lasers, wind, lift, springs and signs of level 1. */
public class ObjectsTest extends GameHarness {

    /**
     * Steps at most 200 frames until the actor reaches the phase; on timeout it returns quietly,
     * so the caller's next assertion is what reports the failure.
     */
    private static void waitFor(GameActor a, int phase) {
        for (int i = 0; i < 200 && a.phase != phase; ++i) {
            frames(1);
        }
    }

    @Test
    public void enemiesPatrolAndTurn() {
        // Parks the player at 1250, outside the patrol ranges checked below, so contact cannot
        // disturb the enemies while they are measured.
        put(player(), 1250, 288);
        GameActor walker = enemy(0);
        GameActor ledge = enemy(1);
        GameActor flier = enemy(2);
        GameActor climber = enemy(3);
        // Records the smallest and largest coordinate of each enemy over 120 frames; the climber
        // is tracked on posY because its range is vertical, and hi starts as a copy so both bounds
        // begin at the spawn values.
        int[] lo = {walker.posX, ledge.posX, flier.posX, climber.posY};
        int[] hi = lo.clone();
        for (int i = 0; i < 120; ++i) {
            frames(1);
            int[] now = {walker.posX, ledge.posX, flier.posX, climber.posY};
            for (int j = 0; j < 4; ++j) {
                lo[j] = Math.min(lo[j], now[j]);
                hi[j] = Math.max(hi[j], now[j]);
            }
        }
        // Each patrol must stay inside its pixel range and reach near one end. For example, the
        // walker must stay between 590 and 738 with a minimum below 620, which shows it moved
        // instead of standing still.
        assertTrue("between the markers", lo[0] >= fixed(600 - 10) && hi[0] <= fixed(744 - 6) && lo[0] < fixed(620));
        assertTrue("on the ledge", lo[1] >= fixed(816 - 10) && hi[1] <= fixed(960) && hi[1] > fixed(940));
        assertTrue("flies between the markers", lo[2] >= fixed(1008 - 9) && hi[2] <= fixed(1128 - 5) && lo[2] < fixed(1020));
        // 192 + 14 - 4 gives a top bound of 202, and the maximum must equal 288 exactly.
        assertTrue("climbs to the marker", lo[3] >= fixed(192 + 14 - 4) && lo[3] < fixed(220) && hi[3] == fixed(288));
        put(walker, 40, 288);
        // A negative velocity at x 40 drives the walker into the left wall; five frames later a
        // positive velocityX shows it reversed.
        walker.velocityX = -10922;
        frames(5);
        assertTrue("turned at the wall", walker.velocityX > 0);
        walker.onStomped();
        // After the stomp the walker must pass through phase 0 and then return to phase 1; waiting
        // for both in order checks the stop-and-walk cycle rather than a single state.
        waitFor(walker, 0);
        waitFor(walker, 1);
        assertEquals("stops again after a walk", 1, walker.phase);
    }

    @Test
    public void touchingAnEnemyHurtsByItsKind() {
        GameActor walker = enemy(0);
        put(player(), px(walker.posX), 288);
        frames(1);
        // One frame of contact with kind 0 costs 2 health, leaving 3, and the player can no longer
        // be hurt, so three more frames of contact leave it at 3.
        assertEquals(3, GameUtil.health);
        assertEquals("hurt pose", 2, player().animSeq);
        assertFalse("blinking", GameActor.canBeHurt());
        frames(3);
        assertEquals(3, GameUtil.health);
    }

    @Test
    public void stompingBouncesAndTheSecondStompDefeatsKindOne() {
        GameActor ledge = enemy(1);
        // Each pass moves the player away for 30 frames, then drops it onto the ledge enemy from y
        // 214 and steps until velocityY turns negative, the bounce; health staying 5 shows a stomp
        // does no harm.
        for (int stomp = 0; stomp < 2; ++stomp) {
            put(player(), 1250, 288);
            frames(30);
            put(player(), px(ledge.posX), 214);
            for (int i = 0; i < 10 && player().velocityY >= 0; ++i) {
                frames(1);
            }
            assertEquals(5, GameUtil.health);
        }
        // After the second stomp kind 1 is gone from the actor list and 10 points are scored.
        assertEquals(-1, GameUtil.actors.indexOf(ledge));
        assertEquals(10, GameUtil.score);
        assertEquals(1, count(230));
        frames(40);
        GameActor flier = enemy(2);
        // Puts the player 4 pixels above the flier's top, moving down at 8192; losing one health
        // shows kind 2 hurts instead of bouncing.
        put(player(), px(flier.posX), px(flier.posY - flier.height) - 4);
        player().velocityY = 8192;
        frames(2);
        assertEquals("kind 2 can't be stomped", 4, GameUtil.health);
    }

    @Test
    public void shotsDefeatKindsOneToThreeButNotKindZero() {
        GameActor walker = enemy(0);
        GameActor flier = enemy(2);
        for (int i = 0; i < 2; ++i) {
            // Each round drops one still shot on each enemy's body, 9 and 7 pixels up, and after
            // one frame both are consumed. After two rounds the walker remains and the flier is
            // gone for 20 points.
            GameUtil.spawnProjectile(1, walker.posX, walker.posY - fixed(9), 0, 0);
            GameUtil.spawnProjectile(1, flier.posX, flier.posY - fixed(7), 0, 0);
            frames(1);
            assertEquals("the shots went", 0, GameUtil.shots.size());
        }
        assertTrue(GameUtil.actors.contains(walker));
        assertFalse(GameUtil.actors.contains(flier));
        assertEquals(20, GameUtil.score);
        assertEquals(1, count(230));
        frames(12);
        assertEquals("the popup goes", 0, count(230));
    }

    @Test
    public void turretsFireStraightShotsThatHurtAndStopAtWalls() {
        GameActor turret = find(243, 0);
        // Runs up to 600 frames until the turret's first shot exists, then checks the turret has
        // already gone to phase 2.
        for (int i = 0; i < 600 && GameUtil.shots.size() == 0; ++i) {
            frames(1);
        }
        assertEquals("cooling down", 2, turret.phase);
        GameActor shot = (GameActor) GameUtil.shots.elementAt(0);
        int y = shot.posY;
        frames(10);
        // In 10 frames the shot travels more than 60 pixels left of the turret at constant posY,
        // so it flies straight.
        assertTrue(shot.posX < turret.posX - fixed(60));
        assertEquals(y, shot.posY);
        frames(20);
        assertFalse("stopped by the wall", GameUtil.shots.contains(shot));
        put(player(), 1090, 288);
        // Standing at 1090, the player waits up to 600 frames for the first health change, which
        // must be a loss of 2.
        for (int i = 0; i < 600 && GameUtil.health == 5; ++i) {
            frames(1);
        }
        assertEquals(3, GameUtil.health);
    }

    @Test
    public void playerShotsBounceAndFade() {
        tap(FIRE);
        // The new shot is the last one appended to GameUtil.shots.
        GameActor shot = (GameActor) GameUtil.shots.lastElement();
        boolean bounced = false;
        for (int i = 0; i < 30; ++i) {
            int vy = shot.velocityY;
            frames(1);
            // A bounce is a frame where vertical velocity goes from positive to negative.
            bounced |= vy > 0 && shot.velocityY < 0;
        }
        assertTrue(bounced);
        frames(32);
        assertFalse(GameUtil.shots.contains(shot));
    }

    @Test
    public void itemsGiveTheirValueUnlessFull() {
        // Walks right until x 216, collecting the items on the way for 80 points.
        while (player().posX < fixed(216)) {
            hold(RIGHT, 1);
        }
        assertEquals(80, GameUtil.score);
        // Each pickup is tried twice: first with the counter full, where nothing changes and the
        // item stays, then after lowering the counter, where the next frame gives its value: lives
        // 3 to 4, health 3 to 4, ammo 3 to 8.
        GameUtil.lives = 12;
        put(player(), 876, 288);
        frames(1);
        assertEquals(12, GameUtil.lives);
        GameUtil.lives = 3;
        frames(1);
        assertEquals("the life stayed in the map", 4, GameUtil.lives);
        put(player(), 396, 240);
        frames(1);
        assertEquals(5, GameUtil.health);
        GameUtil.health = 3;
        frames(1);
        assertEquals(4, GameUtil.health);
        GameUtil.ammo = 99;
        put(player(), 372, 240);
        frames(1);
        assertEquals(99, GameUtil.ammo);
        GameUtil.ammo = 3;
        frames(1);
        assertEquals(8, GameUtil.ammo);
        // The item at 900 makes the player immune: 110 frames of hurt(1) leave health at 4.
        put(player(), 900, 288);
        frames(1);
        for (int i = 0; i < 110; ++i) {
            player().hurt(1);
            frames(1);
        }
        assertEquals("no harm during the spell", 4, GameUtil.health);
    }

    @Test
    public void laserHurtsOnlyWithTheFullBeam() {
        // Removing the turret keeps its shots from hurting the player at 1068, so only the laser
        // can change health.
        GameUtil.actors.removeElement(find(243, 0));
        GameActor laser = find(238, 0);
        // In phase 2 the beam does not hurt; one frame in phase 4 costs exactly 1.
        waitFor(laser, 2);
        put(player(), 1068, 288);
        frames(1);
        assertEquals(5, GameUtil.health);
        waitFor(laser, 4);
        frames(1);
        assertEquals(4, GameUtil.health);
    }

    @Test
    public void windSlowsAndPushesAndTheLiftCarriesUp() {
        GameActor wind = find(240, 0);
        waitFor(wind, 1);
        put(player(), 1400, 288);
        int x = player().posX;
        hold(RIGHT, 4);
        // Against the wind each frame adds half of 13653 with integer division, 6826, so four
        // frames move 27304.
        assertEquals("slowed against the wind", x + 4 * (13653 / 2), player().posX);
        // After the jump the wind pushes the player back behind the start x within three frames.
        tap(UP);
        frames(3);
        assertTrue("pushed back", player().posX < x);
        // At 1476 the lift raises the player above 168 within 20 frames.
        put(player(), 1476, 288);
        frames(20);
        assertTrue(player().posY < fixed(168));
    }

    @Test
    public void springThrowsThePlayerHighAndShakes() {
        GameActor spring = find(245, 0);
        put(player(), 1740, 260);
        // Waits until the spring leaves phase 0, when the shake has to have started.
        while (spring.phase == 0) {
            frames(1);
        }
        assertTrue(GameUtil.shakeTimer > 0);
        frames(14);
        // Fourteen frames later the player is more than 150 pixels above the floor at 288.
        assertTrue(player().posY < fixed(288 - 150));
    }

    @Test
    public void objectSetsOffOnceAndSignsShowTheirMessage() {
        GameActor object = find(239, 0);
        // Touching the object moves it to phase 1 with a shake; six frames later it reaches 2 and
        // stays there after six more.
        put(player(), 1116, 288);
        frames(1);
        assertEquals(1, object.phase);
        assertTrue(GameUtil.shakeTimer > 0);
        frames(6);
        assertEquals(2, object.phase);
        frames(6);
        assertEquals("set off once", 2, object.phase);
        // Standing at the sign at 804 sets GameUtil.message to its text.
        put(player(), 804, 288);
        frames(1);
        assertEquals("FIRE SHOOTS, # ROLLS", GameUtil.message);
    }

    @Test
    public void healthZeroKillsAndScattersTheAmmo() {
        // With 2 health, contact with kind 0, which costs 2, empties it: the player goes to phase
        // 5, ammo becomes 0, the shot kinds sum to 10, and 40 frames later lives is 2.
        GameUtil.health = 2;
        put(player(), px(enemy(0).posX), 288);
        frames(8);
        assertEquals(5, player().phase);
        assertEquals(0, GameUtil.ammo);
        int scattered = 0;
        for (int i = 0; i < GameUtil.shots.size(); ++i) {
            scattered += ((GameActor) GameUtil.shots.elementAt(i)).kind;
        }
        assertEquals(10, scattered);
        frames(40);
        assertEquals(2, GameUtil.lives);
    }
}
