/* Stand-in for androidx.renderscript's allocation (see RenderScript.java): wraps a bitmap. */
package androidx.renderscript;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Allocation {

    final Bitmap bitmap;

    private Allocation(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    /** Draws this allocation's pixels into the given bitmap. */
    public void copyTo(Bitmap target) {
        if (target != bitmap) {
            new Canvas(target).drawBitmap(bitmap, 0, 0, null);
        }
    }

}
