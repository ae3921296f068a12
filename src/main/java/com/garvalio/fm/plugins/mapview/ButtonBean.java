/*
 * Public-field holder for a button's size, label text and size, colour strings, position, radius,
 * icon and rotation.
 */
package com.garvalio.fm.plugins.mapview;

public class ButtonBean {
    public int width;
    public int height;
    public String text;
    public float textSize;
    public String textColor;
    public String color;
    public float x;
    public float y;
    public double radius;
    public String icon;
    public float rotate;
}
