/*
 * Keeps an unbounded sequence of objects in a circular doubly linked chain of ListNode objects
 * around a sentinel node that holds no value. The logical order runs along prev links:
 * sentinel.prev is the first element and sentinel.next the last, so every index walk, search and
 * array copy starts at sentinel.prev and follows prev. Insertions go through linkAfter and
 * removals through unlink, which keep the size counter in step with the chain. Both ends are
 * reached in constant time; index access walks from the nearer end.
 */
package com.alveza.util;

import java.util.NoSuchElementException;

/**
 * <code>LinkedObjectList</code>表示一个双向链接的对象列表,该链表没有大小的限制.
 *
 */
public final class LinkedObjectList extends ObjectList {
    /**
     * The constructor links it to itself, so an empty list is a sentinel pointing both ways at
     * itself and linking needs no null checks.
     */
    private transient ListNode sentinel = new ListNode(null, null, null);

    private transient int size = 0;

    public LinkedObjectList() {
        ListNode sentinel = this.sentinel;
        sentinel.next = sentinel;
        sentinel.prev = sentinel;
    }

    /**
     * LinkedObjectList.linkAfter
     * 把一个Object插到某个结点后面
     * @param value
     * @param succ
     * @return ListNode
     */
    private ListNode linkAfter(final Object value, final ListNode succ) {
        // The new node gets succ as prev and succ.next as next, then both neighbours are pointed
        // at it, which in the prev-based order places value just before succ. With the sentinel as
        // succ, the new node becomes sentinel.next, the last element.
        final ListNode result = new ListNode(value, succ, succ.next);
        result.next.prev = result;
        result.prev.next = result;
        this.size++;
        return result;
    }

    /**
     * LinkedObjectList.peekFirst
     * 从链表中取得第一个结点的对象,如果链表中没有结点,则抛出异常
     * @return Object
     */
    public final Object peekFirst() {
        if (this.size == 0) {
            throw new NoSuchElementException("NoSuchElementException");
        }
        return getSentinel().prev.value;
    }

    /**
     * LinkedObjectList.get
     * 从链表中取得指定索引的结点值
     * @param index
     * @return Object
     */
    @Override
    public final Object get(final int index) {
        return nodeAt(index).value;
    }

    /**
     * LinkedObjectList.set
     * 设置链表中指定索引的结点值
     * @param index
     * @param value
     * @return Object
     */
    @Override
    public final Object set(final int index, final Object value) {
        final ListNode node = this.nodeAt(index);
        final Object oldValue = node.value;
        node.value = value;
        return oldValue;
    }

    /**
     * LinkedObjectList.unlink
     * 把结点从链表中断开
     * @param node
     * @return Object
     */
    public final Object unlink(final ListNode node) {
        // On an empty list, removeFirst and removeLast pass the sentinel here and throw. Clearing
        // the node's links and value means a caller still holding that node cannot walk back into
        // the list through it.
        if (node == this.sentinel) throw new RuntimeException(
                        "NoSuchElementException");
        final Object result = node.value;
        node.next.prev = node.prev;
        node.prev.next = node.next;
        node.next = null;
        node.prev = null;
        node.value = null;
        --this.size;
        return result;
    }

    /**
     * LinkedObjectList.addAll
     * 把另一个链表中的节点加入到当前链表中
     * @param list void
     */
    @Override
    public final void addAll(final ObjectList list) {
        // Reads the source by index, so a linked source is walked once per element. A list added
        // to itself stops after its original length, because size is read once before the loop.
        final int size = list.size();
        for (int i = 0; i < size; ++i) {
            this.addLast(list.get(i));
        }
    }

    /**
     * LinkedObjectList.enqueue
     * 把一个对象加到链表的首端
     * @param value void
     */
    public final void enqueue(final Object value) {
        // Linking after the current first node makes the new node sentinel.prev, so enqueue places
        // value at the front.
        this.linkAfter(value, this.sentinel.prev);
    }

    /**
     * LinkedObjectList.toArray
     * 把链表转成数组形式
     * @param array
     * @return Object[]
     */
    @Override
    public final Object[] toArray(final Object[] array) {
        // Fills array in list order from slot 0. The array must have at least size() slots or an
        // ArrayIndexOutOfBoundsException is thrown, and slots past size() are left untouched.
        int i = 0;
        for (ListNode node = this.sentinel.prev; node != this.sentinel; node = node.prev, i++) {
            array[i] = node.value;
        }
        return array;
    }

    /**
     * LinkedObjectList.size
     * 取得链表中的结点数
     * @return int
     */
    @Override
    public final int size() {
        return this.size;
    }

    /**
     * LinkedObjectList.removeAt
     * 把某个结点从链表中删除
     * @param index
     * @return Object
     */
    @Override
    public final Object removeAt(final int index) {
        return this.unlink(this.nodeAt(index));
    }

    /**
     * LinkedObjectList.insert
     * 把一个结点插到某个位置
     * @param index
     * @param value void
     */
    @Override
    public final void insert(final int index, final Object value) {
        // A negative index, or one equal to size, appends at the end. Otherwise value takes
        // position index and the old element there moves back one place, so inserting x into [a,
        // b, c] at 1 gives [a, x, b, c]. An index above size throws from nodeAt.
        final ListNode succ = (index == this.size || index < 0) ? getSentinel()
                        : this.nodeAt(index);
        this.linkAfter(value, succ);
    }

