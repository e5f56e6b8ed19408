import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet once per test JVM in MicroEmulator's headless host, with the shipped JAD and
 * device (score-url pointed at the given address), and presses keys through the host's display.
 */
final class Emulator {
    static MainMidlet midlet;
    static BattleCanvas screen;

    private Emulator() {
    }

    static void start(String scoreUrl) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("emulator/game.jad")), StandardCharsets.UTF_8)
            .replaceAll("score-url: .*", "score-url: " + scoreUrl);
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] {"--device", "device/device.xml", "--appclassloader", "system", "MainMidlet", "--propertiesjad", file.getPath()});
        waitFor(() -> BattleCanvas.midlet != null && BattleCanvas.midlet.gameCanvas != null && BattleCanvas.midlet.gameCanvas.screenId == 11, "title screen");
        midlet = BattleCanvas.midlet;
        screen = midlet.gameCanvas;
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 60000;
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

    /** Waits until the screen is shown and takes keys. */
    static void waitForScreen(int id) {
        waitFor(() -> screen.screenId == id && BattleCanvas.inputEnabled && MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent() == screen, "screen " + id);
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    static int code(int gameAction) {
        return screen.getKeyCode(gameAction);
    }

    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    static final int FIRE = Canvas.FIRE;
}
