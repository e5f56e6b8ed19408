/*
 * Checks the fight rules on a live exhibition against Draka. The tests stop the game's tick by
 * setting paused, set the fighters' fields directly, and then call one game method or let a single
 * tick run. Every test shares the fight that the first @Before starts. hold resets the wins, score
 * and health that an earlier test may have changed, and stand puts both fighters in a known pose.
 * aiMove swaps BattleCanvas.random for a fixed roll and leaves it there, so any test that depends
 * on the dice sets its own roll first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a fight rests on, worked in a running exhibition against Draka: round scoring,
 * collision damage and the power cap, the computer's distance bands, and Draka's special move.
 */
public class RulesTest {
    static Fighter player;
    static Fighter opponent;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("http://localhost:9/scores");
    }

    @Before
    public void fight() {
        // A fight is started only once. Later tests find screen 90 still up because hold stops
        // every round from ending.
        if (Emulator.screen.screenId != 90) {
            // The exhibition's roll makes the opponent Draka (type 3).
            BattleCanvas.random = new Random() {
                public int nextInt() {
                    return 2;
                }
            };
            Emulator.fight(Emulator.EXHIBITION, 0);
            // Puts back a real Random so the rolls after setup vary again.
            BattleCanvas.random = new Random();
        }
        player = BattleCanvas.player1;
        opponent = BattleCanvas.player2;
    }

    /** Stops the game's tick so that the test alone moves the fight. */
    static void hold() {
        // Pausing stops the tick, so only the test moves the fight. The wins and the score are
        // cleared so that each endRound counts from zero.
        Emulator.screen.paused = true;
        BattleCanvas.roundOver = false;
        BattleCanvas.player1Wins = 0;
        BattleCanvas.player2Wins = 0;
        BattleCanvas.totalScore = 0;
        player.health = 70;
        opponent.health = 70;
    }

    /** Ends the round with this time left and these healths, and returns its score lines. */
    static int[] endRound(int timeLeft, int health, int opponentHealth) {
        hold();
        BattleCanvas.roundTimer = timeLeft;
        player.health = health;
        opponent.health = opponentHealth;
        // roundFrame is zeroed so the wait below sees the tick that counts this round. The game is
        // paused again before reading roundStats so that no later tick changes them.
        BattleCanvas.roundFrame = 0;
        BattleCanvas.roundOver = true;
        Emulator.screen.paused = false;
        Emulator.waitFor(() -> BattleCanvas.roundFrame > 0, "the round's result");
        Emulator.screen.paused = true;
        return Emulator.screen.roundStats;
    }

    @Test
    public void roundScoreFollowsTimeAndLifeBrackets() {
        // Worked cases: 80 left at 60 against 0 scores 2000 for time and 2100 for life. 72 left at
        // a full 70 scores 1296, 1960 and a further 1000. 50 left at 35 against 34 scores 500 and
        // 700, and the player wins by one point.
        assertArrayEquals(new int[] {2000, 2100, 0, 5}, endRound(80, 60, 0));
        assertArrayEquals(new int[] {1296, 1960, 1000, 5}, endRound(72, 70, 10));
        assertArrayEquals(new int[] {500, 700, 0, 1}, endRound(50, 35, 34));
        assertEquals(1, BattleCanvas.player1Wins);
        // At 20 against 21 the player loses: no score, and the win goes to the opponent.
        assertArrayEquals(new int[] {0, 0, 0, 1}, endRound(50, 20, 21));
        assertEquals(1, BattleCanvas.player2Wins);
    }

    /** Both fighters standing on the ground, the player at x 100, nothing in flight. */
    static void stand(int opponentX) {
        hold();
        for (Fighter f : new Fighter[] {player, opponent}) {
            f.state = 6;
            f.posY = BattleCanvas.groundY;
            f.lift = 0;
            f.hidden = false;
            f.effectActive = 0;
            f.power = 0;
            f.attackBox = new int[] {5, 3, 27, 36, 0, 0, 0, 0};
            f.fxPositions = new int[13];
        }
        player.posX = 100;
        opponent.posX = opponentX;
    }

    @Test
    public void strikesAndProjectilesHurtUnlessBlockedAndPowerStopsAt35() {
        // A strike costs the player 1 against a type 2 opponent and 2 against any other.
        int strike = opponent.type == 2 ? 1 : 2;
        stand(105);
        // The opponent stands 5 pixels ahead in state 0 with a live attack box. The player ends in
        // state 3, loses the strike, the opponent gains one power, and sound 3 plays.
        opponent.state = 0;
        opponent.attackBox = new int[] {5, 3, 27, 36, 20, 10, 15, 20};
        Emulator.screen.resolveCollisions();
        assertEquals(3, player.state);
        assertEquals(70 - strike, player.health);
        assertEquals(1, opponent.power);
        assertEquals(3, BattleCanvas.soundManager.currentTrack);

        stand(105);
        // With the player in state 1, the same attack leaves the player's health unchanged.
        player.state = 1;
        opponent.state = 0;
        opponent.attackBox = new int[] {5, 3, 27, 36, 20, 10, 15, 20};
        Emulator.screen.resolveCollisions();
        assertEquals(70, player.health);

        // The opponent is far off, but its projectile sits at x 110, just ahead of the player. The
        // hit costs 7 plus the strike.
        stand(200);
        opponent.effectActive = 1;
        opponent.drawX = 110;
        opponent.drawY = BattleCanvas.groundY + 10;
        Emulator.screen.resolveCollisions();
        assertEquals(70 - 7 - strike, player.health);
        // A type 2 projectile passes through; every other is used up by the hit.
        assertEquals(opponent.type == 2 ? 1 : 0, opponent.effectActive);

        stand(105);
        // The player lands a hit at 35 power and the power stays at 35.
        player.power = 35;
        player.attackBox = new int[] {5, 3, 27, 36, 20, 10, 15, 20};
        Emulator.screen.resolveCollisions();
        assertEquals(3, opponent.state);
        assertEquals(35, player.power);
    }

    /** The computer's move from standing, with every roll of the dice fixed to roll. */
    static int aiMove(int opponentX, int playerState, int roll) {
        stand(opponentX);
        player.state = playerState;
        opponent.power = 11;
        BattleCanvas.random = new Random() {
            public int nextInt() {
                return roll;
            }
        };
        Emulator.screen.updateAi();
        return opponent.state;
    }

    @Test
    public void computerPunchesNearApproachesMidJumpsOrThrowsFarAndCounters() {
        // With every roll at 28 and 11 power, the computer answers by distance. At 30 pixels it
        // punches (state 0). At 50 it moves toward the player (state 8, offsetX -4). At 100 it
        // takes state 9. A roll of 27 at 100 gives state 12 and spends all its power.
        assertEquals(0, aiMove(130, 6, 28));
        assertEquals(8, aiMove(150, 6, 28));
        assertEquals(-4, opponent.offsetX);
        assertEquals(9, aiMove(200, 6, 28));
        assertEquals(12, aiMove(200, 6, 27));
        assertEquals(0, opponent.power);
        // When the player is punching at 30 pixels, the computer takes state 1, the state that
        // blocked in the collision test.
        assertEquals(1, aiMove(130, 0, 28));
        // Hit and standing again on the ground, it grabs back.
        stand(130);
        opponent.state = 3;
        Emulator.screen.updateAi();
        assertEquals(11, opponent.state);
        assertEquals(3, player.state);
    }

    @Test
    public void drakasSpecialGoesOnOnlyWhileThePlayerIsMarkedHit() {
        assertEquals(3, opponent.type);
        for (boolean marked : new boolean[] {true, false}) {
            stand(130);
            // The move is set to frame 6 with one tick left on its timer, so a single update
            // decides the next frame.
            opponent.setState(7);
            opponent.frameIndex = 6;
            opponent.timer = 1;
            opponent.hit = false;
            player.hit = marked;
            BattleCanvas.frameCount = 200;
            opponent.update();
            // Marked, the blows go on at frame 7; else the move skips to its end at frame 16.
            assertEquals(marked ? 7 : 17, opponent.frameIndex);
            assertEquals(marked ? 30 : 0, opponent.lift);
        }
    }

    /** Presses a fight key with the player standing, power as given, and returns the state it starts. */
    static int key(int key, int power) {
        // The opponent is 100 pixels away and the cooldown is cleared, so the key press always
        // starts a move.
        stand(200);
        player.power = power;
        BattleCanvas.actionCooldown = 0;
        Emulator.press(key);
        return player.state;
    }

    @Test
    public void fightKeysStartTheMovesTheHelpPageLists() {
        // The key map: 1 and 3 give state 9, offset -10 and +10. 2 gives state 2, 5 gives state 0,
        // and 4 and 6 give state 8. 8 gives state 12 only from 11 power, spending it all. 0 gives
        // state 7 only from 35 power. Below these amounts both give state 6.
        assertEquals(9, key('1', 0));
        assertEquals(-10, player.offsetX);
        assertEquals(9, key('3', 0));
        assertEquals(10, player.offsetX);
        assertEquals(2, key('2', 0));
        assertEquals(0, key('5', 0));
        assertEquals(8, key('4', 0));
        assertEquals(-8, player.offsetX);
        assertEquals(8, key('6', 0));
        assertEquals(6, key('8', 10));
        assertEquals(12, key('8', 11));
        assertEquals(0, player.power);
        assertEquals(6, key('0', 34));
        assertEquals(7, key('0', 35));
        // Key 7 pressed while hit (state 3) starts the grab, state 11.
        stand(200);
        player.state = 3;
        Emulator.press('7');
        assertEquals(11, player.state);
    }

    @Test
    public void everyAnimationCodeFindsItsImage() {
        hold();
        // isHidden is set back to false at the end, since the tests share the screen.
        Emulator.screen.isHidden = true;
        for (Fighter fighter : new Fighter[] {player, opponent}) {
            for (int code : new int[] {0, 1, 2, 5, 7, 8, 9, 10, 12, 13, 14, 15}) {
                fighter.animFrame = code;
                // Every listed code, drawn for both fighters, must leave an image in frames[2].
                fighter.render();
                assertNotNull("code " + code + " of type " + fighter.type, fighter.frames[2]);
            }
        }
        Emulator.screen.isHidden = false;
    }

    @Test
    public void stageScrollsRightUpToTheBackgroundsEdgeAndProjectilesCrossTheScreen() {
        stand(100);
        BattleCanvas.stageOffset = -95;
        player.posX = 175;
        player.setOffset(8, 0);
        // First update: the stage moves from -95 only to -100, the player ends at 170, and the
        // opponent shifts 8 left to 92. Second update: with the stage at -100, the player moves
        // the full 8, to 178.
        player.update();
        assertEquals(-100, BattleCanvas.stageOffset);
        assertEquals(170, player.posX);
        assertEquals(92, opponent.posX);
        player.update();
        assertEquals(-100, BattleCanvas.stageOffset);
        assertEquals(178, player.posX);

        stand(100);
        player.effectActive = 1;
        player.drawX = 200;
        player.drawStep = 16;
        // With drawX 200 and a step of 16, two updates leave the projectile live and the third
        // ends it.
        player.update();
        player.update();
        assertEquals(1, player.effectActive);
        player.update();
        assertEquals(0, player.effectActive);
    }
}
