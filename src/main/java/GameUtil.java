/*
 * Runs one side-scrolling platform level at a time through static state and helpers shared with
 * GameActor and GameCanvas. loadLevel parses a text resource into a char map and a list of actors.
 * update then moves input, actors, the player, shots, the contact rules and the camera on by one
 * frame, and draw paints the visible tiles, sprites and HUD from the same state. Positions are
 * 16.16 fixed point where 65536 is one 24 px tile, with x at an actor's middle and y at its feet.
 * The state field decides which steps run: only PLAY moves the world, and LEVEL_END counts down to
 * the next level.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The rest of the game: level, tiles, collisions, camera, drawing, input,
 * rules, counters and sounds. Positions are 16.16 fixed point in tiles of 24 px.
 */
public final class GameUtil {
    public static GameCanvas canvas;
    /**
     * handleSoftKey calls midlet to quit, so it must be set before a soft key arrives.
     */
    public static GameMIDlet midlet;
    public static int score;
    public static int health;
    public static int lives;
    public static int ammo;
    public static int level;
    /**
     * Each sweep writes one of these, correctionX from collideX and correctionY from collideY. It
     * is the amount to add to the requested move so the box ends flush against the first solid
     * line, or 0 if there is none. Each call overwrites it, so read it before the next call on the
     * same axis.
     */
    public static int correctionX;
    public static int correctionY;
    /**
     * Top-left of the view in fixed point, kept inside the map by moveCamera.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Fan actors overlapping the player this frame, cleared at the start of each update. A fan of
     * variant 4 goes to liftZone, any other to windZone.
     */
    public static GameActor windZone;
    public static GameActor liftZone;

    // ── States ──

    public static final int PLAY = 0;
    public static final int PAUSED = 1;
    public static final int LEVEL_END = 2;
    public static final int GAME_OVER = 3;
    public static final int WON = 4;
    /**
     * newGame sets PLAY through loadLevel, and loadLevel sets WON when the next level file is
     * missing.
     */
    public static int state;

    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 220;
    /**
     * The view in fixed point: 176 px is 480597, about 7.33 tiles, and 220 px is 600746, about
     * 9.17 tiles.
     */
    private static final int VIEW_WIDTH = (SCREEN_WIDTH << 16) / 24;
    private static final int VIEW_HEIGHT = (SCREEN_HEIGHT << 16) / 24;

    /**
     * Rows of level characters indexed [ty][tx]. '#', '=', '^' and '|' are the tile kinds of
     * tileAt, and '0' to '6' are items, cleared to ' ' when collected.
     */
    private static char[][] map;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Every level object but the player, in file order; draw paints them in this order, so later
     * ones appear on top.
     */
    static final Vector actors = new Vector();
    /**
     * Projectiles of both sides: kind 0 hurts the player, any other kind hits enemies.
     */
    static final Vector shots = new Vector();
    /**
     * Sign texts; a sign's index here is the messages.size() it was given when loaded.
     */
    private static final Vector messages = new Vector();
    static String message;
    /**
     * Frame counters: message display (36 from showMessage), screen shake (6) and the wait before
     * the next level (36).
     */
    private static int messageTimer;
    static int shakeTimer;
    private static int endTimer;
    /**
     * Bit n is cheat n, toggled by star, star, digit n in handleKey; cheatStep counts the stars,
     * capped at 2.
     */
    private static int cheats;
    private static int cheatStep;
    /**
     * The level line being parsed and the parser's index into it, shared by addObject and next.
     */
    private static String line;
    private static int linePos;
    private static final Random random = new Random();

    // ── Sprite sheets 13 (map tiles) to 30: cell size in px, cells in a row ──

    private static final int[] sheetWidths = {24, 16, 14, 24, 48, 48, 20, 12, 20, 24, 24, 12, 20, 20, 18, 20, 6, 14};
    /**
     * The index is the sheet number minus 13, so the 18 entries cover sheets 13 to 30. Frames sit
     * side by side in one row, so frame f starts at f times the width. Sheet 20, the items, has 12
     * by 12 px cells, which draw centres in a 24 px tile with a 6 px offset.
     */
    private static final int[] sheetHeights = {24, 22, 14, 6, 6, 6, 10, 12, 16, 36, 8, 6, 18, 18, 14, 20, 6, 8};
    /**
     * Loaded lazily by drawFrame and kept for the rest of the run.
     */
    private static final Image[] images = new Image[18];

