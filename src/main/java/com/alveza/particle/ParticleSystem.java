/*
 * Runs a rain effect: a fixed array of particles falls from above the screen, moved on every timer
 * tick and respawned at the top once its life runs out. A listener supplies creation,
 * initialization and release; when none is given the system is its own listener and takes
 * particles from Particle's pool. Calls go initialize, then start to submit the timer, render from
 * the drawing side, and stop and dispose to end. initialize must come before start, because start
 * reads the period it sets. Registered ParticleJitter objects add their offsets to each respawned
 * particle.
 */
package com.alveza.particle;

import com.alveza.engine.GraphicsContext;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

import java.util.Random;

/**
 * <p>粒子系统，粒子从屏幕顶部落下</p>
 * <p>该类的参数可以在实现{@code ParticleListener} 中设置</p>
 */
public final class ParticleSystem implements ParticleListener, TaskAction {

    /**
     * 粒子数组<br>
     * <p>由{@code initialize}方法创建，粒子通过{@code ParticleListener}创建和初始化</p>
     * <p>{@code ParticleListener} 接口中的方法调用顺序</p>
     * <L>1.createParticle(){@code ParticleSystem }初始化时调用</L>
     * <L>2.initParticle(){@code ParticleSystem }初始化时以及粒子生命值小于等于0时调用</L>
     * <L>3.releaseParticle(){@code ParticleSystem }释放粒子时调用</L>
     */
    protected Particle[] particles;

    /**
     * Set by initialize and cleared by dispose; execute returns it to the timer, and
     * ParticleJitter undoes itself once it is false.
     */
    protected boolean active;

    /**
     * <p>计时器</p>
     * <p>每次计时时刷新所有粒子</p>
     */
    private StateHolder timer;

    /**
     * <p>粒子系统刷新时间,初始化时设为50ms</p>
     */
    private int timerPeriod;
    /**
     * Scales the velocity step in Particle.advance; at 1 each particle moves by its full velocity
     * per tick.
     */
    public float timeScale = 1;
    /**
     * 已激活的波动效果
     */
    ArrayBackedList shakers = new ArrayBackedList();
    /**
     * 发射器可以设置的一些常量
     */
    private byte emitterType;
    /**
     * Raindrop settings read by initParticle: 0 is the starting fall speed, 1 the downward
     * acceleration, 2 and 3 the x range, 4 and 5 the length range, and 6 the life bound.
     */
    private int[] config;

    private int color;

    /**
     * 随机数生成器
     */
    public static Random random = new Random();
    private ParticleListener listener;

    public ParticleSystem(ParticleListener particleListener) {
        this.listener = particleListener;
        if (this.listener == null) {
            this.listener = this;
        }
    }

    /**
     * 创建粒子，使用粒子对象池中对象
     */
    @Override
    public final Particle createParticle(ParticleSystem psys) {
        return Particle.obtain(); // 使用粒子对象池中获得对象
    }

    /**
     * 执行刷新，在计时器{@code timer}计时时刷新
     */
    @Override
    public final boolean execute(StateHolder timer) {
        // A tick from a replaced timer, or one after dispose cleared particles, moves nothing but
        // still returns active.
        if (timer == this.timer && particles != null) {
            for (int i = 0; i < particles.length; i++) {
                Particle particle = particles[i];
                particle.advance(timeScale); // 粒子前进一个动作
                // A particle is respawned in place on the tick its life reaches zero; with
                // lifeDecay 1 and life 40 that happens 40 ticks after it was set up.
                if (particle.life <= 0) {
                    listener.initParticle(this, particle);
                    // 粒子时间到，重新激活
                }
            }
        }
        return active;
    }

    /**
     * <p>激活粒子系统，开始计时器</p>
     * <p>在计时完毕结束时，粒子系统所有粒子从事刷新</p>
     * <p>默认情况，粒子会移动，生命减少</p>
     */
    public final void start() {
        // Each call makes a new timer. A timer from an earlier call that was not stopped stays
        // submitted, but execute ignores it because it checks for the current one.
        timer = new StateHolder(this, timerPeriod);
        TaskQueue.getEngineQueue().submit(timer);
    }

