/*
 * Runs a whole fighting game on one 128x160 MIDP canvas. A java.util.Timer task fires every 83 ms:
 * it advances the active screen (battle clock, scoring, AI, fighter ticks, collisions, menu
 * easing, exit countdown), completes screen transitions and repaints. paint draws the current
 * screenState into an off-screen buffer and copies it to the display. Key callbacks send input to
 * per-screen handlers, which mostly call beginTransition. When a covering transition finishes, the
 * timer calls loadScreen, which loads that screen's images on a new thread and then calls
 * setScreen to set up state and switch screenState. Most state is static and is read and written
 * by the timer task, the loader thread and the key callbacks.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Runnable run method is empty; game ticks happen in the Timer task scheduled by the
 * constructor.
 */
public final class ArenaCanvas extends Canvas implements Runnable {
	// Cached strings
	private static final String STR_PRESS_ANY_KEY   = "Press Any Key";
	private static final String STR_DEVELOPED_BY    = "Developed by:";
	private static final String STR_STUDIO_NAME     = "Example Games";
	private static final String STR_EMAIL_KEY       = "email";
	/**
	 * Y of the menu selection banner; the banner is drawn 3 px above it and the item text 5 px
	 * below it.
	 */
	private static final int TITLE_MENU_SELECT_Y = 127;

	// Game Properties
	public static MainMidlet midlet;
	public ScoreSession scoreSession;
	public Timer timer;
	public static SoundManager soundManager;
	/**
	 * 0 while fighting, with the bobbing "?" hint shown; 1 while paused, with the Resume and Exit
	 * labels; 2 shows only a Resume label. The handlers and hideNotify set only 0 or 1.
	 */
	public byte pauseState;
	/**
	 * Index into menuItems; handleMenuKey wraps it in both directions. As a byte, 0 minus 1
	 * becomes -1, which triggers the wrap to the last item.
	 */
	public byte menuIndex;
	/**
	 * Help/about scroll in pixels; always 0 or negative, and changed in steps of 88, which is
	 * eight 11-px lines.
	 */
	public static int scrollOffset;
	/**
	 * Warrior numbers run 1 to 5, so the arrays are indexed with the number minus one:
	 * warriorNames[w - 1], and warriorQuotes from (w - 1) * 4.
	 */
	public static int leftWarrior;
	public static int rightWarrior;
	/**
	 * Counts accepted fight key presses; keyReleased resets it and returns the fighter to action 6
	 * once more than five presses were counted.
	 */
	public static int holdCount;
	public static int introOffset;
	/**
	 * Seconds shown on the battle clock; set to 99 at the start of each round.
	 */
	public static int roundTimeLeft;
	// vertical slide of the frame on the warrior select screen
	public static int frameOffsetY;
	/**
	 * The battle background is redrawn only on frames divisible by this value; on other frames the
	 * buffer keeps its old background.
	 */
	public static int animationRate = 1;
	/**
	 * Full health. Bar width is health * 50 / maxHealth, so a fighter at 35 draws a 25 px bar.
	 */
	public static int maxHealth = 70;
	public static Graphics screenGraphics;
	/**
	 * Created once and shared by every canvas instance; all painting goes here first, then paint
	 * copies it to the screen in one drawImage.
	 */
	public static Image screenBuffer;
	public static Image mainImage;
	public static Image[] portraitImages;
	public static Image[] arrowImages;
	public static Image[] frameImages;
	public static Image[] topBgImages;
	public static Image[] bottomBgImages;
	public static Image[] sideImages;
	public static Image[] silverImages;
	public static Image[] hallImages;
	public static Image[] redImages;
	/**
	 * Set when the clock reaches 0 or a fighter's health drops to 0; roundTick then counts the
	 * end-of-round sequence.
	 */
	public static boolean roundOver;
	/**
	 * False during transitions and during menu easing; keyPressed ignores every key and the timer
	 * skips fighter updates while it is false.
	 */
	public static boolean inputEnabled = true;
	public static boolean keyJustReleased;
	public static boolean playerWon;
	public static boolean tournamentMode;
	public static boolean roundReset;
	public static boolean slidingIn;
	/**
	 * While true, paintBattle adds 2 health per paint to each fighter until both reach maxHealth.
	 */
	public static boolean healthAnimating;
	/**
	 * One-frame flag: paintBattle fills the screen red instead of drawing the background, then
	 * clears it.
	 */
	public static boolean flashRed;
	public String[] helpLines;
	public String[] menuItems;
	public String[] warriorQuotes;
	/**
	 * Stops the timer's game logic. The transition check and the repaint still run while it is
	 * set.
	 */
	public boolean paused;
	/**
	 * While true, paintBattle skips the whole battle scene and draws only the pause overlay and
	 * wipe.
	 */
	public boolean hidden;
	public int screenState;
	/**
	 * portraitY is indexed by i / 2, so portraits 0 and 1 sit on the row at y 60, and portraits 2
	 * to 4 sit on the row at y 81.
	 */
	public int[] portraitX;
	public int[] portraitY;
	public int selectedWarrior;
	/**
	 * Index 0 is the time bonus, 1 the life bonus, 2 the perfect bonus (the first three are shown
	 * on the round-end screen), and 3 a value derived from totalScore.
	 */
	public int[] roundScores;
	/**
	 * Step of the slide wipe drawn at the end of paintBattle.
	 */
	public int slideStep;
	public static Random random;
	/**
	 * Scratch buffers: every image build loads its data into these two fields just before use,
	 * overwriting the previous asset's bytes.
	 */
	public static byte[] paletteBytes;
	public static byte[] pixelBytes;
	public static Fighter playerOne;
	public static Fighter playerTwo;
	public static int stageTop = 50;
	/**
	 * Floor Y for fighters. The AI and the player's fight keys act only when a fighter's posY
	 * equals it.
	 */
	public static int groundY = 90;
	/**
	 * Ticks since roundOver was set. Scoring happens at 0, the end sequence is drawn from its
	 * value, and at 80 the round or match is settled.
	 */
	public static int roundTick = 0;
	public static int textX = 0;
	/**
	 * Signed distance from computeOffset, set when action 7 or 13 starts.
	 */
	public static int attackTarget = 0;
	public static int bgOffset = 0;
	public static int bgShift = 0;
	/**
	 * Counted down once per battle tick. Fight keys are refused while it is above 3, and keys 1
	 * and 3 also need it at 0.
	 */
	public static int comboCooldown = 0;

	public static String[] warriorNames = {
		"Maximus",
		"Hallie",
		"Draka",
		"Cazaf",
		"Xylus"
	};

	public static Image logoImage;
	/**
	 * Screen wipe. beginTransition starts it toward a target screen, and the timer acts when its
	 * progress reaches 1.
	 */
	public ScreenTransition transition = new ScreenTransition();
	/**
	 * Advances once per timer tick and wraps from 9999 to 49. Battle phases are keyed on it: 11 to
	 * 59 is the quote intro, 61 to 110 the round text, and after 110 the AI and clock run.
	 */
	public static int frameCounter;
	public static int totalScore;
	public static int roundsPlayed;
	public static int roundNumber;
	public static int playerOneWins;
	public static int playerTwoWins;
	/**
	 * Pause wipe counter. Values below 8 draw a wipe step; 8 and above show the full pause screen.
	 */
	public static int pauseAnim;
	/**
	 * Set to 8 when the menu selection moves, with input disabled. The timer counts it down (7, 6,
	 * 5, 4, 3) and re-enables input at 3, so each move locks keys for five ticks.
	 */
	public static int menuPhase;
	public static String errorLog;
	public ServerConnector serverConnector;
	/**
	 * Score rows as strings. Row 0 holds a "true" flag and a message, row 1 is zeroed on failure,
	 * and rows from 2 hold player names.
	 */
	public String[][] scoreTable;
	/**
	 * On the message screen, wraps messageText and appends the email property; on the score
	 * screen, the next key clears it and restores the session table.
	 */
	public boolean creditsMode = false;
	public String messageText = "";
	public int dxToEnemy = 0;
	public int absDistance = 0;
	public int randomRoll = 0;
	public int difficultyOffset = 0;
	/**
	 * Four groups of 11 AI thresholds, selected by difficultyOffset and compared with a roll in
	 * 0..29. Ties in health give the round to the right fighter, so every round gives someone a
	 * win, roundNumber stays within 1..3, and indexes stay within 0..43.
	 */
	public int[] aiThresholds = {
		20, 4, 19, 1, 20, 10, 27, 12, 26, 20, 22, 16, 6, 15, 1, 19, 10, 26,
		12, 23, 18, 20, 17, 6, 13, 1, 20, 10, 28, 12, 25, 18, 20, 18, 8, 10, 1,
		20, 11, 26, 11, 20, 15, 15
	};
	public int pushStep = 0;
	public static int leftHealthWidth;
	public static int rightHealthWidth;
	public static int leftEnergyWidth;
	public static int rightEnergyWidth;
	/**
	 * 32 rows of 5 px cover the 160 px screen height in drawWipe.
	 */
	public int rowHeight = 5;
	public int stripWidth = 0;
	public int textWidth = 0;
	/**
	 * Cycles 0, 1, 2, 1 every two frames, widening the menu banner by twice its value.
	 */
	public int menuShakeX = 0;

	static {
		int[] dataOffsets = { 30204, 1740, 28740, 1460, 27274, 1462, 26016, 1254,
				24649, 1363, 6736, 794, 5821, 911, 4865, 952, 3918, 943, 2973, 941,
				22030, 480, 21520, 506, 20969, 547, 20423, 542, 19866, 553, 24299,
				346, 23855, 440, 23385, 466, 22854, 527, 22514, 336, 2487, 482,
				1935, 548, 1310, 621, 709, 597, 0, 705, 13344, 1896, 12015, 1325,
				10479, 1532, 9177, 1298, 7534, 1639, 36801, 437, 36206, 591, 35546,
				656, 34991, 551, 34525, 462, 34058, 463, 33570, 484, 32990, 576,
				32450, 536, 31948, 498, 19094, 768, 18164, 926, 16981, 1179, 16045,
				932, 15244, 797 };
		// Starts empty so that setScreen can append messages with += without a leading "null".
		errorLog = "";
	}

