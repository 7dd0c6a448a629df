/*
 * Callback interfaces for change notification. DzObject sends property changes to property
 * observers and forwards collection changes to those that also implement the collection interface.
 */
package com.syrovia.editor;

/**
 * 改变通知的订阅者接口。
 */
public interface DzObserver {
    /**
     * 属性改变的订阅者。
     */
    interface DzPropertyObserver {
        void onPropertyChanged(DzProvider.DzPropertyChangedInfo info);
    }

    /**
     * 集合改变的订阅者。
     */
    interface DzCollectionObserver {
        void onCollectionChanged(DzProvider.DzCollectionChangedInfo info);
    }

    /**
     * 同时订阅属性改变和集合改变。在 DzObject 上作为属性订阅者注册时，也会收到集合改变的通知。
     */
    interface DzPropertyCollectionObserver extends DzPropertyObserver, DzCollectionObserver {
    }
}
