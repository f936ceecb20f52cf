/*
 * Adds the jar's embedded protected-assets zip as a required client resource pack when NeoForge
 * collects pack finders. Server data packs, and jars without the archive, are skipped. Pack
 * creation failures are logged rather than thrown, which leaves protected visuals off.
 */
package com.selrinia.gwo.content;

import com.mojang.logging.LogUtils;
import com.selrinia.gwo.content.secure.SelectiveZipResources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import org.slf4j.Logger;

/** Registers the embedded protected asset archive as a built-in client resource pack. */
public final class ProtectedBuiltinAssets {
    static final String ARCHIVE_RESOURCE = "/META-INF/gwo/protected-assets.zip";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The pack is required and placed at the top of the pack list, but its position is not pinned.
     */
    private static final PackSelectionConfig ALWAYS_ENABLED = new PackSelectionConfig(true, Pack.Position.TOP, false);

    private ProtectedBuiltinAssets() {
    }

    public static void addPackFinder(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.CLIENT_RESOURCES || !isEmbedded()) {
            return;
        }

        event.addRepositorySource(onLoad -> {
            PackLocationInfo location = new PackLocationInfo(
                "gwo/protected_builtin_assets",
                Component.literal("GWO protected built-in assets"),
                PackSource.BUILT_IN,
                Optional.empty()
            );
            try {
                // The supplier is given the opener method rather than an already open stream.
                Pack pack = Pack.readMetaAndCreate(
                    location,
                    new SelectiveZipResources.EmbeddedResourcesSupplier(ProtectedBuiltinAssets::openArchive),
                    PackType.CLIENT_RESOURCES,
                    ALWAYS_ENABLED
                );
                // A null pack is how this code sees unreadable pack metadata, so the error is
                // logged and no pack is added.
                if (pack != null) {
                    onLoad.accept(pack);
                } else {
                    LOGGER.error("Embedded GWO protected assets have invalid pack metadata");
                }
            } catch (RuntimeException exception) {
                LOGGER.error("Embedded GWO protected assets are unavailable; protected visuals stay disabled", exception);
            }
        });
    }

    static boolean isEmbedded() {
        // getResourceAsStream returns null when the archive is absent, and try-with-resources
        // skips closing a null resource. The stream opened for this check is closed right away.
        try (InputStream input = openArchive()) {
            return input != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    static InputStream openArchive() {
        return ProtectedBuiltinAssets.class.getResourceAsStream(ARCHIVE_RESOURCE);
    }
}
