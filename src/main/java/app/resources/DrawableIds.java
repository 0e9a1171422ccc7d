/*
 * Holds a mutable static int resource ID for a drawable named icon.
 */
package app.resources;

public abstract class DrawableIds {

    public static int icon = 0x7f0801fb;
}
