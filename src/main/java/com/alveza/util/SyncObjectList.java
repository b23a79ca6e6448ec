/*
 * Holds a list of non-null objects as copy-on-write: add and remove build a new array under the
 * object's lock and never change an existing one. So an array returned by toArray does not change
 * under later calls. remove matches by identity and drops only the first occurrence.
 */
package com.alveza.util;

public final class SyncObjectList 
{
	Object[] items = new Object[0];
	
	public SyncObjectList(){
	}
	
	public synchronized final void  add(Object o){
		if(o==null) {
			throw new RuntimeException();
		}
		Object[] temp = new Object[items.length+1];	
		System.arraycopy(items, 0, temp, 0, items.length);
		temp[items.length] = o;
		items = temp;
	}
	
	public synchronized final Object[] toArray(){
		return items;
	}

	public synchronized final boolean remove(Object obj){
		boolean exist = false;
		int i = 0;
		for(i = 0; i<items.length; i++){
			// The comparison is ==, so an equal but distinct object is not removed.
			if(items[i] == obj){
				exist = true;
				break;
			}
		}
		int size = items.length;
		if(exist){
			if(size==1){
				items = new Object[0];
			}
			else {
				Object[] newItems = new Object[size-1];
				System.arraycopy(items, 0, newItems, 0, i);
				System.arraycopy(items, i+1, newItems, i, size-1-i);
				items = newItems;
			}
		}
		return exist;
	}
}
