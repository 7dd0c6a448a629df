/*
 * Delivers one message to every registered Handler: the register methods edit a list guarded by
 * its own monitor, and sendBroadcast copies that list and sends a fresh Message to each Handler,
 * to be handled on that Handler's looper thread.
 */
package com.syrovia.common;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 进程内的广播：接收者是 Handler，sendBroadcast 把同一内容的 Message 发给每个已注册的 Handler，
 * 在各 Handler 自己的线程中处理。
 */
public class ProcessIntent {

    private final List<Handler> mReceivers = new ArrayList<>();

    /**
     * 注册接收者，重复注册同一个 Handler 时只接收一次。
     */
    public void registerReceiver(Handler handler) {
        if (handler == null) return;
        synchronized (mReceivers) {
            if (!mReceivers.contains(handler)) mReceivers.add(handler);
        }
    }

    public boolean isReceiverRegistered(Handler handler) {
        synchronized (mReceivers) {
            return mReceivers.contains(handler);
        }
    }

    public void unregisterReceiver(Handler handler) {
        synchronized (mReceivers) {
            mReceivers.remove(handler);
        }
    }

    public void unregisterAllReceiver() {
        synchronized (mReceivers) {
            mReceivers.clear();
        }
    }

    public void sendBroadcast(int what) {
        sendBroadcast(what, 0, 0, null);
    }

    public void sendBroadcast(int what, Object obj) {
        sendBroadcast(what, 0, 0, obj);
    }

    public void sendBroadcast(int what, int arg1, int arg2) {
        sendBroadcast(what, arg1, arg2, null);
    }

    /**
     * 向所有接收者发送消息 (what, arg1, arg2, obj)。
     */
    public void sendBroadcast(int what, int arg1, int arg2, Object obj) {
        Handler[] receivers;
        synchronized (mReceivers) {
            // Copying under the lock lets receivers register or unregister while messages go out;
            // a Handler removed after the copy still gets this message.
            receivers = mReceivers.toArray(new Handler[0]);
        }
        for (Handler handler : receivers) {
            // Each handler needs its own Message, since a Message can be queued only once; obj is
            // the same reference for all of them.
            Message msg = handler.obtainMessage(what, arg1, arg2, obj);
            handler.sendMessage(msg);
        }
    }
}
