/*
 * Holds the settings of one bar cell, filled in through the nested Builder and read back through
 * getters. After build, only the selected flag can change, through setSelected. The Builder writes
 * straight into one instance that it creates up front, so build returns that same object each
 * time, and setters called after build still change it. Fields left unset keep Java defaults: 0
 * for width, height and padding, false for selected, and null for both drawables and the scale
 * type.
 */
package com.galrelia.smarthome.utils.view.bar.bottombar;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * One cell of the BottomBarView: its icons for the selected and unselected state, size, padding
 * and scale type. A width of 0 lets the cell share the bar's width.
 */
public class BottomBarIconItem {
    private int width;
    private int height;
    private int padding;
    private boolean selected;
    private Drawable iconSelected;
    private Drawable iconUnSelected;
    private ImageView.ScaleType imageScaleType;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPadding() {
        return padding;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Drawable getIconSelected() {
        return iconSelected;
    }

    public Drawable getIconUnSelected() {
        return iconUnSelected;
    }

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public static class Builder {
        /**
         * Created once per Builder, so calling build twice hands out the same item, and two cells
         * built from one Builder share every field.
         */
        private final BottomBarIconItem item = new BottomBarIconItem();

        public Builder setWidth(int width) {
            item.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            item.height = height;
            return this;
        }

        public Builder setPadding(int padding) {
            item.padding = padding;
            return this;
        }

        public Builder setSelected(boolean selected) {
            item.selected = selected;
            return this;
        }

        public Builder setIconSelected(Drawable icon) {
            item.iconSelected = icon;
            return this;
        }

        public Builder setIconUnSelected(Drawable icon) {
            item.iconUnSelected = icon;
            return this;
        }

        public Builder setImageScaleType(ImageView.ScaleType scaleType) {
            item.imageScaleType = scaleType;
            return this;
        }

        public BottomBarIconItem build() {
            return item;
        }
    }
}
