// Stand-in for Minecraft's SimpleTexture: a texture read from one PNG resource.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) { this.location = location; }

    @Override
    public void load(ResourceManager manager) throws IOException {
        // The image is only decoded and closed, so the id stays -1; the game's uploads it to a GL
        // texture.
        getTextureImage(manager).getImage().close();
    }

    protected TextureImage getTextureImage(ResourceManager manager) { return TextureImage.load(manager, location); }

    /** The image of a texture, or the error that kept it from loading. */
    protected static class TextureImage {
        private final NativeImage image;
        private final IOException error;

        private TextureImage(NativeImage image, IOException error) {
            this.image = image;
            this.error = error;
        }

        public static TextureImage load(ResourceManager manager, ResourceLocation location) {
            try (InputStream input = manager.open(location)) {
                return new TextureImage(NativeImage.read(input), null);
            } catch (IOException error) {
                return new TextureImage(null, error);
            }
        }

        public NativeImage getImage() throws IOException {
            if (error != null) throw error;
            return image;
        }
    }
}
