/*
 * Steps and draws one fighter of a two-fighter bout on a J2ME canvas, reading and writing all
 * shared game state through the static arena. Construction or reset runs initType, which builds
 * the per-type table of animFrame rows, enters state 9 (the fall from arena.spawnOffset to
 * arena.groundY) and places the fighter at spawnOffset, so arena must be set first. setFrame then
 * decodes the body and effect images and must run before render. Each tick, update advances the
 * current state's row, may change the other fighter's state, health and position, rebuilds
 * attackBox for overlaps, scrolls the stage around the player and commits the new position; render
 * and draw then paint body, projectiles and hit spark.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One of the two fighters in a bout. Its behaviour is driven by state (0 to 12) and type (1 to 5).
 * Each state picks a row of animTable whose entries are animFrame codes, and update advances that
 * row, moves the fighter and acts on the other fighter through arena.player1 and
 * arena.player2. The player is treated as player1.
 */
public final class Fighter extends PositionedFighter {
    /**
     * Three body images loaded by setFrame: slot 0 is drawn in bands for animFrame 3, slot 1 is
     * drawn for animFrame 4, and slot 2 is used for every other frame.
     */
    public Image[] frames;
    /**
     * Projectile and effect image picked by setFrame from four files. update reads its size when
     * types 1 and 3 place an effect in states 7 and 12, so it must be loaded before those run.
     */
    public Image fireballImage;
    /**
     * The running game screen; every member read through it is static there.
     */
    public static BattleCanvas arena;
    /**
     * Hit-spark strip shared by both fighters, loaded by whichever calls setFrame first; draw
     * steps through three 25 px cells of it.
     */
    public static Image effectImage;
    /**
     * Highest state-0 row entry the fighter may show. Each entry into state 0 moves it on by one,
     * wrapping at the row length (9, 10, 11, 10 and 10 entries for types 1 to 5), and update jumps
     * frameIndex up to it.
     */
    public int frameCursor;
    /**
     * Top-left corner of the 25 by 25 hit spark that draw paints while in state 3 and not thrown.
     */
    public int hitX;
    public int hitY;
    /**
     * Restarts at 1 in resetFlags. Hits here take 1, 2 or 10 from it; setState(3) flags the round
     * over when the result is 0, and the round-end handling in update treats health at or below 0
     * as a loss.
     */
    public int health;
    public int power;
    /**
     * Eight offsets from posX/posY, rebuilt each update by getHitbox for the current animFrame:
     * entries 0 to 3 are the body as x, y, width, height, and entries 4 to 7 a second rectangle
     * that stays all zero for frames without one.
     */
    public int[] attackBox;
    /**
     * Length of the current animTable row; setState refreshes it only when the state actually
     * changes.
     */
    public int frameCount;
    /**
     * Index of the next row entry to show; state 0 and the special-move branches also jump it
     * directly.
     */
    public int frameIndex;
    /**
     * Pixels the body is drawn above posY for animFrame 4 and for the whole and partial body
     * draws; it only offsets drawing and never changes posY.
     */
    public int lift;
    /**
     * Five rows of six, starting at (type - 1) * 6: the (y, height) pairs of the top, middle and
     * bottom bands used for animFrame 3, measured from posY.
     */
    public static int[] clipOffsets = {
        0, 20, 19, 7, 26, 13,
        0, 15, 14, 10, 23, 16,
        0, 16, 15, 9, 20, 19,
        0, 18, 17, 9, 26, 13,
        0, 14, 13, 9, 22, 17
    };
    /**
     * 0 or 1. 1 mirrors the sprite with the 8192 flip and mirrors attackBox, and it flips the sign
     * of most horizontal steps: 16 - facing * 32 gives +16 for facing 0 and -16 for facing 1.
     */
    public int facing;
    /**
     * Top-left of the projectile or effect sprite; update moves it and render draws fireballImage
     * there.
     */
    public int drawX;
    public int drawY;
    /**
     * Signed pixels per update added to drawX for types 1, 3, 4 and 5; positive for facing 0.
     */
    public int drawStep;
    /**
     * 0 draws the whole body; 1 or 2 clip it to that many thirds from the top. Only type 5's state
     * 2 sets it, and setState clears it for type 5 on entering any other state.
     */
    public int visibleThirds = 0;
    /**
     * Thirteen ints: entry 0 counts down the type-1 spread, and entries 1 to 12 are six x, y pairs
     * for its sprites.
     */
    public int[] fxPositions;
    /**
     * Above 0 while a projectile or effect is live; update moves it and render draws it only then.
     */
    public int effectActive;
    /**
     * Remaining updates of the type-5 scattered effect, started at 16; while above 0 render draws
     * transformed copies instead of the clipped projectile.
     */
    public int effectCount;
    /**
     * effectCount % 8, choosing the transform render applies to the scattered effect.
     */
    public int effectFrame;
    /**
     * Pixel shifts of the top and middle bands of animFrame 3, refreshed by updateOffsets before
     * each banded draw.
     */
    public int topBob = 0;
    public int middleBob = 0;
    /**
     * Compared with facing in state 1; any difference ends that state at once.
     */
    public int side;
    /**
     * Marks the fighter the stage scrolls around; special moves pick the other fighter of player1
     * and player2 by this flag.
     */
    public boolean isPlayer;
    /**
     * While true, states 9 and 10 raise the fighter 10 px per update until it passes above
     * arena.spawnOffset.
     */
    public boolean bounce = false;
    /**
     * True exactly when the last setState was to state 3 or 4.
     */
    public boolean drawnBehind;
    /**
     * False while held by a type-4 grab; state 3 then neither drifts nor counts down its timer.
     */
    public boolean active;
    /**
     * Set on release from a type-4 grab; state 3 then flies the fighter toward an edge instead of
     * staggering.
     */
    public boolean thrown;
    /**
     * Type 5's state-12 flag that makes render add a flipped second copy of the projectile.
     */
    public boolean flash;
    /**
     * Set on the struck fighter when its attacker is in a type-3 or type-4 special frame; those
     * attackers' branches read it from the other fighter and clear both flags when they finish.
     */
    public boolean hit;
    public int state;
    /**
     * Per-state countdown; how it is decremented and what ends it depend on the state, see update.
     */
    public int timer;
    /**
     * 1 to 5; selects the animation rows, hitboxes, clip bands, image slots and special-move
     * branches.
     */
    public int type;
    /**
     * Rows 0 to 12, one per state, from buildAnimations; row 13 stays null.
     */
    public int[][] animTable;
    /**
     * Image row derived from animFrame in render.
     */
    public int imageIndex = 0;

    public Fighter() {
    }

    /**
     * arena must be set before any Fighter is built, since initType reads arena.spawnOffset;
     * isPlayer is assigned before initType so later setState calls see it.
     */
    public Fighter(int startX, int startY, int pw, int ph, int kind, boolean playerSide, int newFacing, int newType) {
        super(0, 1, 2, kind, startX, startY, -10, 0, 12, pw + 10, ph);

        isPlayer = playerSide;
        initType(newType);
        facing = newFacing;
        // Created once here and reused by reset, update and render.
        if (fxPositions == null) {
            fxPositions = new int[13];
        }
        resetFlags();
        // Hitbox mirroring, edge clamps and effect placement use this 40 px width.
        width = 40;
        height = 40;
    }

    /**
     * Reuses the fighter for a new bout: flags reset, rows rebuilt for newType, the player facing
     * 0 and the opponent facing 1. startY is overwritten by initType, which moves the fighter to
     * arena.spawnOffset.
     */
    public final void reset(int startX, int startY, int newType) {
        resetFlags();
        super.posX = startX;
        super.posY = startY;
        initType(newType);
        facing = isPlayer ? 0 : 1;

        // Clears the type-1 spread countdown and all six sprite positions.
        for (int idx = 0; idx < 13; idx++) {
            fxPositions[idx] = 0;
        }
    }

    /**
     * Shared by the constructor and reset. With timer at 0, the first countdown in a new state
     * steps on the next suitable update.
     */
    private void resetFlags() {
        power = 0;
        health = 1;
        active = true;
        thrown = false;
        lift = 0;
        timer = 0;
    }

    /**
     * Order matters: type must be set before buildAnimations reads it, and animTable must exist
     * before setState(9) reads its row length.
     */
    private void initType(int newType) {
        type = newType;
        animTable = buildAnimations();
        setState(9);
        // setState(9) has just set bounce, so clearing it here makes the fighter drop straight
        // from spawnOffset instead of rising first.
        bounce = false;
        super.posY = arena.spawnOffset;
    }

