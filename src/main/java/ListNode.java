public abstract class ListNode {

	public ListNode prev, next;

	// This class provides general operations on a doubly linked list structure
	public abstract ListNode duplicate();

	public final void insertAfter(ListNode newNode) {
		prev = newNode;
		next = newNode.next;

		newNode.next.prev = this;
		newNode.next = this;
	}

	public final void remove() {
		prev.next = next;
		next.prev = prev;
	}

}
