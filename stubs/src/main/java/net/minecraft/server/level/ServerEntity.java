// Stand-in for Minecraft's ServerEntity: the server's tracking of one entity for clients.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final Entity entity;

    public ServerEntity(Entity entity) { this.entity = entity; }

    public Entity entity() { return entity; }
}