    /**
     * index is 1-based on entry and becomes 0-based here. Each imageOffsets pair is (start,
     * length) into the shared animationData array, and the first 4 bytes at each start are skipped.
     */
    public final void setFrame(int index) throws IOException {
        // Each row of ten offset entries holds five (start, length) pairs, one per type, so bases
        // 30, 40 and 110 are the rows render reaches for imageIndex 3, 4 and 11; with index equal
        // to type - 1 these are the animFrame 3, 4 and 14 images.
        index--;
        if (frames == null) {
            frames = new Image[3];
        } else {
            // Only slots 0 and 1 are cleared; slot 2 is replaced below in any case.
            for (int k = 0; k < 2; k++) {
                frames[k] = null;
            }
        }

        frames[0] = Image.createImage(
            arena.animationData,
            arena.imageOffsets[30 + index * 2] + 4,
            arena.imageOffsets[31 + index * 2]
        );
        frames[1] = Image.createImage(
            arena.animationData,
            arena.imageOffsets[40 + index * 2] + 4,
            arena.imageOffsets[41 + index * 2]
        );
        frames[2] = Image.createImage(
            arena.animationData,
            arena.imageOffsets[110 + index * 2] + 4,
            arena.imageOffsets[111 + index * 2]
        );
        // index 0 loads file 1, index 2 file 2, index 4 file 4, and indexes 1 and 3 both load file
        // 3.
        fireballImage = Image.createImage(
            "/fireball" + (index == 0 ? 1 : index == 2 ? 2 : index == 4 ? 4 : 3) + ".png"
        );
        // Loaded once and shared by both fighters until unload clears it.
        if (effectImage == null) {
            effectImage = Image.createImage("/effect.png");
        }
    }

    /**
     * Clearing the static effectImage affects every Fighter. The next setFrame call on any of
     * them reloads it.
     */
    public final void unload() {
        // After this, setFrame must run again before render, or update for types 1 and 3, touches
        // this fighter's images.
        if (frames != null) {
            for (int k = 0; k < 2; k++) {
                if (frames[k] != null) {
                    frames[k] = null;
                }
            }
            frames = null;
        }
        if (effectImage != null) {
            effectImage = null;
        }
        if (fireballImage != null) {
            fireballImage = null;
        }
    }

    public final void setState(int newState) {
        // State 10 keeps the current offset, so a fall entered while moving keeps its per-update
        // step; every other state starts with no offset.
        if (newState != 10) {
            setOffset(0, 0);
        }

        // Re-entering the current state keeps frameIndex and frameCount, which lets repeated
        // state-0 entries extend a running combo instead of restarting it; the switch below still
        // runs.
        if (newState != state) {
            state = newState;
            frameCount = animTable[newState].length;
            frameIndex = 0;
        }

        drawnBehind = newState == 3 || newState == 4;

        // state equals newState here, so for type 5 this clears visibleThirds on entry to any
        // state other than 2.
        if (type == 5 && state != 2) {
            visibleThirds = 0;
        }

        switch (newState) {
            case 0:
                power++;
                // Example: a type-1 fighter at frameCursor 8 wraps to 0; at 3 it moves to 4,
                // letting update show one more row entry.
                if (type == 1) {
                    frameCursor = (frameCursor + 1) % 9;
                } else if (type == 2) {
                    frameCursor = (frameCursor + 1) % 10;
                } else if (type == 3) {
                    frameCursor = (frameCursor + 1) % 11;
                } else {
                    frameCursor = (frameCursor + 1) % 10;
                }
                break;
            case 1:
                // State 1 ends after three updates with arena.releasePending set, see update.
                timer = 3;
                break;
            case 2:
                if (type != 5) {
                    // Other types then move 30 px per update in their facing direction until
                    // leaving state 2 clears the offset; type 5 moves by its blink instead.
                    arena.frameDivisor = 2;
                    if (facing == 0) {
                        setOffset(30, 0);
                    } else {
                        setOffset(-30, 0);
                    }
                }
                break;
            case 3:
                // Damage is 2, or 1 when the attacker is type 2. The player's attacker is
                // player2 and the opponent's is player1.
                if ((isPlayer || arena.player1.type != 2) && (!isPlayer || arena.player2.type != 2)) {
                    health -= 2;
                } else {
                    health--;
                }

                // A hit while the attacker is a type 3 in state 7 at frameIndex 6 becomes an
                // immediate knockdown with hit set; any other hit places the spark at random.
                if ((isPlayer || arena.player1.type != 3 || arena.player1.state != 7 || arena.player1.frameIndex != 6)
                    && (!isPlayer || arena.player2.type != 3 || arena.player2.state != 7 || arena.player2.frameIndex != 6)) {
                    // The spark lands 20 px left to 29 px right of posX and 15 px above to 9 px
                    // below posY, since Math.abs of a remainder by 50 or 25 gives 0 to 49 or 0 to
                    // 24.
                    hitX = super.posX - 20 + Math.abs(arena.random.nextInt() % 50);
                    hitY = super.posY - 15 + Math.abs(arena.random.nextInt() % 25);
                    // A type-4 attacker in state 7 at frameIndex 2 marks this fighter hit, which
                    // the type-4 grab branch reads to decide whether the hold connects.
                    if (!isPlayer && arena.player1.type == 4 && arena.player1.state == 7 && arena.player1.frameIndex == 2
                        || isPlayer && arena.player2.type == 4 && arena.player2.state == 7 && arena.player2.frameIndex == 2) {
                        hit = true;
                    }
                } else {
                    // The nested setState(4) pins the fighter to the ground; the lines after it
                    // still run, so timer still ends at 4 and the sound still plays.
                    setState(4);
                    hit = true;
                }

                if (health == 0) {
                    // Idle fighters in update react to this flag by moving both fighters into
                    // their end poses.
                    arena.roundOver = true;
                }
                timer = 4;
                arena.playSound(3);
                break;
            case 4:
            case 5:
                // Knockdown and victory poses are pinned to the ground. They clear lift, effects
                // and hiding left over from a special move, and release arena.backdropHidden.
                super.posY = arena.groundY;
                lift = 0;
                effectActive = 0;
                super.hidden = false;
                arena.backdropHidden = false;
                break;
            case 6:
                // animFrame 3 is the banded stance that render draws from frames[0].
                super.animFrame = 3;
                arena.frameDivisor = 1;
                lift = 0;
                timer = 0;
                setOffset(0, 0);
                effectActive = 0;
                break;
            case 7:
                power = 0;
                break;
            case 8:
            case 10:
                break;
            case 9:
                bounce = true;
                break;
            case 11:
                arena.flashing = true;
                timer = 4;
                // Entering 11 pushes this fighter 2 px forward per update and strikes the other
                // fighter. The other fighter's setOffset must follow its setState(3), since
                // setState clears offsets; the 13 px then moves it backward relative to its own
                // facing.
                setOffset(facing == 0 ? 2 : -2, 0);
                if (isPlayer) {
                    arena.player2.setState(3);
                    arena.player2.setOffset(arena.player2.facing == 0 ? -13 : 13, 0);
                } else {
                    arena.player1.setState(3);
                    arena.player1.setOffset(arena.player1.facing == 0 ? -13 : 13, 0);
                }
                break;
            case 12:
                // Each entry takes 11 from power. power rises by 1 per state-0 entry and is zeroed
                // by state 7.
                power -= 11;
        }
    }

