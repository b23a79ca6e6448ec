/*
 * Holds one moving point of a particle effect, taken from a shared static pool through obtain and
 * handed back through recycle, both of which lock on that pool. On each tick advance moves the
 * particle by its velocity and reduces its life, and render draws it according to renderType.
 */
package com.alveza.particle;

import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.util.LinkedObjectList;

/**
 * 粒子对象，使用对象池+LinkedObjectList缓存，回收利用
 */
public final class Particle {

    static LinkedObjectList pool = new LinkedObjectList();
    /**
     * Cap on pooled particles: once the pool holds this many, recycle drops any further particle.
     */
    static int maxPoolSize = 100;

    /**
     * 粒子生存值，粒子生存值（生命值）小于等于0时重新初始化粒子
     */
    public short life;
    /**
     * 每次刷新时生命值的减少量
     */
    public short lifeDecay;

    public float x, y;
    /**
     * 速度
     */
    public float velocityX, velocityY;
    /**
     * 加速度
     */
    public float accelerationX, accelerationY;

    /**
     * 粒子类型
     */
    public byte renderType;

    public GameImage image;
    public float width, height;

    /**
     * 获取粒子对象
     */
    public static Particle obtain() {
        synchronized (pool) {
            // An empty pool gives a new particle with every field zero or null. A pooled one keeps
            // the values it had when recycled, so callers must set every field they rely on.
            if (pool.isEmpty()) {
                return new Particle();
            } else {
                return (Particle) pool.pollFirst();
            }
        }
    }

    /**
     * 回收粒子对象
     */
    public static void recycle(Particle particle) {
        synchronized (pool) {
            int poolSize = pool.size();
            if (poolSize < maxPoolSize) {
                pool.enqueue(particle); // 入队列
            }
        }
    }

    /**
     * 前进/刷新一次
     */
    public final void advance(float timeScale) {
        // Position moves with the old velocity before acceleration is added, and acceleration is
        // not scaled by timeScale. With velocityY 20, accelerationY 1 and timeScale 1, y grows by
        // 20, then 21, then 22.
        x += velocityX * timeScale;
        y += velocityY * timeScale;
        velocityX += accelerationX;
        velocityY += accelerationY;
        life -= lifeDecay;
    }

    /**
     * 渲染
     */
    public final void render(GraphicsContext graphics) {
        // Type 0 draws a line to (width, height), 1 an image and 2 a line the particle's size long
        // (a raindrop). Any other value draws nothing.
        switch (renderType) {
            default:
                break;
            case 0:
                graphics.drawLine((int) x, (int) y, (int) width, (int) height);
                break;
            case 2:
                graphics.drawLine((int) x, (int) y, (int) (x + width), (int) (y + height));
                break;
            case 1:
                graphics.drawImage(image, (int) (x + width), ((int) (y + height)), 0);
                break;
        }
    }
}
