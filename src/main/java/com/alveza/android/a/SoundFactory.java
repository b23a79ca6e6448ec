/*
 * Sound resource factory that registers its own class with ResourceFactory and builds SoundPlayer
 * objects around Android MediaPlayer instances. load resolves a numeric id through AssetLoader,
 * points a new MediaPlayer at the result, and wraps it.
 */
package com.alveza.android.a;

import android.media.MediaPlayer;
import android.os.Looper;

import com.alveza.android.asset.AssetHandle;
import com.alveza.android.asset.AssetLoader;
import com.alveza.factory.Player;
import com.alveza.factory.ResourceFactory;

import java.io.FileInputStream;

/**
 * 声音加载器
 */
public  class SoundFactory extends ResourceFactory
    {
    private static SoundFactory instance;
    /**
     * Class handed to setFactoryClass; it is filled with SoundFactory on the first initialize
     * call.
     */
    static Class playerClass;
    public SoundFactory()
        {
        // Looper.prepare throws if the constructing thread already has a Looper, so one thread can
        // construct only one SoundFactory.
        Looper.prepare();
      
        }
    
    /**
     * Registers this class as the factory class (cached in playerClass).
     */
    public static void initialize()
        {
        if (instance == null)
            {
            Class cls = playerClass;
            if (cls == null)
                {
                cls = SoundFactory.class;
                playerClass = cls;
                }
           
          setFactoryClass(cls);
          
          }
        }

    /**
     * 加载声音播放器
     * @param id 资源标识
     * @return 返回声音播放器，失败时返回null
     */
    @Override
    public final Player load(int id)
        {
        MediaPlayer player = new MediaPlayer();
        SoundPlayer retVal = null;

        try
            {
            // The asset is either a standalone file or a region of a larger descriptor given by
            // offset and length.
            AssetHandle asset = AssetLoader.createBuckets(id);
            if (asset.file != null)
                {
                // setDataSource needs the descriptor only for the length of the call, so closing
                // the stream in finally is allowed.
                FileInputStream in = new FileInputStream(asset.file);
                try
                    {
                    player.setDataSource(in.getFD());
                    }
                finally
                    {
                    in.close();
                    }
                }
            else
                {
                player.setDataSource(
                    asset.fileDescriptor, 
                    asset.offset, 
                    asset.length);
                }

            retVal = new SoundPlayer(player);
            }
        catch (Throwable e)
            {
            e.printStackTrace();
            player.release();
            }

        return retVal;
        }
    }
