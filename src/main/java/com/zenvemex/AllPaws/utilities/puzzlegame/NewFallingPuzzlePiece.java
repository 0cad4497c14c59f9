package com.zenvemex.AllPaws.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A new piece dropping in from above the board onto a refilled cell: it waits
 * triggerFrameCountThreshold frames, then falls like a FallingPuzzlePiece and counts its moving
 * frames; GameView removes it after nine.
 */
public class NewFallingPuzzlePiece extends FallingPuzzlePiece {

    public boolean isTriggered;
    public int triggerFrameCount, triggerFrameCountThreshold, animationFrameCount;

    public NewFallingPuzzlePiece(GameView gameView, float x, float y, Bitmap bitmap) {

        super(gameView, x, y, bitmap);
        isAllowedToMove = true;

    }

    @Override
    public void update() {

        if (!isTriggered) {

            triggerFrameCount++;
            isTriggered = triggerFrameCount >= triggerFrameCountThreshold;
            return;

        } // if

        super.update();
        animationFrameCount++;

    } // update

    /**
     * Shown only once it has come down to the board, so it never covers the title and the score.
     */
    @Override
    public void draw(Canvas canvas) {

        if (y >= (int) (gameView.totalRows * gameView.puzzlePieceWidth * 0.45)) { super.draw(canvas); }

    } // draw

}
