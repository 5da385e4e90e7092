/*
 * Builds career cards from a fixed table of twelve. Each card pairs a text page with a starting
 * salary, maxSalary, taxes, an image from the image cache kept as the node's item, and a slot
 * equal to its index. addSalary changes salary alone and leaves maxSalary as it was stored.
 */
package unnamed;

/**
 * Career card: text page, starting salary, salary cap and taxes, plus a sprite and slot.
 */
public final class CareerCard
extends ListNode
{
    ByteText text;

    /**
     * Set to -1 for the cards at indices 1, 5, 10 and 11.
     */
    int maxSalary;
    int salary;
    int taxes;

    /**
     * The sprite is kept in the inherited item.
     */
    private CareerCard(final ByteText text, int salary, int maxSalary, int taxes, final SpriteImage image, int slot)
    {
	this.salary = salary;
	this.text = text;
	this.maxSalary = maxSalary;
	this.taxes = taxes;
	super.item = image;
	super.slot = slot;
	// Each new card starts unlinked until a list pushes it.
	next = null;
    }

    public final void addSalary(int amount)
    {
	this.salary += amount;
    }

    /**
     * Only indices 0 to 11 are valid. Any other index calls GameCore.fatal and returns null. Cards
     * 0 to 5 use pages 21 to 26 and the career images. Cards 6 to 11 use pages 15 to 20 in a mixed
     * order and the ccareer images.
     */
    static CareerCard create(int index)
    {
	ImageCache imageRepo = GameCanvas2.instance.imageMgr;
	switch (index) {
	case  0: return new CareerCard(TextRenderer.getPageByIndex(21, null), 30000, 60000, 10000, imageRepo.getImage("career02.png"), 0);
	case  1: return new CareerCard(TextRenderer.getPageByIndex(22, null), 50000, -1, 20000, imageRepo.getImage("career05.png"), 1);
	case  2: return new CareerCard(TextRenderer.getPageByIndex(23, null), 40000, 70000, 15000, imageRepo.getImage("career04.png"), 2);
	case  3: return new CareerCard(TextRenderer.getPageByIndex(24, null), 30000, 60000, 10000, imageRepo.getImage("career03.png"), 3);
	case  4: return new CareerCard(TextRenderer.getPageByIndex(25, null), 20000, 50000,  5000, imageRepo.getImage("career01.png"), 4);
	case  5: return new CareerCard(TextRenderer.getPageByIndex(26, null), 60000, -1, 25000, imageRepo.getImage("career06.png"), 5);
	case  6: return new CareerCard(TextRenderer.getPageByIndex(17, null), 40000, 70000, 15000, imageRepo.getImage("ccareer01.png"), 6);
	case  7: return new CareerCard(TextRenderer.getPageByIndex(20, null), 50000, 80000, 20000, imageRepo.getImage("ccareer02.png"), 7);
	case  8: return new CareerCard(TextRenderer.getPageByIndex(16, null), 70000, 110000, 30000, imageRepo.getImage("ccareer03.png"), 8);
	case  9: return new CareerCard(TextRenderer.getPageByIndex(15, null), 80000, 120000, 35000, imageRepo.getImage("ccareer04.png"), 9);
	case 10: return new CareerCard(TextRenderer.getPageByIndex(18, null), 90000, -1, 40000, imageRepo.getImage("ccareer05.png"), 10);
	case 11: return new CareerCard(TextRenderer.getPageByIndex(19, null), 100000, -1, 45000, imageRepo.getImage("ccareer06.png"), 11);
	default: GameCore.fatal("Unknown CareerCard"); return null;
	}
    }
}
