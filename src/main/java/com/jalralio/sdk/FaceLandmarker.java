/*
 * Java wrapper for a native landmark marker: it loads its library when the class loads, builds
 * native state from a model setting, writes points for one face rectangle into arrays the caller
 * passes in, and calls dispose again from finalize.
 */
package com.jalralio.sdk;

public class FaceLandmarker {
    public long impl = 0L;

    private native void construct(JalralioModelSetting setting) ;

    public FaceLandmarker(JalralioModelSetting setting) {
        construct(setting);
    }

    public native void dispose();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    public native int number();
    public native void mark(JalralioImageData img, JalralioRect face, JalralioPointF[] points);
    public native void mark(JalralioImageData img, JalralioRect face, JalralioPointF[] points, int[] mask);

    static {
        System.loadLibrary("JalralioFaceLandmarker600_java");
    }
}
