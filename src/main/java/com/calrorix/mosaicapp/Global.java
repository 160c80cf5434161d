package com.calrorix.mosaicapp;

/**
 * The mosaic choices of the settings dialog, which each new rectangle takes.
 */
public class Global {
    // 0 mosaic, 1 clear
    public static int type;
    // The dialog's grid setting. A new rectangle stores 30 minus it.
    public static int mosaic_grid;

    /**
     * Sets the dialog's starting state: mosaic checked and the grid field's starting text.
     */
    public static void init() {
        type = 0;
        mosaic_grid = 10;
    }
}
