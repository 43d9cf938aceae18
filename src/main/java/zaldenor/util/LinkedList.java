/*
 * Singly linked list with a cursor kept as prev, the link just before it; a null prev puts the
 * cursor at head. nextElement moves prev onto the cursor link and returns its data, so
 * currentElement then gives the element after it. insert adds before the cursor and moves prev
 * onto the new link. remove unlinks the cursor link without moving prev, so the cursor lands on
 * the following element. append adds at tail and leaves the cursor alone.
 */
package zaldenor.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * 単純な LinkedList です
 *
 */
public class LinkedList {
    private Link head, tail;
    /**
     * Only reset sets this back to null.
     */
    private Link prev;
    private int count;

    public void reset() {
        prev = null;
    }

    public boolean hasMoreElements() {
        return cursor() != null;
    }

    public Object nextElement() {
        if (prev == null) {
            prev = head;
        } else {
            prev = prev.next;
        }

        if (prev == null) {
            throw new NoSuchElementException();
        }

        return prev.data;
    }

    public Object currentElement() {
        Link tmp = cursor();

        if (tmp == null) {
            throw new NoSuchElementException();
        }

        return tmp.data;
    }

    /**
     * カーソルの前に挿入します
     */
    public void insert(Object obj) {
        // The new link points at the old cursor link, so the rest of the chain stays attached.
        Link tmp = new Link(obj, cursor());

        if (prev != null) {
            prev.next = tmp;

            // When prev is the tail, the cursor was past the end, so the new link becomes the
            // tail.
            if (prev == tail) {
                tail = tmp;
            }
        } else {
            // A null head means the list was empty, so the new link is also the tail.
            if (head == null) {
                tail = tmp;
            }

            head = tmp;
        }

        prev = tmp; // カーソルを挿入したものの後ろに置きます
        count += 1;
    }

    /**
     * 直接後ろに追加します
     */
    public void append(Object obj) {
        Link tmp = new Link(obj, null);

        if (head == null) {
            tail = head = tmp;
        } else {
            tail.next = tmp;
            tail = tmp;
        }

        count += 1;
    }

    /**
     * カーソルの箇所をリストから取り外します
     * @return 取り外したデータを返します
     */
    public Object remove() {
        Link cur = cursor();

        if (cur == null) {
            throw new NoSuchElementException();
        }

        // When a single element is removed, prev is null, so tail becomes null and head becomes
        // cur.next, which is also null.
        if (tail == cur) {
            tail = prev;
        }

        if (prev != null) {
            prev.next = cur.next;
        } else {
            // 削除したのが先頭の場合
            head = cur.next;
        }

        count -= 1;
        return cur.data;
    }

    public int size() {
        return this.count;
    }

    /**
     * 要素を取り出すための Enumeration を返す
     */
    public Enumeration elements() {
        // The enumeration starts from head and does not use or move the cursor.
        return new ListEnumeration(head);
    }

    // カーソル(prev の次の要素)を返す
    private Link cursor() {
        if (prev == null) {
            return head;
        } else {
            return prev.next;
        }
    }
}
