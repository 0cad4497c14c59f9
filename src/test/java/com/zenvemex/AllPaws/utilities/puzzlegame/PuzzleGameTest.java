package com.zenvemex.AllPaws.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvemex.AllPaws.AppTest;
import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.fragments.PuzzleGameMainFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The puzzle game as a user plays it: opened from More, the board read as the user sees its
 * colours (piece types), swipes sent to the game view and its frames advanced by the screen's
 * redraw loop on the main looper's clock; the view is drawn when invalidated, as a display would.
 */
public class PuzzleGameTest extends AppTest {

    PuzzleGameMainFragment game;
    GameView view;
    /** The texts the game view drew on its last frame. */
    String hud = "";

    private void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        if (view != null && shadowOf(view).wasInvalidated()) {
            shadowOf(view).clearWasInvalidated();
            Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            view.draw(canvas);
            ShadowCanvas drawn = shadowOf(canvas);
            hud = "";
            for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
                hud += drawn.getDrawnTextEvent(i).text + "|";
            }
        }
    }

    /** Runs frames until the condition holds. */
    private void play(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); frame()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /** Opens the game from More and presses Play on its splash screen. */
    private void open(TabsActivity tabs, int moves) throws Exception {
        game = (PuzzleGameMainFragment) openMoreEntry(tabs, "Puzzle Game");
        final ViewGroup board = game.getView().findViewById(R.id.frame_puzzle_game_board);
        final View splash = game.getView().findViewById(R.id.layout_puzzle_game_splash);
        play("the splash screen", () -> {
            view = board.getChildCount() > 0 ? (GameView) board.getChildAt(0) : null;
            return splash.getVisibility() == View.VISIBLE;
        });
        assertTrue(textOf(splash).startsWith("Puzzle Game\n"));
        game.moves = moves;
        game.getView().findViewById(R.id.button_puzzle_game_play).performClick();
        play("the board", () -> hud.contains("Moves: " + moves));
        assertEquals(View.GONE, splash.getVisibility());
    }

    private int type(int column, int row) {
        return view.puzzlePieces[column][row].puzzlePieceType;
    }

    private int cleared() {
        int count = 0;
        for (int column = 0; column < 9; column++) {
            for (int row = 0; row < 9; row++) {
                count += type(column, row) == 11 ? 1 : 0;
            }
        }
        return count;
    }

    /** Swipes the piece one cell over, as a finger would. */
    private void swipe(int column, int row, int columns, int rows) throws Exception {
        PuzzlePiece piece = view.puzzlePieces[column][row];
        float x = piece.x + view.puzzlePieceWidth / 2, y = piece.y + view.puzzlePieceWidth / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        x += columns * view.puzzlePieceWidth;
        y += rows * view.puzzlePieceWidth;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue("the swap starts", view.swapAnimationInProgress);
    }

    /** Plays until the board takes input again (or the game is over). */
    private void settle() throws Exception {
        play("the board to settle", () -> !view.isDisplayBlocked || view.isGameOver);
    }

    /** Lays out the board: one string per row, a digit per column (the holes stay holes). */
    private void arrange(String... rows) {
        for (int column = 0; column < 9; column++) {
            for (int row = 0; row < 9; row++) {
                if (type(column, row) != 0) {
                    int type = rows[row].charAt(column) - '0';
                    view.puzzlePieces[column][row].puzzlePieceType = type;
                    view.puzzlePieces[column][row].bitmap = view.puzzlePiecesCodeValues.get(type);
                    view.puzzlePieces[column][row].bitmapShrink = view.puzzlePiecesShrinkCodeValues.get(type);
                }
            }
        }
    }

    /** Whether the cell is in a run of three or more along either axis. */
    private static boolean inRun(int[][] board, int column, int row) {
        int across = 1, down = 1;
        for (int k = column - 1; k >= 0 && board[k][row] == board[column][row]; k--) { across++; }
        for (int k = column + 1; k < 9 && board[k][row] == board[column][row]; k++) { across++; }
        for (int k = row - 1; k >= 0 && board[column][k] == board[column][row]; k--) { down++; }
        for (int k = row + 1; k < 9 && board[column][k] == board[column][row]; k++) { down++; }
        return across >= 3 || down >= 3;
    }

    /** Finds a swap of two neighbouring pieces that lines up three, makes it and plays it out. */
    private void swapValidly() throws Exception {
        for (int column = 0; column < 9; column++) {
            for (int row = 0; row < 9; row++) {
                for (int[] step : new int[][] {{1, 0}, {0, 1}}) {
                    int column2 = column + step[0], row2 = row + step[1];
                    if (column2 > 8 || row2 > 8 || type(column, row) == 0 || type(column2, row2) == 0) {
                        continue;
                    }
                    int[][] board = new int[9][];
                    for (int c = 0; c < 9; c++) {
                        board[c] = new int[] {type(c, 0), type(c, 1), type(c, 2), type(c, 3), type(c, 4), type(c, 5), type(c, 6), type(c, 7), type(c, 8)};
                    }
                    board[column][row] = type(column2, row2);
                    board[column2][row2] = type(column, row);
                    if (inRun(board, column, row) || inRun(board, column2, row2)) {
                        swipe(column, row, step[0], step[1]);
                        settle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("No move on the board");
    }

    /** Plays until the moves run out and returns the summary once the rank is in. */
    private String playOut() throws Exception {
        while (!view.isGameOver) {
            swapValidly();
        }
        final View summary = game.getView().findViewById(R.id.layout_puzzle_game_summary);
        play("the rank", () -> summary.getVisibility() == View.VISIBLE && !textOf(summary).contains("..."));
        return textOf(summary);
    }

    /** The rank among the seeded scores of Main Street (4200 and 600 by the member, 1500). */
    private static int rank(int score) {
        return 1 + (4200 > score ? 1 : 0) + (1500 > score ? 1 : 0) + (600 > score ? 1 : 0);
    }

    @Test
    public void whenTheMovesRunOutTheSummaryShowsTheScoreAndItsRankAndABetterGameRanksHigher() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "member@example.com", "wash1234");
        open(tabs, 1);
        String summary = playOut();
        int first = view.score;
        assertTrue(hud, hud.contains("Score: " + first + "|Moves: 0|"));
        assertEquals("Score: " + first + "\nRank: " + rank(first) + "\nYour Total Score: " + (4800 + first)
                + "\nToday's High Score: " + first + "\nPlay Again\n", summary);
        JSONArray scores = server.data().getJSONArray("puzzleScores");
        assertEquals(4, scores.length());
        assertEquals("member@example.com SPK-1 " + first, scores.getJSONObject(3).getString("email") + " "
                + scores.getJSONObject(3).getString("locationId") + " " + scores.getJSONObject(3).getInt("score"));

        // A game with enough moves to pass the next better score (each valid swap scores 180 or more).
        int next = first < 600 ? 600 : first < 1500 ? 1500 : 4200;
        game.moves = next / 180 + 1;
        game.getView().findViewById(R.id.button_puzzle_game_play_again).performClick();
        play("the new board", () -> hud.contains("Score: 0|Moves: " + game.moves + "|"));
        summary = playOut();
        int second = view.score;
        assertTrue(second > next);
        assertTrue(rank(second) < rank(first));
        assertEquals("Score: " + second + "\nRank: " + rank(second) + "\nYour Total Score: " + (4800 + first + second)
                + "\nToday's High Score: " + second + "\nPlay Again\n", summary);
    }

    @Test
    public void anInvalidSwapIsUndoneForFreeAValidOneClearsScoresAndRefillsAndItsCascadeScoresDouble() throws Exception {
        open(startAt("Sparkle Wash Main Street"), 20);
        // The game needs 475 px; the 320 px screen gets it scaled down to fit.
        assertEquals(475, view.getWidth());
        assertEquals(320, Math.round(view.getWidth() * view.getScaleX()));
        assertTrue(hud, hud.contains("Score: 0|Moves: 20|"));
        arrange(".23...34.",
                "341234123",
                "123412341",
                "361234123",
                "..34123..",
                "351234123",
                "153412341",
                "665234123",
                ".23...34.");

        // 3 and 4 side by side line up nothing: they go back and nothing is charged.
        swipe(6, 2, 1, 0);
        settle();
        assertEquals(3, type(6, 2));
        assertEquals(4, type(7, 2));
        assertTrue(hud, hud.contains("Score: 0|Moves: 20|"));

        // The 6 and 5 of row 7 swapped line up the 5s of column 1 (rows 5 to 7): 3 x 60 x combo 1.
        swipe(1, 7, 1, 0);
        play("the chain cleared", () -> view.score > 0);
        assertEquals(180, view.score);
        assertEquals(3, cleared());
        assertEquals("11 11 11", type(1, 5) + " " + type(1, 6) + " " + type(1, 7));
        // The pieces above fall past the hole in row 4 and new ones fill the top of the column.
        play("the refill", () -> cleared() == 0);
        assertEquals("2 4 2 6 2", type(1, 3) + " " + type(1, 5) + " " + type(1, 6) + " " + type(1, 7) + " " + type(1, 8));
        for (int row = 0; row < 3; row++) {
            assertTrue(type(1, row) >= 1 && type(1, row) <= 6);
        }
        // The 6 that fell to row 7 lines up with the 6s beside it: a cascade at combo 2.
        play("the cascade", () -> view.score > 180);
        assertTrue(cleared() >= 3);
        assertEquals("11 11 11", type(0, 7) + " " + type(1, 7) + " " + type(2, 7));
        assertEquals(180 + cleared() * 60 * 2, view.score);
        settle();
        assertTrue(hud, hud.contains("Moves: 19|"));
        assertEquals(0, cleared());
    }

}