    public final int update() {
        // nextX and nextY are the candidate position: stored position plus the offset from
        // setOffset, which keeps moving the fighter every update until something clears it.
        // Branches below adjust the candidate, and setPosition commits it at the end.
        int originX = super.posX;
        int originY = super.posY;
        int nextX = originX + super.offsetX;
        int nextY = originY + super.offsetY;

        // Once arena.frameCount passes 50, the candidate x is kept within 8 px outside each edge;
        // with the 40 px width that is -8 to areaWidth - 32.
        if (arena.frameCount > 50) {
            if (nextX <= -8) {
                nextX = -8;
            } else if (nextX >= super.areaWidth - super.width + 8) {
                nextX = super.areaWidth - super.width + 8;
            }
        }

        // States 6 and 8 take the final else branch; every other state is stepped here.
        if (state != 6 && state != 8) {
            // Special move. A frame advances only when the pre-decremented timer hits 0. From
            // timer 0 the first update gives -1, which is reset to 1, and the next gives 0, so an
            // unhandled frame lasts two updates; a branch setting timer to 4 makes the next frame
            // wait four.
            if (state == 7) {
                if (frameIndex < frameCount) {
                    if (--timer == 0) {
                        // Each branch acts on the frameIndex about to be shown, before it is shown
                        // and incremented below. Type 1: frame 2 hides the backdrop, frame 3
                        // places six sprites at one point, frame 4 starts a 15-update spread and
                        // sets the other fighter's timer to 12, and frame 5 clears it all.
                        if (type == 1) {
                            if (frameIndex == 2) {
                                timer = 4;
                                arena.backdropHidden = true;
                            } else if (frameIndex == 3) {
                                timer = 4;
                                effectActive = 1;
                                // Centred horizontally on the body using the pre-offset x, with
                                // the image's vertical centre near the body's bottom edge.
                                drawX = originX + (width - fireballImage.getWidth()) / 2;
                                drawY = nextY + height - fireballImage.getHeight() / 2;
                                for (int idx = 1; idx < 13; idx += 2) {
                                    fxPositions[idx] = drawX;
                                    fxPositions[idx + 1] = drawY;
                                }
                            } else if (frameIndex == 4) {
                                timer = 12;
                                // Counted down by one per update in the effect section below,
                                // which moves each pair along its own vector.
                                fxPositions[0] = 15;
                                if (isPlayer) {
                                    arena.player2.timer = 12;
                                } else {
                                    arena.player1.timer = 12;
                                }
                            } else if (frameIndex == 5) {
                                timer = 2;
                                for (int idx = 0; idx < 13; idx++) {
                                    fxPositions[idx] = 0;
                                }
                                effectActive = 0;
                                arena.backdropHidden = false;
                            }
                        } else if (type == 2) {
                            // Type 2: frameDivisor is held at 3 through frames 0 to 13 and
                            // restored to 1 at frame 14, the last of its 15-entry row. Frame 0
                            // starts an 8 px per update forward slide that frame 14 stops, while
                            // lift rises to 20 over frames 4 to 8 and is back to 0 by frame 10.
                            if (frameIndex < 14) {
                                arena.frameDivisor = 3;
                            }
                            if (frameIndex == 0) {
                                setOffset(8 - facing * 16, 0);
                            } else if (frameIndex >= 4 && frameIndex <= 8) {
                                lift = 20;
                            } else if (frameIndex == 9) {
                                lift = 12;
                            } else if (frameIndex == 10) {
                                lift = 0;
                            } else if (frameIndex == 14) {
                                arena.frameDivisor = 1;
                                setOffset(0, 0);
                            }
                        } else if (type == 3) {
                            // Type 3: frames 1 to 6 close the distance, even frames 6 to 14 check
                            // whether the other fighter was struck, odd frames 7 to 15 each take 2
                            // health directly without setState(3), and frames 16 and 17 step back
                            // and end.
                            if (frameIndex == 0) {
                                timer = 2;
                            } else if (frameIndex == 1) {
                                timer = 2;
                                // Adds half of arena.lungeDistance to x.
                                nextX += arena.lungeDistance >> 1;
                            } else if (frameIndex == 4 || frameIndex == 5) {
                                nextX += facing == 0 ? 10 : -10;
                            } else if (frameIndex == 6 || frameIndex == 8 || frameIndex == 10 || frameIndex == 12 || frameIndex == 14) {
                                // The index written is this fighter's own in either case (player1
                                // when it is the player), so without a connected hit the move
                                // skips to frame 16, which is then shown and passed.
                                if (isPlayer && !arena.player2.hit) {
                                    arena.player1.frameIndex = 16;
                                } else if (!isPlayer && !arena.player1.hit) {
                                    arena.player2.frameIndex = 16;
                                } else {
                                    lift = 30;
                                    arena.flashing = true;
                                    if (frameIndex == 6) {
                                        nextX += facing == 0 ? 21 : -21;
                                    }
                                }
                            } else if (frameIndex == 7 || frameIndex == 9 || frameIndex == 11 || frameIndex == 13 || frameIndex == 15) {
                                // The five odd frames remove 10 health in total when the hit
                                // connects.
                                lift = 0;
                                arena.bgPanY = 3;
                                if (isPlayer) {
                                    arena.player2.health -= 2;
                                } else {
                                    arena.player1.health -= 2;
                                }
                            } else if (frameIndex == 16) {
                                arena.player2.hit = false;
                                arena.player1.hit = false;
                                lift = 30;
                                nextX -= facing == 0 ? 16 : -16;
                            } else if (frameIndex == 17) {
                                lift = 0;
                                nextX -= facing == 0 ? 11 : -11;
                                (isPlayer ? arena.player2 : arena.player1).setState(8);
                                arena.actionCooldown = 5;
                            }
                        } else if (type == 4) {
                            // Type 4: frame 1 lunges, frame 2 grabs or misses, frames 3 to 9 shake
                            // and drain the held fighter, and frame 10 releases it.
                            if (frameIndex == 0) {
                                timer = 2;
                            } else if (frameIndex == 1) {
                                timer = 2;
                                // Half of arena.lungeDistance plus 15 px.
                                nextX += (arena.lungeDistance >> 1) + 15;
                            } else if (frameIndex == 2) {
                                // The tested flag is the other fighter's hit, set when it entered
                                // state 3 while this fighter was at frame 2. On a miss frameIndex
                                // becomes 9, which is shown and passed, so the next advance goes
                                // straight to the release at frame 10 and frames 3 to 9 deal no
                                // damage.
                                if ((!isPlayer || !arena.player2.hit) && (isPlayer || !arena.player1.hit)) {
                                    frameIndex = 9;
                                } else if (isPlayer) {
                                    // The grabbed fighter enters state 3, taking its normal hit
                                    // damage, goes inactive so it neither drifts nor times out,
                                    // and is placed half a body width ahead of this fighter.
                                    arena.player2.setState(3);
                                    arena.player2.active = false;
                                    arena.player2.thrown = false;
                                    arena.player2.lift = 7;
                                    arena.player2.setPosition(facing == 0 ? nextX + width / 2 : nextX - width / 2, nextY);
                                } else {
                                    arena.player1.setState(3);
                                    arena.player1.active = false;
                                    arena.player1.thrown = false;
                                    arena.player1.lift = 7;
                                    arena.player1.setPosition(facing == 0 ? nextX + width / 2 : nextX - width / 2, nextY);
                                }
                            } else if (frameIndex >= 3 && frameIndex <= 9) {
                                arena.flashing = true;
                                arena.bgPanY = 3;
                                // The grabber moves 2 px down on even frames and up on odd ones
                                // and carries the held fighter with it; frames 3 to 9 take 14
                                // health in total.
                                nextY += frameIndex % 2 == 0 ? 2 : -2;
                                if (isPlayer) {
                                    arena.player2.hitX = arena.player2.posX + width / 4;
                                    arena.player2.hitY = arena.player2.posY;
                                    arena.player2.health -= 2;
                                    arena.player2.setPosition(facing == 0 ? nextX + width / 2 : nextX - width / 2, nextY);
                                } else {
                                    arena.player1.hitX = arena.player1.posX + width / 4;
                                    arena.player1.hitY = arena.player1.posY;
                                    arena.player1.health -= 2;
                                    arena.player1.setPosition(facing == 0 ? nextX + width / 2 : nextX - width / 2, nextY);
                                }
                            } else if (frameIndex == 10) {
                                // Steps back 22 px from the release point.
                                nextX -= facing == 0 ? 22 : -22;
                                timer = 5;
                                // Release: the held fighter becomes active and thrown, so its
                                // state-3 branch flings it away from its own facing. It then waits
                                // 4 more updates before idling.
                                if (!isPlayer) {
                                    arena.player1.active = true;
                                    arena.player1.thrown = true;
                                    arena.player1.timer = 4;
                                } else {
                                    arena.player2.active = true;
                                    arena.player2.thrown = true;
                                    arena.player2.timer = 4;
                                }
                                arena.player2.hit = false;
                                arena.player1.hit = false;
                                arena.actionCooldown = 5;
                            }
                        } else if (type == 5) {
                            // Type 5: frame 0 steps 10 px forward, frame 1 hides the backdrop and
                            // both fighters for 16 updates while the scattered effect runs, and
                            // frame 3 reveals them and strikes the other fighter for its normal
                            // hit damage plus 10.
                            if (frameIndex == 0) {
                                nextX += facing == 0 ? 10 : -10;
                            } else if (frameIndex == 1) {
                                timer = 16;
                                arena.backdropHidden = true;
                                arena.player2.hidden = true;
                                arena.player1.hidden = true;
                                effectActive = 1;
                                effectCount = 16;
                            } else if (frameIndex == 3) {
                                arena.backdropHidden = false;
                                arena.player2.hidden = false;
                                arena.player1.hidden = false;
                                effectActive = 0;
                                if (isPlayer) {
                                    arena.player2.setState(3);
                                    arena.player2.health -= 10;
                                } else {
                                    arena.player1.setState(3);
                                    arena.player1.health -= 10;
                                }
                            }
                        }
                        // Shows the frame just handled and moves on; a branch that rewrote
                        // frameIndex is shown from its new value.
                        super.animFrame = animTable[state][frameIndex++];
                    } else if (timer < 0) {
                        // A countdown that went below 0 restarts at 1 so it reaches 0 on the next
                        // update.
                        timer = 1;
                    }
                } else {
                    // Row finished: back to state 8, which also clears the offset.
                    setState(8);
                }
            } else if (state == 2) {
                // For type 5, state 2 is a six-frame blink. visibleThirds 2 and then 1 makes render
                // draw only the top two thirds, then the top third, of the body. At frame 2 the
                // fighter jumps 55 px forward while hidden, then reappears in reverse order.
                if (type == 5) {
                    if (frameIndex == 0) {
                        visibleThirds = 2;
                    } else if (frameIndex == 1) {
                        visibleThirds = 1;
                    } else if (frameIndex == 2) {
                        nextX += facing == 0 ? 55 : -55;
                        hidden = true;
                    } else if (frameIndex == 3) {
                        visibleThirds = 1;
                        hidden = false;
                    } else if (frameIndex == 4) {
                        visibleThirds = 2;
                    } else if (frameIndex == 5) {
                        visibleThirds = 0;
                    }
                }

                // Other types step only on even arena frames. Their row has one entry, so the next
                // even frame after showing it ends the state, while the 30 px per update offset
                // from setState(2) keeps moving them until then.
                if (type == 5 || arena.frameCount % 2 == 0) {
                    if (frameIndex >= frameCount) {
                        setState(8);
                    } else {
                        super.animFrame = animTable[state][frameIndex];
                        frameIndex++;
                    }
                }
            } else if (state == 12) {
                // Projectile throw, advanced only on even arena frames. drawStep is the
                // projectile's x movement per update. It is applied near the end of update until
                // drawX leaves -30..areaWidth - 10.
                if (arena.frameCount % 2 == 0) {
                    if (frameIndex < frameCount) {
                        // Unlike state 7, timer <= 0 advances, so an untouched timer keeps falling
                        // below 0 and a frame advances on every even arena frame; a branch setting
                        // timer to 14 holds the next frame for 14 even frames.
                        if (--timer <= 0) {
                            if (type == 1) {
                                if (frameIndex == 2) {
                                    timer = 14;
                                    effectActive = 1;
                                    // Starts the projectile at the body's leading edge: the right
                                    // edge for facing 0, the left for facing 1.
                                    drawX = facing == 0 ? nextX + width : nextX;
                                    drawY = nextY + 15;
                                    drawStep = facing == 0 ? 16 : -16;
                                } else if (frameIndex == 3) {
                                    timer = 2;
                                }
                            } else if (type == 2) {
                                if (frameIndex == 0) {
                                    // Type 2 slides 18 px per update forward; its effect has no
                                    // drawStep and is pinned to the body in the effect section
                                    // below.
                                    setOffset(18 - facing * 36, 0);
                                    effectActive = 1;
                                } else if (frameIndex == 3) {
                                    effectActive = 0;
                                }
                            } else if (type == 3) {
                                if (frameIndex == 0) {
                                    timer = 3;
                                } else if (frameIndex == 1) {
                                    lift = 17;
                                } else if (frameIndex == 2) {
                                    timer = 18;
                                    lift = 0;
                                    effectActive = 1;
                                    // (width - 15) * (1 - facing) puts the projectile 25 px in for
                                    // facing 0 and at nextX for facing 1, with its bottom on the
                                    // body's bottom.
                                    drawX = nextX + (width - 15) * (1 - facing);
                                    drawY = nextY + height - fireballImage.getHeight();
                                    drawStep = facing == 0 ? 16 : -16;
                                    arena.bgPanY = 3;
                                }
                            } else if (type == 4) {
                                if (frameIndex == 3) {
                                    timer = 18;
                                    effectActive = 1;
                                    // nextX + 25 for facing 0 and nextX - 15 for facing 1, while
                                    // the thrower recoils 7 px per update until frame 4.
                                    drawX = nextX - 15 + width * (1 - facing);
                                    drawY = nextY + 13;
                                    drawStep = facing == 0 ? 16 : -16;
                                    setOffset(facing == 0 ? -7 : 7, 0);
                                } else if (frameIndex == 4) {
                                    setOffset(0, 0);
                                }
                            } else if (type == 5) {
                                // Type 5 launches slowly at 3 px per update, speeds to 11 with the
                                // flipped double image at frame 2, and drops the double at frame
                                // 3.
                                if (frameIndex == 1) {
                                    effectActive = 1;
                                    drawX = nextX - 29 + width * (1 - facing);
                                    drawY = nextY;
                                    drawStep = facing == 0 ? 3 : -3;
                                } else if (frameIndex == 2) {
                                    timer = 6;
                                    flash = true;
                                    drawStep = facing == 0 ? 11 : -11;
                                } else if (frameIndex == 3) {
                                    timer = 12;
                                    flash = false;
                                }
                            }
                            super.animFrame = animTable[state][frameIndex++];
                        }
                    } else {
                        setState(8);
                    }
                }
            } else if (state == 0) {
                // Combo stepping. Post-decrement: a step runs when timer was 0, leaving -1, which
                // the clamp at the end puts back to 0, so without holds a step runs every update.
                // A step jumps frameIndex up to frameCursor; once frameIndex is past the cursor
                // the fighter returns to state 8.
                if (timer-- == 0) {
                    // Example, type 1 from state 8 with frameCursor 0 and timer 0: entering state
                    // 0 makes the cursor 1 and frameIndex 0; the next update shows row entry 1 and
                    // leaves frameIndex 2. Without another entry the following update ends the
                    // combo; with one, the cursor becomes 2 and entry 2 shows next.
                    if (frameIndex <= frameCursor) {
                        frameIndex = frameCursor;
                        super.animFrame = animTable[state][frameCursor];
                        if (type == 1) {
                            if (frameIndex == 2) {
                                timer = 2;
                            } else if (frameIndex == 5 || frameIndex == 6) {
                                arena.bgPanY = 3;
                                if (isPlayer) {
                                    arena.player2.posX += 16 - facing * 32;
                                } else {
                                    arena.player1.posX += 16 - facing * 32;
                                }
                            }
                        } else if (type == 2) {
                            if (frameIndex == 3) {
                                lift = 18;
                                timer = 2;
                                nextX += 13 - facing * 26;
                            } else if (frameIndex == 7) {
                                lift = 12;
                                timer = 3;
                                setOffset(16 - facing * 32, -5);
                            }
                        } else if (type == 3) {
                            if (frameIndex == 1) {
                                nextX += facing == 0 ? 5 : -5;
                            } else if (frameIndex == 3) {
                                lift = 12;
                                timer = 3;
                                nextX += 13 - facing * 26;
                            } else if (frameIndex == 8) {
                                lift = 18;
                                timer = 1;
                                nextX += 6 - facing * 12;
                            }
                        } else if (type == 4) {
                            if (frameIndex == 2) {
                                timer = 2;
                                lift = 18;
                            } else if (frameIndex == 4) {
                                lift = 0;
                            } else if (frameIndex == 9) {
                                timer = 8;
                                setOffset(13 - facing * 26, 0);
                            } else if (frameIndex == 0 || frameIndex == 6) {
                                timer = 1;
                                setOffset(11 - facing * 22, 0);
                            }
                        } else if (frameIndex == 0) {
                            timer = 3;
                            setOffset(18 - facing * 36, 0);
                        } else if (frameIndex == 1) {
                            lift = 14;
                        } else if (frameIndex == 2) {
                            lift = 0;
                        } else if (frameIndex == 6 || frameIndex == 9) {
                            nextX += facing == 0 ? 11 : -11;
                        }
                        // Past the row's last entry frameIndex becomes frameCount, so the next
                        // step finds it beyond frameCursor and ends the combo.
                        frameIndex = (frameIndex + 1) % (frameCount + 1);
                    } else {
                        setState(8);
                    }
                } else if (type == 1) {
                    if (frameIndex == 3) {
                        frameIndex = ++frameCursor;
                        super.animFrame = animTable[state][frameCursor];
                    }
                } else if (type == 2) {
                    if (frameIndex == 4) {
                        lift = 0;
                        frameIndex = ++frameCursor;
                        super.animFrame = animTable[state][frameCursor];
                        nextX += 13 - facing * 26;
                    } else if (frameIndex == 8 && timer == 0) {
                        frameIndex = ++frameCursor;
                        super.animFrame = animTable[state][frameCursor];
                        lift = 0;
                        setOffset(0, 0);
                        nextY = arena.groundY;
                    }
                } else if (type == 3) {
                    if (frameIndex == 4 || frameIndex == 5) {
                        lift = frameIndex == 4 ? 18 : 0;
                        frameIndex = ++frameCursor;
                        super.animFrame = animTable[state][frameCursor];
                        nextX += 13 - facing * 26;
                    } else if (frameIndex == 9) {
                        lift = 0;
                        frameIndex = ++frameCursor;
                        super.animFrame = animTable[state][frameCursor];
                        arena.bgPanY = 3;
                    }
                } else if (type == 4 && frameIndex == 3) {
                    lift = 12;
                    frameIndex = ++frameCursor;
                    super.animFrame = animTable[state][frameCursor];
                }
                if (timer < 0) {
                    timer = 0;
                }
            } else if (state == 3) {
                super.animFrame = animTable[state][frameIndex];
                // Thrown flight: 20 px backward and 6 px up per update until the fighter passes -8
                // on the left, or until its 40 px body reaches areaWidth - 2 on the right. After that, timer
                // counts down before idling.
                if (thrown) {
                    if (facing == 0) {
                        if (nextX > -8) {
                            nextX -= 20;
                            nextY -= 6;
                        } else if (timer-- == 0) {
                            thrown = false;
                            lift = 0;
                            setState(8);
                        } else if (timer < 0) {
                            timer = 1;
                        }
                    } else if (nextX + 40 < super.areaWidth - 2) {
                        nextX += 20;
                        nextY -= 6;
                    } else if (timer-- == 0) {
                        thrown = false;
                        lift = 0;
                        setState(8);
                    } else if (timer < 0) {
                        timer = 1;
                    }
                } else {
                    // Stagger: random vertical jitter of -4 to 4 px per update, nudged 3 px back
                    // into the band between y 54 and arena.groundY.
                    nextY += arena.random.nextInt() % 5;
                    if (super.posY > arena.groundY) {
                        nextY -= 3;
                    } else if (super.posY < 54) {
                        nextY += 3;
                    }
                    // Only a fighter that is not held drifts 2 px backward per update and counts
                    // down the timer of 4 from setState(3) to landing and state 8.
                    if (active) {
                        if (facing == 0) {
                            nextX -= 2;
                        } else {
                            nextX += 2;
                        }
                        if (--timer == 0) {
                            nextY = arena.groundY;
                            if (active) {
                                setState(8);
                            }
                        } else if (timer < 0) {
                            timer = 1;
                        }
                    }
                }
            } else if (state == 1) {
                super.animFrame = animTable[1][frameIndex];
                // --timer is evaluated only while arena.releasePending is set, because &&
                // short-circuits; with timer 3 from setState(1) that takes three such updates.
                if ((arena.releasePending && --timer == 0) || side != facing) {
                    setState(8);
                }
            } else if (state == 9 || state == 10) {
                super.animFrame = animTable[state][frameIndex];
                // Fall: while bounce is set the fighter rises 10 px per update until above
                // arena.spawnOffset, then it is snapped there and falls 10 px per update (12 in
                // state 10) until it reaches arena.groundY.
                if (nextY >= arena.spawnOffset && bounce) {
                    nextY -= 10;
                } else if (nextY < arena.spawnOffset) {
                    bounce = false;
                    nextY = arena.spawnOffset;
                } else if (!bounce && nextY < arena.groundY) {
                    nextY += state == 10 ? 12 : 10;
                } else if (!bounce && nextY >= arena.groundY) {
                    // Landing: bgPanY is 1 for type 2, 3 for types 3 and 5, and 2 otherwise. While
                    // arena.frameCount is 110 or less the fighter lands in state 6, otherwise in
                    // state 8.
                    arena.bgPanY = type == 2 ? 1 : (type == 3 || type == 5) ? 3 : 2;
                    nextY = arena.groundY;
                    setState(arena.frameCount > 110 ? 8 : 6);
                    arena.actionCooldown = 6;
                }

                // Type 5's state-10 row has two entries; forcing the index to 1 makes every later
                // update show the second.
                if (state == 10 && type == 5 && frameIndex == 0) {
                    frameIndex = 1;
                }
            } else if (state == 11) {
                super.animFrame = animTable[11][frameIndex];
                // setState(11) set timer to 4, so the pose lasts four updates.
                if (--timer == 0) {
                    setState(8);
                }
            } else if (arena.frameCount % 2 == 0) {
                if (frameIndex < frameCount) {
                    super.animFrame = animTable[state][frameIndex];
                    frameIndex++;
                }
            }
        } else {
            // Idle: the two-entry row 6 alternates every even arena frame and freezes once the
            // round is over; arena.releasePending, seen on an even frame, switches to state 6, and
            // the fighter is kept on the ground.
            if (state == 8) {
                if (arena.frameCount % 2 == 0) {
                    if (!arena.roundOver) {
                        frameIndex = (frameIndex + 1) % 2;
                    }
                    super.animFrame = animTable[6][frameIndex];
                    if (arena.releasePending) {
                        setOffset(0, 0);
                        setState(6);
                    }
                }
                nextY = arena.groundY;
            }

            // Round end, checked by a fighter in state 6 or 8: the winner takes state 5 and the
            // other fighter state 4 if its health is at or below 0, or state 8 otherwise. This
            // repeats on later updates, and the same-state rule in setState keeps those frames
            // from restarting.
            if (arena.roundOver) {
                if (arena.playerWon) {
                    arena.player1.setState(5);
                    if (arena.player2.health <= 0) {
                        arena.player2.setState(4);
                    } else {
                        arena.player2.setState(8);
                    }
                } else {
                    arena.player2.setState(5);
                    if (arena.player1.health <= 0) {
                        arena.player1.setState(4);
                    } else {
                        arena.player1.setState(8);
                    }
                }
            }
        }

        // attackBox is null until this first runs.
        attackBox = getHitbox(super.animFrame);
        // Only the player scrolls the stage. Near an edge and moving outward, stageOffset absorbs
        // the move. The player is pinned 30 px from the edge, and the other fighter is shifted by
        // -offsetX so both keep their place on the stage. Scrolling stops at stageOffset 0 on one
        // side and areaWidth - 350 (the screen less its 340 px background) on the other, or when
        // the other fighter already sits at the far edge. In that case the player is clamped to
        // boundX..boundX + areaWidth - width instead.
        if (isPlayer) {
            // offsetX, not the candidate move, decides this block: when no offset is set, steps
            // added straight to nextX neither scroll the stage nor reach these clamps.
            int otherX = arena.player2.posX;
            if (nextX < 30 && super.offsetX < 0) {
                if (arena.stageOffset >= 0 || otherX >= super.areaWidth - width) {
                    if (nextX < boundX) {
                        nextX = boundX;
                    } else if (nextX > boundX + super.areaWidth - width) {
                        nextX = boundX + super.areaWidth - width;
                    }
                } else {
                    // offsetX is negative here, so stageOffset rises toward 0: at -20 with offsetX
                    // -30 it would reach 10 and is capped to 0.
                    arena.stageOffset -= super.offsetX;
                    if (arena.stageOffset > 0) {
                        arena.stageOffset = 0;
                    }
                    nextX = 30;
                    if (isPlayer) {
                        // The other fighter moves by -offsetX, the same amount the stage moved, so
                        // its place on the stage is unchanged.
                        arena.player2.setPosition(otherX - super.offsetX, arena.player2.posY);
                    } else if (!isPlayer) {
                        arena.player1.setPosition(otherX - super.offsetX, arena.player1.posY);
                    }
                }
            } else if (nextX > boundX + super.areaWidth - width - 30 && super.offsetX > 0) {
                if (arena.stageOffset <= super.areaWidth - 350 || otherX <= 0) {
                    if (nextX < boundX) {
                        nextX = boundX;
                    } else if (nextX > boundX + super.areaWidth - width) {
                        nextX = boundX + super.areaWidth - width;
                    }
                } else {
                    // offsetX is positive here, so stageOffset falls and is floored at areaWidth -
                    // 350.
                    arena.stageOffset -= super.offsetX;
                    if (arena.stageOffset < super.areaWidth - 350) {
                        arena.stageOffset = super.areaWidth - 350;
                    }
                    nextX = boundX + super.areaWidth - width - 30;
                    if (isPlayer) {
                        arena.player2.setPosition(otherX - super.offsetX, arena.player2.posY);
                    } else if (!isPlayer) {
                        arena.player1.setPosition(otherX - super.offsetX, arena.player1.posY);
                    }
                }
            }
        }

        if (effectActive > 0) {
            // Projectiles of types 3 and 4, and of types 1 and 5 outside state 7, travel by
            // drawStep and end once off the area; type 2's effect is instead re-pinned to the body
            // each update, 30 px ahead for facing 0 and at nextX for facing 1.
            if ((type == 1 || type == 5) && state != 7 || type == 3 || type == 4) {
                drawX += drawStep;
                if (drawX < -30 || drawX > super.areaWidth - 10) {
                    effectActive = 0;
                    if (type == 5) {
                        flash = false;
                    }
                }
            } else if (type == 2) {
                drawX = facing == 1 ? nextX : nextX + 30;
                drawY = nextY + 11;
            }

            // Type-1 spread: for 15 updates the six pairs move by (-11,-4), (-8,-8), (-5,-13) and
            // their mirrors (+11,-4), (+8,-8), (+5,-13), so after the last update the first sprite
            // sits 165 px left of and 60 px above its start.
            if (type == 1 && fxPositions[0] > 0) {
                fxPositions[0]--;
                fxPositions[1] -= 11;
                fxPositions[2] -= 4;
                fxPositions[3] -= 8;
                fxPositions[4] -= 8;
                fxPositions[5] -= 5;
                fxPositions[6] -= 13;
                fxPositions[7] += 11;
                fxPositions[8] -= 4;
                fxPositions[9] += 8;
                fxPositions[10] -= 8;
                fxPositions[11] += 5;
                fxPositions[12] -= 13;
            } else if (effectCount > 0) {
                effectCount--;
                drawX = Math.abs(arena.random.nextInt() % 64);
                drawY = arena.groundY - 10 + Math.abs(arena.random.nextInt() % 20);
                effectFrame = effectCount % 8;
            }
        }

        // The candidate becomes posX and posY here; the return value is always 0.
        setPosition(nextX, nextY);
        return 0;
    }

