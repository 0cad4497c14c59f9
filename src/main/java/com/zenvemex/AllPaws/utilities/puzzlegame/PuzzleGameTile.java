package com.zenvemex.AllPaws.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The background tile of one board cell; holes (type 0) have none.
 */
public class PuzzleGameTile {

    GameView gameView;
    float x, y;
    Bitmap bitmap;
    int puzzlePieceType;
    /**
     * Whether the cell belongs to the board (is not a hole): fillHoles moves a cleared cell up past
     * a cell that does not. It follows the cell's type, not the flag GameView passes, which is set
     * for a few bottom cells only and would leave pieces standing over cleared cells.
     */
    public boolean isVisible;

    public PuzzleGameTile(GameView gameView, float x, float y, Bitmap bitmap, int puzzlePieceType, boolean isVisible) {

        this.gameView = gameView;
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
        this.puzzlePieceType = puzzlePieceType;
        this.isVisible = puzzlePieceType != 0;

    }

    public void draw(Canvas canvas) {

        if (isVisible) { canvas.drawBitmap(bitmap, x, y, null); }

    } // draw

}