    // ── Animations 31 to 46: the frame list of each sequence ──

    private static final int[][][] animations = {
        {{0}, {1, 0, 2, 0}, {3}, {4}, {5}, {6}, {7}, {8}},
        {{0, 1, 2, 3}, {1, 2}, {3, 2}},
        {{0}, {1, 2, 1, 2, 1, 2, 1, 2}, {0}, {3, 3, 3, 3}},
        {{0}, {1}, {2}},
        {{0}, {1}, {2}},
        {{0}, {1, 2, 1}},
        {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}},
        {{0}, {1, 2}, {2}, {2, 1}, {3, 2}},
        {{0}, {1}},
        {{0}, {1, 2}},
        {{0, 1}, {2}, {3}},
        {{0, 1}, {2}, {3}},
        {{0, 1}, {2}, {3}},
        {{0}, {1, 2, 3, 1, 2, 3}, {4}},
        {{0}, {1}},
        {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}}
    };

    // Tones of the sounds 64 (item) to 70 (spring)
    private static final int[] tones = {84, 48, 60, 67, 72, 40, 76};

    // ── Counters and rules ──

    public static final void newGame() {
        // All four counters are reset before loadLevel, which clears actors, shots and messages
        // and sets PLAY, so a game over or a win restarts from level 1.
        score = 0;
        lives = 3;
        health = 5;
        ammo = 10;
        loadLevel(1);
    }

    public static final void addScore(final int points) {
        score += points;
    }

    public static final void addHealth(final int n) {
        // Capped at 5, the value newGame starts with.
        health = min(health + n, 5);
    }

    public static final void addLives(final int n) {
        lives = min(lives + n, 12);
    }

    public static final void addAmmo(final int n) {
        ammo = min(ammo + n, 99);
    }

    public static final void removeAmmo(final int n) {
        ammo -= n;
    }

    public static final void damage(final int n) {
        // Floors at 0; reaching 0 costs no life here.
        health = max(health - n, 0);
    }

    public static final void loseLife() {
        --lives;
    }

    public static final void gameOver() {
        state = GAME_OVER;
    }

    public static final int itemValue(final int item) {
        // Points per map item digit: 0, 1, 2 and 6 give 10, 20, 50 and 5, and 5 gives 10000. Items
        // 3 and 4, and any other value, give 1.
        switch (item) {
            case 0:
                return 10;
            case 1:
                return 20;
            case 2:
                return 50;
            case 5:
                return 10000;
            case 6:
                return 5;
            default:
                return 1;
        }
    }

    public static final boolean isCheatEnabled(final int n) {
        // Bit n of cheats: n = 0 tests 1 and n = 3 tests 8.
        return (cheats & 1 << n) != 0;
    }

    // ── Maths ──

    public static final int min(final int a, final int b) {
        return a < b ? a : b;
    }

    public static final int max(final int a, final int b) {
        return a > b ? a : b;
    }

    public static final int clamp(final int v, final int lo, final int hi) {
        return max(lo, min(v, hi));
    }

    public static final int lerp(final int a, final int b, final int t) {
        // t is 16.16, so 0 gives a, 65536 gives b and 32768 the midpoint: lerp(0, 100, 32768) is
        // 50. The long product keeps (b - a) * t from overflowing int.
        return a + (int) ((long) (b - a) * t / 65536);
    }

    public static final boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        // Half-open boxes: edges that only touch, x1 + w1 == x2, do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static final int randomRange(final int lo, final int hi) {
        // lo is inclusive and hi exclusive, so hi must exceed lo or nextInt throws;
        // randomRange(-3, 4) gives -3 to 3.
        return lo + random.nextInt(hi - lo);
    }

    public static final boolean randomBool() {
        return random.nextInt(2) == 0;
    }

    public static final boolean chance(final int n) {
        // True with probability 1 in n; n must be positive.
        return random.nextInt(n) == 0;
    }

    public static final int blendColor(final int a, final int b, final int t) {
        // Blends the blue, green and red bytes separately with t in 16.16 and drops the top byte.
        // Blending 0x000000 toward 0x0000FF at t = 32768 gives blue 255 * 32768 / 65536 = 127, so
        // 0x00007F.
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            final int ca = a >> shift & 255;
            color |= ca + ((b >> shift & 255) - ca) * t / 65536 << shift;
        }
        return color;
    }

    public static final int toScreenX(final int v) {
        // Fixed point to pixels, flooring: 65536 becomes 24 px, and 13653 (5 px rounded down)
        // becomes 4 px.
        return v * 24 >> 16;
    }

    public static final int toScreenY(final int v) {
        return v * 24 >> 16;
    }

    // ── Tiles and collisions ──

    private static char cell(final int tx, final int ty) {
        // Anything outside the map reads as solid wall, so the map needs no border cells and
        // nothing walks or falls out. tx is checked against the first row's length, so every row
        // must be at least that long.
        if (tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight) {
            return '#';
        }
        return map[ty][tx];
    }

    public static final int tileAt(final int tx, final int ty) {
        // One bit per tile kind, so a sweep can OR cells together: solid 1, one-way floor 2,
        // spikes 4, '|' 8. Other characters, items included, are empty.
        switch (cell(tx, ty)) {
            case '#':
                return 1;
            case '=':
                return 2;
            case '^':
                return 4;
            case '|':
                return 8;
            default:
                return 0;
        }
    }

    public static final int collideX(final int x, final int y, final int w, final int h, final int dx) {
        // The leading column is the box's last unit on the right, x + w / 2 - 1, or its first on
        // the left, x - w / 2. The rows run from the top, y - h, to the feet, y - 1.
        return sweep(dx > 0 ? x + w / 2 - 1 : x - w / 2, dx, y - h >> 16, y - 1 >> 16, false, 0);
    }

    public static final int collideY(final int x, final int y, final int w, final int h, final int dy) {
        // The leading row is the feet's y - 1 going down or the top y - h going up. y is passed so
        // a one-way floor can tell whether the box starts above it.
        return sweep(dy > 0 ? y - 1 : y - h, dy, x - w / 2 >> 16, x + w / 2 - 1 >> 16, true, y);
    }

    // Walks the lines of cells from the one under the leading edge (pixel lead)
    // to the one it reaches after the move d, cells first..last across; stops
    // at the first solid line and sets the correction that ends the box flush.
    private static int sweep(final int lead, final int d, final int first, final int last, final boolean vertical, final int bottom) {
        int flags = 0;
        int correction = 0;
        // Visits every line from the one holding lead to the one holding lead + d, so a move
        // longer than a tile cannot skip a wall. With d == 0 no line is visited and both flags and
        // correction stay 0.
        for (int i = lead >> 16; d != 0; i += d > 0 ? 1 : -1) {
            int cells = 0;
            for (int j = first; j <= last; ++j) {
                cells |= vertical ? tileAt(j, i) : tileAt(i, j);
            }
            // a one-way floor stops only a downward move that started at or above its top
            if (!vertical || d < 0 || bottom > i << 16) {
                // Example: feet resting at 240 px, the top of row 10. The scan starts on row 9,
                // whose top is above the feet, so its bit 2 is dropped; row 10 keeps it because
                // 240 px is not below its top.
                cells &= ~2;
            }
            // Spikes and markers of each line passed are reported even when no line is solid and
            // no correction is made.
            flags |= cells;
            if ((cells & 3) != 0) {
                correction = (d > 0 ? (i << 16) - lead - 1 : (i + 1 << 16) - lead) - d;
                break;
            }
            // This check comes after the test, so the line the move ends in is tested too; + binds
            // tighter than >>, so this is (lead + d) >> 16.
            if (i == lead + d >> 16) {
                break;
            }
        }
        if (vertical) {
            correctionY = correction;
        } else {
            correctionX = correction;
        }
        return flags;
    }

    public static final boolean hasGroundAhead(final int x, final int y, final int w, final boolean facingLeft) {
        // Probes the cell below the front corner: the front edge's column and row y, which for
        // feet on a tile top is the row under them. Solid and one-way both count as ground.
        return (tileAt((facingLeft ? x - w / 2 : x + w / 2 - 1) >> 16, y >> 16) & 3) != 0;
    }

    // ── Sprites and animation ──

    public static final int spriteSheet(final int id) {
        // Ids are already sheet numbers; sheets run 13 to 30 and animations 31 to 46.
        return id;
    }

    public static final int animation(final int id) {
        return id;
    }

    public static final int imageWidth(final int sheet) {
        return sheetWidths[sheet - 13];
    }

    public static final int imageHeight(final int sheet) {
        return sheetHeights[sheet - 13];
    }

    public static final int transformedWidth(final int sheet, final int t) {
        // Sprite transforms 4 to 7 turn the image a quarter turn, so width and height swap.
        return t >= 4 ? imageHeight(sheet) : imageWidth(sheet);
    }

    public static final int transformedHeight(final int sheet, final int t) {
        return t >= 4 ? imageWidth(sheet) : imageHeight(sheet);
    }

    public static final int frameWidth(final int sheet, final int frame, final int t) {
        // All cells of a sheet share one size and have no offset, so the result depends only on
        // sheet and t.
        return transformedWidth(sheet, t);
    }

    public static final int frameHeight(final int sheet, final int frame, final int t) {
        return transformedHeight(sheet, t);
    }

    public static final int frameOffsetX(final int sheet, final int frame, final int t) {
        return 0;
    }

    public static final int frameOffsetY(final int sheet, final int frame, final int t) {
        return 0;
    }

    public static final int frameOf(final int anim, final int seq, final int i) {
        // anim picks a row of animations, seq a sequence in it and i a step; the value is a cell
        // of the sheet. A sequence repeating one frame, such as the twelve 0s of the last one,
        // holds that frame for twelve steps.
        return animations[anim - 31][seq][i];
    }

    public static final int frameCount(final int anim, final int seq) {
        return animations[anim - 31][seq].length;
    }

    public static final void drawFrame(final int sheet, final Graphics g, final int frame, final int x, final int y, final int t) {
        final int i = sheet - 13;
        // The first draw of a sheet loads /sheet<n>.png and keeps it; a missing file becomes a
        // RuntimeException.
        if (images[i] == null) {
            try {
                images[i] = Image.createImage("/sheet" + sheet + ".png");
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        // Frame f's cell is at f * width along the top row; drawRegion applies transform t and
        // anchors the result's top-left at x, y.
        g.drawRegion(images[i], frame * sheetWidths[i], 0, sheetWidths[i], sheetHeights[i], t, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawFramePlain(final int sheet, final Graphics g, final int frame, final int x, final int y) {
        drawFrame(sheet, g, frame, x, y, 0);
    }

    public static final void fillRect(final Graphics g, final int x, final int y, final int w, final int h, final int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    // ── Actors, events, sound ──

    public static final void spawnProjectile(final int kind, final int x, final int y, final int vx, final int vy) {
        final GameActor shot = new GameActor();
        shot.initShot(kind, x, y, vx, vy);
        shots.addElement(shot);
    }

    public static final void removeProjectile(final GameActor shot) {
        shots.removeElement(shot);
    }

    public static final void removeEnemy(final GameActor enemy) {
        actors.removeElement(enemy);
    }

    public static final void onEffectFinished(final GameActor effect) {
        actors.removeElement(effect);
    }

    public static final void spawnScorePopup(final int x, final int y, final int points) {
        final GameActor popup = new GameActor();
        // Popup variant from the points: 50 gives 2, 20 gives 1 and anything else 0, matching
        // items 2, 1 and 0 of itemValue.
        popup.initScorePopup(points == 50 ? 2 : points == 20 ? 1 : 0, x, y);
        actors.addElement(popup);
    }

    public static final void shakeScreen() {
        // Six frames; draw jitters the view by up to 3 px each way while it runs.
        shakeTimer = 6;
    }

    public static final void triggerEvent(final int event) {
        // Only event 103 acts: it ends the level, and update loads the next one after 36 frames.
        if (event == 103) {
            state = LEVEL_END;
            endTimer = 36;
        }
    }

    public static final void showMessage(final int n) {
        // n is a sign's message index; an index past the loaded signs throws.
        message = (String) messages.elementAt(n);
        messageTimer = 36;
    }

    public static final void playSound(final int id) {
        try {
            // id 64 to 70 picks a note from tones. Id 69 plays for 400 ms and the rest for 100 ms,
            // at volume 80. Any failure to play is ignored, so the frame carries on.
            Manager.playTone(tones[id - 64], id == 69 ? 400 : 100, 80);
        } catch (Exception e) {
        }
    }

    // ── Levels ──

    private static void loadLevel(final int n) {
        // Level n is the resource /level<n>.txt. Past the last file the game is won, and the old
        // map and actors stay in place behind the overlay.
        final InputStream in = GameUtil.class.getResourceAsStream("/level" + n + ".txt");
        if (in == null) {
            state = WON;
            return;
        }
        final StringBuffer text = new StringBuffer();
        try {
            // Each byte becomes one char, so the file is read as single-byte text.
            for (int c; (c = in.read()) >= 0; ) {
                text.append((char) c);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        // no platform of the old level holds the player any more
        for (int i = actors.size(); --i >= 0; ) {
            ((GameActor) actors.elementAt(i)).setFlag(1, false);
        }
        actors.removeAllElements();
        shots.removeAllElements();
        messages.removeAllElements();
        messageTimer = 0;
        shakeTimer = 0;
        level = n;
        // map stays null while map rows are collected. The first empty line turns them into the
        // map, and each later non-empty line is one object.
        map = null;
        final String all = text.toString();
        final Vector rows = new Vector();
        for (int start = 0; start < all.length(); ) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            // A trailing '\r' is dropped, so files with CRLF line ends parse the same.
            line = all.substring(start, end > start && all.charAt(end - 1) == '\r' ? end - 1 : end);
            start = end + 1;
            if (map == null) {
                if (line.length() > 0) {
                    rows.addElement(line.toCharArray());
                    continue;
                }
                // the map ends at the first empty line
                map = new char[rows.size()][];
                rows.copyInto(map);
                mapHeight = map.length;
                // The width comes from the first row.
                mapWidth = map[0].length;
            } else if (line.length() > 0) {
                linePos = 0;
                addObject();
            }
        }
        // The camera is placed at once, so the first frame is framed on the player set by the 255
        // line.
        state = PLAY;
        moveCamera();
    }

    private static int next() {
        // Skips spaces, then parses up to the next space or the end; a line with fewer numbers
        // than its object reads throws.
        while (line.charAt(linePos) == ' ') {
            ++linePos;
        }
        int end = line.indexOf(' ', linePos);
        if (end < 0) {
            end = line.length();
        }
        final int value = Integer.parseInt(line.substring(linePos, end));
        linePos = end;
        return value;
    }

    // a position or length in map pixels
    private static int nextPos() {
        // Pixels to fixed point: 288 becomes 288 * 65536 / 24 = 786432, exactly 12 tiles.
        return (next() << 16) / 24;
    }

    private static void addObject() {
        final GameActor a = new GameActor();
        // The first number is the object code. Java evaluates arguments left to right, so each
        // init's parameters follow the order of the numbers on the line.
        switch (next()) {
            case 255:
                a.initPlayer(nextPos(), nextPos());
                // The player is kept in GameActor.current and never added to actors.
                GameActor.current = a;
                return;
            case 247:
                a.initExit(nextPos(), nextPos());
                break;
            case 246:
                // The sign's index is messages.size() before its text is added; the text is the
                // rest of the line after the two coordinates.
                a.initSign(nextPos(), nextPos(), messages.size());
                messages.addElement(line.substring(linePos).trim());
                break;
            case 245:
                a.initSpring(nextPos(), nextPos());
                break;
            case 243:
                a.initTurret(nextPos(), nextPos(), next() == 1);
                break;
            case 240:
                a.initFan(nextPos(), nextPos(), next(), nextPos());
                break;
            case 239:
                a.initFalling(nextPos(), nextPos());
                break;
            case 238:
                a.initLaser(nextPos(), nextPos(), next(), next());
                break;
            case 235:
                // 235 takes a sub-kind: 0 is blocks, 1 a pausing platform, and any other value a
                // moving platform of variant 2.
                final int kind = next();
                if (kind == 0) {
                    a.initBlocks(nextPos(), nextPos(), next());
                } else if (kind == 1) {
                    a.initPausingPlatform(nextPos(), nextPos(), nextPos(), nextPos(), next(), next());
                } else {
                    a.initMovingPlatform(2, nextPos(), nextPos(), nextPos(), nextPos(), next());
                }
                break;
            case 231:
                a.initEnemy(next(), nextPos(), nextPos());
                break;
        }
        actors.addElement(a);
    }

    // ── Loop ──

    public static final void update() {
        // While the level ends, only the countdown runs. Its last frame loads level + 1 and
        // returns, so the new level's first update is the next call.
        if (state == LEVEL_END) {
            if (--endTimer == 0) {
                loadLevel(level + 1);
            }
            return;
        }
        if (state != PLAY) {
            return;
        }
        final GameActor player = GameActor.current;
        // Bits 2 and 3 of keyState carry the held direction.
        final int dir = GameCanvas.keyState >> 2 & 3;
        // In mode 0 a direction steers, and letting go stops a walk. In the other mode a direction
        // steers only while not bouncing.
        if (GameActor.mode == 0) {
            if (dir != 0) {
                player.applyInput(dir);
            } else if (player.isWalking()) {
                player.reset();
            }
        } else if (dir != 0 && !player.isBouncing()) {
            player.applyDirection(dir);
        }
        // Recomputed each frame, so leaving a fan ends its effect.
        windZone = null;
        liftZone = null;
        // Walking from the end means an actor removed at index i shifts only actors already
        // visited. With overlapping fans, the lowest index is checked last and wins.
        for (int i = actors.size(); --i >= 0; ) {
            final GameActor a = (GameActor) actors.elementAt(i);
            a.update();
            if (a.type == 240 && a.collidesWith(player)) {
                if (a.variant == 4) {
                    liftZone = a;
                } else {
                    windZone = a;
                }
            }
        }
        // The player moves after the actors, so it sees this frame's zones.
        player.tick();
        for (int i = shots.size(); --i >= 0; ) {
            ((GameActor) shots.elementAt(i)).updateShot();
        }
        // An update this frame may have ended the level or the game, and a player that is not
        // active gets no contacts.
        if (state == PLAY && player.isActive()) {
            applyRules(player);
        }
        moveCamera();
        if (shakeTimer > 0) {
            --shakeTimer;
        }
        if (messageTimer > 0) {
            --messageTimer;
        }
    }

    private static boolean touches(final GameActor a, final GameActor b) {
        // Both boxes hang from posX as their middle and posY as their feet.
        return rectsOverlap(a.posX - a.width / 2, a.posY - a.height, a.width, a.height, b.posX - b.width / 2, b.posY - b.height, b.width, b.height);
    }

    private static void applyRules(final GameActor player) {
        for (int i = actors.size(); --i >= 0; ) {
            final GameActor a = (GameActor) actors.elementAt(i);
            final boolean touch = touches(a, player);
            switch (a.type) {
                case 231:
                    if (touch) {
                        // A falling player stomps an enemy without flag 4; otherwise an unhurt
                        // enemy hurts the player by its kind's damage.
                        if (player.isFalling() && !a.hasFlag(4) && a.isNotHurt()) {
                            a.onStomped();
                            player.stompBounce();
                        } else if (a.isNotHurt()) {
                            player.hurt(a.getKindDamage());
                        }
                    }
                    break;
                case 238:
                    if (a.laserHits(player)) {
                        player.hurt(1);
                    }
                    break;
                case 235:
                    // Flag 1 marks the platform holding the player; loadLevel clears it on every
                    // actor when levels change.
                    if (a.hasFlag(1)) {
                        // held while the middle is over the platform and, for
                        // blocks, over a crumbling one: a fresh block is landed
                        // on again so that it crumbles too
                        final int offset = player.posX - a.posX;
                        // offset is the player's middle measured from the platform's posX and must
                        // lie in [0, width). Blocks keep three segment entries per tile, and the
                        // first entry of the tile under the middle must be 1.
                        if (offset < 0 || offset >= a.width || a.kind == 0 && a.segments[(offset >> 16) * 3] != 1) {
                            a.setFlag(1, false);
                        }
                    } else if (player.isFalling() && a.isSteppedOnBy(player)) {
                        player.grab(a);
                        a.setFlag(1, true);
                    }
                    break;
                case 245:
                    if (touch && player.isFalling()) {
                        a.activateOn();
                        player.springJump();
                    }
                    break;
                case 239:
                    // A falling block or an exit does not fire while it has flag 8.
                    if (touch && !a.hasFlag(8)) {
                        a.activateAlt();
                    }
                    break;
                case 247:
                    if (touch && !a.hasFlag(8)) {
                        a.activate();
                    }
                    break;
                case 246:
                    if (touch) {
                        GameActor.showSign(a);
                    }
                    break;
            }
        }
        for (int i = shots.size(); --i >= 0; ) {
            final GameActor shot = (GameActor) shots.elementAt(i);
            // Kind 0 shots hurt the player. Any other kind hits the first enemy found from the end
            // and is then removed, so one shot hurts at most one enemy.
            if (shot.kind == 0) {
                if (touches(shot, player)) {
                    player.hurt(shot.getShotDamage());
                    removeProjectile(shot);
                }
                continue;
            }
            for (int j = actors.size(); --j >= 0; ) {
                final GameActor enemy = (GameActor) actors.elementAt(j);
                if (enemy.type == 231 && touches(shot, enemy)) {
                    enemy.onShot();
                    removeProjectile(shot);
                    break;
                }
            }
        }
        // Scans every tile the player's box covers for item digits. cell returns '#' outside the
        // map, so map is written only inside it.
        final int left = player.posX - player.width / 2;
        final int top = player.posY - player.height;
        for (int ty = top >> 16; ty <= top + player.height - 1 >> 16; ++ty) {
            for (int tx = left >> 16; tx <= left + player.width - 1 >> 16; ++tx) {
                final char c = cell(tx, ty);
                // The item is offered with its tile's centre, half a tile (32768) in, and the cell
                // is emptied only when applyItem takes it.
                if (c >= '0' && c <= '6' && player.applyItem(c - '0', (tx << 16) + 32768, (ty << 16) + 32768)) {
                    map[ty][tx] = ' ';
                }
            }
        }
    }

    private static void moveCamera() {
        final GameActor player = GameActor.current;
        // Centres the player across, and its middle (feet minus half its height) down, then clamps
        // to the map. A map smaller than the view makes the upper bound negative, and clamp then
        // gives 0 because max is applied last.
        cameraX = clamp(player.posX - VIEW_WIDTH / 2, 0, (mapWidth << 16) - VIEW_WIDTH);
        cameraY = clamp(player.posY - player.height / 2 - VIEW_HEIGHT / 2, 0, (mapHeight << 16) - VIEW_HEIGHT);
    }

    // ── Drawing ──

    public static final void draw(final Graphics g) {
        fillRect(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x102040);
        // Shake adds -3 to 3 px on each axis. Translating by minus the camera in pixels lets
        // everything below draw in map pixels.
        final int dx = (shakeTimer > 0 ? randomRange(-3, 4) : 0) - toScreenX(cameraX);
        final int dy = (shakeTimer > 0 ? randomRange(-3, 4) : 0) - toScreenY(cameraY);
        g.translate(dx, dy);
        final int tx0 = cameraX >> 16;
        final int ty0 = cameraY >> 16;
        // The view spans at most 9 columns and 11 rows. A 176 px view starting 23 px into a tile
        // ends (23 + 175) / 24 = 8 tiles past the first, and a 220 px one (23 + 219) / 24 = 10.
        for (int ty = ty0; ty <= min(ty0 + 10, mapHeight - 1); ++ty) {
            for (int tx = tx0; tx <= min(tx0 + 8, mapWidth - 1); ++tx) {
                final char c = map[ty][tx];
                final int x = tx * 24;
                final int y = ty * 24;
                if (c == '#') {
                    drawFramePlain(13, g, 0, x, y);
                } else if (c == '=') {
                    fillRect(g, x, y, 24, 6, 0xC0C0C0);
                } else if (c == '^') {
                    g.setColor(0xFF3030);
                    g.fillTriangle(x, y + 24, x + 6, y + 10, x + 12, y + 24);
                    g.fillTriangle(x + 12, y + 24, x + 18, y + 10, x + 24, y + 24);
                } else if (c >= '0' && c <= '6') {
                    // Items sit in the middle of their tile: 12 px cells drawn 6 px in.
                    drawFramePlain(20, g, c - '0', x + 6, y + 6);
                }
            }
        }
        for (int i = 0; i < actors.size(); ++i) {
            final GameActor a = (GameActor) actors.elementAt(i);
            if (a.isOnScreen()) {
                a.draw(g);
            }
        }
        for (int i = 0; i < shots.size(); ++i) {
            ((GameActor) shots.elementAt(i)).draw(g);
        }
        // The player is drawn last, above everything else, and hidden while the level ends.
        if (state != LEVEL_END) {
            GameActor.current.drawBlinking(g);
        }
        // Undoes the translation, so the HUD and overlays use screen pixels.
        g.translate(-dx, -dy);
        g.setColor(0xFFFFFF);
        g.drawString("S:" + score + " H:" + health + " L:" + lives + " A:" + ammo, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (messageTimer > 0) {
            g.drawString(message, SCREEN_WIDTH / 2, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        final String text = state == PAUSED ? "PAUSED" : state == GAME_OVER ? "GAME OVER" : state == WON ? "WELL DONE " + score : null;
        if (text != null) {
            g.drawString(text, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    // ── Input ──

    public static final void handleKey(final int code) {
        final int mask = GameCanvas.getKeyMask(code);
        // The cheat sequence runs before the state checks, so it works in any state. Star, star,
        // then digit n toggles cheat n, and any other key starts it over.
        if (code == Canvas.KEY_STAR) {
            cheatStep = min(cheatStep + 1, 2);
        } else {
            if (cheatStep == 2 && code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
                cheats ^= 1 << code - Canvas.KEY_NUM0;
            }
            cheatStep = 0;
        }
        // A key that unpauses or restarts is spent on that and does nothing else.
        if (state == PAUSED) {
            state = PLAY;
            return;
        }
        if (state == GAME_OVER || state == WON) {
            newGame();
            return;
        }
        // Keys are ignored during LEVEL_END.
        if (state != PLAY) {
            return;
        }
        final GameActor player = GameActor.current;
        // Key bits from getKeyMask: 1 jumps, 2 drops through a floor and 16 fires; '#' switches
        // between walking and rolling.
        if ((mask & 1) != 0) {
            if (GameActor.mode == 0) {
                player.jump(GameCanvas.keyState >> 2 & 3);
            } else {
                player.jumpOff();
            }
        }
        if ((mask & 2) != 0) {
            player.dropThrough();
        }
        if ((mask & 16) != 0) {
            player.shootProjectile();
        }
        if (code == Canvas.KEY_POUND) {
            if (GameActor.mode == 0) {
                player.startRolling();
            } else {
                player.standUp();
            }
        }
    }

    public static final void handleSoftKey(final int key) {
        // Soft key 1 quits. Any other soft key toggles between play and pause, and does nothing in
        // the other states.
        if (key == 1) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } else if (state == PLAY) {
            state = PAUSED;
        } else if (state == PAUSED) {
            state = PLAY;
        }
    }

    public static final void clearInput() {
        // Forgets a half-typed cheat.
        cheatStep = 0;
    }

    public static final boolean isPlaying() {
        return state == PLAY;
    }

    public static final void pause() {
        state = PAUSED;
    }

    public static final void onResume() {
        // Sets DeviceControl light 0 to level 100, the full backlight.
        DeviceControl.setLights(0, 100);
    }
}
