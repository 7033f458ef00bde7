import org.junit.Before;

/**
 * Starts the game as the phone does (MicroEmulator's headless device and the
 * MIDlet), stops its loop thread, and then plays it frame by frame.
 */
public abstract class GameHarness {
    /**
     * The key codes fed to the canvas; 35 and 42 equal Canvas.KEY_POUND and KEY_STAR.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int POUND = 35;
    static final int STAR = 42;
    static final GameCanvas canvas;

    static {
        // Starting the MIDlet fills GameUtil.canvas. Its loop thread is then stopped so that only
        // the tests call update.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        canvas = GameUtil.canvas;
        canvas.stop();
        sleep(300);
    }

    /** A new game, once the blinking of the last one is over. */
    @Before
    public void startNewGame() {
        // Frames run until canBeHurt holds. The second newGame undoes whatever those frames moved,
        // and clearing keyState keeps a key from carrying over.
        GameUtil.newGame();
        while (!GameActor.canBeHurt()) {
            frames(1);
        }
        GameUtil.newGame();
        GameCanvas.keyState = 0;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static GameActor player() {
        return GameActor.current;
    }

    static void frames(int n) {
        // Runs game logic only: no drawing, no key events and no waiting.
        while (--n >= 0) {
            GameUtil.update();
        }
    }

    static void tap(int key) {
        // No frame runs between the press and the release.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    static int fixed(int px) {
        // Same conversions as GameUtil: fixed(24) is 65536, and px rounds down.
        return (px << 16) / 24;
    }

    static int px(int v) {
        return v * 24 >> 16;
    }

    /** Puts an actor at a point in map pixels, at rest. */
    static void put(GameActor a, int x, int y) {
        a.posX = fixed(x);
        a.posY = fixed(y);
        a.velocityX = 0;
        a.velocityY = 0;
    }

    static GameActor enemy(int kind) {
        // Throws NullPointerException when no enemy has that kind, since find then returns null.
        for (int n = 0; ; ++n) {
            if (find(231, n).kind == kind) {
                return find(231, n);
            }
        }
    }

    static int count(int type) {
        int n = 0;
        while (find(type, n) != null) {
            ++n;
        }
        return n;
    }

    /** The n-th actor of a type in the level. */
    static GameActor find(int type, int n) {
        // n counts from 0 in list order; the player is never among these actors.
        for (int i = 0; i < GameUtil.actors.size(); ++i) {
            GameActor a = (GameActor) GameUtil.actors.elementAt(i);
            if (a.type == type && n-- == 0) {
                return a;
            }
        }
        return null;
    }
}