	// Constructor
	public ArenaCanvas(MainMidlet app) {
		midlet = app;

		// The buffer is static, so a second canvas reuses the one already created.
		if (screenGraphics == null) {
			screenBuffer = Image.createImage(128, 160);
			screenGraphics = screenBuffer.getGraphics();
		}

		if (timer == null) {
			timer = new Timer();
			// Scheduled with no delay and repeated every 83 ms, about 12 ticks a second.
			timer.schedule(new TimerTask() {
				public final void run() {
					// Game logic is skipped while paused or in screen state 30; the transition
					// check further down still runs.
					if (!paused && screenState != 30) {
						if (++frameCounter == 9999) {
							frameCounter = 49;
						}
						// Requests garbage collection every 100 ticks, about every 8 seconds.
						if (frameCounter % 100 == 0) {
							System.gc();
						}

						if (screenState == 90) {
							// One clock second per 12 ticks (12 x 83 ms = 996 ms), and only once
							// frameCounter is past 110, when the round intro has ended.
							if (frameCounter % 12 == 0
									&& frameCounter > 110
									&& !roundOver) {
								roundTimeLeft--;
								if (roundTimeLeft == 0) {
									roundOver = true;
									roundTick = 0;
								}
							}

							if (roundOver) {
								// roundTick is 0 only on the first tick after roundOver is set, so
								// the result is scored exactly once.
								if (roundTick == 0) {
									// Equal health falls to the else branch, so the right fighter
									// wins a tie.
									if (playerOne.health > playerTwo.health) {
										playerWon = true;
										playerOneWins++;
										// Time bonus: with 80 seconds left it is 80 * 25 = 2000,
										// with 72 left 72 * 18 = 1296, and with 60 left 60 * 10 =
										// 600.
										roundScores[0] = roundTimeLeft
												* (roundTimeLeft >= 75 ? 25
														: roundTimeLeft >= 70 ? 18
																: 10);
										// Life bonus uses the same time brackets: 40 health with
										// 80 seconds left gives 40 * 35 = 1400.
										roundScores[1] = playerOne.health
												* (roundTimeLeft >= 75 ? 35
														: roundTimeLeft >= 70 ? 28
																: 20);
										roundScores[2] = playerOne.health == maxHealth ? 1000
												: 0;
										totalScore += roundScores[0]
												+ roundScores[1]
												+ roundScores[2];
										// Integer division truncates toward zero: a total of 3800
										// gives 2 + 1800 / 600 = 5, 1500 gives 2 + 0 = 2, and 800
										// gives 2 - 2 = 0.
										roundScores[3] = 2 + (totalScore - 2000)
												/ 600;
									} else {
										playerWon = false;
										playerTwoWins++;
										roundScores[0] = 0;
										roundScores[1] = 0;
										roundScores[2] = 0;
									}
									ArenaCanvas.playSound(4);
								}

								// At tick 80, about 6.6 s after the round ended, either the match
								// ends because a side has two wins, or the next round starts.
								if (++roundTick == 80) {
									if (playerOneWins == 2
											|| playerTwoWins == 2) {
										// The tournament score is submitted after every match. A
										// won match with fewer than four matches played starts the
										// next opponent in place; otherwise the game goes to the
										// hall of fame. Exhibition matches return to the menu.
										if (tournamentMode) {
											scoreSession.score = totalScore;
											scoreSession.submit(totalScore,
													scoreTable);
											if (roundsPlayed < 4
													&& playerOneWins == 2) {
												// Holds the timer's game logic while startRound
												// respawns the fighters; startRound clears paused as
												// its last step.
												paused = true;
												startRound();
											} else {
												beginTransition(50);
											}
										} else {
											beginTransition(12);
										}
									} else {
										nextRound();
									}
								}
							}

							// Order matters: the AI chooses an action, both fighters tick, facing
							// is updated, and collisions are resolved last.
							if (inputEnabled) {
								if (frameCounter > 110 && !roundOver) {
									updateAI();
								}
								playerOne.tick();
								playerTwo.tick();
								updateFacing();
								resolveCollisions();
							}

							if (comboCooldown > 0) {
								comboCooldown--;
								if (comboCooldown < 0) {
									comboCooldown = 0;
								}
							}

							// The knockout check runs after resolveCollisions so that damage dealt
							// this tick can end the round.
							if (!roundOver) {
								if (playerOne.health <= 0
										|| playerTwo.health <= 0) {
									roundOver = true;
									roundTick = 0;
								}
							}

							// Health can fall below 0 from a hit, so the widths are clamped to 0
							// below.
							rightHealthWidth = playerTwo.health * 50 /
									maxHealth;
							leftHealthWidth = playerOne.health * 50 /
									maxHealth;
							if (rightHealthWidth < 0) {
								rightHealthWidth = 0;
							}
							if (leftHealthWidth < 0) {
								leftHealthWidth = 0;
							}
							// Multiplying by 35 and dividing by 35 leaves the energy unchanged;
							// resolveCollisions has already capped it at 35.
							leftEnergyWidth = playerOne.energy * 35 /
									35;
							rightEnergyWidth = playerTwo.energy * 35 /
									35;
						} else if (screenState == 12) {
							// Counts menuPhase down toward 3 and re-enables input there; the value
							// 2 set by setScreen means no easing is pending.
							if (menuPhase > 2) {
								menuPhase--;
							}
							if (menuPhase == 3) {
								inputEnabled = true;
							}
						} else if (screenState == 31) {
							if (midlet.loader != null) {
								midlet.loader.repaint();
							}
						} else if (screenState == 20) {
							// The extra increment makes frameCounter advance by two per tick on
							// this screen; setScreen starts it at 0, so the game exits on the 31st
							// tick, about 2.6 s.
							if (frameCounter++ > 60) {
								midlet.destroyApp(false);
								midlet.notifyDestroyed();
							}
						}
					}

					// A transition started by setScreen has target 0; its end reveals the screen,
					// resets frameCounter, enables input, and unhides the battle. Any other target
					// means the covering wipe is done and that screen gets loaded.
					if (transition.progress() == 1) { 
						if (transition.nextScreen == 0) {
							if (screenState == 90) {
								hidden = false;
							}
							frameCounter = 0;
							inputEnabled = true;
						} else {
							// loadScreen switches to state 31 at once, so this check stops a
							// second load from starting while one is running.
							if (screenState != 31) {
								loadScreen(transition.nextScreen);
							}
						}
					}
					repaint(); 
					serviceRepaints();
				}
			}, 0, 83);
		}

		// Full-screen mode is set only when the profile property is exactly "MIDP-2.0".
		if (System.getProperty("microedition.profiles").equals("MIDP-2.0")) {
			setFullScreenMode(true);
		}

		String gId = "";
		// If reading the properties fails, the session is built with an empty uid and whatever gid
		// was read before the failure.
		try {
			gId = app.getAppProperty("gid");
			String uId = app.getAppProperty("uid");
			scoreSession = new ScoreSession(gId, uId);
		} catch (Exception e) {
			scoreSession = new ScoreSession(gId, "");
		}
		serverConnector = new ServerConnector(app);
		scoreTable = scoreSession.table;
	}

	// Game Canvas
	public final void paint(Graphics g) {
		// Painting methods such as drawGradient change the clip, so it is reset to the full screen
		// before each frame.
		screenGraphics.setClip(0, 0, 128, 160);
		if (screenState == 90) {
			paintBattle();
		} else if (screenState == 11 || screenState == 12) {
			paintTitleMenu();
		} else if (screenState == 31 || screenState == 33) {
			paintLoading();
		} else if (screenState == 94) {
			paintMessage();
		} else if (screenState == 42 || screenState == 41) {
			paintHelp();
		} else if (screenState == 70) {
			paintSelect();
		} else if (screenState == 50) {
			paintHallOfFame();
		} else if (screenState == 20) {
			paintLogo();
		}
		// The transition overlay is drawn over every screen except the loading and connecting
		// screens.
		if (screenState != 31 && screenState != 33) {
			transition.draw(screenGraphics, mainImage);
		}
		screenGraphics.setClip(0, 0, 128, 160);

		screenGraphics.setColor(0, 0, 0);
		screenGraphics.drawRect(0, 0, 127, 159);

		g.drawImage(screenBuffer, 0, 0, 0);
	}

	/**
	 * In battle the game stays paused on the pause screen until the player resumes it; elsewhere
	 * ticking resumes at once.
	 */
	public final void showNotify() {
		if (screenState != 90) {
			paused = false;
		}
		repaint();
	}

	public final void hideNotify() {
		// pauseAnim 64 is already past 8, so when the app returns the full pause screen appears
		// without the closing wipe, and showNotify keeps the battle paused.
		paused = true;
		hidden = true;
		pauseState = 1;
		pauseAnim = 64;
		repaint();
	}

	// Keyboard Events
	public final void keyPressed(int keyCode) {
		// While inputEnabled is false, every key is dropped; only the repaint below still happens.
		if (inputEnabled) {
			if (screenState == 90) {
				handleFightKey(keyCode);
			} else if (screenState == 11 || screenState == 12) {
				handleMenuKey(keyCode);
			} else if (screenState == 50) {
				handleScoreKey(keyCode);
			} else if (screenState == 42 || screenState == 41) {
				handleAboutKey(keyCode);
			} else if (screenState == 70) {
				handleSelectKey(keyCode);
			} else if (screenState == 94) {
				// On the message screen, any key leaves credits mode and starts the transition to
				// the menu.
				creditsMode = false;
				beginTransition(12);
			}
		}

		repaint();
		serviceRepaints();
	}

	public final void keyRepeated(int keyCode) {
		if (screenState == 90) {
			handleFightRepeat(keyCode);
		}
	}

	public final void keyReleased(int keyCode) {
		if (screenState == 90) {
			// A release after more than five counted presses returns player one to action 6,
			// unless the fighter is in state 4 or 5.
			if (holdCount > 5 && 
					playerOne.state != 4 && playerOne.state != 5) {
				playerOne.setAction(6);
			}
			holdCount = 0;
			keyJustReleased = true;
			handleFightRelease(keyCode);
		}
	}

	// AI Code
	public final void updateAI() {
		// Round 1 uses thresholds 0..10, round 2 uses 11..21, and round 3 uses 22..32. A
		// tournament opponent of kind 5 is one group harder, reaching 33..43 in round 3.
		difficultyOffset = ((tournamentMode && playerTwo.kind == 5) ?
				roundNumber : roundNumber - 1) * 11;

		// nextInt() % 30 ranges from -29 to 29, so the absolute value is a roll in 0..29.
		randomRoll = Math.abs(random.nextInt() % 30);

		// Player two decides only from state 6 on the ground, and only while player one is not in
		// state 7.
		if ((playerTwo.state == 6) && (playerOne.state != 7)
				&& (playerTwo.posY == groundY)) {
			dxToEnemy = playerTwo.posX - playerOne.posX;
			absDistance = Math.abs(dxToEnemy);

			// Rolls of 0 and 1 are reserved for action 7, which needs full energy (35). With less
			// energy, the AI does nothing this tick.
			if (randomRoll <= 1) {
				if (playerTwo.energy == 35) {
					playerTwo.setAction(7);
					attackTarget = computeOffset(playerOne.posX,
							playerTwo.posX, playerOne.boxes[0]);
				}
				return;
			}

			// Round 1 example: rolls 21 to 29 give action 1 (and one energy in a tournament), 4 to
			// 20 do nothing, and 2 to 3 give action 2; rolls 0 to 1 were taken above.
			if (playerOne.state == 0 || playerOne.state == 13) {
				if (randomRoll > aiThresholds[(0 + difficultyOffset)]) {
					playerTwo.setAction(1);
					if (tournamentMode) {
						playerTwo.energy++;
					}
					return;
				}
				if (randomRoll >= aiThresholds[(1 + difficultyOffset)]) {
					return;
				}
				playerTwo.setAction(2);
				return;
			}

			// Within 30 px, a roll above threshold 2 gives action 0. A roll exactly equal to
			// threshold 3 gives action 9 with a 5 px impulse in the direction set by facing; any
			// other roll does nothing.
			if (absDistance <= 30) {
				if (randomRoll <= aiThresholds[(2 + difficultyOffset)]) {
					if (randomRoll == aiThresholds[(3 + difficultyOffset)]) {
						playerTwo.setAction(9);
						if (playerTwo.facing == 0) {
							playerTwo.impulse(-5, 0);
						} else {
							playerTwo.impulse(5, 0);
						}
						return;
					}
					return;
				}
				playerTwo.setAction(0);
				return;
			}

			// Between 31 and 48 px, the AI takes action 8. A roll above threshold 4 adds a 2 px
			// impulse of the sign opposite to dxToEnemy; a roll below threshold 5 adds one of the
			// same sign. In round 1 that means rolls above 20 or below 10.
			if ((absDistance > 30) && (absDistance <= 48)) {
				playerTwo.setAction(8);
				if (randomRoll > aiThresholds[(4 + difficultyOffset)]) {
					if (dxToEnemy > 0) {
						playerTwo.impulse(-2, 0);
					} else {
						playerTwo.impulse(2, 0);
					}
					return;
				}
				if (randomRoll < aiThresholds[(5 + difficultyOffset)]) {
					if (dxToEnemy > 0) {
						playerTwo.impulse(2, 0);
					} else {
						playerTwo.impulse(-2, 0);
					}
				}
				return;
			}

			// Beyond 48 px, round 1 example: rolls 28 and 29 give action 9 with a 5 px impulse,
			// rolls 2 to 11 give action 8 with a 3 px impulse, and roll 27 gives action 13 if
			// energy is at least 11.
			if (randomRoll > aiThresholds[(6 + difficultyOffset)]) {
				playerTwo.setAction(9);
				if (playerTwo.facing == 0) {
					playerTwo.impulse(5, 0);
				} else {
					playerTwo.impulse(-5, 0);
				}
				return;
			}
			if (randomRoll < aiThresholds[(7 + difficultyOffset)]) {
				playerTwo.setAction(8);
				if (playerTwo.facing == 0) {
					playerTwo.impulse(3, 0);
				} else {
					playerTwo.impulse(-3, 0);
				}
				return;
			}
			if (randomRoll > aiThresholds[(8 + difficultyOffset)]) {
				if (playerTwo.energy < 11) {
					return;
				}
				playerTwo.setAction(13);
				return;
			}
			return;
		}

		// Follow-ups from other states: from state 9 the AI takes action 10 if the roll beats
		// threshold 9. After being hit (state 3), on the ground with recovery 0, it takes action
		// 12 if the roll beats threshold 10, the same counter the player gets from keys 7 and 9.
		if (playerTwo.state == 9) {
			if (randomRoll > aiThresholds[(9 + difficultyOffset)]) {
				playerTwo.setAction(10);
			}
		} else if ((playerTwo.state == 3) && (playerOne.state != 7)
				&& (playerOne.state != 13) && (playerTwo.posY == groundY)
				&& (playerTwo.recovery == 0)) {
			if (randomRoll > aiThresholds[(10 + difficultyOffset)]) {
				playerTwo.setAction(12);
			}
		}
	}

