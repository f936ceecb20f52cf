/*
 * Boots the test game as a dedicated server and checks where registration stops. The common parts
 * exist: the workbench item, the payload registrations and the rifle content. The client-only
 * parts stay empty: the Minecraft instance, key mappings, entity renderers and GUI layers. A final
 * give command shows the server can still hand out a firearm without any client.
 */
package com.selrinia.gwo;

import static com.selrinia.gwo.TestGame.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selrinia.gwo.content.WeaponContentRegistry;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The start job, booted as a dedicated server: the common registrations are made, the client ones are not. */
class DedicatedServerStartTest {
    @TempDir Path gameDir;

    @Test
    void aDedicatedServerMakesNoClientRegistrations() throws Exception {
        TestGame test = new TestGame(gameDir, Dist.DEDICATED_SERVER);
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("gunsmith_workbench")));
        // The server registers the whole payload set, so adding or removing any payload type
        // changes this expected count.
        assertEquals(35, PayloadRegistrar.registrations().size());
        assertNotNull(WeaponContentRegistry.firearm(id("rifle")));
        assertNull(test.game.minecraft());
        assertTrue(test.game.keyMappings().isEmpty());
        assertTrue(KeyMapping.all().isEmpty());
        assertTrue(test.game.renderers().entityRenderers().isEmpty());
        assertTrue(test.game.guiLayers().layers().isEmpty());
        assertEquals(1, test.game.command("/gwo give firearm \"gwo:rifle\""));
    }
}
