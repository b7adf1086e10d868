/* Stand-in for the face SDK's Java type (the SDK can't be had): a face rectangle in pixels. */
package com.jalralio.sdk;

public class JalralioRect {
    public int x, y, width, height;

    public JalralioRect(int x, int y, int width, int height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }
}
