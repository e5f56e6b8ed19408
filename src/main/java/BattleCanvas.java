/*
 * Runs a fighting game on a 240x299 full-screen canvas. A Timer task fires every 83 ms: it
 * advances a frame counter, runs round scoring, the AI, fighter updates and collisions while the
 * fight screen (90) is active, steps the shared wipe transition, then repaints. The integer
 * screenId selects what paint draws and which key handler runs. A screen change goes
 * startTransition, then the finished wipe calls loadScreen, which frees images and loads assets on
 * a worker thread, then setScreen prepares the new screen and starts a reveal wipe. Most game
 * state is static and shared with Fighter through Fighter.arena and player1/player2.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * Runnable is met only by an empty run; the frame loop lives in the Timer task built by the
 * constructor.
 */
public final class BattleCanvas extends Canvas implements Runnable {
    /**
     * Static so the static helpers can read application properties, switch the display and end the
     * app.
     */
    public static MainMidlet midlet;
    public ScoreStore scoreStore;
    public Timer timer;
    public static SoundManager soundManager;
    /**
     * 0 while fighting (the "?" hint is drawn), 1 shows Resume and Exit, 2 shows only Resume;
     * hideNotify and the ±21 key set 1.
     */
    public byte pauseState;
    /**
     * Byte index into menuItems; handleTitleKey wraps it at both ends.
     */
    public byte menuIndex;
    /**
     * Pixel offset of the help or about text, always zero or negative, changed in steps of 182 (13
     * lines of 14 px).
     */
    public static int scrollOffset;
    /**
     * Fighter numbers are 1-based (1..5), which is why names, portraits and intro lines are
     * indexed with minus one.
     */
    public static int playerOne;
    public static int playerTwo;
    /**
     * Remembers which opponent is loaded so nextRound reloads player 2 only on a change;
     * setScreen(11) sets -1, which matches no fighter.
     */
    public static int lastPlayerTwo;
    /**
     * Counts accepted presses made from the standing state; keyReleased resets it and, above 5,
     * sends player 1 back to state 6.
     */
    public static int comboCount;
    /**
     * Horizontal offset of the stage background; every round starts at -50.
     */
    public static int stageOffset;
    /**
     * Counts down from 99, one step per 12 ticks once the intro ends; 12 x 83 ms is close to one
     * second.
     */
    public static int roundTimer;
    /**
     * Slide-in offset of the character select screen: starts at -86, rises 9 per frame to 0;
     * selection keys work only at 0.
     */
    public static int menuScroll;
    /**
     * Loading bar step from 0 to 10; drawLoading draws loadProgress * 150 / 10 px, so 10 fills 150
     * px.
     */
    public static int loadProgress;
    /**
     * The fight background is redrawn only on frames divisible by this; 1 redraws every frame.
     */
    public static int frameDivisor = 1;
    /**
     * Full health; bars scale health * 96 / maxLife, so 70 health fills 96 px.
     */
    public static int maxLife = 70;
    /**
     * Set at the start of every paint so static draw helpers can use it; valid only during a
     * paint.
     */
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static Image mainImage;
    public static Image redImage;
    public static Image coveringImage;
    public static Image frameImage;
    public static Image lifeBarImage;
    public static Image bgTopImage;
    public static Image bgBottomImage;
    public static Image sideImage;
    public static Image loadingImage;
    public static Image arrowImage;
    public static Image silverImage;
    public static Image backdropImage;
    public static Image[] fighterImages;
    public static Image[] portraitImages;
    /**
     * Set when the timer reaches 0 or a fighter's health drops to 0; cleared by resetRound,
     * nextRound and restartMatch.
     */
    public static boolean roundOver;
    /**
     * Cleared when a wipe starts and set again when the reveal ends; keys are ignored and fight
     * updates stop while it is false.
     */
    public static boolean inputEnabled = true;
    public static boolean releasePending;
    public static boolean playerWon;
    public static boolean tournamentMode;
    /**
     * Reset to false at each round start; drawGame skips the stage art while it is true.
     */
    public static boolean backdropHidden;
    public static boolean fadeIn;
    /**
     * While true, drawGame raises both healths by 2 per banner frame until both reach maxLife.
     */
    public static boolean healthFilling;
    /**
     * Makes the next background frame solid red; drawGame then clears it, so one set gives one red
     * frame.
     */
    public static boolean flashing;
    public String[] helpText;
    public String[] menuItems;
    public String[] introLines;
    /**
     * The timer skips all screen logic and the frame counter while this is set; the wipe and
     * repaint still run.
     */
    public boolean paused;
    /**
     * While true the fight scene is not drawn and the pause fade grows; the end of the reveal wipe
     * clears it on the fight screen.
     */
    public boolean isHidden;
    /**
     * Screen ids used here: 11 press-any-key, 12 menu, 20 splash then exit, 30 switching, 31 fight
     * loading, 33 connecting, 41 help, 42 about, 50 hall of fame, 70 character select, 90 fight,
     * 93 score fetch, 94 status.
     */
    public int screenId;
    /**
     * Centre x of the five portraits; menuY is read at i / 2, so fighters 0 and 1 share row 0, 2
     * and 3 row 1, and 4 row 2.
     */
    public int[] menuX;
    public int[] menuY;
    public int selectedFighter;
    /**
     * Time bonus, life bonus and perfect bonus of the last round, then a value derived from
     * totalScore; a lost round zeroes the first three.
     */
    public int[] roundStats;
    public int fadeFrame;
    public static Random random;
    /**
     * The whole ani.bin file; fighter preview images are cut out of it by imageOffsets.
     */
    public static byte[] animationData;
    public static Fighter player1;
    public static Fighter player2;
    public static int spawnOffset = 65;
    /**
     * The y at which both fighters stand; posY == groundY is the on-ground test in the AI and in
     * input handling.
     */
    public static int groundY = 149;
    /**
     * Ticks since the round ended; it drives the result overlay and, at 80, the choice of the next
     * round, fight or screen.
     */
    public static int roundFrame = 0;
    /**
     * X of the "Round" and "Fight" banner text, moved per frame in drawGame.
     */
    public static int textX = 0;
    /**
     * Signed gap set by paddedGap when a fighter enters state 7 or 12.
     */
    public static int lungeDistance = 0;
    public static int bgPanY = 0;
    public static int bgPanX = 0;
    /**
     * Lowered by one each fight tick; input is blocked above 3 and the jump keys need 0.
     */
    public static int actionCooldown = 0;
    public static Image splashImage;
    public static String[] fighterNames = new String[] { "Maximus", "Hallie", "Draka", "Cazaf", "Xylus" };
    /**
     * Flat list of offset and length pairs into animationData; pair n sits at indices 2n and 2n +
     * 1.
     */
    public static int[] imageOffsets = new int[] {
        83469, 5108,
        80284, 3181,
        75031, 5249,
        69461, 5566,
        65295, 4162,
        20008, 2859,
        18219, 1785,
        14715, 3500,
        11475, 3236,
        8481, 2990,
        57644, 1619,
        56496, 1144,
        54541, 1951,
        52788, 1749,
        51409, 1375,
        64215, 1076,
        63317, 894,
        61668, 1645,
        60216, 1448,
        59267, 945,
        7108, 1369,
        5922, 1182,
        3846, 2072,
        1724, 2118,
        0, 1720,
        31189, 4357,
        29962, 1223,
        28147, 1811,
        26035, 2108,
        22871, 3160,
        103090, 1305,
        102008, 1078,
        99961, 2043,
        98182, 1775,
        96331, 1847,
        94550, 1777,
        93447, 1099,
        91906, 1537,
        90095, 1807,
        88581, 1510,
        47612, 3793,
        45645, 1963,
        41824, 3817,
        38357, 3463,
        35550, 2803,
        104399, 104,
        104507, 105,
        104616, 105,
        104725, 105,
        104834, 105,
        104943, 104,
        105051, 105,
        105160, 105,
        105269, 105,
        105378, 105,
        105487, 104,
        105595, 105,
        105704, 105,
        105813, 105,
        105922, 105,
        106031, 104,
        106139, 105,
        106248, 105,
        106357, 105,
        106466, 105
    };
    /**
     * Shared wipe that paint draws over every screen except the loading screens 31 and 33.
     */
    public WipeTransition transition = new WipeTransition();
    /**
     * Tick counter of the current screen; setScreen and the end of a wipe reset it, and it wraps
     * from 9999 to 49.
     */
    public static int frameCount;
    public static int totalScore;
    /**
     * Tournament stage, starting at 1; another fight follows only while it is below 4.
     */
    public static int roundNumber;
    /**
     * Round number inside a match, shown as "Round n" and used to choose the AI threshold slice.
     */
    public static int fightCount;
    /**
     * A match ends as soon as either win count reaches 2.
     */
    public static int player1Wins;
    public static int player2Wins;
    /**
     * Wipe steps of the pause overlay: 8 or more draws the full pause screen, less draws a partial
     * wipe.
     */
    public static int pauseFade;
    /**
     * Menu key lock: set to 8 on a menu move, counted down by the timer, and input comes back when
     * it reaches 3.
     */
    public static int transitionTimer;
    public static String errorLog = "";
    public ScoreClient scoreClient;
    /**
     * Score table from ScoreStore or ScoreClient; row 0 holds a "true" flag and a message, and
     * names start at row 2.
     */
    public String[][] scores;
    public boolean hasError = false;
    public String statusMessage = "";
    public int xDiff = 0;
    public int distance = 0;
    public int roll = 0;
    public int aiOffset = 0;
    /**
     * Four slices of 11 thresholds, each compared with a roll from 0 to 29 in updateAi; position k
     * within a slice always guards the same decision.
     */
    public int[] aiThresholds = new int[] {
        20, 4, 19, 1, 20, 10, 27, 12, 26, 20, 22, 16, 6, 15, 1,
        19, 10, 26, 12, 23, 18, 20, 17, 6, 13, 1, 20, 10, 28, 12,
        25, 18, 20, 18, 8, 10, 1, 20, 11, 26, 11, 20, 15, 15
    };
    public int pushAmount = 0;
    /**
     * Pixel widths derived each tick from health (0 to 96) and power (0 to 47).
     */
    public static int player1HealthBar;
    public static int player2HealthBar;
    public static int player1PowerBar;
    public static int player2PowerBar;
    /**
     * 64 stripes of 5 px cover 320 px, more than the 299 px screen height.
     */
    public int stripeHeight = 5;
    public int stripeUnit = 0;
    public int textWidth = 0;
    public int textOffset = 0;

