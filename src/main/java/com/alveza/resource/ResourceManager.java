/*
 * Loads and caches images and raw bytes by integer resource id; a subclass supplies openRawStream.
 * A lookup first reads the local DataStore copy saved under rm_<id>, then the subclass stream. If
 * both fail, loading is allowed and the id is untracked, it asks the network once and saves the
 * result. Each opened stream is wrapped in a HeaderInputStream. Decoded images are kept in buckets
 * chosen by id, and entries whose image is gone are dropped; alpha variants live in a separate set
 * of buckets. The manager is also the default download listener and drives a modal progress
 * dialog.
 */
package com.alveza.resource;

import com.alveza.EventEngine;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.message.NetManager2;
import com.alveza.message.StatusListener;
import com.alveza.messages.Messages;
import com.alveza.storage.DataStore;
import com.alveza.ui.ProgressBar;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

/**
 * 资源管理器
 * <p>该类主要用来管控图片资源</p>
 * <p>对于存储在本地的文件，都删除头部的转义文字</p>
 * <p>需通过继承并实现openRawStream方法打开原生资源流</p>
 */
public abstract class ResourceManager implements StatusListener {

    /**
     * 资源下载进度
     */
    int maxProgress;
    /**
     * Last value reported to onServerStatus; once it reaches maxProgress the dialog is dismissed.
     */
    int progress;

    /**
     * 资源管理器单例
     */
    private static ResourceManager instance;
    /**
     * 图片分桶数量
     */
    private int bucketCount = 5;
    /**
     * 是否允许加载
     */
    private boolean allowLoad = false;
    /**
     * 已请求过的资源ID
     */
    int[] slots = null;
    /**
     * Passed to the network request; it is this manager unless setListener replaces it.
     */
    private StatusListener resourceListener = this;

    private ProgressBar progressBar;
    /**
     * 进度弹出框
     */
    private OptionDialog progressDialog;
    /**
     * Two thirds of the screen width, computed when the dialog is first built; the dialog is never
     * made narrower than this.
     */
    private int minWidth;
    /**
     * Fields initialize in declaration order, so this is still 0 when createBuckets runs for the
     * caches below, and 0 is passed to every bucket list.
     */
    private int cacheCapacity;

    /**
     * Both caches are indexed by bucketIndex: imageCache holds plain images, and scaledImageCache
     * holds alpha variants keyed by id and alpha.
     */
    private ArrayBackedList[] imageCache = createBuckets(bucketCount);
    private ArrayBackedList[] scaledImageCache = createBuckets(bucketCount);
    /**
     * Objects asked to release themselves when getResourceStreamSafe runs out of memory.
     */
    private ArrayBackedList releasables = new ArrayBackedList();

    protected ResourceManager() {
    }

    /**
     * 获得应用透明度后的图片
     */
    public static GameImage applyAlpha(GameImage image, short alpha) {
        // Alpha outside 0..254 returns the same image, so 255 counts as fully opaque, while 0
        // makes every pixel transparent.
        if (alpha < 0 || alpha >= 255) {
            return image;
        }
        int width = image.getHeight();
        int height = image.getWidth();
        int[] pixels = new int[height * width];
        image.getPixels(width, height, pixels, width);

        for (int y = 0; y < width; y++) {
            for (int x = 0; x < height; x++) {
                int index = x * width + y;
                int pixel = pixels[index];
                int pixelAlpha = pixel >>> 24;
                // 透明点忽略透明
                if (pixelAlpha != 0) {
                    // Scales each pixel's own alpha by alpha/256, so an opaque pixel at alpha 128
                    // becomes 255 * 128 / 256 = 127. Pixels that are already fully transparent are
                    // left as they are.
                    pixelAlpha *= alpha;
                    pixelAlpha /= 256;
                    pixel &= 0x00ffffff;
                    pixel |= pixelAlpha << 24;
                    pixels[index] = pixel;
                }
            }
        }
        image = GameImage.loadFromPixels(pixels, width, height);
        return image;
    }

