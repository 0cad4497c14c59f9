/*
 * Runs a nine-by-nine swap-and-match puzzle as a custom Android view: it loads and scales piece
 * and tile bitmaps, builds a board with fixed holes from tileMap, turns a press plus a swipe into
 * a swap of two neighbouring pieces, and scores and clears lines of three or more. Drawing and
 * game steps advance only in onDraw, which calls a fixed sequence of step methods, each paced by
 * frame counters that count onDraw calls rather than time. A successful swap starts a cascade:
 * detectAllMatches marks cells, fillHoles lifts the emptied cells, renewEmptyPuzzlePieces refills
 * them with dropping pieces, and one of ten timers reruns detection until a pass finds nothing.
 * That last pass reopens input, checks whether any swap can still match (reshuffling if none) and,
 * once moves are used up, asks the leaderboard service for a rank and shows the summary screen.
 * initializeGame, which onDraw runs once the view is measured, must come before startGame or
 * resetGame builds the board.
 */
package com.zenvemex.AllPaws.utilities.puzzlegame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.fragments.PuzzleGameMainFragment;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All drawing happens in onDraw on the Canvas it is given, and this class never calls invalidate
 * itself, so how often frames arrive is decided outside it while every frame counter below counts
 * onDraw calls.
 */
public class GameView extends View
{
    /**
     * Pacing for the snapshot drop animation: detectAllMatches sets the trigger, drawPuzzlePieces
     * counts 15 calls on it, then draws fallingPuzzlePieces instead of the live grid for 9 calls.
     */
    int fallingPuzzlePiecesTriggerFlagCount = 0;
    boolean fallingPuzzlePiecesTriggerFlag = false;
    boolean animateFallingPuzzlePieces = false;
    int animateFallingPuzzlePiecesFrameCount = 0;
    /**
     * Set after a match pass that found chains; fillHoles() waits 15 calls on it before lifting
     * emptied cells, so the shrink and drop animations have time to play first.
     */
    boolean fillHoles = false;
    /**
     * Only has to reach 1, so a refill requested in one call runs later in the same call.
     */
    int renewEmptyPuzzlePiecesFrameCount = 0;
    /**
     * Counts the calls the no-moves message has been shown; at 50 the board is reshuffled.
     */
    int noMoreMovesPossibleFrameCount = 0;

    /**
     * Counts 15 calls after isDisplayBlockedTrigger is set before touch input is reopened.
     */
    int isDisplayBlockedTriggerFrameCount = 0;
    /**
     * 1 after a swap along the first array index or after any cascade pass, 2 after a swap along
     * the second index; detectAllMatches scans horizontal runs first only when it is 1, which
     * decides which direction claims a cell that two runs share.
     */
    int moveDirection = 0;
    /**
     * puzzlePieceWidth is both the bitmap size and the cell pitch in pixels; comboMultiplier is
     * set to 1 by initializeGame and rises by one for each matching pass within a cascade.
     */
    int score, totalColumns, totalRows, uniquePuzzlePieceCount, puzzlePieceWidth, comboMultiplier = 0;
    /**
     * The board arrays are fixed at 9 by 9. The first index sets the horizontal pixel position and
     * the second the vertical one, so the fields named ...RowIndex below hold a first index and
     * ...ColumnIndex a second index.
     */
    PuzzlePiece[][] puzzlePieces = new PuzzlePiece[9][9];
    PuzzleGameTile[][] puzzleGameTiles = new PuzzleGameTile[9][9];
    /**
     * Per-cell copies used only for the drop animation; detectAllMatches refreshes their position,
     * bitmap and speed from the live pieces on every pass.
     */
    FallingPuzzlePiece[][] fallingPuzzlePieces = new FallingPuzzlePiece[9][9];
    /**
     * Floating score labels, one per scored run, each removed after 24 animation frames.
     */
    List<AnimatedChainScore> animatedChainScores = new ArrayList<>();
    /**
     * Images dropping into refilled or reshuffled cells; the cells they land on stay hidden until
     * one of them finishes.
     */
    List<NewFallingPuzzlePiece> newFallingPuzzlePieces = new ArrayList<>();
    /**
     * Parallel lists: entry i names the cell
     * puzzlePieces[chainColumnIndices.get(i)][chainRowIndices.get(i)] marked in the current pass,
     * so the first list holds first indices despite its name.
     */
    List<Integer> chainColumnIndices = new ArrayList<>();
    List<Integer> chainRowIndices = new ArrayList<>();

    /**
     * Four run slots per direction; each slot keeps the run length and the pixel point where its
     * score label appears. detectAllMatches replaces these arrays at the start of every pass.
     */
    int[] horizontalChainLengths = new int[4];
    int[] horizontalAnimatedChainScoreX = new int[4];
    int[] horizontalAnimatedChainScoreY = new int[4];
    int[] verticalChainLengths = new int[4];
    int[] verticalAnimatedChainScoreX = new int[4];
    int[] verticalAnimatedChainScoreY = new int[4];

    /**
     * Slot-closed flags shared by both scan directions; detectAllMatches resets them between the
     * two scans so each direction gets its own four slots.
     */
    boolean chain1Done = false;
    boolean chain2Done = false;
    boolean chain3Done = false;
    boolean chain4Done = false;
    /**
     * Becomes true as soon as any run is marked in a pass, which is what raises the combo and
     * plays the match sound.
     */
    boolean matchSound = false;

    /**
     * False until onDraw sees a measured size and runs initializeGame; every touch case checks it
     * first.
     */
    public boolean isInitialized = false;
    /**
     * Starts true so the first game call makes one refill pass, which finds no emptied cells on a
     * freshly built board.
     */
    boolean renewEmptyPuzzlePieces = true;
    /**
     * Starts true, so, together with isInitialized, touches never reach the board arrays before
     * startGame builds them; swaps, cascades and the no-moves message set it again.
     */
    boolean isDisplayBlocked = true;
    boolean isDisplayBlockedTrigger = false;
    /**
     * A value of -1 means no cell; the touch handler sets these and detectAllMatches and
     * undoSwapPuzzlePieces clear them once a swap is resolved.
     */
    int startTouchCellRowIndex, startTouchCellColumnIndex;
    int finishTouchCellRowIndex, finishTouchCellColumnIndex;
    /**
     * Pixel positions of the two swapped cells, kept so both pieces can be placed exactly on their
     * cells when the swap or undo animation ends.
     */
    float startTouchCellX, startTouchCellY;
    float finishTouchCellX, finishTouchCellY;
    /**
     * Where the finger first touched; ACTION_MOVE measures the swipe from this point, not from the
     * piece.
     */
    float fingerTouchStartX, fingerTouchStartY;
    /**
     * Until startGame sets this, onDraw draws only the background.
     */
    boolean isGameStarted = false;
    boolean splashScreenDisplayed = false;
    boolean isGameOver;
    /**
     * moveCount counts down from the fragment's move budget, one per swap that matched;
     * gameOverStatus becomes 1 when the game ends.
     */
    int moveCount, gameOverStatus;

    Typeface textFont;
    Paint textPaint;

    /**
     * Type code to cell-sized bitmap; only codes 1 to 6 have entries.
     */
    Map<Integer, Bitmap> puzzlePiecesCodeValues = new HashMap<Integer, Bitmap>();
    Bitmap bitmapPuzzlePiece1, bitmapPuzzlePiece2, bitmapPuzzlePiece3, bitmapPuzzlePiece4, bitmapPuzzlePiece5,
            bitmapPuzzlePiece6;

    /**
     * Sixteen frames per piece type: fifteen ever smaller copies, then an empty tile as the last
     * frame.
     */
    Bitmap[] bitmapPuzzlePiece1Shrink = new Bitmap[16];
    Bitmap[] bitmapPuzzlePiece2Shrink = new Bitmap[16];
    Bitmap[] bitmapPuzzlePiece3Shrink = new Bitmap[16];
    Bitmap[] bitmapPuzzlePiece4Shrink = new Bitmap[16];
    Bitmap[] bitmapPuzzlePiece5Shrink = new Bitmap[16];
    Bitmap[] bitmapPuzzlePiece6Shrink = new Bitmap[16];
    Map<Integer, Bitmap[]> puzzlePiecesShrinkCodeValues = new HashMap<Integer, Bitmap[]>();

    Bitmap bitmapEmptyTile, bitmapTile, bitmapTileLeftBottom, bitmapTileLeftTop, bitmapTileRightBottom,
            bitmapTileRightTop, bitmapTileMiddleBottom, bitmapTileMiddleLeft, bitmapTileMiddleRight,
            bitmapTileMiddleTop;
    Bitmap bitmapBackground;
    Bitmap bitmapGameTitle;

    /**
     * Pixel step per frame, one ninth of a cell.
     */
    float xSpeed, ySpeed;

    /**
     * Indexed [second index][first index]; 0 marks a hole, which gets type 0 at creation and
     * reshuffle and is skipped by matching and swapping. Example: the first line has holes at
     * first indices 0, 3, 4, 5 and 8.
     */
    int[][] tileMap = {{0, 1, 1, 0, 0, 0, 1, 1, 0}, {1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1, 1}, {0, 0, 1, 1, 1, 1, 1, 0, 0}, {1, 1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1}, {0, 1, 1, 0, 0, 0, 1, 1, 0}};

    /**
     * Ten delayed-detection slots for cascades: WasInvoked marks a slot used since the last reset,
     * Flag marks it counting, and FrameCount counts to 15 before it reruns detectAllMatches.
     */
    boolean timer1WasInvoked = false;
    boolean timer2WasInvoked = false;
    boolean timer3WasInvoked = false;
    boolean timer4WasInvoked = false;
    boolean timer5WasInvoked = false;
    boolean timer6WasInvoked = false;
    boolean timer7WasInvoked = false;
    boolean timer8WasInvoked = false;
    boolean timer9WasInvoked = false;
    boolean timer10WasInvoked = false;
    int timer1FrameCount, timer2FrameCount, timer3FrameCount, timer4FrameCount, timer5FrameCount,
            timer6FrameCount, timer7FrameCount, timer8FrameCount, timer9FrameCount, timer10FrameCount;
    boolean timer1Flag = false;
    boolean timer2Flag = false;
    boolean timer3Flag = false;
    boolean timer4Flag = false;
    boolean timer5Flag = false;
    boolean timer6Flag = false;
    boolean timer7Flag = false;
    boolean timer8Flag = false;
    boolean timer9Flag = false;
    boolean timer10Flag = false;
    /**
     * Counts the 15-call wait before fillHoles() moves cells.
     */
    int fillHolesFrameCount;

    boolean noMoreMovesPossible = false;

    /**
     * Selection and swap-animation state shared by the touch handler and the swap and undo steps
     * in onDraw; each animation runs for 9 calls.
     */
    boolean onePuzzlePieceIsSelected;
    boolean swapAnimationInProgress;
    int swapAnimationFrameCount;
    boolean undoSwapAnimationInProgress;
    int undoSwapAnimationFrameCount;

    /**
     * Supplies sounds, the splash and summary screens, the type count, the move budget and
     * leaderboard display; the two-argument constructor leaves it null.
     */
    public PuzzleGameMainFragment puzzleGameFragment;

    /**
     * Keeps the owning fragment so the view can play sounds and open its screens.
     */
    public GameView(Context context, AttributeSet attrs, PuzzleGameMainFragment puzzleGameFragment)
    {
        super(context, attrs);
        this.puzzleGameFragment = puzzleGameFragment;
        setLayerType(View.LAYER_TYPE_HARDWARE, null); // render the view into a hardware layer
    }

    /**
     * Leaves puzzleGameFragment null, so it has to be assigned before onDraw draws its first
     * initialized frame, which calls displaySplashScreen.
     */
    public GameView(Context context, AttributeSet attrs)
    {
        this(context, attrs, null);
    }

