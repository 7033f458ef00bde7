/*
 * Builds the game canvas on the first start, puts it and this MIDlet in GameUtil's static fields,
 * starts a new game, then shows and starts the canvas; destroy stops that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas, starts a new game and the game loop.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected final void startApp() {
        // startApp runs again after a pause, so this null check keeps a resume from building a
        // second canvas and a new game.
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            GameUtil.canvas = this.canvas;
            GameUtil.midlet = this;
            GameUtil.newGame();
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.start();
        }
    }

    protected final void pauseApp() {
        GameCanvas.pauseGame();
    }

    public final void destroyApp(final boolean unconditional) {
        this.canvas.stop();
    }
}
