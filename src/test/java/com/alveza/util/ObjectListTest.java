/*
 * Tests the list types the modules rely on. ArrayBackedList is checked for index and value
 * operations. LinkedObjectList is checked as a queue, including a walk of its nodes from the
 * sentinel.
 */
package com.alveza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The list operations the modules call (role buffer, pools, message queues, path points). */
public class ObjectListTest {

    @Test
    public void arrayListInsertsRemovesByIndexAndByValue() {
        // Four elements go into a list built with 2, and all four must still be held in order.
        ArrayBackedList list = new ArrayBackedList(2);
        list.addLast("a");
        list.addLast("c");
        list.insert(1, "b");
        list.addLast("d");
        assertArrayEquals(new Object[] { "a", "b", "c", "d" }, list.toArray(new Object[4]));

        // removeAt returns the removed element; set returns the element it replaced.
        assertEquals("b", list.removeAt(1));
        assertTrue(list.remove("d"));
        assertFalse("removing a missing value changes nothing", list.remove("x"));
        assertEquals("a", list.set(0, "z"));
        assertEquals(2, list.size());
        assertEquals("z", list.get(0));
        // After removing "b" and "d" and setting index 0, the list is [z, c].
        assertEquals(1, list.indexOf("c"));

        // remove(Object) with a boxed index removes nothing: removeAt is the index form.
        assertFalse(list.remove(Integer.valueOf(0)));
        list.clear();
        assertTrue(list.isEmpty());
    }

    @Test
    public void linkedListIsAQueueFromFirstToLast() {
        // Trace: push gives [first], addLast gives [first, second], and enqueue puts its value at
        // the front, giving [front, first, second].
        LinkedObjectList queue = new LinkedObjectList();
        assertNull("poll on an empty list gives null", queue.poll());
        queue.push("first");
        queue.addLast("second");
        queue.enqueue("front");
        assertEquals("front", queue.peekFirst());
        assertEquals("second", queue.getLast());
        assertEquals("front", queue.get(0));

        // Walking the sentinel through getPrev goes from the first element to the last.
        StringBuffer order = new StringBuffer();
        ListNode head = queue.getSentinel();
        for (ListNode node = head.getPrev(); node != head; node = node.getPrev()) {
            order.append(node.getValue()).append(' ');
        }
        assertEquals("front first second ", order.toString());

        assertEquals("front", queue.poll());
        // After the poll the list is [first, second]. Index -1 appends "tail", as the later polls
        // show: first, second, tail.
        queue.insert(-1, "tail");
        assertEquals("first", queue.removeAt(0));
        assertEquals("second", queue.poll());
        assertEquals("tail", queue.poll());
        assertTrue(queue.isEmpty());
    }
}
