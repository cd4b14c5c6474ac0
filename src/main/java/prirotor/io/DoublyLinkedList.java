/*
 * A circular doubly linked list built around a sentinel header: header.next is the first node,
 * header.prev is the last, and an empty list has the header linked to itself, so no end is ever
 * null. Only insertBefore and unlink relink nodes and change size. The iterator goes through them
 * too, so changes made while iterating keep size in step.
 */
package prirotor.io;

import java.util.NoSuchElementException;

/**
 * Doubly linked list with a sentinel header node.
 */
public final class DoublyLinkedList
{
 
  public static final class Node
  {
    Object value;

    Node next;

    Node prev;

    Node(final Object o, final Node n, final Node p)
    {
      this.value = o;
      this.next = n;
      this.prev = p;
    }
  }

  public final class ListIterator
  {
    private DoublyLinkedList owner = DoublyLinkedList.this;

    private Node nextNode;

    /**
     * The node the walk or next() last left; remove unlinks it and copy starts from it.
     */
    private Node lastReturned;
    
    ListIterator(final int index)
    {
      if(index < 0 || index > DoublyLinkedList.this.size)
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
            + DoublyLinkedList.this.size);
      // Walks from whichever end is nearer, leaving nextNode on the element at index, or on the
      // header when index equals size.
      if(index < (DoublyLinkedList.this.size >> 1))
      {
        // scan forwards
        nextNode = DoublyLinkedList.this.header.next;
        for(int i = 0; i < index; i++)
        {
          lastReturned = nextNode;
          nextNode = lastReturned.next;
        }
      }
      else
      {
        // scan backwards from the header
        nextNode = DoublyLinkedList.this.header;
        for(int i = DoublyLinkedList.this.size; i > index; i--)
        {
          lastReturned = nextNode;
          nextNode = nextNode.prev;
        }
      }
    }

    public final boolean hasNext()
    {
      // Reaching the header means the end, since the list is circular.
      return nextNode != owner.header;
    }

    private ListIterator(final Node n, final Node l)
    {
      this.nextNode = n;
      this.lastReturned = l;
    }

    public final Object next()
    {
      if(nextNode == owner.header)
        throw new NoSuchElementException();
      final Object returnVal = nextNode.value;
      lastReturned = nextNode;
      nextNode = nextNode.next;
      return returnVal;
    }

    public final ListIterator copy()
    {
        // The copy's nextNode is lastReturned, so its next() yields the element this iterator
        // returned last.
        Node nextNodeCopy = lastReturned;
        if(nextNodeCopy == owner.header)
            throw new NoSuchElementException();
        nextNodeCopy = lastReturned.prev;
        ListIterator copy = owner.new ListIterator(lastReturned, nextNodeCopy);
        return copy;
    }

    public final void remove()
    {
      try
      {
        // Unlinking the header raises NoSuchElementException, which is rethrown as
        // IllegalStateException; nextNode is untouched, so iteration continues past the removed
        // element.
        owner.unlink(lastReturned);
      }
      catch(final NoSuchElementException e)
      {
        throw new IllegalStateException();
      }
    }

    public final void add(final Object o)
    {
      // The new node goes before nextNode, so the following next() still returns nextNode and
      // skips the insert; lastReturned then refers to the new node.
      owner.insertBefore(o, nextNode);
      lastReturned = nextNode.prev;
    }
  }

  protected transient Node header = new Node(null, null, null);

  protected transient int size = 0;

  public DoublyLinkedList()
  {
    // These self-links form the empty circle that every other method relies on.
    this.header.next = this.header.prev = this.header;
  }

  /**
   * Return the first element in the list.
   *
   * @return The first element in the list.
   * @throws NoSuchElementException If the list is empty. Derived from
   *                                {@link java.lang.RuntimeException}.
   */
  public final Object peekFirst()
  {
    if(size == 0)
      throw new NoSuchElementException();

    return (header.next.value);
  }

  /**
   * Remove the first element from the list.
   *
   * @return The first element in the list.
   * @throws NoSuchElementException If the list is empty. Derived from
   * {@link java.lang.RuntimeException}.
   */
  public final Object removeFirst()
  {
    // On an empty list header.next is the header itself, so unlink throws the documented
    // NoSuchElementException.
    final Object returnVal = header.next.value;
    unlink(header.next);
    return returnVal;
  }

  /**
   * Add the specified element to the end of the list.
   *
   * @param o The element to add.
   */
  public final void addLast(final Object o)
  {
    // Inserting before the sentinel places the element after the current last node.
    insertBefore(o, header);
  }

  /**
   * Get the size of the list.
   *
   * @return The size of the list.
   */
  public final int getSize()
  {
    return size;
  }

  public final ListIterator listIterator(final int index)
  {
    return new ListIterator(index);
  }

  /**
   * Insert the specified element before the given node.
   * @param o The element to add.
   * @param e The node to insert before.
   * @return The new node.
   */
  protected final Node insertBefore(final Object o, final Node e)
  {
    // The constructor captures e.prev before the neighbours are relinked; both neighbour links
    // must change so that forward and backward walks agree.
    final Node newNode = new Node(o, e, e.prev);
    newNode.prev.next = newNode;
    newNode.next.prev = newNode;
    size++;
    return newNode;
  }

  /** Remove the specified node. */
  protected final void unlink(final Node e)
  {
    if(e == header)
      throw new NoSuchElementException();
    // The removed node keeps its own next and prev links.
    e.prev.next = e.next;
    e.next.prev = e.prev;
    size--;
  }
}
