/*
 * Cache record that pairs a resource id and an alpha with a weakly held image, so the cache never
 * keeps an image from being collected. getImage() returns null once the image has been collected,
 * and the lookup loops in ResourceManager drop such entries.
 */
package com.alveza.resource;

import com.alveza.engine.GameImage;

import java.lang.ref.WeakReference;

/**
 * 缓存资源
 */
final class CacheEntry {

    WeakReference imageRef;
    public int resId;
    short alpha;

    /**
     * 默认创建
     */
    private CacheEntry(GameImage image, int resId) {
        imageRef = new WeakReference(image);
        this.resId = resId;
    }

    CacheEntry(GameImage image, int resId, byte b) {
        this(image, resId);
    }

    private CacheEntry(GameImage image, int resId, short alpha) {
        imageRef = new WeakReference(image);
        this.resId = resId;
        this.alpha = alpha;
    }

    CacheEntry(GameImage image, int resId, short alpha, byte b) {
        this(image, resId, alpha);
    }

    /**
     * 获得对应的图片
     */
    public final GameImage getImage() {
        return (GameImage) imageRef.get();
    }
}
