/* Stand-in for the face SDK's Java type (the SDK can't be had): an image handed to the native side. */
package com.jalralio.sdk;

public class JalralioImageData {
    public int width, height;

    public JalralioImageData(int width, int height) { this.width = width; this.height = height; }
}
