import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A tournament: the next opponent after a won match, the score carried, the end in the hall of fame,
 * and a second tournament's next opponent.
 */
public class TournamentTest {
    /** Wins both rounds of the first match by knockout and waits for the next opponent. */
    static void winFirstMatch() {
        for (int round = 1; round <= 2; round++) {
            Emulator.waitForRoundStart();
            Emulator.knockOut();
            Emulator.waitForResult();
        }
        // The game's tick pauses while nextRound brings the next opponent, and goes on at its end.
        Emulator.waitFor(() -> BattleCanvas.roundNumber == 2 && !Emulator.screen.paused, "the next opponent");
    }

    @Test
    public void wonMatchBringsNextOpponentAndLostMatchEndsInHallOfFame() throws Exception {
        Emulator.start("http://localhost:9/scores");
        Emulator.fight(Emulator.TOURNAMENT, 1);
        assertEquals(1, BattleCanvas.playerTwo);
        winFirstMatch();
        int total = BattleCanvas.totalScore;
        assertTrue(total > 0);
        assertEquals(3, BattleCanvas.playerTwo);
        assertEquals(0, BattleCanvas.player1Wins);

        for (int round = 1; round <= 2; round++) {
            Emulator.waitForRoundStart();
            BattleCanvas.player1.health = 10;
            BattleCanvas.roundTimer = 1;
            Emulator.waitForResult();
            assertFalse(BattleCanvas.playerWon);
        }
        Emulator.waitForScreen(50);
        assertEquals(total, BattleCanvas.totalScore);
        assertEquals(total, Emulator.screen.scoreStore.lastScore);
        assertEquals(total, Emulator.screen.scoreStore.highScores[1]);

        // A second tournament from the menu meets its second opponent with that warrior's fighter.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.fight(Emulator.TOURNAMENT, 1);
        winFirstMatch();
        assertEquals(3, BattleCanvas.playerTwo);
        assertEquals(3, BattleCanvas.player2.type);
    }
}
