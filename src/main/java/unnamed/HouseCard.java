/*
 * Describes one home offered in a list: a title, a price, an optional upgrade price and an image
 * stored in the inherited item and slot. forLevel builds one of twelve fixed entries, where levels
 * 0 to 5 carry a salePrice and levels 6 to 11 pass -1. layout wraps the title, price and upgrade
 * text into labels for a given width and sums their heights into totalHeight, so it must run
 * before those labels or the height are read.
 */
package unnamed;

public final class HouseCard extends ListNode
{
    private ByteText title;
    Label nameText;
    Label infoText;
    Label upgradeText;
    int totalHeight;
    int price;
    int salePrice;

    private HouseCard(ByteText title, int price, int salePrice, SpriteImage image, int slot)
    {
        this.title = title;
        this.price = price;
        this.salePrice = salePrice;
        super.item = image;
        super.slot = slot;
    }

    /**
     * totalHeight = image height + title line height + wrapped title height + title line height +
     * price height + body line height + upgrade height. For example 40 + 12 + 24 + 12 + 10 + 10 +
     * 10 = 118.
     */
    final void layout(int width)
    {
        this.totalHeight = 0;
        BitmapFont bodyFont = GameCanvas2.instance.defaultFont;
        BitmapFont titleFont;
        int titleLineHeight = (titleFont = GameCanvas2.instance.selectFont()).lineHeight;
        this.totalHeight += super.item.getHeight() + titleLineHeight;
        (this.nameText = new Label()).setText(this.title);
        this.nameText.wrap(titleFont, width);
        this.totalHeight += this.nameText.height + titleFont.lineHeight;
        // One buffer first receives the formatted price and is later refilled with the sale price.
        LazyString price = new LazyString();
        GameBoard.formatMoney(this.price, price);
        this.infoText = new Label();
        this.infoText.setText(price.asBytes());
        this.infoText.wrap(bodyFont, width);
        this.totalHeight += this.infoText.height + bodyFont.lineHeight;
        // A salePrice of -1 means no upgrade line, leaving upgradeText null and the last term out
        // of the height.
        if(this.salePrice != -1)
        {
            GameBoard.formatMoney(this.salePrice, price);
            LazyString upgrade = new LazyString();
            // The upgrade line is the page 47 text, a space, then the formatted sale price.
            upgrade.setFromBytes(TextRenderer.getPageByIndex(47, null));
            upgrade.appendString(" ");
            upgrade.appendFromString(price);
            this.upgradeText = new Label();
            this.upgradeText.setText(upgrade.asBytes());
            this.upgradeText.wrap(bodyFont, width);
            this.totalHeight += this.upgradeText.height;
        }
    }

    /**
     * level selects the title page, prices and image, and is also stored as the slot; any value
     * outside 0 to 11 calls GameCore.fatal and returns null.
     */
    static HouseCard forLevel(int level)
    {
        ImageCache images = GameCanvas2.instance.imageMgr;
        switch(level)
        {
            case 0:
                return new HouseCard(TextRenderer.getPageByIndex(40, null), 80000, 80000, images.getImage("shome01.png"), level);
            case 1:
                return new HouseCard(TextRenderer.getPageByIndex(41, null), 100000, 105000, images.getImage("shome02.png"), level);
            case 2:
                return new HouseCard(TextRenderer.getPageByIndex(42, null), 120000, 140000, images.getImage("shome03.png"), level);
            case 3:
                return new HouseCard(TextRenderer.getPageByIndex(43, null), 140000, 160000, images.getImage("shome04.png"), level);
            case 4:
                return new HouseCard(TextRenderer.getPageByIndex(44, null), 160000, 180000, images.getImage("shome05.png"), level);
            case 5:
                return new HouseCard(TextRenderer.getPageByIndex(45, null), 180000, 200000, images.getImage("shome06.png"), level);
            case 6:
                return new HouseCard(TextRenderer.getPageByIndex(53, null), 300000, -1, images.getImage("house01.png"), level);
            case 7:
                return new HouseCard(TextRenderer.getPageByIndex(54, null), 400000, -1, images.getImage("house02.png"), level);
            case 8:
                return new HouseCard(TextRenderer.getPageByIndex(55, null), 500000, -1, images.getImage("house03.png"), level);
            case 9:
                return new HouseCard(TextRenderer.getPageByIndex(56, null), 600000, -1, images.getImage("house04.png"), level);
            case 10:
                return new HouseCard(TextRenderer.getPageByIndex(57, null), 700000, -1, images.getImage("house05.png"), level);
            case 11:
                return new HouseCard(TextRenderer.getPageByIndex(58, null), 800000, -1, images.getImage("house06.png"), level);
            default:
                GameCore.fatal("Unknown HouseCard");
                return null;
        }
    }
}
