/**
 * Doubly linked node; insertAfter splices it after a node whose next is non-null.
 */
public abstract class Node {

	public final void insertAfter(Node node) {
		prev = node;
		next = node.next;
		node.next.prev = this;
		node.next = this;
	}

	public abstract Node copy();

	public Node prev;
	public Node next;
}
