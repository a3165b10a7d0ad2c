/*
 * A shared pool with 5 core threads, at most 10 threads and a 20-slot queue; once all 10 threads
 * are busy and the queue is full, `DiscardPolicy` drops new tasks without any error.
 */
package com.netease.overmind.isolation.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 隔离Executor配置Executor
 *
 */
public class IsolationExecutor {

    public static ThreadPoolExecutor executor = new ThreadPoolExecutor(
            5,
            10,
            10L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(20),
            new ThreadPoolExecutor.DiscardPolicy());
}
