/*
 * A singly linked node holding a sprite, a slot number and the next node.
 */
package unnamed;

public class ListNode {
   /** 아이템 이미지 */
   SpriteImage item; 
   ListNode next;
   int      slot;

   ListNode() {
   }

   ListNode(int slot, ListNode next) {
      this.slot = slot;
      this.next = next;
   }
}
