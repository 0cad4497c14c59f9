package com.zenvemex.AllPaws.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The points of a cleared chain, shown centred on it and rising a little for the frames GameView
 * keeps it.
 */
public class AnimatedChainScore {

    GameView gameView;
    float x, y;
    Bitmap bitmap;
    int score;
    public int animationFrameCount;

    public AnimatedChainScore(GameView gameView, int x, int y, Bitmap bitmap, int score) {

        this.gameView = gameView;
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
        this.score = score;

    }

    public void update() {

        animationFrameCount++;
        y -= gameView.puzzlePieceWidth / 24f;

    } // update

    public void draw(Canvas canvas) {

        String text = "+" + score;
        canvas.drawText(text, x - gameView.textPaint.measureText(text) * 0.5f + gameView.puzzlePieceWidth * 0.27f, y + gameView.puzzlePieceWidth * 0.5f, gameView.textPaint);

    } // draw

}
