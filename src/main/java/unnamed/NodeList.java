/*
 * A singly linked stack that keeps its own size. push adds at the head, remove unlinks a given
 * node, and removeRandom unlinks one node at a random position. Removed nodes always come back
 * with next cleared.
 */
package unnamed;

public abstract class NodeList {
   final ListNode removeRandom() {
      if (this.size != 0) {
    	  ListNode previous = this.head;
    	  ListNode current = this.head;
          // For example, with size 3 and a random value of 4, index 1 takes the second node. At
          // index 0, previous and current are both the head, so the head update below does the
          // unlinking.
          int selectedIndex = GameCanvas2.instance.nextRandom() % this.size;
          for (int i = 0; i < selectedIndex; ++i) {
              previous = current;
              current = current.next;
          }
          previous.next = current.next;
          --this.size;
          if (this.head == current) {
              this.head = current.next;
          }
          current.next = null;
          return current;
      }
      return null;
   }

   final ListNode remove(ListNode node)
   {
	  ListNode current = this.head;
	  ListNode previous = this.head;
      // The node must be in the list. size drops by one whether or not the search finds it.
      while (current != null && current != node) {
         previous = current;
         current = current.next;
      }
      --this.size;
      if (this.head == current) {
         this.head = current.next;
      }
      previous.next = current.next;
      current.next = null;
      return current;
   }

   final void push(ListNode node) {
      node.next = this.head;
      this.head = node;
      ++this.size;
   }

   int size = 0;
   ListNode head;

   int cardWidth;
   int cardHeight;

   NodeList() {
      this.head = null;
   }
}
