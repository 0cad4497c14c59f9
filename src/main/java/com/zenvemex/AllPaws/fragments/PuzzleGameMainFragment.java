/*
 * Runs the puzzle game screen in three phases. onViewCreated wires the splash and summary buttons,
 * asks AppManager to preload images and polls the bitmap cache every 100 ms. Once all eight style
 * images are cached, showGame adds a GameView, scaling it down on narrow screens, and starts a
 * self-repeating frame loop on the main-thread handler. GameView calls back into playSound,
 * displaySplashScreen and displayGameSummaryScreen, and the two buttons call its startGame and
 * resetGame. onDestroyView cancels every pending post and frees the tone generator.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Fragment;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.zenvemex.AllPaws.utilities.puzzlegame.GameView;

import org.json.JSONObject;

/**
 * The puzzle game's screen: loads the game's images into AppManager's bitmap cache, then shows
 * GameView and redraws it about 30 times a second (each onDraw is one step of the game), and
 * shows the splash and summary screens GameView asks for.
 */
public class PuzzleGameMainFragment extends Fragment {

    /** GameView needs cells of at least 50 px: 9.5 cells wide, the board ending at 13.05 cells. */
    static final int GAME_WIDTH = 475;
    /**
     * 653 is 13.05 cells of 50 px, which is 652.5, rounded up.
     */
    static final int GAME_HEIGHT = 653;
    /**
     * 1000 / 33 gives about 30.3 frames a second.
     */
    static final int FRAME_MILLISECONDS = 33;
    static final String[] IMAGE_KEYS = {"puzzleGameBackgroundImageUrl", "puzzleGameTitleImageUrl",
            "puzzleGamePiece1RetinaImageUrl", "puzzleGamePiece2RetinaImageUrl", "puzzleGamePiece3RetinaImageUrl",
            "puzzleGamePiece4RetinaImageUrl", "puzzleGamePiece5RetinaImageUrl", "puzzleGamePiece6RetinaImageUrl"};
    /** 1 swap, 2 swap undone, 3 chain cleared, 4 game over. */
    static final int[] TONES = {ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_NACK, ToneGenerator.TONE_PROP_ACK,
            ToneGenerator.TONE_PROP_BEEP2};

    /**
     * Six kinds of piece, one for each piece image key in IMAGE_KEYS.
     */
    public int uniquePuzzlePieceCount = 6;
    public int moves = 20;

