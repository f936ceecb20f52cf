/*
 * A client container screen for a workbench. It lists the menu's recipes filtered by category tab,
 * search text and, for attachments, a slot subtype, and it shows the selected recipe's materials,
 * duration, progress and a preview panel. When the player crafts, it sends a craft payload to the
 * server. init sizes everything from a layout fitted to the window and must run before refresh
 * does any work, because refresh returns early while search or filter is null. category, subtype,
 * scroll and the search text all feed refresh, which rebuilds the filtered index list and row
 * labels and then calls updateCraft. selected indexes menu.recipes and menu.results in parallel,
 * with -1 meaning nothing is selected. Ammo recipes can be crafted in batches, which the plus and
 * minus buttons adjust and which are clamped to maxBatches on every tick.
 */
package com.selrinia.gwo.client;

import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.CreativeContentIndex;
import com.selrinia.gwo.network.ModPayloads;
import com.selrinia.gwo.workbench.WorkbenchLayout;
import com.selrinia.gwo.workbench.WorkbenchMenu;
import com.selrinia.gwo.workbench.WorkbenchRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class WorkbenchScreen extends AbstractContainerScreen<WorkbenchMenu> {
    /**
     * The tab index doubles as an index here; each string is compared with a recipe's category and
     * also used as a translation key suffix.
     */
    private static final String[] CATEGORIES = {"firearm", "ammo", "attachment"};
    /**
     * selected is a recipe index or -1; scroll is the filtered position shown in the first list
     * row; batches never goes below 1; capacity is the number of visible list rows.
     */
    private int category, scroll, subtype, selected = -1, batches = 1, materialScroll, leftW, rightX, centerX, centerW,
            bodyBottom, inventoryY, capacity;
    private WorkbenchLayout layout;
    private final List<Button> tabs = new ArrayList<>(), rows = new ArrayList<>();
    /**
     * Indexes into menu.recipes that pass the current filters, in recipe order.
     */
    private List<Integer> filtered = List.of();
    /**
     * Entry 0 is the empty string and means "all"; subtype indexes this list.
     */
    private List<String> types = List.of("");
    private EditBox search;
    private Button craft, filter, minus, plus;
    private final WorkbenchPreview preview = new WorkbenchPreview();
    /**
     * Time in milliseconds of a pending first click in the preview, with 0 meaning none is
     * pending; clickX and clickY hold where that click landed.
     */
    private long previewClick;
    private double clickX, clickY;

    public WorkbenchScreen(WorkbenchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    private Component tr(String key, Object... args) {
        return Component.translatable("screen.gwo.workbench." + key, args);
    }

    /**
     * Every button uses this flat renderer. The craft button gets the accent fill, the active tab
     * gets an underline and accent text, and list rows draw no label because render paints their
     * icon and name on top.
     */
    @SuppressWarnings("null")
    private Button button(int x, int y, int w, int h, Component text, Button.OnPress press) {
        return addRenderableWidget(new Button(x, y, w, h, text, press, Supplier::get) {
            @Override
            @SuppressWarnings("null")
            public void renderWidget(GuiGraphics g, int mx, int my, float delta) {
                // Non-tab buttons get -1 here, which never equals category, so they never take the
                // tab styling.
                int tab = tabs.indexOf(this);
                boolean row = rows.contains(this), primary = this == craft;
                int fill = !active ? 0xFF343B3F : primary ? 0xFFC3A16B : isHoveredOrFocused() ? 0xFF30373B : 0xFF202427;
                g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), fill);
                if (tab >= 0 && tab == category)
                    g.fill(getX() + 5, getY() + getHeight() - 2, getX() + getWidth() - 5, getY() + getHeight(), 0xFFC3A16B);
                if (!row) {
                    // The label is cut to the button width less padding, and the minimum of 1
                    // keeps the width positive on very narrow buttons.
                    String label = font.plainSubstrByWidth(getMessage().getString(), Math.max(1, getWidth() - 6));
                    g.drawCenteredString(font, label, getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2,
                            !active ? 0xFFA1ABAE : primary ? 0xFF202427 : tab == category ? 0xFFC3A16B : 0xFFE4E5E0);
                }
            }
        });
    }

    @Override
    protected void init() {
        // init runs again when the window resizes, so the typed query is carried over to the new
        // search box.
        String query = search == null ? "" : search.getValue();
        layout = WorkbenchLayout.fit(width, height);
        // imageWidth and imageHeight must be set before super.init, which centres leftPos and
        // topPos from them.
        imageWidth = layout.width();
        imageHeight = layout.height();
        super.init();
        leftW = layout.leftWidth();
        rightX = layout.rightX();
        centerX = layout.centerX();
        centerW = layout.centerWidth();
        inventoryY = layout.inventoryY();
        bodyBottom = layout.bodyBottom();
        capacity = layout.rows();
        inventoryLabelX = layout.inventoryX();
        inventoryLabelY = inventoryY - 11;
        titleLabelX = 12;
        titleLabelY = layout.bodyTop() < 60 ? 7 : 12;
        // Moves the menu's inventory and output slots to match this layout.
        menu.layout(inventoryLabelX, inventoryY, rightX + 12, layout.outputY());
        // Earlier widgets are discarded on re-init, so stale buttons must not linger in these
        // lists.
        rows.clear();
        tabs.clear();
        int navY = layout.bodyTop() - 22;
        // Tabs share the width left of the right panel, capped at 58; for example rightX 200 gives
        // 180 / 3 = 60, capped to 58.
        int tabW = Math.min(58, (rightX - 20) / 3);
        for (int i = 0; i < 3; i++) {
            // The effectively final copy lets each tab's handler capture its own index.
            int c = i;
            tabs.add(button(leftPos + 8 + i * tabW, topPos + navY, tabW, 18, tr(CATEGORIES[i]), b -> {
                category = c;
                subtype = 0;
                scroll = 0;
                rebuildTypes();
                refresh();
            }));
        }
        search = new EditBox(font, leftPos + rightX + 3, topPos + navY + 2, imageWidth - rightX - 14, 14, tr("search"));
        search.setHint(tr("search"));
        search.setValue(query);
        // The responder is attached after setValue, so restoring the query does not trigger it.
        search.setResponder(v -> {
            scroll = 0;
            refresh();
        });
        addRenderableWidget(search);
        // Each click steps to the next subtype and wraps to "all"; with a single entry it stays at
        // 0.
        filter = button(leftPos + centerX, topPos + bodyBottom - 16, centerW, 14, tr("all"), b -> {
            subtype = (subtype + 1) % types.size();
            scroll = 0;
            refresh();
        });
        for (int i = 0; i < capacity; i++) {
            int row = i;
            // Rows are fixed screen slots, and row i stands for filtered[scroll + i], so a click
            // past the end of the list does nothing.
            rows.add(button(leftPos + 8, topPos + layout.listY() + i * 22, leftW - 4, 21, Component.empty(), b -> {
                int k = scroll + row;
                if (k < filtered.size()) {
                    select(filtered.get(k));
                    refresh();
                }
            }));
        }
        minus = button(leftPos + 12, topPos + inventoryY + 22, 16, 16, Component.literal("−"),
                b -> batches = Math.max(1, batches - 1));
        plus = button(leftPos + 48, topPos + inventoryY + 22, 16, 16, Component.literal("+"),
                b -> batches = Math.min(maxBatches(), batches + 1));
        // Only the recipe index, batch count and container id are sent; the server performs the
        // craft.
        craft = button(leftPos + rightX + 6, topPos + layout.craftY(), imageWidth - rightX - 18, 18, tr("craft"), b -> {
            if (selected >= 0)
                PacketDistributor.sendToServer(new ModPayloads.WorkbenchCraftPayload(menu.containerId, selected, batches));
        });
        // rebuildTypes runs first so subtype is a valid index when refresh reads
        // types.get(subtype).
        rebuildTypes();
        refresh();
        updateCraft();
    }

    /**
     * Non-attachment recipes have no subtype. An attachment gets the module slot of the first
     * indexed attachment whose global id equals the result id string, or "" when none matches or
     * its slot is null.
     */
    private String type(int index) {
        WorkbenchRecipe r = menu.recipes.get(index);
        if (r.category().equals("attachment"))
            return CreativeContentIndex.current().attachments().stream()
                    .filter(a -> a.globalId().equals(r.resultId().toString()))
                    .map(a -> a.module().slot() == null ? "" : a.module().slot())
                    .findFirst()
                    .orElse("");
        return "";
    }

    private void rebuildTypes() {
        List<String> t = new ArrayList<>();
        t.add("");
        if (category == 2)
            menu.recipes.stream()
                    .filter(r -> r.category().equals("attachment"))
                    .forEach(r -> {
                        // indexOf returns the first equal recipe, so type is resolved by index
                        // just as refresh does.
                        int i = menu.recipes.indexOf(r);
                        String value = type(i);
                        // Blank slots are left out and each slot is added once, in order of first
                        // appearance.
                        if (!value.isBlank() && !t.contains(value))
                            t.add(value);
                    });
        types = List.copyOf(t);
        // Keeps subtype in range when the list shrinks; for example, three attachment types
        // collapse to [""] on another tab, so subtype becomes 0.
        subtype = Math.min(subtype, types.size() - 1);
    }

    private Component typeName(String value) {
        return value.isEmpty() ? tr("all") : tr("type." + value);
    }

    /**
     * Only a real change of selection resets the batches, the material scroll and the preview, so
     * re-picking the current recipe keeps them.
     */
    private void select(int index) {
        if (selected != index) {
            selected = index;
            batches = 1;
            materialScroll = 0;
            preview.reset();
        }
    }

    @SuppressWarnings("null")
    private void refresh() {
        if (search == null || filter == null)
            return;
        // Matching is case-insensitive on the display name, while the result id is searched as-is
        // against the lowercased query.
        String q = search.getValue().trim().toLowerCase(Locale.ROOT);
        List<Integer> f = new ArrayList<>();
        for (int i = 0; i < menu.recipes.size(); i++) {
            WorkbenchRecipe r = menu.recipes.get(i);
            // A subtype of 0 disables the subtype check.
            if (!r.category().equals(CATEGORIES[category]) || (subtype != 0 && !type(i).equals(types.get(subtype))))
                continue;
            if (menu.results.get(i).getHoverName().getString().toLowerCase(Locale.ROOT).contains(q)
                    || r.resultId().toString().contains(q))
                f.add(i);
        }
        filtered = List.copyOf(f);
        // Clamps scroll to the last full page; with 10 results and capacity 6 it ranges from 0 to
        // 4, and with fewer results than rows it is 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, f.size() - capacity)));
        // The selection survives only while it stays in the filtered list; otherwise the first
        // match is selected, or -1 when nothing matches.
        if (!f.contains(selected))
            select(f.isEmpty() ? -1 : f.getFirst());
        // Subtype filtering applies only on the attachment tab.
        filter.visible = category == 2;
        filter.setMessage(typeName(types.get(subtype)));
        for (int i = 0; i < rows.size(); i++) {
            Button b = rows.get(i);
            b.visible = scroll + i < f.size();
            if (b.visible)
                b.setMessage(menu.results.get(f.get(scroll + i)).getHoverName());
        }
        updateCraft();
    }

    // Ammo batches are bounded by the result's stack size and by the total crafting time.
    private int maxBatches() {
        if (selected < 0 || !menu.recipes.get(selected).resultType().equals("ammo"))
            return 1;
        WorkbenchRecipe r = menu.recipes.get(selected);
        // Takes the smaller of the item's own stack size and the registry's stack size (64 when
        // the ammo is unregistered), divides it by the per-batch count, caps the result at 32000 /
        // ticks, and floors it at 1. For example, stack 64 with count 4 gives 16, and 1000 ticks
        // allows 32, so the answer is 16.
        return Math.max(1, Math.min(Math.min(menu.results.get(selected).getMaxStackSize(),
                AmmoContentRegistry.get(r.resultId()) == null ? 64 : AmmoContentRegistry.get(r.resultId()).maxStackSize())
                / r.count(), 32000 / r.ticks()));
    }

    private void updateCraft() {
        if (craft == null)
            return;
        // The limit shifts when the selection changes, so an oversized batch count is pulled down
        // here.
        batches = Math.min(batches, maxBatches());
        // Data slot 2 being nonzero means a craft is running, as the "working" label shows.
        boolean idle = menu.data.get(2) == 0;
        // Crafting needs a selection, an idle bench and an empty output slot 0. In creative it
        // needs nothing else; otherwise the recipe must be able to allocate inputs for the whole
        // batch count from the player's inventory.
        craft.active = selected >= 0 && idle && menu.getSlot(0).getItem().isEmpty()
                && (minecraft.player.isCreative()
                        || menu.recipes.get(selected).allocation(minecraft.player.getInventory(), batches) != null);
        craft.setMessage(tr(!idle ? "working" : !menu.getSlot(0).getItem().isEmpty() ? "collect_first" : "craft"));
        // Batch controls appear only for ammo results.
        minus.visible = plus.visible = selected >= 0 && menu.recipes.get(selected).resultType().equals("ammo");
        minus.active = idle && batches > 1;
        plus.active = idle && batches < maxBatches();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Menu data and the inventory change with server updates, so the button state is rechecked
        // every tick.
        updateCraft();
    }

    // Counts matching items in the main inventory and hotbar.
    private int owned(WorkbenchRecipe.Input input) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = minecraft.player.getInventory().getItem(i);
            // Counts are summed across all matching stacks, so split stacks add up.
            if (input.matches(s))
                n += s.getCount();
        }
        return n;
    }

    @Override
    @SuppressWarnings("null")
    protected void renderBg(GuiGraphics g, float delta, int mx, int my) {
        int x = leftPos, y = topPos, top = layout.bodyTop();
        int rightW = imageWidth - rightX - 8;
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF202427);
        g.renderOutline(x, y, imageWidth, imageHeight, 0xFF363D41);
        g.fill(x + 1, y + top, x + imageWidth - 1, y + top + 1, 0xFF363D41);
        // Right-hand panel background, then the divider lines that separate the list, centre and
        // right columns.
        g.fill(x + rightX, y + top + 1, x + imageWidth - 1, y + bodyBottom, 0xFF191D20);
        g.fill(x + centerX - 6, y + top, x + centerX - 5, y + bodyBottom, 0xFF363D41);
        g.fill(x + rightX, y + top, x + rightX + 1, y + bodyBottom, 0xFF363D41);
        g.fill(x + 1, y + bodyBottom + 5, x + imageWidth - 1, y + bodyBottom + 6, 0xFF363D41);
        // The list scrollbar appears only when matches overflow the rows. For example, a 132-pixel
        // track with 6 rows and 12 matches gives a 66-pixel thumb, and at scroll 3 the offset is
        // 66 * 3 / 6 = 33.
        if (filtered.size() > capacity) {
            int track = bodyBottom - layout.listY();
            int thumb = Math.max(7, track * capacity / filtered.size());
            int offset = (track - thumb) * scroll / Math.max(1, filtered.size() - capacity);
            g.fill(x + leftW + 6, y + layout.listY() + offset, x + leftW + 8,
                    y + layout.listY() + offset + thumb, 0xFFC3A16B);
        }
        if (selected >= 0) {
            WorkbenchRecipe r = menu.recipes.get(selected);
            ItemStack result = menu.results.get(selected);
            g.drawString(font, font.plainSubstrByWidth(result.getHoverName().getString(), centerW - 8),
                    x + centerX + 4, y + top + 9, 0xFFE4E5E0, false);
            boolean creative = minecraft.player.isCreative();
            g.drawString(font, tr("materials"), x + rightX + 6, y + top + 4, 0xFFA1ABAE, false);
            int visible = layout.materialRows();
            // mouseScrolled only floors materialScroll at 0, so the upper bound is applied here on
            // each frame.
            materialScroll = Math.min(materialScroll, Math.max(0, r.inputs().size() - visible));
            for (int row = 0; row < visible && materialScroll + row < r.inputs().size(); row++) {
                WorkbenchRecipe.Input in = r.inputs().get(materialScroll + row);
                int yy = y + layout.materialsY() + row * 18;
                ItemStack icon = in.display();
                g.renderItem(icon, x + rightX + 5, yy);
                // The requirement scales with batches, and the count turns red when the player
                // holds less than needed outside creative.
                int have = owned(in), need = in.count() * batches;
                String count = creative ? "∞" : have + " / " + need;
                g.drawString(font, count, x + imageWidth - 12 - font.width(count), yy + 4,
                        !creative && have < need ? 0xFFD98579 : creative ? 0xFFC3A16B : 0xFFA1ABAE, false);
                // The material name is drawn only in the room left beside the count; it falls back
                // to the id path when the display stack is empty.
                int space = rightW - 30 - font.width(count);
                if (space > 5)
                    g.drawString(font, font.plainSubstrByWidth(
                            icon.isEmpty() ? in.id().getPath() : icon.getHoverName().getString(), space),
                            x + rightX + 24, yy + 4, 0xFFE4E5E0, false);
            }
            if (r.inputs().size() > visible) {
                int track = visible * 18;
                int thumb = Math.max(4, track * visible / r.inputs().size());
                int offset = (track - thumb) * materialScroll / Math.max(1, r.inputs().size() - visible);
                g.fill(x + imageWidth - 6, y + layout.materialsY() + offset, x + imageWidth - 4,
                        y + layout.materialsY() + offset + thumb, 0xFFC3A16B);
            }
            int total = menu.data.get(1), progress = menu.data.get(0);
            // While working this shows the remaining ticks (total minus progress); otherwise it
            // shows ticks per batch times batches. Either way it divides by 20 ticks per second,
            // so 100 ticks at 3 batches reads "15.0 s".
            String duration = String.format(Locale.ROOT, "%.1f s",
                    (float) (menu.data.get(2) != 0 ? Math.max(0, total - progress) : r.ticks() * batches) / 20);
            g.drawString(font, tr("duration"), x + rightX + 6, y + layout.timeY(), 0xFFA1ABAE, false);
            g.drawString(font, duration, x + imageWidth - 12 - font.width(duration), y + layout.timeY(),
                    0xFFA1ABAE, false);
            // The bar fills in proportion to progress over total, capped at the full width.
            if (total > 0)
                g.fill(x + rightX + 6, y + layout.progressY(),
                        x + rightX + 6 + (int) ((rightW - 10) * Math.min(1, (float) progress / total)),
                        y + layout.progressY() + 1, 0xFFC3A16B);
            preview.render(g, result, r, x + centerX + 2, y + layout.previewY(), centerW - 4,
                    previewHeight(), delta);
            if (r.resultType().equals("ammo")) {
                g.drawString(font, tr("quantity", r.count() * batches), x + 12, y + inventoryY + 5, 0xFFA1ABAE,
                        false);
                g.drawCenteredString(font, Integer.toString(batches), x + 38, y + inventoryY + 26, 0xFFE4E5E0);
            }
        } else {
            g.drawString(font, tr("empty"), x + 12, y + top + 8, 0xFFA1ABAE, false);
        }
        ItemStack output = menu.getSlot(0).getItem();
        int outY = layout.outputY(), pad = layout.outputFramePadding();
        // The output frame switches to the accent colour once slot 0 holds an item.
        g.renderOutline(x + rightX + 12 - pad, y + outY - pad, 16 + pad * 2, 16 + pad * 2,
                output.isEmpty() ? 0xFF363D41 : 0xFFC3A16B);
        g.drawString(font, tr("output"), x + rightX + 38, y + outY - 2, 0xFFA1ABAE, false);
        String outputText = output.isEmpty()
                ? tr(menu.data.get(2) != 0 ? "working" : "waiting").getString()
                : output.getHoverName().getString() + " ×" + output.getCount();
        g.drawString(font, font.plainSubstrByWidth(outputText, rightW - 42), x + rightX + 38, y + outY + 9,
                output.isEmpty() ? 0xFFA1ABAE : 0xFFE4E5E0, false);
        // Draws a bordered dark square behind every menu slot.
        for (Slot slot : menu.slots) {
            g.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF363D41);
            g.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF101416);
        }
    }

    private int previewHeight() {
        // The attachment tab gives up 15 pixels of preview height to the subtype filter button
        // below it, never going below 1.
        return Math.max(1, layout.previewHeight() - (category == 2 ? 15 : 0));
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFE4E5E0, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFA1ABAE, false);
    }

    @Override
    @SuppressWarnings("null")
    public void render(GuiGraphics g, int mx, int my, float delta) {
        // Row icons and names are painted after super.render so they sit over the label-less row
        // buttons.
        super.render(g, mx, my, delta);
        for (int row = 0; row < rows.size() && scroll + row < filtered.size(); row++) {
            int i = filtered.get(scroll + row);
            int yy = topPos + layout.listY() + row * 22;
            ItemStack stack = menu.results.get(i);
            if (i == selected)
                g.renderOutline(leftPos + 8, yy, leftW - 4, 21, 0xFFC3A16B);
            g.renderItem(stack, leftPos + 11, yy + 2);
            g.drawString(font, font.plainSubstrByWidth(stack.getHoverName().getString(), leftW - 28), leftPos + 29,
                    yy + 6, i == selected ? 0xFFC3A16B : 0xFFE4E5E0, false);
            if (rows.get(row).isHovered())
                g.renderTooltip(font, stack, mx, my);
        }
        renderTooltip(g, mx, my);
        if (selected >= 0 && inMaterials(mx, my)) {
            // The material row under the cursor comes from the vertical offset in 18-pixel rows
            // plus materialScroll.
            int k = materialScroll + (my - topPos - layout.materialsY()) / 18;
            WorkbenchRecipe r = menu.recipes.get(selected);
            if (k < r.inputs().size()) {
                WorkbenchRecipe.Input in = r.inputs().get(k);
                g.renderComponentTooltip(font, List.of(in.display().getHoverName(),
                        Component.literal(minecraft.player.isCreative() ? "∞" : owned(in) + " / " + in.count() * batches)), mx,
                        my);
            }
        }
    }

    private boolean inMaterials(double mx, double my) {
        // The right bound stops 7 pixels short of the panel edge, leaving out the strip where the
        // material scrollbar is drawn.
        return mx >= leftPos + rightX && mx < leftPos + imageWidth - 7 && my >= topPos + layout.materialsY()
                && my < topPos + layout.materialsY() + layout.materialRows() * 18;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (inPreview(mx, my)) {
            preview.zoom(dy);
            return true;
        }
        // The list area runs from the left edge to the column divider; one notch moves one row,
        // whatever the wheel delta, and refresh clamps the result.
        if (mx >= leftPos + 8 && mx < leftPos + centerX - 5 && my >= topPos + layout.bodyTop()
                && my < topPos + bodyBottom) {
            scroll -= (int) Math.signum(dy);
            refresh();
            return true;
        }
        if (inMaterials(mx, my)) {
            // Only the lower bound is applied here; renderBg clamps the upper bound.
            materialScroll = Math.max(0, materialScroll - (int) Math.signum(dy));
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    private boolean inPreview(double mx, double my) {
        return selected >= 0 && mx >= leftPos + centerX + 2 && mx < leftPos + centerX + centerW - 2
                && my >= topPos + layout.previewY()
                && my < topPos + layout.previewY() + previewHeight();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Left clicks inside the preview are always consumed, so they never reach slots or widgets
        // beneath it.
        if (button == 0 && inPreview(mx, my)) {
            long now = Util.getMillis();
            // A quick second click near the first one resets the preview view.
            if (previewClick > 0 && now - previewClick < 250 && Math.hypot(mx - clickX, my - clickY) < 5) {
                preview.resetView();
                previewClick = 0;
            } else {
                previewClick = now;
                clickX = mx;
                clickY = my;
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (button == 0 && inPreview(mx, my)) {
            // Dragging more than 5 pixels from the first click cancels a pending double click.
            if (Math.hypot(mx - clickX, my - clickY) > 5)
                previewClick = 0;
            preview.drag(dx, dy);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    @SuppressWarnings("null")
    public boolean keyPressed(int key, int scan, int modifiers) {
        // While the search box has focus it takes every key except Escape, so typed letters
        // do not trigger the inventory key and close the screen.
        if (search.isFocused() && key != GLFW.GLFW_KEY_ESCAPE
                && (search.keyPressed(key, scan, modifiers) || search.canConsumeInput()))
            return true;
        return super.keyPressed(key, scan, modifiers);
    }
}
