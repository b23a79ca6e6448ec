package com.melbelix.update;

/**
 * 资源实体，用来描述一个待下载的资源
 */
public final class ResourceEntry {
    /**
     * 资源内容的校验值
     */
    public int crc;
    /**
     * 资源编号，一般用于标识一个下载资源
     */
    public int id;

    /**
     * 下载资源大小
     */
    public int size;

    /**
     * 资源类型，一般用于区分下载操作
     * 0代表下载，1代表删除
     */
    public int kind;
}