    /**
     * 打开资源流，先从本地存储读取，否则打开原生资源流，
     * 必要时从网络请求资源
     */
    private InputStream openResource(int resid, boolean allow) {
        HeaderInputStream stream = null;
        String name = resourceName(resid);
        byte[] bytes = DataStore.getInstance().load(name);
        InputStream is = null;
        // The local copy wins; openRawStream runs only when DataStore has nothing under that name.
        if (bytes != null) {
            is = new ByteArrayInputStream(bytes);
        } else {
            is = openRawStream(resid);
        }
        // Each id goes to the network at most once, because trackId records it whether or not
        // bytes come back.
        if (is == null && !isTracked(resid) && allow) {
            int[] status = new int[1];
            // status is passed as a one-element array; its value is not read here.
            bytes = NetManager2.getInstance().requestResource(resid, resourceListener, status);
            // 获得改资源加入到资源跟踪句柄中
            trackId(resid);
            if (bytes != null) {
                try {
                    // A failed save is only printed; the downloaded bytes are still returned.
                    storeResource(resid, bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    // 暂容忍这个错误
                }
                is = new ByteArrayInputStream(bytes);
            } else {
                return stream;
            }
        }
        if (is != null) {
            stream = new HeaderInputStream(is);
        }
        return stream;
    }

    /**
     * 资源存储到本地
     */
    public static void storeResource(int resid, byte[] bytes) throws IOException {
        String name = resourceName(resid);
        Logger.instance.debug(new StringBuffer("storeName:").append(name).toString()).newLine();
        DataStore.getInstance().save(name, bytes);
    }

    /**
     * Must be called with a subclass instance; until then getInstance returns null.
     */
    public static void setInstance(ResourceManager manager) {
        instance = manager;
    }

    public static ResourceManager getInstance() {
        return instance;
    }

    /**
     * 创建资源管理桶
     */
    private ArrayBackedList[] createBuckets(int size) {
        ArrayBackedList[] list = new ArrayBackedList[size];
        for (int i = 0; i < list.length; i++) {
            list[i] = new ArrayBackedList(this.cacheCapacity);
        }
        return list;
    }

    /**
     * 将资源ID转化为资源文件名，我们可用的本地资源文件名
     */
    public static String resourceName(int resid) {
        // For example, id 42 becomes rm_42; load and save both use this name.
        return new StringBuffer().append("rm_").append(resid).toString();
    }

    /**
     * 抽象方法打开原生资源流
     */
    protected abstract InputStream openRawStream(int resid);

    public final synchronized void flush() {
    }

    /**
     * 根据资源ID加载图片资源
     */
    public GameImage loadImage(int resid) throws IOException {
        GameImage image = null;
        // Goes through openStream, so whether the network is tried depends on allowLoad.
        InputStream stream = openStream(resid);
        if (stream != null) {
            image = GameImage.loadFromStream(stream);
        }
        return image;
    }

    /**
     * 创建新的图片
     */
    public GameImage createImage(int width, int height) {
        return com.alveza.engine.GameImage.createEmpty(width, height);
    }

    /**
     * 获取Alpha透明色的图片
     */
    public final GameImage getAlphaImage(int resid, short alpha) {
        // Checks the alpha cache first. The scan removes entries whose image is gone and steps i
        // back, so the entry shifted into that place is still checked.
        int index = bucketIndex(resid); // bucketIndex的索引
        GameImage image = null;
        ArrayBackedList bucket = scaledImageCache[index];
        int count = bucket.size();
        for (int i = 0; i < count; i++) {
            CacheEntry entry = (CacheEntry) bucket.get(i);
            image = entry.getImage();
            if (image == null) { // 缓存回收，删除资源
                bucket.removeAt(i);
                count--;
                i--;
            } else if (entry.resId == resid && entry.alpha == alpha) {
                // A hit needs both id and alpha to match; the same id at another alpha is a
                // separate entry.
                return image;
            }
        }
        // On a miss the variant is built from the plain image, which getImage may load, and then
        // added to the cache.
        GameImage current = getImage(resid);
        if (current != null) {
            image = applyAlpha(current, alpha);
        } else {
            image = null;
        }
        CacheEntry entry = new CacheEntry(image, resid, alpha, (byte) 0);
        bucket.addLast(entry);
        return image;
    }

    /**
     * <p>指定RGB值，以及alpha透明度获取Image</p>
     * <p>RRGGBB表示的是RGB，共有6位十六进制数字来表示，两个为一组，也称为三原色.</p>
     * <p>Red，Green，Blue。每种颜色都应该存储在一个Byte中（从0到255）。</p>
     */
    public final GameImage getTintedImage(int resid, short alpha, int color) {
        GameImage image = getImage(resid);
        if (image != null) {
            // Alpha outside 0..255 returns the untinted image; unlike applyAlpha, 255 is still
            // processed here.
            if (alpha < 0 || alpha > 255) {
                return image;
            }
            int width = image.getHeight();
            int height = image.getWidth();
            int[] pixels = new int[height * width];
            image.getPixels(width, height, pixels, width);
            int rgb = color & 0xffffff;
            for (int y = 0; y < width; y++) {
                for (int x = 0; x < height; x++) {
                    int index = x * width + y;
                    // 按照透明度进行处理
                    pixels[index] = ((pixels[index] >>> 24) * alpha / 256) << 24 | rgb;
                }
            }

            // The result is not cached, so each call builds a new image.
            image = GameImage.loadFromPixels(pixels, width, height);
            return image;
        }
        return image;
    }

    /**
     * 根据资源ID计算桶索引
     */
    private int bucketIndex(int resid) {
        // % keeps the sign of resid, so -7 gives -2, which is flipped to 2; with 5 buckets every
        // id lands in 0..4.
        int index = resid % bucketCount;
        return index < 0 ? -index : index;
    }

    /**
     * 加载解码图片数据流
     */
    public GameImage decodeImage(InputStream stream) {
        return GameImage.loadFromStream(stream);
    }

    /**
     * <p>获取Image方法</p>
     * <p>先从缓存中获取,如果为空，则加载资源</p>
     * <p>并加入缓存</p>
     */
    public final synchronized GameImage getImage(int resid) {
        GameImage iimage = null;
        // Id 0 means no image and is never loaded.
        if (resid == 0) {
            return iimage;
        }
        try {
            int index = bucketIndex(resid);
            ArrayBackedList bucket = imageCache[index];// 获取索引对应的桶
            int count = bucket.size();
            for (int i = 0; i < count; i++) {
                CacheEntry entry = (CacheEntry) bucket.get(i);
                iimage = entry.getImage();
                // 直接命中，不用在获取
                if (entry.resId == resid) {
                    if (iimage != null) {
                        return iimage;
                    }
                    // 返回Null，缓存回收，删除
                    bucket.removeAt(i);
                    count--;
                    i--;
                } else if (iimage == null) {
                    // 返回Null，缓存回收，删除
                    bucket.removeAt(i);
                    count--;
                    i--;
                }
            }
            try {
                // On a cache miss the image is loaded through openStream, and only a non-null
                // result is cached.
                iimage = loadImage(resid);
                if (iimage != null) {
                    CacheEntry entry = new CacheEntry(iimage, resid, (byte) 0);
                    // 添加到缓存链表中
                    bucket.addLast(entry);
                    return iimage;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // 本地图片资源获取失败
            }
        } catch (Exception e) {
            Logger.instance.debug(new StringBuffer("getImage错误：resid = ").append(resid).toString()).newLine();
            e.printStackTrace();
            return null;
        }

        // Reached when loading returned null or threw an IOException.
        if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug(new StringBuffer("无法获得图片，资源ID=").append(resid).toString()).newLine();
        }
        return null;
    }

    /**
     * <p>得到资源数据流</p>
     * <p>调用的是ResourceManager的本地版本方法{@code openResource}</p>
     */
    public final InputStream getResourceStream(int resid) {
        return openStream(resid);
    }

    /**
     * The stream of the resource named by its path; the id is the path's String.hashCode().
     */
    public final InputStream openNamedStream(String name) {
        // Two names with the same hashCode open the same resource.
        return getResourceStream(name.hashCode());
    }

    /**
     * 获得资源数据流,安全版本，防止内存溢出
     */
    public final InputStream getResourceStreamSafe(int resid) {
        try {
            // Never uses the network, because allow is false, and returns null for id 0.
            return resid == 0 ? null : openResource(resid, false);
        } catch (OutOfMemoryError e) {
            Logger.instance.debug("getResourceStream(int resId) 内存溢出，正尝试释放资源重试...").newLine();
            // 释放没用的资源,查找没用的资源，释放
            long memory = Runtime.getRuntime().freeMemory();
            Releasable releasable = null;
            // A release that throws is logged, and the remaining releasables still run.
            for (int i = 0, size = releasables.size(); i < size; i++) {
                try {
                    releasable = (Releasable) releasables.get(i);
                    releasable.release();
                } catch (Throwable t) {
                    if (Logger.instance.isErrorEnabled()) {
                        Logger.instance.error("释放内存时出错:").debug(releasable).newLine();
                    }
                }
            }
            System.gc();
            long freeMemory = Runtime.getRuntime().freeMemory();
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("释放缓存的内存资源获得内存:").debug(freeMemory - memory).newLine();
            }
            try {
                // Retries only once; a second OutOfMemoryError posts a translated message and
                // returns null.
                return openResource(resid, false);
            } catch (OutOfMemoryError o) {
                o.printStackTrace();
                EventEngine.getInstance().postMessage(Messages.translate("UEResourceManager.0"), o);
                return null;
            }
        }
    }

