/*
 * Drives the game through Emulator against an in-process ScoreServer to check the high-score
 * record store, the online login and invite commands, and the online form's handling of empty
 * fields. start() runs once and binds the server and the emulator to the same URL, so every test
 * shares one server and one emulator session. Each test ends by pressing RIGHT_SOFT and waiting
 * for screen 12, so the next test begins from the same state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The hall of fame's record store, and Login and Invite against the score server stand-in. */
public class ScoresTest {
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        HttpServer server = ScoreServer.start(0);
        url = "http://localhost:" + server.getAddress().getPort() + "/scores";
        Emulator.start(url);
    }

    @Test
    public void storeRaisesScoresAndKeepsThemInTheRecordStore() {
        ScoreStore store = new ScoreStore("rules", "me");
        store.save(5000, store.table);
        // The "true" answer carries 9000 as the highest and 3000 as the player's best, so 9000 and
        // the earlier local 5000 become the two high scores.
        store.save(3000, new String[][] {{"true", ""}, {"9000", "3000"}});
        assertArrayEquals(new int[] {9000, 5000}, store.highScores);
        // A "false" answer leaves the figures unchanged.
        store.save(4000, new String[][] {{"false", "down"}, {"n/a", ""}});
        assertArrayEquals(new int[] {9000, 5000}, store.highScores);
        // A fresh store with the same names reads the same figures, which shows they were written
        // to the record store.
        assertArrayEquals(new int[] {9000, 5000}, new ScoreStore("rules", "me").highScores);
    }

    @Test
    public void loginSendsTheScoreAndBringsTheServersFigures() throws Exception {
        // Seeds game 1 with bob at 9000, so bob ranks first once ann's 1200 is merged in.
        try (InputStream in = new URL(url + "?gid=1&name=bob&score=9000&rows=0").openStream()) {
            in.readAllBytes();
        }
        openForm();
        Emulator.screen.scoreStore.lastScore = 1200;
        Emulator.midlet.usernameField.setString("ann");
        Emulator.midlet.commandAction(Emulator.midlet.loginCommand, Emulator.midlet.scoreForm);
        // The login command starts a transition, so input is off at once.
        assertFalse(BattleCanvas.inputEnabled);
        Emulator.waitForScreen(50);
        assertFalse(Emulator.screen.hasError);
        assertEquals("ann", Emulator.screen.scoreStore.username);
        assertEquals(9000, Emulator.screen.scoreStore.highScores[0]);
        // Rows follow the status line and the highest line, so the first ranked row sits at index
        // 2.
        assertArrayEquals(new String[] {"bob", "9000"}, Emulator.screen.scores[2]);
        assertArrayEquals(new String[] {"ann", "1200"}, Emulator.screen.scores[3]);
        assertArrayEquals(new String[] {"Player", "0"}, Emulator.screen.scores[4]);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(12);
    }

    @Test
    public void inviteShowsTheServersAnswer() {
        invite("amy@example.org");
        assertFalse(Emulator.screen.hasError);
        assertEquals("Invitation sent", Emulator.screen.statusMessage);
        Emulator.press('5');
        Emulator.waitForScreen(12);
        // The server keeps each game's invited addresses in lower case, so a second invite of the
        // same address is refused.
        invite("amy@example.org");
        assertTrue(Emulator.screen.hasError);
        assertEquals("Already invited", Emulator.screen.statusMessage);
        Emulator.press('5');
        Emulator.waitForScreen(12);
    }

    @Test
    public void emptyFieldsKeepTheFormAndCancelGoesBack() {
        openForm();
        String name = Emulator.screen.scoreStore.username;
        Emulator.midlet.usernameField.setString("");
        Emulator.midlet.commandAction(Emulator.midlet.loginCommand, Emulator.midlet.scoreForm);
        Emulator.midlet.inviteEmailField.setString("");
        Emulator.midlet.commandAction(Emulator.midlet.inviteCommand, Emulator.midlet.scoreForm);
        // Neither started a transition nor left the form.
        assertTrue(BattleCanvas.inputEnabled);
        assertEquals(name, Emulator.screen.scoreStore.username);
        assertSame(Emulator.midlet.scoreForm, Emulator.current());
        Emulator.midlet.commandAction(Emulator.midlet.cancelCommand, Emulator.midlet.scoreForm);
        Emulator.waitForScreen(50);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(12);
    }

    /** From the menu, High Score and its left soft key. */
    static void openForm() {
        Emulator.choose(Emulator.HIGH_SCORE);
        Emulator.waitForScreen(50);
        Emulator.press(Emulator.LEFT_SOFT);
        // The form is found by identity, not by a screen number.
        Emulator.waitFor(() -> Emulator.current() == Emulator.midlet.scoreForm, "the online-scores form");
    }

    /** Invites an address with an empty password and waits for the status screen. */
    static void invite(String email) {
        openForm();
        Emulator.midlet.inviteEmailField.setString(email);
        Emulator.midlet.invitePasswordField.setString("");
        Emulator.midlet.commandAction(Emulator.midlet.inviteCommand, Emulator.midlet.scoreForm);
        Emulator.waitForScreen(94);
    }
}