    public final void setPosition(int x, int y) {
        super.posX = x;
        super.posY = y;
    }

    /**
     * The offset is added to the position on every update until replaced; setState clears it on
     * each entry except state 10.
     */
    public final void setOffset(int dx, int dy) {
        offsetX = dx;
        offsetY = dy;
    }

    private int[][] buildAnimations() {
        // Rows 0 to 12 are filled for types 1 to 5; any other type leaves every row null, so
        // setState's row-length read throws.
        int[][] table = new int[14][];
        if (type == 1) {
            // Row 0's nine entries match frameCursor's wrap of 9 in setState, and row 7's six
            // entries cover frames 0 to 5 of update's type-1 branch.
            table[0] = new int[] {0, 0, 9, 10, 3, 2, 2, 0, 0};
            table[1] = new int[] {13};
            table[2] = new int[] {4};
            table[3] = new int[] {5};
            table[4] = new int[] {7};
            table[5] = new int[] {8};
            table[6] = new int[] {3, 4};
            table[7] = new int[] {9, 10, 1, 1, 1, 1};
            table[8] = new int[] {3, 4};
            table[9] = new int[] {14, 3};
            table[10] = new int[] {15, 3};
            table[11] = new int[] {2};
            table[12] = new int[] {9, 10, 2, 4};
        }
        if (type == 2) {
            // Ten combo entries; the 15-entry row 7 ends at frame 14, where update restores
            // frameDivisor.
            table[0] = new int[] {0, 1, 2, 14, 15, 3, 0, 9, 3, 0};
            table[1] = new int[] {13};
            table[2] = new int[] {4};
            table[3] = new int[] {5};
            table[4] = new int[] {7};
            table[5] = new int[] {8};
            table[6] = new int[] {3, 4};
            table[7] = new int[] {0, 1, 2, 14, 9, 15, 9, 15, 15, 3, 0, 2, 9, 9, 3};
            table[8] = new int[] {3, 4};
            table[9] = new int[] {14};
            table[10] = new int[] {15};
            table[11] = new int[] {1};
            table[12] = new int[] {9, 9, 9, 3};
        }
        if (type == 3) {
            // Eleven combo entries; row 7's 18 entries run through frame 17, where update ends the
            // other fighter's hurt state.
            table[0] = new int[] {0, 1, 2, 14, 14, 15, 3, 2, 14, 9, 2};
            table[1] = new int[] {13};
            table[2] = new int[] {4};
            table[3] = new int[] {5};
            table[4] = new int[] {7};
            table[5] = new int[] {8};
            table[6] = new int[] {3, 4};
            table[7] = new int[] {8, 15, 0, 1, 2, 2, 14, 9, 14, 9, 14, 9, 14, 9, 14, 9, 15, 3};
            table[8] = new int[] {3, 4};
            table[9] = new int[] {14};
            table[10] = new int[] {15};
            table[11] = new int[] {2};
            table[12] = new int[] {8, 14, 9, 9};
        }
        if (type == 4) {
            // Row 7's 11 entries end at frame 10, the release frame.
            table[0] = new int[] {2, 0, 14, 15, 15, 0, 2, 0, 0, 1};
            table[1] = new int[] {13};
            table[2] = new int[] {4};
            table[3] = new int[] {5};
            table[4] = new int[] {7};
            table[5] = new int[] {8};
            table[6] = new int[] {3, 4};
            table[7] = new int[] {8, 1, 2, 9, 9, 9, 9, 9, 9, 9, 3};
            table[8] = new int[] {3, 4};
            table[9] = new int[] {14};
            table[10] = new int[] {15};
            table[11] = new int[] {1};
            table[12] = new int[] {13, 8, 9, 9, 3};
        }
        if (type == 5) {
            // Row 2's six entries drive the blink, and of row 10's two entries update forces the
            // second after the first update.
            table[0] = new int[] {0, 15, 1, 1, 2, 2, 10, 1, 1, 10};
            table[1] = new int[] {13};
            table[2] = new int[] {4, 4, 4, 4, 4, 4};
            table[3] = new int[] {5};
            table[4] = new int[] {7};
            table[5] = new int[] {8};
            table[6] = new int[] {3, 4};
            table[7] = new int[] {0, 8, 8, 8};
            table[8] = new int[] {3, 4};
            table[9] = new int[] {14};
            table[10] = new int[] {15, 14};
            table[11] = new int[] {10};
            table[12] = new int[] {12, 9, 10, 4};
        }
        return table;
    }

