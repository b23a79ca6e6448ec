package com.alveza.resource;

/**
 * 可被资源管理器释放的接口
 */
public interface Releasable {

    /**
     * 释放从资源管理器中获得的但是没用是的资源
     */
    void release();

}
