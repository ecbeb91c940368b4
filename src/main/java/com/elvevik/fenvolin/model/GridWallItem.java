package com.elvevik.fenvolin.model;

import java.io.Serializable;

/**
 * 图片墙中的一项：图片地址、宽高比及在墙中的位置
 */
public class GridWallItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String photoUrl;
    // 高/宽
    public double imgRatio;
    public int x;
    public int y;
    public int width;
    public int height;
    public int row;
    public int colum;

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public double getImgRatio() {
        return imgRatio;
    }

    public void setImgRatio(double imgRatio) {
        this.imgRatio = imgRatio;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRow() {
        return row;
    }

    public int getColum() {
        return colum;
    }
}