    // The last drawImage argument is a DirectGraphics manipulation:
    // 0 none, 8192 horizontal flip, 16384 vertical flip, 90/180/270 rotation.
    public final void render() {
        // A hidden fighter skips its body but still draws its effects. Any exception while drawing
        // the body is printed, and the clip is reset to the whole area afterwards.
        if (!hidden) {
            try {
                // frames[2] is decoded again from animationData on every render of a frame other than 3
                // or 4. The previous image is dropped first.
                if (super.animFrame != 3 && super.animFrame != 4) {
                    frames[2] = null;

                    // animFrame to image row: 0 to 5 map to themselves, 6 to 10 to one less, 11
                    // and above to three less, so animFrame 9 reads row 8 and animFrame 14 row 11,
                    // the slot setFrame fills from base 110.
                    if (super.animFrame <= 5) {
                        imageIndex = super.animFrame;
                    } else if (super.animFrame <= 10) {
                        imageIndex = super.animFrame - 1;
                    } else {
                        imageIndex = super.animFrame - 3;
                    }

                    // Within a row each type owns one (start, length) pair, and the 4-byte skip
                    // matches setFrame.
                    frames[2] = Image.createImage(
                        arena.animationData,
                        arena.imageOffsets[imageIndex * 10 + (type - 1) * 2] + 4,
                        arena.imageOffsets[imageIndex * 10 + 1 + (type - 1) * 2]
                    );
                }

                if (super.animFrame == 3) {
                    // Refreshes topBob and middleBob before the bands are drawn.
                    updateOffsets();

                    // An animFrame of 3 is drawn as three horizontal bands cut from clipOffsets.
                    // The bottom band is drawn with no shift, the middle one is shifted by middleBob
                    // and the top one by topBob, so the upper body bobs while the feet stay put.
                    // For type 1 the bands are y 26 height 13, y 19 height 7 and y 0 height 20.
                    arena.graphics.setClip(super.posX, super.posY + clipOffsets[4 + (type - 1) * 6], width, clipOffsets[5 + (type - 1) * 6]);
                    arena.directGraphics.drawImage(
                        frames[0],
                        super.posX,
                        super.posY - 1,
                        Graphics.TOP | Graphics.LEFT,
                        facing == 0 ? 0 : 8192
                    );

                    arena.graphics.setClip(super.posX, super.posY + clipOffsets[2 + (type - 1) * 6], width, clipOffsets[3 + (type - 1) * 6]);
                    arena.directGraphics.drawImage(
                        frames[0],
                        super.posX,
                        super.posY + middleBob - 1,
                        Graphics.TOP | Graphics.LEFT,
                        facing == 0 ? 0 : 8192
                    );

                    arena.graphics.setClip(super.posX, super.posY + clipOffsets[0 + (type - 1) * 6], width, clipOffsets[1 + (type - 1) * 6]);
                    arena.directGraphics.drawImage(
                        frames[0],
                        super.posX,
                        super.posY + topBob - 1,
                        Graphics.TOP | Graphics.LEFT,
                        facing == 0 ? 0 : 8192
                    );
                } else if (super.animFrame == 4) {
                    arena.directGraphics.drawImage(
                        frames[1],
                        super.posX,
                        super.posY - lift,
                        Graphics.TOP | Graphics.LEFT,
                        facing == 0 ? 0 : 8192
                    );
                } else if (state == 4) {
                    // Knockdown is drawn 14 px below posY, ignoring lift.
                    arena.directGraphics.drawImage(
                        frames[2],
                        super.posX,
                        super.posY + 14,
                        Graphics.TOP | Graphics.LEFT,
                        facing == 0 ? 0 : 8192
                    );
                } else if (visibleThirds == 0) {
                    arena.directGraphics.drawImage(
                        frames[2],
                        super.posX,
                        super.posY - lift,
                        Graphics.TOP | Graphics.LEFT,
                        facing == 0 ? 0 : 8192
                    );
                } else {
                    // visibleThirds 1 or 2 clips the body to 13 or 26 px of its 40 px height.
                    arena.graphics.setClip(super.posX, super.posY - lift, width, height * visibleThirds / 3);
                    arena.directGraphics.drawImage(
                        frames[2],
                        super.posX,
                        super.posY - lift,
                        Graphics.TOP | Graphics.LEFT,
                        facing == 0 ? 0 : 8192
                    );
                }
            } catch (Exception ex) {
                // A failed decode or draw is reported with its animFrame, and the rest of render
                // still runs.
                ex.printStackTrace();
                System.out.println(super.animFrame + " null");
            }

            // Restores the full clip after band or thirds clipping.
            arena.graphics.setClip(0, 0, super.areaWidth, super.areaHeight);
        }

        if (effectActive > 0) {
            // effectCount 0 is a plain projectile clipped to its image; a type 1 in state 7 shows
            // only the top half.
            if (effectCount == 0) {
                arena.graphics.setClip(
                    drawX,
                    drawY,
                    fireballImage.getWidth(),
                    type == 1 && state == 7 ? fireballImage.getHeight() >> 1 : fireballImage.getHeight()
                );
                arena.directGraphics.drawImage(
                    fireballImage,
                    drawX,
                    drawY,
                    Graphics.TOP | Graphics.LEFT,
                    facing == 0 ? 0 : 8192
                );
            } else if (effectCount > 0) {
                // Scatter transform by effectFrame: 0 none, 1 horizontal flip, 2 vertical flip, 3
                // rotation 90, and 4 to 7 rotation 270.
                arena.directGraphics.drawImage(
                    fireballImage,
                    drawX,
                    drawY,
                    Graphics.TOP | Graphics.LEFT,
                    effectFrame == 0 ? 0 : effectFrame == 1 ? 8192 : effectFrame == 2 ? 16384 : effectFrame == 3 ? 90 : 270
                );
            }

            arena.graphics.setClip(0, 0, super.areaWidth, super.areaHeight);
            // The type-1 spread draws six copies at its pairs; otherwise the type-5 flash adds a
            // copy at the projectile's spot, flipped vertically for facing 0 and rotated 180 for
            // facing 1.
            if (fxPositions[0] > 0) {
                for (int idx = 1; idx < 13; idx += 2) {
                    arena.directGraphics.drawImage(
                        fireballImage,
                        fxPositions[idx],
                        fxPositions[idx + 1],
                        Graphics.TOP | Graphics.LEFT,
                        facing == 0 ? 0 : 8192
                    );
                }
            } else if (flash) {
                arena.directGraphics.drawImage(
                    fireballImage,
                    drawX,
                    drawY,
                    Graphics.TOP | Graphics.LEFT,
                    facing == 0 ? 16384 : 180
                );
            }
        }
    }