    /**
     * Turns a press on a piece followed by a swipe past a distance threshold into a swap request
     * with a neighbouring cell; the swap itself is carried out later by onDraw. It always returns
     * true so the view keeps receiving ACTION_MOVE and ACTION_UP for the same gesture. This method
     * and onDraw are both synchronized on the view, so a touch can't change the selection in the
     * middle of a frame's updates.
     */
    @Override
    synchronized public boolean onTouchEvent(MotionEvent e)
    {
        synchronized (e)
        {
            // Events from a second finger arrive with other action codes, match no case below and
            // are ignored.
            int touchAction = e.getAction();

            switch (touchAction)
            {
                case MotionEvent.ACTION_DOWN:
                    Log.i("INFO", "Touch Event: ACTION_DOWN");
                    // Guards here and in the other cases keep touches from reading the piece
                    // arrays before startGame creates them.
                    if (isInitialized == true)
                    {
                        if (!isGameOver)
                        {
                            if (!isDisplayBlocked)
                            {
                                // Stored so ACTION_MOVE can tell how far and which way the finger
                                // has travelled since touching down.
                                fingerTouchStartX = e.getX();
                                fingerTouchStartY = e.getY();

                                // y walks the first index and x the second, so
                                // startTouchCellRowIndex receives the first index of the touched
                                // cell.
                                for (int y = 0; y < totalRows; y++)
                                {
                                    for (int x = 0; x < totalColumns; x++)
                                    {
                                        // detect which PuzzlePiece was touched, getX() and getY() return where the
                                        // event occured
                                        if (puzzlePieces[y][x].onTouch(e.getX(), e.getY()))
                                        {
                                            // Holes (type 0) and cells already emptied by a match
                                            // (type 11) can't be picked up.
                                            if (puzzlePieces[y][x].puzzlePieceType != 0
                                                    && puzzlePieces[y][x].puzzlePieceType != 11)
                                            {
                                                // a Puzzle Piece was previously selected, so this is the second
                                                // selected Puzzle Piece
                                                if (onePuzzlePieceIsSelected == true)
                                                {
                                                    Log.i("INFO", "Second Finger Touched Down");
                                                    // de-highlight current puzzle piece
                                                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;

                                                    // With -1 indices ACTION_MOVE ignores the rest of
                                                    // this gesture.
                                                    startTouchCellRowIndex = -1;
                                                    startTouchCellColumnIndex = -1;

                                                    onePuzzlePieceIsSelected = false; // set back to false for
                                                    // subsequent pass
                                                }
                                                else
                                                {
                                                    Log.i("INFO", "Finger Touched Down on PuzzlePiece [" + y + ", " + x + "]");

                                                    puzzlePieces[y][x].isSelected = true; // highlight the touched
                                                    // puzzle piece
                                                    startTouchCellRowIndex = y;
                                                    startTouchCellColumnIndex = x;
                                                    startTouchCellX = puzzlePieces[y][x].x;
                                                    startTouchCellY = puzzlePieces[y][x].y;
                                                    onePuzzlePieceIsSelected = true;
                                                }
                                                // break leaves only the inner loop; the outer loop
                                                // goes on testing the remaining first-index values.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            Log.i("INFO", "Game Over... Screen Touched at X [" + e.getX() + "], Y [" + e.getY() + "]");
                        }
                    }
                    break;
                // end case MotionEvent.ACTION_DOWN
                case MotionEvent.ACTION_MOVE:
                    Log.i("INFO", "Touch Event: ACTION_MOVE");
                    if (isInitialized == true)
                    {
                        if (!isGameOver)
                        {
                            if (!isDisplayBlocked)
                            {
                                // Skips the gesture unless ACTION_DOWN picked a piece; the -1
                                // values set on cancel and after each swap land here.
                                if (startTouchCellRowIndex >= 0 && startTouchCellColumnIndex >= 0)
                                {
                                    // Horizontal swipes need 10% of the view width and vertical
                                    // ones 7% of its height; on a 1080 by 1920 view that is 108 px
                                    // and 134.4 px. Horizontal is tested first, so a diagonal
                                    // swipe past both thresholds counts as horizontal.
                                    int direction = 120; // UNKNOWN
                                    // Check which direction most finger movement has been towards
                                    // Threshold for the finger movement is set (using if statement), else direction
                                    // will be classified as UNKNOWN even with 1px movement in Y axis for example

                                    if (e.getX() >= fingerTouchStartX + (getMeasuredWidth() * 0.10))
                                    {
                                        direction = 97; // RIGHT
                                    }
                                    else if (e.getX() <= fingerTouchStartX - (getMeasuredWidth() * 0.10))
                                    {
                                        direction = 100; // LEFT
                                    }
                                    else if (e.getY() <= fingerTouchStartY - (getMeasuredHeight() * 0.07))
                                    {
                                        direction = 119; // UP
                                    }
                                    else if (e.getY() >= fingerTouchStartY + (getMeasuredHeight() * 0.07))
                                    {
                                        direction = 115; // DOWN
                                    }
                                    else // UNKNOWN direction
                                    {
                                        direction = 120;
                                    }

                                    // RIGHT and LEFT change the first index and UP and DOWN the
                                    // second, which matches the layout where the first index sets
                                    // x and the second sets y.
                                    switch (direction)
                                    {
                                        case 119:
                                            finishTouchCellRowIndex = startTouchCellRowIndex;
                                            finishTouchCellColumnIndex = startTouchCellColumnIndex - 1;
                                            break;
                                        case 115:
                                            finishTouchCellRowIndex = startTouchCellRowIndex;
                                            finishTouchCellColumnIndex = startTouchCellColumnIndex + 1;
                                            break;
                                        case 100:
                                            finishTouchCellRowIndex = startTouchCellRowIndex - 1;
                                            finishTouchCellColumnIndex = startTouchCellColumnIndex;
                                            break;
                                        case 97:
                                            finishTouchCellRowIndex = startTouchCellRowIndex + 1;
                                            finishTouchCellColumnIndex = startTouchCellColumnIndex;
                                            break;
                                        case 120:
                                            break;
                                        default:
                                            break;
                                    }

                                    // Below the thresholds nothing happens yet; later ACTION_MOVE
                                    // events of the same gesture are measured again from the same
                                    // start point.
                                    if (direction != 120)
                                    {
                                        // Boundary detection
                                        if (finishTouchCellRowIndex >= 0 && finishTouchCellRowIndex < totalRows
                                                && finishTouchCellColumnIndex >= 0
                                                && finishTouchCellColumnIndex < totalColumns)
                                        {
                                            // Swiping onto a hole, an emptied cell or type 90
                                            // cancels the selection instead of swapping.
                                            if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == 0
                                                    || puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == 11
                                                    || puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == 90)
                                            {
                                                // de-highlight current puzzle piece
                                                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;
                                                onePuzzlePieceIsSelected = false; // set back to false for subsequent pass
                                            }
                                            else if (onePuzzlePieceIsSelected
                                                    && puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].isSelected == false)
                                            { // A Puzzle Tile was previously selected, so this is the second
                                                // selected Puzzle Tile
                                                if (startTouchCellRowIndex == finishTouchCellRowIndex + 1
                                                        && startTouchCellColumnIndex == finishTouchCellColumnIndex)
                                                {
                                                    // Exactly one of these four tests matches the
                                                    // neighbour chosen above. The two pieces always get
                                                    // opposite letters of a pair (a/d or w/s), and
                                                    // swapPuzzlePieces flips each to its partner letter
                                                    // if the swap has to be undone; moveDirection 1
                                                    // marks a swap along the first index, 2 one along
                                                    // the second.
                                                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'a';
                                                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'd';
                                                    moveDirection = 1;
                                                }
                                                if (startTouchCellRowIndex == finishTouchCellRowIndex - 1
                                                        && startTouchCellColumnIndex == finishTouchCellColumnIndex)
                                                {
                                                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'd';
                                                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'a';
                                                    moveDirection = 1;
                                                }
                                                if (startTouchCellRowIndex == finishTouchCellRowIndex
                                                        && startTouchCellColumnIndex - 1 == finishTouchCellColumnIndex)
                                                {
                                                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'w';
                                                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 's';
                                                    moveDirection = 2;
                                                }
                                                if (startTouchCellRowIndex == finishTouchCellRowIndex
                                                        && startTouchCellColumnIndex + 1 == finishTouchCellColumnIndex)
                                                {
                                                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 's';
                                                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'w';
                                                    moveDirection = 2;
                                                }
                                                // highlight the PuzzlePiece that will be swapped with current PuzzlePiece
                                                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].isSelected = true;

                                                // Saved so the swap and undo steps can put both
                                                // pieces exactly on their cells once the nine
                                                // animation calls end.
                                                finishTouchCellX = puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].x;
                                                finishTouchCellY = puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].y;

                                                puzzleGameFragment.playSound(1); // play swap puzzle piece sound
                                                // From here onDraw owns the swap; because input is
                                                // now blocked, no further ACTION_MOVE of this
                                                // gesture is acted on.
                                                isDisplayBlocked = true;
                                                swapAnimationInProgress = true;
                                            }
                                        }
                                        else
                                        { // Swipe finger to on-screen but out of bounds will reset the puzzle piece
                                            // de-highlight the current puzzle piece
                                            puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;
                                            onePuzzlePieceIsSelected = false; // set back to false for subsequent pass
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                // end case MotionEvent.ACTION_MOVE
                case MotionEvent.ACTION_UP:
                    Log.i("INFO", "Touch Event: ACTION_UP");
                    if (isInitialized == true)
                    {
                        if (!isGameOver)
                        {
                            // Lifting the finger without a swap clears the selection, so a plain
                            // tap never leaves a piece highlighted; while a swap animates the
                            // selection is kept for swapPuzzlePieces to clear.
                            if (onePuzzlePieceIsSelected == true)
                            {
                                if (!swapAnimationInProgress)
                                {
                                    // de-highlight current puzzle piece
                                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;
                                    startTouchCellRowIndex = -1;
                                    startTouchCellColumnIndex = -1;
                                    onePuzzlePieceIsSelected = false; // set back to false for subsequent pass
                                }
                            }
                        }
                    }
                    break;
                // end case MotionEvent.ACTION_UP
            }
        }
        return true;
    }

    /**
     * Each call is one game tick, and the steps below run in this order every call. The first call
     * with a measured size only initializes and draws nothing, not even the background; later
     * calls draw the background and, once startGame has run, the title, texts, board and all step
     * methods.
     */
    @Override
    synchronized public void onDraw(Canvas canvas)
    {
        if (isInitialized == false)
        {
            // puzzlePieceWidth and the background size come from the measured size, so
            // initializing at zero size would make zero-sized bitmaps.
            if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) // wait until the view has been measured
            {
                initializeGame();
            }
        }
        else
        {
            canvas.drawBitmap(bitmapBackground, 0, 0, null);
            if (isGameStarted)
            {
                if (!isGameOver)
                {
                    //displays the game logo title
                    drawGameLogoTitle(canvas);

                    // displays score and moves
                    updateScoreMoves(canvas);

                    drawPuzzlePieces(canvas);

                    // Swap and undo steps run after the board is drawn, so their movement shows on
                    // the next call; fillHoles runs before renewEmptyPiecesOrDetectMatches, so
                    // cells it lifts are refilled within the same call.
                    swapPuzzlePieces();

                    undoSwapPuzzlePieces();

                    fillHoles();

                    // Set by a match pass that found nothing or by the end of an undo; the 15-call
                    // wait lets animations finish before input reopens, and the moves check then
                    // runs on the settled board.
                    if (isDisplayBlockedTrigger == true) {
                        isDisplayBlockedTriggerFrameCount++;
                        if (isDisplayBlockedTriggerFrameCount >= 15) {
                            isDisplayBlocked = false;
                            isDisplayBlockedTrigger = false;
                            isDisplayBlockedTriggerFrameCount = 0;

                            identifyIfMovesPossible();
                        }
                    }

                    // Drawn after the grid so dropping images appear on top of the cells they fall
                    // over.
                    drawNewFallingPuzzlePieces(canvas);

                    drawAnimatedChainScores(canvas);

                    renewEmptyPiecesOrDetectMatches();


                    // Shows the message for 50 calls with input blocked, then refills the board.
                    // The text's left edge is placed as if the text were 275 dp wide and its
                    // baseline from a 22 dp height: at density 3 on a 1080 px wide view, x = (1080
                    // - 825) / 2 = 127.5.
                    if (noMoreMovesPossible == true) {
                        canvas.drawText("No More Moves Possible...", (float) ((getMeasuredWidth() - (getDisplayDensity() * 275)) * 0.5),
                                (float) ((getMeasuredHeight() - (getDisplayDensity() * 22)) * 0.5), textPaint);
                        isDisplayBlocked = true;

                        int noMoreMovesPossibleFrameCountThreshold = 50;
                        noMoreMovesPossibleFrameCount++;

                        if (noMoreMovesPossibleFrameCount >= noMoreMovesPossibleFrameCountThreshold) {
                            noMoreMovesPossible = false;
                            reshufflePuzzleBoard();
                        }
                    }
                }
                else
                {
                    // After game over only the title, texts and board are drawn; the pending
                    // unblock still counts down, but the touch handler ignores everything once
                    // isGameOver is set.
                    if (isDisplayBlockedTrigger == true)
                    {
                        isDisplayBlockedTriggerFrameCount++;
                        if (isDisplayBlockedTriggerFrameCount >= 15)
                        {
                            isDisplayBlocked = false;
                            isDisplayBlockedTrigger = false;
                            isDisplayBlockedTriggerFrameCount = 0;
                        }
                    }
                    //displays the game logo title
                    drawGameLogoTitle(canvas);

                    // displays score and moves
                    updateScoreMoves(canvas);

                    drawPuzzlePieces(canvas);
                }
            }

            // Runs once, on the first drawn call after initialization, whether or not a game has
            // started.
            if (!splashScreenDisplayed) {
                puzzleGameFragment.displaySplashScreen();
                splashScreenDisplayed = true;
            }
        }
    }

    /**
     * Initialize the game Board
     */
    public void initializeGame()
    {
        // Sizes everything from the measured width: nine cells take 9/9.5 of it, leaving half a
        // cell for side margins. Example: width 1080 gives puzzlePieceWidth 113 (113.68 truncated)
        // and speeds of 12, because 113 / 9 is integer division done before the float assignment.
        Log.i("INFO", "Initialize Game...");

        puzzlePieceWidth = (int) (getMeasuredWidth() / 9.5);
        xSpeed = puzzlePieceWidth / 9;
        ySpeed = puzzlePieceWidth / 9;
        totalColumns = 9;
        totalRows = 9;
        // Defaults used until startGame reads the real type count from the fragment.
        uniquePuzzlePieceCount = 6;

        moveCount = 0;
        score = 0;
        comboMultiplier = 1;

        // setBitmaps has to come first because scaleBitmaps reads the bitmaps it sets, and both
        // depend on puzzlePieceWidth computed above.
        setBitmaps();
        scaleBitmaps();

        // Text size is 22 dp converted to pixels, so text keeps its physical size across screen
        // densities.
        textFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Giddl.ttf");
        textPaint = new Paint();
        textPaint.setTypeface(textFont);
        textPaint.setTextSize(22.0f * getDisplayDensity());
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(15, 3, 6, Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);

        onePuzzlePieceIsSelected = false;

        // Set last, after every bitmap and the paint exist; onDraw stops calling this method from
        // now on.
        isInitialized = true;

        System.gc();
    }

    /**
     * Takes the background, title and six piece images from AppManager's bitmap cache, keyed by
     * URLs read from the styles object of the app content, and decodes the ten tile images from
     * app resources. Nothing is downloaded here, so those eight images have to be in the cache
     * before initializeGame, since scaleBitmaps passes each one to createScaledBitmap.
     */
    public void setBitmaps() {
        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        String gameTitleImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String puzzlePiece1ImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzlePiece2ImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzlePiece3ImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzlePiece4ImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzlePiece5ImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzlePiece6ImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");

        // A URL missing from the cache yields no bitmap here; the scaling step is where that
        // surfaces.
        bitmapBackground = AppManager.getInstance().bitmapCache.get(backgroundImageUrl);
        bitmapGameTitle = AppManager.getInstance().bitmapCache.get(gameTitleImageUrl);
        bitmapPuzzlePiece1 = AppManager.getInstance().bitmapCache.get(puzzlePiece1ImageUrl);
        bitmapPuzzlePiece2 = AppManager.getInstance().bitmapCache.get(puzzlePiece2ImageUrl);
        bitmapPuzzlePiece3 = AppManager.getInstance().bitmapCache.get(puzzlePiece3ImageUrl);
        bitmapPuzzlePiece4 = AppManager.getInstance().bitmapCache.get(puzzlePiece4ImageUrl);
        bitmapPuzzlePiece5 = AppManager.getInstance().bitmapCache.get(puzzlePiece5ImageUrl);
        bitmapPuzzlePiece6 = AppManager.getInstance().bitmapCache.get(puzzlePiece6ImageUrl);

        // Plain tile, empty tile and eight edge and corner variants for the board outline.
        bitmapTile = BitmapFactory.decodeResource(getResources(), R.drawable.backtile);
        bitmapEmptyTile = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_empty);
        bitmapTileLeftBottom = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_left_bottom);
        bitmapTileLeftTop = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_left_top);
        bitmapTileRightBottom = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_right_bottom);
        bitmapTileRightTop = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_right_top);
        bitmapTileMiddleBottom = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_middle_bottom);
        bitmapTileMiddleLeft = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_middle_left);
        bitmapTileMiddleRight = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_middle_right);
        bitmapTileMiddleTop = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_middle_top);
    }

    /**
     * Scales every piece and tile bitmap to one cell and the background to the whole view, builds
     * sixteen shrink frames per piece type ahead of time, and indexes both sets by type codes 1 to
     * 6.
     */
    public void scaleBitmaps() {
        // Filtering is off in every call, so scaling uses nearest-neighbour sampling.
        bitmapPuzzlePiece1 = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece2 = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece3 = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece4 = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece5 = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapPuzzlePiece6 = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, puzzlePieceWidth, puzzlePieceWidth, false);

        // Keys 1 to 6 are the piece type codes used across the board; getRandomNumber never draws
        // above uniquePuzzlePieceCount, and a code above 6 would find no bitmap.
        puzzlePiecesCodeValues.clear();
        puzzlePiecesCodeValues.put(1, bitmapPuzzlePiece1);
        puzzlePiecesCodeValues.put(2, bitmapPuzzlePiece2);
        puzzlePiecesCodeValues.put(3, bitmapPuzzlePiece3);
        puzzlePiecesCodeValues.put(4, bitmapPuzzlePiece4);
        puzzlePiecesCodeValues.put(5, bitmapPuzzlePiece5);
        puzzlePiecesCodeValues.put(6, bitmapPuzzlePiece6);


        bitmapEmptyTile = Bitmap.createScaledBitmap(bitmapEmptyTile, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapTile = Bitmap.createScaledBitmap(bitmapTile, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapTileLeftBottom = Bitmap
                .createScaledBitmap(bitmapTileLeftBottom, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapTileLeftTop = Bitmap.createScaledBitmap(bitmapTileLeftTop, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapTileRightBottom = Bitmap.createScaledBitmap(bitmapTileRightBottom, puzzlePieceWidth, puzzlePieceWidth,
                false);
        bitmapTileRightTop = Bitmap.createScaledBitmap(bitmapTileRightTop, puzzlePieceWidth, puzzlePieceWidth, false);
        bitmapTileMiddleBottom = Bitmap.createScaledBitmap(bitmapTileMiddleBottom, puzzlePieceWidth, puzzlePieceWidth,
                false);
        bitmapTileMiddleLeft = Bitmap.createScaledBitmap(bitmapTileMiddleLeft, puzzlePieceWidth, puzzlePieceWidth,
                false);
        bitmapTileMiddleRight = Bitmap.createScaledBitmap(bitmapTileMiddleRight, puzzlePieceWidth, puzzlePieceWidth,
                false);
        bitmapTileMiddleTop = Bitmap.createScaledBitmap(bitmapTileMiddleTop, puzzlePieceWidth, puzzlePieceWidth, false);

        // The background is stretched to the full measured size without keeping its aspect ratio.
        bitmapBackground = Bitmap.createScaledBitmap(bitmapBackground, getMeasuredWidth(), getMeasuredHeight(), false);

        // Frames go from 93% of a cell down to 23% in steps of 7%, then 14%, 7%, 5% and 2%; with a
        // 113 px cell that is 105, 97, 89 ... down to 2 px. (int) truncation gives 0 once the cell
        // is under 50 px, and createScaledBitmap rejects a zero size, so the smallest frame needs
        // puzzlePieceWidth of at least 50.
        bitmapPuzzlePiece1Shrink[0] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.93),
                (int) (puzzlePieceWidth * 0.93), false);
        bitmapPuzzlePiece1Shrink[1] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.86),
                (int) (puzzlePieceWidth * 0.86), false);
        bitmapPuzzlePiece1Shrink[2] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.79),
                (int) (puzzlePieceWidth * 0.79), false);
        bitmapPuzzlePiece1Shrink[3] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.72),
                (int) (puzzlePieceWidth * 0.72), false);
        bitmapPuzzlePiece1Shrink[4] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.65),
                (int) (puzzlePieceWidth * 0.65), false);
        bitmapPuzzlePiece1Shrink[5] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.58),
                (int) (puzzlePieceWidth * 0.58), false);
        bitmapPuzzlePiece1Shrink[6] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.51),
                (int) (puzzlePieceWidth * 0.51), false);
        bitmapPuzzlePiece1Shrink[7] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.44),
                (int) (puzzlePieceWidth * 0.44), false);
        bitmapPuzzlePiece1Shrink[8] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.37),
                (int) (puzzlePieceWidth * 0.37), false);
        bitmapPuzzlePiece1Shrink[9] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.30),
                (int) (puzzlePieceWidth * 0.30), false);
        bitmapPuzzlePiece1Shrink[10] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.23),
                (int) (puzzlePieceWidth * 0.23), false);
        bitmapPuzzlePiece1Shrink[11] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.14),
                (int) (puzzlePieceWidth * 0.14), false);
        bitmapPuzzlePiece1Shrink[12] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.07),
                (int) (puzzlePieceWidth * 0.07), false);
        bitmapPuzzlePiece1Shrink[13] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.05),
                (int) (puzzlePieceWidth * 0.05), false);
        bitmapPuzzlePiece1Shrink[14] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (puzzlePieceWidth * 0.02),
                (int) (puzzlePieceWidth * 0.02), false);
        // The last frame shows an empty tile at full cell size.
        bitmapPuzzlePiece1Shrink[15] = Bitmap.createScaledBitmap(bitmapEmptyTile, puzzlePieceWidth, puzzlePieceWidth,
                false);

        // Same sizes and final empty frame as type 1, for each of the other five types.
        bitmapPuzzlePiece2Shrink[0] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.93),
                (int) (puzzlePieceWidth * 0.93), false);
        bitmapPuzzlePiece2Shrink[1] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.86),
                (int) (puzzlePieceWidth * 0.86), false);
        bitmapPuzzlePiece2Shrink[2] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.79),
                (int) (puzzlePieceWidth * 0.79), false);
        bitmapPuzzlePiece2Shrink[3] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.72),
                (int) (puzzlePieceWidth * 0.72), false);
        bitmapPuzzlePiece2Shrink[4] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.65),
                (int) (puzzlePieceWidth * 0.65), false);
        bitmapPuzzlePiece2Shrink[5] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.58),
                (int) (puzzlePieceWidth * 0.58), false);
        bitmapPuzzlePiece2Shrink[6] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.51),
                (int) (puzzlePieceWidth * 0.51), false);
        bitmapPuzzlePiece2Shrink[7] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.44),
                (int) (puzzlePieceWidth * 0.44), false);
        bitmapPuzzlePiece2Shrink[8] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.37),
                (int) (puzzlePieceWidth * 0.37), false);
        bitmapPuzzlePiece2Shrink[9] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.30),
                (int) (puzzlePieceWidth * 0.30), false);
        bitmapPuzzlePiece2Shrink[10] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.23),
                (int) (puzzlePieceWidth * 0.23), false);
        bitmapPuzzlePiece2Shrink[11] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.14),
                (int) (puzzlePieceWidth * 0.14), false);
        bitmapPuzzlePiece2Shrink[12] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.07),
                (int) (puzzlePieceWidth * 0.07), false);
        bitmapPuzzlePiece2Shrink[13] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.05),
                (int) (puzzlePieceWidth * 0.05), false);
        bitmapPuzzlePiece2Shrink[14] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (puzzlePieceWidth * 0.02),
                (int) (puzzlePieceWidth * 0.02), false);
        bitmapPuzzlePiece2Shrink[15] = Bitmap.createScaledBitmap(bitmapEmptyTile, puzzlePieceWidth, puzzlePieceWidth,
                false);

        bitmapPuzzlePiece3Shrink[0] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.93),
                (int) (puzzlePieceWidth * 0.93), false);
        bitmapPuzzlePiece3Shrink[1] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.86),
                (int) (puzzlePieceWidth * 0.86), false);
        bitmapPuzzlePiece3Shrink[2] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.79),
                (int) (puzzlePieceWidth * 0.79), false);
        bitmapPuzzlePiece3Shrink[3] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.72),
                (int) (puzzlePieceWidth * 0.72), false);
        bitmapPuzzlePiece3Shrink[4] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.65),
                (int) (puzzlePieceWidth * 0.65), false);
        bitmapPuzzlePiece3Shrink[5] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.58),
                (int) (puzzlePieceWidth * 0.58), false);
        bitmapPuzzlePiece3Shrink[6] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.51),
                (int) (puzzlePieceWidth * 0.51), false);
        bitmapPuzzlePiece3Shrink[7] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.44),
                (int) (puzzlePieceWidth * 0.44), false);
        bitmapPuzzlePiece3Shrink[8] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.37),
                (int) (puzzlePieceWidth * 0.37), false);
        bitmapPuzzlePiece3Shrink[9] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.30),
                (int) (puzzlePieceWidth * 0.30), false);
        bitmapPuzzlePiece3Shrink[10] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.23),
                (int) (puzzlePieceWidth * 0.23), false);
        bitmapPuzzlePiece3Shrink[11] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.14),
                (int) (puzzlePieceWidth * 0.14), false);
        bitmapPuzzlePiece3Shrink[12] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.07),
                (int) (puzzlePieceWidth * 0.07), false);
        bitmapPuzzlePiece3Shrink[13] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.05),
                (int) (puzzlePieceWidth * 0.05), false);
        bitmapPuzzlePiece3Shrink[14] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (puzzlePieceWidth * 0.02),
                (int) (puzzlePieceWidth * 0.02), false);
        bitmapPuzzlePiece3Shrink[15] = Bitmap.createScaledBitmap(bitmapEmptyTile, puzzlePieceWidth, puzzlePieceWidth,
                false);

        bitmapPuzzlePiece4Shrink[0] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.93),
                (int) (puzzlePieceWidth * 0.93), false);
        bitmapPuzzlePiece4Shrink[1] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.86),
                (int) (puzzlePieceWidth * 0.86), false);
        bitmapPuzzlePiece4Shrink[2] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.79),
                (int) (puzzlePieceWidth * 0.79), false);
        bitmapPuzzlePiece4Shrink[3] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.72),
                (int) (puzzlePieceWidth * 0.72), false);
        bitmapPuzzlePiece4Shrink[4] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.65),
                (int) (puzzlePieceWidth * 0.65), false);
        bitmapPuzzlePiece4Shrink[5] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.58),
                (int) (puzzlePieceWidth * 0.58), false);
        bitmapPuzzlePiece4Shrink[6] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.51),
                (int) (puzzlePieceWidth * 0.51), false);
        bitmapPuzzlePiece4Shrink[7] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.44),
                (int) (puzzlePieceWidth * 0.44), false);
        bitmapPuzzlePiece4Shrink[8] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.37),
                (int) (puzzlePieceWidth * 0.37), false);
        bitmapPuzzlePiece4Shrink[9] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.30),
                (int) (puzzlePieceWidth * 0.30), false);
        bitmapPuzzlePiece4Shrink[10] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.23),
                (int) (puzzlePieceWidth * 0.23), false);
        bitmapPuzzlePiece4Shrink[11] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.14),
                (int) (puzzlePieceWidth * 0.14), false);
        bitmapPuzzlePiece4Shrink[12] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.07),
                (int) (puzzlePieceWidth * 0.07), false);
        bitmapPuzzlePiece4Shrink[13] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.05),
                (int) (puzzlePieceWidth * 0.05), false);
        bitmapPuzzlePiece4Shrink[14] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (puzzlePieceWidth * 0.02),
                (int) (puzzlePieceWidth * 0.02), false);
        bitmapPuzzlePiece4Shrink[15] = Bitmap.createScaledBitmap(bitmapEmptyTile, puzzlePieceWidth, puzzlePieceWidth,
                false);

        bitmapPuzzlePiece5Shrink[0] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.93),
                (int) (puzzlePieceWidth * 0.93), false);
        bitmapPuzzlePiece5Shrink[1] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.86),
                (int) (puzzlePieceWidth * 0.86), false);
        bitmapPuzzlePiece5Shrink[2] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.79),
                (int) (puzzlePieceWidth * 0.79), false);
        bitmapPuzzlePiece5Shrink[3] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.72),
                (int) (puzzlePieceWidth * 0.72), false);
        bitmapPuzzlePiece5Shrink[4] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.65),
                (int) (puzzlePieceWidth * 0.65), false);
        bitmapPuzzlePiece5Shrink[5] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.58),
                (int) (puzzlePieceWidth * 0.58), false);
        bitmapPuzzlePiece5Shrink[6] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.51),
                (int) (puzzlePieceWidth * 0.51), false);
        bitmapPuzzlePiece5Shrink[7] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.44),
                (int) (puzzlePieceWidth * 0.44), false);
        bitmapPuzzlePiece5Shrink[8] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.37),
                (int) (puzzlePieceWidth * 0.37), false);
        bitmapPuzzlePiece5Shrink[9] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.30),
                (int) (puzzlePieceWidth * 0.30), false);
        bitmapPuzzlePiece5Shrink[10] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.23),
                (int) (puzzlePieceWidth * 0.23), false);
        bitmapPuzzlePiece5Shrink[11] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.14),
                (int) (puzzlePieceWidth * 0.14), false);
        bitmapPuzzlePiece5Shrink[12] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.07),
                (int) (puzzlePieceWidth * 0.07), false);
        bitmapPuzzlePiece5Shrink[13] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.05),
                (int) (puzzlePieceWidth * 0.05), false);
        bitmapPuzzlePiece5Shrink[14] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (puzzlePieceWidth * 0.02),
                (int) (puzzlePieceWidth * 0.02), false);
        bitmapPuzzlePiece5Shrink[15] = Bitmap.createScaledBitmap(bitmapEmptyTile, puzzlePieceWidth, puzzlePieceWidth,
                false);

        bitmapPuzzlePiece6Shrink[0] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.93),
                (int) (puzzlePieceWidth * 0.93), false);
        bitmapPuzzlePiece6Shrink[1] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.86),
                (int) (puzzlePieceWidth * 0.86), false);
        bitmapPuzzlePiece6Shrink[2] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.79),
                (int) (puzzlePieceWidth * 0.79), false);
        bitmapPuzzlePiece6Shrink[3] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.72),
                (int) (puzzlePieceWidth * 0.72), false);
        bitmapPuzzlePiece6Shrink[4] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.65),
                (int) (puzzlePieceWidth * 0.65), false);
        bitmapPuzzlePiece6Shrink[5] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.58),
                (int) (puzzlePieceWidth * 0.58), false);
        bitmapPuzzlePiece6Shrink[6] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.51),
                (int) (puzzlePieceWidth * 0.51), false);
        bitmapPuzzlePiece6Shrink[7] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.44),
                (int) (puzzlePieceWidth * 0.44), false);
        bitmapPuzzlePiece6Shrink[8] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.37),
                (int) (puzzlePieceWidth * 0.37), false);
        bitmapPuzzlePiece6Shrink[9] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.30),
                (int) (puzzlePieceWidth * 0.30), false);
        bitmapPuzzlePiece6Shrink[10] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.23),
                (int) (puzzlePieceWidth * 0.23), false);
        bitmapPuzzlePiece6Shrink[11] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.14),
                (int) (puzzlePieceWidth * 0.14), false);
        bitmapPuzzlePiece6Shrink[12] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.07),
                (int) (puzzlePieceWidth * 0.07), false);
        bitmapPuzzlePiece6Shrink[13] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.05),
                (int) (puzzlePieceWidth * 0.05), false);
        bitmapPuzzlePiece6Shrink[14] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (puzzlePieceWidth * 0.02),
                (int) (puzzlePieceWidth * 0.02), false);
        bitmapPuzzlePiece6Shrink[15] = Bitmap.createScaledBitmap(bitmapEmptyTile, puzzlePieceWidth, puzzlePieceWidth,
                false);

        // Indexed like puzzlePiecesCodeValues, so a piece's type code picks both its normal bitmap
        // and its shrink frames.
        puzzlePiecesShrinkCodeValues.clear();
        puzzlePiecesShrinkCodeValues.put(1, bitmapPuzzlePiece1Shrink);
        puzzlePiecesShrinkCodeValues.put(2, bitmapPuzzlePiece2Shrink);
        puzzlePiecesShrinkCodeValues.put(3, bitmapPuzzlePiece3Shrink);
        puzzlePiecesShrinkCodeValues.put(4, bitmapPuzzlePiece4Shrink);
        puzzlePiecesShrinkCodeValues.put(5, bitmapPuzzlePiece5Shrink);
        puzzlePiecesShrinkCodeValues.put(6, bitmapPuzzlePiece6Shrink);
    }

    /**
     * Builds a fresh board with the fragment's type count and move budget and opens input.
     * initializeGame has to have run first, because createPuzzlePiecesTiles reads the cell size,
     * speeds and bitmap maps it sets.
     */
    synchronized public void startGame()
    {
        Log.i("INFO", "Start Game");

        // Must be between 2 and 6: the creation loop needs two types to avoid lines of three, and
        // only six bitmaps exist.
        uniquePuzzlePieceCount = puzzleGameFragment.uniquePuzzlePieceCount;
        moveCount = puzzleGameFragment.moves;
        score = 0;

        createPuzzlePiecesTiles();

        isGameOver = false;
        // Input opens as soon as the board exists; the first refill pass finds nothing to do on a
        // new board.
        isDisplayBlocked = false;
        gameOverStatus = 0;
        isGameStarted = true;
    }

    /*
     * creates puzzle pieces and tiles
     */
    public void createPuzzlePiecesTiles()
    {
        // Creates one PuzzlePiece, FallingPuzzlePiece and PuzzleGameTile for every cell. Pixel
        // position: x = first index * w + 0.27w and y = second index * w + 4.05w; with w = 113,
        // cell [2][3] sits at x = 256.51 and y = 796 (796.65 truncated).
        Log.i("INFO", "Create Puzzle Pieces/Tiles");
        float puzzlePieceX, puzzlePieceY;
        Bitmap bitmapPuzzlePiece = null;
        Bitmap bitmapTile = null;
        Bitmap[] bitmapPuzzlePieceShrink = null;

        for (int x = 0; x < totalColumns; x++)
        {
            for (int y = 0; y < totalRows; y++)
            {
                // The first index drives x and the second drives y, the layout every other method
                // relies on.
                puzzlePieceX = (float) ((x * puzzlePieceWidth) + (puzzlePieceWidth * 0.27));
                puzzlePieceY = (int) ((y * puzzlePieceWidth) + (totalRows * puzzlePieceWidth * 0.45));

                // The loop order, first index outside and second inside, ensures [x-1][y],
                // [x-2][y], [x][y-1] and [x][y-2] already exist when the test below reads them.
                int randomPuzzlePieceType;
                //loops until random puzzle piece != the two left and top most puzzle pieces if ever they exist
                do
                {
                    // exclude empty tile type (represented by 0 value)
                    randomPuzzlePieceType = getRandomNumber(1, uniquePuzzlePieceCount);
                }
                // A type is drawn again while it would complete three in a line with the two cells
                // before it along either index; since every line of three is checked at its last
                // cell, the new board starts with no match. With only one type this test can keep
                // failing forever, so at least two types are required.
                while ((x >= 2 && puzzlePieces[x - 1][y].puzzlePieceType == randomPuzzlePieceType
                        && puzzlePieces[x - 2][y].puzzlePieceType == randomPuzzlePieceType)
                        || (y >= 2 && puzzlePieces[x][y - 1].puzzlePieceType == randomPuzzlePieceType
                        && puzzlePieces[x][y - 2].puzzlePieceType == randomPuzzlePieceType));


                // A hole discards the drawn type and becomes type 0 with the empty tile; type 0
                // never equals a drawn type, so the test above can't see three through a hole.
                if (tileMap[y][x] == 0)
                {
                    bitmapPuzzlePiece = bitmapEmptyTile;
                    randomPuzzlePieceType = 0;
                }
                else
                {
                    bitmapPuzzlePiece = puzzlePiecesCodeValues.get(randomPuzzlePieceType);
                    bitmapPuzzlePieceShrink = puzzlePiecesShrinkCodeValues.get(randomPuzzlePieceType);
                }

                // Every cell starts with the plain tile; the listed edge cells next to holes or
                // the border then get a corner variant.
                bitmapTile = this.bitmapTile;
                // Corners : Top
                if ((x == 1 && y == 0) || (x == 6 && y == 0) || (x == 0 && y == 1) || (x == 0 && y == 5))
                {
                    bitmapTile = bitmapTileLeftTop;
                }
                if ((x == 2 && y == 0) || (x == 7 && y == 0) || (x == 8 && y == 1) || (x == 8 && y == 5))
                {
                    bitmapTile = bitmapTileRightTop;
                }

                // Corners : Bottom
                if ((x == 0 && y == 3) || (x == 0 && y == 7) || (x == 1 && y == 8) || (x == 6 && y == 8))
                {
                    bitmapTile = bitmapTileLeftBottom;
                }
                if ((x == 8 && y == 3) || (x == 8 && y == 7) || (x == 2 && y == 8) || (x == 7 && y == 8))
                {
                    bitmapTile = bitmapTileRightBottom;
                }

                // Only these fixed cells and the whole last second-index line are flagged.
                // PuzzleGameTile sets isVisible from the type instead (every cell but a hole), since
                // fillHoles moves empty cells up only past visible tiles.
                boolean isVisible = false;
                if ((x == 0 && y == 7) || (x == 3 && y == 7) || (x == 4 && y == 7) || (x == 5 && y == 7)
                        || (x == 8 && y == 7) || (y == 8))
                {
                    isVisible = true;
                }

                // the bitmaps selected above are used to create the PuzzlePiece objects
                fallingPuzzlePieces[x][y] = new FallingPuzzlePiece(this, puzzlePieceX, puzzlePieceY, bitmapPuzzlePiece);
                // Speeds are copied onto each object, which moves itself using its own copy.
                fallingPuzzlePieces[x][y].ySpeed = ySpeed;

                // Pieces are created at their final cell positions, and swaps later exchange whole
                // objects in the array while fillHoles moves only types and bitmaps.
                puzzlePieces[x][y] = new PuzzlePiece(this, puzzlePieceX, puzzlePieceY, bitmapPuzzlePiece, bitmapPuzzlePieceShrink, randomPuzzlePieceType);
                puzzlePieces[x][y].realWidth = puzzlePieceWidth;
                puzzlePieces[x][y].xSpeed = xSpeed;
                puzzlePieces[x][y].ySpeed = ySpeed;

                // The tile gets the piece type as well as the isVisible computed above.
                puzzleGameTiles[x][y] = new PuzzleGameTile(this, puzzlePieceX, puzzlePieceY, bitmapTile, randomPuzzlePieceType,
                        isVisible);
            }
        }
        System.gc();
    }

    /**
     * Draws every tile first so pieces cover them, then either the live pieces or, during the
     * 9-call drop animation, the snapshot detectAllMatches prepared in fallingPuzzlePieces. Both
     * this wait and the one in fillHoles() are 15 calls, so the drop starts right around the call
     * in which fillHoles compacts the grid.
     */
    public void drawPuzzlePieces(Canvas canvas)
    {

        for (int x = 0; x < totalColumns; x++)
        {
            for (int y = 0; y < totalRows; y++)
            {
                puzzleGameTiles[x][y].draw(canvas);
            }
        }

        // The trigger is set by every call of detectAllMatches, so the snapshot plays even after a
        // pass that matched nothing.
        if (fallingPuzzlePiecesTriggerFlag == true)
        {
            fallingPuzzlePiecesTriggerFlagCount++;
            if (fallingPuzzlePiecesTriggerFlagCount >= 15)
            {
                fallingPuzzlePiecesTriggerFlag = false;
                animateFallingPuzzlePieces = true;
                animateFallingPuzzlePiecesFrameCount = 0;
            }
        }

        // While the snapshot plays, the live pieces are not drawn at all, so any rearrangement
        // happening underneath stays out of sight.
        if (!animateFallingPuzzlePieces)
        {
            for (int x = 0; x < totalColumns; x++)
            {
                for (int y = 0; y < totalRows; y++)
                {
                    puzzlePieces[x][y].draw(canvas);
                }
            }
        }
        else
        {
            // Each snapshot piece moves in update() and is drawn; pieces detectAllMatches left
            // still stay at their copied positions.
            for (int x = 0; x < totalColumns; x++)
            {
                for (int y = 0; y < totalRows; y++)
                {
                    fallingPuzzlePieces[x][y].update();
                    fallingPuzzlePieces[x][y].draw(canvas);
                }
            }

            // Ends after 9 calls; the live grid is drawn again from the next call.
            animateFallingPuzzlePiecesFrameCount++;
            if (animateFallingPuzzlePiecesFrameCount >= 9)
            {
                animateFallingPuzzlePieces = false;
            }
        }
    }

    /**
     * Draws the score flush with the board's left edge and the remaining moves flush with its
     * right edge; measureText is needed because textPaint aligns text to the left. With a 1080 px
     * view and w = 113 the margin is (1080 - 1017) / 2 = 31.5 px, and the baseline sits at 3.6
     * cells, just above the board top at 4.05 cells.
     */
    private void updateScoreMoves(Canvas canvas) {
        float marginBetweenTexts = (float) ((getMeasuredWidth() - (puzzlePieceWidth * 9)) * 0.5);
        float scoreMovesYCoordinateCorrection = (float) (totalRows * 0.4 * puzzlePieceWidth);
        canvas.drawText("Score: " + score, marginBetweenTexts, scoreMovesYCoordinateCorrection, textPaint);
        String movesText = "Moves: " + moveCount;
        float movesTextwidth = textPaint.measureText(movesText);
        canvas.drawText(movesText, getMeasuredWidth() - movesTextwidth - marginBetweenTexts,
                scoreMovesYCoordinateCorrection, textPaint);

    }

    /**
     * Fits the title image into a box nine cells wide and 2.52 cells tall, keeping its aspect
     * ratio, and centres it horizontally. Example with w = 113 and a 800 by 400 image: width 1017
     * gives height 508.5, above the 284.76 limit, so the height becomes 284.76 and the width
     * 569.52, placed at x = (1080 - 569.52) / 2 = 255.24.
     */
    private void drawGameLogoTitle(Canvas canvas) {
        float puzzleGameTitleLogoBitmapTempWidth = bitmapGameTitle.getWidth();
        float puzzleGameTitleLogoBitmapTempHeight = bitmapGameTitle.getHeight();
        float puzzleGameTitleLogoBitmapWidth = totalColumns * puzzlePieceWidth;
        float maxHeight = totalRows * 0.28F * puzzlePieceWidth;
        float puzzleGameTitleLogoBitmapHeight = puzzleGameTitleLogoBitmapWidth * puzzleGameTitleLogoBitmapTempHeight / puzzleGameTitleLogoBitmapTempWidth;

        // A wide image keeps the full board width; only one taller than the limit is scaled down
        // by height instead.
        if (puzzleGameTitleLogoBitmapHeight > maxHeight) {
            puzzleGameTitleLogoBitmapHeight = maxHeight;
            puzzleGameTitleLogoBitmapWidth = puzzleGameTitleLogoBitmapTempWidth * puzzleGameTitleLogoBitmapHeight / puzzleGameTitleLogoBitmapTempHeight;
        }

        float marginBetweenTexts = (float) ((getMeasuredWidth() - (puzzlePieceWidth * 9)) * 0.5);
        double x_ = (getMeasuredWidth() - puzzleGameTitleLogoBitmapWidth) * 0.5;
        // Starts one side margin from the top, then centres the image vertically inside the height
        // limit.
        double y_ = marginBetweenTexts + ((maxHeight - puzzleGameTitleLogoBitmapHeight) * 0.5);
        canvas.drawBitmap(bitmapGameTitle, null, new Rect((int) x_, (int) y_, (int) (puzzleGameTitleLogoBitmapWidth + x_),
                (int) (puzzleGameTitleLogoBitmapHeight + y_)), null);
    }

    /**
     * Walks from the end so removing an entry by index never skips the next one.
     */
    private void drawAnimatedChainScores(Canvas canvas) {
        for (int i = animatedChainScores.size() - 1; i >= 0; i--) {
            animatedChainScores.get(i).update();
            animatedChainScores.get(i).draw(canvas);
            // A label is dropped once its own animationFrameCount reaches 24.
            if (animatedChainScores.get(i).animationFrameCount >= 24) {
                animatedChainScores.remove(i);
            }
        }
    }

    /**
     * Advances and draws every dropping image, walking from the end so removal by index skips
     * nothing.
     */
    private void drawNewFallingPuzzlePieces(Canvas canvas) {
        for (int i = newFallingPuzzlePieces.size() - 1; i >= 0; i--) {
            newFallingPuzzlePieces.get(i).update();
            newFallingPuzzlePieces.get(i).draw(canvas);
            // As soon as any one image reaches 9 frames, every cell's isAllowedToDisplay is set
            // true, so all hidden refilled cells show again at once.
            if (newFallingPuzzlePieces.get(i).animationFrameCount >= 9)
            {
                newFallingPuzzlePieces.remove(i);
                for (int ii = 0; ii < totalRows; ii++) {
                    for (int iii = 0; iii < totalColumns; iii++) {
                        puzzlePieces[ii][iii].isAllowedToDisplay = true;
                    }
                }

            }
        }
    }

    /*
     * Resets the GameView back to its initial state and starts a new game
     */
    public void resetGame()
    {
        // Drops every board object, animation list and cascade counter so nothing pending from the
        // last game, such as a timer, drop or refill, carries into the next, then rebuilds the
        // board through startGame.
        Log.i("INFO", "Reset Game!");

        // Nulling every cell means nothing may touch the arrays until startGame refills them
        // below.
        for (int y = 0; y < totalRows; y++)
        {
            for (int x = 0; x < totalColumns; x++)
            {
                puzzleGameTiles[y][x] = null;
                puzzlePieces[y][x] = null;
                fallingPuzzlePieces[y][x] = null;
            }
        }

        for (int i = newFallingPuzzlePieces.size() - 1; i >= 0; i--)
        {
            newFallingPuzzlePieces.remove(i);
        }

        for (int i = animatedChainScores.size() - 1; i >= 0; i--)
        {
            animatedChainScores.remove(i);
        }

        // Clearing every flag and count stops any half-finished cascade step from firing on the
        // new board.
        fillHolesFrameCount = 0;
        fillHoles = false;

        timer1FrameCount = 0;
        timer2FrameCount = 0;
        timer3FrameCount = 0;
        timer4FrameCount = 0;
        timer5FrameCount = 0;
        timer6FrameCount = 0;
        timer7FrameCount = 0;
        timer8FrameCount = 0;
        timer9FrameCount = 0;
        timer10FrameCount = 0;
        timer1WasInvoked = false;
        timer2WasInvoked = false;
        timer3WasInvoked = false;
        timer4WasInvoked = false;
        timer5WasInvoked = false;
        timer6WasInvoked = false;
        timer7WasInvoked = false;
        timer8WasInvoked = false;
        timer9WasInvoked = false;
        timer10WasInvoked = false;
        timer1Flag = false;
        timer2Flag = false;
        timer3Flag = false;
        timer4Flag = false;
        timer5Flag = false;
        timer6Flag = false;
        timer7Flag = false;
        timer8Flag = false;
        timer9Flag = false;
        timer10Flag = false;
        // A pending refill on the first call of the new game finds no emptied cells on the fresh
        // board.
        renewEmptyPuzzlePiecesFrameCount = 0;
        renewEmptyPuzzlePieces = true;
        // Input stays blocked until startGame enables it. The unblock still pending from the
        // last game's end is dropped, or it would open input during the new game's first cascade.
        isDisplayBlocked = true;
        isDisplayBlockedTrigger = false;
        onePuzzlePieceIsSelected = false;
        animateFallingPuzzlePiecesFrameCount = 0;
        animateFallingPuzzlePieces = false;
        fallingPuzzlePiecesTriggerFlagCount = 0;
        fallingPuzzlePiecesTriggerFlag = false;

        // Also stops a no-moves message still on screen from triggering a reshuffle of the new
        // board.
        noMoreMovesPossible = false;
        noMoreMovesPossibleFrameCount = 0;

        // startGame rebuilds the arrays, resets score and move budget, and reopens input.
        startGame();
        System.gc();
    }

    /**
     * Gives every cell a new type in place, keeping the objects and their positions, under the
     * same no-three rule used at creation. Each cell is hidden and gets an image dropping from
     * above the board, hole cells included with the empty tile. Because no line of three can
     * result, detectAllMatches takes its no-match branch, which ends the current cascade,
     * schedules the unblock and, through onDraw, a new moves check.
     */
    public void reshufflePuzzleBoard()
    {
        Log.i("INFO", "Reshuffle Puzzle Board (No More Moves Possible)");

        Bitmap bitmapPuzzlePieceTemp = null;
        int randomPuzzlePieceType = 0;
        float puzzlePieceX, puzzlePieceY;
        Bitmap[] bitmapPuzzlePieceShrink = null;

        // The first index runs outside and the second inside, so the neighbours compared below
        // already carry their new types from this pass.
        for (int x = 0; x < totalColumns; x++)
        {
            for (int y = 0; y < totalRows; y++)
            {
                //loops until random puzzle piece != the two left and top most puzzle pieces if ever they exist
                do
                {
                    // exclude empty tile type (represented by 0 value)
                    randomPuzzlePieceType = getRandomNumber(1, uniquePuzzlePieceCount);
                }
                // Same no-three test as at creation, checked against the types just given to the
                // two previous cells along each index.
                while ((x >= 2 && puzzlePieces[x - 1][y].puzzlePieceType == randomPuzzlePieceType && puzzlePieces[x - 2][y].puzzlePieceType == randomPuzzlePieceType)
                        || (y >= 2 && puzzlePieces[x][y - 1].puzzlePieceType == randomPuzzlePieceType && puzzlePieces[x][y - 2].puzzlePieceType == randomPuzzlePieceType));

                // Holes stay holes: the drawn type is discarded and the empty tile is shown.
                if (tileMap[y][x] == 0)
                {
                    bitmapPuzzlePieceTemp = bitmapEmptyTile;
                    randomPuzzlePieceType = 0;
                }
                else
                {
                    bitmapPuzzlePieceTemp = puzzlePiecesCodeValues.get(randomPuzzlePieceType);
                    bitmapPuzzlePieceShrink = puzzlePiecesShrinkCodeValues.get(randomPuzzlePieceType);
                }

                puzzlePieces[x][y].bitmap = bitmapPuzzlePieceTemp;
                puzzlePieces[x][y].bitmapShrink = bitmapPuzzlePieceShrink;
                puzzlePieces[x][y].puzzlePieceType = randomPuzzlePieceType;
                // Hidden until a dropping image finishes, so the new type is not seen before the
                // animation reaches it.
                puzzlePieces[x][y].isAllowedToDisplay = false;

                // Every image starts at the same height, 6 cells above the board top: -6w + 4.05w
                // = -1.95w, which with w = 113 is -220 px, above the top edge of the view.
                puzzlePieceX = (float) ((x * puzzlePieceWidth) + (puzzlePieceWidth * 0.27));
                puzzlePieceY = (int) (-(6 * puzzlePieceWidth) + (totalRows * puzzlePieceWidth * 0.45));

                NewFallingPuzzlePiece newFallingPuzzlePiece = new NewFallingPuzzlePiece(this, puzzlePieceX, puzzlePieceY,
                        bitmapPuzzlePieceTemp);
                newFallingPuzzlePiece.ySpeed = ySpeed;
                // Grows with the second index, from 6 for the top cell to 14 for the bottom one.
                newFallingPuzzlePiece.speedMultiplier = y + 6;
                newFallingPuzzlePieces.add(newFallingPuzzlePiece);
            }
        }

        // Only if a line of three existed would the cascade continue through fillHoles.
        if (detectAllMatches())
        {
            fillHoles = true;
        }
        // Input stays blocked until the detection pass schedules its unblock.
        isDisplayBlocked = true;
        System.gc();
    }

    /**
     * Runs at most one of two branches per call: the pending refill or the ten detection timers. A
     * refill runs on the first call after the flag is set, which is the same call in which
     * fillHoles sets it, so a timer started there begins counting only on the next call. Each
     * running timer reruns detectAllMatches after 15 calls; a new run restarts the cascade with
     * horizontal scanning first, while no run ends the cascade inside detectAllMatches.
     */
    public void renewEmptyPiecesOrDetectMatches()
    {
        if (renewEmptyPuzzlePieces == true)
        {
            renewEmptyPuzzlePiecesFrameCount++;
            // The threshold of 1 means there is no real delay; the counter is reset to 0 each time
            // a refill is requested.
            if (renewEmptyPuzzlePiecesFrameCount >= 1)
            {
                renewEmptyPuzzlePieces();
                renewEmptyPuzzlePieces = false;
            }
        }
        else
        {
            // Timer n is the nth detection after the swap's own pass, because fillHoles always
            // starts the first unused one. Example: a swap whose refill forms one new line uses
            // timer1, which finds it, and then timer2, which finds nothing and ends the cascade.
            if (timer1Flag)
            {
                timer1FrameCount++;
                if (timer1FrameCount >= 15)
                {
                    timer1Flag = false;
                    if (detectAllMatches())
                    {
                        // Cascade passes always scan horizontal runs first, whatever direction the
                        // original swap had.
                        moveDirection = 1; // causes horizontal direction to be prioritized
                        fillHoles = true;
                    }
                }
            }
            // Timers two to ten behave exactly like timer one; only the order fillHoles hands them
            // out differs.
            if (timer2Flag)
            {
                timer2FrameCount++;
                if (timer2FrameCount >= 15)
                {
                    timer2Flag = false;
                    if (detectAllMatches())
                    {
                        moveDirection = 1; // causes horizontal direction to be prioritized
                        fillHoles = true;
                    }
                }
            }
            if (timer3Flag)
            {
                timer3FrameCount++;
                if (timer3FrameCount >= 15)
                {
                    timer3Flag = false;
                    if (detectAllMatches())
                    {
                        moveDirection = 1; // causes horizontal direction to be prioritized
                        fillHoles = true;
                    }
                }
            }
            if (timer4Flag)
            {
                timer4FrameCount++;
                if (timer4FrameCount >= 15)
                {
                    timer4Flag = false;
                    if (detectAllMatches())
                    {
                        moveDirection = 1; // causes horizontal direction to be prioritized
                        fillHoles = true;
                    }
                }
            }

            if (timer5Flag)
            {
                timer5FrameCount++;
                if (timer5FrameCount >= 15)
                {
                    timer5Flag = false;
                    if (detectAllMatches())
                    {
                        moveDirection = 1; // causes horizontal direction to be prioritized
                        fillHoles = true;
                    }
                }
            }
            if (timer6Flag)
            {
                timer6FrameCount++;
                if (timer6FrameCount >= 15)
                {
                    timer6Flag = false;
                    if (detectAllMatches())
                    {
                        moveDirection = 1; // causes horizontal direction to be prioritized
                        fillHoles = true;
                    }
                }
            }
            if (timer7Flag)
            {
                timer7FrameCount++;
                if (timer7FrameCount >= 15)
                {
                    timer7Flag = false;
                    if (detectAllMatches())
                    {
                        moveDirection = 1; // causes horizontal direction to be prioritized
                        fillHoles = true;
                    }
                }
            }
            if (timer8Flag)
            {
                timer8FrameCount++;
                if (timer8FrameCount >= 15)
                {
                    timer8Flag = false;
                    if (detectAllMatches())
                    {
                        moveDirection = 1; // causes horizontal direction to be prioritized
                        fillHoles = true;
                    }
                }
            }
            if (timer9Flag)
            {
                timer9FrameCount++;
                if (timer9FrameCount >= 15)
                {
                    timer9Flag = false;
                    if (detectAllMatches())
                    {
                        moveDirection = 1; // causes horizontal direction to be prioritized
                        fillHoles = true;
                    }
                }
            }
            if (timer10Flag)
            {
                timer10FrameCount++;
                if (timer10FrameCount >= 15)
                {
                    timer10Flag = false;
                    if (detectAllMatches())
                    {
                        moveDirection = 1; // causes horizontal direction to be prioritized
                        fillHoles = true;
                    }
                }
            }
        }
    }

    /*
     * Determines if there are available valid moves. If none are found, the board is flagged as having no more
     * moves possible, which later triggers a reshuffle.
     */
    public void identifyIfMovesPossible()
    {
        // Tries every swap of two adjacent non-hole cells on a copy of the types, undoing each
        // trial, and stops at the first one doChainsExist accepts. The copy keeps the board's own
        // index order, and each pair is tried from both of its cells; only whether a move exists
        // is kept, not which move it is.
        int rows = totalRows;
        int columns = totalColumns;
        int[][] tempMatrix = new int[rows][columns];

        for (int y = 0; y < totalRows; y++)
        {
            for (int x = 0; x < totalColumns; x++)
            {
                // A copy, so the trial swaps never touch the live pieces.
                tempMatrix[y][x] = puzzlePieces[y][x].puzzlePieceType;
            }
        }

        int tempInt;
        boolean movesAreAvailable = false;
        // y and x name the first and second index of the copy, so north and south here step along
        // the first index and west and east along the second.
        for (int y = 0; y < totalRows; y++)
        {
            for (int x = 0; x < totalColumns; x++)
            {
                // check north, south, west, east
                // north direction
                if (y - 1 >= 0 && tempMatrix[y - 1][x] != 0 && tempMatrix[y][x] != 0)
                {
                    // swap
                    tempInt = tempMatrix[y][x];
                    tempMatrix[y][x] = tempMatrix[y - 1][x];
                    tempMatrix[y - 1][x] = tempInt;

                    // The whole copy is rescanned for every trial swap, so the cost is up to four
                    // full scans per cell.
                    if (doChainsExist(tempMatrix))
                    {
                        movesAreAvailable = true;
                        // The copy is left swapped here because it is thrown away; the check after
                        // the inner loop then leaves the outer loop too.
                        break;
                    }
                    // swap back
                    tempInt = tempMatrix[y][x];
                    tempMatrix[y][x] = tempMatrix[y - 1][x];
                    tempMatrix[y - 1][x] = tempInt;
                }

                // south direction
                if (y + 1 < totalRows && tempMatrix[y + 1][x] != 0 && tempMatrix[y][x] != 0)
                {
                    // swap
                    tempInt = tempMatrix[y][x];
                    tempMatrix[y][x] = tempMatrix[y + 1][x];
                    tempMatrix[y + 1][x] = tempInt;

                    if (doChainsExist(tempMatrix))
                    {
                        movesAreAvailable = true;
                        break;
                    }
                    // swap back
                    tempInt = tempMatrix[y][x];
                    tempMatrix[y][x] = tempMatrix[y + 1][x];
                    tempMatrix[y + 1][x] = tempInt;
                }

                // west direction
                if (x - 1 >= 0 && tempMatrix[y][x - 1] != 0 && tempMatrix[y][x] != 0)
                {
                    // swap
                    tempInt = tempMatrix[y][x];
                    tempMatrix[y][x] = tempMatrix[y][x - 1];
                    tempMatrix[y][x - 1] = tempInt;

                    if (doChainsExist(tempMatrix))
                    {
                        movesAreAvailable = true;
                        break;
                    }
                    // swap back
                    tempInt = tempMatrix[y][x];
                    tempMatrix[y][x] = tempMatrix[y][x - 1];
                    tempMatrix[y][x - 1] = tempInt;
                }

                // east direction
                if (x + 1 < totalColumns && tempMatrix[y][x + 1] != 0 && tempMatrix[y][x] != 0)
                {
                    // swap
                    tempInt = tempMatrix[y][x];
                    tempMatrix[y][x] = tempMatrix[y][x + 1];
                    tempMatrix[y][x + 1] = tempInt;

                    if (doChainsExist(tempMatrix))
                    {
                        movesAreAvailable = true;
                        break;
                    }
                    // swap back
                    tempInt = tempMatrix[y][x];
                    tempMatrix[y][x] = tempMatrix[y][x + 1];
                    tempMatrix[y][x + 1] = tempInt;
                }
            }
            // Carries the inner loop's break out of the outer loop.
            if (movesAreAvailable)
            {
                break;
            }
        }
        // Resetting all ten timers lets the cascade that may follow the reshuffle use every one of
        // them.
        if (!movesAreAvailable) // reconfigure puzzle board
        {
            timer1WasInvoked = false;
            timer2WasInvoked = false;
            timer3WasInvoked = false;
            timer4WasInvoked = false;
            timer5WasInvoked = false;
            timer6WasInvoked = false;
            timer7WasInvoked = false;
            timer8WasInvoked = false;
            timer9WasInvoked = false;
            timer10WasInvoked = false;

            // onDraw shows the message for 50 calls and then calls reshufflePuzzleBoard.
            noMoreMovesPossible = true;
            noMoreMovesPossibleFrameCount = 0;
            isDisplayBlocked = true;
        }
    }

    /**
     * Reports whether the matrix holds a run of three or more equal non-zero types along either
     * index, using the same walk as the detection scans but without claiming, scoring or changing
     * anything. Example: equal types at first index 4, 5 and 6 on one second index add three
     * entries, so the method returns true.
     */
    public boolean doChainsExist(int[][] tempMatrix)
    {
        // Every run collected adds at least three entries, so the size test below is the same as
        // asking whether any run was found.
        List<Integer> tempChainColumnIndices = new ArrayList<Integer>();
        List<Integer> tempChainRowIndices = new ArrayList<Integer>();
        boolean doChainsExist = false;

        // getting HORIZONTAL Chains
        for (int y = 0; y < totalRows; y++)
        {
            int x = 0;
            // Stops two cells early because each test also reads the next two cells.
            while (x < totalColumns - 2)
            {
                if (tempMatrix[x][y] != 0)
                {
                    int matchedColor = tempMatrix[x][y];
                    if (tempMatrix[x + 1][y] == matchedColor && tempMatrix[x + 2][y] == matchedColor)
                    {
                        do
                        {
                            tempChainColumnIndices.add(x);
                            tempChainRowIndices.add(y);
                            x++;
                        }
                        while (x < totalColumns && tempMatrix[x][y] == matchedColor);
                        // The inner loop already moved past the run, so continue skips the normal
                        // step forward.
                        continue;
                    }
                }
                x++;
            }
        }

        // getting VERTICAL Chains
        for (int x = 0; x < totalColumns; x++)
        {
            // Same walk along the second index.
            int y = 0;
            while (y < totalRows - 2)
            {
                if (tempMatrix[x][y] != 0)
                {
                    int matchedColor = tempMatrix[x][y];
                    if (tempMatrix[x][y + 1] == matchedColor && tempMatrix[x][y + 2] == matchedColor)
                    {
                        do
                        {
                            tempChainColumnIndices.add(x);
                            tempChainRowIndices.add(y);
                            y++;
                        }
                        while (y < totalRows && tempMatrix[x][y] == matchedColor);
                        continue;
                    }
                }
                y++;
            }
        }

        if (tempChainColumnIndices.size() >= 3)
        {
            doChainsExist = true;
        }
        return doChainsExist;
    }

    /**
     * Scans along the first index at every second index for runs of three or more equal types that
     * no earlier scan of this pass claimed through wasChanged, marks each run cell for removal,
     * and books each run into the first open slot with its length and label point. Types 0, 15 to
     * 20 and 90 never start a run.
     */
    public void detectAllMatchesHorizontal()
    {
        // Here x is the first index and y the second, so this scan runs across the screen.
        for (int y = 0; y < totalRows; y++)
        {
            int x = 0;
            while (x < totalColumns - 2)
            {
                // exclude empty tiles and special piece types
                if (puzzlePieces[x][y].puzzlePieceType != 0 && puzzlePieces[x][y].puzzlePieceType != 15
                        && puzzlePieces[x][y].puzzlePieceType != 16 && puzzlePieces[x][y].puzzlePieceType != 17
                        && puzzlePieces[x][y].puzzlePieceType != 18 && puzzlePieces[x][y].puzzlePieceType != 19
                        && puzzlePieces[x][y].puzzlePieceType != 20 && puzzlePieces[x][y].puzzlePieceType != 90)
                {
                    // Only need to determine first 3 cells, if there is another cell to the right that has the same
                    // color, then those will automatically be perceived as in a horizontal chains
                    // 3 hit horizontal match, check the 3 cells are not already part of a chain
                    if (puzzlePieces[x][y].puzzlePieceType == puzzlePieces[x + 1][y].puzzlePieceType
                            && puzzlePieces[x][y].puzzlePieceType == puzzlePieces[x + 2][y].puzzlePieceType
                            && puzzlePieces[x][y].wasChanged == false && puzzlePieces[x + 1][y].wasChanged == false
                            && puzzlePieces[x + 2][y].wasChanged == false)
                    {
                        // Only the first three cells need to be unclaimed for a run to start; the
                        // loop below then takes every further equal unclaimed cell.
                        int matchedColor = puzzlePieces[x][y].puzzlePieceType;
                        matchSound = true;
                        // while the piece are the same color, mark them
                        do
                        {
                            chainColumnIndices.add(x);
                            chainRowIndices.add(y);
                            puzzlePieces[x][y].wasChanged = true;
                            // Only the first open slot grows; once all four slots of this
                            // direction are closed, later runs are still marked for removal but
                            // add to no slot.
                            if (!chain1Done)
                            {
                                horizontalChainLengths[0]++;
                                // Overwritten for each cell, so the label point ends at the run's
                                // last cell. For a run at first index 2 to 4 on second index 3
                                // with w = 113: X = 56.5 + 3 * 113 = 395 and Y = 457.65 + 339 =
                                // 796 after truncation.
                                horizontalAnimatedChainScoreX[0] = (int) ((puzzlePieceWidth * 0.50) + ((x - 1) * puzzlePieceWidth));
                                horizontalAnimatedChainScoreY[0] = (int) ((totalRows * puzzlePieceWidth * 0.45) + (y * puzzlePieceWidth));
                            }
                            else if (!chain2Done)
                            {
                                horizontalChainLengths[1]++;
                                horizontalAnimatedChainScoreX[1] = (int) ((puzzlePieceWidth * 0.50) + ((x - 1) * puzzlePieceWidth));
                                horizontalAnimatedChainScoreY[1] = (int) ((totalRows * puzzlePieceWidth * 0.45) + (y * puzzlePieceWidth));
                            }
                            else if (!chain3Done)
                            {
                                horizontalChainLengths[2]++;
                                horizontalAnimatedChainScoreX[2] = (int) ((puzzlePieceWidth * 0.50) + ((x - 1) * puzzlePieceWidth));
                                horizontalAnimatedChainScoreY[2] = (int) ((totalRows * puzzlePieceWidth * 0.45) + (y * puzzlePieceWidth));
                            }
                            else if (!chain4Done)
                            {
                                horizontalChainLengths[3]++;
                                horizontalAnimatedChainScoreX[3] = (int) ((puzzlePieceWidth * 0.50) + ((x - 1) * puzzlePieceWidth));
                                horizontalAnimatedChainScoreY[3] = (int) ((totalRows * puzzlePieceWidth * 0.45) + (y * puzzlePieceWidth));
                            }
                            x++;
                        }
                        // Growth stops at another type, the edge of the board or a cell an earlier
                        // scan of this pass claimed.
                        while (x < totalColumns && puzzlePieces[x][y].puzzlePieceType == matchedColor
                                && puzzlePieces[x][y].wasChanged == false);
                        // Closing each slot that has a length after the run sends the next run to
                        // the following slot.
                        if (horizontalChainLengths[0] > 0)
                        {
                            chain1Done = true;
                        }
                        if (horizontalChainLengths[1] > 0)
                        {
                            chain2Done = true;
                        }
                        if (horizontalChainLengths[2] > 0)
                        {
                            chain3Done = true;
                        }
                        if (horizontalChainLengths[3] > 0)
                        {
                            chain4Done = true;
                        }
                        // x already points past the run, so continue skips the step forward below.
                        continue;
                    }
                }
                x++;
            }
        }
    }

    /**
     * Same scan along the second index at every first index; the label X uses the cell's own first
     * index, without the -1 offset of the horizontal scan.
     */
    public void detectAllMatchesVertical()
    {
        for (int x = 0; x < totalColumns; x++)
        {
            int y = 0;
            while (y < totalRows - 2)
            {
                if (puzzlePieces[x][y].puzzlePieceType != 0 && puzzlePieces[x][y].puzzlePieceType != 15
                        && puzzlePieces[x][y].puzzlePieceType != 16 && puzzlePieces[x][y].puzzlePieceType != 17
                        && puzzlePieces[x][y].puzzlePieceType != 18 && puzzlePieces[x][y].puzzlePieceType != 19
                        && puzzlePieces[x][y].puzzlePieceType != 20 && puzzlePieces[x][y].puzzlePieceType != 90)
                {
                    if (puzzlePieces[x][y].puzzlePieceType == puzzlePieces[x][y + 1].puzzlePieceType
                            && puzzlePieces[x][y].puzzlePieceType == puzzlePieces[x][y + 2].puzzlePieceType
                            && puzzlePieces[x][y].wasChanged == false && puzzlePieces[x][y + 1].wasChanged == false
                            && puzzlePieces[x][y + 2].wasChanged == false)
                    {
                        int matchedColor = puzzlePieces[x][y].puzzlePieceType;
                        matchSound = true;
                        // while the piece are the same color, mark them
                        do
                        {
                            chainColumnIndices.add(x);
                            chainRowIndices.add(y);
                            puzzlePieces[x][y].wasChanged = true;
                            if (!chain1Done)
                            {
                                verticalChainLengths[0]++;
                                // The label point also ends on the run's last cell, here the
                                // lowest one on screen.
                                verticalAnimatedChainScoreX[0] = (int) ((puzzlePieceWidth * 0.50) + (x * puzzlePieceWidth));
                                verticalAnimatedChainScoreY[0] = (int) ((totalRows * puzzlePieceWidth * 0.45) + (y * puzzlePieceWidth));
                            }
                            else if (!chain2Done)
                            {
                                verticalChainLengths[1]++;
                                verticalAnimatedChainScoreX[1] = (int) ((puzzlePieceWidth * 0.50) + (x * puzzlePieceWidth));
                                verticalAnimatedChainScoreY[1] = (int) ((totalRows * puzzlePieceWidth * 0.45) + (y * puzzlePieceWidth));
                            }
                            else if (!chain3Done)
                            {
                                verticalChainLengths[2]++;
                                verticalAnimatedChainScoreX[2] = (int) ((puzzlePieceWidth * 0.50) + (x * puzzlePieceWidth));
                                verticalAnimatedChainScoreY[2] = (int) ((totalRows * puzzlePieceWidth * 0.45) + (y * puzzlePieceWidth));
                            }
                            else if (!chain4Done)
                            {
                                verticalChainLengths[3]++;
                                verticalAnimatedChainScoreX[3] = (int) ((puzzlePieceWidth * 0.50) + (x * puzzlePieceWidth));
                                verticalAnimatedChainScoreY[3] = (int) ((totalRows * puzzlePieceWidth * 0.45) + (y * puzzlePieceWidth));
                            }
                            y++;
                        }
                        while (y < totalRows && puzzlePieces[x][y].puzzlePieceType == matchedColor
                                && puzzlePieces[x][y].wasChanged == false);
                        // Same slot closing as the horizontal scan, on the vertical slots.
                        if (verticalChainLengths[0] > 0)
                        {
                            chain1Done = true;
                        }
                        if (verticalChainLengths[1] > 0)
                        {
                            chain2Done = true;
                        }
                        if (verticalChainLengths[2] > 0)
                        {
                            chain3Done = true;
                        }
                        if (verticalChainLengths[3] > 0)
                        {
                            chain4Done = true;
                        }
                        continue;
                    }
                }
                y++;
            }
        }
    }

    /**
     * One match pass: resets per-pass state, runs both scans with the preferred direction first,
     * scores each slot, turns marked cells into type 11 with a shrink animation, prepares the drop
     * snapshot and returns whether anything matched. When nothing matched it also ends the cascade
     * by checking for game over, resetting the combo and scheduling the 15-call input unblock.
     * Callers set fillHoles on a true result to carry the cascade on.
     */
    public boolean detectAllMatches()
    {

        // clear the lists since a re pass of the matrix is about to happen
        chainColumnIndices.clear();
        chainRowIndices.clear();
        // New zeroed arrays replace the previous pass's lengths and label points.
        horizontalChainLengths = new int[4];
        horizontalAnimatedChainScoreX = new int[4];
        horizontalAnimatedChainScoreY = new int[4];
        verticalChainLengths = new int[4];
        verticalAnimatedChainScoreX = new int[4];
        verticalAnimatedChainScoreY = new int[4];

        // All four slots open and no match recorded before the scans start.
        chain1Done = false;
        chain2Done = false;
        chain3Done = false;
        chain4Done = false;
        matchSound = false;

        // The first scan claims cells through wasChanged, so a cell shared by a horizontal and a
        // vertical run counts only for the direction scanned first, and the other run is taken
        // only if it still has three unclaimed cells in a row. The slot flags are reset between
        // the scans, giving each direction its own four slots.
        if (moveDirection == 1)
        {
            detectAllMatchesHorizontal();
            chain1Done = false;
            chain2Done = false;
            chain3Done = false;
            chain4Done = false;
            detectAllMatchesVertical();
        }
        else
        {
            detectAllMatchesVertical();
            chain1Done = false;
            chain2Done = false;
            chain3Done = false;
            chain4Done = false;
            detectAllMatchesHorizontal();
        }
        // Each slot scores 60 points per cell times the combo and gets a floating label at its
        // recorded point. Example: a run of 4 in the second pass of a cascade, with combo 2, gives
        // 4 * 60 * 2 = 480.
        if (horizontalChainLengths[0] > 0)
        {
            int points = (horizontalChainLengths[0] * 60) * comboMultiplier;
            score += points;
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this,
                    horizontalAnimatedChainScoreX[0], horizontalAnimatedChainScoreY[0], bitmapEmptyTile, points);
            animatedChainScores.add(animatedChainScore);
        }
        if (horizontalChainLengths[1] > 0)
        {
            int points = (horizontalChainLengths[1] * 60) * comboMultiplier;
            score += points;
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this,
                    horizontalAnimatedChainScoreX[1], horizontalAnimatedChainScoreY[1], bitmapEmptyTile, points);
            animatedChainScores.add(animatedChainScore);
        }
        if (horizontalChainLengths[2] > 0)
        {
            int points = (horizontalChainLengths[2] * 60) * comboMultiplier;
            score += points;
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this,
                    horizontalAnimatedChainScoreX[2], horizontalAnimatedChainScoreY[2], bitmapEmptyTile, points);
            animatedChainScores.add(animatedChainScore);
        }
        if (horizontalChainLengths[3] > 0)
        {
            int points = (horizontalChainLengths[3] * 60) * comboMultiplier;
            score += points;
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this,
                    horizontalAnimatedChainScoreX[3], horizontalAnimatedChainScoreY[3], bitmapEmptyTile, points);
            animatedChainScores.add(animatedChainScore);
        }
        if (verticalChainLengths[0] > 0)
        {
            int points = (verticalChainLengths[0] * 60) * comboMultiplier;
            score += points;
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this,
                    verticalAnimatedChainScoreX[0], verticalAnimatedChainScoreY[0], bitmapEmptyTile, points);
            animatedChainScores.add(animatedChainScore);
        }
        if (verticalChainLengths[1] > 0)
        {
            int points = (verticalChainLengths[1] * 60) * comboMultiplier;
            score += points;
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this,
                    verticalAnimatedChainScoreX[1], verticalAnimatedChainScoreY[1], bitmapEmptyTile, points);
            animatedChainScores.add(animatedChainScore);
        }
        if (verticalChainLengths[2] > 0)
        {
            int points = (verticalChainLengths[2] * 60) * comboMultiplier;
            score += points;
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this,
                    verticalAnimatedChainScoreX[2], verticalAnimatedChainScoreY[2], bitmapEmptyTile, points);
            animatedChainScores.add(animatedChainScore);
        }
        if (verticalChainLengths[3] > 0)
        {
            int points = (verticalChainLengths[3] * 60) * comboMultiplier;
            score += points;
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this,
                    verticalAnimatedChainScoreX[3], verticalAnimatedChainScoreY[3], bitmapEmptyTile, points);
            animatedChainScores.add(animatedChainScore);
        }
        // Claims only matter within this pass; left set, they would stop the same cells from
        // matching after the refill.
        int i, ii;
        // reset the wasChanged status of all the tested color positions
        for (i = 0; i < totalRows; i++)
        {
            for (ii = 0; ii < totalColumns; ii++)
            {
                puzzlePieces[i][ii].wasChanged = false;
            }
        }
        // Type 11 is the emptied state: the touch handler refuses it, fillHoles lifts it and
        // renewEmptyPuzzlePieces refills it.
        for (i = 0; i < chainColumnIndices.size(); i++)
        {
            // change value to that of an empty piece
            puzzlePieces[chainColumnIndices.get(i)][chainRowIndices.get(i)].puzzlePieceType = 11;
            puzzlePieces[chainColumnIndices.get(i)][chainRowIndices.get(i)].animationFrameCount = 0;
            puzzlePieces[chainColumnIndices.get(i)][chainRowIndices.get(i)].isAllowedToAnimateShrinkage = true;
        }


        // This will determine the falling puzzle tiles

        for (int y = 0; y < totalRows; y++) // reset all finite elements to not movable
        {
            // Every snapshot piece starts still at its live piece's position; emptied cells show
            // the empty tile so they read as gaps during the drop.
            for (int x = 0; x < totalColumns; x++)
            {
                fallingPuzzlePieces[y][x].x = puzzlePieces[y][x].x;
                fallingPuzzlePieces[y][x].y = puzzlePieces[y][x].y;
                fallingPuzzlePieces[y][x].speedMultiplier = 0;
                fallingPuzzlePieces[y][x].isAllowedToMove = false;
                if (puzzlePieces[y][x].puzzlePieceType == 11) // if current tile is empty
                {
                    fallingPuzzlePieces[y][x].bitmap = bitmapEmptyTile;
                }
                else
                {
                    fallingPuzzlePieces[y][x].bitmap = puzzlePieces[y][x].bitmap;
                }
            }
        }

        // For each line, starting at the last cell, find the first empty tile and mark the pieces before up to four
        // groups of consecutive empty tiles as falling; their speed is the total number of empty tiles they pass.
        for (int y = totalRows - 1; y >= 0; y--)
        {
            // Here y runs over the first index and x over the second; hit ends the scan of this
            // first index once its lowest emptied cell has been handled, because the groups above
            // are handled inside.
            boolean hit = false;
            for (int x = totalColumns - 1; x >= 0; x--)
            {
                // Example for one first index whose second index 0 to 8 holds P P P E P P E E P,
                // with E = type 11: the scan meets the E at 7 and counts emptyGroup1 = 2; the
                // pieces at 5 and 4 get speed 2; the E at 3 gives emptyGroup2 = 1; the pieces at
                // 2, 1 and 0 get speed 3, and index -1 ends the scan.
                if (puzzlePieces[y][x].puzzlePieceType == 11) // if current tile is empty
                {
                    int emptyGroup1 = 0; // counter for all consecutive empty tiles
                    while (x - emptyGroup1 >= 0 && puzzlePieces[y][x - emptyGroup1].puzzlePieceType == 11)
                    {
                        emptyGroup1++;
                    }
                    int offset1 = 1;
                    scan:
                    while (true)
                    {
                        // Walks up from the cell just above the first group of emptied cells;
                        // offset1 grows by one per piece passed.
                        int index1 = x - emptyGroup1 - offset1 + 1;
                        if (index1 < 0)
                        {
                            break;
                        }
                        // Pieces above only the first group move by that group's size.
                        if (puzzlePieces[y][index1].puzzlePieceType != 11)
                        {
                            fallingPuzzlePieces[y][index1].isAllowedToMove = true;
                            fallingPuzzlePieces[y][index1].speedMultiplier = emptyGroup1;
                            offset1++;
                            continue;
                        }
                        // Counts the second group, which starts right where the walk above
                        // stopped.
                        int emptyGroup2 = 0;
                        while (x - emptyGroup2 - emptyGroup1 - offset1 + 1 >= 0
                                && puzzlePieces[y][x - emptyGroup2 - emptyGroup1 - offset1 + 1].puzzlePieceType == 11)
                        {
                            emptyGroup2++;
                        }
                        int offset2 = 1;
                        int index2;
                        while (true)
                        {
                            // Continues upward just above the second group; index2 keeps its last
                            // value for the third-group count below.
                            index2 = x - emptyGroup2 + 1 - emptyGroup1 - offset1 + 1 - offset2;
                            if (index2 < 0)
                            {
                                break scan;
                            }
                            // The third group starts at this emptied cell.
                            if (puzzlePieces[y][index2].puzzlePieceType == 11)
                            {
                                break;
                            }
                            fallingPuzzlePieces[y][index2].isAllowedToMove = true;
                            fallingPuzzlePieces[y][index2].speedMultiplier = emptyGroup1 + emptyGroup2;
                            offset2++;
                        }
                        // Counts the third group from where the second walk stopped.
                        int emptyGroup3 = 0;
                        while (index2 - emptyGroup3 >= 0
                                && puzzlePieces[y][x - emptyGroup2 - emptyGroup1 - offset1 + 1 - emptyGroup3].puzzlePieceType == 11)
                        {
                            emptyGroup3++;
                        }
                        int offset3 = 1;
                        while (true)
                        {
                            // Pieces above three groups move by the sum of all three.
                            int index3 = index2 - offset3 - emptyGroup3 + 1;
                            if (index3 < 0)
                            {
                                break;
                            }
                            if (puzzlePieces[y][index3].puzzlePieceType != 11)
                            {
                                fallingPuzzlePieces[y][index3].isAllowedToMove = true;
                                fallingPuzzlePieces[y][index3].speedMultiplier = emptyGroup1 + emptyGroup2 + emptyGroup3;
                                offset3++;
                                continue;
                            }
                            // Counts the fourth group, the last one this scan considers.
                            int emptyGroup4 = 0;
                            while (index2 - emptyGroup3 + 1 - offset3 - emptyGroup4 >= 0
                                    && puzzlePieces[y][index2 - emptyGroup3 + 1 - offset3 - emptyGroup4].puzzlePieceType == 11)
                            {
                                emptyGroup4++;
                            }
                            int offset4 = 1;
                            while (true)
                            {
                                // Scanning stops at the next emptied cell after the fourth group,
                                // so at most four groups add to any piece's speed.
                                int index4 = index2 - emptyGroup3 + 1 - offset3 - emptyGroup4 + 1 - offset4;
                                if (index4 < 0 || puzzlePieces[y][index4].puzzlePieceType == 11)
                                {
                                    break;
                                }
                                fallingPuzzlePieces[y][index4].isAllowedToMove = true;
                                fallingPuzzlePieces[y][index4].speedMultiplier = emptyGroup1 + emptyGroup2 + emptyGroup3
                                        + emptyGroup4;
                                offset4++;
                            }
                            break;
                        }
                        break;
                    }
                    hit = true;
                }
                if (hit == true)
                {
                    break;
                }
            }

        }

        // a falling piece followed by an empty tile travels one extra cell
        for (int iii = 0; iii < totalRows; iii++)
        {
            // Empty tile here means a hole (type 0), not an emptied cell; a moving piece with a
            // hole right below it, at the next second index, goes from speed 2 to 3, for example.
            for (int iiii = 0; iiii < totalColumns; iiii++)
            {
                if (fallingPuzzlePieces[iii][iiii].isAllowedToMove)
                {
                    if (iiii + 1 < totalColumns)
                    {
                        if (puzzlePieces[iii][iiii + 1].puzzlePieceType == 0)
                        {
                            fallingPuzzlePieces[iii][iiii].speedMultiplier++;
                        }
                    }
                }
            }
        }

        // reset start and finish indices

        startTouchCellRowIndex = -1;
        // Cleared so the next gesture starts without a selection; ACTION_MOVE ignores events until
        // a new ACTION_DOWN picks a piece.
        startTouchCellColumnIndex = -1;
        finishTouchCellRowIndex = -1;
        finishTouchCellColumnIndex = -1;

        // The snapshot drop is scheduled after every pass, matched or not.
        fallingPuzzlePiecesTriggerFlagCount = 0;
        fallingPuzzlePiecesTriggerFlag = true;

        // A matching pass raises the combo after its own scoring, so the first pass of a cascade
        // scores at 1, the second at 2, and so on.
        if (chainColumnIndices.size() > 0 && chainRowIndices.size() > 0)
        {
            if (matchSound)
            {
                puzzleGameFragment.playSound(3); // play match sound
                comboMultiplier++;
            }
            return true;
        }
        else
        {
            // No run: the cascade is over. Game over is judged only here, so the whole cascade of
            // the last move is scored before the summary appears.
            checkGameCompletion();
            comboMultiplier = 1;
            isDisplayBlockedTrigger = true;
            isDisplayBlockedTriggerFrameCount = 0;
            return false;
        }
    }

    /**
     * Plays the swap started by the touch handler: for 9 calls it updates every piece, then
     * commits the swap in the array and puts both pieces exactly on their new cells. If neither
     * moved piece now stands in a line of three, the array entries go back but each piece stays
     * drawn where it arrived, with a reversed letter, so undoSwapPuzzlePieces animates them home;
     * otherwise a move is spent and the cascade begins.
     */
    public void swapPuzzlePieces() {
        if (swapAnimationInProgress == true) {
            swapAnimationFrameCount++;
            // update() is called on every piece, not only the two swapped ones.
            if (swapAnimationFrameCount <= 9) {
                for (int x = 0; x < totalColumns; x++) {
                    for (int y = 0; y < totalRows; y++) {
                        puzzlePieces[x][y].update();
                    }
                }
            } else {
                // The animation ends after 9 calls; the swap is resolved on the tenth.
                swapAnimationFrameCount = 0;
                swapAnimationInProgress = false;
                onePuzzlePieceIsSelected = false;
                // Both highlights go off whatever the outcome.
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].isSelected = false;
                // Exchanging the array entries, then placing each object on the saved coordinates
                // of its new cell, makes the array and the picture agree before the chain test.
                PuzzlePiece tempTile = puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex];
                PuzzlePiece tempTile2 = puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex];
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex] = tempTile;
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex] = tempTile2;
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].x = finishTouchCellX;
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].y = finishTouchCellY;
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].x = startTouchCellX;
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].y = startTouchCellY;

                // Only the two moved cells can be in a new line, so only they are tested.
                if (chainExistsStartCell() == false && chainExistsFinishCell() == false) {
                    // Puts the original objects back into their original cells in the array.
                    tempTile = puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex];
                    tempTile2 = puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex];
                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex] = tempTile;
                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex] = tempTile2;
                    // Each object is placed on its partner's cell, which is where the forward
                    // animation left it, so the undo animation starts from there.
                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].x = startTouchCellX;
                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].y = startTouchCellY;
                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].x = finishTouchCellX;
                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].y = finishTouchCellY;
                    // Reversing the letter of each piece makes the undo animation move it back the
                    // way it came.
                    if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection == 'a') {
                        puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'd';
                    } else if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection == 'd') {
                        puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'a';
                    } else if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection == 'w') {
                        puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 's';
                    } else if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection == 's') {
                        puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'w';
                    }
                    if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection == 'a') {
                        puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'd';
                    } else if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection == 'd') {
                        puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'a';
                    } else if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection == 'w') {
                        puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 's';
                    } else if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection == 's') {
                        puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'w';
                    }
                    // no chain was formed, so swap the puzzle pieces back
                    undoSwapAnimationFrameCount = 0;
                    // Sound 2 marks a rejected swap; sound 1 was played when the swap started.
                    undoSwapAnimationInProgress = true;
                    puzzleGameFragment.playSound(2);
                } else {
                    // Pieces that stay in place get the neutral letter.
                    puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'x';
                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'x';
                    // A new cascade starts, so all ten detection timers become available again.
                    timer1WasInvoked = false;
                    timer2WasInvoked = false;
                    timer3WasInvoked = false;
                    timer4WasInvoked = false;
                    timer5WasInvoked = false;
                    timer6WasInvoked = false;
                    timer7WasInvoked = false;
                    timer8WasInvoked = false;
                    timer9WasInvoked = false;
                    timer10WasInvoked = false;
                    // A move is spent only for a swap that matched; moveCount can reach 0 here,
                    // and the game ends once the cascade's last pass finds nothing.
                    moveCount--;
                    // The result isn't checked because a chain was already confirmed;
                    // moveDirection, still as the touch handler set it, decides which direction
                    // this first pass scans first.
                    detectAllMatches();
                    fillHoles = true;
                }
            }
        }
    }

    /**
     * Counts equal types in a straight line through the start cell, first along the second index
     * in both directions, then along the first index; it returns true as soon as either line
     * reaches 3. Example: equal types at second index 2, 3 and 4 with the start cell at 3 give 1 +
     * 1 + 1 = 3. It runs after the array swap, so it tests the piece that moved there.
     */
    public boolean chainExistsStartCell()
    {
        int extras = 1;
        int lengthOfChain = 1;
        // Each loop walks outward until it meets a different type or the edge; an emptied or hole
        // cell stops it like any other type.
        while (true)
        {
            if (startTouchCellColumnIndex - extras >= 0)
            {
                if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].puzzlePieceType == puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex
                        - extras].puzzlePieceType)
                {
                    lengthOfChain++;
                    extras++;
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        extras = 1;
        while (true)
        {
            if (startTouchCellColumnIndex + extras < totalColumns)
            {
                if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].puzzlePieceType == puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex
                        + extras].puzzlePieceType)
                {
                    lengthOfChain++;
                    extras++;
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        // A line of three along the second index is enough; the other axis isn't checked.
        if (lengthOfChain >= 3)
        {
            return true;
        }
        // The count restarts for the other axis, so cells on the two axes are never added
        // together.
        extras = 1;
        lengthOfChain = 1;
        while (true)
        {
            if (startTouchCellRowIndex - extras >= 0)
            {
                if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].puzzlePieceType == puzzlePieces[startTouchCellRowIndex
                        - extras][startTouchCellColumnIndex].puzzlePieceType)
                {
                    lengthOfChain++;
                    extras++;
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        extras = 1;
        while (true)
        {
            if (startTouchCellRowIndex + extras < totalColumns)
            {
                if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].puzzlePieceType == puzzlePieces[startTouchCellRowIndex
                        + extras][startTouchCellColumnIndex].puzzlePieceType)
                {
                    lengthOfChain++;
                    extras++;
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        if (lengthOfChain >= 3)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Same test as chainExistsStartCell for the other swapped cell; swapPuzzlePieces keeps the
     * swap if either cell forms a line.
     */
    public boolean chainExistsFinishCell()
    {
        int extras = 1;
        int lengthOfChain = 1;
        while (true)
        {
            if (finishTouchCellColumnIndex - extras >= 0)
            {
                if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex
                        - extras].puzzlePieceType)
                {
                    lengthOfChain++;
                    extras++;
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        extras = 1;
        while (true)
        {
            if (finishTouchCellColumnIndex + extras < totalColumns)
            {
                if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex
                        + extras].puzzlePieceType)
                {
                    lengthOfChain++;
                    extras++;
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        // Three along the second index already keeps the swap.
        if (lengthOfChain >= 3)
        {
            return true;
        }
        // Fresh count for the first-index axis.
        extras = 1;
        lengthOfChain = 1;
        while (true)
        {
            if (finishTouchCellRowIndex - extras >= 0)
            {
                if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == puzzlePieces[finishTouchCellRowIndex
                        - extras][finishTouchCellColumnIndex].puzzlePieceType)
                {
                    lengthOfChain++;
                    extras++;
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        extras = 1;
        while (true)
        {
            if (finishTouchCellRowIndex + extras < totalColumns)
            {
                if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == puzzlePieces[finishTouchCellRowIndex
                        + extras][finishTouchCellColumnIndex].puzzlePieceType)
                {
                    lengthOfChain++;
                    extras++;
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        if (lengthOfChain >= 3)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Plays the 9-call return of a rejected swap, then places both pieces back on their own cells,
     * clears their letters and the selection, and schedules the 15-call unblock, which also
     * rechecks that a move exists. No move is spent and no score changes.
     */
    public void undoSwapPuzzlePieces() {
        if (undoSwapAnimationInProgress == true) {
            undoSwapAnimationFrameCount++;
            // As in the forward swap, every piece is updated during these calls.
            if (undoSwapAnimationFrameCount <= 9) {
                for (int x = 0; x < totalColumns; x++) {
                    for (int y = 0; y < totalRows; y++) {
                        puzzlePieces[x][y].update();
                    }
                }
            } else {
                undoSwapAnimationFrameCount = 0;
                undoSwapAnimationInProgress = false;

                // The neutral letter stops both pieces from moving further.
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'x';
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'x';
                // Placing both pieces exactly on their own cells keeps the grid aligned with the
                // positions taken at creation.
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].x = finishTouchCellX;
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].y = finishTouchCellY;
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].x = startTouchCellX;
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].y = startTouchCellY;

                // Input stays blocked until the scheduled unblock fires 15 calls later.
                isDisplayBlocked = true;
                isDisplayBlockedTrigger = true;
                isDisplayBlockedTriggerFrameCount = 0;

                // Cleared so the next gesture starts with no selection.
                startTouchCellRowIndex = -1;
                startTouchCellColumnIndex = -1;
                finishTouchCellRowIndex = -1;
                finishTouchCellColumnIndex = -1;
            }
        }
    }

    /**
     * Refills every emptied (type 11) cell with a random type, hides it and drops a matching image
     * from above the board along that cell's first index. Cells are found from the bottom of each
     * first index upward, so dropSpeed numbers them 1, 2, 3 ... and each image starts that many
     * cells above the board's top edge.
     */
    public void renewEmptyPuzzlePieces()
    {
        int i, ii, xFinal, dropSpeed;
        boolean start = false;

        // i is the first index and ii the second; dropSpeed and xFinal restart for every first
        // index.
        for (i = totalRows - 1; i >= 0; i--)
        {
            start = false;
            dropSpeed = 0;
            xFinal = 0;
            for (ii = totalColumns - 1; ii >= 0; ii--)
            {
                // After fillHoles, emptied cells normally sit at the top of their first index, so
                // this finds them as a block.
                if (puzzlePieces[i][ii].puzzlePieceType == 11)
                {
                    // Refilled types are drawn at random without the no-three rule, so a refill
                    // can form new lines for the next timer to find.
                    int randomPieceIndex = getRandomNumber(1, uniquePuzzlePieceCount);

                    Bitmap bitmap = puzzlePiecesCodeValues.get(randomPieceIndex);
                    Bitmap[] bitmapShrink = puzzlePiecesShrinkCodeValues.get(randomPieceIndex);

                    puzzlePieces[i][ii].puzzlePieceType = randomPieceIndex;
                    puzzlePieces[i][ii].bitmap = bitmap;
                    puzzlePieces[i][ii].bitmapShrink = bitmapShrink;
                    // Hidden until a dropping image finishes.
                    puzzlePieces[i][ii].isAllowedToDisplay = false;

                    // xModified equals 8 - ii for every ii from 0 to 8, so xFinal = 9 - (8 - ii) =
                    // ii + 1 for the lowest emptied cell found, and every new image along that
                    // first index shares it. Example: emptied cells at second index 0 to 2 give
                    // xFinal 3 for all three.
                    int xModified = 0;
                    if (ii == 0)
                    {
                        xModified = 8;
                    }
                    if (ii == 1)
                    {
                        xModified = 7;
                    }
                    if (ii == 2)
                    {
                        xModified = 6;
                    }
                    if (ii == 3)
                    {
                        xModified = 5;
                    }
                    if (ii == 4)
                    {
                        xModified = 4;
                    }
                    if (ii == 5)
                    {
                        xModified = 3;
                    }
                    if (ii == 6)
                    {
                        xModified = 2;
                    }
                    if (ii == 7)
                    {
                        xModified = 1;
                    }
                    if (ii == 8)
                    {
                        xModified = 0;
                    }

                    if (start == false)
                    {
                        xFinal = totalColumns - xModified;
                        start = true;
                    }

                    // 1 for the lowest emptied cell found, rising by one for each cell above it.
                    dropSpeed++;

                    // The start height is the board top minus dropSpeed cells: with w = 113 the
                    // first image starts at 457.65 - 113 = 344 px after truncation, the second at
                    // 231.
                    NewFallingPuzzlePiece newFallingPuzzlePiece = new NewFallingPuzzlePiece(this,
                            (float) ((i * puzzlePieceWidth) + (puzzlePieceWidth * 0.27)),
                            (int) (-(dropSpeed * puzzlePieceWidth) + (totalRows * puzzlePieceWidth * 0.45)),
                            bitmap);
                    // Integer division, e.g. 113 / 9 = 12.
                    newFallingPuzzlePiece.ySpeed = puzzlePieceWidth / 9;
                    newFallingPuzzlePiece.speedMultiplier = xFinal;
                    newFallingPuzzlePiece.isTriggered = false;
                    newFallingPuzzlePiece.triggerFrameCount = 0;
                    // Thresholds by order found: first image 2, second 4, third and later 3.
                    newFallingPuzzlePiece.triggerFrameCountThreshold = (2 * dropSpeed);
                    if (dropSpeed >= 3)
                    {
                        newFallingPuzzlePiece.triggerFrameCountThreshold = (3);
                    }
                    newFallingPuzzlePieces.add(newFallingPuzzlePiece);
                }
            }
        }
    }

    /**
     * After a 15-call wait, moves every emptied (type 11) cell toward second index 0 by exchanging
     * type, bitmap and shrink frames with the cell above, so intact pieces settle downward. The
     * PuzzlePiece objects and their positions stay put; only what they show moves. It then
     * requests a refill and starts the next detection timer.
     */
    public void fillHoles() {
        if (fillHoles == true) {
            fillHolesFrameCount++;
            if (fillHolesFrameCount >= 15) {
                // One pass carries the top cell of a stacked group all the way up, but the cells
                // below it only exchange with each other, so each further stacked cell needs
                // another pass; 12 passes cover a full line of 9.
                int doTimes = 12;
                Bitmap tempBitmap = null;
                Bitmap[] tempBitmapShrink = null;
                int tempInt;
                for (int y = 0; y < doTimes; y++) {
                    for (int x = totalColumns - 1; x >= 0; x--) // for each column horizontally
                    {
                        for (int yy = totalRows - 1; yy >= 0; yy--) // for each row vertically
                        {
                            // Scanning from the bottom means an emptied cell that moves up is met
                            // again one step higher in the same pass.
                            if (puzzlePieces[x][yy].puzzlePieceType == 11) // if an empty puzzle piece is encountered
                            {
                                if (yy - 1 >= 0)// exclude the pieces already on top since there is no other pieces
                                // above that
                                {
                                    // When the tile above reports isVisible false, the exchange
                                    // skips it and uses the cell two above; if that cell is off
                                    // the board or also not visible, the emptied cell stays where
                                    // it is and is refilled there.
                                    if (puzzleGameTiles[x][yy - 1].isVisible != false) {
                                        // simple exchange
                                        tempInt = puzzlePieces[x][yy].puzzlePieceType;
                                        tempBitmap = puzzlePieces[x][yy].bitmap;
                                        tempBitmapShrink = puzzlePieces[x][yy].bitmapShrink;

                                        int tempInt2 = puzzlePieces[x][yy - 1].puzzlePieceType;
                                        Bitmap tempBitmap2 = puzzlePieces[x][yy - 1].bitmap;
                                        Bitmap[] tempBitmapShrink2 = puzzlePieces[x][yy - 1].bitmapShrink;

                                        puzzlePieces[x][yy - 1].bitmap = tempBitmap;
                                        puzzlePieces[x][yy - 1].bitmapShrink = tempBitmapShrink;
                                        puzzlePieces[x][yy - 1].puzzlePieceType = tempInt;
                                        puzzlePieces[x][yy].bitmap = tempBitmap2;
                                        puzzlePieces[x][yy].bitmapShrink = tempBitmapShrink2;
                                        puzzlePieces[x][yy].puzzlePieceType = tempInt2;
                                    } else {
                                        if (yy - 2 >= 0 && puzzleGameTiles[x][yy - 2].isVisible != false) {
                                            // simple exchange
                                            tempInt = puzzlePieces[x][yy].puzzlePieceType;
                                            tempBitmap = puzzlePieces[x][yy].bitmap;
                                            tempBitmapShrink = puzzlePieces[x][yy].bitmapShrink;

                                            int tempInt2 = puzzlePieces[x][yy - 2].puzzlePieceType;
                                            Bitmap tempBitmap2 = puzzlePieces[x][yy - 2].bitmap;
                                            Bitmap[] tempBitmapShrink2 = puzzlePieces[x][yy - 2].bitmapShrink;

                                            puzzlePieces[x][yy - 2].bitmap = tempBitmap;
                                            puzzlePieces[x][yy - 2].bitmapShrink = tempBitmapShrink;
                                            puzzlePieces[x][yy - 2].puzzlePieceType = tempInt;
                                            puzzlePieces[x][yy].bitmap = tempBitmap2;
                                            puzzlePieces[x][yy].bitmapShrink = tempBitmapShrink2;
                                            puzzlePieces[x][yy].puzzlePieceType = tempInt2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


                // Cleared so the wait restarts the next time a pass sets fillHoles.
                fillHolesFrameCount = 0;
                fillHoles = false;

                // allow the empty puzzle pieces to be renewed
                renewEmptyPuzzlePiecesFrameCount = 0;
                // renewEmptyPiecesOrDetectMatches runs later in the same onDraw call, so the
                // refill happens on this very call.
                renewEmptyPuzzlePieces = true;

                // schedule a timer for detecting new matches
                if (timer1WasInvoked == false) {
                    // The first unused of the ten timers is started; once all ten are used since
                    // the last reset, no timer starts.
                    timer1WasInvoked = true;
                    timer1Flag = true;
                    timer1FrameCount = 0;
                } else if (timer2WasInvoked == false) {
                    timer2WasInvoked = true;
                    timer2Flag = true;
                    timer2FrameCount = 0;
                } else if (timer3WasInvoked == false) {
                    timer3WasInvoked = true;
                    timer3Flag = true;
                    timer3FrameCount = 0;
                } else if (timer4WasInvoked == false) {
                    timer4WasInvoked = true;
                    timer4Flag = true;
                    timer4FrameCount = 0;
                } else if (timer5WasInvoked == false) {
                    timer5WasInvoked = true;
                    timer5Flag = true;
                    timer5FrameCount = 0;
                } else if (timer6WasInvoked == false) {
                    timer6WasInvoked = true;
                    timer6Flag = true;
                    timer6FrameCount = 0;
                } else if (timer7WasInvoked == false) {
                    timer7WasInvoked = true;
                    timer7Flag = true;
                    timer7FrameCount = 0;
                } else if (timer8WasInvoked == false) {
                    timer8WasInvoked = true;
                    timer8Flag = true;
                    timer8FrameCount = 0;
                } else if (timer9WasInvoked == false) {
                    timer9WasInvoked = true;
                    timer9Flag = true;
                    timer9FrameCount = 0;
                } else if (timer10WasInvoked == false) {
                    timer10WasInvoked = true;
                    timer10Flag = true;
                    timer10FrameCount = 0;
                }
            }
        }
    }

    /**
     * Ends the game when the move budget is used up; it is called only from the no-match branch of
     * detectAllMatches, so only once a cascade has settled. The rank request is sent before the
     * summary screen opens, and its answer updates the statistics later.
     */
    public void checkGameCompletion() {

        // At or below zero, so a budget that started at 0 ends the game on the first settled pass.
        if (moveCount <= 0) {
            gameOverStatus = 1;
            isGameOver = true;
            puzzleGameFragment.playSound(4); // game over
            Log.i("INFO", "-------------------------");
            Log.i("INFO", "Current Score : " + score);
            Log.i("INFO", "-------------------------");
            // Asynchronous: this returns at once, and a listener fills in the rank after the
            // summary screen is already showing.
            getLeaderboardRank();
            puzzleGameFragment.displayGameSummaryScreen(score);
        }

    }

    /**
     * Pixels per density-independent pixel, used to size and place text.
     */
    public float getDisplayDensity() {
        return (this.getResources().getDisplayMetrics().density);
    }


    /**
     * Returns a uniform integer from min to max inclusive. Example for 1 to 6: Math.random() =
     * 0.99 gives floor(5.94 + 1) = 6.
     */
    public int getRandomNumber(int min, int max) {
        return (int) Math.floor(Math.random() * (max - min + 1) + min);
    }

    /**
     * Sends a GET request, since the JsonObjectRequest body is null, carrying the app id, the
     * stored e-mail address, the score and the stored location id, with the two stored strings
     * URL-encoded. The success listener passes rank, total score and daily high score to the
     * fragment as text; a failed call or a response missing any of the three values passes three
     * placeholders instead.
     */
    public void getLeaderboardRank() {

        Log.i("INFO", "Get Leaderboard Rank");

        // Both values come from the app's private SharedPreferences under fixed keys.
        SharedPreferences sharedPreferences = getContext().getApplicationContext()
                .getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        // The score is an int, so it needs no encoding; the stored strings go through Uri.encode
        // so characters such as @ or & can't break the query.
        String URL = "https://api.puzzlescores.example/ws/mobile/getleaderboardrank.php?appid="
                + AppManager.getInstance().getAppId()
                + "&email=" + Uri.encode(userEmailAddress)
                + "&score=" + this.score
                + "&locationid=" + Uri.encode(locationId);

        Response.Listener successListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Get Leaderboard Rank) = [" + response.toString() + "]");
                try
                {
                    // getInt throws JSONException when a key is missing or its value can't be read
                    // as a number, which routes to the placeholder branch.
                    int rank = response.getInt("rank");
                    int totalScore = response.getInt("totalScore");
                    int dailyHighScore = response.getInt("dailyHighScore");
                    puzzleGameFragment.updateLeaderboardStatistics(String.valueOf(rank), String.valueOf(totalScore), String.valueOf(dailyHighScore));
                }
                catch (JSONException exception)
                {
                    Log.i("INFO", "Error Parsing JSON (Get Leaderboard Rank)... Message [" + exception.getMessage() + "]");
                    puzzleGameFragment.updateLeaderboardStatistics("---", "---", "---");
                }
            }
        };

        // Network, server and parse failures detected by Volley all end here with the same
        // placeholders.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Leaderboard Rank)... Error Message [" + error.getMessage() + "]");
                puzzleGameFragment.updateLeaderboardStatistics("---", "---", "---");
            }
        };

        // Handed to AppManager's shared request queue, which runs it off the calling thread.
        JsonObjectRequest request = new JsonObjectRequest(URL, null, successListener, errorListener);
        // Caching is off so every game over asks the server for a fresh rank.
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "]");
    }
}
