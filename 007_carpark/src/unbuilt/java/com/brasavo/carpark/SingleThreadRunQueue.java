/*
 * Runs submitted tasks one at a time, in submission order, on a worker that starts only when
 * needed. submit queues the task under this object's lock; if no worker is running, it sets
 * running and hands this object to an executor or to a new thread. run drains the queue and clears
 * running only after it finds the queue empty while holding the same lock. Sharing that lock means
 * a task added during shutdown is never left without a worker.
 */
package com.brasavo.carpark;

import com.brasavo.framework.FrameworkContextUtil;
import com.brasavo.framework.LogUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

/**
 * 单线程的运行队列
 */
public class SingleThreadRunQueue implements Runnable {

    //运行的任务队列
    private final LinkedBlockingQueue<Runnable> runnableQueue;

    //线程是否在运行
    private volatile boolean running;

    public SingleThreadRunQueue() {
        // With this capacity, offer returns false only after Integer.MAX_VALUE tasks are already
        // waiting.
        this(Integer.MAX_VALUE);
    }

    public SingleThreadRunQueue(int queueSize) {
        this.runnableQueue = new LinkedBlockingQueue<Runnable>(queueSize);
        this.running = false;
    }

    /**
     * 将任务放入队列，由单线程依次运行
     * @param task
     */
    public void submit(Runnable task)throws RejectedExecutionException, NullPointerException {
        // The framework's work thread pool is used when a framework context exists. Without a
        // context, executor is null and the other overload starts a new thread.
        this.submit(task,
            FrameworkContextUtil.getFrameworkContext() == null?null:FrameworkContextUtil.getFrameworkContext().getWorkThreadPool());
    }

    /**
     * 将任务放入队列，由单线程依次运行；executor为空时新建线程运行
     * @param task
     */
    public void submit(Runnable task,Executor executor)throws RejectedExecutionException, NullPointerException {
        if(task == null){
            throw new NullPointerException("task is null");
        }
        if(task == this){
            throw new RejectedExecutionException("\u63d0\u4ea4\u7684\u4efb\u52a1\uff0c\u4e0d\u80fd\u4e3a\u5f53\u524d\u4efb\u52a1");
        }
        synchronized (this) {
            // The task is queued first in every case. If a worker is already running, it will poll
            // this task, so nothing more is needed.
            if(runnableQueue.offer(task)){
                if(running){
                    return;
                }
            }else{
                throw new RejectedExecutionException("task queue is full");
            }
            try{
                running = true;
                if(executor == null){
                    Thread thread = new Thread(this);
                    thread.start();
                }else{
                    executor.execute(this);
                }
            }catch(Throwable ex){
                // If the worker cannot be started, running is reset and the task just added is
                // removed. The caller then gets the exception and the task is not left in the
                // queue.
                running = false;
                runnableQueue.remove(task);
                if(ex instanceof NullPointerException){
                    throw (NullPointerException) ex;
                }
                if(ex instanceof RejectedExecutionException){
                    throw (RejectedExecutionException) ex;
                }
                throw new RejectedExecutionException(ex.getMessage(),ex);
            }
        }
    }
    @Override
    public void run() {
    try{
        Runnable runnable;
        while(true){
            runnable = runnableQueue.poll();
            if(runnable == null){
                //加锁再次确认队列为空后才结束运行，避免与submit竞争丢任务
                synchronized (this) {
                    if (runnableQueue.peek() == null) {
                        running = false;
                        break;
                    }
                }
            }
            // This is reached when poll returned nothing but the locked peek saw a task added in
            // between. The loop goes back and polls it.
            if(runnable == null){
                continue;
            }
            try{
                runnable.run();
            }catch(Throwable ex){
                LogUtil.getLog().warn(ex.getMessage(),ex);
            }
        }
    }catch(Throwable ex){
        LogUtil.getLog().warn(ex.getMessage(),ex);
    }
    }
    public boolean containsTask(Runnable runable){
        if(runable == null){
            return false;
        }
        return runnableQueue.contains(runable);
    }
    public void clearAllTask(){
        runnableQueue.clear();
    }
}