    public final void draw(Graphics graphics) {
        // Draws on the passed Graphics: the 25 px clip at hitX, hitY shows one cell of
        // effectImage, and shifting the image left by frameCount % 3 * 25 (0, 25 or 50) cycles
        // through three cells.
        if (state == 3 && !thrown) {
            graphics.setClip(hitX, hitY, 25, 25);
            graphics.drawImage(effectImage, hitX - arena.frameCount % 3 * 25, hitY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, super.areaWidth, super.areaHeight);
        }
    }

    private int[] getHitbox(int anim) {
        // All eight entries start at 0; each branch fills the body rectangle and, for frames that
        // have one, the second rectangle, measured for facing 0. animFrame codes not listed for a
        // type use the final default body.
        int[] box = new int[8];

        // For type 1, animFrames 9 and 10 carry second rectangles 38 and 39 px wide, close to the
        // whole 40 px body.
        if (type == 1) {
            if (anim == 0) {
                box[0] = 7;
                box[1] = 10;
                box[2] = 21;
                box[3] = 29;
                box[4] = 28;
                box[5] = 8;
                box[6] = 11;
                box[7] = 17;
            } else if (anim == 1) {
                box[0] = 6;
                box[1] = 7;
                box[2] = 25;
                box[3] = 31;
            } else if (anim == 2) {
                box[0] = 6;
                box[1] = 8;
                box[2] = 25;
                box[3] = 30;
                box[4] = 28;
                box[5] = 7;
                box[6] = 11;
                box[7] = 20;
            } else if (anim == 3 || anim == 4) {
                box[0] = 5;
                box[1] = 2;
                box[2] = 27;
                box[3] = 36;
            } else if (anim == 14) {
                box[0] = 6;
                box[1] = 8;
                box[2] = 24;
                box[3] = 29;
            } else if (anim == 15) {
                box[0] = 5;
                box[1] = 4;
                box[2] = 28;
                box[3] = 30;
                box[4] = 20;
                box[5] = 21;
                box[6] = 19;
                box[7] = 19;
            } else if (anim == 9) {
                box[0] = 10;
                box[1] = 10;
                box[2] = 23;
                box[3] = 27;
                box[4] = 1;
                box[5] = 1;
                box[6] = 38;
                box[7] = 24;
            } else if (anim == 10) {
                box[0] = 12;
                box[1] = 6;
                box[2] = 16;
                box[3] = 34;
                box[4] = 0;
                box[5] = 0;
                box[6] = 39;
                box[7] = 23;
            } else {
                box[0] = 5;
                box[1] = 3;
                box[2] = 27;
                box[3] = 36;
            }
        } else if (type == 2) {
            if (anim == 0) {
                box[0] = 9;
                box[1] = 4;
                box[2] = 17;
                box[3] = 35;
                box[4] = 25;
                box[5] = 3;
                box[6] = 14;
                box[7] = 15;
            } else if (anim == 1) {
                box[0] = 8;
                box[1] = 4;
                box[2] = 16;
                box[3] = 32;
                box[4] = 25;
                box[5] = 3;
                box[6] = 14;
                box[7] = 15;
            } else if (anim == 2) {
                box[0] = 2;
                box[1] = 4;
                box[2] = 19;
                box[3] = 36;
                box[4] = 20;
                box[5] = 1;
                box[6] = 19;
                box[7] = 12;
            } else if (anim == 3 || anim == 4) {
                box[0] = 8;
                box[1] = 0;
                box[2] = 21;
                box[3] = 37;
            } else if (anim == 14) {
                box[0] = 6;
                box[1] = 2;
                box[2] = 23;
                box[3] = 26;
            } else if (anim == 15) {
                box[0] = 3;
                box[1] = 3;
                box[2] = 21;
                box[3] = 26;
                box[4] = 18;
                box[5] = 21;
                box[6] = 21;
                box[7] = 19;
            } else if (anim == 9) {
                box[0] = 3;
                box[1] = 4;
                box[2] = 21;
                box[3] = 31;
                box[4] = 19;
                box[5] = 8;
                box[6] = 20;
                box[7] = 31;
            } else {
                box[0] = 8;
                box[1] = 3;
                box[2] = 21;
                box[3] = 34;
            }
        } else if (type == 3) {
            if (anim == 0) {
                box[0] = 8;
                box[1] = 3;
                box[2] = 20;
                box[3] = 33;
                box[4] = 23;
                box[5] = 11;
                box[6] = 16;
                box[7] = 22;
            } else if (anim == 1) {
                box[0] = 4;
                box[1] = 2;
                box[2] = 22;
                box[3] = 34;
                box[4] = 25;
                box[5] = 7;
                box[6] = 14;
                box[7] = 27;
            } else if (anim == 2) {
                box[0] = 4;
                box[1] = 4;
                box[2] = 21;
                box[3] = 33;
                box[4] = 23;
                box[5] = 1;
                box[6] = 16;
                box[7] = 33;
            } else if (anim == 3 || anim == 4) {
                box[0] = 5;
                box[1] = 2;
                box[2] = 28;
                box[3] = 38;
            } else if (anim == 14) {
                box[0] = 9;
                box[1] = 2;
                box[2] = 24;
                box[3] = 35;
            } else if (anim == 15) {
                box[0] = 4;
                box[1] = 7;
                box[2] = 20;
                box[3] = 21;
                box[4] = 22;
                box[5] = 16;
                box[6] = 17;
                box[7] = 23;
            } else if (anim == 9) {
                box[0] = 3;
                box[1] = 16;
                box[2] = 29;
                box[3] = 24;
                box[4] = 27;
                box[5] = 18;
                box[6] = 12;
                box[7] = 21;
            } else {
                box[0] = 5;
                box[1] = 2;
                box[2] = 28;
                box[3] = 38;
            }
        } else if (type == 4) {
            if (anim == 0) {
                box[0] = 6;
                box[1] = 2;
                box[2] = 22;
                box[3] = 37;
                box[4] = 24;
                box[5] = 5;
                box[6] = 15;
                box[7] = 19;
            } else if (anim == 1) {
                box[0] = 10;
                box[1] = 0;
                box[2] = 14;
                box[3] = 39;
                box[4] = 22;
                box[5] = 6;
                box[6] = 16;
                box[7] = 23;
            } else if (anim == 2) {
                box[0] = 4;
                box[1] = 8;
                box[2] = 23;
                box[3] = 28;
                box[4] = 24;
                box[5] = 0;
                box[6] = 15;
                box[7] = 22;
            } else if (anim == 3 || anim == 4) {
                box[0] = 4;
                box[1] = 1;
                box[2] = 31;
                box[3] = 36;
            } else if (anim == 14) {
                box[0] = 8;
                box[1] = 2;
                box[2] = 23;
                box[3] = 31;
            } else if (anim == 15) {
                box[0] = 4;
                box[1] = 0;
                box[2] = 23;
                box[3] = 29;
                box[4] = 20;
                box[5] = 15;
                box[6] = 18;
                box[7] = 24;
            } else if (anim == 9) {
                box[0] = 5;
                box[1] = 2;
                box[2] = 23;
                box[3] = 36;
                box[4] = 25;
                box[5] = 1;
                box[6] = 14;
                box[7] = 17;
            } else {
                box[0] = 4;
                box[1] = 4;
                box[2] = 31;
                box[3] = 33;
            }
        } else if (type == 5) {
            if (anim == 0) {
                box[0] = 7;
                box[1] = 6;
                box[2] = 22;
                box[3] = 28;
                box[4] = 24;
                box[5] = 14;
                box[6] = 15;
                box[7] = 23;
            } else if (anim == 1) {
                box[0] = 1;
                box[1] = 4;
                box[2] = 22;
                box[3] = 32;
                box[4] = 21;
                box[5] = 1;
                box[6] = 19;
                box[7] = 20;
            } else if (anim == 2) {
                box[0] = 7;
                box[1] = 1;
                box[2] = 17;
                box[3] = 37;
                box[4] = 24;
                box[5] = 2;
                box[6] = 15;
                box[7] = 28;
            } else if (anim == 3 || anim == 4) {
                box[0] = 4;
                box[1] = 1;
                box[2] = 26;
                box[3] = 37;
            } else if (anim == 14) {
                box[0] = 8;
                box[1] = 0;
                box[2] = 25;
                box[3] = 37;
            } else if (anim == 15) {
                box[0] = 3;
                box[1] = 0;
                box[2] = 21;
                box[3] = 34;
                box[4] = 24;
                box[5] = 3;
                box[6] = 15;
                box[7] = 33;
            } else if (anim == 9) {
                box[0] = 7;
                box[1] = 2;
                box[2] = 25;
                box[3] = 35;
            } else if (anim == 10) {
                box[0] = 7;
                box[1] = 3;
                box[2] = 22;
                box[3] = 36;
                box[4] = 24;
                box[5] = 12;
                box[6] = 15;
                box[7] = 25;
            } else {
                box[0] = 4;
                box[1] = 1;
                box[2] = 26;
                box[3] = 36;
            }
        }

        // facing 1 mirrors x within the 40 px width: type 1's animFrame 0 body at x 7, width 21
        // becomes x 40 - 7 - 21 = 12, and its second rectangle at x 28, width 11 becomes x 1. y
        // values are unchanged.
        if (facing == 1) {
            box[0] = width - box[0] - box[2];
            if (box[4] > 0) {
                box[4] = width - box[4] - box[6];
            }
        }

        return box;
    }

