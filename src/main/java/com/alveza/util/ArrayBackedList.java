/*
 * Keeps a growable sequence of objects in an array whose length, the capacity, is tracked apart
 * from the count of live entries, and those entries always occupy indices 0 to size-1. Appends and
 * inserts first call ensureCapacity, which grows the array by half plus one. Inserts and removals
 * shift the tail with System.arraycopy and null the slot left vacant. Lookups by value use equals,
 * or == when looking for null.
 */
package com.alveza.util;

public final class ArrayBackedList extends ObjectList
{
	private int size;
	/**
	 * Only the first size entries are live; the slots after them are null or spare capacity.
	 */
	private transient Object[] elements;

	public ArrayBackedList(){
		// The default capacity is 5, so the first growth, from addLast or insert, happens on the
		// sixth element.
		this(5);
	}
	
	public ArrayBackedList(int initialCapacity){
		if (initialCapacity < 0){
			throw new IllegalArgumentException("Illegal Capacity: "+
                                           initialCapacity);
		}
	    elements = new Object[initialCapacity];
	}
	
	/**
	 * Copies min(original.length, newLength) entries and leaves the rest null, so it serves
	 * growing, trimming and toArray alike.
	 */
	private static Object[] copyOf(Object[] original, int newLength){
		Object[] copy = new Object[newLength];
		int size = original.length;
		System.arraycopy(original, 0, copy, 0,
						 newLength > size ? size : newLength);
		return copy;
	}

	private void ensureCapacity(int minCapacity)
	{
		int oldCapacity = elements.length;
	       if (minCapacity > oldCapacity) {
	           // With capacity 5 this gives 5*3/2+1 = 8, and with capacity 0 it gives 1. If a
	           // caller needs more than that, minCapacity is used instead.
	           int newCapacity = (oldCapacity * 3)/2 + 1;
	           if (newCapacity < minCapacity){
	               newCapacity = minCapacity;
	           }
	           elements = copyOf(elements, newCapacity);
	       }
	}
	
	@Override
	public Object get(int index){
		// rangeCheck throws for an index at or past size, so a stale slot beyond size is never
		// returned.
		rangeCheck(index);

	    return elements[index];
	}
	
	@Override
	public Object set(int index, Object element) {
		rangeCheck(index);

	    Object oldValue = elements[index];
	    elements[index] = element;
	    return oldValue;
	}
	
	public void trimToSize() {
		// This shrinks the capacity to exactly size; on an empty list the capacity becomes 0, and
		// the next add grows it to 1.
		int oldCapacity = elements.length;
	    if (size < oldCapacity) {
	        elements = copyOf(elements, size);
	    }
	}
	
	@Override
	public void addAll(ObjectList dict){
		// The count is read once before the loop, so passing this list itself appends each
		// original element once instead of chasing the growing size.
		int size = dict.size();
		for(int i=0; i<size; i++){
			addLast(dict.get(i));
		}
	}
	
	public boolean contains(Object o){
        return indexOf(o) >= 0;
	}
	
	@Override
	public Object[] toArray(Object[] array){
		// Copies the first size elements into the caller's array and returns that same array, so
		// the array must have at least size slots. Entries after them keep their old values.
		int length = elements.length;
	    System.arraycopy(elements, 0, array, 0,
	                     size <= length ? size : length);
	    return array;
	}
	
	@Override
	public int size() {
	    return size;
	}
	
	/**
	 * Returns the first matching index, or -1 when nothing matches.
	 */
	public int indexOf(Object o) {
	    if (o == null) {
	        for (int i = 0; i < size; i++){
	            if (elements[i]==null){
	                return i;
	            }
	        }
	    }
	    else {
	        for (int i = 0; i < size; i++){
	            if (o.equals(elements[i])){
	                return i;
	            }
	        }
	    }
	    return -1;
	}
	
	@Override
	public Object removeAt(int index){
		rangeCheck(index);
	    Object oldValue = elements[index];
	    // This is the number of elements after index; for example, removing index 1 from a list of
	    // 5 shifts 3 elements left by one.
	    int numMoved = size - index - 1;
		if (numMoved > 0){
			System.arraycopy(elements, index+1, elements, index, numMoved);
		}
		elements[--size] = null; // Let gc do its work

		return oldValue;
	}
	
	@Override
	public void insert(int index, Object element) {
		// An index equal to size appends. A negative index is not rejected but is also turned into
		// an append below.
		if (index > size){
		    throw new IndexOutOfBoundsException(
		    		"Index: "+index+", Size: "+size);
		}
		if (index < 0){
			index = size;
		}

		ensureCapacity(size+1);
	    // Moves the tail right by one to open the slot; when index equals size this copies zero
	    // elements.
	    System.arraycopy(elements, index, elements, index + 1,
	                     size - index);
	    elements[index] = element;
	    size++;
	}
	
	@Override
	public void addLast(Object element){
		// Capacity is checked before the write because size++ indexes the slot just past the last
		// element.
		ensureCapacity(size + 1);
	    elements[size++] = element;
	}
	
	@Override
	public boolean isEmpty() {
	    return size == 0;
	}
	
	@Override
	public boolean remove(Object o){
	    // Removes only the first match and reports whether any element was found.
	    if (o == null) {
	            for (int index = 0; index < size; index++){
	                if (elements[index] == null) {
	                    fastRemove(index);
	                    return true;
	                }
	            }
	        } else {
	            for (int index = 0; index < size; index++){
	                if (o.equals(elements[index])) {
	                    fastRemove(index);
	                    return true;
	                }
	            }
	        }
	        return false;
	}
	
	/**
	 * Skips rangeCheck because remove only passes indices it found inside 0 to size-1.
	 */
	private void fastRemove(int index){
	    int numMoved = size - index - 1;
	    if (numMoved > 0){
	        System.arraycopy(elements, index+1, elements, index, numMoved);
	    }
	        elements[--size] = null; // Let gc do its work
	}
	
	private void rangeCheck(int index){
	    if (index >= size){
	        throw new IndexOutOfBoundsException(
	        "Index: "+index+", Size: "+size);
	    }
	}
	
	@Override
	public Object[] toArray(){
		// Returns a new array of exactly size elements, separate from the backing array.
		return copyOf(elements, size);
	}
	@Override
	public void clear(){
        // Only the live slots are nulled; the capacity stays as it was, so refilling does not
        // reallocate.
        int size = size();
        for (int i = 0; i < size; i++){
        	elements[i] = null;
        }
        this.size = 0;
	}
}
