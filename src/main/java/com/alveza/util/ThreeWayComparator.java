package com.alveza.util;

/**
 * Like a comparator, but every call also carries an int style that implementations may use to vary
 * the ordering.
 */
public interface ThreeWayComparator {
    /**
     * ThreeWayComparator.compare
     *比较两个对象
     * @param item1
     * @param item2
     * @param style
     * @return int
     */
    int compare(Object item1, Object item2, int style);
}