    GameView gameView;
    FrameLayout gameContainer;
    View splashScreen;
    View summaryScreen;
    TextView summaryScore;
    TextView summaryRank;
    TextView summaryTotalScore;
    TextView summaryDailyHighScore;
    ToneGenerator toneGenerator;
    /**
     * Bound to the main looper, so every posted runnable touches views on the UI thread. One
     * removeCallbacksAndMessages call stops the polling, the frame loop and any pending screen
     * changes.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    final Runnable waitForImages = new Runnable() {

        @Override
        public void run() {

            // Polls with no limit; if the images never arrive, only onDestroyView stops it.
            if (imagesLoaded()) { showGame(); } else { handler.postDelayed(this, 100); }

        } // run

    };

    final Runnable nextFrame = new Runnable() {

        @Override
        public void run() {

            gameView.invalidate();
            // Rescheduled after each invalidate, so frames are at least 33 ms apart and the loop
            // runs until onDestroyView.
            handler.postDelayed(this, FRAME_MILLISECONDS);

        } // run

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_puzzle_game_main, container, false);

    } // onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PuzzleGameMainFragment onViewCreated...");
        gameContainer = view.findViewById(R.id.frame_puzzle_game_board);
        splashScreen = view.findViewById(R.id.layout_puzzle_game_splash);
        summaryScreen = view.findViewById(R.id.layout_puzzle_game_summary);
        summaryScore = view.findViewById(R.id.text_puzzle_game_summary_score);
        summaryRank = view.findViewById(R.id.text_puzzle_game_summary_rank);
        summaryTotalScore = view.findViewById(R.id.text_puzzle_game_summary_total_score);
        summaryDailyHighScore = view.findViewById(R.id.text_puzzle_game_summary_daily_high_score);
        ((TextView) view.findViewById(R.id.text_puzzle_game_splash_title)).setText(getArguments().getString("MENU_ITEM_TITLE"));
        ((TextView) view.findViewById(R.id.text_puzzle_game_splash_rules)).setText("Swap two neighbouring pieces to line up three or more of a kind, before your moves run out.");

        view.findViewById(R.id.button_puzzle_game_play).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {

                splashScreen.setVisibility(View.GONE);
                gameView.startGame();

            } // onClick

        });
        view.findViewById(R.id.button_puzzle_game_play_again).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {

                summaryScreen.setVisibility(View.GONE);
                gameView.resetGame();

            } // onClick

        });

        // ToneGenerator's constructor throws a RuntimeException when it cannot be created.
        // toneGenerator then stays null, and playSound plays nothing. 60 is the volume out of 100.
        try { toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60); } catch (RuntimeException exception) { Log.i("INFO", "No Tones... " + exception); }
        AppManager.getInstance().preloadImages();
        // Run once directly, so images that are already cached show the game at once instead of
        // after a 100 ms wait.
        waitForImages.run();

    } // onViewCreated

    @Override
    public void onDestroyView() {

        // Clears every queued frame and screen post, so none of them runs against views that are
        // being torn down.
        handler.removeCallbacksAndMessages(null);
        if (toneGenerator != null) { toneGenerator.release(); toneGenerator = null; }
        super.onDestroyView();

    } // onDestroyView

    boolean imagesLoaded() {

        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
        for (String key : IMAGE_KEYS) {

            // The cache is checked by each image's URL from the styles object, and one missing
            // image ends the check with false.
            if (!AppManager.getInstance().bitmapCacheContainsImage(styles.optString(key))) { return false; }

        } // for
        return true;

    } // imagesLoaded

    /**
     * A screen narrower than the game gets the game at its least size, scaled down to fit.
     */
    void showGame() {

        gameView = new GameView(getActivity(), null, this);
        int width = getResources().getDisplayMetrics().widthPixels;
        // For example, a 360 px wide screen gives a scale of 360 / 475, about 0.758, so the 475 by
        // 653 view is drawn at about 360 by 495. Wider screens get the container's default layout
        // params.
        if (width < GAME_WIDTH) {

            gameView.setLayoutParams(new FrameLayout.LayoutParams(GAME_WIDTH, GAME_HEIGHT));
            // A pivot at the top-left corner keeps the shrunk view anchored there instead of
            // shrinking toward its centre.
            gameView.setPivotX(0);
            gameView.setPivotY(0);
            gameView.setScaleX((float) width / GAME_WIDTH);
            gameView.setScaleY((float) width / GAME_WIDTH);

        } // if
        gameContainer.addView(gameView);
        // Started only now, since nextFrame dereferences gameView.
        nextFrame.run();

    } // showGame

    public void playSound(int soundId) {

        // soundId 1 to 4 picks TONES[soundId - 1], so 3 plays TONE_PROP_ACK for 150 ms. Any other
        // id, or a missing generator, plays nothing.
        if (toneGenerator != null && soundId >= 1 && soundId <= TONES.length) { toneGenerator.startTone(TONES[soundId - 1], 150); }

    } // playSound

    /** Called from GameView's onDraw, so the screen changes on the next turn of the main loop. */
    public void displaySplashScreen() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                splashScreen.setVisibility(View.VISIBLE);

            } // run

        });

    } // displaySplashScreen

    public void displayGameSummaryScreen(final int score) {

        // Posted for the same reason as the splash screen; score is final so the runnable can
        // capture it.
        handler.post(new Runnable() {

            @Override
            public void run() {

                summaryScore.setText("Score: " + score);
                // The leaderboard rows show "..." until a later call to
                // updateLeaderboardStatistics puts values in.
                updateLeaderboardStatistics("...", "...", "...");
                summaryScreen.setVisibility(View.VISIBLE);

            } // run

        });

    } // displayGameSummaryScreen

    public void updateLeaderboardStatistics(String rank, String totalScore, String dailyHighScore) {

        // getView is null before the view exists and after it is destroyed, and the text updates
        // are skipped then.
        if (getView() == null) { return; }
        summaryRank.setText("Rank: " + rank);
        summaryTotalScore.setText("Your Total Score: " + totalScore);
        summaryDailyHighScore.setText("Today's High Score: " + dailyHighScore);

    } // updateLeaderboardStatistics

}
