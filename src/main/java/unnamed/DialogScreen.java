package unnamed;

/**
 * A modal screen with an optional message, a title, an optional subtitle and two
 * choice buttons. The chosen button index is stored in {@code dialogChoice} when the
 * dialog closes.
 */
public final class DialogScreen extends EventAdapter {

	// index of the highlighted button, 0 or 1
	private int selected;
	private ButtonWidget[] buttons = new ButtonWidget[2];
	private BitmapFont smallFont;
	private Label message;
	private Label title;
	private Label subtitle;
	private SpriteImage background;
	private int panelWidth;
	private int contentHeight;
	private int messageHeight;
	/** Panel drawn behind the dialog; when null the splash backdrop is used instead. */
	private GameBoard panel;

	// font for the title and subtitle
	private BitmapFont font;
	// when set, the screen below this one is painted first
	private boolean active;

	public final void onPaint(Painter g) {
		if (this.active)
			GameCanvas2.instance.stack.peekMode(1).onPaint(g);
		if (this.panel != null)
			this.panel.paint(g);
		int lineH = font.lineHeight;
		int dialogWidth = panelWidth;
		// One line height of padding is split between the top and bottom edges around the content.
		int dialogHeight = lineH * 2 + contentHeight;
		// The dialog is centred on a 320 by 240 screen, so a panel wider than 320 gets a negative
		// x.
		int dialogX = (320 - dialogWidth) / 2;
		int dialogY = (240 - dialogHeight) / 2;
		if (panel != null)
			panel.drawFrame(g, dialogX, dialogY, dialogWidth, dialogHeight, 0);
		else
			SplashScreen.drawBackground(g, background, 16317692);
		// The bottom edge of the dialog, used as the lower limit when centring the buttons.
		int textY = dialogY + dialogHeight;
		int top = dialogY + lineH;
		if (message != null) {
			smallFont.alignment = 2;
			smallFont.drawSequence(g, message, 160, top);
			// The message is followed by an empty line before the title.
			top += messageHeight + smallFont.lineHeight;
			smallFont.alignment = 0;
		}
		font.alignment = 2;
		font.drawSequence(g, title, 160, top);
		// Half a line separates the title from the subtitle or the buttons.
		top += title.height + (lineH / 2);
		if (subtitle != null) {
			font.drawSequence(g, subtitle, 160, top);
			top += subtitle.height;
		}
		font.alignment = 0;
		// buttons are centred vertically in the space left below the text
		int buttonY = top + (textY - top - buttons[0].offImage.getHeight()) / 2;
		int half = dialogWidth / 2;
		buttons[0].setPosition(dialogX + (half - buttons[0].width) / 2, buttonY);
		buttons[1].setPosition(dialogX + half + (half - buttons[1].width) / 2, buttonY);
		// Only the button matching the selection is highlighted, so the flags are reset on every
		// paint.
		buttons[0].selected = selected == 0;
		buttons[1].selected = selected == 1;
		buttons[0].paint(g);
		buttons[1].paint(g);
	}

	public final void onKeyDown(int keyCode) {
		// both key checks confirm at once; the second also picks the second button
		if (GameCanvas2.instance.isLeftKey(keyCode))
			keyCode = 53;
		if (GameCanvas2.instance.isRightKey(keyCode)) {
			keyCode = 53;
			selected = 1;
		}
		// With only two buttons, stepping either way wraps between 0 and 1.
		switch (keyCode) {
			case 2:
			case 52:
				selected++;
				if (selected > 1)
					selected = 0;
				break;
			case 5:
			case 54:
				selected--;
				if (selected < 0)
					selected = 1;
				break;
		}
		// Confirming stores the selection and closes the dialog after the current event rather
		// than immediately.
		if (keyCode == GameCore.fireKey || keyCode == 53) {
			GameCanvas2.instance.modalResult = selected;
			GameCanvas2.instance.stack.popModeLater();
		}
	}

	final void open(ByteText message, ByteText title, ByteText subtitle, GameBoard panel) {
		setup(message, title, subtitle, panel, GameCanvas2.instance.defaultFont, GameCanvas2.instance.defaultFont);
	}

	final void setup(ByteText message, ByteText title, ByteText subtitle, GameBoard panel,
			BitmapFont titleFont, BitmapFont messageFont) {
		active = true;
		this.panel = panel;
		if (this.panel == null) {
			ImageCache imageCache = GameCanvas2.instance.imageMgr;
			if (GameCanvas2.instance.niceBackground)
				background = imageCache.getImage("splash_b2.png");
			else
				background = null;
		}
		// both buttons get the width of the wider label plus some padding
		int labelWidth = GameCanvas2.instance.defaultFont
				.measureWidth(TextRenderer.getPageByIndex(48, null));
		int noWidth = GameCanvas2.instance.defaultFont
				.measureWidth(TextRenderer.getPageByIndex(49, null));
		if (labelWidth <= noWidth)
			labelWidth = noWidth;
		// The width of "MM" is added as padding, so both labels fit with room to spare.
		labelWidth = labelWidth + GameCanvas2.instance.defaultFont.measureWidth(new ByteText("MM"));
		buttons[0] = new ButtonWidget();
		buttons[0].setLabelById(48, labelWidth);
		buttons[1] = new ButtonWidget();
		buttons[1].setLabelById(49, labelWidth);
		selected = 0;
		this.font = titleFont;
		this.smallFont = messageFont;
		if (title != null) {
			this.title = new Label();
			this.title.setText(title);
		}
		if (subtitle != null) {
			this.subtitle = new Label();
			this.subtitle.setText(subtitle);
		}
		if (message != null) {
			this.message = new Label();
			this.message.setText(message);
		}
		// The horizontal inset scales with the title font. For example, an em width of 10 gives an
		// inset of 60 and a wrap width of 320 - 60 - 40 = 220.
		int inset = font.emWidth * 6;
		int wrapWidth = 320 - inset - 40;
		// The title is wrapped unconditionally, so a title must have been set before the layout
		// runs.
		this.title.wrap(font, wrapWidth);
		int titleWidth = this.title.width;
		int titleHeight = this.title.height;
		int subtitleWidth = 0;
		int subtitleHeight = 0;
		if (this.subtitle != null) {
			this.subtitle.wrap(font, wrapWidth);
			subtitleWidth = this.subtitle.width;
			subtitleHeight = this.subtitle.height;
		}
		int contentWidth = titleWidth > subtitleWidth ? titleWidth : subtitleWidth;
		panelWidth = contentWidth + inset;
		messageHeight = 0;
		if (this.message != null) {
			// The message wraps at seven eighths of the panel width. For example, a panel width of
			// 240 wraps it at 210.
			int messageWrap = (panelWidth * 7) / 8;
			this.message.wrap(smallFont, messageWrap);
			messageHeight = this.message.height;
		}
		// The reserved height covers the text blocks, twice the button height for the button row
		// and its margins, and one small-font line for the gap after the message.
		contentHeight = titleHeight + subtitleHeight + messageHeight + buttons[0].offImage.getHeight() * 2
				+ smallFont.lineHeight;
	}

	public final void onAppResumed() {
		active = true;
	}
}// end class DialogScreen
