/*
 * Stand-in for the LuckyChart library's ECGPointValue (com.seeker.luckychart), which no registry serves:
 * only what FragmentECGPATCH calls. Not the library's own code.
 */
package com.seeker.luckychart.model;

public class ECGPointValue {
    private float coorY;

    public void init() {
        coorY = 0;
    }

    public void setCoorY(float coorY) {
        this.coorY = coorY;
    }

    public float getCoorY() {
        return coorY;
    }
}
