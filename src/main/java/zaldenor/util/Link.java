package zaldenor.util;

/**
 * LinkedList の要素です
 */
class Link {
    Object data;
    Link next;

    Link(Object data, Link next) {
        this.data = data;
        this.next = next;
    }
}
