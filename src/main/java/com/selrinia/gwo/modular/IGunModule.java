package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.item.GunData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * 枪械模块主接口。
 * 继承自 {@link IModular} + 子能力接口（数据读写）。
 * <p>
 * Keys used for the modular tree data:
 * <ul>
 *   <li>{@link #IDENTITY_ID_KEY}: gun identity.</li>
 *   <li>{@link #MODIFY_ID_KEY}: edit generation id.</li>
 *   <li>{@link #MODULES_KEY}: module node list.</li>
 *   <li>{@link #PROPERTIES_KEY}: accumulated properties.</li>
 * </ul>
 */
public interface IGunModule extends IModular, IAmmoSource, IGunView {

    /** Sentinel value meaning "nothing selected". */
    String NONE = "__none__";
    /**
     * NBT keys for the module tree data; renaming any of them makes existing stacks lose the
     * stored value.
     */
    String MODULE_DATE_KEY = "gwo_module_date";
    String ROOT_NODE_ID_KEY = "gwo_root_node_id";
    String IDENTITY_ID_KEY = "gwo_identity_id";
    String MODIFY_ID_KEY = "gwo_modify_id";
    String MODULE_TREE_REVISION_KEY = "gwo_module_tree_revision";
    String PROPERTIES_KEY = "gwo_properties";
    String MODULES_KEY = "gwo_modules";
    String STATES_KEY = "gwo_states";
    /**
     * Flag read back through IGunView.dataChanged.
     */
    String DATA_CHANGED_KEY = "gwo_data_changed";

    // ── 初始化 ─────────────────────────────────────────────────────────

    /** 执行模块树数据初始化。 */
    void serverInitData(ItemStack stack, ResourceLocation contentId, GunDefinition definition);

    /** Apply a complete server snapshot. */
    default void fullSyncFromServer(ItemStack stack, CompoundTag data) {
        // Replaces the stack's data with the server's snapshot via GunData.
        GunData.fullSyncFromServer(stack, data);
    }

    // ── 弹药 ────────────────────────────────────────────────────────

    /** 装填逻辑。 */
    void reload(ItemStack stack, ServerPlayer player);

    // ── 开火逻辑（服务器端） ────────────────────────────────────────────

    boolean serverShoot(ServerPlayer player, ItemStack stack, int slotId);

    /** 单次射击请求入口。 */
    boolean fireSingle(net.minecraft.server.level.ServerPlayer shooter,
            net.minecraft.world.item.ItemStack stack,
            com.selrinia.gwo.content.GunDefinition gun,
            float spreadMul,
            boolean playServerSound);

    /**
     * Returns the fire mode that is active after the cycle.
     */
    FireMode cycleFireMode(ItemStack stack);

    // ── NBT 读写 ────────────────────────────────────────────────────

    void setModulesTag(ItemStack stack, ListTag modules);

    void setPropertiesTag(ItemStack stack, CompoundTag properties);

    void setModifyId(ItemStack stack, int modifyId);

    void notifyDataChanged(ItemStack stack);

    /** Called after a structural change of the module tree. */
    default void notifyModuleTreeChanged(ItemStack stack) {
        // Delegates to GunData so tree-change bookkeeping stays in one place.
        GunData.notifyModuleTreeChanged(stack);
    }
}
