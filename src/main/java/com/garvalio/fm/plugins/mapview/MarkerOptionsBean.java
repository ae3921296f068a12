/*
 * Pairs a marker id with a rotation angle through plain accessors; the angle is 0 and the id null
 * until set.
 */
package com.garvalio.fm.plugins.mapview;

public class MarkerOptionsBean {

    private String markerId;
    private float rotateAngle;

    public String getMarkerId() {
        return markerId;
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

}
