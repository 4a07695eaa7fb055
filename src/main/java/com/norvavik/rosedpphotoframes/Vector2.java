/*
 * Mutable 2D float vector used for touch points and their differences. add, set and copyFrom
 * change the vector in place and return it for chaining, while normalize and subtract return new
 * vectors.
 */
package com.norvavik.rosedpphotoframes;

public class Vector2 {
    private float x;
    private float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(Vector2 v) {
        this.x = v.x;
        this.y = v.y;
    }

    public static Vector2 normalize(Vector2 v) {
        float mag = v.length();
        // A zero-length vector gives a zero vector instead of dividing by zero.
        return (mag == 0.0) ? (new Vector2()) : (new Vector2(v.x / mag, v.y / mag));
    }

    public static float angleBetween(Vector2 v, Vector2 w) {
        Vector2 vPrime = normalize(v);
        Vector2 wPrime = normalize(w);
        // Signed angle in radians from v to w. It is not wrapped, so it lies between -2π and 2π;
        // for example, v = (1, 0) and w = (0, 1) give π/2.
        return (float) (Math.atan2(wPrime.y, wPrime.x) - Math.atan2(vPrime.y, vPrime.x));
    }

    public static Vector2 subtract(Vector2 a, Vector2 b) {
        return new Vector2(a.x - b.x, a.y - b.y);
    }

    public Vector2 add(Vector2 a) {
        this.x += a.getX();
        this.y += a.getY();
        return this;
    }

    public float length() {
        return (float) Math.sqrt((x * x) + (y * y));
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vector2 copyFrom(Vector2 b) {
        this.x = b.getX();
        this.y = b.getY();
        return this;
    }

    @Override
    public String toString() {
        return String.format("(%.4f, %.4f)", x, y);
    }
}
