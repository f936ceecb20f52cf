// Stand-in for Minecraft's LanguageManager: the selected language (en_us; no others are offered),
// and the client reload listener that reads every assets/<namespace>/lang/en_us.json of the
// resource packs (lower packs first, so a later pack overrides single keys) into the Language.
package net.minecraft.client.resources.language;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class LanguageManager implements ResourceManagerReloadListener {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    public String getSelected() { return "en_us"; }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        String file = "lang/" + getSelected() + ".json";
        Map<String, String> translations = new HashMap<>();
        for (Map.Entry<ResourceLocation, List<Resource>> stack : manager.listResourceStacks("lang", id -> id.getPath().equals(file)).entrySet()) {
            for (Resource resource : stack.getValue()) {
                try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        translations.put(entry.getKey(), entry.getValue().getAsString());
                    }
                } catch (Exception unreadable) {
                    // As the game does, a broken lang file is skipped and the others still load.
                    LOGGER.warn("Skipped language file {} ({})", stack.getKey(), unreadable.toString());
                }
            }
        }
        Language.inject(new Language(translations));
    }
}