    /**
     * <p>初始化粒子系统</p>
     * <p>该粒子类型是雨滴</p>
     *
     * @param maxCount    粒子最大个数
     * @param screnWidth  屏幕宽度
     * @param renderType  粒子生命值上限
     */
    public final void initialize(int maxCount, int screnWidth, int renderType) {
        this.color = 0xffffff;
        config = new int[7];
        config[0] = 20;
        config[1] = 1;
        // Together with config[3], spawn x runs from -20 up to just below the screen width, so
        // some drops start left of the screen.
        config[2] = -20;
        config[3] = screnWidth;
        // Drop lengths come out as 2 to 4 pixels (nextInt(5 - 2) + 2).
        config[4] = 2;
        config[5] = 5;
        // The renderType argument is used as the exclusive life bound, so a value of 40 gives each
        // drop a life of 0 to 39 ticks.
        config[6] = renderType;
        emitterType = 0;
        particles = new Particle[maxCount];

        // 创建粒子
        for (int i = 0; i < particles.length; i++) {
            particles[i] = listener.createParticle(this);
        }
        // 初始化粒子
        active = true;
        timerPeriod = 50;
        for (int i = 0; i < particles.length; i++) {
            Particle particle = particles[i];
            listener.initParticle(this, particle);
        }
    }

    /**
     * 渲染粒子
     */
    public final void render(GraphicsContext graphics) {
        if (particles != null) {
            // The colour is set once before the loop, so every drop's line is drawn in it.
            graphics.setColor(color);
            for (int i = 0; i < particles.length; i++) {
                Particle particle = particles[i];
                // A drop that starts with life 0 is skipped here until the next tick respawns it.
                if (particle.life > 0) {
                    particle.render(graphics);
                }
            }
        }
    }

    /**
     * 停止计时器..粒子系统不再刷新
     */
    public final void stop() {
        if (timer != null) {
            timer.stopIfRunning();
            timer = null;
        }
    }

    /**
     * 释放粒子，将粒子回收到对象池
     */
    @Override
    public final void releaseParticle(ParticleSystem psys, Particle part) {
        Particle.recycle(part);
    }

    /**
     * 释放所有粒子<br>
     */
    public final void dispose() {
        // particles must be set, since it is null before initialize and after an earlier dispose.
        // The timer is not stopped here; stop does that separately.
        for (int i = 0; i < particles.length; i++) {
            Particle particle = particles[i];
            listener.releaseParticle(this, particle);
            particles[i] = null;
        }
        particles = null;
        active = false;
    }

    /**
     * 初始化每个粒子的参数属性
     * 设置为默认的雨滴粒子类型<br>
     * 雨滴粒子通过程序设置.不是Image图片来实现
     */
    @Override
    public final void initParticle(ParticleSystem psys, Particle part) {
        switch (emitterType) {
            default:
                break;
            case 0: {
                // 雨滴
                part.x = random.nextInt(config[3] - config[2]) + config[2];
                // Starting up to 149 pixels above the top edge staggers when drops come into view.
                part.y = -random.nextInt(150);
                part.accelerationX = 0; // 加速度
                // Drops start at 20 per tick downward and speed up by 1 each tick.
                part.accelerationY = config[1];
                part.velocityX = 0; // 速度
                part.velocityY = config[0];
                part.renderType = 2;
                part.width = 0;
                int height = random.nextInt(config[5] - config[4]) + config[4];
                if (height == 0) {
                    height = 1;
                }
                part.height = height;
                // Random.nextInt throws when config[6] is 0 or less.
                int life = random.nextInt(config[6]);
                part.life = (short) life; // 生命值
                part.lifeDecay = 1; // 每次刷新生命值的减少量

                // 晃动
                int length = shakers.size();
                // Each registered jitter adds its offsets to the velocity, on top of the
                // config[0] fall speed.
                for (int i = 0; i < length; i++) {
                    ParticleJitter jitter = (ParticleJitter) shakers.get(i);
                    part.velocityX += jitter.offsetX;
                    part.velocityY += jitter.offsetY;
                }
            }
        }
    }

}
