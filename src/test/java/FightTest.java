/*
 * Drives whole fights through the emulator's keys, on one MIDlet started for the class, and checks
 * the wins, the score and the pause screen through BattleCanvas's static fields. Both tests share
 * that running game, so each ends back on the menu, screen 12, and Emulator.choose starts the next
 * one from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** An exhibition fought to its end, and pausing a fight. */
public class FightTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("http://localhost:9/scores");
    }

    @Test
    public void exhibitionIsBestOfThreeThenBackToMenu() {
        // Warrior index 1 turns out to be fighter 2 for the player; the opponent is a different
        // one, and both start at 70 health.
        Emulator.fight(Emulator.EXHIBITION, 1);
        assertEquals(2, BattleCanvas.playerOne);
        assertNotEquals(2, BattleCanvas.playerTwo);
        assertEquals(70, BattleCanvas.player1.health);
        assertEquals(70, BattleCanvas.player2.health);

        // Each knockOut leaves the opponent one point and keeps it 25 pixels ahead of the player,
        // so the first punch that lands ends the round.
        Emulator.knockOut();
        Emulator.waitForResult();
        assertEquals(1, BattleCanvas.player1Wins);
        assertTrue(BattleCanvas.playerWon);
        assertTrue(BattleCanvas.totalScore > 0);
        // Round two starts on its own once the result has shown; the test then waits for both
        // healths to be full again.
        Emulator.waitFor(() -> BattleCanvas.fightCount == 2, "round two");
        Emulator.waitForRoundStart();
        Emulator.knockOut();
        Emulator.waitForResult();
        assertEquals(2, BattleCanvas.player1Wins);
        // Two wins end the exhibition and return to the menu without a third round.
        Emulator.waitForScreen(12);
    }

    @Test
    public void softKeysPauseResumeAndLeaveSavingTheTournamentScore() throws Exception {
        Emulator.fight(Emulator.TOURNAMENT, 0);
        // press calls keyPressed on the test thread, so the pause is already set when the asserts
        // right after it run.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.screen.paused);
        assertEquals(1, Emulator.screen.pauseState);
        Emulator.waitFor(() -> BattleCanvas.pauseFade >= 8, "the pause screen");
        // Paints the pause screen once, so that a fault in drawing it fails the test.
        Emulator.draw();
        int frame = BattleCanvas.frameCount;
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, Emulator.screen.pauseState);
        Emulator.waitFor(() -> !Emulator.screen.paused && BattleCanvas.frameCount > frame, "the fight to go on");

        // Hiding the MIDlet pauses the fight the same way; shown again, the fight waits on the pause
        // screen for the player.
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        assertTrue(Emulator.screen.paused);
        assertEquals(1, Emulator.screen.pauseState);
        MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
        // Waits until the fade has passed 130 or the pause has ended; the assert below then shows
        // that the fight stayed paused.
        Emulator.waitFor(() -> BattleCanvas.pauseFade > 130 || !Emulator.screen.paused, "the pause screen to go on");
        assertTrue(Emulator.screen.paused);
        // A known score makes leaving with the right soft key show up as the player's best in the
        // store.
        BattleCanvas.totalScore = 4321;
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(12);
        assertEquals(4321, Emulator.screen.scoreStore.highScores[1]);
    }
}
