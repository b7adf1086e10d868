/* Stand-in for the face SDK's Java type (the SDK can't be had): one landmark point. */
package com.jalralio.sdk;

public class JalralioPointF {
    public double x, y;
}
