/*
 * Holds one bottom-menu row: an icon, a text, an optional highlight and an id that the menu layout
 * turns into a view id. Items come from the five-argument constructor, from the setters, or from
 * Builder. Each build() call copies the builder's own fields into a fresh item, so one builder can
 * produce several independent items, and later setter calls on the builder do not change items
 * already built.
 */
package com.galrelia.smarthome.utils.view.menu.bottom;

import android.graphics.drawable.Drawable;

public class BottomMenuItem {

    /**
     * Offset added to each row's id to form its view id and subtracted again on click, so item id
     * 3 becomes view id 1024.
     */
    public static final int DEFAULT_ID_BOTTOM_MENU_ITEM = 1021;
    /**
     * -1 marks the id as unset, and the menu layout then uses the item's list position instead.
     */
    private int idItem = -1;
    private Drawable iconItem;
    private String contentItem;
    private boolean isHighLight;
    /**
     * The menu layout passes this to getResources().getColor, so it must be a colour resource id,
     * not an ARGB value.
     */
    private int colorHighLight;

    public BottomMenuItem() {
        //do not thing
    }

    public BottomMenuItem(int idItem, Drawable iconItem, String contentItem, boolean isHighLight, int colorHighLight) {
        this.idItem = idItem;
        this.iconItem = iconItem;
        this.contentItem = contentItem;
        this.isHighLight = isHighLight;
        this.colorHighLight = colorHighLight;
    }

    public Drawable getIconItem() {
        return iconItem;
    }

    public void setIconItem(Drawable iconItem) {
        this.iconItem = iconItem;
    }

    public String getContentItem() {
        return contentItem;
    }

    public void setContentItem(String contentItem) {
        this.contentItem = contentItem;
    }

    public boolean isHighLight() {
        return isHighLight;
    }

    public void setHighLight(boolean highLight) {
        isHighLight = highLight;
    }

    public int getColorHighLight() {
        return colorHighLight;
    }

    public void setColorHighLight(int colorHighLight) {
        this.colorHighLight = colorHighLight;
    }

    public int getIdItem() {
        return idItem;
    }

    public void setIdItem(int idItem) {
        this.idItem = idItem;
    }

    public static class Builder {
        private int actionId;
        /**
         * Starts at -1 like the item, so an item built without setIdItem falls back to its list
         * position as its id.
         */
        private int idItem = -1;
        private Drawable iconItem;
        private String contentItem;
        private boolean isHighLight;
        private int colorHighLight;

        private BottomMenuItem item = new BottomMenuItem();

        public Builder() {

        }

        public Builder setIconItem(Drawable iconItem) {
            this.iconItem = iconItem;
            return this;
        }

        public Builder setContentItem(String contentItem) {
            this.contentItem = contentItem;
            return this;
        }

        public Builder setHighLight(boolean highLight) {
            this.isHighLight = highLight;
            return this;
        }

        public Builder setColorHighLight(int colorHighLight) {
            this.colorHighLight = colorHighLight;
            return this;
        }

        public Builder setIdItem(int idItem) {
            this.idItem = idItem;
            return this;
        }

        public BottomMenuItem build() {
            item = new BottomMenuItem();
            item.setIconItem(iconItem);
            item.setContentItem(contentItem);
            item.setHighLight(isHighLight);
            item.setColorHighLight(colorHighLight);
            item.setIdItem(idItem);
            return item;
        }
    }
}
