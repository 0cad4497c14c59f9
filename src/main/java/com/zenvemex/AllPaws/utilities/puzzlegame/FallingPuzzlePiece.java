package com.zenvemex.AllPaws.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A copy of a piece drawn over the board while the pieces above cleared cells fall into place:
 * for the frames of the fall it moves speedMultiplier times ySpeed down per update().
 */
public class FallingPuzzlePiece {

    GameView gameView;
    public float x, y, ySpeed;
    public int speedMultiplier;
    public boolean isAllowedToMove;
    public Bitmap bitmap;

    public FallingPuzzlePiece(GameView gameView, float x, float y, Bitmap bitmap) {

        this.gameView = gameView;
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;

    }

    public void update() {

        if (isAllowedToMove) { y += ySpeed * speedMultiplier; }

    } // update

    public void draw(Canvas canvas) {

        canvas.drawBitmap(bitmap, x, y, null);

    } // draw

}
