/*
 * Runs a game loop on its own thread that updates GameUtil, repaints synchronously, then waits out
 * the rest of an 83 ms frame. Directional keys are folded into the static bit mask keyState, and
 * soft keys go to GameUtil instead. Hiding the canvas pauses the loop and clears input, and
 * showing it resumes play, with notify waking the loop's wait.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas providing keyboard/soft key handling
 * and a game loop thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static int keyState;
    /**
     * Doubles as the stop flag: a loop runs only while its own thread is stored here, so stop or a
     * newer start ends it.
     */
    private static volatile Thread thread;
    private static volatile boolean paused;

    public GameCanvas() {
        setFullScreenMode(true);
        // Turn the Nokia backlight on at full brightness
        DeviceControl.setLights(0, 100);
    }

    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stop() {
        thread = null;
        // Wakes a paused or frame-waiting loop so it sees the cleared thread and exits.
        notify();
    }

    public static synchronized void pauseGame() {
        paused = true;
        GameUtil.clearInput();
        // Cleared so no direction stays held after resuming.
        keyState = 0;
        if (GameUtil.isPlaying()) GameUtil.pause();
    }

    public final synchronized void resumeGame() {
        paused = false;
        notify();
        GameUtil.onResume();
    }

    public final synchronized void paint(Graphics g) {
        GameUtil.draw(g);
    }

    public final void run() {
        Thread t = Thread.currentThread();
        while (t == thread) {
            while (paused && t == thread) {
                try { synchronized (this) { wait(); } }
                catch (Exception e) {}
            }
            // Reached when the pause wait ended because the thread changed; the outer check then
            // exits without updating.
            if (paused) continue;

            long time = System.currentTimeMillis();
            synchronized (this) { GameUtil.update(); }
            // A stop during update ends the loop before painting.
            if (t != thread) break;
            repaint();
            serviceRepaints();

            // Frame time of 83 ms (about 12 frames per second)
            long delta = System.currentTimeMillis() - time;
            // If a frame took 30 ms, the loop waits 53 ms; at 90 ms it only yields.
            if (delta < 83L) {
                try { synchronized (this) { wait(83L - delta); } }
                catch (Exception e) {}
            } else {
                Thread.yield();
            }
        }
    }

    public static final int getKeyMask(int keyCode) {
        int ga = GameUtil.canvas.getGameAction(keyCode);
        // Game actions are checked first: up 1, down 2, left 4, right 8, fire 16. Key 1 gives 1|4
        // = 5 and key 3 gives 1|8 = 9.
        if (ga == UP) return 1;
        if (ga == DOWN) return 2;
        if (ga == RIGHT) return 8;
        if (ga == LEFT) return 4;
        if (ga == FIRE) return 16;
        // Key 1 = up + left, key 3 = up + right
        if (keyCode == KEY_NUM1) return 5;
        if (keyCode == KEY_NUM3) return 9;
        return 0;
    }

    public final synchronized void keyPressed(int keyCode) {
        // -6 / -7: left / right soft key
        if (keyCode == -6) {
            GameUtil.handleSoftKey(0);
            return;
        }
        if (keyCode == -7) {
            GameUtil.handleSoftKey(1);
            return;
        }
        keyState |= getKeyMask(keyCode);
        GameUtil.handleKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Clears every bit of the key, so releasing key 1 also drops up while UP is still held.
        keyState &= ~getKeyMask(keyCode);
    }

    public final synchronized void hideNotify() {
        pauseGame();
    }

    public final synchronized void showNotify() {
        resumeGame();
    }

}