    /**
     * LinkedObjectList.push
     * 把一个对象存放到链表末端
     * @param value void
     */
    public final void push(final Object value) {
        linkAfter(value, this.getSentinel());
    }

    /**
     * LinkedObjectList.addLast
     * * 把一个对象存放到链表末端
     * @param value void
     */
    @Override
    public final void addLast(final Object value) {
        linkAfter(value, getSentinel());
    }

    /**
     * LinkedObjectList.isEmpty
     * 链表是否为空
     * @return boolean
     */
    @Override
    public final boolean isEmpty() {
        return this.size == 0;
    }

    /**
     * LinkedObjectList.remove
     * 把一个对象从链表中删除
     * @param value
     * @return boolean
     */
    @Override
    public final boolean remove(final Object value) {
        // Removes only the first match in list order; null is matched by identity and any other
        // value by value.equals.
        final ListNode sentinel = this.getSentinel();
        if (value == null) {
            for (ListNode node = sentinel.prev; node != sentinel; node = node.prev) {
                if (node.value == null) {
                    unlink(node);
                    return true;
                }
            }
        } else {
            for (ListNode node = sentinel.prev; node != sentinel; node = node.prev) {
                if (value.equals(node.value)) {
                    unlink(node);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * LinkedObjectList.toArray
     * 把链表转换成一个数组
     * @return Object[]
     */
    @Override
    public final Object[] toArray() {
        final Object[] result = new Object[this.size];
        int i = 0;
        for (ListNode node = this.sentinel.prev; node != this.sentinel; node = node.prev, i++) {
            result[i] = node.value;
        }
        return result;
    }

    /**
     * LinkedObjectList.clear
     * 清空List
     * void
     */
    @Override
    public final void clear() {
        // prev is saved before the node's links are cleared, so the walk can continue past it.
        for (ListNode node = sentinel.prev, prev; node != sentinel; node = prev) {
            prev = node.prev;
            node.next = null;
            node.prev = null;
            node.value = null;
        }
        sentinel.prev = sentinel.next = sentinel;
        this.size = 0;
    }

    /**
     * LinkedObjectList.contains
     * 判断某个对象是否包含在链表中
     * @param value
     * @return boolean
     */
    public final boolean contains(final Object value) {
        return indexOf(value) != -1;
    }

    /**
     * LinkedObjectList.indexOf
     * 从链表里寻找某个对象的索引
     * @param value
     * @return int
     */
    public final int indexOf(final Object value) {
        // Returns the position of the first match counted from the front, or -1; contains relies
        // on this.
        int index = 0;
        final ListNode sentinel = this.getSentinel();
        if (value == null) {
            for (ListNode node = sentinel.prev; node != sentinel; node = node.prev) {
                if (node.value == null) {
                    return index;
                }
                index++;
            }
        } else {
            for (ListNode node = sentinel.prev; node != sentinel; node = node.prev) {
                if (value.equals(node.value)) {
                    return index;
                }
                index++;
            }
        }
        return -1;

    }

    /**
     * LinkedObjectList.peekLast
     * 从链表中取得末端的元素,如果链表为空,则抛出异常
     * @return Object
     */
    public final Object getLast() {
        // The last element is sentinel.next; an empty list throws a plain RuntimeException here.
        if (this.size == 0) {
            throw new RuntimeException("NoSuchElementException");
        }
        return getSentinel().next.value;
    }

    /**
     * LinkedObjectList.removeFirst
     * 从链表中删除首端的结点
     * @return Object
     */
    public final Object removeFirst() {
        return this.unlink(this.getSentinel().prev);
    }

    /**
     * LinkedObjectList.removeLast
     * 从链表中删除末端的节点
     * @return Object
     */
    public final Object removeLast() {
        return this.unlink(this.getSentinel().next);
    }

    /**
     * LinkedObjectList.pollFirst
     * 从链表中取得第一个结点并删除
     * @return Object
     */
    public final Object pollFirst() {
        // Returns null on an empty list instead of letting removeFirst throw; null also comes back
        // when the first element itself is null.
        return this.isEmpty() ? null : this.removeFirst();
    }

    /**
     * LinkedObjectList.peekFirstOrNull
     * 从链表中取得第一个元素
     * @return Object
     */
    public final Object peekFirstOrNull() {
        return this.isEmpty() ? null : this.peekFirst();
    }

    /**
     * LinkedObjectList.poll
     * 从链表中取得第一个结点并删除
     * @return Object
     */
    public final Object poll() {
        return this.isEmpty() ? null : this.removeFirst();
    }

    /**
     * LinkedObjectList.getSentinel
     * 取得链表头
     * @return ListNode
     */
    public final ListNode getSentinel() {
        return this.sentinel;
    }

    /**
     * LinkedObjectList.nodeAt
     * 根据索引从链表中取得某个结点元素
     * @param index
     * @return ListNode
     */
    public final ListNode nodeAt(final int index) {
        // Walks prev from the sentinel for index + 1 steps when index is in the first half, and
        // otherwise walks next for size - index steps. With size 6, index 1 takes 2 prev steps and
        // index 4 takes 2 next steps.
        if (index >= 0 && index < this.size) {
            ListNode node = this.sentinel;
            if (index < (this.size >> 1)) {
                for (int i = 0; i <= index; ++i) {
                    node = node.prev;
                }
            } else {
                for (int i = size; i > index; --i) {
                    node = node.next;
                }
            }
            return node;
        }
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size); //$NON-NLS-1$
    }

}
