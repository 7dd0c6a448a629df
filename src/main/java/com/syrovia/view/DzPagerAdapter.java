/*
 * Backs a ViewPager with a plain list of already-built views, so each page is the View itself and
 * no fragments or per-position inflation are involved. addView and removeView edit the list and
 * call notifyDataSetChanged, after which the pager asks getItemPosition about each page it holds;
 * a view no longer in the list answers POSITION_NONE and is destroyed. instantiateItem attaches
 * the list entry to the container and returns that same view as the page key, which is why
 * isViewFromObject can compare by identity.
 */
package com.syrovia.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.viewpager.widget.PagerAdapter;

import com.syrovia.common.DzLog;

import java.util.ArrayList;
import java.util.List;

public class DzPagerAdapter extends PagerAdapter
{
    public static final DzLog Log = DzLog.getLog("DzCommon");
    public final List<View> mViews;

    public DzPagerAdapter()
    {
        mViews = new ArrayList<View>();
    }

    /**
     * Keeps the caller's list itself, so later outside edits to it change the pages without
     * notifyDataSetChanged being called.
     */
    public DzPagerAdapter(List<View> views)
    {
        mViews = views;
    }

    public void addView(View view)
    {
        if (view != null)
        {
            // A View can have only one parent, so it is detached first to let instantiateItem add
            // it to the pager's container later.
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(view);
            mViews.add(view);
            notifyDataSetChanged();
        }
    }

    public void removeView(View view)
    {
        if (mViews.remove(view))
            notifyDataSetChanged();
    }

    public boolean containsView(View view)
    {
        return mViews.contains(view);
    }

    @Override
    public int getCount()
    {
        return mViews.size();
    }

    @Override
    public int getItemPosition(Object object)
    {
        int index = mViews.indexOf(object);
        if (index < 0)
            index = POSITION_NONE;

        return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        container.addView(mViews.get(position), 0);
        return mViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        if (object instanceof View)
        {
            Log.d("", "DzPagerAdapter.destroyItem(.., %d, ..)", position);
            container.removeView((View) object);
        }
        else
        {
            Log.w("", "DzPagerAdapter.destroyItem(.., %d, ..) failed for unknown object", position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}