    /**
     * 加载字节资源数据
     */
    public final byte[] readBytes(int resid) {
        InputStream input = openStream(resid); // 获得资源流
        ByteArrayOutputStream bos = null;
        if (input != null) {
            bos = new ByteArrayOutputStream();
            try {
                // Copies one byte at a time until -1, then closes the input and returns the
                // collected bytes; an IOException closes the input and returns null.
                int error = input.read();
                while (true) {
                    if (error == -1) { // 读取流结束
                        input.close(); // 关闭流，否者内存会泄露！
                        bos.flush();
                        bos.close();
                        return bos.toByteArray();
                    }
                    bos.write(error); // 输出如ByteArrayOutputStream流
                    error = input.read();
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * 注册可以释放的资源
     */
    public final void registerReleasable(Releasable release) {
        releasables.addLast(release);
    }

    public final boolean unregisterReleasable(Releasable release) {
        return releasables.remove(release);
    }

    /**
     * 实现状态监听接口,监控资源状态改变
     */
    @Override
    public final void onStateChanged() {
        // progressDialog is created in onError2, which must have run before this.
        progressDialog.dismiss();
    }

    /**
     * 监测网络输出流状态，用作资源下载监听
     */
    @Override
    public final void onServerStatus(int status) {
        // progressBar is also created in onError2, so that must run before any status update.
        progress = status;
        progressBar.setValue(status);
        if (progress >= maxProgress) {
            progressDialog.dismiss(); // 下载完毕去掉进度对化框
        }
    }

    /**
     * 显示资源下载进度对话框
     */
    @Override
    public final void onError2(int resid) {
        // The dialog and bar are built on the first call and reused for later downloads.
        if (progressDialog == null) {
            progressDialog = new OptionDialog();
            progressDialog.setTitleText(MessageFormat.format(Messages.translate("UEResourceManager.1"), new Integer(resid)));
            minWidth = GameEngine.getInstance().getWidth() * 2 / 3;
            progressDialog.setMenuEnabled(false);
            progressDialog.setAutoPopup(false);
            progressDialog.getSelectedOption().setActive(false);
            progressBar = new ProgressBar();
            progressBar.setPaddingMin(-1, 13);
            progressBar.setActive(false);
            progressDialog.setBodyContent(progressBar);
            progressDialog.setModal(true);
        }
        progressDialog.reselect();
        int width = progressDialog.getWidth();
        // The width is raised to at least two thirds of the screen before the dialog is centred.
        if (width < minWidth) {
            width = minWidth;
        }
        progressDialog.setSize(width, progressDialog.getHeight());
        progressDialog.popupCentered();
    }

    /**
     * 监测网络下载的整体大小..设置进度条大小
     */
    @Override
    public final void onPlayerCount(int count) {
        // The total is set on the bar, and onServerStatus compares progress against it; the bar
        // restarts at 0.
        maxProgress = count;
        progressBar.setMaximum(count);
        progressBar.setValue(0);
    }

    /**
     * 打开流，使用解码之后打开资源
     */
    private InputStream openStream(int resid) {
        // allowLoad starts false, so network fetches happen only after startLoading.
        return openResource(resid, allowLoad);
    }

    public final StatusListener getListener() {
        return resourceListener;
    }

    /**
     * 设置资源的网络状态监听器
     */
    public final void setListener(StatusListener listener) {
        resourceListener = listener;
    }

    /**
     * 停止资源加载
     */
    public final void stopLoading() {
        allowLoad = false;
    }

    /**
     * Lets a resource missing here be fetched from the network again (the counterpart of
     * stopLoading).
     */
    public final void startLoading() {
        allowLoad = true;
    }

    /**
     * 自己私有方法,资源跟踪句柄
     */
    private void trackId(int resid) {
        // Zero marks a free slot. When no slot is free the array grows by 5 and the scan repeats,
        // so the loop ends after at most one growth.
        while (true) {
            if (slots == null) {
                growSlots(5);
            }
            boolean found = false;
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == 0) {
                    found = true;
                    slots[i] = resid;
                }
            }
            if (found) {
                return;
            }
            growSlots(slots.length + 5);
        }
    }

    /**
     * 判断一个资源句柄是否在追踪
     */
    private boolean isTracked(int resid) {
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == resid) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 调整句柄大小
     */
    private void growSlots(int size) {
        if (slots != null) {
            int[] newSlots = new int[size];
            // Copies only the shorter length, so a smaller size would also work; the slots added
            // stay 0, meaning free.
            int length = StreamUtil.min(this.slots.length, size);
            System.arraycopy(this.slots, 0, newSlots, 0, length);
            for (int i = length; i < newSlots.length; i++) {
                newSlots[i] = 0;
            }
            this.slots = newSlots;
        } else {
            this.slots = new int[size];
        }
    }


}