	public static void updateFacing() {
		// Only fighters in state 6 or 8 turn. The fighter on the left gets facing 0; when both
		// share an x, player one counts as the right-hand one.
		int dx = playerTwo.posX - playerOne.posX;

		if (dx > 0) {
			if ((playerOne.state == 6) || (playerOne.state == 8)) {
				playerOne.facing = 0;
			}
			if ((playerTwo.state == 6) || (playerTwo.state == 8)) {
				playerTwo.facing = 1;
			}
		} else {
			if ((playerOne.state == 6) || (playerOne.state == 8)) {
				playerOne.facing = 1;
			}
			if ((playerTwo.state == 6) || (playerTwo.state == 8)) {
				playerTwo.facing = 0;
			}
		}
	}

	public final void resolveCollisions() {
		// boxes[0..3] is the body box and boxes[4..7] the attack box, both offset from posX/posY;
		// a positive boxes[4] marks an active attack. An unblocked hit sets action 3 on the target
		// and gives the attacker one energy. Clearing the box in state 10 makes that attack land
		// only once.
		if ((playerTwo.boxes[4] > 0) && (playerTwo.state != 13)) {
			if (playerOne.overlaps(playerTwo.posX + playerTwo.boxes[4],
					playerTwo.posY + playerTwo.boxes[5], playerTwo.boxes[6],
					playerTwo.boxes[7])) {
				if ((playerOne.state != 1) && (playerOne.state != 2)
						&& (!playerOne.invincible) && (playerOne.health > 0)) {
					if (playerOne.blocking == 0) {
						playerOne.setAction(3);
						playerTwo.energy += 1;
						if (playerTwo.state == 10) {
							playerTwo.boxes[4] = 0;
							playerTwo.boxes[6] = 0;
						}
					}
				}
			}
		}

		if ((playerOne.boxes[4] > 0) && (playerOne.state != 13)) {
			if (playerTwo.overlaps(playerOne.posX + playerOne.boxes[4],
					playerOne.posY + playerOne.boxes[5], playerOne.boxes[6],
					playerOne.boxes[7])) {
				if ((playerTwo.state != 1) && (playerTwo.state != 2)
						&& (!playerTwo.invincible) && (playerTwo.health > 0)) {
					if (playerTwo.blocking == 0) {
						playerTwo.setAction(3);
						playerOne.energy += 1;
						if (playerOne.state == 10) {
							playerOne.boxes[4] = 0;
							playerOne.boxes[6] = 0;
						}
					}
				}
			}
		}

		// The hit area for player two's attack starts at hitX/hitY and uses half the width of its
		// first sprite, or a quarter for kind 5. Targets in state 1 or 2, or invincible ones, take
		// no damage; state 1 without invincibility stops the attack unless the attacker is kind 2.
		if (playerTwo.attacking == 1) {
			if (playerOne.overlaps(
					playerTwo.hitX,
					playerTwo.hitY,
					playerTwo.kind == 5 ? playerTwo.sprites[0].getWidth() >> 2
							: playerTwo.sprites[0].getWidth() >> 1,
					playerTwo.sprites[0].getHeight())) {
				if ((playerOne.state == 1) || (playerOne.state == 2)
						|| (playerOne.invincible)) {
					if (playerOne.state == 1 && !playerOne.invincible
							&& playerTwo.kind != 2)
						playerTwo.attacking = 0;
				} else if (playerOne.health > 0) {
					// An unblocked hit costs 7 health. The attack ends here unless the attacker is
					// kind 2, which keeps going and can hit again.
					if (playerOne.blocking == 0) {
						if (playerTwo.kind != 2)
							playerTwo.attacking = 0;
						playerOne.setAction(3);
						playerOne.health -= 7;
					}
				}
			}
		}

		// Same rules for player one's attack, but its hit area is the full sprite width, or half
		// for kind 5.
		if (playerOne.attacking == 1) {
			if (playerTwo.overlaps(
					playerOne.hitX,
					playerOne.hitY,
					playerOne.kind == 5 ? playerOne.sprites[0].getWidth() >> 1
							: playerOne.sprites[0].getWidth(),
					playerOne.sprites[0].getHeight())) {
				if ((playerTwo.state == 1) || (playerTwo.state == 2)
						|| (playerTwo.invincible)) {
					if (playerTwo.state == 1 && !playerTwo.invincible
							&& playerOne.kind != 2)
						playerOne.attacking = 0;
				} else if (playerTwo.health > 0) {
					if (playerTwo.blocking == 0) {
						if (playerOne.kind != 2)
							playerOne.attacking = 0;
						playerTwo.setAction(3);
						playerTwo.health -= 7;
					}
				}
			}
		}

		// hitRanges[1] and hitRanges[7] are x positions. If either lies inside the target's body
		// box horizontally, the target loses 10 health; no vertical test is made.
		if (playerOne.hitRanges[0] > 0) {
			if (((playerOne.hitRanges[1] >= (playerTwo.posX + playerTwo.boxes[0])) && (playerOne.hitRanges[1] <= (playerTwo.posX
					+ playerTwo.boxes[0] + playerTwo.boxes[2])))
					|| ((playerOne.hitRanges[7] >= (playerTwo.posX + playerTwo.boxes[0])) && (playerOne.hitRanges[7] <= (playerTwo.posX
							+ playerTwo.boxes[0] + playerTwo.boxes[2])))) {
				if (playerTwo.health > 0) {
					playerTwo.setAction(3);
					playerTwo.health -= 10;
					playerOne.hitRanges[0] = 1;
				}
			}
		}

		if (playerTwo.hitRanges[0] > 0) {
			if (((playerTwo.hitRanges[1] >= (playerOne.posX + playerOne.boxes[0])) && (playerTwo.hitRanges[1] <= (playerOne.posX
					+ playerOne.boxes[0] + playerOne.boxes[2])))
					|| ((playerTwo.hitRanges[7] >= (playerOne.posX + playerOne.boxes[0])) && (playerTwo.hitRanges[7] <= (playerOne.posX
							+ playerOne.boxes[0] + playerOne.boxes[2])))) {
				if (playerOne.health > 0) {
					playerOne.setAction(3);
					playerOne.health -= 10;
					playerTwo.hitRanges[0] = 1;
				}
			}
		}

		// Overlapping bodies are pushed apart by a quarter of the overlap each, unless either
		// fighter is in state 2 or 9. Example: player two at x 50 with width 30 and player one at
		// x 70 gives (50 + 30 - 70) / 4 = 2, so they move to 72 and 48.
		if (playerOne.overlaps(playerTwo.posX + playerTwo.boxes[0], playerTwo.posY
				+ playerTwo.boxes[1], playerTwo.boxes[2], playerTwo.boxes[3])
				|| playerTwo.overlaps(playerOne.posX + playerOne.boxes[0],
						playerOne.posY + playerOne.boxes[1], playerOne.boxes[2],
						playerOne.boxes[3])) {
			if ((playerOne.state != 2) && (playerTwo.state != 2)) {
				if ((playerOne.state != 9) && (playerTwo.state != 9)) {
					if (playerOne.posX > playerTwo.posX) {
						pushStep = (playerTwo.posX + playerTwo.width - playerOne.posX) / 4;
						// Each fighter is pushed only while it is still inside the 128 px screen
						// on the side it is pushed toward.
						if (playerOne.posX + playerOne.width < 128) {
							playerOne.posX += pushStep;
						}
						if (playerTwo.posX > 0) {
							playerTwo.posX -= pushStep;
						}
					} else {
						pushStep = (playerOne.posX + playerOne.width - playerTwo.posX) / 4;
						if (playerOne.posX > 0) {
							playerOne.posX -= pushStep;
						}
						if (playerTwo.posX + playerTwo.width < 128) {
							playerTwo.posX += pushStep;
						}
					}
				}
			}
		}

		// Energy is capped only here, after every gain from this tick.
		if (playerTwo.energy > 35) {
			playerTwo.energy = 35;
		}
		if (playerOne.energy > 35) {
			playerOne.energy = 35;
		}
	}