    /**
     * Starts the 83 ms frame task at once, then reads the gid and uid properties to build the
     * local score store and the online client.
     */
    public BattleCanvas(MainMidlet midlet) {
        // Stays empty if reading the property throws, and the fallback store then gets an empty
        // uid as well.
        String gid = "";
        String uid = null;

        BattleCanvas.midlet = midlet;
        // Gives every Fighter a reference back to this canvas.
        Fighter.arena = this;

        if (timer == null) {
            timer = new Timer();

            timer.schedule(new  TimerTask() {
                public final void run() {
                    // On screen 30 the loader is swapping assets, so game logic must not touch
                    // fighters or images that may be null.
                    if (!paused && screenId != 30) {
                        frameCount++;

                        if (frameCount == 9999) {
                            frameCount = 49;
                        }

                        // Forces a collection every 100 ticks, about every 8.3 seconds.
                        if (frameCount % 100 == 0) {
                            System.gc();
                        }

                        if (screenId == 90) {

                            // The round clock starts only after tick 110, when drawGame's intro
                            // and "Fight" banner are over.
                            if (frameCount % 12 == 0 && frameCount > 110 && !roundOver) {
                                roundTimer--;

                                if (roundTimer == 0) {
                                    roundOver = true;
                                    roundFrame = 0;
                                }
                            }

                            if (roundOver) {
                                // Scoring runs once, on the first tick of the result phase. A tie
                                // in health counts as a loss. Example: timer 80 and full health 70
                                // give time 80*25 = 2000, life 70*35 = 2450 and perfect 1000, so
                                // totalScore grows by 5450.
                                if (roundFrame == 0) {
                                    if (player1.health > player2.health) {
                                        playerWon = true;
                                        player1Wins++;

                                        roundStats[0] = roundTimer * (roundTimer >= 75 ? 25 : (roundTimer >= 70 ? 18 : 10));
                                        roundStats[1] = player1.health * (roundTimer >= 75 ? 35 : (roundTimer >= 70 ? 28 : 20));
                                        roundStats[2] = player1.health == maxLife ? 1000 : 0;
                                        totalScore += roundStats[0] + roundStats[1] + roundStats[2];
                                        // With integer division, a total of 5450 gives 2 + 3450 /
                                        // 600 = 7.
                                        roundStats[3] = 2 + (totalScore - 2000) / 600;
                                    } else {
                                        playerWon = false;
                                        player2Wins++;
                                        roundStats[0] = 0;
                                        roundStats[1] = 0;
                                        roundStats[2] = 0;
                                    }
                                    playSound(4);
                                }
                                roundFrame++;

                                // At tick 80 a match that is still open goes to resetRound. When
                                // it is decided, a tournament saves the score, then either loads
                                // the next opponent in place (player won and roundNumber below 4)
                                // or ends on the hall of fame; an exhibition returns to the menu.
                                if (roundFrame == 80) {
                                    if (player1Wins == 2 || player2Wins == 2) {
                                        if (tournamentMode) {
                                            scoreStore.lastScore = totalScore;
                                            scoreStore.save(totalScore, scores);
                                            if (roundNumber < 4 && player1Wins == 2) {
                                                // Pausing stops the timer logic while nextRound
                                                // swaps opponents; nextRound clears paused again at
                                                // its end.
                                                paused = true;
                                                nextRound();
                                            } else {
                                                startTransition(50);
                                            }
                                        } else {
                                            startTransition(12);
                                        }
                                    } else {
                                        resetRound();
                                    }
                                }
                            }

                            // Gated by inputEnabled, so fighters freeze while a wipe runs. They
                            // keep updating during the result phase, but the AI stops.
                            if (inputEnabled) {
                                if (frameCount > 110 && !roundOver) {
                                    updateAi();
                                }

                                // Collisions are resolved after both fighters have moved and
                                // turned this tick, so hit boxes match the positions drawn next.
                                player1.update();
                                player2.update();
                                updateFacing();
                                resolveCollisions();
                            }

                            if (actionCooldown > 0) {
                                actionCooldown--;
                                if (actionCooldown < 0) {
                                    actionCooldown = 0;
                                }
                            }

                            // A knockout is the second way to end a round, besides the clock
                            // reaching 0.
                            if (!roundOver && (player1.health <= 0 || player2.health <= 0)) {
                                roundOver = true;
                                roundFrame = 0;
                            }

                            // Example: health 35 gives 35 * 96 / 70 = 48 px; negative health is
                            // clamped to 0 px.
                            player2HealthBar = player2.health * 96 / maxLife;
                            player1HealthBar = player1.health * 96 / maxLife;
                            if (player2HealthBar < 0) {
                                player2HealthBar = 0;
                            }

                            if (player1HealthBar < 0) {
                                player1HealthBar = 0;
                            }

                            // Power runs from 0 to 35, so 35 maps to 47 px, a full bar.
                            player1PowerBar = player1.power * 47 / 35;
                            player2PowerBar = player2.power * 47 / 35;
                        } else if (screenId == 12) {
                            // After a menu move at 8, the lock is lifted on the fifth tick (8 to
                            // 3, about 415 ms), and the value then rests at 2.
                            if (transitionTimer > 2) {
                                transitionTimer--;
                            }

                            if (transitionTimer == 3) {
                                inputEnabled = true;
                            }
                        } else if (screenId == 31) {
                            // Keeps the midlet's other canvas repainting while it exists;
                            // setScreen(11) later drops it.
                            if (midlet.canvas != null) {
                                midlet.canvas.repaint();
                            }
                        } else if (screenId == 20 && frameCount++ > 60) {
                            BattleCanvas.midlet.destroyApp(false);
                            BattleCanvas.midlet.notifyDestroyed();
                        }

                    }

                    // Each tick steps the wipe even while paused. On completion, direction 0 means
                    // a reveal has ended: input and the fight view return and the counter
                    // restarts. Any other direction is taken as the screen to load.
                    if (transition.update() == 1) {
                        if (transition.direction == 0) {
                            if (screenId == 90) {
                                isHidden = false;
                            }
                            frameCount = 0;
                            inputEnabled = true;
                        } else if (screenId != 31) {
                            loadScreen(transition.direction);
                        }
                    }
                    // serviceRepaints makes the paint finish before the next tick's logic runs.
                    repaint();
                    serviceRepaints();
                }

            }, 0L, 83L);
        }

        setFullScreenMode(true);

        try {
            gid = midlet.getAppProperty("gid");
            uid = midlet.getAppProperty("uid");
            scoreStore = new ScoreStore(gid, uid);
        } catch (Exception e) {
            scoreStore = new ScoreStore(gid, "");
        }

        scoreClient = new ScoreClient(midlet);
        scores = scoreStore.table;
    }

    /**
     * Resets the clip to the full screen, draws the current screen, lays the wipe on top unless a
     * loading screen is up, then frames the screen with a 1 px black border.
     */
    public final void paint(Graphics graphics) {
        this.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        this.graphics.setClip(0, 0, 240, 299);

        if (screenId == 90) {
            drawGame();
        } else if (screenId == 11 || screenId == 12) {
            drawTitle();
        } else if (screenId == 31 || screenId == 33) {
            drawLoading();
        } else if (screenId == 94) {
            drawStatus();
        } else if (screenId == 42 || screenId == 41) {
            drawAbout();
        } else if (screenId == 70) {
            drawCharacterSelect();
        } else if (screenId == 50) {
            drawHallOfFame();
        } else if (screenId == 20) {
            drawSplash();
        }

        if (screenId != 31 && screenId != 33) {
            transition.paint(this.graphics);
        }

        this.graphics.setClip(0, 0, 240, 299);
        this.graphics.setColor(0, 0, 0);
        this.graphics.drawRect(0, 0, 239, 298);
    }

    /**
     * Leaving the fight paused on return makes the player resume it with a key.
     */
    public final void showNotify() {
        if (screenId != 90) {
            paused = false;
        }

        repaint();
    }

    /**
     * pauseFade 120 is far above 8, so the full pause screen shows at once when the app comes
     * back.
     */
    public final void hideNotify() {
        paused = true;
        isHidden = true;
        pauseState = 1;
        pauseFade = 120;
        repaint();
    }

    /**
     * Keys go to the handler for the current screen only while input is enabled; on the status
     * screen any key clears the error and returns to the menu.
     */
    public final void keyPressed(int key) {
        if (inputEnabled) {
            if (screenId == 90) {
                handleFightKey(key);
            } else if (screenId == 11 || screenId == 12) {
                handleTitleKey(key);
            } else if (screenId == 50) {
                handleScoreKey(key);
            } else if (screenId == 42 || screenId == 41) {
                handleAboutKey(key);
            } else if (screenId == 70) {
                handleSelectKey(key);
            } else if (screenId == 94) {
                hasError = false;
                startTransition(12);
            }
        }

        repaint();
        serviceRepaints();
    }

    public final void keyRepeated(int key) {
        if (screenId == 90) {
            handleKeyRepeat(key);
        }
    }

    public final void keyReleased(int key) {
        if (screenId == 90) {
            // States 4 and 5 are left as they are; every other state is sent back to 6 after more
            // than five presses.
            if (comboCount > 5 && player1.state != 4 && player1.state != 5) {
                player1.setState(6);
            }

            comboCount = 0;
            releasePending = true;
            handleKeyRelease(key);
        }
    }

