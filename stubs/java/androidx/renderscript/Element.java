/* Stand-in for androidx.renderscript's element type (see RenderScript.java). */
package androidx.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }

}
