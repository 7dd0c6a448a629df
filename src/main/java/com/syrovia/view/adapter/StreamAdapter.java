package com.syrovia.view.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * StreamLayout（流式布局）的适配器。
 */
public abstract class StreamAdapter {
    private final List<StreamObserver> mObservers = new ArrayList<StreamObserver>();

    public abstract int getCount();

    public abstract View getView(int position, View convertView, ViewGroup parent);

    public void registerDataSetObserver(StreamObserver observer) {
        if (observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterDataSetObserver(StreamObserver observer) {
        mObservers.remove(observer);
    }

    public void notifyDataSetChanged() {
        for (StreamObserver observer : new ArrayList<StreamObserver>(mObservers)) {
            observer.onChanged();
        }
    }
}
