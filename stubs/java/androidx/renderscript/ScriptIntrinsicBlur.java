/*
 * Stand-in for androidx.renderscript's blur (see RenderScript.java): with no renderer here, the
 * "blur" copies its input to its output unchanged.
 */
package androidx.renderscript;

public class ScriptIntrinsicBlur {

    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        input.copyTo(output.bitmap);
    }

}
