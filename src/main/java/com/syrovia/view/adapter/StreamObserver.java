package com.syrovia.view.adapter;

/**
 * StreamAdapter 的数据变化观察者。
 */
public abstract class StreamObserver {
    public void onChanged() {
    }
}
