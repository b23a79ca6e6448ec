/*
 * Shakes all the particles of one emitter at random whenever its timer fires. initialize must run
 * first to set the default range and create the timer. activate then registers the jitter with the
 * emitter and submits the timer. Each tick draws a new random offset and adds only its difference
 * from the last offset to every particle's velocity, so particles carry the current offset on top
 * of their own velocity. deactivate stops the timer and subtracts the current offset again.
 */
package com.alveza.particle;

import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

import java.util.Random;

/**
 * <p>粒子波动效果</p>
 * <p>粒子波动效果会根据定时器设定时间进行波动抖动，</p>
 * <p>如果没被取消的情况下，每次随机抖动</p>
 */
public final class ParticleJitter implements TaskAction {

    /**
     * Only state 0 does anything: execute ignores other values, and activate then submits no
     * timer.
     */
    public byte state;

    /**
     * 波动的范围
     */
    public float jitterX, jitterY;
    /**
     * Offset currently added to every particle's velocity; ParticleSystem.initParticle also adds
     * it to each respawned particle.
     */
    public float offsetX, offsetY;

    private ParticleSystem emitter;
    private boolean active;
    /**
     * 波动定时器
     */
    private StateHolder timer;
    private Random random;

    public ParticleJitter(ParticleSystem emitter) {
        this.emitter = emitter;
    }

    public final void initialize() {
        // The default range shakes horizontally only, by less than 3 velocity units either way.
        jitterX = 3;
        jitterY = 0;
        timer = new StateHolder(this, 5000);
        random = ParticleSystem.random;
    }

    /**
     * <p>开始计时器在随机方向进行波动抖动</p>
     * <p>每波动一次，就更新粒子的速度+波动值</p>
     */
    @Override
    public final boolean execute(StateHolder timer) {
        // Ticks from any other timer, including one replaced by a later initialize, return false.
        if (this.timer == timer) {
            switch (state) {
                default:
                    break;
                case 0:
                    // Once the emitter is inactive (dispose clears it), the next tick undoes the
                    // offset and returns the now-false active flag.
                    if (!emitter.active) {
                        if (active) {
                            deactivate();
                        }
                        return active;
                    }
                    float offsetx = offsetX;
                    float offsety = offsetY;
                    // nextInt() % 2 gives -1, 0 or 1, so each axis gets a negative, zero or
                    // positive offset smaller than the range; for example 0.5 * 3 * -1 gives -1.5.
                    offsetX = random.nextFloat() * jitterX * (random.nextInt() % 2);
                    offsetY = random.nextFloat() * jitterY * (random.nextInt() % 2);
                    // Only the change is applied, so an old offset of 1.5 followed by a new one of
                    // -1.5 adds -3 to each velocity.
                    float velocityChangeX = offsetX - offsetx;
                    float velocityChangeY = offsetY - offsety;
                    if (velocityChangeX == 0 && velocityChangeY == 0) {
                        return true;
                    }
                    Particle[] particles = emitter.particles;
                    for (int i = 0; i < particles.length; i++) {
                        Particle particle = particles[i];
                        //波动的时候，移动方向随机改变
                        particle.velocityX += velocityChangeX;
                        particle.velocityY += velocityChangeY;
                        // For type-2 drops, whose width is otherwise 0, this slants the drawn line
                        // by half the offset in x.
                        particle.width = offsetX / 2;
                    }
                    return active;
            }
        }
        return false;
    }

    /**
     * <p>激活波动效果</p>
     * <p>加入发射器的波动列表，并将计时器提交到TaskQueue执行</p>
     */
    public final void activate() {
        // Registering lets initParticle give respawned particles the current offset too.
        emitter.shakers.addLast(this);
        active = true;
        switch (state) {
            default:
                break;
            case 0:
                TaskQueue.getEngineQueue().submit(timer);
                break;
        }
    }

    /**
     * 取消波动效果
     */
    public final void deactivate() {
        // Clears the timer, so activating again needs initialize first. A disposed emitter has no
        // particles left to take the offsets back from.
        if (timer != null) {
            timer.stopIfRunning();
            timer = null;
        }
        active = false;
        emitter.shakers.remove(this);
        // 取消波动抖动
        Particle[] particles = emitter.particles;
        for (int i = 0; particles != null && i < particles.length; i++) {
            Particle particle = particles[i];
            particle.velocityX -= offsetX;
            particle.velocityY -= offsetY;
        }
    }
}
