package unnamed;

/**
 * Three-slice button: left cap, tiled middle and right cap each take a third of the image width.
 */
public final class ButtonWidget {
    private ByteText labelList[] = new ByteText[4];
	SpriteImage offImage;
	private SpriteImage onImage;
	int width;
    private int originX;
    private int originY;
    boolean selected;
    boolean holdPending;
    boolean visible;
    int  cursorIndex;
    int cursorCount;
	private BitmapFont labelFont;

     final void setLabelById(int n, int n2) {
         this.setLabel(TextRenderer.getPageByIndex(n, null), n2, null);
     }

     final void setLabel(ByteText string, int n, BitmapFont font) {
          if (font == null) {
              this.labelFont = GameCanvas2.instance.defaultFont;
          } else {
              this.labelFont = font;
          }
          this.width = n;
          this.labelList[0] = string;
          ImageCache imageCache = GameCanvas2.instance.imageMgr;
          this.offImage = imageCache.getImage("button_off.png");
          this.onImage = imageCache.getImage("button_on.png");
          this.setPosition(0, 0);
          this.selected = false;
          this.holdPending = false;
          this.visible = true;
          this.cursorIndex = 0;
          this.cursorCount = 1;
      }


      final void paint(final Painter painter) {
          if (!this.visible) {
              return;
          }
          final int n = this.offImage.getWidth() / 3;
          int n2;
          // If the width is narrower than both caps, a fixed 4-pixel middle is used.
          if ((n2 = this.width - (n << 1)) < 0) {
              n2 = 4;
          }
          final SpriteImage offImage = this.selected ? this.onImage : this.offImage;
          final int height = offImage.getHeight();
          offImage.drawRegion(painter, this.originX, this.originY, 0, 0, n, height);
          // tile the middle third across the stretched width, skipping pieces outside the clip
          final int n7 = painter.graphics.getClipX();
          final int n8 = painter.graphics.getClipY();
          final int n9 = n7 + painter.graphics.getClipWidth();
          final int n10 = n8 + painter.graphics.getClipHeight();
          int n11 = offImage.getWidth() / 3;
          int n12 = offImage.getHeight();
          int n5 = this.originX + n;
          int n14;
          for (int n13 = n2; n13 > 0; n13 -= n14) {
              n14 = (Math.min(n11, n13));
              // Tiles wholly outside the clip rectangle are not drawn.
              if (n5 + n11 > n7 && n5 <= n9) {
                  int n16 = this.originY;
                  int n17;
                  for (int n18 = height; n18 > 0; n18 -= n17) {
                      n17 = (Math.min(n12, n18));
                      if (n16 + n12 > n8 && n16 <= n10) {
                          offImage.drawRegion(painter, n5, n16, n, 0, n14, n17);
                      }
                      n16 += n17;
                  }
              }
              n5 += n14;
          }
          offImage.drawRegion(painter, this.originX + n + n2, this.originY, n << 1, 0, n, offImage.getHeight());
          final BitmapFont labelFont;
          final int measureWidth = (labelFont = this.labelFont).measureWidth(this.labelList[this.cursorIndex]);
          final int lineHeight = labelFont.lineHeight;
          int n19;
          // A label wider than the button starts at x 2 instead of going off the left edge.
          if ((n19 = this.originX + (this.width - measureWidth) / 2) < 0) {
              n19 = 2;
          }
          final int originY2 = this.originY + (this.offImage.getHeight() - lineHeight) / 2;
          labelFont.drawText(painter, this.labelList[this.cursorIndex], n19, originY2);
      }

      /**
       * Holds at most 4 labels; a fifth call overflows the array.
       */
      final void addLabel(final ByteText byteText) {
          this.labelList[this.cursorCount] = byteText;
          this.holdPending = true;
          ++this.cursorCount;
      }

      final void setPosition(final int originX, final int originY) {
          this.originX = originX;
          this.originY = originY;
      }
}
