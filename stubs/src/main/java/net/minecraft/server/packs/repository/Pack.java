// Stand-in for Minecraft's Pack: a discovered pack with its pack.mcmeta metadata and the supplier
// that opens its files.
package net.minecraft.server.packs.repository;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selection;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selection) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selection = selection;
    }

    /** Reads pack.mcmeta through the supplier; null when the pack has none or it is invalid. */
    @Nullable
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
            PackSelectionConfig selection) {
        try (PackResources pack = resources.openPrimary(location)) {
            IoSupplier<InputStream> meta = pack.getRootResource("pack.mcmeta");
            if (meta == null) return null;
            try (InputStream input = meta.get()) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject section = root.getAsJsonObject("pack");
                // The description is read as a plain string, so a text-component object there
                // throws and the pack gives null; the game parses it as a chat component.
                Component description = Component.literal(section.has("description") ? section.get("description").getAsString() : "");
                // Overlays, features and supported format ranges are not read here.
                return new Pack(location, resources, new Metadata(description, section.get("pack_format").getAsInt()), selection);
            }
        } catch (Exception invalid) {
            return null;
        }
    }

    public String getId() { return location.id(); }

    public PackLocationInfo location() { return location; }

    public Metadata metadata() { return metadata; }

    public PackSelectionConfig selectionConfig() { return selection; }

    public PackResources open() { return resources.openFull(location, metadata); }

    public enum Position {
        TOP, BOTTOM
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }

    public record Metadata(Component description, int packFormat) {
    }
}
