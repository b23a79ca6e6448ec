/*
 * Keeps objects in a 1-based array heap ordered by a ThreeWayComparator called with the stored
 * mode, so poll returns an element that compares no greater than any other. add places the new
 * element at index size and sifts it up, and poll moves the last element to the root and sifts it
 * down. A comparator must be set before a second element is added, because both sifts call it
 * unguarded.
 */
package com.alveza.util;

public final class BinaryHeap
{
	private int size = 0;
	private Object[] heap ;
	ThreeWayComparator comparator;
	private int mode;
	
	public BinaryHeap(){
		this.heap = new Object[64];
	}
	
	private void siftUp(int index)
	{
		while (index > 1)
		{
			// Slot 0 is never used, so the parent of index i is i/2 and its children are 2i and
			// 2i+1.
			int parent = index >> 1;
			if (comparator.compare(heap[parent], heap[index],this.mode)>0) {
				swap(parent, index);
				index = parent;
			} else {
				break;
			}
		}
	}

	private void swap(int i, int j){
		Object temp = heap[i];
		heap[i] = heap[j];
		heap[j] = temp;
	}

	private void siftDown(int i){
		int child;
		while (true) {
			child = i << 1;
			if (child > size || child <=0) {
				break;
			}
			if (child<size && comparator.compare(heap[child], heap[child + 1],this.mode)>0) {
				child++;
			}
			if (comparator.compare(heap[i], heap[child],this.mode)>0) {
				swap(child, i);
				i = child;
			} else {
				break;
			}
		}
	}

	public Object poll(){
		if (size > 0) {
			Object rtn = heap[1];
			heap[1] = heap[size--];
			siftDown(1);
			return rtn;
		}
		throw new RuntimeException("No more element");
	}
	
	public void setComparator(ThreeWayComparator comparator){
		this.comparator = comparator;
	}
	
	public void add(Object x){
		if(heap.length<=size+1){
			// Grows the array by half once the next slot would not fit: 64 slots with size 63
			// become 96.
			int newLength = ((size+1) * 3)/2;
			if(newLength<=size+1){
				newLength = newLength+10;
			}
			Object[] old = heap;
			heap = new Object[newLength];
			System.arraycopy(old, 0, heap, 0,old.length<newLength?old.length:newLength);
		}
		heap[++size] = x;
		siftUp(size);
	}
	
	public void remove(Object obj) {
		if (obj != null) {
			for (int i = 1; i <= size; ++i) {
				if (heap[i] == obj) {
					heap[i] = heap[size];
					heap[size--] = null;
					// If the removed slot was the last one, nothing needs reordering. Otherwise
					// the moved element may belong higher or lower, so both sifts run.
					if (i <= size) {
						siftUp(i);
						siftDown(i);
					}
					return;
				}
			}
		}
	}
	
	public boolean isEmpty(){
		return size == 0;
	}

	public void clear(){
		size = 0;
		if (heap != null) {
			for (int i = 0; i < heap.length; ++i){
				heap[i] = null;
			}
		} 
	}
}