    public final void updateAi() {
        // Each fight reads an 11 entry slice of aiThresholds. In tournament mode against type 5
        // the slice starts one step further, so with 44 entries fightCount must stay at 3 or below
        // in that case, or the index runs past the array.
        this.aiOffset = this.tournamentMode && player2.type == 5 ? 11 * this.fightCount : 11 * (this.fightCount - 1);
        // The remainder keeps the sign of nextInt, so the abs gives a roll from 0 to 29.
        this.roll = Math.abs(this.random.nextInt() % 30);
        // Player 2 acts only from state 6 on the ground, and not while player 1 is in state 7. A
        // roll of 0 or 1 starts state 7 when power is full at 35.
        if (player2.state == 6 && player1.state != 7 && player2.posY == groundY) {
            this.xDiff = player2.posX - player1.posX;
            this.distance = Math.abs(this.xDiff);
            if (this.roll <= 1) {
                if (player2.power == 35) {
                    player2.setState(7);
                    lungeDistance = paddedGap(player1.posX, player2.posX, player1.attackBox[0]);
                }

            } else if (player1.state == 0 || player1.state == 12) {
                if (this.roll > this.aiThresholds[0 + this.aiOffset]) {
                    player2.setState(1);
                    if (this.tournamentMode) {
                        player2.power++;
                    }

                } else {
                    if (this.roll < this.aiThresholds[1 + this.aiOffset]) {
                        player2.setState(2);
                    }

                }
            } else if (this.distance <= 40) {
                if (this.roll > this.aiThresholds[2 + this.aiOffset]) {
                    player2.setState(0);
                } else if (this.roll == this.aiThresholds[3 + this.aiOffset]) {
                    player2.setState(9);
                    if (player2.facing == 0) {
                        player2.setOffset(-10, 0);
                    } else {
                        player2.setOffset(10, 0);
                    }
                }

            } else if (this.distance > 40 && this.distance <= 65) {
                player2.setState(8);
                if (this.roll > this.aiThresholds[4 + this.aiOffset]) {
                    player2.setOffset(this.xDiff > 0 ? -4 : 4, 0);
                } else if (this.roll < this.aiThresholds[5 + this.aiOffset]) {
                    player2.setOffset(this.xDiff > 0 ? 5 : -5, 0);
                }

            } else if (this.roll > this.aiThresholds[6 + this.aiOffset]) {
                player2.setState(9);
                if (player2.facing == 0) {
                    player2.setOffset(10, 0);
                } else {
                    player2.setOffset(-10, 0);
                }
            } else if (this.roll < this.aiThresholds[7 + this.aiOffset]) {
                player2.setState(8);
                if (player2.facing == 0) {
                    player2.setOffset(4, 0);
                } else {
                    player2.setOffset(-4, 0);
                }
            } else if (this.roll > this.aiThresholds[8 + this.aiOffset] && player2.power >= 11) {
                player2.setState(12);
            }

        } else if (player2.state == 9) {
            if (this.roll > this.aiThresholds[9 + this.aiOffset]) {
                player2.setState(10);
            }

        } else if (player2.state == 3 && player1.state != 7 && player1.state != 12 && player2.posY == groundY && this.roll > this.aiThresholds[10 + this.aiOffset] && player2.lift == 0) {
            player2.setState(11);
        }

    }

    /**
     * Facing changes only in states 6 and 8, so a fighter keeps its direction through other
     * states. When the positions are equal, the else branch applies.
     */
    public static void updateFacing() {
        int dx = player2.posX - player1.posX;
        if (dx > 0) {
            if (player1.state == 6 || player1.state == 8) {
                player1.facing = 0;
            }

            if (player2.state == 6 || player2.state == 8) {
                player2.facing = 1;
            }

        } else {
            if (player1.state == 6 || player1.state == 8) {
                player1.facing = 1;
            }

            if (player2.state == 6 || player2.state == 8) {
                player2.facing = 0;
            }

        }
    }

    /**
     * attackBox[0..3] is a fighter's body box and [4..7] its strike box, both offset from posX and
     * posY. A strike is live while attackBox[4] is positive. It moves the defender to state 3 and
     * gives the attacker one power point, unless the defender is in state 1 or 2, hidden, already
     * down or lifted.
     */
    public final void resolveCollisions() {
        if (player2.attackBox[4] > 0 && player2.state != 12 && player1.overlaps(player2.posX + player2.attackBox[4], player2.posY + player2.attackBox[5], player2.attackBox[6], player2.attackBox[7]) && player1.state != 1 && player1.state != 2 && !player1.hidden && player1.health > 0 && player1.lift == 0) {
            player1.setState(3);
            player2.power++;
            // Clearing the box after the first hit lets a state 10 strike land only once, not on
            // every tick of overlap.
            if (player2.state == 10) {
                player2.attackBox[4] = 0;
                player2.attackBox[6] = 0;
            }
        }

        if (player1.attackBox[4] > 0 && player1.state != 12 && player2.overlaps(player1.posX + player1.attackBox[4], player1.posY + player1.attackBox[5], player1.attackBox[6], player1.attackBox[7]) && player2.state != 1 && player2.state != 2 && !player2.hidden && player2.health > 0 && player2.lift == 0) {
            player2.setState(3);
            player1.power++;
            if (player1.state == 10) {
                player1.attackBox[4] = 0;
                player1.attackBox[6] = 0;
            }
        }

        if (player2.effectActive == 1) {
            // The projectile box is half the sprite width, or a quarter for type 5.
            if (player1.overlaps(player2.drawX, player2.drawY, player2.type == 5 ? player2.fireballImage.getWidth() >> 2 : player2.fireballImage.getWidth() >> 1, player2.fireballImage.getHeight())) {
                if (player1.state != 1 && player1.state != 2 && !player1.hidden) {
                    if (player1.health > 0 && player1.lift == 0) {
                        // Projectiles of type 2 pass through and can hit again; all others are
                        // consumed on the first hit.
                        if (player2.type != 2) {
                            player2.effectActive = 0;
                        }

                        player1.setState(3);
                        // A projectile takes 7 health here, unlike strikes, which change no health
                        // in this method.
                        player1.health -= 7;
                    }
                } else if (player1.state == 1 && !player1.hidden && player2.type != 2) {
                    player2.effectActive = 0;
                }
            }
        }

        // The player's projectile box is the full sprite width, or half for type 5, twice the size
        // used for player 2.
        if (player1.effectActive == 1 && player2.overlaps(player1.drawX, player1.drawY, player1.type == 5 ? player1.fireballImage.getWidth() >> 1 : player1.fireballImage.getWidth(), player1.fireballImage.getHeight())) {
            if (player2.state != 1 && player2.state != 2 && !player2.hidden) {
                if (player2.health > 0 && player2.lift == 0) {
                    if (player1.type != 2) {
                        player1.effectActive = 0;
                    }

                    player2.setState(3);
                    player2.health -= 7;
                }
            } else if (player2.state == 1 && !player2.hidden && player1.type != 2) {
                player1.effectActive = 0;
            }
        }

        // fxPositions[0] marks the effect active, and the x values at [1] and [7] are tested
        // against the defender's body box. Each tick either one is inside, 10 health is lost.
        if (player1.fxPositions[0] > 0 && (player1.fxPositions[1] >= player2.posX + player2.attackBox[0] && player1.fxPositions[1] <= player2.posX + player2.attackBox[0] + player2.attackBox[2] || player1.fxPositions[7] >= player2.posX + player2.attackBox[0] && player1.fxPositions[7] <= player2.posX + player2.attackBox[0] + player2.attackBox[2])) {
            if (player2.health > 0) {
                player2.setState(3);
                player2.health -= 10;
            }
        }

        if (player2.fxPositions[0] > 0 && (player2.fxPositions[1] >= player1.posX + player1.attackBox[0] && player2.fxPositions[1] <= player1.posX + player1.attackBox[0] + player1.attackBox[2] || player2.fxPositions[7] >= player1.posX + player1.attackBox[0] && player2.fxPositions[7] <= player1.posX + player1.attackBox[0] + player1.attackBox[2])) {
            if (player1.health > 0) {
                player1.setState(3);
                player1.health -= 10;
            }
        }

        // Overlapping bodies push apart by a quarter of the overlap each, unless a fighter is
        // already at a screen edge. Example: player 2 at x 100 with width 40 and player 1 at 120
        // overlap by 20, so each moves 5 px. States 2 and 9 pass through.
        if (player1.overlaps(player2.posX + player2.attackBox[0], player2.posY + player2.attackBox[1], player2.attackBox[2], player2.attackBox[3]) || player2.overlaps(player1.posX + player1.attackBox[0], player1.posY + player1.attackBox[1], player1.attackBox[2], player1.attackBox[3])) {
            if (player1.state != 2 && player2.state != 2 && player1.state != 9 && player2.state != 9) {
                if (player1.posX > player2.posX) {
                    this.pushAmount = (player2.posX + player2.width - player1.posX) / 4;
                    if (player1.posX + player1.width < 240) {
                        player1.posX += this.pushAmount;
                    }

                    if (player2.posX > 0) {
                        player2.posX -= this.pushAmount;
                    }
                } else {
                    this.pushAmount = (player1.posX + player1.width - player2.posX) / 4;
                    if (player1.posX > 0) {
                        player1.posX -= this.pushAmount;
                    }

                    if (player2.posX + player2.width < 240) {
                        player2.posX += this.pushAmount;
                    }
                }
            }
        }

        // Hits and blocks add power without a limit, so both are clamped to 35 here.
        if (player2.power > 35) {
            player2.power = 35;
        }

        if (player1.power > 35) {
            player1.power = 35;
        }

    }

