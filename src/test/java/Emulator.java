import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet once per test JVM (surefire forks one per test class) in MicroEmulator's
 * headless host with the shipped JAD and device, score-url pointed at the given address, and works
 * the game through the host's keys while the game's own timer runs.
 */
final class Emulator {
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    static final int EXHIBITION = 0;
    static final int TOURNAMENT = 1;
    static final int HIGH_SCORE = 2;
    static final int SOUND = 3;
    static final int HELP = 4;
    static final int ABOUT = 5;
    static final int EXIT = 6;

    static MainMidlet midlet;
    static BattleCanvas screen;

    private Emulator() {
    }

    static void start(String scoreUrl) throws Exception {
        start(scoreUrl, null);
    }

    /** As start(scoreUrl), with the JAD's contact e-mail replaced where email is given. */
    static void start(String scoreUrl, String email) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("emulator/game.jad")), StandardCharsets.UTF_8);
        if (email != null) {
            jad = jad.replaceAll("email: .*", "email: " + email);
        }
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.replaceAll("score-url: .*", "score-url: " + scoreUrl).getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] {"--device", "device/device.xml", "--appclassloader", "system", "MainMidlet", "--propertiesjad", file.getPath()});
        waitFor(() -> BattleCanvas.midlet != null && BattleCanvas.midlet.gameCanvas != null && BattleCanvas.midlet.gameCanvas.screenId == 11, "the title screen");
        midlet = BattleCanvas.midlet;
        screen = midlet.gameCanvas;
    }

    /** Polls with a bound; the machines are shared, so nothing waits on a fixed time. */
    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the screen shows id, on the display, and takes keys. */
    static void waitForScreen(int id) {
        waitFor(() -> screen.screenId == id && BattleCanvas.inputEnabled && current() == screen, "screen " + id);
    }

    /** Presses and releases a key on the game screen, as the host delivers it. */
    static void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    /**
     * Paints the game screen once into g on the game's timer thread, between two ticks, so that no
     * tick paints meanwhile; a fault in its drawing throws here.
     */
    static void draw(Graphics g) throws Exception {
        FutureTask<Void> paint = new FutureTask<>(() -> screen.paint(g), null);
        screen.timer.schedule(new TimerTask() {
            public void run() {
                paint.run();
            }
        }, 0);
        paint.get(90, TimeUnit.SECONDS);
    }

    static void draw() throws Exception {
        draw(Image.createImage(240, 320).getGraphics());
    }

    /** Graphics that draws nothing and records the clip (y, height) each glyph is drawn in. */
    static final class GlyphClips extends Graphics {
        final List<int[]> clips = new ArrayList<>();
        private int clipY;
        private int clipHeight;

        public void setClip(int x, int y, int width, int height) {
            clipY = y;
            clipHeight = height;
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            clips.add(new int[] {clipY, clipHeight});
        }
    }

    static int key(int gameAction) {
        return screen.getKeyCode(gameAction);
    }

    /** From the title or the menu, moves the menu to item and chooses it. */
    static void choose(int item) {
        if (screen.screenId == 11) {
            press('5');
        }
        waitForScreen(12);
        while (screen.menuIndex != item) {
            press(key(Canvas.RIGHT));
            waitForScreen(12);
        }
        press(key(Canvas.FIRE));
    }

    /** Chooses Exhibition or Tournament and the warrior at index, and waits out the fight's intro. */
    static void fight(int mode, int warrior) {
        choose(mode);
        waitForSelect();
        while (screen.selectedFighter != warrior) {
            press(key(Canvas.RIGHT));
        }
        press(LEFT_SOFT);
        waitForRoundStart();
    }

    static void waitForSelect() {
        waitFor(() -> screen.screenId == 70 && BattleCanvas.inputEnabled && BattleCanvas.menuScroll == 0, "the warrior select screen");
    }

    static void waitForRoundStart() {
        waitFor(() -> screen.screenId == 90 && BattleCanvas.frameCount > 110 && !BattleCanvas.roundOver
            && BattleCanvas.player1.health == BattleCanvas.maxLife && BattleCanvas.player2.health == BattleCanvas.maxLife, "the round to start");
    }

    /** Waits until the round is over and its result counted. */
    static void waitForResult() {
        waitFor(() -> BattleCanvas.roundOver && BattleCanvas.roundFrame > 0, "the round's result");
    }

    /** The player knocks out an opponent left with one health point, punching with key 5. */
    static void knockOut() {
        BattleCanvas.player2.health = 1;
        waitFor(() -> {
            if (!BattleCanvas.roundOver) {
                BattleCanvas.player2.posX = BattleCanvas.player1.posX + 25;
                press('5');
            }
            return BattleCanvas.roundOver;
        }, "a knockout");
    }
}