	/**
	 * Starts the next tournament opponent. Example with leftWarrior 3: the first opponent is 1,
	 * and later calls give 2, then 4 (3 is skipped), then 5. Four matches cover each other warrior
	 * once, and the fourth sends the game to the hall of fame.
	 */
	public final void startRound() {
		roundsPlayed++;
		rightWarrior++;
		slidingIn = true;

		slideStep = 0;
		if (rightWarrior == leftWarrior)
			rightWarrior++;

		try {
			// The fighters spawn off-screen, player two at x 128 and player one at x -40; the
			// impulses at the end of this method start them moving.
			playerTwo.spawn(128, groundY, rightWarrior);
			playerTwo.setWarrior(rightWarrior);
			playerOne.spawn(-40, groundY, leftWarrior);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		healthAnimating = true;
		hidden = false;
		roundOver = false;
		roundTick = 0;
		// frameCounter 10 makes paintBattle start the quote intro on the next frame; totalScore is
		// kept across matches.
		frameCounter = 10;
		roundTimeLeft = 99;
		roundScores = new int[] { 0, 0, 0, 0 };
		playerTwoWins = playerOneWins = 0;
		roundNumber = 1;
		textX = 0;
		introOffset = -26;
		roundReset = false;
		playerOne.impulse(10, 0);
		playerTwo.impulse(-10, 0);
		slidingIn = false;
		paused = false;
	}

	/**
	 * Starts the next round of the same match. The fighters stand either side of x 64 with a 10 px
	 * gap, and health is set to 1 so that the refill in paintBattle climbs 3, 5, ... 71 and clamps
	 * to 70.
	 */
	public static void nextRound() {
		roundNumber++;
		roundOver = false;
		roundTick = 0;
		roundTimeLeft = 99;
		playerOne.moveTo(59 - playerOne.width, groundY);
		playerTwo.moveTo(69, groundY);
		playerOne.health = 1;
		playerTwo.health = 1;
		healthAnimating = true;
		playerOne.setAction(6);
		playerTwo.setAction(6);
		// 60 skips the quote intro and goes straight to the "Round N" text.
		frameCounter = 60;
		introOffset = -26;

		for (int i = 0; i < 13; i++) {
			playerOne.hitRanges[i] = 0;
			playerTwo.hitRanges[i] = 0;
		}
		playerOne.blocking = 0;
		playerTwo.blocking = 0;
		textX = 0;
		roundReset = false;
	}

	/**
	 * Resets the whole match and tournament when the battle screen is entered. hidden stays true
	 * until the reveal transition ends and the timer clears it.
	 */
	private void resetGame() {
		pauseState = 0;
		stopSounds();
		textX = 0;
		System.gc();
		hidden = true;
		roundOver = false;
		roundTick = 0;
		roundReset = false;
		frameCounter = totalScore = 0;
		roundScores = new int[] { 0, 0, 0, 0 };
		playerTwoWins = playerOneWins = 0;
		roundNumber = roundsPlayed = 1;
		healthAnimating = true;
		roundTimeLeft = 99;
		introOffset = -26;
		// releaseImages nulls helpLines, so this refills it with the help text.
		loadHelpText(41);
		playerOne.impulse(10, 0);
		playerTwo.impulse(-10, 0);
		paused = false;
	}

	/**
	 * Only 41 (help) and 42 (about) fill the lines; any other value leaves helpLines unchanged.
	 * paintHelp draws a line that follows an empty string as a heading, 3 px further left.
	 */
	private void loadHelpText(int screen) {
		if (screen == 42) {
			helpLines = new String[] { "", STR_DEVELOPED_BY, STR_STUDIO_NAME,
					"www.games.example" };
		} else if (screen == 41) {
			helpLines = new String[] { "Bring out the", "MONSTER in you",
					"by bashing it", "out in the", "Arena of Doom!",
					"Smash, bash,", "trample, strike,", "beat and slam!",
					"With five", "Thunder", "Warriors to", "choose from,",
					"there's no", "exhaustive", "means to find",
					"a good way to", "beat someone", "up! And when",
					"you're done", "beating them", "up, beat them",
					"up all over", "again!", "", "Key Config", " ", "Keypad",
					"1-Jump Left", "3-Jump Right", "2-Evade", "LEFT/4-Move Left",
					"FIRE/5-Punch", "RIGHT/6-Move Right", "8-Fireball",
					"7/9-Counter", "0-Special Move" };
		}
	}

	/**
	 * Puts up the loading screen (31), or the connecting screen (33) for the network screens 93
	 * and 94. A new thread then loads that screen's data and calls setScreen when it is done.
	 */
	public final void loadScreen(final int screenId) {
		paused = true;
		screenState = 31;
		paused = false;

		if (screenId == 93 || screenId == 94) {
			screenState = 33;
		}

		new Thread() {
			public int screen;

			{
				// The instance initializer copies the target id into a field that the network
				// branch can change; 93 becomes 50.
				screen = screenId;
			}

			public final void run() {
				try {
					// All cached images are released first, so every screen rebuilds the assets it
					// needs.
					releaseImages();
					if (screen == 90) {
						try {
							stopSounds();
							if (topBgImages == null) {
								topBgImages = new Image[2];
								pixelBytes = SpriteLoader.loadBytes("/bgtop.d");
								paletteBytes = SpriteLoader.loadBytes("/bgtop.p");
								// Each background is built twice from the same data with a
								// different seventh argument; paintBattle draws the halves side by
								// side, 85 px apart.
								topBgImages[0] = SpriteLoader.buildImage(90, 98,
										50, pixelBytes, paletteBytes, -1, 0, 0, 0);
								topBgImages[1] = SpriteLoader.buildImage(90, 98,
										50, pixelBytes, paletteBytes, -1, 4, 0, 0);
							}
							if (bottomBgImages == null) {
								bottomBgImages = new Image[2];
								pixelBytes = SpriteLoader.loadBytes("/bgbottom.d");
								paletteBytes = SpriteLoader.loadBytes("/bgbottom.p");
								bottomBgImages[0] = SpriteLoader.buildImage(90, 48,
										20, pixelBytes, paletteBytes, 0, 0, 0, 0);
								bottomBgImages[1] = SpriteLoader.buildImage(90, 48,
										20, pixelBytes, paletteBytes, 0, 4, 0, 0);
							}
							// The fighters are created on the first battle and respawned at the
							// same off-screen x positions afterward.
							if (playerOne == null) {
								playerOne = new Fighter(-40, groundY, 128,
										160, 0, true, 0, leftWarrior);
							} else {
								playerOne.spawn(-40, groundY, leftWarrior);
							}
							playerOne.setWarrior(leftWarrior);
							if (playerTwo == null) {
								playerTwo = new Fighter(128, groundY, 128,
										160, 0, false, 1, rightWarrior);
							} else {
								playerTwo.spawn(128, groundY, rightWarrior);
							}
							playerTwo.setWarrior(rightWarrior);
						} catch (Exception e) {
						}
					} else if (screen == 70) {
						try {
							if (silverImages == null) {
								silverImages = new Image[2];
								paletteBytes = SpriteLoader.loadBytes("/silver.p");
								pixelBytes = SpriteLoader.loadBytes("/silver.d");
								silverImages[0] = SpriteLoader.buildImage(64, 35,
										9, pixelBytes, paletteBytes, 0, 0, 0, 0);
								silverImages[1] = SpriteLoader.buildImage(64, 35,
										9, pixelBytes, paletteBytes, 0, 4, 0, 0);
							}
							hallImages = null;
							if (hallImages == null) {
								hallImages = new Image[2];
								pixelBytes = SpriteLoader.loadBytes("/bgbottom.d");
								paletteBytes = SpriteLoader.loadBytes("/bgbottom.p");
								hallImages[0] = SpriteLoader.buildImage(90, 48,
										20, pixelBytes, paletteBytes, 0, 0, 0, 0);
								hallImages[1] = SpriteLoader.buildImage(90, 48,
										20, pixelBytes, paletteBytes, 0, 4, 0, 0);
							}
							if (redImages == null) {
								redImages = new Image[2];
								paletteBytes = SpriteLoader.loadBytes("/red.p");
								pixelBytes = SpriteLoader.loadBytes("/red.d");
								redImages[0] = SpriteLoader.buildImage(21, 42, 2,
										pixelBytes, paletteBytes, 0, 0, 0, 0);
								redImages[1] = SpriteLoader.buildImage(21, 42, 2,
										pixelBytes, paletteBytes, 0, 4, 0, 0);
							}
							if (frameImages == null) {
								frameImages = new Image[2];
								paletteBytes = SpriteLoader.loadBytes("/frame.p");
								pixelBytes = SpriteLoader.loadBytes("/frame.d");
								frameImages[0] = SpriteLoader.buildImage(64, 79,
										9, pixelBytes, paletteBytes, 0, 0, 0, 0);
								frameImages[1] = SpriteLoader.buildImage(64, 79,
										9, pixelBytes, paletteBytes, 0, 4, 0, 0);
							}
							if (portraitImages == null) {
								portraitImages = new Image[5];
								// Portraits come from /p0.png to /p4.png, one per warrior in
								// warriorNames order.
								for (int i = 0; i < 5; i++) {
									if (portraitImages[i] == null) {
										portraitImages[i] = Image
												.createImage("/p" + i + ".png");
									}
								}
							}
						} catch (Exception e) {
							System.out.println("err" + e.getMessage());
						}
					} else if (screen == 12) {
						if (mainImage == null) {
							mainImage = Image.createImage("/main.png");
						}
						if (sideImages == null) {
							sideImages = new Image[4];
							paletteBytes = SpriteLoader.loadBytes("/side.p");
							pixelBytes = SpriteLoader.loadBytes("/side.d");
							for (int i = 0; i < 4; i++) {
								sideImages[i] = SpriteLoader.buildImage(16, 26,
										7, pixelBytes, paletteBytes, 0, i * 2, 0, 0);
							}
						}
						if (arrowImages == null) {
							arrowImages = new Image[2];
							paletteBytes = SpriteLoader.loadBytes("/lrud.p");
							pixelBytes = SpriteLoader.loadBytes("/lrud.d");
							arrowImages[0] = SpriteLoader.buildImage(9, 9, 4,
									pixelBytes, paletteBytes, 0, 0, 0, 0);
							arrowImages[1] = SpriteLoader.buildImage(9, 9, 4,
									pixelBytes, paletteBytes, 0, 2, 0, 0);
						}
					} else if (screen == 93) {
						try {
							// Sends the session score and player count, then reads the reply
							// table.
							scoreTable = serverConnector.fetchScores(
									scoreSession.score,
									scoreSession.playerCount);
							// A "true" flag accepts the table. Names shown as "-" become "Player",
							// the pending score is cleared, and the local table is updated.
							// Otherwise the message in row 0 is shown and row 1 is zeroed.
							if (scoreTable[0][0].equals("true")) {
								creditsMode = false;
								for (int i = 0; i < scoreSession.playerCount; i++) {
									if (scoreTable[2 + i][0].equals("-")) {
										scoreTable[2 + i][0] = "Player";
									}
								}
								scoreSession.score = 0;
								scoreSession.submit(
										scoreSession.highScores[1],
										scoreTable);
							} else {
								creditsMode = true;
								messageText = scoreTable[0][1];
								scoreTable[1][0] = "0";
								scoreTable[1][1] = "0";
							}
						} catch (Exception e) {
							creditsMode = true;
							messageText = "Connection error...";
						}
						// Both outcomes end on the hall of fame screen (50); any message is shown
						// there in credits mode until a key is pressed.
						screen = 50;
					} else if (screen == 94) {
						try {
							String mData[][] = serverConnector.checkUser(
									midlet.gameId, midlet.userId);
							creditsMode = true;
							messageText = mData[0][1];
							// Credits mode shows the server message with the email property; it is
							// left only when the user check returns "true".
							if ("true".equals(mData[0][0]))
								creditsMode = false;
						} catch (Exception e) {
							creditsMode = true;
							messageText = "Connection error...";
						}
					}
				} catch (Exception e) {
					System.out.println(".." + e.getMessage());
				}
				// Runs on the loader thread, after every branch, even if loading failed.
				setScreen(screen);
			}
		}.start();
	}

	public final void beginTransition(int level) {
		inputEnabled = false;
		// The sixth argument is the target screen: the timer reads it back as
		// transition.nextScreen and loads that screen when progress reaches 1. Input stays off
		// until the reveal completes.
		transition.start(0, 0, 128, 160, 8, level, 10, 1);
	}

	public static void playSound(int id) {
		// Stops all five channels first, so at most one sound plays at a time. soundManager exists
		// only after setScreen(11).
		stopSounds();
		soundManager.play(id, 80, 1);
	}

	public static void stopSounds() {
		for (int i = 0; i < 5; i++) {
			soundManager.stop(i);
		}
	}

	private void toggleSound() {
		try {
			// Flips sound and relabels menu item 3. The menu music (id 0) restarts only when
			// switching on from the menu; any exception, such as before soundManager exists, is
			// swallowed.
			if (soundManager.enabled) {
				stopSounds();
				soundManager.enabled = false;
				menuItems[3] = "Sound Off";
			} else {
				soundManager.enabled = true;
				menuItems[3] = "Sound On";
				if (screenState == 12) {
					playSound(0);
				}
			}
		} catch (Exception e) {
		}
	}

	public final void setScreen(int screenId) {
		// Each branch sets up its screen. Afterwards, every screen except 11 starts a reveal
		// transition and becomes the current screenState.
		if (screenId == 90) {
			resetGame();
			playSound(1);
		} else if (screenId == 11) {
			// The first entry from the loader. Progress ticks are sent to the loader between
			// steps, the sound manager is created, and random is seeded from the clock; random
			// must exist before the AI and the select screen run.
			midlet.loader.tick();
			soundManager = new SoundManager();
			midlet.loader.tick();
			try {
				Thread.currentThread().sleep(30);
			} catch (Exception ex10) {
			}
			try {
				Thread.currentThread().sleep(30);
			} catch (Exception ex11) {
			}
			midlet.loader.tick();

			try {
				midlet.loader.tick();
				midlet.loader.tick();

				random = new Random(System.currentTimeMillis());

				midlet.loader.tick();

				if (mainImage == null) {
					mainImage = Image.createImage("/main.png");
				}
				if (sideImages == null) {
					sideImages = new Image[4];
					paletteBytes = SpriteLoader.loadBytes("/side.p");
					pixelBytes = SpriteLoader.loadBytes("/side.d");
					for (int i = 0; i < 4; i++) {
						sideImages[i] = SpriteLoader.buildImage(16, 26, 7,
								pixelBytes, paletteBytes, 0, i * 2, 0, 0);
					}
				}
				midlet.loader.tick();

				if (arrowImages == null) {
					arrowImages = new Image[2];
					paletteBytes = SpriteLoader.loadBytes("/lrud.p");
					pixelBytes = SpriteLoader.loadBytes("/lrud.d");
					arrowImages[0] = SpriteLoader.buildImage(9, 9, 4, pixelBytes,
							paletteBytes, 0, 0, 0, 0);
					arrowImages[1] = SpriteLoader.buildImage(9, 9, 4, pixelBytes,
							paletteBytes, 0, 2, 0, 0);
				}
				midlet.loader.tick();

				midlet.loader.tick();

				// Four lines per warrior, in warrior order, read from index (w - 1) * 4.
				warriorQuotes = new String[] { "You dare", "to awaken",
						"the ancient", "disruption?", "Feel the", "fury of",
						"Amazon!", " ", "I'll shock", "you to", "death!", " ",
						"The Demon", "Hand rules", "all!", " ", "I call upon",
						"the Rains", "of Force to", "smite!" };

				midlet.loader.tick();
			} catch (Exception e1) {
				System.out.println("Init MAIN1 Images Error !");
				errorLog += (e1.getMessage() + ">>");
			}
			sideImages[0].getWidth();
			try {
				Thread.currentThread().sleep(30);
			} catch (Exception e2) {
			}

			// Warriors and frameCounter are zeroed, the canvas becomes the current display, the
			// loader is dropped, and the menu music starts.
			leftWarrior = rightWarrior = frameCounter = 0;
			midlet.display.setCurrent(midlet.canvas);
			midlet.loader.timer = null;
			midlet.loader = null;
			playSound(0);
		} else if (screenId == 12) {
			// menuItems is created once, so the sound label survives later visits; the menu music
			// plays here only on returns, since screen 11 already started it.
			if (menuItems == null) {
				menuItems = new String[] { "Exhibition", "Tournament",
						"High Score", "Sound On", "Help", "About", "Exit" };
			} else {
				playSound(0);
			}
			menuPhase = 2;
			tournamentMode = false;
			frameCounter = 0;
		} else if (screenId == 42 || screenId == 41 || screenId == 50) {
			if (screenId != 50) {
				loadHelpText(screenId);
			}
			try {
				hallImages = null;
				// The hall and help headers reuse the silver data with different seventh arguments
				// (6 and 2) from the select screen's build.
				if (hallImages == null) {
					hallImages = new Image[2];
					paletteBytes = SpriteLoader.loadBytes("/silver.p");
					pixelBytes = SpriteLoader.loadBytes("/silver.d");
					hallImages[0] = SpriteLoader.buildImage(64, 35, 9,
							pixelBytes, paletteBytes, 0, 6, 0, 0);
					hallImages[1] = SpriteLoader.buildImage(64, 35, 9,
							pixelBytes, paletteBytes, 0, 2, 0, 0);
				}
				if (arrowImages == null) {
					arrowImages = new Image[2];
					paletteBytes = SpriteLoader.loadBytes("/lrud.p");
					pixelBytes = SpriteLoader.loadBytes("/lrud.d");
					arrowImages[0] = SpriteLoader.buildImage(9, 9, 4, pixelBytes,
							paletteBytes, 0, 0, 0, 0);
					arrowImages[1] = SpriteLoader.buildImage(9, 9, 4, pixelBytes,
							paletteBytes, 0, 2, 0, 0);
				}
			} catch (Exception e) {
			}
			scrollOffset = frameCounter = 0;
		} else if (screenId == 70) {
			// The frame starts 86 px above its place; paintSelect moves it 9 px per paint, and
			// handleSelectKey ignores keys until it reaches 0.
			frameOffsetY = -86;
			portraitX = new int[] { 45, 83, 24, 64, 104 };
			portraitY = new int[] { 60, 81, 81 };
			selectedWarrior = 0;
		} else if (screenId == 20) {
			try {
				if (logoImage == null) {
					logoImage = Image.createImage("/CompanyLogo2.png");
				}
			} catch (Exception ex) {
			}
			frameCounter = 0;
		}
		if (screenId != 11) {
			// Target 0 marks this as a reveal, so its completion only resets frameCounter and
			// input; the current speed is kept.
			transition.start(0, 0, 128, 160, 8, 0, transition.speed, 1);
		}
		screenState = screenId;
		repaint();
		serviceRepaints();
		System.gc();
	}

	/**
	 * Drops the references to every cached image and help line, and lets the fighters release
	 * their own, before the next screen loads.
	 */
	public final void releaseImages() {
		try {
			if (playerOne != null) {
				playerOne.release();
			}
			if (playerTwo != null) {
				playerTwo.release();
			}
			if (mainImage != null) {
				mainImage = null;
			}
			if (arrowImages != null) {
				for (int i = 0; i < 2; i++) {
					if (arrowImages[i] != null) {
						arrowImages[i] = null;
					}
				}
				arrowImages = null;
			}
			if (helpLines != null) {
				helpLines = null;
			}
			if (frameImages != null) {
				for (int i = 0; i < 2; i++) {
					if (frameImages[i] != null) {
						frameImages[i] = null;
					}
				}
				frameImages = null;
			}
			if (redImages != null) {
				for (int i = 0; i < 2; i++) {
					if (redImages[i] != null) {
						redImages[i] = null;
					}
				}
				redImages = null;
			}
			if (topBgImages != null) {
				for (int i = 0; i < 2; i++) {
					if (topBgImages[i] != null) {
						topBgImages[i] = null;
					}
				}
				topBgImages = null;
			}
			if (bottomBgImages != null) {
				for (int i = 0; i < 2; i++) {
					if (bottomBgImages[i] != null) {
						bottomBgImages[i] = null;
					}
				}
				bottomBgImages = null;
			}
			if (sideImages != null) {
				for (int i = 0; i < 2; i++) {
					sideImages[i] = null;
				}
				sideImages = null;
			}
			if (silverImages != null) {
				for (int i = 0; i < 2; i++) {
					if (silverImages[i] != null) {
						silverImages[i] = null;
					}
				}
				silverImages = null;
			}
			if (hallImages != null) {
				for (int i = 0; i < 2; i++) {
					if (hallImages[i] != null) {
						hallImages[i] = null;
					}
				}
				hallImages = null;
			}
			if (portraitImages != null) {
				for (int i = 0; i < 5; i++) {
					if (portraitImages[i] != null) {
						portraitImages[i] = null;
					}
				}
				portraitImages = null;
			}
			if (logoImage != null) {
				logoImage = null;
			}
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * The left bar grows leftward from x 55 and the right bar rightward from x 74. Three nested
	 * fills, 5, 3 and 1 px tall, shade them; a 25 px left bar spans x 30 to 55.
	 */
	private static void drawHealthBars() {
		screenGraphics.setColor(250, 80, 0);
		screenGraphics.fillRect(55 - leftHealthWidth, 4, leftHealthWidth, 5);
		screenGraphics.fillRect(74, 4, rightHealthWidth, 5);
		screenGraphics.setColor(236, 2, 4);
		screenGraphics.fillRect(55 - leftHealthWidth, 5, leftHealthWidth, 3);
		screenGraphics.fillRect(74, 5, rightHealthWidth, 3);
		screenGraphics.setColor(150, 0, 7);
		screenGraphics.fillRect(55 - leftHealthWidth, 6, leftHealthWidth, 1);
		screenGraphics.fillRect(74, 6, rightHealthWidth, 1);
	}

	private static void drawPowerBars() {
		screenGraphics.setColor(10, 33, 234);
		screenGraphics.fillRect(20, 13, leftEnergyWidth, 5);
		// The right bar ends at x 109 (128 - 19) and grows leftward; a full 35 px bar starts at x
		// 74.
		screenGraphics.fillRect(128 - rightEnergyWidth - 19, 13, rightEnergyWidth, 5);
		screenGraphics.setColor(151, 142, 255);
		screenGraphics.fillRect(20, 14, leftEnergyWidth, 3);
		screenGraphics.fillRect(128 - rightEnergyWidth - 19, 14, rightEnergyWidth, 3);
		screenGraphics.setColor(196, 237, 255);
		screenGraphics.fillRect(20, 15, leftEnergyWidth, 1);
		screenGraphics.fillRect(128 - rightEnergyWidth - 19, 15, rightEnergyWidth, 1);
		screenGraphics.setColor(96, 96, 96);
		// Grey marks at 11 and 23 px into the left bar; the first one matches the 11 energy that
		// key 8 needs.
		screenGraphics.drawLine(31, 13, 31, 18);
		screenGraphics.drawLine(43, 13, 43, 18);
		screenGraphics.drawLine(85, 13, 85, 18);
		screenGraphics.drawLine(97, 13, 97, 18);
		screenGraphics.setColor(0, 0, 0);
		// A full bar blinks: it is covered in black on two of every four frames.
		if (leftEnergyWidth == 35 && frameCounter % 4 > 1) {
			screenGraphics.fillRect(20, 13, 35, 5);
		}
		if (rightEnergyWidth == 35 && frameCounter % 4 > 1) {
			screenGraphics.fillRect(74, 13, 35, 5);
		}
	}

	private void paintBattle() {
	    // Nothing of the scene is drawn while hidden; the pause overlay and the wipe below are
	    // still drawn.
	    if (!hidden) {
	        if (frameCounter % animationRate == 0) {
	            screenGraphics.setColor(flashRed ? 255 : 0, 0, 0);
	            screenGraphics.fillRect(0, 0, 128, 160);

	            if (!roundReset && !flashRed) {
	                // Anchor 20 is TOP|LEFT. The top halves sit at y 25 and the bottom halves at y
	                // 110, each pair 85 px apart.
	                screenGraphics.drawImage(topBgImages[0],
	                        introOffset + bgShift, 25 + bgOffset, 20);
	                screenGraphics.drawImage(topBgImages[1],
	                        introOffset + 85 + bgShift, 25 + bgOffset, 20);
	                screenGraphics.drawImage(bottomBgImages[0], introOffset
	                		+ bgShift, 25 + bgOffset + 85 + 15 - 15, 20);
	                screenGraphics.drawImage(bottomBgImages[1], introOffset
	                		+ 85 + bgShift, 25 + bgOffset + 85 + 15 - 15, 20);

	                if (bgOffset > 0) {
	                    if (bgOffset == 3) {
	                        bgOffset = -3;
	                    } else if (bgOffset == -3) {
	                        bgOffset = 2;
	                    } else if (bgOffset == 2) {
	                        bgOffset = -2;
	                    } else if (bgOffset == -2) {
	                        bgOffset = 1;
	                    } else if (bgOffset == 1) {
	                        bgOffset = -1;
	                    } else if (bgOffset == -1) {
	                        bgOffset = 0;
	                    }
	                }

	                if (bgShift > 0) {
	                    if (bgShift == 2) {
	                        bgShift = -2;
	                    } else if (bgShift == -2) {
	                        bgShift = 1;
	                    } else if (bgShift == 1) {
	                        bgShift = -1;
	                    } else if (bgShift == -1) {
	                        bgShift = 0;
	                    }
	                }
	            } else {
	                flashRed = false;
	            }
	        }

	        screenGraphics.setColor(100, 100, 100);
	        screenGraphics.drawRect(4, 3, 120, 6);
	        screenGraphics.drawRect(19, 12, 90, 6);
	        screenGraphics.drawRect(55, 3, 18, 15);

	        screenGraphics.setColor(0, 0, 0);
	        screenGraphics.fillRect(56, 3, 17, 16);
	        TextRenderer.draw("" + roundTimeLeft, 65, 6, 2, 1);
	        // Needs both warriors in 1..5, as set by the select screen; a warrior of 0 would index
	        // -1.
	        TextRenderer.draw(warriorNames[leftWarrior - 1], 3, 20, 1, 0);
	        TextRenderer.draw(warriorNames[rightWarrior - 1], 125, 20, 1, 2);

	        drawHealthBars();
	        drawPowerBars();

	        if (playerOneWins > 0) {
	            // One "v" per round won, up to two.
	            TextRenderer.draw(playerOneWins == 1 ? "v" : "vv", 1, 12, 2, 0);
	        }
	        if (playerTwoWins > 0) {
	            TextRenderer.draw(playerTwoWins == 1 ? "v" : "vv", 127, 12, 2, 2);
	        }

	        // With drawLast set, player one is painted first and player two on top of it;
	        // otherwise the order is reversed.
	        if (playerOne.drawLast) {
	            playerOne.draw(screenGraphics);
	            playerTwo.draw(screenGraphics);
	        } else {
	            playerTwo.draw(screenGraphics);
	            playerOne.draw(screenGraphics);
	        }

	        playerOne.drawOverlay(screenGraphics);
	        playerTwo.drawOverlay(screenGraphics);

	        if (!roundOver) {
	            // Frames 11 to 15 close black bars 6 px per frame from the top and bottom. Frames
	            // 16 to 54 hold a letterbox with a portrait and quotes. Frames 55 to 59 reopen 8
	            // px per frame, 40 px at frame 55.
	            if (!hidden && frameCounter > 10 && frameCounter < 60) {
	                screenGraphics.setColor(0, 0, 0);
	                if (frameCounter <= 15) {
	                    screenGraphics.fillRect(0, 0, 128, (frameCounter - 10) * 6);
	                    screenGraphics.fillRect(0, 160 - ((frameCounter - 10) * 6),
	                    		128, (frameCounter - 10) * 6);
	                } else if (frameCounter < 55) {
	                    screenGraphics.fillRect(0, 0, 128, 44);
	                    screenGraphics.fillRect(0, 118, 128, 42);
	                    // Each portrait frame is clipped to a 40x40 corner; anchor 24 is
	                    // TOP|RIGHT, so player two's frame aligns to the right edge.
	                    screenGraphics.setClip(0, 2, 40, 40);
	                    screenGraphics.drawImage(playerOne.frames[6], 0, 2, 20);
	                    screenGraphics.setClip(88, 120, 40, 40);
	                    screenGraphics.drawImage(playerTwo.frames[7], 128, 125, 24);
	                    screenGraphics.setClip(0, 0, 128, 160);

	                    TextRenderer.draw(warriorQuotes[(leftWarrior - 1) * 4], 45, 3,
	                    		1, 0);
	                    TextRenderer.draw(warriorQuotes[(leftWarrior - 1) * 4 + 1], 45,
	                    		13, 1, 0);
	                    TextRenderer.draw(warriorQuotes[(leftWarrior - 1) * 4 + 2], 45,
	                    		23, 1, 0);
	                    TextRenderer.draw(warriorQuotes[(leftWarrior - 1) * 4 + 3], 45,
	                    		33, 1, 0);
	                    TextRenderer.draw(warriorQuotes[(rightWarrior - 1) * 4], 15, 123,
	                    		1, 0);
	                    TextRenderer.draw(warriorQuotes[(rightWarrior - 1) * 4 + 1], 15,
	                    		132, 1, 0);
	                    TextRenderer.draw(warriorQuotes[(rightWarrior - 1) * 4 + 2], 15,
	                    		141, 1, 0);
	                    TextRenderer.draw(warriorQuotes[(rightWarrior - 1) * 4 + 3], 15,
	                    		150, 1, 0);
	                } else {
	                    screenGraphics.fillRect(0, 0, 128, (60 - frameCounter) * 8);
	                    screenGraphics.fillRect(0, 160 - ((60 - frameCounter) * 8),
	                    		128, (60 - frameCounter) * 8);
	                }
	            }

	            // textX moves once per paint. With one paint per tick, "Round N" jumps 10 px a
	            // frame, creeps 1 px a frame near x 50 to 60, then leaves at 11 px a frame. It
	            // resets at frame 90 and "Fight" repeats the pattern.
	            if (frameCounter > 60 && frameCounter <= 110 && !hidden) {
	                if (frameCounter >= 70 && frameCounter < 75) {
	                    textX += 10;
	                } else if (frameCounter >= 75 && frameCounter < 85) {
	                    textX++;
	                } else if (frameCounter >= 85 && frameCounter < 90) {
	                    textX += 11;
	                } else if (frameCounter == 90) {
	                    textX = 0;
	                } else if (frameCounter > 90 && frameCounter <= 95) {
	                    textX += 10;
	                } else if (frameCounter > 95 && frameCounter <= 105) {
	                    textX++;
	                } else if (frameCounter > 105) {
	                    textX += 11;
	                }

	                if (healthAnimating) {
	                    if (playerOne.health <= maxHealth) {
	                        playerOne.health = playerOne.health + 2;
	                    } else if (playerOne.health > maxHealth) {
	                        playerOne.health = maxHealth;
	                    }
	                    if (playerTwo.health <= maxHealth) {
	                        playerTwo.health = playerTwo.health + 2;
	                    } else if (playerTwo.health > maxHealth) {
	                        playerTwo.health = maxHealth;
	                    }
	                    if (playerOne.health == maxHealth && playerTwo.health == maxHealth) {
	                        healthAnimating = false;
	                    }
	                }

	                if (frameCounter > 70 && frameCounter < 110) {
	                    screenGraphics.setColor(0, 0, 0);
	                    if (frameCounter <= 75) {
	                        screenGraphics.fillRect(0, 80, (frameCounter - 70) * 25, 2);
	                    } else if (frameCounter > 75 && frameCounter < 79) {
	                        screenGraphics.fillRect(0, 80 - (((TextRenderer.HEIGHT + 4) / 6) * (frameCounter - 75)),
	                        		128, ((TextRenderer.HEIGHT + 4) / 3) * (frameCounter - 75));
	                    } else if (frameCounter > 105) {
	                        screenGraphics.fillRect(0, 80 - (((TextRenderer.HEIGHT + 4) / 6) * (110 - frameCounter)),
	                        		128, ((TextRenderer.HEIGHT + 4) / 3) * (110 - frameCounter));
	                    } else {
	                        // Subtraction binds tighter than the shift, so this is (160 - (HEIGHT
	                        // + 4)) / 2, centering the band vertically.
	                        screenGraphics.fillRect(0, 160 - (TextRenderer.HEIGHT + 4) >> 1,
	                        		128, TextRenderer.HEIGHT + 4);
	                    }
	                }

	                if (frameCounter >= 70 && frameCounter < 90) {
	                    TextRenderer.draw("Round " + roundNumber, textX, 160
	                    		- TextRenderer.HEIGHT >> 1, 3, 1);
	                }
	                if (frameCounter > 90) {
	                    TextRenderer.draw("Fight", textX, 160
	                    		- TextRenderer.HEIGHT >> 1, 3, 1);
	                }
	            }
	        } else {
	            // The end-of-round band uses the same line-then-open pattern up to tick 19 and
	            // holds at y 50 to 110 from tick 20 to 50. It then shrinks, and from tick 60 its
	            // height is 0 or less, so nothing more is drawn.
	            screenGraphics.setColor(0, 0, 0);
	            if (roundTick <= 5) {
	                screenGraphics.fillRect(0, 80, roundTick * 25, 2);
	            } else if (roundTick > 5 && roundTick < 20) {
	                screenGraphics.fillRect(0, 80 - (((TextRenderer.HEIGHT + 4) /
	                		6) * (roundTick - 5)), 128, ((TextRenderer.HEIGHT + 4)
	                				/ 3) * (roundTick - 5));
	            } else if (roundTick > 50) {
	                screenGraphics.fillRect(0, 80 - (((TextRenderer.HEIGHT + 4) /
	                		6) * (60 - roundTick)), 128, ((TextRenderer.HEIGHT + 4)
	                				/ 3) * (60 - roundTick));
	            } else {
	                screenGraphics.fillRect(0, 50, 128, 60);
	            }

	            // "You Win" or "You Lose" shows on ticks 2 to 19. The score lines then appear one
	            // after another after ticks 25, 30, 35 and 40.
	            if (roundTick < 20 && roundTick > 1) {
	                TextRenderer.draw(playerWon ? "You Win" : "You Lose", 64,
	                		160 - TextRenderer.TITLE_HEIGHT >> 1, 3, 1);
	            } else {
	                if (roundTick > 25) {
	                    TextRenderer.draw("Time :", 10, 54, 1, 0);
	                    TextRenderer.draw("" + roundScores[0], 118, 54, 1, 2);
	                }
	                if (roundTick > 30) {
	                    TextRenderer.draw("Life :", 10, 69, 1, 0);
	                    TextRenderer.draw("" + roundScores[1], 118, 69, 1, 2);
	                }
	                if (roundTick > 35) {
	                    TextRenderer.draw("Perfect :", 10, 84, 1, 0);
	                    TextRenderer.draw("" + roundScores[2], 118, 84, 1, 2);
	                }
	                if (roundTick > 40) {
	                    TextRenderer.draw("Total :", 10, 99, 1, 0);
	                    TextRenderer.draw("" + totalScore, 118, 99, 1, 2);
	                }
	            }
	        }

	        if (pauseState == 0) {
	            // frameCounter % 6 / 2 makes the hint bob by 0 to 2 px.
	            TextRenderer.draw("?", 3, 149 - frameCounter % 6 / 2, 2, 0);
	        }
	    }

	    if (paused) {
	        screenGraphics.setColor(0, 0, 0);
	        // While hidden, pauseAnim climbs each paint. Once unhidden, it counts down and clears
	        // paused at 0. A resume sets it to 8, so the wipe opens over eight paints; a pause
	        // starts it at 0, so the wipe closes over seven before the full pause screen.
	        if (hidden) {
	            pauseAnim++;
	        } else if (!hidden) {
	            if (pauseAnim > 0) {
	                pauseAnim--;
	                if (pauseAnim <= 0) {
	                    paused = false;
	                }
	            }
	        }

	        if (pauseAnim >= 8) {
	            screenGraphics.fillRect(0, 0, 128, 160);
	            // "Pause" blinks on two of every six counts.
	            if (pauseAnim % 6 > 3) {
	                TextRenderer.draw("Pause", 64, 30, 3, 1);
	            }

	            screenGraphics.drawImage(playerOne.frames[6], 0, 70, 20);
	            screenGraphics.drawImage(playerTwo.frames[7], 128, 70, 24);
	            TextRenderer.draw("VS", 64, 82, 3, 1);

	            if (pauseState == 1) {
	                TextRenderer.draw("*Resume", 3, 150, 1, 0);
	                TextRenderer.draw("Exit#", 125, 150, 1, 2);
	            } else if (pauseState == 2) {
	                TextRenderer.draw("Resume#", 3, 150, 1, 0);
	            }
	        } else {
	        	drawWipe(pauseAnim);
	        }
	    }

	    // When sliding in, the wipe steps up by one per paint; otherwise it steps back down while
	    // it is above 0.
	    if (slidingIn ? slideStep++ < 8 : slideStep-- > 0) {
	    	drawWipe(slideStep);
	    }
	}

	private void drawWipe(int step) {
	    // Even rows cover from the left and odd rows from the right, step * 128 / (8 - step) px
	    // wide. Step 2 gives 21 * 2 = 42 px, and step 4 already covers the width. The step must
	    // stay below 8, since 8 - step is the divisor.
	    stripWidth = 128 / (8 - step);
	    for (int i = 0; i < 32; i++) {
	    	if (i % 2 == 0) {
		        screenGraphics.fillRect(0, 
		        		i * rowHeight, step * stripWidth, rowHeight);
	    	} else {
		        screenGraphics.fillRect(
		        		128 - (step * stripWidth), 
		        		i * rowHeight, step * stripWidth, rowHeight);
	    	}
	    }
	}

	private void paintTitleMenu() {
		screenGraphics.setColor(0, 0, 0);
		screenGraphics.fillRect(0, 0, 128, 160);
		// Anchor 17 is HCENTER|TOP.
		screenGraphics.drawImage(mainImage, 64, 0, 17);

		if (screenState == 11) {
			// "Press Any Key" shows on 5 of every 10 frames.
			if (frameCounter % 10 < 5) {
				TextRenderer.draw(STR_PRESS_ANY_KEY, 64, 98, 1, 1);
			}
		} else {
			if (frameCounter % 8 / 2 == 0)
				menuShakeX = 0;
			else if (frameCounter % 8 / 2 == 2)
				menuShakeX = 2;
			else if (frameCounter % 8 / 2 == 1 || frameCounter % 8 / 2 == 3)
				menuShakeX = 1;

			textWidth = TextRenderer.measure(menuItems[menuIndex], 2);
			// The banner is centered on the item text and widened by the shake on both sides; the
			// text is then drawn clipped to the band around TITLE_MENU_SELECT_Y.
			drawBanner((128 - textWidth >> 1) - menuShakeX,
					TITLE_MENU_SELECT_Y - 3, textWidth + menuShakeX * 2);

			TextRenderer.drawClipped(menuItems[menuIndex], 64,
					TITLE_MENU_SELECT_Y + 5, 2, 1,
					64 - textWidth, TITLE_MENU_SELECT_Y, textWidth * 2,
					TITLE_MENU_SELECT_Y + 21);
		}
	}

	private void drawBanner(int x, int y, int width) {
		// The striped bar fills the width. The first side cap is anchored TOP|RIGHT at x, so it
		// sits left of the bar, and the second TOP|LEFT at x + width.
		drawStripedBar(x, y, width, sideImages[0].getHeight() - 1);
		screenGraphics.drawImage(sideImages[0], x, y, 24);
		screenGraphics.drawImage(sideImages[1], x + width, y, 20);
	}

	private static void drawStripedBar(int x, int y, int width, int height) {
		// A black base one pixel taller than height, with coloured lines at 1, 2, 4, 6 and 8 px
		// from both the top and the bottom edge.
		screenGraphics.setColor(0, 0, 0);
		screenGraphics.fillRect(x, y, width, height + 1);
		screenGraphics.setColor(161, 162, 169);
		screenGraphics.fillRect(x, y + 1, width, 1);
		screenGraphics.fillRect(x, y + (height - 1), width, 1);
		screenGraphics.setColor(0, 167, 214);
		screenGraphics.fillRect(x, y + 2, width, 1);
		screenGraphics.fillRect(x, y + (height - 2), width, 1);
		screenGraphics.setColor(98, 101, 113);
		screenGraphics.fillRect(x, y + 4, width, 1);
		screenGraphics.fillRect(x, y + (height - 4), width, 1);
		screenGraphics.fillRect(x, y + 8, width, 1);
		screenGraphics.fillRect(x, y + (height - 8), width, 1);
		screenGraphics.setColor(201, 202, 205);
		screenGraphics.fillRect(x, y + 6, width, 1);
		screenGraphics.fillRect(x, y + (height - 6), width, 1);
	}

	private void paintHallOfFame() {
		// 25 nested bands from black toward red below the 25 px header.
		drawGradient(screenGraphics, 0, 25, 128, 135, 50, 0, "0|0|0|255|50|0|&");
		if (hallImages != null) {
			// The two header halves meet at x 64 (anchor TOP|RIGHT, then TOP|LEFT).
			screenGraphics.drawImage(hallImages[0], 64, 0, 24);
			screenGraphics.drawImage(hallImages[1], 64, 0, 20);
		}
		if (frameCounter % 8 / 2 == 0)
			menuShakeX = 0;
		else if (frameCounter % 8 / 2 == 2)
			menuShakeX = 2;
		else if (frameCounter % 8 / 2 == 1 || frameCounter % 8 / 2 == 3)
			menuShakeX = 1;
		// The title bar is hidden while input is off, during transitions.
		if (inputEnabled) {
			screenGraphics.setColor(0, 0, 0);
			screenGraphics.fillRect(0, 6, 128, TextRenderer.HEIGHT + 4);
			TextRenderer.draw("HALL OF FAME", 64, 8, 3, 1);
		}
		TextRenderer.draw("Highest Score", 64, 50, 2, 1);
		TextRenderer.draw("Your Score", 64, 95, 2, 1);
		// Index 0 is the highest score and index 1 the player's score; both blink on two of every
		// four frames.
		if (frameCounter % 4 > 1) {
			TextRenderer.draw("" + scoreSession.highScores[0], 64, 65, 1, 1);
			TextRenderer.draw("" + scoreSession.highScores[1], 64, 110, 1, 1);
		}
		TextRenderer.draw("Back", 125, 147, 1, 2);
	}

	// Word-wraps the message and appends the "email" app property below it
	private static void drawCredits(String text) {
		// Starts at y 57. Each text line advances 11 px; after the last text line there is an
		// extra 16 px gap before the email.
		int textLength = text.length();
		int y = 57;
		String email;
		int emailLength;
		try {
			email = midlet.getAppProperty(STR_EMAIL_KEY);
			emailLength = email.length();
		} catch (Exception e) {
			email = "";
			emailLength = 0;
		}

		try {
			int start = 0;
			int start2 = 0;
			int position = 0;
			while (start < textLength) {
				if (start + 20 < textLength) {
					// Breaks at the last space at or before start + 20. Example: start 0 with a
					// space at 17 draws characters 0 to 16 and resumes at 18. If a span has no
					// space, lastIndexOf lands before start, substring throws, and the catch stops
					// drawing.
					position = text.lastIndexOf(32, start + 20);
					TextRenderer.draw(text.substring(start, position), 64, y,
							1, 1);
					start = position + 1;
				} else {
					TextRenderer.draw(text.substring(start), 64, y, 1, 1);
					y += 16;
					// An address longer than 20 characters is split at a space and before the '@'
					// (only before the '@' when it has no space), so each line stays short.
					if (emailLength > 20) {
						int lastIndexOfEmail = email.lastIndexOf(32);
						if (lastIndexOfEmail < 0) {
							lastIndexOfEmail = email.lastIndexOf('@');
						} else if (emailLength - lastIndexOfEmail > 20) {
							TextRenderer.draw(
									email.substring(start2, lastIndexOfEmail),
									64, y, 1, 1);
							start2 = lastIndexOfEmail + 1;
							lastIndexOfEmail = email.lastIndexOf('@');
							y += 11;
						}
						TextRenderer.draw(email.substring(start2,
								lastIndexOfEmail), 64, y, 1, 1);
						y += 11;
						// The rest of the email, from the '@' onward, is drawn on the next line.
						email = email.substring(lastIndexOfEmail);
					}
					TextRenderer.draw(email, 64, y, 1, 1);
					// Ends the loop once the last text piece and the email have been drawn.
					start = textLength;
				}
				y += 11;
			}
			screenGraphics.setClip(0, 0, 128, 160);
		} catch (Exception e) {
		}
	}

	// Parses "r|g|b|r2|g2|b2|" and fills horizontal bands blending between the two colours
	private void drawGradient(Graphics g, int x, int y, int w, int h, int bandCount, int direction,
			String colorString) {
		String colorPart = "";
		int charIndex = 0;
		int pos = 0;
		int[] colors = new int[6];
		int[] steps = new int[3];
		int colorIndex = 0;
		// Reads exactly six '|'-terminated numbers, so anything after the sixth '|' (the '&' in
		// the callers) is never read. The first three are the start colour. The last three become
		// per-band steps of (end - start) / bands, where bands is bandCount / 2 when direction is 0
		// and bandCount otherwise. Text that is not a number throws NumberFormatException.
		while (colorIndex != 6) {
			if (colorString.charAt(charIndex) == '|') {
				if (colorIndex >= 3)
					steps[colorIndex - 3] = (Short.parseShort(colorPart) - colors[colorIndex - 3])
							/ ((direction == 0) ? (bandCount / 2) : bandCount);
				else
					colors[colorIndex] = Short.parseShort(colorPart);
				colorPart = "";
				colorIndex++;
			} else {
				colorPart = colorPart + colorString.charAt(charIndex);
			}
			charIndex++;
		}
		int drawLength = 0;
		int advance = 0;
		// Worked example from the callers, with h 135, bandCount 50 and direction 0: 25 bands, a red
		// step of 255 / 25 = 10 and a green step of 50 / 25 = 2. advance = 135 / 50 + (135 / 50) /
		// 50 = 2, so each band is a nested rectangle inset 2 px more at top and bottom. The last
		// band is (240, 48, 0).
		if (direction == 0) {
			drawLength = h / bandCount;
			advance = (h / bandCount) / bandCount;
		} else {
			drawLength = h / bandCount;
			advance = (h % bandCount > 0) ? 1 : 0;
		}
		advance += drawLength;
		// Direction 0 draws nested rectangles, each inset pos px at top and bottom, so later bands
		// paint over the middle of earlier ones. Other directions stack bands advance px tall. The
		// callers pass screenGraphics, which fillRect uses directly.
		g.setClip(x, y, w, h);
		for (int i = 0; i < ((direction == 0) ? (bandCount / 2) : bandCount); i++) {
			g.setColor(colors[0] + i * steps[0], colors[1] + i * steps[1], colors[2] + i * steps[2]);
			if (direction == 0) {
				screenGraphics.fillRect(x, y + pos, w, h - (pos * 2));
			} else {
				screenGraphics.fillRect(x, y + pos, w, advance);
			}
			pos += advance;
		}
		// Restores the full-screen clip for the rest of the frame.
		g.setClip(0, 0, 128, 160);
	}

	private void paintHelp() {
		drawGradient(screenGraphics, 0, 25, 128, 135, 50, 0, "0|0|0|255|50|0|&");
		if (hallImages != null) {
			screenGraphics.drawImage(hallImages[0], 64, 0, 24);
			screenGraphics.drawImage(hallImages[1], 64, 0, 20);
		}
		if (frameCounter % 8 / 2 == 0)
			menuShakeX = 0;
		else if (frameCounter % 8 / 2 == 2)
			menuShakeX = 2;
		else if (frameCounter % 8 / 2 == 1 || frameCounter % 8 / 2 == 3)
			menuShakeX = 1;
		if (inputEnabled) {
			screenGraphics.setColor(0, 0, 0);
			screenGraphics.fillRect(0, 6, 128, TextRenderer.HEIGHT + 4);
			TextRenderer.draw((screenState == 42 ? "ABOUT" : "HELP"), 64, 8,
					3, 1);
		}
		int lastLine = -scrollOffset / 11 + 9;
		if (lastLine > helpLines.length)
			lastLine = helpLines.length;
		for (int i = -scrollOffset / 11; i < lastLine; i++) {
			if (11 * i + scrollOffset >= 0 && 11 * i + scrollOffset <= 99) {
				// A line after an empty one is drawn as a heading, 3 px left and 2 px higher; the
				// i != 0 test keeps the index from going to -1.
				if (i != 0 && helpLines[i - 1].equals("")) {
					TextRenderer.draw(helpLines[i], 7, 38 + 11 * i
							+ scrollOffset - 1, 1, 0);
				} else {
					TextRenderer.draw(helpLines[i], 10, 40 + 11 * i
							+ scrollOffset, 1, 0);
				}
			}
		}
		// The down arrow shows while lines remain below; otherwise the up arrow shows once
		// scrolled. Both bob with frameCounter % 3.
		if (8 - scrollOffset / 11 < helpLines.length - 1) {
			screenGraphics.drawImage(arrowImages[0], 60, 149 - frameCounter
					% 3, 20);
		} else if (scrollOffset < 0) {
			screenGraphics.drawImage(arrowImages[1], 60, 149 - frameCounter
					% 3, 20);
		}
		TextRenderer.draw("Back#", 125, 150, 1, 2);
	}

	private void paintSelect() {
		// red-orange gradient background
		screenGraphics.setColor(0, 0, 0);
		screenGraphics.fillRect(0, 0, 128, 160);
		// 17 overlapping bands. Red rises 13 per band from 47 to 255; green rises 4 per band and
		// caps at 50 from band 12 on.
		int green = 0, red = 34;
		for (int i = 0; i < 17; i++) {
			green += 4;
			if (green >= 50)
				green = 50;
			red += 13;
			screenGraphics.setColor(red, green, 0);
			screenGraphics.fillRect(0, 50 + i * 10 - i, 128, 10 + i);
		}
		// silver bar
		if (silverImages != null) {
			screenGraphics.drawImage(silverImages[0], 64, 0, 24);
			screenGraphics.drawImage(silverImages[1], 64, 0, 20);
		}
		if (hallImages != null) {
			screenGraphics.drawImage(hallImages[0], 64, 98, 24);
			screenGraphics.drawImage(hallImages[1], 64, 98, 20);
		}
		// top select title with frame
		if (frameCounter < 10 && inputEnabled) {
			if (frameOffsetY < 0) {
				frameOffsetY += 9;
			}
		}
		if (frameImages != null) {
			screenGraphics.drawImage(frameImages[0], 64, frameOffsetY + 12,
					24);
			screenGraphics.drawImage(frameImages[1], 62, frameOffsetY + 12,
					20);
		}
		if (frameOffsetY > 0) {
			frameOffsetY = 0;
		}
		// face icons on face cards
		if (frameCounter > 12 && inputEnabled) {
			for (int i = 0; i < 5; i++) {
				screenGraphics.drawImage(portraitImages[i], portraitX[i],
						portraitY[i / 2], 33);
			}
			if (redImages != null) {
				for (int i = 0; i < 5; i++) {
					if (i == selectedWarrior && frameCounter % 6 > 2) {
						screenGraphics.drawImage(redImages[0],
								portraitX[i] - 1, portraitY[i / 2] + 8, 40);
						screenGraphics.drawImage(redImages[1],
								portraitX[i] - 1, portraitY[i / 2] + 8, 36);
					}
				}
			}
			TextRenderer.draw(warriorNames[selectedWarrior], 64, 113, 3, 1);
		}
		TextRenderer.draw("*Select", 3, 149, 1, 0);
		TextRenderer.draw("Back#", 125, 149, 1, 2);
	}

	private void paintMessage() {
		// Credits mode wraps the text and appends the email; otherwise one centered line is drawn
		// at y 75.
		if (creditsMode)
			drawCredits(messageText);
		else
			TextRenderer.draw(messageText, 64, 75, 1, 1);
	}

	private void paintLoading() {
		screenGraphics.setColor(0, 0, 0);
		screenGraphics.fillRect(0, 0, 128, 160);
		if (screenState == 31) {
			screenGraphics.setColor(255, 255, 0);
			// "Loading" uses the platform font and "Connecting" uses TextRenderer; each adds one
			// to three dots that cycle per tick.
			screenGraphics.drawString("Loading", 64, 80, 17);
			screenGraphics.drawString(
					" "
							+ (frameCounter % 3 == 0 ? "." : frameCounter % 3 == 1 ? ".."
									: "..."), 86, 80, 20);
		}
		if (screenState == 33) {
			TextRenderer.draw("Connecting", 64, 80, 1, 1);
			TextRenderer.draw(
					" "
							+ (frameCounter % 3 == 0 ? "." : frameCounter % 3 == 1 ? ".."
									: "..."), 94, 80, 1, 0);

		}
	}

	private static void paintLogo() {
		screenGraphics.setColor(255, 255, 255);
		screenGraphics.fillRect(0, 0, 128, 160);
		// The logo is centered on the white screen: x 64 with HCENTER|TOP, y 80 minus half its
		// height.
		screenGraphics.drawImage(logoImage, 64, 80 - logoImage.getHeight()
				/ 2, 17);
	}

	// Keyboard Events
	private void handleMenuKey(int keyCode) {
		int action = 0;
		// getGameAction is skipped for -6 and -7. The MIDP Canvas contract throws
		// IllegalArgumentException for key codes that are not valid.
		if (keyCode != -6 && keyCode != -7) {
			action = getGameAction(keyCode);
		}
		if (screenState == 11) {
			beginTransition(12);
		} else {
			// Select is FIRE, key 5, '*' or -6. Items 0 and 1 both go to warrior select, in
			// exhibition or tournament mode; items 2, 4, 5 and 6 go to scores, help, about and the
			// logo screen, which ends the app.
			if (action == FIRE || keyCode == 53 || keyCode == -6 ||
					keyCode == 42) {
				if (menuIndex == 0) {
					tournamentMode = false;
					beginTransition(70);
				} else if (menuIndex == 1) {
					tournamentMode = true;
					beginTransition(70);
				} else if (menuIndex == 2) {
					beginTransition(50);
				} else if (menuIndex == 3) {
					toggleSound();
					repaint();
				} else if (menuIndex == 4) {
					beginTransition(41);
				} else if (menuIndex == 5) {
					beginTransition(42);
				} else {
					beginTransition(20);
				}
			} else if (action == LEFT || keyCode == 52 || action == UP ||
					keyCode == 50) {
				// Previous is LEFT, UP, key 4 or key 2, wrapping to the last item. Input stays
				// locked until the timer brings menuPhase down to 3.
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = (byte) (menuItems.length - 1);
				}
				menuPhase = 8;
				inputEnabled = false;
				repaint();
				serviceRepaints();
			} else if (action == RIGHT || keyCode == 54 || action == DOWN ||
					keyCode == 56) {
				menuIndex++;
				if (menuIndex > menuItems.length - 1) {
					menuIndex = 0;
				}
				menuPhase = 8;
				inputEnabled = false;
				repaint();
				serviceRepaints();
			}
		}
	}

	private void handleScoreKey(int keyCode) {
		try {
			getGameAction(keyCode);
		} catch (Exception e) {
		}
		// In credits mode, any key only dismisses the message. Otherwise '#' or -7 goes straight
		// to loadScreen(12), with no covering transition.
		if (creditsMode) {
			creditsMode = false;
			scoreTable = scoreSession.table;
		} else {
			if (keyCode == -7 || keyCode == 35) {
				loadScreen(12);
			}
		}
	}

	private void handleAboutKey(int keyCode) {
		if (keyCode == -7 || keyCode == 35) {
			beginTransition(12);
		} else {
			int action = 0;
			if (keyCode != -6 && keyCode != -7) {
				action = getGameAction(keyCode);
			}
			if (action == DOWN || keyCode == 56) {
				if (9 - scrollOffset / 11 < helpLines.length) {
					scrollOffset -= 88;
				}
			} else if (action == UP || keyCode == 50) {
				if (scrollOffset < 0) {
					scrollOffset += 88;
				}
			}
			repaint();
			serviceRepaints();
		}
	}

	private void handleSelectKey(int keyCode) {
		int action = 0;
		if (keyCode != -6 && keyCode != -7) {
			action = getGameAction(keyCode);
		}
		// Keys are ignored until the sliding frame has reached 0.
		if (frameOffsetY == 0) {
			if (keyCode == -7 || keyCode == 35) {
				beginTransition(12);
			} else if (keyCode == -6 || keyCode == 42 || action == FIRE) {
				leftWarrior = selectedWarrior + 1;
				if (!tournamentMode) {
					// Exhibition picks a random opponent 1..5. If it matches the player's warrior,
					// it moves on two places: player 3 and roll 3 give 1 + 4 % 5 = 5. A tournament
					// starts against warrior 1, or 2 when the player chose 1.
					rightWarrior = 1 + Math.abs(random.nextInt() % 5);
					if (rightWarrior == leftWarrior) {
						rightWarrior = 1 + (rightWarrior + 1) % 5;
					}
				} else {
					rightWarrior = leftWarrior == 1 ? 2 : 1;
				}
				beginTransition(90);
			} else {
				// LEFT and key 4 move the highlight back and RIGHT and key 6 move it forward,
				// wrapping over the five portraits.
				if (action == LEFT || keyCode == 52) {
					selectedWarrior--;
					if (selectedWarrior < 0) {
						selectedWarrior = 4;
					}
				} else if (action == RIGHT || keyCode == 54) {
					selectedWarrior++;
					if (selectedWarrior > 4) {
						selectedWarrior = 0;
					}
				}
			}
		}
	}

	private void handleFightKey(int keyCode) {
		// '*' or -6 toggles pause. Pausing hides the scene and starts the closing wipe at 0.
		// Resuming unhides it and sets pauseAnim to 8, and paintBattle clears paused when that
		// count reaches 0.
		if (keyCode == -6 || keyCode == 42) {
			if (pauseState == 0) {
				pauseAnim = 0;
				hidden = true;
				pauseState = 1;
				paused = true;
			} else {
				hidden = false;
				pauseAnim = 8;
				pauseState = 0;
			}
			repaint();
			serviceRepaints();
		} else if (keyCode == -7 || keyCode == 35) {
			// '#' or -7 works only while paused; a tournament submits the running total before the
			// transition to the menu.
			if (pauseState > 0) {
				if (tournamentMode) {
					scoreSession.score = totalScore;
					scoreSession.submit(totalScore, scoreTable);
				}
				beginTransition(12);
			}
		} else if (!roundOver && pauseState == 0 && frameCounter >= 110 &&
				comboCooldown <= 3) {
			int action = 0;
			if (keyCode != -6 && keyCode != -7) {
				action = getGameAction(keyCode);
			}
			// Fight keys are accepted from state 6 on the ground, or key 5 in state 9, which
			// chains to action 10. Each accepted press counts toward holdCount.
			if ((playerOne.state == 6 && playerOne.posY == groundY) ||
					(keyCode == 53 && playerOne.state == 9)) {
				if (holdCount == 0) {
					holdCount = 1;
				} else if (holdCount > 0) {
					holdCount++;
				}
				keyJustReleased = false;
				if (keyCode == 49 && comboCooldown == 0) {
					playerOne.setAction(9);
					playerOne.impulse(-5, 0);
				} else if (keyCode == 53) {
					if (playerOne.state == 9) {
						playerOne.setAction(10);
					} else {
						playerOne.setAction(0);
					}
				} else if (keyCode == 51 && comboCooldown == 0) {
					playerOne.setAction(9);
					playerOne.impulse(5, 0);
				} else if (keyCode == 50) {
					playerOne.setAction(2);
				} else if (keyCode == 52 || action == LEFT) {
					// Facing 0 means player one is on the left, so LEFT here moves away from the
					// opponent. While the opponent is in state 0, 7 or 10, that gives action 1 and
					// one energy; otherwise LEFT is action 8 with a -6 impulse.
					if (playerTwo.state == 0 || playerTwo.state == 10 ||
							playerTwo.state == 7) {
						if (playerOne.facing == 0) {
							playerOne.setAction(1);
							playerOne.energy++;
							playerOne.guardSide = playerOne.facing;
							return;
						}
					}
					playerOne.setAction(8);
					playerOne.impulse(-6, 0);
				} else if (keyCode == 54 || action == RIGHT) {
					if (playerTwo.state == 0 || playerTwo.state == 10 ||
							playerTwo.state == 7) {
						if (playerOne.facing == 1) {
							playerOne.setAction(1);
							playerOne.energy++;
							playerOne.guardSide = playerOne.facing;
							return;
						}
					}
					playerOne.setAction(8);
					playerOne.impulse(6, 0);
				} else if (keyCode == 48) {
					// Key 0 needs full energy (35) and key 8 needs at least 11. Both aim with
					// computeOffset from player one to player two's body box.
					if (playerOne.energy == 35) {
						absDistance = Math.abs(
								playerOne.posX - playerTwo.posX);
						playerOne.setAction(7);
						attackTarget = computeOffset(
								playerTwo.posX, playerOne.posX,
								playerTwo.boxes[0]);
					}
				} else if (keyCode == 56) {
					if (playerOne.energy >= 11) {
						playerOne.setAction(13);
						attackTarget = computeOffset(
								playerTwo.posX, playerOne.posX,
								playerTwo.boxes[0]);
					}
				}
			} else if (playerOne.state == 3 && playerTwo.state != 7 &&
					playerTwo.state != 13 && playerOne.posY == groundY &&
					playerOne.recovery == 0) {
				// Keys 7 and 9 both counter with action 12 after a hit, on the same conditions the
				// AI uses.
				if (keyCode == 55) {
					playerOne.setAction(12);
				} else if (keyCode == 57) {
					playerOne.setAction(12);
				}
			}
		}
	}

	private static int computeOffset(int t, int s, int base) {
		// Extends the signed distance t - s by base, away from zero. With base 5, t = 80 and s =
		// 40 give 45, and t = 20 and s = 40 give -25.
		int diff = t - s;
		return diff < 0 ? diff - base : diff + base;
	}

	private void handleFightRepeat(int keyCode) {
		if (!roundOver && pauseState == 0) {
			if (frameCounter > 60) {
				if (keyCode != -6 && keyCode != -7) {
					getGameAction(keyCode);
				}
			}
		}
	}

	private void handleFightRelease(int keyCode) {
		if (keyCode != -6 && keyCode != -7) {
			getGameAction(keyCode);
		}
	}

	// Entry Point
	public final void run() {
	}
}
