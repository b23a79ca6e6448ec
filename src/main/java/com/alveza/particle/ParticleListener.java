package com.alveza.particle;

/**
 * 粒子事件监听器
 */
public interface ParticleListener {

    /**
     * 创建粒子事件，粒子获得后返回，粒子系统初始化时调用创建粒子<br>
     * 实现ParticleListener接口后将覆盖使用此方法，如果继续使用<br>
     * 对象池，可以调用Particle.obtain()方法，否则需new Particle。<br>
     * 可根据相应的粒子系统设置属性及类型
     */
    Particle createParticle(ParticleSystem system);

    /**
     * 初始化粒子参数事件，粒子系统初始化时调用此初始化粒子<br>
     * 或者是粒子生命周期小于等于0时初始化粒子参数<br>
     * 可根据相应的粒子系统初始化相关的粒子参数
     */
    void initParticle(ParticleSystem system, Particle particle);

    /**
     * 粒子释放事件<br>
     * 粒子系统释放所有粒子时调用
     */
    void releaseParticle(ParticleSystem system, Particle particle);

}