    /**
     * Moves a tournament to the next opponent, skipping the player's own fighter, and resets wins,
     * round count and clock while keeping totalScore. Opponents start at 1 or 2 and nextRound runs
     * at most three times, so playerTwo stays within 1..5.
     */
    public final void nextRound() {
        roundNumber++;
        playerTwo++;
        fadeIn = true;
        fadeFrame = 0;
        if (playerTwo == playerOne) {
            playerTwo++;
        }

        if (playerTwo != lastPlayerTwo) {
            try {
                player2.reset(210, groundY, playerTwo);
                player2.setFrame(playerTwo);
                player1.reset(-50, groundY, playerOne);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

            lastPlayerTwo = playerTwo;
        }

        healthFilling = true;
        isHidden = false;
        roundOver = false;
        roundFrame = 0;
        // Starting at 10 replays the letterbox intro, which drawGame shows from tick 11 to 59.
        frameCount = 10;
        roundTimer = 99;
        roundStats = new int[] { 0, 0, 0, 0 };
        player2Wins = 0;
        player1Wins = 0;
        fightCount = 1;
        textX = 0;
        stageOffset = -50;
        backdropHidden = false;
        player1.setOffset(10, 0);
        player2.setOffset(-10, 0);
        fadeIn = false;
        paused = false;
    }

    /**
     * Starts the next round of the same match. Health is set to 1 and refilled by the banner
     * animation. frameCount 60 skips the letterbox intro and goes straight to the "Round n"
     * banner. Player 1's right edge sits at 115 and player 2 at 125, 10 px apart around the
     * centre.
     */
    public static void resetRound() {
        fightCount++;
        roundOver = false;
        roundFrame = 0;
        roundTimer = 99;
        player1.setPosition(115 - player1.width, groundY);
        player2.setPosition(125, groundY);
        player1.health = 1;
        player2.health = 1;
        healthFilling = true;
        player1.setState(6);
        player2.setState(6);
        frameCount = 60;
        stageOffset = -50;

        // All 13 effect slots are cleared so no effect from the last round can still hit.
        for (int i = 0; i < 13; i++) {
            player1.fxPositions[i] = 0;
            player2.fxPositions[i] = 0;
        }

        player1.lift = 0;
        player2.lift = 0;
        textX = 0;
        backdropHidden = false;
    }

    /**
     * Prepares a new match when the fight screen opens: score, wins and stage go back to the
     * start. isHidden hides the scene until the reveal wipe ends. The help text is loaded because
     * the pause screen lists helpText entries 17 to 26.
     */
    private void restartMatch() {
        pauseState = 0;
        stopSounds();
        textX = 0;
        System.gc();
        isHidden = true;
        roundOver = false;
        roundFrame = 0;
        backdropHidden = false;
        frameCount = 0;
        totalScore = 0;
        roundStats = new int[] { 0, 0, 0, 0 };
        player2Wins = 0;
        player1Wins = 0;
        fightCount = 1;
        roundNumber = 1;
        healthFilling = true;
        roundTimer = 99;
        stageOffset = -50;
        loadText(41);
        player1.setOffset(10, 0);
        player2.setOffset(-10, 0);
        paused = false;
    }

    /**
     * Id 42 gives the about lines and 41 the help lines; any other id leaves helpText as it is.
     */
    private void loadText(int screenType) {
        if (screenType == 42) {
            helpText = new String[] { "", "Developed by:", "Sample Games", "www.samplegames.example" };
        } else if (screenType == 41) {
            helpText = new String[] {
                "Bring out the MONSTER",
                "in you by bashing it",
                "out in the Arena of",
                "Doom! Smash, bash,",
                "trample, strike, beat",
                "and slam! With five",
                "Brawl Warriors to",
                "choose from, there's",
                "no exhaustive means",
                "to find a good way",
                "to beat someone up!",
                "And when you're done",
                "beating them up, beat",
                "them up all over again!",
                "",
                "Key Config",
                " ",
                "Keypad",
                "1 - Jump Left",
                "3 - Jump Right",
                "2 - Evade",
                "LEFT/4 - Move Left",
                "FIRE/5 - Punch",
                "RIGHT/6 - Move Right",
                "8 - Fireball",
                "7/9 - Counter Attack",
                "0 - Special Move"
            };
        }

    }

    /**
     * Runs once a wipe has covered the screen. screenId 30 stops the timer logic at once. The
     * fight gets the loading bar (31) and the online screens get "Connecting" (33). The worker
     * thread then frees all images, loads what the target needs and hands its id to setScreen.
     */
    public final void loadScreen(final int screen) {
        paused = true;
        screenId = 30;
        paused = false;

        if (screen == 90) {
            screenId = 31;
        } else if (screen == 93 || screen == 94) {
            screenId = 33;
        }

        if (screenId == 31) {
            try {
                // Loaded on the calling thread before the worker starts, so the bar's artwork is
                // there from the first loading frame.
                if (loadingImage == null) {
                    loadingImage = Image.createImage("/loading.png");
                }
            } catch (Exception e) {
            }
        }

        (new Thread() {
            public int screenId;

            {
                // The worker keeps its own copy of the target, because the score fetch branch
                // changes it to 50 before setScreen.
                screenId = screen;
            }

            public final void run() {
                try {
                    // Every cached image is dropped first, so only the target screen's assets are
                    // in memory.
                    unloadImages();
                    if (screenId == 90) {
                        try {
                            stopSounds();
                            loadProgress = 0;
                            loadProgress = 1;
                            if (lifeBarImage == null) {
                                lifeBarImage = Image.createImage("/lifebar.png");
                            }

                            loadProgress = 2;
                            if (bgTopImage == null) {
                                bgTopImage = Image.createImage("/bgtop.png");
                            }

                            if (bgBottomImage == null) {
                                bgBottomImage = Image.createImage("/bgbottom.png");
                            }

                            loadProgress = 3;
                            if (portraitImages == null) {
                                portraitImages = new Image[5];
                            }

                            for(int i = 0; i < 5; i++) {
                                if (portraitImages[i] == null) {
                                    portraitImages[i] = Image.createImage("/potrait" + i + ".png");
                                }
                            }

                            // Fighters are created on the first fight and then only reset; player
                            // 1 starts off screen at x -50, player 2 at 210.
                            if (player1 == null) {
                                player1 = new Fighter(-50, groundY, 240, 299, 0, true, 0, playerOne);
                            } else {
                                player1.reset(-50, groundY, playerOne);
                            }

                            loadProgress = 4;
                            player1.setFrame(playerOne);
                            loadProgress = 6;
                            if (player2 == null) {
                                player2 = new Fighter(210, groundY, 240, 299, 0, false, 1, playerTwo);
                            } else {
                                player2.reset(210, groundY, playerTwo);
                            }

                            loadProgress = 8;
                            player2.setFrame(playerTwo);
                            lastPlayerTwo = playerTwo;
                            loadProgress = 10;
                        } catch (Exception e) {
                        }
                    } else if (screenId == 70) {
                        int i;
                        try {
                            if (silverImage == null) {
                                silverImage = Image.createImage("/silver.png");
                            }

                            backdropImage = null;
                            if (backdropImage == null) {
                                backdropImage = Image.createImage("/bgbottom.png");
                            }

                            if (redImage == null) {
                                redImage = Image.createImage("/red.png");
                            }

                            if (coveringImage == null) {
                                coveringImage = Image.createImage("/covering.png");
                            }

                            if (frameImage == null) {
                                frameImage = Image.createImage("/frame.png");
                            }

                            // unloadImages always nulls this array first, so the previews are cut
                            // from animationData again on each visit.
                            if (fighterImages == null) {
                                fighterImages = new Image[5];

                                for(i = 0; i < 5; i++) {
                                    if (fighterImages[i] == null) {
                                        // Fighter preview images are cut from animationData using
                                        // offset and length pairs from imageOffsets entries 10 to
                                        // 19; the 4 byte offset skips a header in each record.
                                        fighterImages[i] = Image.createImage(animationData, imageOffsets[10 + i * 2] + 4, imageOffsets[10 + i * 2 + 1]);
                                    }
                                }
                            }

                            if (portraitImages == null) {
                                portraitImages = new Image[5];

                                for(i = 0; i < 5; i++) {
                                    if (portraitImages[i] == null) {
                                        portraitImages[i] = Image.createImage("/p" + i + ".png");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            System.out.println("err" + e.getMessage());
                        }
                    } else if (screenId == 12) {
                        if (mainImage == null) {
                            mainImage = Image.createImage("/main.png");
                        }

                        if (sideImage == null) {
                            sideImage = Image.createImage("/side.png");
                        }

                        if (arrowImage == null) {
                            arrowImage = Image.createImage("/lrud.png");
                        }
                    } else if (screenId == 93) {
                        try {
                            scores = scoreClient.fetchScores(scoreStore.lastScore, scoreStore.rowCount);
                            if (scores[0][0].equals("true")) {
                                hasError = false;

                                for(int i = 0; i < scoreStore.rowCount; i++) {
                                    if (scores[2 + i][0].equals("-")) {
                                        scores[2 + i][0] = "Player";
                                    }
                                }

                                scoreStore.lastScore = totalScore;
                                scoreStore.save(scoreStore.highScores[1], scores);
                            } else {
                                hasError = true;
                                statusMessage = scores[0][1];
                                scores[1][0] = "0";
                                scores[1][1] = "0";
                            }
                        } catch (Exception e) {
                            hasError = true;
                            statusMessage = "Connection error...";
                        }

                        screenId = 50;
                    } else if (screenId == 94) {
                        try {
                            // hasError starts true and is cleared only on a "true" reply flag;
                            // drawStatus shows the reply message in both cases.
                            String[][] reply = scoreClient.check(midlet.inviteEmail, midlet.invitePassword);
                            hasError = true;
                            statusMessage = reply[0][1];
                            if ("true".equals(reply[0][0])) {
                                hasError = false;
                            }
                        } catch (Exception e) {
                            hasError = true;
                            statusMessage = "Connection error...";
                        }
                    }


                } catch (Exception exception) {
                    System.out.println(".." + exception.getMessage());
                }
                // Called on the worker thread after every branch, even when loading threw, so the
                // screen always changes.
                setScreen(screenId);
            }

        }).start();
    }

    /**
     * Locks input and starts a covering wipe that carries the target; when it finishes, the timer
     * calls loadScreen with that target.
     */
    public final void startTransition(int nextScreen) {
        inputEnabled = false;
        transition.start(0, 0, 240, 299, 8, nextScreen, 10, 1);
    }

    /**
     * Stops all three tracks first so only one plays at a time.
     */
    public static void playSound(int index) {
        stopSounds();
        soundManager.playTrack(index, 100, 1);
}

    public static void stopSounds() {
        for(int i = 0; i < 3; i++) {
            soundManager.stopTrack(i);
        }

    }

    /**
     * Keeps the label of menu item 3 in step with the setting; turning sound on restarts the title
     * music only on the menu.
     */
    private void toggleSound() {
        try {
            if (soundManager.playbackEnabled) {
                stopSounds();
                soundManager.playbackEnabled = false;
                menuItems[3] = "Sound Off";
            } else {
                soundManager.playbackEnabled = true;
                menuItems[3] = "Sound On";
                if (screenId == 12) {
                    playSound(0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets up the state of the given screen, then, except for 11, starts a reveal wipe (direction
     * 0). The timer reads that value as the end of a reveal. Then it switches screenId and forces
     * an immediate paint.
     */
    public final void setScreen(int id) {
        if (id == 90) {
            restartMatch();
            playSound(1);
        } else if (id == 11) {
            midlet.canvas.advanceProgress();
            soundManager = new SoundManager();
            midlet.canvas.advanceProgress();
            try {
                Thread.sleep(30L);
            } catch (Exception e) {
            }
            try {
                Thread.sleep(30L);
            } catch (Exception e) {
            }
            midlet.canvas.advanceProgress();
            try {
                midlet.canvas.advanceProgress();
                try {
                    InputStream inputstream = getClass().getResourceAsStream("/ani.bin");
                    // Reads the whole animation file into a buffer of fixed size.
                    animationData = new byte[107566];
                    new DataInputStream(inputstream).readFully(animationData);
                    inputstream.close();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    errorLog = "here..";
                }

                midlet.canvas.advanceProgress();
                random = new Random(System.currentTimeMillis());

                midlet.canvas.advanceProgress();

                if (mainImage == null) {
                    mainImage = Image.createImage("/main.png");
                }

                if (sideImage == null) {
                    sideImage = Image.createImage("/side.png");
                }

                midlet.canvas.advanceProgress();
                if (arrowImage == null) {
                    arrowImage = Image.createImage("/lrud.png");
                }
                midlet.canvas.advanceProgress();

                midlet.canvas.advanceProgress();
                // Three lines per fighter, read at (fighter - 1) * 3 by the fight intro, so the 15
                // lines cover all five fighters.
                introLines = new String[] { "You dare to", "awaken the ancient", "disruption?", "Feel the fury", "of Amazon!", " ", "I'll shock", "you to death!", " ", "The Demon", "Hand rules all!", " ", "I call upon", "the Rains of", "Force to smite!" };
                midlet.canvas.advanceProgress();
            } catch (Exception e) {
                System.out.println("Init MAIN1 Images Error !");
                errorLog += e.getMessage() + ">>";
            }

            sideImage.getWidth();

            try {
                Thread.sleep(30L);
            } catch (Exception e) {
            }

            lastPlayerTwo = -1;
            playerOne = 0;
            playerTwo = 0;
            frameCount = 0;

            midlet.display.setCurrent(midlet.gameCanvas);
            midlet.canvas.timer = null;
            midlet.canvas = null;
            playSound(0);
        } else if (id == 12) {
            // The first visit builds the menu, and screen 11 has already started the title music;
            // later visits restart it.
            if (menuItems == null) {
                menuItems = new String[] { "Exhibition", "Tournament", "High Score", "Sound On", "Help", "About", "Exit"    };
            } else {
                playSound(0);
            }

            // 2 is the resting value, below the unlock point 3, so the timer leaves input alone
            // until the next menu move.
            transitionTimer = 2;
            tournamentMode = false;
            frameCount = 0;
        } else if (id != 42 && id != 41 && id != 50) {
            // The select screen restarts its slide-in and cursor; the splash branch loads the logo
            // shown before the app exits.
            if (id == 70) {
                menuScroll = -86;
                menuX = new int[] { 84, 157, 48, 120, 190 };
                menuY = new int[] { 110, 147, 147 };
                selectedFighter = 0;
            } else if (id != 33 && id == 20) {
                try {
                    if (splashImage == null) {
                        splashImage = Image.createImage("/CompanyLogo2.png");
                    }
                } catch (Exception e) {
                }
                frameCount = 0;
            }
        } else {
            // Help and about load their text; the hall of fame keeps its texts and only shares the
            // backdrop and arrow art.
            if (id != 50) {
                loadText(id);
            }

            try {
                backdropImage = null;
                if (backdropImage == null) {
                    backdropImage = Image.createImage("/silver.png");
                }

                if (sideImage == null) {
                    sideImage = Image.createImage("/side.png");
                }

                if (arrowImage == null) {
                    arrowImage = Image.createImage("/lrud.png");
                }
            } catch (Exception e) {
            }

            scrollOffset = 0;
            frameCount = 0;
        }

        if (id != 11) {
            transition.start(0, 0, 240, 299, 8, 0, transition.extra, 1);
        }

        screenId = id;
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Drops every cached image and the help text so the next screen reloads only what it needs.
     * Any draw code that reads these fields must run only on a screen that loaded them, or test
     * for null.
     */
    public final void unloadImages() {
        try {
            if (player1 != null) {
                player1.unload();
            }

            if (player2 != null) {
                player2.unload();
            }

            if (mainImage != null) {
                mainImage = null;
            }

            if (arrowImage != null) {
                arrowImage = null;
            }

            if (helpText != null) {
                helpText = null;
            }

            if (frameImage != null) {
                frameImage = null;
            }

            if (redImage != null) {
                redImage = null;
            }

            if (coveringImage != null) {
                coveringImage = null;
            }

            if (lifeBarImage != null) {
                lifeBarImage = null;
            }

            if (bgTopImage != null) {
                bgTopImage = null;
            }

            if (bgBottomImage != null) {
                bgBottomImage = null;
            }

            if (sideImage != null) {
                sideImage = null;
            }

            if (silverImage != null) {
                silverImage = null;
            }

            if (backdropImage != null) {
                backdropImage = null;
            }

            if (fighterImages != null) {
                for(int i = 0; i < 5; i++) {
                    if (fighterImages[i] != null) {
                        fighterImages[i] = null;
                    }
                }

                fighterImages = null;
            }

            if (portraitImages != null) {
                for(int i = 0; i < 5; i++) {
                    if (portraitImages[i] != null) {
                        portraitImages[i] = null;
                    }
                }

                portraitImages = null;
            }

            if (splashImage != null) {
                splashImage = null;
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * The bar art comes from lifeBarImage; black boxes cover the lost part. Example: at 48 px
     * player 1 gets 50 px of black from x 5, and player 2's cover starts at 185.
     */
    private static void drawHealthBars() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(5, 26, 98 - player1HealthBar, 8);
        graphics.fillRect(137 + player2HealthBar, 26, 98 - player2HealthBar, 8);
    }

    /**
     * The unfilled part is covered in dark blue: player 1's from the right, player 2's from the
     * left. A full bar blinks by being covered on ticks where frameCount % 4 is 2 or 3.
     */
    private static void drawPowerBars() {
        graphics.setColor(1, 11, 81);
        graphics.fillRect(55 + player1PowerBar, 38, 47 - player1PowerBar, 8);
        graphics.fillRect(138, 38, 47 - player2PowerBar, 8);
        if (player1PowerBar == 47 && frameCount % 4 > 1) {
            graphics.fillRect(55, 38, 47, 8);
        }

        if (player2PowerBar == 47 && frameCount % 4 > 1) {
            graphics.fillRect(138, 38, 47, 8);
        }

    }

    /**
     * Draws the fight in layers: stage, HUD, fighters, then the intro or result overlay, the pause
     * screen and the fade wipe. The health refill runs here in paint, not in the timer.
     */
    private void drawGame() {
        if (!isHidden) {
            if (frameCount % frameDivisor == 0) {
                if (flashing) {
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(0, 0, 0);
                }

                graphics.fillRect(0, 0, 240, 299);
                // A flashing frame draws only red, then clears the flag, so the stage returns on
                // the next frame.
                if (!backdropHidden && !flashing) {
                    graphics.drawImage(bgTopImage, bgPanX + stageOffset, 40 + bgPanY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawRegion(bgTopImage, 0, 0, 170, 183, Sprite.TRANS_MIRROR, stageOffset + 170 + bgPanX, 40 + bgPanY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(bgBottomImage, bgPanX + stageOffset, 40 + bgPanY + 170, Graphics.TOP | Graphics.LEFT);
                    graphics.drawRegion(bgBottomImage, 0, 0, 170, 90, Sprite.TRANS_MIRROR, stageOffset + 170 + bgPanX, 40 + bgPanY + 170, Graphics.TOP | Graphics.LEFT);
                    if (bgPanY > 0) {
                        if (bgPanY == 3) {
                            bgPanY = -3;
                        } else if (bgPanY == -3) {
                            bgPanY = 2;
                        } else if (bgPanY == 2) {
                            bgPanY = -2;
                        } else if (bgPanY == -2) {
                            bgPanY = 1;
                        } else if (bgPanY == 1) {
                            bgPanY = -1;
                        } else if (bgPanY == -1) {
                            bgPanY = 0;
                        }
                    }

                    if (bgPanX > 0) {
                        if (bgPanX == 2) {
                            bgPanX = -2;
                        } else if (bgPanX == -2) {
                            bgPanX = 1;
                        } else if (bgPanX == 1) {
                            bgPanX = -1;
                        } else if (bgPanX == -1) {
                            bgPanX = 0;
                        }
                    }
                } else {
                    flashing = false;
                }
            }

            Fighter fighter;
            if (portraitImages != null) {
                // Each portrait is clipped into a 20x23 box at the top corners, and player 2's is
                // mirrored to face inward.
                graphics.setClip(3, 37, 20, 23);
                graphics.drawImage(portraitImages[playerOne - 1], 13, 37, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(217, 37, 20, 23);
                graphics.drawRegion(portraitImages[playerTwo - 1], 0, 0, 37, 28, Sprite.TRANS_MIRROR, 227, 37, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, 240, 299);
            }

            graphics.drawImage(lifeBarImage, 120, 12, Graphics.TOP | Graphics.RIGHT);
            graphics.drawRegion(lifeBarImage, 0, 0, 120, 50, Sprite.TRANS_MIRROR, 120, 12, Graphics.TOP | Graphics.LEFT);
            TextRenderer.drawText("" + roundTimer, 120, 25, 3, 1);
            TextRenderer.drawText(fighterNames[playerOne - 1], 10, 13, 1, 0);
            TextRenderer.drawText(fighterNames[playerTwo - 1], 230, 13, 1, 2);
            drawHealthBars();
            drawPowerBars();
            if (player1Wins > 0) {
                TextRenderer.drawText(player1Wins == 1 ? "v" : "vv", 27, 36, 1, 0);
            }

            if (player2Wins > 0) {
                TextRenderer.drawText(player2Wins == 1 ? "v" : "vv", 213, 36, 1, 2);
            }

            // A fighter that is drawn behind renders first.
            if (player1.drawnBehind) {
                player1.render();
                fighter = player2;
            } else {
                player2.render();
                fighter = player1;
            }

            fighter.render();
            player1.draw(graphics);
            player2.draw(graphics);

            if (!roundOver) {
                // Intro from tick 11 to 59: black bars close in 8 px per tick until tick 15, a
                // letterbox shows both fighters' first frames and three intro lines each until 55,
                // then the bars open again.
                if (!isHidden && frameCount > 10 && frameCount < 60) {
                    graphics.setColor(0, 0, 0);
                    if (frameCount <= 15) {
                        graphics.fillRect(0, 0, 240, (frameCount - 10) * 8);
                        graphics.fillRect(0, 299 - (frameCount - 10) * 8, 240, (frameCount - 10) * 8);
                    } else if (frameCount < 55) {
                        graphics.fillRect(0, 0, 240, 65);
                        graphics.fillRect(0, 239, 240, 65);
                        graphics.setClip(0, 5, 100, 58);
                        graphics.drawImage(player1.frames[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(140, 234, 100, 65);
                        graphics.drawRegion(player2.frames[1], 0, 0, player2.width, player2.height, Sprite.TRANS_MIRROR, 240, 234, Graphics.TOP | Graphics.RIGHT);
                        graphics.setClip(0, 0, 240, 299);
                        TextRenderer.drawText(introLines[0 + (playerOne - 1) * 3], 85, 12, 1, 0);
                        TextRenderer.drawText(introLines[0 + (playerOne - 1) * 3 + 1], 85, 26, 1, 0);
                        TextRenderer.drawText(introLines[0 + (playerOne - 1) * 3 + 2], 85, 40, 1, 0);
                        TextRenderer.drawText(introLines[0 + (playerTwo - 1) * 3], 18, 250, 1, 0);
                        TextRenderer.drawText(introLines[0 + (playerTwo - 1) * 3 + 1], 18, 264, 1, 0);
                        TextRenderer.drawText(introLines[0 + (playerTwo - 1) * 3 + 2], 18, 278, 1, 0);
                    } else {
                        graphics.fillRect(0, 0, 240, (60 - frameCount) * 8);
                        graphics.fillRect(0, 299 - (60 - frameCount) * 8, 240, (60 - frameCount) * 8);
                    }
                }

                if (frameCount > 60 && frameCount <= 110 && !isHidden) {
                    // Each text slides in at 21 px per tick for 5 ticks (105 px), creeps 1 px per
                    // tick for 10 and leaves at 23 px per tick; "Round n" runs from 70 to 89 and
                    // "Fight" from 91 to 110.
                    if (frameCount >= 70 && frameCount < 75) {
                        textX += 21;
                    } else if (frameCount >= 75 && frameCount < 85) {
                        textX++;
                    } else if (frameCount >= 85 && frameCount < 90) {
                        textX += 23;
                    } else if (frameCount == 90) {
                        textX = 0;
                    } else if (frameCount > 90 && frameCount <= 95) {
                        textX += 21;
                    } else if (frameCount > 95 && frameCount <= 105) {
                        textX++;
                    } else if (frameCount > 105) {
                        textX += 23;
                    }

                    // From resetRound's health of 1 the values run 1, 3, ... 71, and the next
                    // frame clamps them to 70, which ends the refill.
                    if (healthFilling) {
                        if (player1.health <= maxLife) {
                            player1.health += 2;
                        } else if (player1.health > maxLife) {
                            player1.health = maxLife;
                        }

                        if (player2.health <= maxLife) {
                            player2.health += 2;
                        } else if (player2.health > maxLife) {
                            player2.health = maxLife;
                        }

                        if (player1.health == maxLife && player2.health == maxLife) {
                            healthFilling = false;
                        }
                    }

                    if (frameCount > 70 && frameCount < 110) {
                        graphics.setColor(0, 0, 0);
                        if (frameCount <= 75) {
                            graphics.fillRect(0, 149, (frameCount - 70) * 48, 2);
                        } else if (frameCount > 75 && frameCount < 79) {
                            graphics.fillRect(0, 149 - (TextRenderer.lineHeight + 4) / 6 * (frameCount - 75), 240, (TextRenderer.lineHeight + 4) / 3 * (frameCount - 75));
                        } else if (frameCount > 105) {
                            graphics.fillRect(0, 149 - (TextRenderer.lineHeight + 4) / 6 * (110 - frameCount), 240, (TextRenderer.lineHeight + 4) / 3 * (110 - frameCount));
                        } else {
                            graphics.fillRect(0, 299 - (TextRenderer.lineHeight + 4) >> 1, 240, TextRenderer.lineHeight + 4);
                        }
                    }

                    if (frameCount >= 70 && frameCount < 90) {
                        TextRenderer.drawText("Round " + fightCount, textX, 299 - TextRenderer.lineHeight >> 1, 3, 1);
                    }

                    if (frameCount > 90) {
                        TextRenderer.drawText("Fight", textX, 299 - TextRenderer.lineHeight >> 1, 3, 1);
                    }
                }
            } else {
                // Result overlay: a line grows for 5 frames and opens into a band, "You Win" or
                // "You Lose" shows on frames 2 to 19, then the time, life, perfect and total lines
                // appear at frames 26, 31, 36 and 41, and the band closes after 50.
                graphics.setColor(0, 0, 0);
                if (roundFrame <= 5) {
                    graphics.fillRect(0, 149, roundFrame * 48, 2);
                } else if (roundFrame > 5 && roundFrame < 20) {
                    graphics.fillRect(0, 149 - (TextRenderer.lineHeight + 4) / 6 * (roundFrame - 5), 240, (TextRenderer.lineHeight + 4) / 3 * (roundFrame - 5));
                } else if (roundFrame > 50) {
                    graphics.fillRect(0, 149 - (TextRenderer.lineHeight + 4) / 6 * (60 - roundFrame), 240, (TextRenderer.lineHeight + 4) / 3 * (60 - roundFrame));
                } else {
                    graphics.fillRect(0, 99, 240, 90);
                }

                if (roundFrame < 20 && roundFrame > 1) {
                    if (playerWon) {
                        TextRenderer.drawText("You Win", 120, 299 - TextRenderer.smallCharHeight >> 1, 3, 1);
                    } else {
                        TextRenderer.drawText("You Lose", 120, 299 - TextRenderer.smallCharHeight >> 1, 3, 1);
                    }
                } else {
                    if (roundFrame > 25) {
                        TextRenderer.drawText("Time :", 30, 104, 1, 0);
                        TextRenderer.drawText("" + roundStats[0], 210, 104, 1, 2);
                    }

                    if (roundFrame > 30) {
                        TextRenderer.drawText("Life :", 30, 124, 1, 0);
                        TextRenderer.drawText("" + roundStats[1], 210, 124, 1, 2);
                    }

                    if (roundFrame > 35) {
                        TextRenderer.drawText("Perfect :", 30, 144, 1, 0);
                        TextRenderer.drawText("" + roundStats[2], 210, 144, 1, 2);
                    }

                    if (roundFrame > 40) {
                        TextRenderer.drawText("Total :", 30, 164, 1, 0);
                        TextRenderer.drawText("" + totalScore, 210, 164, 1, 2);
                    }
                }
            }

            if (pauseState == 0) {
                TextRenderer.drawText("?", 3, 286 - frameCount % 6 / 2, 2, 0);
            }
        }

        if (paused) {
            graphics.setColor(0, 0, 0);
            // While hidden, the fade grows; after resume it shrinks one step per frame and clears
            // paused at 0. Resuming sets it to 8, so 8 frames of wipe pass before play goes on.
            if (isHidden) {
                pauseFade++;
            } else if (!isHidden && pauseFade > 0) {
                pauseFade--;
                if (pauseFade <= 0) {
                    paused = false;
                }
            }

            if (pauseFade >= 8) {
                graphics.fillRect(0, 0, 240, 299);
                if (pauseFade % 6 > 3) {
                    TextRenderer.drawText("Pause", 120, 20, 3, 1);
                }

                graphics.drawImage(player1.frames[1], 0, 26, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(player2.frames[1], 0, 0, player2.width, player2.height, Sprite.TRANS_MIRROR, 240, 26, Graphics.TOP | Graphics.RIGHT);
                TextRenderer.drawText("VS", 120, 66, 3, 1);

                // Entries 17 to 26 of the help text are the keypad list, one row every 14 px.
                for(int i = 17; i < 27; i++) {
                    TextRenderer.drawText(helpText[i], 35, 123 + (i - 16) * 14, 1, 0);
                }

                if (pauseState == 1) {
                    TextRenderer.drawText("Resume", 3, 286, 1, 0);
                    TextRenderer.drawText("Exit", 237, 286, 1, 2);
                } else if (pauseState == 2) {
                    TextRenderer.drawText("Resume", 3, 286, 1, 0);
                }
            } else {
                drawWipe(pauseFade);
            }
        }

        // fadeIn counts fadeFrame up toward 8 with a wipe each frame; otherwise it counts down to
        // 0.
        if (fadeIn ? fadeFrame++ < 8 : fadeFrame-- > 0) {
            drawWipe(fadeFrame);
        }

    }

    /**
     * Draws 64 stripes of 5 px, even ones growing from the left edge and odd ones from the right,
     * each step * 240 / (8 - step) px wide. Example: step 2 gives 80 px and step 4 gives 240, full
     * cover. step must stay below 8, where the divisor is zero.
     */
    private void drawWipe(int step) {
        stripeUnit = 240 / (8 - step);

        for(int i = 0; i < 64; i++) {
            if (i % 2 == 0) {
                graphics.fillRect(0, i * stripeHeight, step * stripeUnit, stripeHeight);
            } else {
                graphics.fillRect(240 - step * stripeUnit, i * stripeHeight, step * stripeUnit, stripeHeight);
            }
        }
    }

    /**
     * Screen 11 blinks "Press Any Key" for 5 of every 10 ticks. The menu shows the current item in
     * a label box whose width pulses 0, 1, 2, 1 px per side over 8 ticks.
     */
    private void drawTitle() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 20);
        graphics.drawImage(mainImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        if (screenId == 11) {
            if (frameCount % 10 < 5) {
                TextRenderer.drawText("Press Any Key", 120, 186, 1, 1);
            }
        } else {
            if (frameCount % 8 / 2 == 0) {
                textOffset = 0;
            } else if (frameCount % 8 / 2 == 2) {
                textOffset = 2;
            } else if (frameCount % 8 / 2 == 1 || frameCount % 8 / 2 == 3) {
                textOffset = 1;
            }

            textWidth = TextRenderer.measureWidth(menuItems[menuIndex], 3);
            drawBannerBars(0, 245, 240, 25);
            drawLabelBox((240 - textWidth >> 1) - textOffset, 237, textWidth + textOffset * 2);
            TextRenderer.drawAligned(menuItems[menuIndex], 120, 251, 3, 1, 120 - textWidth, 252, textWidth * 2, 277);
        }

    }

    /**
     * A banner of the given width with sideImage as the left cap and its mirror as the right cap.
     */
    private void drawLabelBox(int x, int y, int w) {
        drawBannerBars(x, y, w, sideImage.getHeight() - 1);
        graphics.drawImage(sideImage, x, y, Graphics.TOP | Graphics.RIGHT);
        graphics.drawRegion(sideImage, 0, 0, 24, 40, Sprite.TRANS_MIRROR, x + w, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills a black block, then draws single-pixel lines at 1, 2, 4, 6 and 8 px in from both the
     * top and bottom edges, so the pattern is symmetric.
     */
    private static void drawBannerBars(int x, int y, int w, int h) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x, y, w, h + 1);
        graphics.setColor(161, 162, 169);
        graphics.fillRect(x, y + 1, w, 1);
        graphics.fillRect(x, y + h - 1, w, 1);
        graphics.setColor(0, 167, 214);
        graphics.fillRect(x, y + 2, w, 1);
        graphics.fillRect(x, y + h - 2, w, 1);
        graphics.setColor(98, 101, 113);
        graphics.fillRect(x, y + 4, w, 1);
        graphics.fillRect(x, y + h - 4, w, 1);
        graphics.fillRect(x, y + 8, w, 1);
        graphics.fillRect(x, y + h - 8, w, 1);
        graphics.setColor(201, 202, 205);
        graphics.fillRect(x, y + 6, w, 1);
        graphics.fillRect(x, y + h - 6, w, 1);
    }

    /**
     * The two scores blink on ticks where frameCount % 4 is 2 or 3; "Online" and "Back" match the
     * ±21 and ±22 keys in handleScoreKey.
     */
    private void drawHallOfFame() {
        drawGradient(graphics, 0, 40, 240, 259, 50, 0, "0|0|0|255|50|0|&");
        if (backdropImage != null) {
            graphics.drawRegion(backdropImage, 0, 0, 120, 65, Sprite.TRANS_MIRROR_ROT180, 120, 0, Graphics.TOP | Graphics.RIGHT);
            graphics.drawRegion(backdropImage, 0, 0, 120, 65, Sprite.TRANS_ROT180, 120, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (inputEnabled) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 20, 240, TextRenderer.lineHeight + 4);
            TextRenderer.drawText("HALL OF FAME", 120, 22, 3, 1);
        }

        TextRenderer.drawText("Highest Score", 120, 99, 2, 1);
        TextRenderer.drawText("Your Score", 120, 174, 2, 1);
        if (frameCount % 4 > 1) {
            TextRenderer.drawText("" + scoreStore.highScores[0], 120, 124, 1, 1);
            TextRenderer.drawText("" + scoreStore.highScores[1], 120, 199, 1, 1);
        }

        TextRenderer.drawText("Online", 3, 286, 1, 0);
        TextRenderer.drawText("Back", 237, 286, 1, 2);
    }

    // Word-wraps the message and appends the contact e-mail from the application properties.
    private static void drawText(String text) {
        int length = text.length();
        int y = 99;
        String email;
        int emailLength;

        try {
            email = midlet.getAppProperty("email");
            emailLength = email.length();
        } catch (Exception exception) {
            email = "";
            emailLength = 0;
        }
        try {
            int pos = 0;
            int emailStart = 0;
            // Each line takes up to 18 characters, cut at the last space at or before pos + 18.
            // Lines are 16 px apart, with 20 extra before the e-mail. Any exception silently ends
            // the drawing.
            while (pos < length) {
                int next;
                if (pos + 18 < length) {
                    int cut = text.lastIndexOf(' ', pos + 18);
                    TextRenderer.drawText(text.substring(pos, cut), 120, y, 1, 1);
                    next = cut + 1;
                } else {
                    TextRenderer.drawText(text.substring(pos), 120, y, 1, 1);
                    y += 20;
                    String tail;
                    // E-mails over 18 characters are split at the last space and then at '@', so
                    // each part fits a line; one without a space only at '@'.
                    if (emailLength > 18) {
                        int cut = email.lastIndexOf(' ');
                        if (cut < 0) {
                            cut = email.lastIndexOf('@');
                        } else if (emailLength - cut > 18) {
                            TextRenderer.drawText(email.substring(emailStart, cut), 120, y, 1, 1);
                            emailStart = cut + 1;
                            cut = email.lastIndexOf('@');
                            y += 16;
                        }
                        TextRenderer.drawText(email.substring(emailStart, cut), 120, y, 1, 1);
                        y += 16;
                        tail = email.substring(cut);
                    } else {
                        tail = email;
                    }
                    TextRenderer.drawText(tail, 120, y, 1, 1);
                    next = length;
                }
                pos = next;
                y += 16;
            }
            graphics.setClip(0, 0, 240, 299);
        } catch (Exception e) {
        }
    }

    /**
     * colorString holds six '|' separated values, start RGB then end RGB. Direction 0 draws nested
     * bands shrinking toward the middle in bandCount / 2 steps; otherwise it draws bandCount
     * stripes from the top.
     */
    private void drawGradient(Graphics graphics, int x, int y, int width, int height, int bandCount, int direction, String colorString) {
        int drawLength = 0;
        int pauseAt = 0;
        String colorPart = "";

        int[] colors = new int[6];
        int[] steps = new int[3];

        int colorIndex = 0;
        int charIndex = 0;
        // Parses only the first six values, each ending at a '|', so text after the sixth bar is
        // ignored. Each colour step is (end - start) / band count. Example "0|0|0|255|50|0|&" with
        // 50 bands in direction 0 gives 25 steps of red 10 and green 2.
        while (colorIndex != 6) {
            if (colorString.charAt(charIndex) == '|') {
                if (colorIndex >= 3) {
                    steps[colorIndex - 3] = (Short.parseShort(colorPart) - colors[colorIndex - 3]) / (direction == 0 ? bandCount / 2 : bandCount);
                } else {
                    colors[colorIndex] = Short.parseShort(colorPart);
                }

                colorPart = "";
                colorIndex++;
            } else {
                colorPart += colorString.charAt(charIndex);
            }
            charIndex++;
        }

        // Example: height 259 with 50 bands gives 5 px per band, and 5 / 50 = 0 extra, so nested
        // bands move in 5 px each time and the 25th is 19 px tall.
        if (direction == 0) {
            drawLength = height / bandCount;
            pauseAt = (height / bandCount) / bandCount;
        } else {
            drawLength = height / bandCount;
            pauseAt = (height % bandCount > 0) ? 1 : 0;
        }

        int advance = drawLength + pauseAt;
        graphics.setClip(x, y, width, height);
        int pos = 0;
        for(int i = 0; i < (direction == 0 ? bandCount / 2 : bandCount); i++) {
            graphics.setColor(colors[0] + i * steps[0], colors[1] + i * steps[1], colors[2] + i * steps[2]);
            if (direction == 0) {
                BattleCanvas.graphics.fillRect(x, y + pos, width, height - pos * 2);
            } else {
                BattleCanvas.graphics.fillRect(x, y + pos, width, advance);
            }
            pos += advance;
        }

        graphics.setClip(0, 0, 240, 299);
    }

    /**
     * Shows 14 lines from the first one the scroll reaches, drawing only those within 196 px of
     * the top. A line after an empty one is drawn 8 px further left as a heading. The arrow points
     * down while more text lies below, and up once the end is reached.
     */
    private void drawAbout() {
        int lineHeight = 14;
        drawGradient(graphics, 0, 40, 240, 259, 50, 0, "0|0|0|255|50|0|&");
        if (backdropImage != null) {
            graphics.drawRegion(backdropImage, 0, 0, 120, 65, Sprite.TRANS_MIRROR_ROT180, 120, 0, Graphics.TOP | Graphics.RIGHT);
            graphics.drawRegion(backdropImage, 0, 0, 120, 65, Sprite.TRANS_ROT180, 120, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (inputEnabled) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 20, 240, TextRenderer.lineHeight + 4);
            TextRenderer.drawText(screenId == 42 ? "ABOUT" : "HELP", 120, 22, 3, 1);
        }

        int maxVisibleLines = -scrollOffset / lineHeight + 14;
        if (maxVisibleLines > helpText.length) {
            maxVisibleLines = helpText.length;
        }

        for(int i = -scrollOffset / lineHeight; i < maxVisibleLines; i++) {
            if (lineHeight * i + scrollOffset >= 0 && lineHeight * i + scrollOffset <= 196) {
                if (i != 0 && helpText[i - 1].equals("")) {
                    TextRenderer.drawText(helpText[i], 16, 70 + lineHeight * i + scrollOffset - 1, 2, 0);
                } else {
                    TextRenderer.drawText(helpText[i], 24, 72 + lineHeight * i + scrollOffset, 2, 0);
                }
            }
        }

        if (13 - scrollOffset / lineHeight < helpText.length - 1) {
            graphics.drawImage(arrowImage, 116, 284 - frameCount % 3, Graphics.TOP | Graphics.LEFT);
        } else if (scrollOffset < 0) {
            graphics.drawRegion(arrowImage, 0, 0, 9, 9, Sprite.TRANS_ROT180, 116, 284 - frameCount % 3, Graphics.TOP | Graphics.LEFT);
        }

        TextRenderer.drawText("Back", 237, 286, 1, 2);
    }

    /**
     * Draws 17 overlapping bands fading red from 47 to 255 and green capped at 50. The five
     * portraits are covered except the selected one, whose red frame blinks off when frameCount %
     * 6 is at most 2. The preview alternates between two 100 px high bands of its image on the
     * same beat.
     */
    private void drawCharacterSelect() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 299);
        int green = 0;
        int red = 34;
        for(int i = 0; i < 17; i++) {
            green += 4;
            if (green >= 50) {
                green = 50;
            }

            red += 13;
            graphics.setColor(red, green, 0);
            graphics.fillRect(0, 50 + i * 10 - i, 240, 10 + i);
        }

        if (silverImage != null) {
            graphics.drawImage(silverImage, 120, 0, Graphics.TOP | Graphics.RIGHT);
            graphics.drawRegion(silverImage, 0, 0, 120, 65, Sprite.TRANS_MIRROR, 120, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (backdropImage != null) {
            graphics.drawImage(backdropImage, 120, 191, Graphics.TOP | Graphics.RIGHT);
            graphics.drawRegion(backdropImage, 0, 0, 170, 90, Sprite.TRANS_MIRROR, 120, 191, Graphics.TOP | Graphics.LEFT);
        }

        // The slide-in moves only in the first 10 ticks and while input is on; the clamp below
        // stops it at exactly 0.
        if (frameCount < 10 && inputEnabled && menuScroll < 0) {
            menuScroll += 9;
        }

        if (frameImage != null) {
            graphics.drawImage(frameImage, 120, 22, Graphics.TOP | Graphics.RIGHT);
            graphics.drawRegion(frameImage, 0, 0, 113, 137, Sprite.TRANS_MIRROR, 120, 22, Graphics.TOP | Graphics.LEFT);
        }

        if (menuScroll > 0) {
            menuScroll = 0;
        }

        for(int i = 0; i < 5; i++) {
            graphics.drawImage(portraitImages[i], menuX[i], menuY[i / 2], Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (redImage != null) {
            for(int i = 0; i < 5; i++) {
                if (i == selectedFighter) {
                    if (frameCount % 6 <= 2) {
                        continue;
                    }

                    graphics.drawImage(redImage, menuX[i] - 1, menuY[i / 2] + 8, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawRegion(redImage, 0, 0, 34, 68, Sprite.TRANS_MIRROR, menuX[i] - 1, menuY[i / 2] + 8, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    graphics.drawImage(coveringImage, menuX[i], menuY[i / 2], Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawRegion(coveringImage, 0, 0, 25, 50, Sprite.TRANS_MIRROR, menuX[i], menuY[i / 2], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }

        TextRenderer.drawText(fighterNames[selectedFighter], 120, 263, 3, 1);
        if (fighterImages != null) {
            graphics.setClip(0, 160, 240, 100);
            graphics.drawImage(fighterImages[selectedFighter], 120, 158 - (frameCount % 6 > 2 ? 100 : 0), Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, 240, 299);
        }

        TextRenderer.drawText("Player", 120, 23, 1, 1);
        TextRenderer.drawText("Select", 120, 38, 2, 1);
        TextRenderer.drawText("Select", 3, 286, 1, 0);
        TextRenderer.drawText("Back", 237, 286, 1, 2);
    }

    /**
     * Errors go through the wrapping drawText, which also adds the contact e-mail; success shows
     * one centred line.
     */
    private void drawStatus() {
        if (hasError) {
            drawText(statusMessage);
        } else {
            TextRenderer.drawText(statusMessage, 120, 139, 1, 1);
        }

    }

    /**
     * Screen 31 draws the red progress bar under the loading art; screen 33 cycles one to three
     * dots after "Connecting" as the ticks pass.
     */
    private void drawLoading() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 299);
        if (screenId == 31) {
            graphics.setColor(255, 30, 0);
            graphics.fillRect(45, 244, loadProgress * 150 / 10, 14);
            if (loadingImage != null) {
                graphics.drawImage(loadingImage, 120, 244, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (screenId == 33) {
            TextRenderer.drawText("Connecting", 120, 149, 1, 1);
            TextRenderer.drawText(" " + (frameCount % 3 == 0 ? "." : frameCount % 3 == 1 ? ".." : "..."), 158, 149, 1, 0);
        }

    }

    private static void drawSplash() {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 240, 299);
        graphics.drawImage(splashImage, 120, 149 - splashImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * On screen 11 any key opens the menu. On the menu, select runs the item at menuIndex, and
     * item 6 (Exit) goes to screen 20, which ends the app. Moves wrap around and lock input until
     * the timer's countdown lifts it.
     */
    private void handleTitleKey(int key) {
        int action = getGameAction(key);
        if (screenId == 11) {
            startTransition(12);
            return;
        }

        if (action == FIRE || key == '5' || key == -21 || key == 21 || key == 23 || key == -23) {
            if (menuIndex == 0) {
                tournamentMode = false;
                startTransition(70);
                return;
            }

            if (menuIndex == 1) {
                tournamentMode = true;
                startTransition(70);
                return;
            }

            if (menuIndex == 2) {
                startTransition(50);
                return;
            }

            if (menuIndex == 3) {
                toggleSound();
                repaint();
                return;
            }

            if (menuIndex == 4) {
                startTransition(41);
                return;
            }

            if (menuIndex == 5) {
                startTransition(42);
                return;
            }

            startTransition(20);
            return;
        }

        if (action == LEFT || key == '4' || action == UP || key == '2') {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = (byte) (menuItems.length - 1);
            }

            transitionTimer = 8;
            inputEnabled = false;
            repaint();
            serviceRepaints();
            return;
        }

        if (action == RIGHT || key == '6' || action == DOWN || key == '8') {
            menuIndex++;
            if (menuIndex > menuItems.length - 1) {
                menuIndex = 0;
            }

            transitionTimer = 8;
            inputEnabled = false;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * With an error shown, any key clears it and brings back the local table; otherwise ±22
     * returns to the menu and ±21 opens midlet.scoreForm.
     */
    private void handleScoreKey(int key) {
        try {
            getGameAction(key);
        } catch (Exception exception) {
        }

        if (hasError) {
            hasError = false;
            scores = scoreStore.table;
        } else if (key == -22 || key == 22) {
            startTransition(12);
        } else if (key == -21 || key == 21) {
            midlet.display.setCurrent(midlet.scoreForm);
        }

    }

    /**
     * Down and up page by 182 px, 13 lines of 14 px; down stops once the last line is within the
     * 14-line window.
     */
    private void handleAboutKey(int key) {
        if (key == -22 || key == 22) {
            startTransition(12);
            return;
        }

        int action;
        if ((action = getGameAction(key)) == DOWN || key == '8') {
            if (14 - scrollOffset / 14 < helpText.length) {
                scrollOffset -= 182;
            }
        } else if (action == UP || key == '2') {
            if (scrollOffset < 0) {
                scrollOffset += 182;
            }
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Keys work only after the slide-in ends. In an exhibition the opponent is random; a clash
     * with the player's fighter moves it to 1 + (num + 1) % 5, which is always another fighter
     * (example: 5 becomes 2). A tournament starts against the lowest other fighter.
     */
    private void handleSelectKey(int key) {
        int action = getGameAction(key);

        if (menuScroll == 0) {
            if (key == -22 || key == 22) {
                startTransition(12);
            } else if (key == -21 || key == 21 || key == 23 || key == -23 || action == FIRE) {
                playerOne = selectedFighter + 1;

                int num;
                if (!tournamentMode) {
                    num = 1 + Math.abs(random.nextInt() % 5);
                    if (num == playerOne) {
                        num = 1 + (num + 1) % 5;
                    }

                    playerTwo = num;
                } else {
                    playerTwo = playerOne == 1 ? 2 : 1;
                }

                startTransition(90);
            } else if (action == LEFT || key == '4') {
                selectedFighter--;
                if (selectedFighter < 0) {
                    selectedFighter = 4;
                }
            } else if (action == RIGHT || key == '6') {
                selectedFighter++;
                if (selectedFighter > 4) {
                    selectedFighter = 0;
                }
            }
        }
    }

    /**
     * ±21 toggles pause and ±22 leaves a paused fight, saving the tournament score first. Moves
     * are refused after the round ends, while paused, during the intro (before tick 110) or while
     * the cooldown is above 3.
     */
    private void handleFightKey(int key) {
        if (key == -21 || key == 21 || key == 23 || key == -23) {
            if (pauseState == 0) {
                pauseFade = 0;
                isHidden = true;
                pauseState = 1;
                paused = true;
            } else {
                isHidden = false;
                pauseFade = 8;
                pauseState = 0;
            }

            repaint();
            serviceRepaints();
            return;
        }

        if (key == -22 || key == 22) {
            if (pauseState > 0) {
                if (tournamentMode) {
                    scoreStore.lastScore = totalScore;
                    scoreStore.save(totalScore, scores);
                }

                startTransition(12);
            }
            return;
        }

        if (roundOver) {
            return;
        }

        if (!(pauseState != 0 || frameCount < 110 || actionCooldown > 3)) {
            int action = getGameAction(key);

            // Moves start only from state 6 on the ground, apart from '5' during a state 9 jump,
            // which becomes state 10. Keys follow the help list: 1 and 3 jump, 2 evades, 5
            // punches, 4 and 6 step or block, 8 fires and 0 uses the special.
            if (player1.state == 6 && player1.posY == groundY || key == '5' && player1.state == 9) {
                if (comboCount == 0) {
                    comboCount = 1;
                } else if (comboCount > 0) {
                    comboCount++;
                }

                releasePending = false;
                if (key == '1' && actionCooldown == 0) {
                    player1.setState(9);
                    player1.setOffset(-10, 0);
                } else if (key == '5') {
                    if (player1.state == 9) {
                        player1.setState(10);
                    } else {
                        player1.setState(0);
                    }
                } else if (key == '3' && actionCooldown == 0) {
                    player1.setState(9);
                    player1.setOffset(10, 0);
                } else if (key == '2') {
                    player1.setState(2);
                } else if (key != '4' && action != LEFT) {
                    if (key == '6' || action == RIGHT) {
                        // Pressing away while facing the opponent during their attack starts a
                        // block (state 1) instead of a step, and gains power.
                        if (player2.state != 0 && player2.state != 10 && player2.state != 7 || player1.facing != 1) {
                            player1.setState(8);
                            player1.setOffset(8, 0);
                        } else {
                            player1.setState(1);
                            player1.power++;
                            player1.side = player1.facing;
                        }
                    } else if (key == '0') {
                        if (player1.power == 35) {
                            distance = Math.abs(player1.posX - player2.posX);
                            player1.setState(7);
                            lungeDistance = paddedGap(player2.posX, player1.posX, player2.attackBox[0]);
                        }

                    } else if (key == '8' && player1.power >= 11) {
                        player1.setState(12);
                        lungeDistance = paddedGap(player2.posX, player1.posX, player2.attackBox[0]);
                    }
                } else if (player2.state != 0 && player2.state != 10 && player2.state != 7 || player1.facing != 0) {
                    player1.setState(8);
                    player1.setOffset(-8, 0);
                } else {
                    player1.setState(1);
                    player1.power++;
                    player1.side = player1.facing;
                }
            } else if (player1.state == 3 && player2.state != 7 && player2.state != 12 && player1.posY == groundY && player1.lift == 0) {
                if (key == '7' || key == '9') {
                    player1.setState(11);
                }

            }
        }
    }

    /**
     * Returns a - b moved a further width away from zero. Example: a 150, b 100, width 20 gives
     * 70; a 50, b 100 gives -70.
     */
    private static int paddedGap(int a, int b, int width) {
        int diff = a - b;
        if (diff < 0) {
            diff -= width;
        } else {
            diff += width;
        }

        return diff;
    }

    private void handleKeyRepeat(int key) {
        if (roundOver) {
            return;
        }

        if (pauseState == 0 && frameCount > 60) {
            getGameAction(key);
        }
    }

    private void handleKeyRelease(int key) {
        getGameAction(key);
    }

    public final void run() {}
}
