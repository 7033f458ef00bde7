/*
 * Holds the state and per-tick behaviour of many kinds of game object in one class: the player,
 * enemies, turrets, shots, springs, fans, crumbling blocks, path platforms, lasers, signs, exits
 * and score popups. An init method sets the numeric type code, and update() and draw() dispatch on
 * that code. Positions, sizes and velocities are 16.16 fixed point, with 65536 per tile, and
 * sprite pixels are converted at 24 per tile. The player is driven by tick() and shots by
 * updateShot() rather than update(). Static fields hold player state that the instances share: the
 * movement mode, the ridden platform, invulnerability, the checkpoint and a buffered jump.
 */
import javax.microedition.lcdui.Graphics;

public final class GameActor {
    /**
     * Anchor in fixed point. For most types posX is the horizontal centre and posY the bottom
     * edge, as screenX, screenY and isOnScreen assume. Platforms use posX as their left edge, and
     * lasers use posY as the top of the beam.
     */
    public int posY;
    public int posX;
    public int width;
    public int height;
    public int spriteId;
    public int animId;
    /**
     * Transform code passed to GameUtil drawing and size queries; setFacingLeft uses 2 and 0,
     * while fans and lasers use other codes.
     */
    public int transform;
    public int animSeq;
    public int frameIndex;
    public boolean facingLeft;
    public int type;
    public int kind;
    /**
     * Each type reads phase in its own way. timer counts up for the player, fans and the exit
     * effect, and counts down for enemies, lasers and platforms.
     */
    public int phase;
    public int timer;
    /**
     * Bit set tested with hasFlag. Activation and popups set 8, enemy kinds 2 and 3 set 4, and a
     * ridden actor must keep 1 set or the player is released.
     */
    public int flags;
    /**
     * Per-tick motion in fixed point for walkers and shots; path platforms reuse both fields for
     * their path progress.
     */
    public int velocityX;
    public int velocityY;
    /**
     * Offset from the anchor to the current frame's top-left corner, plus that frame's size, all
     * in fixed point. They are recomputed only when the animation sequence is reset.
     */
    public int drawOffsetX;
    public int drawOffsetY;
    public int frameWidth;
    public int frameHeight;
    /**
     * Layout depends on kind: three ints per block for crumbling blocks, six ints of path data for
     * moving platforms.
     */
    public int[] segments;
    /**
     * Fan phase lengths indexed by phase. updateFan switches once timer exceeds the entry, so
     * phase 0 lasts 61 ticks and phase 1 lasts 85.
     */
    private static final int[] phaseDurations = {60, 84};
    /**
     * Fan orientation. initFan gives 1 and 2 a sideways area and any other value an area above the
     * fan, while the particle code treats 4 as vertical.
     */
    public int variant;
    /**
     * Fan airflow rectangle in fixed point, as top-left plus size. The player also reads hitY when
     * a fan is the current lift zone.
     */
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    /**
     * Screen pixel coordinates for the fan's 20 streaks, two ints each.
     */
    public int[] particles;
    /**
     * Turret countdown: shots left in the current burst while in phase 4, ticks left while in
     * cooldown phase 2.
     */
    public int waitCounter;

    // ── Static data ──

    public static final int[] shotDamage = {2, 3};
    /**
     * Per-tick enemy speed, about a sixth of a tile (65536 / 6). Kind 3 puts it in velocityY and
     * the other kinds in velocityX.
     */
    public static final int[] kindSpeeds = {10922, 10922, 10922, 10922};
    /**
     * Score, contact damage and starting hit points, each indexed by enemy kind 0 to 3.
     */
    public static final int[] kindPoints = {0, 10, 20, 20};
    public static final int[] kindDamage = {2, 1, 1, 1};
    public static final int[] kindHitPoints = {10, 9, 6, 6};

    /**
     * Enemy health. Only onShot and onStomped lower it.
     */
    public int hitPoints;
    /**
     * Player mode: 0 on foot with sprite 14, 1 rolling with sprite 15. It is static, so every
     * player method reads the same value.
     */
    public static int mode;
    /**
     * Platform the player rides, or null. While it is set, its per-tick displacement replaces
     * gravity.
     */
    private static GameActor grabbedActor;
    /**
     * Rolling phase to resume once the bounce animation of phase 3 ends.
     */
    private static int savedPhase;
    /**
     * Ticks of invulnerability left. Odd values hide the player in drawBlinking and hold the
     * animation in tick, which makes the sprite blink; canBeHurt requires zero.
     */
    private static int invulnerableTimer;
    /**
     * Last safe position recorded by saveCheckpoint; respawn returns the player here.
     */
    private static int savedX;
    private static int savedY;
    public static GameActor current;
    /**
     * Buffered rolling jump. jumpOff sets it to 4 and updateRolling decrements it each tick; a
     * bounce that ends while it is still zero or more jumps.
     */
    public static int jumpRequestTimer;
    private int segmentCount;
    /**
     * Laser timing: cycleMask has one bit per step of a cycleLength-step cycle, a set bit meaning
     * the beam is on, and cycleIndex is the current step.
     */
    private int cycleLength;
    private int cycleIndex;
    private int cycleMask;

    /**
     * Tests bounds against a 567978-square camera rectangle at cameraX, cameraY. Fans, platforms
     * and lasers supply their own bounds; the default case turns the bottom-centre anchor into a
     * top-left rectangle.
     */
    public final boolean isOnScreen() {
        switch (this.type) {
            case 240:
                return this.hitsRect();
            case 235:
                return this.overlapsCamera();
            case 238:
                return this.overlapsHitBelow();
            default:
                return GameUtil.rectsOverlap(GameUtil.cameraX, GameUtil.cameraY, 567978, 567978, this.posX - this.width / 2, this.posY - this.height, this.width, this.height);
        }
    }

    /**
     * Width and height depend on the transform too, so a later transform change needs another
     * updateSize, as initFan does.
     */
    private void setSpriteId(int id) {
        this.spriteId = id;
        this.updateSize();
    }

    /**
     * A new animation restarts at sequence 0, frame 0, and refreshes the draw offsets.
     */
    private void setAnimId(int id) {
        this.animId = id;
        this.setAnimSeq(0);
    }

    private void setSpriteAndAnim(int sprite, int anim) {
        this.setSpriteId(sprite);
        this.setAnimId(anim);
    }

    private void setAnimSeq(int i) {
        this.animSeq = i;
        this.frameIndex = 0;
        this.updateDrawOffsets();
    }

    /**
     * Used by the phase helpers, so that re-entering the current sequence does not restart its
     * animation.
     */
    private void setAnimSeqIfChanged(int seq) {
        if (this.animSeq != seq) {
            this.setAnimSeq(seq);
        }
    }

    private void updateSize() {
        int sheet = GameUtil.spriteSheet(this.spriteId);
        // Pixels to fixed point at 24 pixels per tile: a 48-pixel image gives (48 << 16) / 24 =
        // 131072, which is two tiles.
        this.width = (GameUtil.transformedWidth(sheet, this.transform) << 16) / 24;
        this.height = (GameUtil.transformedHeight(sheet, this.transform) << 16) / 24;
    }

    /**
     * The frame offsets are negated and converted, then made relative to the anchor by subtracting
     * half the width and the full height. posX + drawOffsetX, posY + drawOffsetY is then the
     * frame's top-left corner. advanceFrame does not call this, so the values describe the frame
     * that was current at the last sequence reset.
     */
    private void updateDrawOffsets() {
        int sheet = GameUtil.spriteSheet(this.spriteId);
        int frame = GameUtil.frameOf(GameUtil.animation(this.animId), this.animSeq, this.frameIndex);
        int frameW = GameUtil.frameWidth(sheet, frame, this.transform);
        int frameH = GameUtil.frameHeight(sheet, frame, this.transform);
        this.frameWidth = (frameW << 16) / 24;
        this.frameHeight = (frameH << 16) / 24;
        int offsetX = -GameUtil.frameOffsetX(sheet, frame, this.transform);
        int offsetY = -GameUtil.frameOffsetY(sheet, frame, this.transform);
        this.drawOffsetX = (offsetX << 16) / 24 - this.width / 2;
        this.drawOffsetY = (offsetY << 16) / 24 - this.height;
    }

    private void advanceFrame() {
        // Wraps to 0 after the last frame. Many update methods read frameIndex 0 right after this
        // call as one full loop of the animation.
        this.frameIndex = (this.frameIndex + 1) % GameUtil.frameCount(GameUtil.animation(this.animId), this.animSeq);
    }

