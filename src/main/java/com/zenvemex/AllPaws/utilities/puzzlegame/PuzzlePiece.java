package com.zenvemex.AllPaws.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The piece of one board cell as GameView uses it: its type and face, its place on screen, one
 * step of the swap animation per update() and the shrink animation of a cleared cell. GameView
 * moves the data between cells; this class only moves and draws itself.
 */
public class PuzzlePiece {

    private static final Paint SELECTED_PAINT = new Paint();

    static {

        SELECTED_PAINT.setColor(Color.argb(110, 255, 255, 255));

    }

    GameView gameView;
    public float x, y, xSpeed, ySpeed;
    public int realWidth, puzzlePieceType, animationFrameCount;
    public Bitmap bitmap;
    /** Sixteen frames, the last one the empty tile; null for a hole. */
    public Bitmap[] bitmapShrink;
    /** 'a' left, 'd' right, 'w' up, 's' down; any other value stands still. */
    public char moveDirection = 'x';
    public boolean isSelected, wasChanged, isAllowedToAnimateShrinkage;
    public boolean isAllowedToDisplay = true;

    public PuzzlePiece(GameView gameView, float x, float y, Bitmap bitmap, Bitmap[] bitmapShrink, int puzzlePieceType) {

        this.gameView = gameView;
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
        this.bitmapShrink = bitmapShrink;
        this.puzzlePieceType = puzzlePieceType;

    }

    /**
     * One frame of a swap: GameView calls it on every piece, so only a piece with a direction moves.
     */
    public void update() {

        if (moveDirection == 'a') { x -= xSpeed; }
        if (moveDirection == 'd') { x += xSpeed; }
        if (moveDirection == 'w') { y -= ySpeed; }
        if (moveDirection == 's') { y += ySpeed; }

    } // update

    /**
     * A cleared cell (type 11) plays its shrink frames once, centred in the cell; fillHoles moves
     * the type but not the flag, so a cell that has received a piece again shows that piece.
     */
    public void draw(Canvas canvas) {

        if (!isAllowedToDisplay) { return; }

        if (isAllowedToAnimateShrinkage && puzzlePieceType == 11 && bitmapShrink != null) {

            Bitmap frame = bitmapShrink[Math.min(animationFrameCount, 15)];
            canvas.drawBitmap(frame, x + (realWidth - frame.getWidth()) * 0.5f, y + (realWidth - frame.getHeight()) * 0.5f, null);
            if (animationFrameCount < 15) { animationFrameCount++; }
            return;

        } // if

        isAllowedToAnimateShrinkage = false;
        canvas.drawBitmap(bitmap, x, y, null);
        if (isSelected) { canvas.drawRect(x, y, x + realWidth, y + realWidth, SELECTED_PAINT); }

    } // draw

    /**
     * Whether the point lies in this cell; the right and bottom edges belong to the next cell, so
     * one touch hits one piece.
     */
    public boolean onTouch(float touchX, float touchY) {

        return touchX >= x && touchX < x + realWidth && touchY >= y && touchY < y + realWidth;

    } // onTouch

}
