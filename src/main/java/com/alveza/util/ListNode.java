package com.alveza.util;

/**
 * Node of LinkedObjectList. Fields are package-private so the list relinks them directly. In that
 * list, prev leads toward the end and next toward the front.
 */
public final class ListNode {
    Object value;

    ListNode prev;

    ListNode next;

    /**
     * 创建List的结点
     * @param value
     * @param prev
     * @param next
     */
    ListNode(final Object value, final ListNode prev, final ListNode next) {
        this.value = value;
        this.prev = prev;
        this.next = next;
    }

    /**
     * ListNode.getPrev
     * 取得List的前一个结点
     * @return ListNode
     */
    public final ListNode getPrev() {
        return this.prev;
    }

    /**
     * ListNode.getNext
     * 取得List的后一个结点
     * @return ListNode
     */
    public final ListNode getNext() {
        return this.next;
    }

    /**
     * ListNode.getValue
     * 取得list结点的值
     * @return Object
     */
    public final Object getValue() {
        return this.value;
    }

}
