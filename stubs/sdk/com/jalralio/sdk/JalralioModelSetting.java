/* Stand-in for the face SDK's Java type (the SDK can't be had): the model a FaceLandmarker is built from. */
package com.jalralio.sdk;

public class JalralioModelSetting {
    public String model;

    public JalralioModelSetting(String model) { this.model = model; }
}
