/*
 * Wraps one MediaPlayer and tracks its state in a byte, alongside a 0–100 volume and a list of
 * StateListener callbacks. start prepares the player when it is new or stopped, then plays. start,
 * stop and playback completion each notify every listener through a different callback. On
 * completion, playback restarts while loopCount is positive.
 */
package com.alveza.android.a;

import android.media.MediaPlayer;

import com.alveza.factory.Player;
import com.alveza.factory.StateListener;
import com.alveza.util.ArrayBackedList;

import java.io.IOException;

/**
 * 声音播放器
 */
public final class SoundPlayer extends Player implements MediaPlayer.OnCompletionListener 
    {
	private MediaPlayer player;
    private ArrayBackedList listeners;
    /**
     * 0 new, 1 prepared, 2 started, 3 stopped; only prepare, start and stop change it.
     */
    private byte state;
    /**
     * Extra restarts left at completion; setLooping stores -1, which onCompletion treats the same
     * as zero.
     */
    private int loopCount;
    private int volume;
    private boolean active=false;
    private boolean playing;
    /**
     * Maps 0..100 levels onto MediaPlayer's 0.0..1.0 gain.
     */
    private final float volumeStep=0.01f;
    /**
     * 创建声音播放器
     * @param mp 声音播放器
     */
    public SoundPlayer(MediaPlayer mp)
        {
        player = mp;
        player.setOnCompletionListener(this);
        state = 0;
        }

    @Override
    public final void release() 
        {
        player.release();
        }

   
    /**
     * 调整声音大小
     * @param level 声音大小(0～100)
     */
    @Override
    public final void setVolume(int level) 
        {
        if (level >= 0)
            {
            // Levels above 100 wrap instead of clamping: 150 becomes 49, which gives a gain of
            // 0.49, while 100 gives 1.0. Negative levels leave the volume unchanged.
            volume = level % 101;
            float torr = volume * volumeStep;
            player.setVolume(torr, torr);
            }
        }

    @Override
    public final void prepare() throws IOException
        {
        // Only a new player is prepared; in any other state the call does nothing.
        if (state == 0)
            {
            player.prepare();
            state = 1;
            }
        }

    @Override
    public final void addListener(StateListener listener)
        {
        if (listeners == null)
            {
            listeners = new ArrayBackedList();
            }
        listeners.addLast(listener);
        }

    /**
     * 启动
     * @throws IOException 如果发生I/O错误
     */
    @Override
    public final void start() throws IOException 
        {
        // Preparation runs from the new and stopped states. Other starts skip it.
        if (state == 0 || state == 3)
            {
            // A stopped MediaPlayer must be prepared again before it can restart, which is why
            // state 3 is included.
            player.prepare();
            state = 1;
            }

        // playing is cleared only in onCompletion, once no restarts remain.
        playing = true;
        player.start();
        state = 2;
        
        if (this.listeners != null)
            {
            int size = this.listeners.size();
            for (int i = 0; i < size; ++i)
                {
                ((StateListener)this.listeners.get(i)).onRemoved(this);
                }
            }
        }

    /**
     * 停止
     */
    @Override
    public final void stop() 
        {
        player.stop();
        // State 3 makes the next start prepare again before playing.
        state = 3;
        if (this.listeners != null)
            {
            int size = this.listeners.size();
            for (int i = 0; i < size; ++i)
                {
                ((StateListener)this.listeners.get(i)).onChanged(this);
                }
            }
        }

    /**
     * 倒带
     */
    @Override
    public final void rewind() 
        {
        // Seeks to the start without changing state or notifying listeners.
        player.seekTo(0);
        }

    /**
     * 设置循环播放
     */
    @Override
    public final void setLooping()
        {
        this.loopCount = -1;
        // With MediaPlayer looping on, the player repeats on its own, and loopCount -1 keeps
        // onCompletion from restarting it.
        player.setLooping(true);
        }

   

    /**
     * @return 返回播放器音量
     */
    @Override
    public final int getVolume() 
        {
        return volume;
        }

    @Override
    public final void onCompletion(MediaPlayer mp) 
        {
        // With loopCount 2, the first two completions each restart playback and decrement it; the
        // third clears playing.
        if (this.loopCount > 0)
            {
            player.start();
            --this.loopCount;
            }
        else
            {
            this.playing = false;
            }

        // Listeners hear every completion, whether or not playback restarted.
        if (listeners != null)
            {
            int size = listeners.size();
            for (int i = 0; i < size; ++i)
                {
                ((StateListener)listeners.get(i)).onAdded(this);
                }
            }
        }

    }
