/*
 * Names the refit screen's sound cues. Each cue's path is "ui.refit." plus its suffix, and
 * installed maps a canonical slot name to the cue played when something is installed in that slot.
 */
package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.content.AttachmentSlot;

public enum RefitSoundEvent {
    OPEN("open"),
    HOVER("hover"),
    ENTER_SLOT("enter_slot"),
    BACK("back"),
    CONFIRM("confirm"),
    REMOVE("remove"),
    BARREL("install.barrel"),
    STOCK("install.stock"),
    MAGAZINE("install.magazine"),
    SIGHT("install.sight"),
    MUZZLE("install.muzzle"),
    UNDERBARREL("install.underbarrel"),
    GRIP("install.grip"),
    LASER("install.laser"),
    AMMO("install.ammo");

    private final String path;

    RefitSoundEvent(String suffix) {
        this.path = "ui.refit." + suffix;
    }

    public String path() {
        return path;
    }

    public static RefitSoundEvent installed(String slotName) {
        // Several slots share a cue: handguard, underbarrel, grip and bipod all play UNDERBARREL,
        // and rear_grip and comb play GRIP. Any unlisted slot falls back to CONFIRM.
        return switch (AttachmentSlot.canonical(slotName)) {
            case "barrel" -> BARREL;
            case "stock" -> STOCK;
            case "magazine" -> MAGAZINE;
            case "sight", "optic" -> SIGHT;
            case "muzzle" -> MUZZLE;
            case "handguard", "underbarrel",
                    "grip", "bipod" -> UNDERBARREL;
            case "rear_grip", "comb" -> GRIP;
            case "laser" -> LASER;
            case "ammo" -> AMMO;
            default -> CONFIRM;
        };
    }
}
