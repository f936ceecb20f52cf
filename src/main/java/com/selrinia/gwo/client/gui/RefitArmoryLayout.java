/*
 * Computes screen rectangles for the armory view: a stats panel at the lower left and slot cards
 * near the right edge. create first orders the requested slot names, known names in a fixed order
 * and any others alphabetically after them. Screens narrower than 1280 use a single column when
 * every card fits vertically; all others use a two-column grid. Each card is then clamped inside
 * an 8-pixel border and the layout is immutable, with later queries finding cards by slot name and
 * deriving empty-slot icon and label rects from a card's hit box.
 */
package com.selrinia.gwo.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class RefitArmoryLayout {
	/**
	 * Known slot names in display order; any other visible slot is placed after these, sorted
	 * case-insensitively.
	 */
	private static final List<String> DISPLAY_ORDER = List.of(
			"sight",
			"laser",
			"muzzle",
			"barrel",
			"handguard",
			"underbarrel",
			"stock",
			"rear_grip",
			"magazine",
			"cosmetic",
			"ammo"
	);
	/**
	 * Stat ids with their translation keys, returned to callers in this order.
	 */
	private static final List<StatRow> STAT_ROWS = List.of(
			new StatRow("power", "gui.gwo.refit.armory.stat.power"),
			new StatRow("rpm", "gui.gwo.refit.armory.stat.rpm"),
			new StatRow("range", "gui.gwo.refit.armory.stat.range"),
			new StatRow("aim_accuracy", "gui.gwo.refit.armory.stat.aim_accuracy"),
			new StatRow("hip_accuracy", "gui.gwo.refit.armory.stat.hip_accuracy"),
			new StatRow("recoil", "gui.gwo.refit.armory.stat.recoil"),
			new StatRow("mobility", "gui.gwo.refit.armory.stat.mobility"),
			new StatRow("handling", "gui.gwo.refit.armory.stat.handling")
	);

	private final Rect statsPanel;
	private final List<SlotLayout> slots;

	private RefitArmoryLayout(Rect statsPanel, List<SlotLayout> slots) {
		this.statsPanel = statsPanel;
		this.slots = slots;
	}

	static RefitArmoryLayout create(int width, int height) {
		return create(width, height, DISPLAY_ORDER);
	}

	static RefitArmoryLayout create(int width, int height, List<String> visibleSlots) {
		// Width is a quarter of the screen held between 300 and 390, e.g. 1600 gives 390; the top
		// is never above y = 96, so on a 300-tall screen the 226-tall panel extends past the
		// bottom edge.
		int statsWidth = Math.min(390, Math.max(300, width / 4));
		int statsHeight = 226;
		Rect stats = new Rect(30, Math.max(96, height - statsHeight - 30), statsWidth, statsHeight);
		int rightMargin = Math.max(18, Math.min(70, width / 32));
		int panelTop = Math.max(34, height / 28);
		List<String> orderedSlots = orderedSlots(visibleSlots);
		List<SlotLayout> slots;
		// 44 is the 42-pixel card plus the narrow layout's minimum 2-pixel gap; e.g. 11 slots need
		// 484 pixels, and a 720-tall screen (panelTop 34) offers 666, so it takes the single
		// column.
		if (width < 1280 && orderedSlots.size() * 44 <= height - panelTop - 20) {
			slots = narrowSlots(width, height, rightMargin, panelTop, orderedSlots);
		} else {
			slots = wideSlots(width, rightMargin, panelTop, orderedSlots);
		}
		return new RefitArmoryLayout(stats, slots.stream().map(slot -> slot.clamp(width, height)).toList());
	}

	/**
	 * Drops null and blank names and collapses duplicates through the insertion-ordered set, then
	 * emits known names in display order followed by the leftovers.
	 */
	private static List<String> orderedSlots(List<String> visibleSlots) {
		Set<String> remaining = new LinkedHashSet<>();
		if (visibleSlots != null) {
			visibleSlots.stream().filter(slot -> slot != null && !slot.isBlank()).forEach(remaining::add);
		}
		List<String> ordered = new ArrayList<>();
		for (String slot : DISPLAY_ORDER) {
			if (remaining.remove(slot)) {
				ordered.add(slot);
			}
		}
		remaining.stream().sorted(String.CASE_INSENSITIVE_ORDER).forEach(ordered::add);
		return List.copyOf(ordered);
	}

	/**
	 * Even indices go in the left column and odd ones in the right, with row index / 2 and a
	 * 54-pixel row step; e.g. 200-wide cards make a 412-wide panel.
	 */
	private static List<SlotLayout> wideSlots(int width, int rightMargin, int panelTop, List<String> visibleSlots) {
		int cardWidth = overviewCardWidth(width);
		int columnGap = 12;
		int panelWidth = cardWidth * 2 + columnGap;
		int rowGap = 12;
		int cardHeight = 42;
		// Keeps the panel at least 8 from the left edge; clamp later pulls any card that overflows
		// the right side back inside.
		int panelX = Math.max(8, width - rightMargin - panelWidth);
		int rightX = panelX + cardWidth + columnGap;
		int step = cardHeight + rowGap;
		List<SlotLayout> slots = new ArrayList<>(visibleSlots.size());
		for (int index = 0; index < visibleSlots.size(); index++) {
			int x = index % 2 == 0 ? panelX : rightX;
			int y = panelTop + step * (index / 2);
			slots.add(empty(visibleSlots.get(index), x, y, cardWidth, cardHeight));
		}
		return List.copyOf(slots);
	}

	/**
	 * Stacks cards in one column and spreads leftover height between them, clamping the gap to
	 * 2..12; e.g. 11 cards in 666 pixels give (666 - 462) / 10 = 20, clamped to 12.
	 */
	private static List<SlotLayout> narrowSlots(
			int width,
			int height,
			int rightMargin,
			int panelTop,
			List<String> visibleSlots
	) {
		int cardWidth = overviewCardWidth(width);
		int cardHeight = 42;
		// At least 1 so an empty list never divides by zero; a single card gets no gap.
		int count = Math.max(1, visibleSlots.size());
		int availableHeight = Math.max(cardHeight * count, height - panelTop - 20);
		int gap = count <= 1
				? 0
				: Math.max(2, Math.min(12, (availableHeight - cardHeight * count) / (count - 1)));
		int panelX = Math.max(8, width - rightMargin - cardWidth);
		int step = cardHeight + gap;
		List<SlotLayout> slots = new ArrayList<>(visibleSlots.size());
		for (int index = 0; index < visibleSlots.size(); index++) {
			slots.add(empty(visibleSlots.get(index), panelX, panelTop + step * index, cardWidth, cardHeight));
		}
		return List.copyOf(slots);
	}

	/**
	 * A ninth of the screen width held between 170 and 220, e.g. 1920 gives 213.
	 */
	private static int overviewCardWidth(int width) {
		return Math.min(220, Math.max(170, width / 9));
	}

	private static SlotLayout empty(String slot, int x, int y, int width, int height) {
		return new SlotLayout(slot, new Rect(x, y, width, height), true);
	}

	boolean showAmmoNumberPanel() {
		return false;
	}

	Rect statsPanel() {
		return statsPanel;
	}

	List<SlotLayout> slots() {
		return slots;
	}

	/**
	 * Slot names in card order without the ammo card.
	 */
	List<String> slotOrder() {
		return slots.stream().map(SlotLayout::slot).filter(slot -> !"ammo".equals(slot)).toList();
	}

	List<StatRow> statRows() {
		return STAT_ROWS;
	}

	/**
	 * First card with that name, or null when the slot is not laid out.
	 */
	SlotLayout slot(String slot) {
		return slots.stream().filter(layout -> layout.slot().equals(slot)).findFirst().orElse(null);
	}

	/**
	 * Returns null for a slot with no card; the plus bars are 14 by 2 and 2 by 14 centred on the
	 * 30-pixel circle, and the label is never narrower than 70 even on a narrower card.
	 */
	EmptySlotVisual emptySlotVisual(String slot) {
		SlotLayout layout = slot(slot);
		if (layout == null) {
			return null;
		}
		// Circle with a plus sign at the card's left edge, label to its right.
		Rect circle = new Rect(layout.hitBox().x(), layout.hitBox().y() + 2, 30, 30);
		int centerX = circle.centerX();
		int centerY = circle.centerY();
		return new EmptySlotVisual(
				circle,
				Rect.fromCenter(centerX, centerY, 14, 2),
				Rect.fromCenter(centerX, centerY, 2, 14),
				new Rect(
						layout.hitBox().x() + 25,
						layout.hitBox().y() + 7,
						Math.max(70, layout.hitBox().width() - 25),
						22
				)
		);
	}

	record SlotLayout(String slot, Rect hitBox, boolean emptyStyle) {
		/**
		 * Keeps an 8-pixel screen margin on every side; if a card is larger than the screen, the
		 * outer max wins and the card sits at 8.
		 */
		SlotLayout clamp(int screenWidth, int screenHeight) {
			int x = Math.max(8, Math.min(hitBox.x(), screenWidth - hitBox.width() - 8));
			int y = Math.max(8, Math.min(hitBox.y(), screenHeight - hitBox.height() - 8));
			return new SlotLayout(slot, new Rect(x, y, hitBox.width(), hitBox.height()), emptyStyle);
		}
	}

	record StatRow(String id, String translationKey) {
	}

	record EmptySlotVisual(Rect circle, Rect plusHorizontal, Rect plusVertical, Rect label) {
	}

	record Rect(int x, int y, int width, int height) {
		/**
		 * Integer halving shifts odd sizes half a pixel up and left.
		 */
		static Rect fromCenter(int centerX, int centerY, int width, int height) {
			return new Rect(centerX - width / 2, centerY - height / 2, width, height);
		}

		int right() {
			return x + width;
		}

		int bottom() {
			return y + height;
		}

		int centerX() {
			return x + width / 2;
		}

		int centerY() {
			return y + height / 2;
		}

		/**
		 * Half-open test: the right and bottom edges lie outside the rect.
		 */
		boolean contains(double mouseX, double mouseY) {
			return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
		}
	}
}
