package com.alveza.util;

/**
 * Indexed list of untyped Object values, with index 0 the first element. Callers cast what get,
 * removeAt and the toArray methods return.
 */
public abstract class ObjectList {
    /**
     * ObjectList.get
     * 从链表中取得指定索引的结点值
     * @param index
     * @return Object
     */
    public abstract Object get(int index);

    /**
     * ObjectList.set
     * 设置list中指定索引的结点值
     * @param index
     * @param value
     * @return Object
     */
    public abstract Object set(int index, Object value);

    /**
     * ObjectList.addAll
     * 把另一个链表中的节点加入到当前链表中
     * @param list void
     */
    public abstract void addAll(ObjectList list);

    /**
     * ObjectList.toArray
     * 把链表转成数组形式
     * @param array
     * @return Object[]
     */
    public abstract Object[] toArray(Object[] array);

    /**
     * ObjectList.size
     * 取得链表中节点的数量
     * @return int
     */
    public abstract int size();

    /**
     * ObjectList.removeAt
     * 把指定索引位置的节点从链表中删除
     * @param index
     * @return Object
     */
    public abstract Object removeAt(int index);

    /**
     * ObjectList.insert
     * 把一个结点插到某个位置
     * @param index
     * @param value void
     */
    public abstract void insert(int index, Object value);

    /**
     * ObjectList.addLast
     * * 把一个对象存放到链表末端
     * @param value void
     */
    public abstract void addLast(Object value);

    /**
     * ObjectList.isEmpty
     * 判断当前链表是否为空
     * @return boolean
     */
    public abstract boolean isEmpty();

    /**
     * ObjectList.remove
     * 从链表中删除指定的结点值
     * @param value
     * @return boolean
     */
    public abstract boolean remove(Object value);

    /**
     * ObjectList.toArray
     * 把链表转成数组形式
     * @return Object[]
     */
    public abstract Object[] toArray();

    /**
     * ObjectList.clear
     * 清空链表
     * void
     */
    public abstract void clear();
}
