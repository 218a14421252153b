/*
 * Provides two shared executors for background work: a fixed-size pool with a bounded queue for
 * streaming tasks, and a scheduled pool for delayed or periodic work. Both size their core threads
 * from the CPU count. The streaming pool names its threads through a factory that forces them to
 * be non-daemon at normal priority.
 */
package com.galrelia.smarthome.utils;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SmartHomeThreadPool {
    private static final String THREAD_STREAMING = "thread_streaming";
    private static final String THREAD_SMART_HOME = "thread_smart_home";
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Uses one fewer than the CPU count, kept between 2 and 6: 8 CPUs give 6, 4 give 3, and 2 give
     * 2, since min(1, 6) is raised to 2.
     */
    private static final int CORE_POOL_SIZE_STREAMING = Math.max(2, Math.min(CPU_COUNT - 1, 6));
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final Long ALIVE_TIME = 30L;

    /**
     * Core and maximum sizes match, so the pool never grows. When all threads are busy and 128
     * tasks are waiting, a new task pushes out the oldest queued one instead of being rejected.
     */
    public final static ExecutorService THREAD_POOL_STREAMING_EXECUTOR = new SmartHomeThreadPoolExecutor(CORE_POOL_SIZE_STREAMING
            , CORE_POOL_SIZE_STREAMING, ALIVE_TIME, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(128), new SmartHomeThreadFactory(THREAD_STREAMING),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Uses the default thread factory, so its threads do not get the streaming-style names.
     */
    public static final ScheduledThreadPoolExecutor THREAD_POOL_SMART_HOME_EXECUTOR =
            new SmartHomeScheduledThreadPoolExecutor(CORE_POOL_SIZE_STREAMING);

    private static class SmartHomeThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;

        SmartHomeThreadFactory(String poolName) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            // Thread names come out as thread_streaming-tbdd-1, -2 and so on, counted per factory.
            namePrefix = poolName + "-tbdd-";
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            String threadName = namePrefix + threadNumber.getAndIncrement();
            Thread thread = new Thread(group, r, threadName, 0);
            // A new Thread inherits daemon status and priority from the thread that creates it, so
            // both are reset to keep pool threads uniform.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            return thread;
        }
    }

    private static class SmartHomeThreadPoolExecutor extends ThreadPoolExecutor {
        public SmartHomeThreadPoolExecutor(int corePoolSize, int maximumPoolSize
                , long keepAliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> blockingQueue
                , ThreadFactory threadFactory, RejectedExecutionHandler rejectedExecutionHandler) {
            // The keep-alive is always read in seconds; the timeUnit argument is not passed on.
            super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, blockingQueue
                    , threadFactory, rejectedExecutionHandler);
        }

    }

    private static class SmartHomeScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
        public SmartHomeScheduledThreadPoolExecutor(int corePoolSize) {
            super(corePoolSize);
        }
    }
}