    /**
     * This is a nine-step cycle on (frame + type) % 9, giving (topBob, middleBob): 0 gives 1,0; 1
     * to 3 give 2,1; 4 gives 1,1; 5 to 8 give 0,0. Adding type puts fighters of different types
     * out of step.
     */
    private void updateOffsets() {
        if ((arena.frameCount + type) % 9 == 0) {
            topBob = 1;
            middleBob = 0;
        } else if ((arena.frameCount + type) % 9 >= 1 && (arena.frameCount + type) % 9 <= 3) {
            topBob = 2;
            middleBob = 1;
        } else if ((arena.frameCount + type) % 9 == 4) {
            topBob = 1;
            middleBob = 1;
        } else {
            topBob = 0;
            middleBob = 0;
        }
    }

    /**
     * Tests only the body rectangle, attackBox 0..3. The comparisons are strict, so edges that merely
     * touch do not collide. update must have run once, since attackBox is null before that.
     */
    public final boolean overlaps(int otherX, int otherY, int otherWidth, int otherHeight) {
        // Example: posX 100 with body x 7 and width 21 spans 107 up to 128, so another box
        // starting at x 128 misses and one starting at 127 overlaps.
        return otherX < super.posX + attackBox[0] + attackBox[2]
            && super.posX + attackBox[0] < otherX + otherWidth
            && otherY < super.posY + attackBox[1] + attackBox[3]
            && super.posY + attackBox[1] < otherY + otherHeight;
    }
}
