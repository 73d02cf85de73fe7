/*
 * Loads local image files into ImageViews, downsampled to each view's size and kept in an
 * in-memory LRU cache. A cache hit is posted straight to the UI handler. A miss becomes a Runnable
 * in a task queue, and a message to a background Looper thread makes that thread hand one queued
 * task to a fixed thread pool, then block on a semaphore until a slot frees. Because waiting tasks
 * stay in the queue rather than in the pool, LIFO order serves the most recent request first.
 * Results reach views only through the UI handler, which drops any whose path no longer matches
 * the view's tag.
 */
package com.zalvilor.android.airshare.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class ImageLoader {

    private int threadCount = 1;                      // 初始化，线程池中线程数
    /**
     * Holds one permit per pool thread. The loop thread takes one after each handoff and each task
     * gives it back when done, so at most threadCount tasks sit in the pool.
     */
    private volatile Semaphore poolSemaphore;         // 信号量
    private static ImageLoader sInstance;             // 静态ImageLoader实例
    private LinkedList<Runnable> taskQueue;           // 任务队列
    private ExecutorService threadPool;               // 线程池

    private Type queueType = Type.LIFO;               // 队列类型，默认LIFO

    private LruCache<String, Bitmap> memoryCache;     // 内存缓存核心对象实例

    private Handler threadHandler;                    // 绑定在后台工作线程里的Handler
    private Handler uiHandler;                        // 绑定在主线程里的Handler
    private Thread loopThread;                        // 后台消息循环线程
    /**
     * Starts at zero and is released once the loop thread has created threadHandler, so addTask
     * can wait until messages can be sent.
     */
    private volatile Semaphore handlerReady = new Semaphore(0);

    public enum Type {
        FIFO, LIFO
    }

    /**
     * 通过单例模式获取实例
     */
    public static ImageLoader getInstance() {
        // Whichever getInstance overload runs first fixes the thread count and queue order; later
        // calls return that instance and ignore their arguments.
        if (sInstance == null) {
            synchronized (ImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ImageLoader(1, Type.LIFO);
                }
            }
        }
        return sInstance;
    }

    /**
     * 私有构造函数
     */
    private ImageLoader(int threadCount, Type mQueueType) {
        init(threadCount, mQueueType);
    }

    /**
     * 初始化后台线程，内存缓存对象，线程池对象，信号量对象，队列对象
     */
    private void init(int threadCount, final Type mQueueType) {

        // 初始化带Looper的后台线程
        loopThread = new Thread() {

            @Override
            public void run() {
                // Looper.prepare must come before the Handler so the Handler binds to this
                // thread's message queue.
                Looper.prepare();
                threadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Each added task sends one message, so the queue holds an entry here.
                        // acquire then stalls this loop until a running task frees its permit,
                        // leaving later tasks in the queue where the queue order still applies.
                        threadPool.execute(getTask());
                        try {
                            poolSemaphore.acquire();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                };
                // 让外部线程继续执行，添加任务
                handlerReady.release();
                // 开启消息循环
                Looper.loop();
            }
        };
        loopThread.start();
        // 初始化内存缓存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The size is in bytes, matching sizeOfBitmap; for example, a 64 MB heap limit gives an 8
        // MB cache.
        int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(String key, Bitmap value) {
                // Row bytes times height is the bitmap's pixel memory; for example, a 1000 x 500
                // ARGB_8888 bitmap counts 4000 * 500 = 2,000,000 bytes.
                return value.getRowBytes() * value.getHeight();
            }
        };

        // 初始化线程池
        threadPool = Executors.newFixedThreadPool(threadCount);

        // 初始化信号量
        poolSemaphore = new Semaphore(threadCount);

        // 初始化任务队列
        taskQueue = new LinkedList<Runnable>();

        // 初始化队列类型
        this.queueType = mQueueType == null ? Type.LIFO : mQueueType;

    }

    /**
     * 添加一个载入图片任务
     * @param path 图片对应路径
     * @param imageView 对应imageView对象
     */
    public void loadImage(final String path, final ImageView imageView) {

        // The tag records the path this view should show now. The UI handler compares it with each
        // result, so a reused view never gets an image loaded for an earlier request.
        imageView.setTag(path);
        // The Handler binds to the Looper of the thread making the first loadImage call, and views
        // are updated on that thread.
        if (uiHandler == null) {
            // uiHandler设置图片
            uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    LoadedImage loadedImage = (LoadedImage) msg.obj;
                    ImageView targetImageView = loadedImage.imageView;
                    Bitmap targetBitmap = loadedImage.bitmap;

                    Bitmap resultBitmap = BitmapUtils.processBitmap(targetBitmap, loadedImage.key);

                    String keyShow = targetImageView.getTag().toString();
                    String keyLoaded = loadedImage.key;
                    if (keyShow.equals(keyLoaded)) {
                        targetImageView.setImageBitmap(resultBitmap);
                    }
                }
            };
        }

        // 尝试从内存缓存中获取图片
        Bitmap cachedBitmap = getBitmapFromMemCache(path);
        // 如果获取到图片，发消息给UIhandler设置图像给imageView
        if (cachedBitmap != null) {
            // A cache hit also goes through the UI handler, so the same tag check and
            // processBitmap step apply to it.
            LoadedImage loadedImage = new LoadedImage();
            loadedImage.bitmap = cachedBitmap;
            loadedImage.imageView = imageView;
            loadedImage.key = path;
            Message message = Message.obtain();
            message.obj = loadedImage;
            uiHandler.sendMessage(message);
        } else {
            // 添加任务至队列
            addTask(new Runnable() {
                public void run() {

                    // 加载图片
                    // 压缩图片
                    ImageSize imageSize = getImageViewSize(imageView);
                    int reqWidth = imageSize.width;
                    int reqHeight = imageSize.height;

                    Bitmap bitmap = decodeSampledBitmapFromPath(path, reqWidth, reqHeight);

                    // 加入内存缓存
                    addBitmapToMemCache(path, bitmap);

                    LoadedImage loadedImage = new LoadedImage();
                    // Reads back from the cache instead of using bitmap directly. If the key was
                    // already cached, that earlier entry wins; if the decode gave null and nothing
                    // is cached, the result is null.
                    loadedImage.bitmap = getBitmapFromMemCache(path);
                    loadedImage.imageView = imageView;
                    loadedImage.key = path;
                    Message message = Message.obtain();
                    message.obj = loadedImage;
                    uiHandler.sendMessage(message);

                    // 释放信号量
                    poolSemaphore.release();
                }
            });

        }

    }

    /**
     * 添加一个任务至任务队列
     * @param runnable 任务
     */
    private synchronized void addTask(Runnable runnable) {
        try {
            // addTask is synchronized, so only one caller at a time can wait here; once
            // threadHandler is set, later calls skip the wait.
            if (threadHandler == null) {
                handlerReady.acquire();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        taskQueue.add(runnable);
        // handleMessage does not read the message code; each message simply triggers one getTask.
        threadHandler.sendEmptyMessage(0x110);
    }

    /**
     * 从任务队列获取任务
     * @return Runnable任务
     */
    private synchronized Runnable getTask() {
        // FIFO takes the oldest queued task and LIFO the newest. This method is synchronized with
        // addTask, so the loop thread and callers never change the list at once.
        if (queueType == Type.FIFO) {
            return taskQueue.removeFirst();
        } else if (queueType == Type.LIFO) {
            return taskQueue.removeLast();
        }
        return null;
    }

    /**
     * 获取单例对象
     * @param threadCount 线程池数目
     * @param mQueueType 队列类型，FIFO , LIFO(default)
     */
    public static ImageLoader getInstance(int threadCount, Type mQueueType) {
        if (sInstance == null) {
            synchronized (ImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ImageLoader(threadCount, mQueueType);
                }
            }
        }
        return sInstance;
    }

    /**
     * 获取适合当前ImageView的尺寸大小
     * @param imageView 目标载体
     * @return 适宜尺寸
     */
    private ImageSize getImageViewSize(ImageView imageView) {
        ImageSize result = new ImageSize();
        DisplayMetrics displayMetrics = imageView.getContext()
                .getResources().getDisplayMetrics();

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // Falls back step by step until a positive width appears: measured width (skipped for
        // WRAP_CONTENT), then layout width, then mMaxWidth, then screen width. For MATCH_PARENT
        // before layout, getWidth is 0 and the layout width is -1, so mMaxWidth or else the screen
        // width is used.
        int width = layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT
                ? 0 : imageView.getWidth();
        if (width <= 0) {
            width = layoutParams.width;
        }
        if (width <= 0) {
            width = getImageViewFieldValue(imageView, "mMaxWidth");
        }
        if (width <= 0) {
            width = displayMetrics.widthPixels;
        }

        // Height uses the same fallback chain as width.
        int height = layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT
                ? 0 : imageView.getHeight();
        if (height <= 0) {
            height = layoutParams.height;
        }
        if (height <= 0) {
            height = getImageViewFieldValue(imageView, "mMaxHeight");
        }
        if (height <= 0) {
            height = displayMetrics.heightPixels;
        }
        result.width = width;
        result.height = height;
        return result;
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    private void addBitmapToMemCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored for a key and never caches null.
        if (getBitmapFromMemCache(key) == null) {
            if (bitmap != null) {
                memoryCache.put(key, bitmap);
            }
        }
    }

    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth,
                                      int reqHeight) {

        // 获取原图宽高
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        // Shrinks only when both sides exceed the request; each ratio is rounded and the larger is
        // kept. For 4000 x 3000 with a request of 1080 x 1920, the ratios 3.70 and 1.56 round to 4
        // and 2, so an inSampleSize of 4 decodes about 1000 x 750.
        if (width > reqWidth && height > reqHeight) {
            float widthRatio = (float) width / reqWidth;
            float heightRatio = (float) height / reqHeight;
            inSampleSize = Math.max(Math.round(widthRatio), Math.round(heightRatio));
        }
        return inSampleSize;
    }

    private Bitmap decodeSampledBitmapFromPath(String path,
                                              int reqWidth,
                                              int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // 计算采样率
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // 实际加载Bitmap
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }

    private class ImageSize {
        int width;
        int height;
    }

    /**
     * Carries the view, the bitmap and the requested path together, so the UI handler can check
     * the path against the view's tag.
     */
    private class LoadedImage {
        ImageView imageView;
        Bitmap bitmap;
        String key;
    }

    /**
     * 用反射获取ImageView的某个属性
     */
    private static int getImageViewFieldValue(Object object, String fieldName) {
        int value = 0;
        try {
            // Reads a private ImageView field by reflection. Any exception leaves 0, and so do
            // values of 0 or less or Integer.MAX_VALUE, which makes the caller move on to the
            // screen size.
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(object);
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
            }
        } catch  (Exception e) {

        }
        return value;
    }
}
