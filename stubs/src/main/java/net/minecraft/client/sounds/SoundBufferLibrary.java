// Stand-in for Minecraft's SoundBufferLibrary: loads sound files from the resource packs; the
// bytes are read but not decoded, as there is no audio device here.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class SoundBufferLibrary {
    private final ResourceProvider resources;

    public SoundBufferLibrary(ResourceProvider resources) { this.resources = resources; }

    public CompletableFuture<byte[]> getCompleteBuffer(ResourceLocation location) {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream input = resources.open(location)) {
                return input.readAllBytes();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }
}
