package com.renrerex.pb.util;

public class Util$Coordinates {

    public int x;
    public int y;
    public int w;
    public int h;
    public int screenW;
    public int screenH;

    @Override
    public int hashCode() {
    return x + y + w + h + screenH + screenW;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Util$Coordinates other = (Util$Coordinates) obj;
        if (this.x != other.x) {
            return false;
        }
        if (this.y != other.y) {
            return false;
        }
        if (this.w != other.w) {
            return false;
        }
        if (this.h != other.h) {
            return false;
        }
        if (this.screenW != other.screenW) {
            return false;
        }
        if (this.screenH != other.screenH) {
            return false;
        }
        return true;
    }

    public String[] toArray() {
        return new String[] {
            String.valueOf(x), String.valueOf(y), String.valueOf(w), String.valueOf(h),
            String.valueOf(screenW), String.valueOf(screenH)
        };
    }
}
