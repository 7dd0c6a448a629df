/*
 * Thread whose run calls the abstract loop once; start(int) sets a clamped priority before
 * starting.
 */
package com.syrovia.common;

/**
 * 后台工作线程：子类在 loop() 中完成工作，用 start(priority) 启动。
 */
public abstract class WorkThread extends Thread {

    public WorkThread() {
        super();
    }

    /**
     * 在工作线程中执行一次的工作。
     */
    public abstract void loop();

    @Override
    public void run() {
        loop();
    }

    /**
     * 以指定的线程优先级（Thread.MIN_PRIORITY ~ Thread.MAX_PRIORITY，超出时截到该范围）启动线程。
     */
    public void start(int priority) {
        // E.g. 15 becomes 10 and 0 becomes 1; as with start(), it may be called only once per
        // thread.
        setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
        start();
    }
}
