import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The loading screen MainMidlet shows first. Its thread creates the game screen, whose
 * setScreen(11) loads the title, ticks the progress shown here through advanceProgress(), hands
 * the display to the game screen and drops this loader.
 */
public final class GameLoop extends Canvas implements Runnable {
    public MainMidlet midlet;
    public Thread thread;
    /**
     * The game screen clears this when it takes over; the loader runs no timer of its own.
     */
    public Timer timer;
    public int progress;
    private Image loadingImage;

    public GameLoop(MainMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        try {
            loadingImage = Image.createImage("/loading.png");
        } catch (Exception e) {
        }
    }

    public void run() {
        midlet.gameCanvas = new BattleCanvas(midlet);
        midlet.gameCanvas.setScreen(11);
    }

    /**
     * One step of the ten that setScreen(11) takes.
     */
    public void advanceProgress() {
        progress++;
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 30, 0);
        g.fillRect(45, 244, progress * 150 / 10, 14);
        if (loadingImage != null) {
            g.drawImage(loadingImage, 120, 244, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
