/*
 * Draws a stretchable button from three slices of one image: the left and right thirds are drawn
 * as end caps and the middle third is tiled to fill the requested width, then the current label is
 * centred on top. setLabel must run before paint, because it loads the on and off images, picks
 * the font and resets the state. addLabel then appends more labels, and cursorIndex chooses which
 * one paint draws. The selected flag switches between the on and off images.
 */
package unnamed;

public final class ButtonWidget {
    /**
     * Holds up to four labels. setLabel fills slot 0 and addLabel writes at cursorCount, so a
     * fifth label throws ArrayIndexOutOfBoundsException.
     */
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

     /**
      * Looks up the text page by id and installs it as the first label, in the default font.
      */
     final void setLabelById(int textId, int width) {
         this.setLabel(TextRenderer.getPageByIndex(textId, null), width, null);
     }

     /**
      * A null font falls back to the canvas default font. Calling this again resets cursorCount to
      * 1 and cursorIndex to 0, so labels added earlier stop counting, and it moves the button back
      * to 0,0.
      */
     final void setLabel(ByteText label, int width, BitmapFont font) {
          if (font == null) {
              this.labelFont = GameCanvas2.instance.defaultFont;
          } else {
              this.labelFont = font;
          }
          this.width = width;
          this.labelList[0] = label;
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
          // The cap width comes from offImage, so both images are expected to be split at the same
          // thirds. For example, a 30 px wide image gives 10 px caps, and width 100 leaves an 80
          // px middle drawn as eight 10 px tiles.
          final int capWidth = this.offImage.getWidth() / 3;
          int middleWidth;
          // When width is narrower than both caps together, the middle is forced to 4 px instead
          // of going negative.
          if ((middleWidth = this.width - (capWidth << 1)) < 0) {
              middleWidth = 4;
          }
          final SpriteImage image = this.selected ? this.onImage : this.offImage;
          final int height = image.getHeight();
          image.drawRegion(painter, this.originX, this.originY, 0, 0, capWidth, height);
          // tile the middle third across the stretched width, skipping pieces outside the clip
          final int clipLeft = painter.graphics.getClipX();
          final int clipTop = painter.graphics.getClipY();
          final int clipRight = clipLeft + painter.graphics.getClipWidth();
          final int clipBottom = clipTop + painter.graphics.getClipHeight();
          int tileWidth = image.getWidth() / 3;
          int tileHeight = image.getHeight();
          int tileX = this.originX + capWidth;
          int pieceWidth;
          for (int left = middleWidth; left > 0; left -= pieceWidth) {
              // The last piece is trimmed to what is left. For example, 25 px left with 10 px
              // tiles draws 10, 10, then 5.
              pieceWidth = (Math.min(tileWidth, left));
              if (tileX + tileWidth > clipLeft && tileX <= clipRight) {
                  int tileY = this.originY;
                  int pieceHeight;
                  for (int rows = height; rows > 0; rows -= pieceHeight) {
                      pieceHeight = (Math.min(tileHeight, rows));
                      if (tileY + tileHeight > clipTop && tileY <= clipBottom) {
                          image.drawRegion(painter, tileX, tileY, capWidth, 0, pieceWidth, pieceHeight);
                      }
                      tileY += pieceHeight;
                  }
              }
              tileX += pieceWidth;
          }
          // The right cap is the third slice of the image, placed directly after the middle.
          image.drawRegion(painter, this.originX + capWidth + middleWidth, this.originY, capWidth << 1, 0, capWidth, image.getHeight());
          final int measureWidth = this.labelFont.measureWidth(this.labelList[this.cursorIndex]);
          final int lineHeight = this.labelFont.lineHeight;
          int labelX;
          // If centring puts the label left of x 0, it is drawn at x 2 instead.
          if ((labelX = this.originX + (this.width - measureWidth) / 2) < 0) {
              labelX = 2;
          }
          // Vertical centring uses the off image height in both states.
          final int labelY = this.originY + (this.offImage.getHeight() - lineHeight) / 2;
          this.labelFont.drawText(painter, this.labelList[this.cursorIndex], labelX, labelY);
      }

      /**
       * Sets holdPending and advances cursorCount. cursorIndex is left unchanged, so the shown
       * label does not switch.
       */
      final void addLabel(final ByteText label) {
          this.labelList[this.cursorCount] = label;
          this.holdPending = true;
          ++this.cursorCount;
      }

      final void setPosition(final int originX, final int originY) {
          this.originX = originX;
          this.originY = originY;
      }
}
