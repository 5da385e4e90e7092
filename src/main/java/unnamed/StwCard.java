/*
 * Builds the five card kinds as ListNode entries: create maps index 0 to 4 to an image and a pair
 * of texts, and for any other index calls GameCore.fatal and returns null.
 */
package unnamed;

public final class StwCard extends ListNode {

   LazyString activeText = new LazyString();
   LazyString inactiveText = new LazyString();

   static StwCard create(int index) {
      GameCanvas2 instance = GameCanvas2.instance;
      ImageCache imageCache = instance.imageMgr;
      switch(index) {
      case 0:
         // Indices 0 and 1 share the image and the first text and differ only in the second text;
         // 3 and 4 are paired the same way.
         return new StwCard(0, imageCache.getImage("shareWealth.png"), ItemFactory.createItem(79), ItemFactory.createItem(81));
      case 1:
         return new StwCard(1, imageCache.getImage("shareWealth.png"), ItemFactory.createItem(79), ItemFactory.createItem(80));
      case 2:
         return new StwCard(2, imageCache.getImage("exemption.png"), ItemFactory.createItem(74), ItemFactory.createItem(75));
      case 3:
         return new StwCard(3, imageCache.getImage("spin2win.png"), ItemFactory.createItem(76), ItemFactory.createItem(77));
      case 4:
         return new StwCard(4, imageCache.getImage("spin2win.png"), ItemFactory.createItem(76), ItemFactory.createItem(78));
      default:
         GameCore.fatal("Unknown STWCard");
         return null;
      }
   }

   private StwCard(int slot, SpriteImage image, LazyString activeText, LazyString inactiveText) {
      this.slot = slot;
      super.item = image;
      // A null text leaves the field's own new LazyString in place.
      if (activeText != null) {
         this.activeText = activeText;
      }
      if (inactiveText != null) {
         this.inactiveText = inactiveText;
      }
   }
}
