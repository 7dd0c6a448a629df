package com.syrovia.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * 扩展的动态数组
 */
public class DzArrayList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    /**
     * 创建一个数组
     */
    public DzArrayList() {
        super();
    }

    /**
     * 创建一个数组，设置初始容量
     * 
     * @param initialCapacity
     * 		初始容量
     */
    public DzArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * 创建一个数组，并添加数组元素。
     * 
     * @param c
     * 		数组的初始内容
     */
    public DzArrayList(Collection<? extends E> c) {
        super(c);
    }

    /**
     * 设置数组大小
     *
     * @param nCount
     *     数组大小
     * @return
     *     返回当前数组对象
     */
    public DzArrayList<E> setSize(int nCount) {
        int nSize = size();
        if (nCount <= 0) {
            clear();
        } else if (nCount > nSize){
            while (nSize < nCount) {
                nSize++;
                add(null);
            }
        } else if (nCount < nSize) {
            removeRange(nCount, nSize);
        }
        return this;
    }

    /**
     *在排好序的数组中搜索key；当数组中存在 key 时，返回 key 的位置；当数组中不存在 key时，返回 -(插入位置) - 1。
     * 这里排序算法可以自定义，需要传递 Comparator。
     * 所以，这就同样要求原来的数组已经按照 c 定义的排序算法完成了排序。如果原来的排序规则不是 c 定义的，那么结果是未定义的
     * @param key
     * 		要搜索的 key。
     * @param c
     * 		排序算法。
     * @return 返回 key 的位置，或者 -(插入位置) - 1。
     */
    public int binarySearch(E key, Comparator<? super E> c) {
        return binarySearch(0, size(), key, c);
    }

    /**
     *在排好序的 fromIndex到 toIndex 范围的数组中搜索key；当数组中存在 key 时，返回 key 的位置；当数组中不存在 key 时，返回 -(插入位置) - 1。
     * 这里排序算法可以自定义，需要传递 Comparator。
     * 所以，这就要求原来的数组已经按照 c 定义的排序算法完成了排序。如果原来的排序规则不是 c 定义的，那么结果是未定义的。
     * @param low
     * 		排序的 fromIndex，不能小于0。
     * @param high
     * 		排序的 toIndex（不包含），不能大于数组长度。
     * @param key
     * 		要搜索的 key。
     * @param c
     * 		排序算法。
     * @return 返回 key 的位置，或者 -(插入位置) - 1。
     */
    public int binarySearch(int low, int high, E key, Comparator<? super E> c) {
        int mid;
        high--;
        while (low <= high) {
            mid = (high - low) / 2 + low;
            @SuppressWarnings("unchecked")
            int cmp = c != null ? c.compare(get(mid), key) : ((Comparable<? super E>) get(mid)).compareTo(key);
            if (cmp == 0)
                return mid;
            else if (cmp > 0)
                high = mid - 1;
            else
                low = mid + 1;
        }
        return -low - 1;
    }

    /**
     * 按照 c 排序，使用二分查找定位的插入排序实现。
     */
    @Override
    public void sort(Comparator<? super E> c) {
        int index, prev;
        E key;
        for (index = 1; index < size(); index++) {
            key = get(index);
            prev = binarySearch(0, index, key, c);
            // 这里就使用二分查找，找到 key 的位置
            if (prev >= 0) prev++; else prev = -prev - 1;
            if (prev < index) {
                // 如果当前位置大于新的位置，就移动 index ~ prev 的元素，使得 index 处的元素移到 prev 处。
                remove(index);
                add(prev, key);
            }
        }
    }

    public int sortAdd(E key, Comparator<? super E> c) {
        return sortAdd(key, c, false);
    }

    public int sortAdd(E key, Comparator<? super E> c, boolean noDuplicated) {
        int index = binarySearch(key, c);
        if (index >= 0 && noDuplicated) {
            do {
                remove(index);
                index = binarySearch(key, c);
            } while (index >= 0);
        }
        if (index >= 0) index++; else index = -index - 1;
        add(index, key);
        return index;
    }

    public static int getSize(Iterable<?> items) {
        int size = 0;
        if (items == null) {
            return 0;
        }
        for (Object item : items) {
            size++;
        }
        return size;
    }

    public static <T> List<T> getList(Iterable<T> items) {
        List<T> retVal = new ArrayList<T>();
        if (items != null) {
            for (T item : items) {
                retVal.add(item);
            }
        }
        return retVal;
    }

    public static <T> List<T> getList(T[] items) {
        List<T> retVal = new ArrayList<T>();
        if (items != null) {
            for (T item : items) {
                retVal.add(item);
            }
        }
        return retVal;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(Iterable<?> items, final Class<T> type) {
        List<T> retVal = new ArrayList<T>();
        if (items != null) {
            for (Object item : items) {
                if (item != null && DzClass.isSubclassOf(item.getClass(), type)) {
                    retVal.add((T)item);
                }
            }
        }
        return retVal;
    }

    /**
     * 检查数组是否为空（判断数组不存在或者数组元素的个数等于0）
     * @param array 需要检查的数组
     * @return true: 数组不存在或者数组元素的个数等于0；否则false。
     */
    public static boolean isEmpty(List<?> array) {
        return array == null || array.size() <= 0;
    }
}
