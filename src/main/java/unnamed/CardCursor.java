/*
 * Draws a cursor sprite at a stored origin, only while visible is set. The sprite is drawn 3
 * pixels above originY and shifted right by a quarter of frameOffset.
 */
package unnamed;

public final class CardCursor
{
    private SpriteImage sprite;
    private int originX;
    private int originY;
    int frameOffset;
    int baseY;
    boolean visible;

    final void reset(final SpriteImage sprite)
    {
        this.setSprite(sprite);
        this.frameOffset = 0;
    }

    final void setSprite(final SpriteImage sprite)
    {
        this.sprite = sprite;
        // frameOffset starts at twice the width, so a 20-pixel sprite draws 40 / 4 = 10 pixels
        // right of originX. reset clears it to 0, which draws the sprite at originX.
        this.frameOffset = sprite.getWidth() << 1;
        this.baseY = sprite.getHeight() - 2;
    }

    final void paint(Painter painter)
    {
        if (!this.visible) {
            return;
        }
        int drawX = this.originX + this.frameOffset / 4;
        int drawY = this.originY - 3;
        sprite.draw(painter, drawX, drawY);
    }

    final void setOrigin(int x, int y)
    {
        this.originX = x;
        this.originY = y;
    }
}
