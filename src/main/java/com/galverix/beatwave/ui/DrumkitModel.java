/*
 * Fixed row data for DrumkitAdapter: the kit name shown, an icon drawable resource id, and whether
 * the row shows the selected mark.
 */
package com.galverix.beatwave.ui;

public class DrumkitModel {
    private final String name;
    private final int icon;
    private final boolean selected;

    public DrumkitModel(String name, int icon, boolean selected) {
        this.name = name;
        this.icon = icon;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }
}