    private int screenX() {
        return GameUtil.toScreenX(this.posX - this.width / 2);
    }

    private int screenY() {
        return GameUtil.toScreenY(this.posY - this.height);
    }

    /**
     * Types with custom visuals draw themselves; every other type draws its current animation
     * frame at the anchor.
     */
    public final void draw(final Graphics graphics) {
        if (this.type == 235) {
            this.drawSegments(graphics);
            return;
        }
        if (this.type == 240) {
            this.drawParticles(graphics);
            return;
        }
        if (this.type == 238) {
            this.drawLaser(graphics);
            return;
        }
        if (this.type == 247) {
            this.drawExit(graphics);
            return;
        }
        GameUtil.drawFrame(GameUtil.spriteSheet(this.spriteId), graphics, GameUtil.frameOf(GameUtil.animation(this.animId), this.animSeq, this.frameIndex), this.screenX(), this.screenY(), this.transform);
    }

    /**
     * Per-frame step for non-player objects. Types without a branch, including signs, exits and
     * the player type, only advance their animation.
     */
    public final void update() {
        if (this.type == 235) {
            this.updateSegments();
            return;
        }
        if (this.type == 245) {
            this.updateSpring();
            return;
        }
        if (this.type == 243) {
            this.updateTurret();
            return;
        }
        if (this.type == 231) {
            this.updateEnemy();
            return;
        }
        if (this.type == 240) {
            this.updateFan();
            return;
        }
        if (this.type == 230) {
            this.updatePopup();
            return;
        }
        if (this.type == 238) {
            this.updateCycleTimer();
            return;
        }
        if (this.type == 239) {
            this.updateFalling();
            return;
        }
        this.advanceFrame();
    }

    private void setFacingLeft(final boolean left) {
        this.facingLeft = left;
        this.transform = (left ? 2 : 0);
    }

