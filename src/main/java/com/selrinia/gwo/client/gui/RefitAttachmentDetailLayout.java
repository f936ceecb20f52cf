/*
 * Lays out the attachment detail screen: title and name text rects, a small reticle preview, a
 * stats panel, a back button, and a bottom row with a fixed remove card followed by paged module
 * cards between two arrows. Every rect is derived once in create from the screen size. card places
 * a card by its index on the current page, pageCapacity says how many cards fit in the row, and
 * showArrows enables paging when the module count exceeds that capacity.
 */
package com.selrinia.gwo.client.gui;

final class RefitAttachmentDetailLayout {
	static final int CARD_WIDTH = 96;
	static final int CARD_HEIGHT = 112;
	static final int REMOVE_CARD_WIDTH = 90;
	static final int CARD_GAP = 8;

	private final Rect title;
	private final Rect englishName;
	private final Rect reticlePreview;
	private final Rect statsPanel;
	private final Rect backButton;
	private final Rect removeCard;
	private final Rect leftArrow;
	private final Rect rightArrow;
	private final int cardStartX;
	private final int cardY;
	private final int pageCapacity;

	private RefitAttachmentDetailLayout(
			Rect title,
			Rect englishName,
			Rect reticlePreview,
			Rect statsPanel,
			Rect backButton,
			Rect removeCard,
			Rect leftArrow,
			Rect rightArrow,
			int cardStartX,
			int cardY,
			int pageCapacity
	) {
		this.title = title;
		this.englishName = englishName;
		this.reticlePreview = reticlePreview;
		this.statsPanel = statsPanel;
		this.backButton = backButton;
		this.removeCard = removeCard;
		this.leftArrow = leftArrow;
		this.rightArrow = rightArrow;
		this.cardStartX = cardStartX;
		this.cardY = cardY;
		this.pageCapacity = pageCapacity;
	}

	static RefitAttachmentDetailLayout create(int width, int height) {
		// Margin is width / 24 held between 18 and 72, e.g. 1280 gives 53.
		int margin = Math.max(18, Math.min(72, width / 24));
		// The card row sits 128 above the bottom but never above y = 310.
		int cardY = Math.max(310, height - 128);
		Rect remove = new Rect(margin, cardY, REMOVE_CARD_WIDTH, CARD_HEIGHT);
		int cardStart = remove.right() + CARD_GAP;
		int rightLimit = width - margin;
		// n cards span n * 104 - 8 pixels, so one gap is added before dividing; e.g. width 1280
		// gives cardStart 151 and rightLimit 1227, (1227 - 151 + 8) / 104 = 10 cards, and never
		// fewer than 1.
		int capacity = Math.max(1, (rightLimit - cardStart + CARD_GAP) / (CARD_WIDTH + CARD_GAP));
		int arrowY = cardY + 66 / 2;
		// Stats panel ends 4 above the card row and starts no higher than y = 90; the reticle
		// preview is placed 68 above the panel, capped at y = 138.
		Rect stats = new Rect(margin, Math.max(90, cardY - 202), 430, 198);
		// The left arrow sits in the margin but at least at x = 8; the right arrow starts 8 past
		// the card limit but no further than 54 from the screen's right edge.
		return new RefitAttachmentDetailLayout(
				new Rect(margin, 38, Math.min(760, width - margin * 2), 48),
				new Rect(margin + 3, 52, Math.min(520, width - margin * 2), 22),
				new Rect(margin + 2, Math.min(138, stats.y() - 68), 64, 64),
				stats,
				new Rect(margin, 12, 90, 22),
				remove,
				new Rect(Math.max(8, margin - 54), arrowY, 46, 46),
				new Rect(Math.min(width - 54, rightLimit + 8), arrowY, 46, 46),
				cardStart,
				cardY,
				capacity
		);
	}

	Rect title() {
		return title;
	}

	Rect englishName() {
		return englishName;
	}

	Rect reticlePreview() {
		return reticlePreview;
	}

	Rect statsPanel() {
		return statsPanel;
	}

	/**
	 * Fills the space right of the stats panel up to 12 pixels before the right arrow, at least 1
	 * wide.
	 */
	Rect ammoModelPreview() {
		int x = statsPanel.right() + 24;
		return new Rect(x, statsPanel.y(), Math.max(1, rightArrow.x() - x - 12), statsPanel.height());
	}

	Rect backButton() {
		return backButton;
	}

	Rect removeCard() {
		return removeCard;
	}

	Rect leftArrow() {
		return leftArrow;
	}

	Rect rightArrow() {
		return rightArrow;
	}

	int pageCapacity() {
		return pageCapacity;
	}

	boolean showArrows(int moduleCount) {
		return moduleCount > pageCapacity;
	}

	Rect reticlePreviewImage() {
		return reticlePreviewImage(reticlePreview);
	}

	/**
	 * Largest square that fits after 18 top and 8 side and bottom padding, centred in the padded
	 * area; e.g. a 64 by 64 rect gives a 38 square offset 13 right and 18 down.
	 */
	static Rect reticlePreviewImage(Rect rect) {
		int topPadding = 18;
		int sidePadding = 8;
		int bottomPadding = 8;
		int availableWidth = Math.max(1, rect.width() - sidePadding * 2);
		int availableHeight = Math.max(1, rect.height() - topPadding - bottomPadding);
		int size = Math.min(availableWidth, availableHeight);
		int x = rect.x() + (rect.width() - size) / 2;
		int y = rect.y() + topPadding + (availableHeight - size) / 2;
		return new Rect(x, y, size, size);
	}

	/**
	 * Scale is clamped to 0.1..1 and the square keeps its centre, e.g. 0.5 of 38 gives 19.
	 */
	static Rect reticlePreviewImage(Rect rect, float displayScale) {
		Rect bounds = reticlePreviewImage(rect);
		float scale = Math.max(0.1F, Math.min(1.0F, displayScale));
		int size = Math.max(1, Math.round(bounds.width() * scale));
		return new Rect(bounds.centerX() - size / 2, bounds.centerY() - size / 2, size, size);
	}

	/**
	 * Cards step 104 pixels from cardStartX, so index 0 sits just right of the remove card.
	 */
	Rect card(int indexOnPage) {
		return new Rect(
				cardStartX + indexOnPage * (CARD_WIDTH + CARD_GAP),
				cardY,
				CARD_WIDTH,
				CARD_HEIGHT
		);
	}

	record Rect(int x, int y, int width, int height) {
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
