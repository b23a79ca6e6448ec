package com.alveza.particle;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The rain's jitter (WeatherModule) moves the particles of its system in random steps. */
public class ParticleJitterTest {

    @Test
    public void jitterOfADisposedSystemStopsWithoutParticles() {
        ParticleSystem rain = new ParticleSystem(null);
        rain.initialize(10, 240, 5);
        ParticleJitter jitter = new ParticleJitter(rain);
        jitter.initialize();
        jitter.activate();
        rain.dispose();
        jitter.deactivate();   // what the jitter's timer does once it sees the system inactive
        assertFalse(rain.shakers.contains(jitter));
    }
}