    private void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
    }

    public final boolean hasFlag(final int flag) {
        return (this.flags & flag) != 0x0;
    }

    private void addFlag(final int flag) {
        this.flags |= flag;
    }

    public final void setFlag(final int flag, final boolean set) {
        if (set) {
            this.flags |= flag;
            return;
        }
        this.flags &= ~flag;
    }

    private void clearFlag(final int flag) {
        this.flags &= ~flag;
    }

    /**
     * Phase helpers: setPhase and setPhaseAndTimer leave the animation alone. resetPhase and
     * setPhaseAnimTimer also select the sequence with the same number as the phase. setPhaseSeq
     * picks the sequence separately and leaves timer unchanged.
     */
    private void setPhase(final int phase) {
        this.phase = phase;
        this.timer = 0;
    }

    private void setPhaseAndTimer(int phase, int time) {
        this.phase = phase;
        this.timer = time;
    }

    private void resetPhase(final int newPhase) {
        this.phase = newPhase;
        this.setAnimSeqIfChanged(newPhase);
        this.timer = 0;
    }

    private void setPhaseAnimTimer(final int newPhase, final int time) {
        this.phase = newPhase;
        this.setAnimSeqIfChanged(newPhase);
        this.timer = time;
    }

    private void setPhaseSeq(final int phase, final int seq) {
        this.phase = phase;
        this.setAnimSeqIfChanged(seq);
    }

    /**
     * GameUtil tests the move against the tile map using width and the current frame height, and
     * returns a bit set of what was hit. Callers then add dx plus GameUtil.correctionX to the
     * position, and mask out bit 8 before testing the result.
     */
    private int tryMoveX(int dx) {
        return GameUtil.collideX(this.posX, this.posY, this.width, this.frameHeight, dx);
    }

    private int tryMoveY(int dy) {
        return GameUtil.collideY(this.posX, this.posY, this.width, this.frameHeight, dy);
    }

    public final void initExit(final int x, final int y) {
        this.type = 247;
        this.setPosition(x, y);
        this.setSpriteId(22);
        this.setAnimId(39);
        this.resetPhase(0);
    }

    /**
     * Sets flag 8, enters phase 1 (which drawExit animates for 34 draws) and fires event 103.
     */
    public final void activate() {
        this.addFlag(8);
        this.resetPhase(1);
        GameUtil.triggerEvent(103);
    }

    /**
     * The effect's timer is advanced here in draw, not in update, so its pace follows draw calls.
     * It stops once timer reaches 35.
     */
    private void drawExit(final Graphics graphics) {
        if (this.phase == 1 && ++this.timer < 35) {
            final int sheet = GameUtil.spriteSheet(14);
            final int anim = GameUtil.animation(31);
            final int sheetWidth = GameUtil.imageWidth(sheet);
            final int sheetHeight = GameUtil.imageHeight(sheet);
            // Moves the figure right by up to one tile over the first 6 ticks. After tick 28 it
            // adds a fifth of a tile per tick to the right and rises one tile per tick. At timer
            // 30, x is posX + 65536 + 2 * 13107 and y is posY - 131072.
            final int effectX = this.posX + GameUtil.clamp(this.timer, 0, 6) * 65536 / 6 + GameUtil.max(this.timer - 28, 0) * 65536 / 5;
            final int screenEffectX = GameUtil.toScreenX(effectX);
            final int screenEffectY = GameUtil.toScreenY(this.posY - GameUtil.max(this.timer - 28, 0) * 196608 / 3);
            int drawSheet;
            int frame;
            int drawX;
            int drawHeight;
            // Ticks 1 to 5 play sequence 1 and ticks 6 to 25 sequence 7 of animation 31 on sheet
            // 14. Ticks 26 to 34 use sheet 15, frame 3 for two ticks and then frame 0.
            if (this.timer < 6) {
                drawSheet = sheet;
                frame = GameUtil.frameOf(anim, 1, this.timer % GameUtil.frameCount(anim, 1));
                drawX = screenEffectX - sheetWidth / 2;
                drawHeight = sheetHeight;
            }
            else {
                if (this.timer < 26) {
                    drawSheet = sheet;
                    frame = GameUtil.frameOf(anim, 7, this.timer % GameUtil.frameCount(anim, 7));
                    drawX = screenEffectX - sheetWidth / 2;
                    drawHeight = sheetHeight;
                }
                else {
                    final int endSheet = GameUtil.spriteSheet(15);
                    final int endWidth = GameUtil.imageWidth(endSheet);
                    final int endHeight = GameUtil.imageHeight(endSheet);
                    drawSheet = endSheet;
                    frame = ((this.timer < 28) ? 3 : 0);
                    drawX = screenEffectX - endWidth / 2;
                    drawHeight = endHeight;
                }
            }
            GameUtil.drawFramePlain(drawSheet, graphics, frame, drawX, screenEffectY - drawHeight);
        }
        GameUtil.drawFrame(GameUtil.spriteSheet(this.spriteId), graphics, GameUtil.frameOf(GameUtil.animation(this.animId), this.animSeq, this.frameIndex), this.screenX(), this.screenY(), this.transform);
    }

    /**
     * kind holds the message id that showSign passes to GameUtil.showMessage.
     */
    public final void initSign(final int x, final int y, final int kind) {
        this.type = 246;
        this.kind = kind;
        this.setPosition(x, y);
        this.setSpriteId(20);
        this.setAnimId(37);
        this.setAnimSeqIfChanged(7);
    }

    /**
     * Phase 0 until activateAlt. updateFalling then lets the phase 1 animation play once and parks
     * the object in phase 2.
     */
    public final void initFalling(final int x, final int y) {
        this.type = 239;
        this.setPosition(x, y);
        this.setSpriteId(28);
        this.setAnimId(44);
    }

    private void updateFalling() {
        this.advanceFrame();
        if (this.phase == 1 && this.frameIndex == 0) {
            this.resetPhase(2);
        }
    }

    public final void activateAlt() {
        this.addFlag(8);
        this.resetPhase(1);
        GameUtil.shakeScreen();
    }

    /**
     * Sets flag 8 at creation. Sequences 1 and up are moved down by half the sprite height.
     */
    public final void initScorePopup(final int animSeq, final int x, final int y) {
        this.type = 230;
        this.setSpriteAndAnim(30, 46);
        this.addFlag(8);
        this.setAnimSeqIfChanged(animSeq);
        int posY = y;
        if (animSeq >= 1) {
            posY += this.height / 2;
        }
        this.setPosition(x, posY);
    }

    /**
     * Plays the sequence once and then reports itself to GameUtil. A one-frame sequence finishes
     * on its first update.
     */
    private void updatePopup() {
        this.advanceFrame();
        if (this.frameIndex == 0) {
            GameUtil.onEffectFinished(this);
        }
    }

    /**
     * Builds an airflow rectangle of length size next to the fan. Variant 1 (transform 6) ends the
     * area at the right edge of the tile at x, so hitX = x + 65536 - size. Variant 2 (transform 5)
     * starts it at x. Any other variant extends it upward from y. Sideways fans move the anchor
     * down by half the height, so the area spans the sprite's rows.
     */
    public final void initFan(int x, int y, final int variant, final int size) {
        this.type = 240;
        this.setSpriteAndAnim(23, 40);
        this.variant = variant;
        int centerX;
        if (variant == 1) {
            this.transform = 6;
            this.updateSize();
            this.hitX = x + 65536 - size;
            centerX = x + (65536 - this.width / 2);
            y += this.height / 2;
            this.hitY = y - this.height;
            this.hitHeight = this.height;
            this.hitWidth = size;
        }
        else if (variant == 2) {
            this.transform = 5;
            this.updateSize();
            this.hitX = x;
            centerX = x + this.width / 2;
            y += this.height / 2;
            this.hitY = y - this.height;
            this.hitHeight = this.height;
            this.hitWidth = size;
        }
        else {
            this.hitX = x;
            this.hitY = y - size;
            centerX = x + this.width / 2;
            this.hitWidth = this.width;
            this.hitHeight = size;
        }
        this.setPosition(centerX, y);
        this.particles = new int[40];
        // Centre across the flow: the horizontal middle for variant 4, otherwise the vertical
        // middle. Streaks are scattered within 54613 of it on that axis and anywhere along the
        // flow on the other.
        final int middle = ((this.variant == 4) ? this.hitX : this.hitY) + (((this.variant == 4) ? this.hitWidth : this.hitHeight) / 2);
        // particles are stored as coordinate pairs, filled from the end
        int i = 40;
        // Each pass fills two entries, x at the higher index and y at the lower.
        while (--i >= 0) {
            if (this.variant == 4) {
                this.particles[i] = GameUtil.toScreenX(GameUtil.randomRange(middle - 54613, middle + 54613));
                --i;
                this.particles[i] = GameUtil.toScreenY(GameUtil.randomRange(0, this.hitHeight));
                continue;
            }
            this.particles[i] = GameUtil.toScreenX(GameUtil.randomRange(0, this.hitWidth));
            --i;
            this.particles[i] = GameUtil.toScreenY(GameUtil.randomRange(middle - 54613, middle + 54613));
        }
        this.resetPhase(0);
    }

    /**
     * Alternates phase 0 (no airflow) and phase 1 (airflow, tested by collidesWith and drawn with
     * streaks). resetPhase also switches to the matching animation and restarts the streak timer.
     */
    private void updateFan() {
        this.advanceFrame();
        if (++this.timer > GameActor.phaseDurations[this.phase]) {
            this.resetPhase((this.phase + 1) % 2);
        }
    }

    /**
     * A fan counts as on screen while any part of its airflow area is visible.
     */
    private boolean hitsRect() {
        return GameUtil.rectsOverlap(GameUtil.cameraX, GameUtil.cameraY, 567978, 567978, this.hitX, this.hitY, this.hitWidth, this.hitHeight);
    }

    /**
     * Hits only while the fan blows. The other actor is tested by its current frame box, anchor
     * plus draw offsets.
     */
    public final boolean collidesWith(final GameActor gameActor) {
        return this.phase == 1 && GameUtil.rectsOverlap(gameActor.posX + gameActor.drawOffsetX, gameActor.posY + gameActor.drawOffsetY, gameActor.frameWidth, gameActor.frameHeight, this.hitX, this.hitY, this.hitWidth, this.hitHeight);
    }

    /**
     * Each streak is a two-pixel line. Its position along the flow advances 3 to 7 pixels per
     * tick, chosen by the index modulo 5, and wraps within the flow length. Variant 4 streaks rise
     * from the bottom, variant 1 streaks move left from the right edge, and the rest move right
     * from the left edge. The fan sprite is drawn on top.
     */
    private void drawParticles(final Graphics graphics) {
        if (this.phase == 1) {
            graphics.setColor(0xFFFFEE);
            final int range = GameUtil.toScreenY((this.variant == 4) ? this.hitHeight : this.hitWidth);
            int i = 40;
            if (this.variant == 4) {
                final int bottom = GameUtil.toScreenY(this.hitY + this.hitHeight);
                while (--i >= 0) {
                    final int lineX = this.particles[i];
                    final int lineY = bottom - (this.particles[--i] + (3 + i % 5) * this.timer) % range;
                    graphics.drawLine(lineX, lineY - 1, lineX, lineY);
                }
            }
            else if (this.variant == 1) {
                final int right = GameUtil.toScreenX(this.hitX + this.hitWidth);
                while (--i >= 0) {
                    final int lineX = right - (this.particles[i] + (3 + i % 5) * this.timer) % range;
                    final int lineY = this.particles[--i];
                    graphics.drawLine(lineX - 1, lineY, lineX, lineY);
                }
            }
            else {
                final int left = GameUtil.toScreenX(this.hitX);
                while (--i >= 0) {
                    final int lineX = left + (this.particles[i] + (3 + i % 5) * this.timer) % range;
                    final int lineY = this.particles[--i];
                    graphics.drawLine(lineX - 1, lineY, lineX, lineY);
                }
            }
        }
        GameUtil.drawFrame(GameUtil.spriteSheet(this.spriteId), graphics, GameUtil.frameOf(GameUtil.animation(this.animId), this.animSeq, this.frameIndex), this.screenX(), this.screenY(), this.transform);
    }

    /**
     * Unflipped, the turret's left edge sits at x. Flipped, it faces left with its right edge at x
     * + 65536. It gets flag 8 and starts idle in phase 0.
     */
    public final void initTurret(final int x, final int y, final boolean flipped) {
        this.type = 243;
        this.setSpriteId(21);
        this.setAnimId(38);
        this.addFlag(8);
        if (flipped) {
            this.setFacingLeft(true);
            this.setPosition(x + (65536 - this.width / 2), y + this.height / 2);
        }
        else {
            this.setPosition(x + this.width / 2, y + this.height / 2);
        }
        this.resetPhase(0);
    }

    /**
     * Phase 0 idles until GameUtil.chance(10) succeeds, and phase 1 plays once. Phase 4 then fires
     * when its animation wraps, and phase 2 waits 60 ticks. After that it either fires again or,
     * on another successful chance, plays phase 3 once and returns to phase 0.
     */
    private void updateTurret() {
        this.advanceFrame();
        if (this.phase == 1) {
            if (this.frameIndex == 0) {
                this.startShoot();
            }
        }
        else if (this.phase == 3) {
            if (this.frameIndex == 0) {
                this.resetPhase(0);
            }
        }
        else if (this.phase == 4) {
            if (this.frameIndex == 0) {
                this.updateShooting();
            }
        }
        else if (this.phase == 2) {
            if (--this.waitCounter == 0) {
                if (GameUtil.chance(10)) {
                    this.resetPhase(3);
                }
                else {
                    this.startShoot();
                }
            }
        }
        else if (GameUtil.chance(10)) {
            this.resetPhase(1);
        }
    }

    private void updateShooting() {
        final int direction = this.facingLeft ? -1 : 1;
        // A kind 0 shot leaves the front edge at half height and moves a quarter tile per tick in
        // the facing direction. startShoot sets waitCounter to 1, so each burst is a single shot.
        GameUtil.spawnProjectile(0, this.posX + direction * this.width / 2, this.posY - this.height / 2, direction * 65536 / 4, 0);
        if (--this.waitCounter == 0) {
            this.startCooldown();
        }
    }

    private void startShoot() {
        this.waitCounter = 1;
        this.resetPhase(4);
    }

    private void startCooldown() {
        this.waitCounter = 60;
        this.resetPhase(2);
    }

    public final void initSpring(final int x, final int y) {
        this.type = 245;
        this.setSpriteAndAnim(19, 36);
        this.setPosition(x, y);
    }

    private void updateSpring() {
        this.advanceFrame();
        if (this.phase == 1 && this.frameIndex == 0) {
            this.resetPhase(0);
        }
    }

    /**
     * Phase 1 plays its animation once, then updateSpring returns to phase 0.
     */
    public final void activateOn() {
        GameUtil.playSound(70);
        this.resetPhase(1);
    }

    /**
     * No type code is set here, so shots are moved by updateShot rather than by update(). kind
     * picks the sequence and damage, and timer 60 is the lifetime of bouncing shots. The anchor
     * moves down half the height, so y marks the shot's centre.
     */
    public final void initShot(final int kind, final int x, final int y, final int velocityX, final int velocityY) {
        this.kind = kind;
        this.setSpriteId(29);
        this.setAnimId(45);
        this.setAnimSeqIfChanged(kind);
        this.timer = 60;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.setPosition(x, y + this.height / 2);
    }

    /**
     * Kind 0 flies straight and is removed when the horizontal result has bit 1. Kind 1 gains 4096
     * of downward speed per tick, capped at one tile per tick. The wall check comes first and only
     * reverses x that tick.
     */
    public final void updateShot() {
        this.advanceFrame();
        final int flags = this.tryMoveX(this.velocityX) & ~8;
        this.posX += this.velocityX + GameUtil.correctionX;
        if (this.kind == 1) {
            final int flags2 = this.tryMoveY(this.velocityY) & ~8;
            this.posY += this.velocityY + GameUtil.correctionY;
            this.velocityY = GameUtil.clamp(this.velocityY + 4096, -65536, 65536);
            if ((flags & 0x1) != 0x0) {
                this.velocityX = -this.velocityX;
            }
            else if ((flags2 & 0x4) != 0x0 || --this.timer < 0) {
                GameUtil.removeProjectile(this);
            }
            else if ((flags2 & 0x3) != 0x0) {
                // Bounce on vertical bits 1 or 2 at half speed: a shot falling at 36864 has 40960
                // after gravity and leaves at -20480.
                this.velocityY = -this.velocityY / 2;
            }
        }
        else if ((flags & 0x1) != 0x0) {
            GameUtil.removeProjectile(this);
        }
    }

    public final int getShotDamage() {
        // Kind 0 deals 2 and kind 1 deals 3.
        return GameActor.shotDamage[this.kind];
    }

    public final void initEnemy(final int kind, final int x, final int y) {
        this.type = 231;
        this.kind = kind;
        this.hitPoints = GameActor.kindHitPoints[this.kind];
        // Kinds 2 and 3 share sprite 27 and animation 43.
        final int spriteOffset = GameUtil.min(kind, 2);
        this.setSpriteId(25 + spriteOffset);
        this.setAnimId(41 + spriteOffset);
        if (this.kind == 3) {
            this.velocityY = GameActor.kindSpeeds[this.kind];
        }
        else {
            this.velocityX = GameActor.kindSpeeds[this.kind];
        }
        if (this.kind >= 2) {
            this.addFlag(4);
        }
        // No timer is set here. From a timer of 0 the first decrement gives -1, so the enemy walks
        // without pausing until a later phase sets a positive timer.
        this.setPosition(x, y);
    }

    public final int getKindDamage() {
        return GameActor.kindDamage[this.kind];
    }

    /**
     * Leaves a pause or hurt phase. Kind 0 also picks a random direction and a walk of 48 to 72
     * ticks before updateEnemy pauses it again; other kinds keep their direction with no
     * countdown.
     */
    private void startWalk() {
        this.resetPhase(0);
        if (this.kind == 0) {
            this.velocityX *= (GameUtil.randomBool() ? 1 : -1);
            this.setFacingLeft(this.velocityX < 0);
            this.timer = GameUtil.randomRange(48, 72);
        }
    }

    /**
     * Only phase 0 moves. Pause phase 1 and hurt phase 2 wait for timer to reach zero and then
     * return to walking.
     */
    private void updateEnemy() {
        this.advanceFrame();
        if (--this.timer == 0) {
            if (this.phase != 0) {
                this.startWalk();
            }
            else if (this.kind == 0) {
                this.setPhaseAnimTimer(1, 24);
            }
        }
        else if (this.phase == 0) {
            // Kinds 0 and 1 turn at walls (bits 1 or 8) and at ledges. Kind 1 also pauses 24 ticks
            // after each turn.
            if (this.kind <= 1) {
                final int hitX = GameUtil.collideX(this.posX, this.posY, this.width, this.height, this.velocityX);
                this.posX += this.velocityX + GameUtil.correctionX;
                if ((hitX & 0x9) != 0x0 || !GameUtil.hasGroundAhead(this.posX, this.posY, this.width, this.facingLeft)) {
                    this.velocityX = -this.velocityX;
                    this.setFacingLeft(!this.facingLeft);
                    if (this.kind == 1) {
                        this.setPhaseAnimTimer(1, 24);
                    }
                }
            }
            else if (this.kind == 2) {
                // Kind 2 ignores ledges and turns only at walls. It pauses 24 ticks but keeps its
                // walking animation.
                final int hitX = GameUtil.collideX(this.posX, this.posY, this.width, this.height, this.velocityX);
                this.posX += this.velocityX + GameUtil.correctionX;
                if ((hitX & 0x9) != 0x0) {
                    this.velocityX = -this.velocityX;
                    this.setPhaseAndTimer(1, 24);
                }
            }
            else {
                // Kind 3 patrols vertically. The collision correction is applied only on a hit,
                // together with the reversal and pause.
                final int hitY = GameUtil.collideY(this.posX, this.posY, this.width, this.height, this.velocityY);
                this.posY += this.velocityY;
                if ((hitY & 0x9) != 0x0) {
                    this.posY += GameUtil.correctionY;
                    this.velocityY = -this.velocityY;
                    this.setPhaseAndTimer(1, 24);
                }
            }
        }
    }

    /**
     * Kind 0 cannot be shot. Other kinds lose 3 per hit whatever shot struck them: kind 1 (9 HP)
     * dies on the third hit, kinds 2 and 3 (6 HP) on the second. Returns true only when hit and
     * still alive.
     */
    public final boolean onShot() {
        if (this.kind != 0) {
            this.hitPoints -= GameActor.shotDamage[1];
            if (this.hitPoints > 0) {
                GameUtil.playSound(66);
                return true;
            }
            this.onDefeat();
        }
        return false;
    }

    /**
     * Only kind 1 loses health, 5 per stomp, so it dies on the second stomp (9, 4, -1). Other
     * kinds just enter the 24-tick hurt phase 2 unless their health is already zero or less.
     */
    public final void onStomped() {
        if (this.kind == 1) {
            this.hitPoints -= 5;
        }
        if (this.hitPoints <= 0) {
            this.onDefeat();
        }
        else {
            GameUtil.playSound(67);
            this.setPhaseAnimTimer(2, 24);
        }
    }

    private void onDefeat() {
        GameUtil.playSound(68);
        // The same kindPoints value is added to the score and shown as a popup at the enemy's top.
        GameUtil.addScore(GameActor.kindPoints[this.kind]);
        GameUtil.spawnScorePopup(this.posX, this.posY - this.height, GameActor.kindPoints[this.kind]);
        GameUtil.removeEnemy(this);
    }

    public final boolean isNotHurt() {
        return this.phase != 2;
    }

    /**
     * From phase 0, standUp puts the player on foot with sprite 14, at rest with zero velocity.
     */
    public final void initPlayer(final int x, final int y) {
        this.type = 255;
        this.setPosition(x, y);
        this.standUp();
    }

    /**
     * Per-frame player step. Invulnerability counts down first, and frames advance only on even
     * values. saveCheckpoint runs last, so it sees this frame's final position.
     */
    public final void tick() {
        ++this.timer;
        if (GameActor.invulnerableTimer > 0) {
            --GameActor.invulnerableTimer;
        }
        if (GameActor.invulnerableTimer % 2 == 0) {
            this.advanceFrame();
        }
        if (GameActor.mode == 0) {
            this.updateOnFoot();
        }
        else {
            this.updateRolling();
        }
        this.saveCheckpoint();
    }

    /**
     * On-foot phases: 0 standing (switches to sequence 7 at 36 ticks), 1 walking, 2 hurt, 3
     * jumping, 4 falling, 5 dying. Hurt freezes physics for 6 ticks, then dies if health is gone
     * or falls. Phases 5 and 6 lose a life after more than 36 ticks, with physics still running.
     */
    private void updateOnFoot() {
        if (this.phase == 2) {
            if (this.timer > 6) {
                releaseGrabbed();
                if (GameUtil.health <= 0) {
                    this.onDeath();
                    return;
                }
                this.startFalling();
            }
        }
        else {
            if (this.phase == 0) {
                if (this.timer == 36) {
                    this.setAnimSeqIfChanged(7);
                }
            }
            else if (this.phase == 5) {
                if (this.timer > 36) {
                    this.onLifeLost();
                }
            }
            else if (this.phase == 6 && this.timer > 36) {
                this.onLifeLost();
            }
            this.updatePhysics();
        }
    }

    /**
     * Rolling phases: 0 grounded, 1 rising, 2 falling, 3 bounce animation. When the bounce
     * animation wraps, a buffered jump is taken; otherwise the phase saved by bounceOff resumes.
     */
    private void updateRolling() {
        --GameActor.jumpRequestTimer;
        if (this.phase == 3 && this.frameIndex == 0) {
            releaseGrabbed();
            if (GameActor.jumpRequestTimer >= 0) {
                this.jumpOff();
            }
            else {
                this.restorePhase();
            }
        }
        this.updateRollingPhysics();
    }

    /**
     * Stops horizontal motion and returns to phase 0; vertical velocity is kept.
     */
    public final void reset() {
        this.timer = 0;
        this.velocityX = 0;
        this.resetPhase(0);
    }

    /**
     * Lands the player: walking (1) if there is horizontal speed, standing (0) otherwise.
     */
    private void resetMotion() {
        this.timer = 0;
        this.velocityY = 0;
        this.resetPhase((this.velocityX != 0) ? 1 : 0);
    }

    private int getDeltaX() {
        // The displacement of a path platform since its last savePreviousPosition, which a rider
        // adds to its own motion. Crumbling blocks (kind 0) store other data in segments and
        // report no movement.
        if (this.kind == 0) {
            return 0;
        }
        return this.posX - this.segments[4];
    }

    private int getDeltaY() {
        if (this.kind == 0) {
            return 0;
        }
        return this.posY - this.segments[5];
    }

    private void updatePhysics() {
        final GameActor wind = GameUtil.windZone;
        final GameActor lift = GameUtil.liftZone;
        if (wind != null) {
            // Variant 1 blows toward negative x and variant 2 toward positive x. Walking with the
            // wind multiplies velocityX by 4/3, and any other walking case halves it, compounding
            // each tick. In the air, speed becomes half a tile per tick in the wind's direction.
            // Standing players are not pushed.
            if (this.phase == 1) {
                if ((wind.variant == 1 && this.velocityX < 0) || (wind.variant == 2 && this.velocityX > 0)) {
                    this.velocityX = 4 * this.velocityX / 3;
                }
                else {
                    this.velocityX /= 2;
                }
            }
            else if (this.phase != 0) {
                this.velocityX = ((wind.variant == 1) ? -1 : 1) * 65536 / 2;
            }
        }
        if (lift != null) {
            // The upward push grows with the feet's depth below the lift area's top, up to 8192
            // per tick at one tile deep, and the result is clamped to half a tile per tick. At
            // half a tile deep the push is 4096, which cancels the gravity added below when not
            // riding.
            this.velocityY = GameUtil.clamp(this.velocityY - GameUtil.lerp(0, 8192, GameUtil.clamp(this.posY - lift.hitY, 0, 65536)), -32768, 32768);
        }
        boolean grabbed = GameActor.grabbedActor != null;
        // A ridden actor that has lost flag 1 releases the player, who falls normally this tick.
        if (grabbed && !GameActor.grabbedActor.hasFlag(1)) {
            releaseGrabbed();
            grabbed = false;
        }
        int moveX = this.velocityX;
        int moveY;
        // Riding replaces gravity with the platform's own displacement, plus the player's
        // horizontal speed.
        if (grabbed) {
            moveX += GameActor.grabbedActor.getDeltaX();
            moveY = GameActor.grabbedActor.getDeltaY();
        }
        else {
            this.velocityY = GameUtil.clamp(this.velocityY + 4096, -65536, 65536);
            moveY = this.velocityY;
        }
        // Horizontal is resolved before vertical, each with GameUtil's correction, and bit 8 of
        // each result is ignored.
        final int flags = this.tryMoveX(moveX) & ~8;
        this.posX += moveX + GameUtil.correctionX;
        final int flags2 = this.tryMoveY(moveY) & ~8;
        this.posY += moveY + GameUtil.correctionY;
        // Bit 4 from either axis kills the player. Other vertical contact ends a fall, turns a
        // jump into a fall, or zeroes vertical speed on the ground. With no contact and downward
        // speed, phases below 4 start falling.
        if (this.isActive()) {
            if (((flags | flags2) & 0x4) != 0x0) {
                this.onDeath();
            }
            else if (flags2 != 0) {
                releaseGrabbed();
                if (this.phase == 4) {
                    this.resetMotion();
                }
                else if (this.phase == 3) {
                    this.startFalling();
                }
                else if (this.phase <= 1) {
                    this.velocityY = 0;
                }
            }
            else if (this.velocityY > 0) {
                if (this.phase < 4) {
                    this.resetPhase(4);
                }
            }
        }
    }

    public final boolean isActive() {
        // False only while dying on foot; every rolling phase counts as active.
        return GameActor.mode == 1 || (GameActor.mode == 0 && this.phase != 5);
    }

    /**
     * Same order as updatePhysics without wind or lift. A horizontal bit 1 bounces off the wall at
     * once. Vertical contact lands a fall through landRolling, cuts a rise short, or zeroes speed
     * on the ground.
     */
    private void updateRollingPhysics() {
        boolean grabbed = GameActor.grabbedActor != null;
        if (grabbed && !GameActor.grabbedActor.hasFlag(1)) {
            releaseGrabbed();
            grabbed = false;
        }
        int moveX = this.velocityX;
        int moveY;
        if (grabbed) {
            moveX += GameActor.grabbedActor.getDeltaX();
            moveY = GameActor.grabbedActor.getDeltaY();
        }
        else {
            this.velocityY = GameUtil.clamp(this.velocityY + 4096, -65536, 65536);
            moveY = this.velocityY;
        }
        int hitX = this.tryMoveX(moveX) & ~8;
        this.posX += moveX + GameUtil.correctionX;
        if ((hitX & 0x1) != 0x0) {
            this.bounceOff(false);
        }
        int hitY = this.tryMoveY(moveY) & ~8;
        this.posY += moveY + GameUtil.correctionY;
        if (((hitX | hitY) & 0x4) != 0x0) {
            this.onDeath();
            return;
        }
        if (hitY != 0) {
            releaseGrabbed();
            if (this.phase == 2) {
                this.landRolling();
            }
            else if (this.phase == 1) {
                this.startFalling();
            }
            else if (this.phase == 0) {
                this.velocityY = 0;
            }
        }
        else if (this.velocityY > 0) {
            if (this.phase < 2) {
                this.setPhase(2);
            }
        }
    }

    private void resetVelocity() {
        this.velocityY = 0;
        this.setPhase(0);
    }

    public final void startRolling() {
        // Only from standing or walking. mode is set before pickSpeed, so the rolling speed 19114
        // applies in the facing direction.
        if (this.phase <= 1) {
            GameActor.mode = 1;
            this.velocityX = GameActor.pickSpeed() * (this.facingLeft ? -1 : 1);
            this.setSpriteAndAnim(15, 32);
            this.setPhaseSeq(0, 0);
        }
    }

    private void clearMode() {
        GameActor.mode = 0;
        this.setSpriteAndAnim(14, 31);
    }

    private static int pickSpeed() {
        // Fixed-point speed per tick for the current mode: 13653 on foot, 19114 rolling.
        return (GameActor.mode == 0) ? 13653 : 19114;
    }

    public final boolean isWalking() {
        return this.phase == 1;
    }

    /**
     * Drops through the tile row holding the feet only when the tiles across the width combine to
     * exactly 2, with bit 8 ignored. Tiles 2 and 2 give 2 and allow it, while 2 and 1 give 3 and
     * block it. The 4096 nudge moves the feet into that row first. Never while riding a platform.
     */
    public final void dropThrough() {
        if (this.phase <= 1 && GameActor.grabbedActor == null) {
            final int tileY = this.posY >> 16;
            final int leftTile = this.posX - this.width / 2 >> 16;
            final int rightTile = this.posX + this.width / 2 >> 16;
            int tiles = 0;
            for (int i = leftTile; i <= rightTile; ++i) {
                tiles |= GameUtil.tileAt(i, tileY);
            }
            if ((tiles & ~8) == 2) {
                this.posY += 4096;
                this.startFalling();
            }
        }
    }

    public final boolean isFalling() {
        // The falling phase of either mode: 4 on foot, 2 rolling.
        return (this.phase == 4 && GameActor.mode == 0) || (this.phase == 2 && GameActor.mode == 1);
    }

    /**
     * Launches upward at the speed cap of one tile per tick: the jump phase with sequence 6 on
     * foot, the rising phase when rolling.
     */
    public final void springJump() {
        GameUtil.playSound(70);
        GameUtil.shakeScreen();
        this.velocityY = -65536;
        if (GameActor.mode == 0) {
            this.setPhaseSeq(3, 6);
        }
        else {
            this.setPhase(1);
        }
    }

    /**
     * Uses the same upward speeds as jump (38229) and jumpOff (43690).
     */
    public final void stompBounce() {
        if (GameActor.mode == 0) {
            this.velocityY = -38229;
            this.resetPhase(3);
        }
        else {
            this.velocityY = -43690;
            this.setPhaseSeq(1, 0);
        }
    }

    private void startFalling() {
        this.velocityY = 0;
        if (GameActor.mode == 0) {
            this.resetPhase(4);
        }
        else {
            this.setPhase(2);
        }
        // A one-step upward probe whose GameUtil.correctionY is applied, adjusting the position
        // against the tiles before the fall begins.
        this.tryMoveY(-1);
        this.posY += GameUtil.correctionY;
    }

    public final void jump(final int direction) {
        // Only from standing or walking with headroom. The direction bits steer as in
        // applyDirection, and any ridden platform is released first.
        if (this.phase <= 1 && this.hasHeadroom()) {
            releaseGrabbed();
            this.applyDirection(direction);
            this.velocityY = -38229;
            this.resetPhase(3);
        }
    }

    private boolean hasHeadroom() {
        // Looks at the tile one tile above the top of the current frame, in the centre column; bit
        // 1 there blocks jumping.
        return (GameUtil.tileAt(this.posX >> 16, this.posY - this.frameHeight - 65536 >> 16) & 0x1) == 0x0;
    }

    public final void jumpOff() {
        // Jumps at once from the ground or mid-bounce with headroom; otherwise the request is
        // buffered for updateRolling.
        if (this.hasHeadroom() && (this.phase == 0 || this.phase == 3)) {
            releaseGrabbed();
            this.velocityY = -43690;
            this.setPhaseSeq(1, 0);
        }
        else {
            GameActor.jumpRequestTimer = 4;
        }
    }

    /**
     * A floor bounce sends two thirds of the landing speed back up and switches to rising, so
     * 32768 down becomes -21845. A wall bounce reverses speed and facing. The resulting phase is
     * saved, then phase 3 plays sequence 2 for floors or 1 for walls.
     */
    private void bounceOff(final boolean vertical) {
        if (vertical) {
            this.setPhase(1);
            this.velocityY = -2 * this.velocityY / 3;
        }
        else {
            this.velocityX = -this.velocityX;
            this.setFacingLeft(!this.facingLeft);
        }
        GameActor.savedPhase = this.phase;
        this.setPhaseSeq(3, vertical ? 2 : 1);
    }

    private void restorePhase() {
        this.setPhaseSeq(GameActor.savedPhase, 0);
    }

    public final void applyDirection(final int direction) {
        // Bit 2 (right) takes precedence over bit 1 (left). With neither bit set, speed and facing
        // are unchanged.
        if ((direction & 0x2) != 0x0) {
            this.velocityX = GameActor.pickSpeed();
            this.setFacingLeft(false);
        }
        else if ((direction & 0x1) != 0x0) {
            this.velocityX = -GameActor.pickSpeed();
            this.setFacingLeft(true);
        }
    }

    public final boolean isBouncing() {
        return this.phase >= 3;
    }

    public final void applyInput(final int direction) {
        // Steers only on the ground. A standing player switches to walking even with no direction
        // bit, keeping its current speed.
        if (this.phase == 0 || this.phase == 1) {
            this.applyDirection(direction);
            if (!this.isWalking()) {
                this.resetPhase(1);
            }
        }
    }

    public final void drawBlinking(final Graphics graphics) {
        // Skips odd invulnerability ticks so the player blinks. While dying the sprite is drawn 4
        // pixels lower.
        if (GameActor.invulnerableTimer % 2 == 0) {
            int screenY = this.screenY();
            if (this.phase == 5) {
                screenY += 4;
            }
            GameUtil.drawFrame(GameUtil.spriteSheet(this.spriteId), graphics, GameUtil.frameOf(GameUtil.animation(this.animId), this.animSeq, this.frameIndex), this.screenX(), screenY, this.transform);
        }
    }

    /**
     * The previous platform is released before the new one is notified. The player snaps to the
     * platform's top with its fall cancelled. With velocityY already zero, a rolling fall always
     * lands through resetVelocity rather than a bounce.
     */
    public final void grab(final GameActor gameActor) {
        releaseGrabbed();
        gameActor.onGrabbed();
        GameActor.grabbedActor = gameActor;
        this.posY = gameActor.posY;
        this.velocityY = 0;
        if (this.isActive()) {
            if (GameActor.mode == 0) {
                this.resetMotion();
            }
            else if (this.phase == 2) {
                this.landRolling();
            }
        }
    }

    private void landRolling() {
        // Bounces when landing faster than 21845 per tick (a third of a tile); otherwise it stops
        // vertically and rolls on.
        if (this.velocityY > 21845) {
            this.bounceOff(true);
        }
        else {
            this.resetVelocity();
        }
    }

    private static void releaseGrabbed() {
        // The platform is notified before the shared reference is cleared.
        if (GameActor.grabbedActor != null) {
            GameActor.grabbedActor.onReleased();
            GameActor.grabbedActor = null;
        }
    }

    public static void showSign(final GameActor gameActor) {
        GameUtil.showMessage(gameActor.kind);
    }

    /**
     * Items up to 2 always add score with a popup. Health (4), lives (3) and ammo (6) are refused
     * at exactly 5, 12 and 99. Item 5 grants value / 83 ticks of invulnerability. Other item
     * numbers count as applied with no effect. Sound 64 plays only when the item was applied.
     */
    public final boolean applyItem(final int item, final int x, final int y) {
        final int value = GameUtil.itemValue(item);
        boolean applied = true;
        if (item <= 2) {
            GameUtil.addScore(value);
            GameUtil.spawnScorePopup(x, y, value);
        }
        else if (item == 4) {
            if (applied = (GameUtil.health != 5)) {
                GameUtil.addHealth(value);
            }
        }
        else if (item == 3) {
            if (applied = (GameUtil.lives != 12)) {
                GameUtil.addLives(value);
            }
        }
        else if (item == 5) {
            setInvulnerable(value / 83);
        }
        else if (item == 6) {
            if (applied = (GameUtil.ammo != 99)) {
                GameUtil.addAmmo(value);
            }
        }
        if (applied) {
            GameUtil.playSound(64);
        }
        return applied;
    }

    private static void setInvulnerable(final int frames) {
        GameActor.invulnerableTimer = frames;
    }

    public final void hurt(final int amount) {
        // Ignored with cheat 0 or when canBeHurt fails. The player leaves rolling, stops, takes
        // damage and enters hurt phase 2, with 36 ticks of invulnerability unless health reached
        // 0.
        if (!GameUtil.isCheatEnabled(0) && canBeHurt()) {
            this.clearMode();
            this.velocityX = 0;
            GameUtil.damage(amount);
            GameUtil.playSound(65);
            this.resetPhase(2);
            if (GameUtil.health != 0) {
                setInvulnerable(36);
            }
        }
    }

    private void onDeath() {
        this.clearMode();
        // With cheat 0 the player just lands in place.
        if (GameUtil.isCheatEnabled(0)) {
            this.resetMotion();
        }
        else {
            GameUtil.playSound(69);
            this.resetPhase(5);
            this.velocityX = 0;
            // Each remaining ammo unit is thrown as a kind 1 shot to a random side, up to half a
            // tile off centre and one tile above the feet. The ammo count is then cleared.
            for (int spawnY = this.posY - 65536, i = GameUtil.ammo; --i >= 0;) {
                final int direction = GameUtil.randomBool() ? -1 : 1;
                GameUtil.spawnProjectile(1, this.posX + direction * GameUtil.randomRange(0, 32768), spawnY, direction * 65536 / 8, -13107);
            }
            GameUtil.removeAmmo(GameUtil.ammo);
        }
    }

    private void respawn() {
        // Refills health to 5, returns to the checkpoint and grants 48 ticks of invulnerability.
        GameUtil.health = 5;
        this.setPosition(GameActor.savedX, GameActor.savedY);
        this.resetMotion();
        setInvulnerable(48);
    }

    private void onLifeLost() {
        GameUtil.loseLife();
        if (GameUtil.lives == 0) {
            GameUtil.gameOver();
        }
        else {
            this.respawn();
        }
    }

    private void saveCheckpoint() {
        // Records only on steady footing, never while riding: standing or walking on foot, or
        // rolling on the ground or in a floor bounce (phase 3, sequence 2).
        if (this.isActive() && GameActor.grabbedActor == null && ((GameActor.mode == 0 && this.phase <= 1) || (GameActor.mode == 1 && (this.phase == 0 || (this.phase == 3 && this.animSeq == 2))))) {
            GameActor.savedX = this.posX;
            GameActor.savedY = this.posY;
        }
    }

    public final void shootProjectile() {
        if (GameUtil.ammo > 0) {
            // Costs one ammo. The kind 1 shot leaves at half height, a quarter tile per tick
            // forward and a quarter tile per tick upward.
            final int speed = (this.facingLeft ? -1 : 1) * 65536 / 4;
            GameUtil.removeAmmo(1);
            GameUtil.spawnProjectile(1, this.posX, this.posY - this.height / 2, speed, -16384);
        }
    }

    public static boolean canBeHurt() {
        return GameActor.invulnerableTimer == 0 && GameUtil.health > 0;
    }

    public final void standUp() {
        // Leaves rolling from any phase. Grounded or bouncing ends at rest, rolling fall (2)
        // becomes on-foot fall (4), and other phases become a jump (3). The size may change with
        // the sprite, so the position is probed one step left and right and, when airborne,
        // upward, applying the correction after each probe.
        final int phase = this.phase;
        this.clearMode();
        if (phase == 0 || phase == 3) {
            this.velocityY = this.velocityX = 0;
            this.resetMotion();
        }
        else {
            this.resetPhase((phase != 2) ? 3 : 4);
        }
        this.tryMoveX(-1);
        this.posX += GameUtil.correctionX;
        this.tryMoveX(1);
        this.posX += GameUtil.correctionX;
        if (this.phase != 0) {
            this.tryMoveY(-1);
            this.posY += GameUtil.correctionY;
        }
    }

    public final void initBlocks(final int x, final int y, final int count) {
        // A row of count one-tile blocks starting at x; width is overwritten to match. The
        // zero-filled array starts every block intact in state 0.
        this.setupPlatform(0, x, y);
        this.segmentCount = count;
        this.segments = new int[this.segmentCount * 3];
        this.width = this.segmentCount * 65536;
    }

    public final void initPausingPlatform(final int startX, final int startY, final int endX, final int endY, final int duration, final int pause) {
        // Kind 1 waits about pause / 83 ticks in phase 0 before its first move.
        this.initMovingPlatform(1, startX, startY, endX, endY, duration);
        this.setPhaseAnimTimer(0, pause / 83);
    }

    public final void initMovingPlatform(final int kind, final int startX, final int startY, final int endX, final int endY, final int duration) {
        // Starts at the path's start with zero progress.
        this.setupPlatform(kind, startX, startY);
        // [0..1] start, [2..3] end, [4..5] position of the previous frame
        this.segments = new int[6];
        this.segments[4] = startX;
        this.segments[0] = startX;
        this.segments[5] = startY;
        this.segments[1] = startY;
        this.segments[2] = endX;
        this.segments[3] = endY;
        // A step of 65536 * 83 / duration crosses the path in about duration / 83 ticks: duration
        // 830 gives a step of 6553 and about 10 ticks. A duration of 0 throws on the integer
        // division. Kind 2 starts with a negative step that onGrabbed flips forward.
        this.velocityX = 5439488 / duration;
        this.velocityY = 0;
        if (kind == 2) {
            this.reverseDirection();
        }
    }

    private void setupPlatform(final int kind, final int x, final int y) {
        this.type = 235;
        this.kind = kind;
        // Sprite and animation follow the kind; height is a fixed quarter tile whatever the
        // sprite.
        this.setSpriteAndAnim(16 + kind, 33 + kind);
        this.height = 16384;
        this.setPosition(x, y);
    }

    private void reverseDirection() {
        this.velocityX = -this.velocityX;
    }

    /**
     * Blocks are drawn right to left, 24 pixels apart, from the row's right edge, skipping state
     * 2. Path platforms draw one frame with posX as the left edge.
     */
    private void drawSegments(final Graphics graphics) {
        final int screenY = GameUtil.toScreenY(this.posY);
        if (this.kind == 0) {
            int screenX = GameUtil.toScreenX(this.posX + this.width);
            int index = this.segmentCount * 3;
            int block = this.segmentCount;
            while (--block >= 0) {
                index -= 3;
                screenX -= 24;
                final int state = this.segments[index];
                if (state != 2) {
                    final int frame = GameUtil.frameOf(GameUtil.animation(this.animId), state, this.segments[index + 2]);
                    GameUtil.drawFrame(GameUtil.spriteSheet(this.spriteId), graphics, frame, screenX, screenY, this.transform);
                }
            }
        }
        else {
            final int frame = GameUtil.frameOf(GameUtil.animation(this.animId), this.animSeq, this.frameIndex);
            GameUtil.drawFrame(GameUtil.spriteSheet(this.spriteId), graphics, frame, GameUtil.toScreenX(this.posX), screenY, this.transform);
        }
    }

    private void updateSegments() {
        if (this.kind == 0) {
            this.updateBlocks();
            return;
        }
        if (this.kind == 1) {
            this.updatePausingPlatform();
            return;
        }
        this.updateMovingPlatform();
    }

    /**
     * State 0 is intact, 1 plays its animation once, 2 is absent for a 25-tick countdown, and 3
     * plays once before wrapping to 0. States 1 and 3 advance when their frame wraps.
     */
    private void updateBlocks() {
        int index = this.segmentCount * 3;
        int block = this.segmentCount;
        while (--block >= 0) {
            index -= 3;
            final int state = this.segments[index];
            this.segments[index + 2] = (this.segments[index + 2] + 1) % GameUtil.frameCount(GameUtil.animation(this.animId), state);
            if (state != 0) {
                if (state == 2) {
                    if (--this.segments[index + 1] < 0) {
                        this.advanceBlock(block);
                    }
                    continue;
                }
                if (this.segments[index + 2] == 0) {
                    this.advanceBlock(block);
                }
            }
        }
    }

    /**
     * Phase 0 waits. Phase 1 plays a 29-tick animation before moving. Phase 2 moves until either
     * end, then flips direction and waits 37 ticks. Resting phases update the saved position, so
     * riders get zero displacement.
     */
    private void updatePausingPlatform() {
        this.advanceFrame();
        if (this.phase == 0) {
            this.savePreviousPosition();
            if (--this.timer < 0) {
                this.setPhaseAnimTimer(1, 28);
            }
        }
        else if (this.phase == 1) {
            this.savePreviousPosition();
            if (--this.timer < 0) {
                this.resetPhase(2);
            }
        }
        else if (this.phase == 2) {
            this.moveAlongPath();
            if (this.velocityY == 65536 || this.velocityY == 0) {
                this.reverseDirection();
                this.setPhaseAnimTimer(0, 36);
            }
        }
    }

    private void updateMovingPlatform() {
        this.advanceFrame();
        // Moves only in phase 1. Reaching the start parks the platform in phase 0 and reaching the
        // end parks it in phase 2. Grab and release flip the step, so a kind 2 platform carries
        // its rider to the end and returns after release.
        if (this.phase == 1) {
            this.moveAlongPath();
            if (this.velocityY == 0) {
                this.resetPhase(0);
                return;
            }
            if (this.velocityY == 65536) {
                this.resetPhase(2);
            }
        }
        else {
            this.savePreviousPosition();
        }
    }

    // velocityY holds the progress along the path, velocityX the step per frame
    private void moveAlongPath() {
        // Progress is clamped to 0..65536, so it equals exactly 0 or 65536 at the ends, which the
        // callers test.
        this.savePreviousPosition();
        this.velocityY = GameUtil.clamp(this.velocityY + this.velocityX, 0, 65536);
        this.posX = GameUtil.lerp(this.segments[0], this.segments[2], this.velocityY);
        this.posY = GameUtil.lerp(this.segments[1], this.segments[3], this.velocityY);
    }

    private void savePreviousPosition() {
        this.segments[4] = this.posX;
        this.segments[5] = this.posY;
    }

    private void onGrabbed() {
        // Kind 2 starts moving when ridden; its step was kept pointing back while idle.
        if (this.kind == 2) {
            this.resetPhase(1);
            this.reverseDirection();
        }
    }

    private void onReleased() {
        // Kind 2 heads back toward the start, leaving parked phase 2 if it had reached the end.
        // Flag bits 1 and 2 are cleared for every kind.
        if (this.kind == 2) {
            if (this.phase == 2) {
                this.resetPhase(1);
            }
            this.reverseDirection();
        }
        this.clearFlag(3);
    }

    private boolean overlapsCamera() {
        return GameUtil.rectsOverlap(GameUtil.cameraX, GameUtil.cameraY, 567978, 567978, this.posX, this.posY, this.width, this.height);
    }

    public final boolean isSteppedOnBy(final GameActor gameActor) {
        // An actor moving up from below never lands. The tested strip runs from the feet up by
        // this tick's vertical distance.
        if (gameActor.velocityY < 0 && gameActor.posY > this.posY) {
            return false;
        }
        boolean hit = false;
        final int left = gameActor.posX - gameActor.width / 2;
        if (GameUtil.rectsOverlap(this.posX, this.posY, this.width, this.height, left, gameActor.posY - Math.abs(gameActor.velocityY), gameActor.width, Math.abs(gameActor.velocityY))) {
            // Only blocks in states 0 and 1 under the actor count as ground, and touching an
            // intact block starts it crumbling.
            if (this.kind == 0) {
                final int right = left + gameActor.width;
                // Block range relative to posX: with posX at 10 tiles and the actor spanning 11.5
                // to 12 tiles, first is 1 and last is min(count, 3), so blocks 2 and 1 are
                // checked.
                final int last = GameUtil.min(this.segmentCount, 1 + (right - this.posX >> 16));
                final int first = GameUtil.max(0, left - this.posX >> 16);
                int block = last;
                while (--block >= first) {
                    final int state = this.segments[block * 3];
                    if (state < 2) {
                        if (state == 0) {
                            this.advanceBlock(block);
                        }
                        hit = true;
                    }
                }
            }
            else {
                hit = true;
            }
        }
        return hit;
    }

    // each block uses three entries: state, countdown, frame
    private void advanceBlock(final int block) {
        // Moves to the next of four states with a countdown of 24 and the animation restarted.
        int index = block * 3;
        this.segments[index] = (this.segments[index] + 1) % 4;
        index++;
        this.segments[index] = 24;
        index++;
        this.segments[index] = 0;
    }

    /**
     * Height is read from the sprite before it is overwritten. The emitter hangs under the first
     * solid tile above y, and the beam runs down to one sprite height above y. cycleIndex starts
     * on the last step, so the first advanceCycle moves to step 0 and compares it with the last
     * step.
     */
    public final void initLaser(final int x, final int y, final int length, final int mask) {
        this.type = 238;
        this.setSpriteId(24);
        this.timer = 20;
        this.cycleLength = length;
        this.cycleIndex = length - 1;
        this.cycleMask = mask;
        this.setPosition(x, findCeiling(x, y) + this.height);
        this.height = y - this.posY - this.height;
        this.advanceCycle();
    }

    private static int findCeiling(final int x, final int y) {
        // Scans rows upward from y's row and returns the bottom edge of the first tile with bit 1.
        // The loop has no limit of its own and ends only on such a tile.
        int tileY = y >> 16;
        final int tileX = x >> 16;
        do {
            tileY--;
        } while ((GameUtil.tileAt(tileX, tileY) & 1) == 0);
        return tileY + 1 << 16;
    }

    private void advanceCycle() {
        // Phase 4 while on. While off: 0 if the next step is off, 1 if it is on. Just after
        // turning off: 2 if the next step is off, 3 if it is on. Mask 6 (binary 0110) over 4 steps
        // gives 1, 4, 4, 2.
        final boolean wasOn = this.isCycleOn(this.cycleIndex);
        this.cycleIndex = (this.cycleIndex + 1) % this.cycleLength;
        final boolean isOn = this.isCycleOn(this.cycleIndex);
        final boolean nextOn = this.isCycleOn(this.cycleIndex + 1);
        if (isOn) {
            this.phase = 4;
            return;
        }
        if (wasOn == isOn) {
            this.phase = isOn == nextOn ? 0 : 1;
            return;
        }
        this.phase = isOn == nextOn ? 2 : 3;
    }

    private boolean isCycleOn(final int step) {
        return ((1 << step % this.cycleLength) & this.cycleMask) != 0;
    }

    private void updateCycleTimer() {
        // Each step lasts 20 ticks; beamState and drawLaser see timer run from 20 down to 1.
        if (--this.timer == 0) {
            this.advanceCycle();
            this.timer = 20;
        }
    }

    private static void drawBeam(final Graphics graphics, final int x, final int y, final int beamWidth, final int beamHeight, final int strength) {
        // The outer bar's width is beamWidth scaled by strength / 65536, in a colour blended by
        // strength. The red inner bar is two pixels narrower, at least one. At strength 32768 and
        // width 6, outer is 3 and inner is 1.
        final int center = (x + x + beamWidth) / 2;
        final int outer = strength * beamWidth / 65536;
        final int inner = outer > 2 ? outer - 2 : 1;
        GameUtil.fillRect(graphics, center - outer / 2, y, outer, beamHeight, GameUtil.blendColor(0x3F0000, 0x7F0000, strength));
        GameUtil.fillRect(graphics, center - inner / 2, y, inner, beamHeight, 0xFF0000);
    }

    /**
     * A 6-pixel beam is centred on posX, and the emitter uses frame 1 whenever beamState is
     * nonzero. In state 2, strength is 0 at timer 2 and half at timer 1, before the full beam of
     * phase 4. In state 3 it is full at 20, half at 19 and 0 at 18. The emitter is drawn above the
     * beam with transform 3 and plain below it.
     */
    private void drawLaser(final Graphics graphics) {
        final int halfWidth = GameUtil.imageWidth(GameUtil.spriteSheet(this.spriteId)) / 2;
        final int imageHeight = GameUtil.imageHeight(GameUtil.spriteSheet(this.spriteId));
        final int screenX = GameUtil.toScreenX(this.posX);
        final int screenY = GameUtil.toScreenY(this.posY);
        final int beamLength = GameUtil.toScreenY(this.height);
        int frame = 0;
        final int beamX = screenX - 3;
        final int state = this.beamState();
        if (state != 0) {
            frame = 1;
            if (state == 2) {
                drawBeam(graphics, beamX, screenY, 6, beamLength, 65536 - this.timer * 65536 / 2);
            }
            else if (state == 3) {
                drawBeam(graphics, beamX, screenY, 6, beamLength, (this.timer - 18) * 65536 / 2);
            }
            else if (state == 4) {
                drawBeam(graphics, beamX, screenY, 6, beamLength, 65536);
            }
        }
        GameUtil.drawFrame(GameUtil.spriteSheet(this.spriteId), graphics, frame, screenX - halfWidth, screenY - imageHeight, 3);
        GameUtil.drawFramePlain(GameUtil.spriteSheet(this.spriteId), graphics, frame, screenX - halfWidth, screenY + beamLength);
    }

    private boolean overlapsHitBelow() {
        // A laser's camera bounds cover the beam from posY down, using the sprite width.
        return GameUtil.rectsOverlap(GameUtil.cameraX, GameUtil.cameraY, 567978, 567978, this.posX - this.width / 2, this.posY, this.width, this.height);
    }

    public final boolean laserHits(final GameActor gameActor) {
        // Damages only in phase 4. The hit column is a quarter tile wide, centred on posX, tested
        // against the actor's full bounds.
        return this.phase == 4 && GameUtil.rectsOverlap(gameActor.posX - gameActor.width / 2, gameActor.posY - gameActor.height, gameActor.width, gameActor.height, this.posX - 8192, this.posY, 16384, this.height);
    }

    // 0: off, 1: warning, 2: fading out, 3: powering up, 4: full beam
    private int beamState() {
        // Phase 1 gives 1 for timer 10 down to 3 and 2 for timer 2 and 1. Phases 2 and 3 give 3
        // for their first three ticks, and phase 3 then repeats phase 1's end-of-step pattern.
        if (this.phase == 1) {
            if (this.timer <= 2) {
                return 2;
            }
            if (this.timer <= 10) {
                return 1;
            }
            return 0;
        }
        if (this.phase == 2) {
            if (this.timer >= 18) {
                return 3;
            }
            return 0;
        }
        if (this.phase == 3) {
            if (this.timer >= 18) {
                return 3;
            }
            if (this.timer <= 2) {
                return 2;
            }
            if (this.timer <= 10) {
                return 1;
            }
            return 0;
        }
        if (this.phase == 0) {
            return 0;
        }
        return 4;
    }
}
