package com.selrinia.gwo.workbench;

/**
 * Size-dependent geometry of the workbench screen, relative to its top-left corner. The body is
 * three columns (recipe list, preview, materials and output) between the tab bar and the player
 * inventory. The screen draws from these values and passes the inventory and output positions to
 * {@link WorkbenchMenu#layout}, so slots and their frames always agree.
 */
public record WorkbenchLayout(int width, int height, int bodyTop, int leftWidth, int rightX,
                              int outputFramePadding) {
    private static final int MIN_WIDTH = 360;
    private static final int MAX_WIDTH = 480;
    private static final int MIN_HEIGHT = 256;
    private static final int MAX_HEIGHT = 340;
    /** Kept free around the panel on each side of the screen. */
    private static final int SCREEN_MARGIN = 8;
    /** Heights from this one up get a taller header and a wider output frame. */
    private static final int ROOMY_HEIGHT = 300;
    /** Slot pitch of the player inventory, as WorkbenchMenu.layout places it. */
    private static final int SLOT = 18;
    /** Three rows of nine, then the hotbar 58 px below the first row: 58 + 16 px tall. */
    private static final int INVENTORY_WIDTH = 9 * SLOT;
    /**
     * The 58 must match the hotbar offset in WorkbenchMenu.layout, or the drawn inventory frame
     * and the real slots drift apart.
     */
    private static final int INVENTORY_HEIGHT = 58 + 16;
    private static final int LIST_ROW = 22;
    private static final int CRAFT_HEIGHT = 18;

    /**
     * The panel is the screen less its margins, clamped to 360..480 by 256..340; a screen smaller
     * than the minimum lets the panel overflow rather than squeeze the columns. For example, a
     * 427x240 screen gives a 411x256 panel with the compact 44 px header.
     */
    public static WorkbenchLayout fit(int screenWidth, int screenHeight) {
        // Math.clamp throws when min exceeds max, so MIN_WIDTH must stay at or below MAX_WIDTH,
        // and likewise for the heights.
        int width = Math.clamp(screenWidth - SCREEN_MARGIN * 2, MIN_WIDTH, MAX_WIDTH);
        int height = Math.clamp(screenHeight - SCREEN_MARGIN * 2, MIN_HEIGHT, MAX_HEIGHT);
        boolean roomy = height >= ROOMY_HEIGHT;
        // The tab row sits 22 px above the body; the compact header leaves 7 px for the title
        // above it, the roomy one 12 px plus more air.
        int bodyTop = roomy ? 60 : 44;
        // At the minimum width 360 * 3 / 10 = 108 is raised to 110; at 480 it is 144, so the upper
        // bound only matters if MAX_WIDTH grows.
        int leftWidth = Math.clamp(width * 3 / 10, 110, 150);
        // 360 / 3 = 120 and 480 / 3 = 160, so rightX runs from 240 to 320; a 411 panel gives
        // rightWidth 137 and rightX 274.
        int rightWidth = Math.clamp(width / 3, 120, 160);
        return new WorkbenchLayout(width, height, bodyTop, leftWidth, width - rightWidth, roomy ? 3 : 2);
    }

    /** The inventory rows end 8 px above the panel's bottom edge. */
    public int inventoryY() {
        // For a 256 px panel: 256 - 8 - 74 = 174.
        return height - 8 - INVENTORY_HEIGHT;
    }

    /** Centered; at the minimum width this is 99, clear of the ammo batch controls at 12..64. */
    public int inventoryX() {
        return (width - INVENTORY_WIDTH) / 2;
    }

    /**
     * The body ends 20 px above the inventory: the divider at +5 and the inventory label at
     * inventoryY - 11 fit in between.
     */
    public int bodyBottom() {
        // For a 256 px panel: 174 - 20 = 154.
        return inventoryY() - 20;
    }

    public int listY() {
        return bodyTop + 4;
    }

    /** Whole 22 px list rows that fit in the body; at least one. */
    public int rows() {
        // For a 256 px compact panel: (154 - 48) / 22 = 4 rows.
        return Math.max(1, (bodyBottom() - listY()) / LIST_ROW);
    }

    /** The list's scroll bar ends at leftWidth + 8 and the divider sits at centerX - 6. */
    public int centerX() {
        return leftWidth + 16;
    }

    /** Leaves the same 6 px before the right column's divider as after the left one. */
    public int centerWidth() {
        // For a 411 px panel: centerX = 123 + 16 = 139 and centerWidth = 274 - 6 - 139 = 129.
        return rightX - 6 - centerX();
    }

    /** Below the result name, which is drawn at bodyTop + 9. */
    public int previewY() {
        return bodyTop + 22;
    }

    /**
     * Down to 2 px above the body's end; the screen takes 15 px off it for the subtype filter
     * button, which spans bodyBottom - 16 to bodyBottom - 2.
     */
    public int previewHeight() {
        // For a 256 px compact panel: 154 - 2 - 66 = 86.
        return Math.max(1, bodyBottom() - 2 - previewY());
    }

    /** Below the materials label, which is drawn at bodyTop + 4. */
    public int materialsY() {
        return bodyTop + 16;
    }

    /**
     * The right column is stacked from the bottom: the output frame ends 6 px above the body's
     * end, and the slot sits inside it by the frame padding.
     */
    public int outputY() {
        // For a 256 px compact panel: 154 - 6 - 2 - 16 = 130.
        return bodyBottom() - 6 - outputFramePadding - 16;
    }

    /** The 18 px craft button ends 6 px above the output frame. */
    public int craftY() {
        // For a 256 px compact panel: 130 - 2 - 6 - 18 = 104, so progressY is 99 and timeY is 88.
        return outputY() - outputFramePadding - 6 - CRAFT_HEIGHT;
    }

    /** The 1 px progress bar, 5 px above the craft button. */
    public int progressY() {
        return craftY() - 5;
    }

    /** The duration line, one 9 px text line plus 2 px above the progress bar. */
    public int timeY() {
        return progressY() - 11;
    }

    /** Whole 18 px material rows between materialsY and 4 px above the duration; at least one. */
    public int materialRows() {
        // For a 256 px compact panel: (88 - 4 - 60) / 18 = 1, so the minimum height shows a single
        // material row.
        return Math.max(1, (timeY() - 4 - materialsY()) / SLOT);
    }
}
