/*
 * Shows one card per industry entry, with that entry's image and a name taken from its file. Each
 * bind sizes the image view from a placeholder drawable. The placeholder's aspect ratio is scaled
 * to the fixed item width passed to the constructor. The bind then sets the placeholder and right
 * after replaces it with the bitmap loaded from the industry file. Card taps call onItemClick,
 * which does nothing here. setData stores the new list without calling notify.
 */
package com.syrovia.yinlifun.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzFile;
import com.syrovia.yinlifun.cloud.Industry;
import com.syrovia.yinlifun.cloud.IndustryManager;

import java.util.List;

public class UserGroupAdapter extends RecyclerView.Adapter<UserGroupAdapter.UserGroupViewHolder> {

    private List<Industry.IndustryInfo> mIndustryInfos;
    /**
     * The fixed pixel width of every image. Heights are derived from it in onBindViewHolder.
     */
    private final int mItemWidth;

    public UserGroupAdapter(List<Industry.IndustryInfo> data, int width) {
        mIndustryInfos = data;
        mItemWidth = width;
    }

    public void setData(List<Industry.IndustryInfo> data) {
        mIndustryInfos = data;
    }

    @Override
    public UserGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_user_group, parent, false);
        return new UserGroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserGroupViewHolder holder, int position) {
        Industry.IndustryInfo info = mIndustryInfos.get(position);
        String key = IndustryManager.getIndustryFile(info);
        // The tag holds the file path this view was last bound to.
        holder.mImageView.setTag(key);
        //Kong bitmap
        Bitmap b = DzBitmap.loadBitmap(R.drawable. main_null);

        //Get Kong bitmap's wide
        int width = b.getWidth();
        //Get Kong bitmap's height
        int height = b.getHeight();

        //Get ImageView's height
        int imageHeight= mItemWidth * height / width;

        // The view is as wide as mItemWidth and as tall as the placeholder's ratio gives, in
        // integer math with the multiply first. A 200 by 100 placeholder at width 300 gives 300 *
        // 100 / 200 = 150.
        ViewGroup.LayoutParams layoutParms = holder.mImageView.getLayoutParams();
        layoutParms.width = mItemWidth;
        layoutParms.height = imageHeight;
        holder.mImageView.setLayoutParams(layoutParms);

        holder.mImageView.setImageBitmap(b);
        // The file bitmap replaces the placeholder in the same bind, so the placeholder mostly
        // serves to give the image view its size.
        Bitmap bitmap = DzBitmap.loadFile(key);
        holder.mImageView.setImageBitmap(bitmap);

        // The label shown is the file name from the key, without its extension.
        String name = DzFile.fileNameWithoutExt(key);
        holder.mTextView.setText(name);

        holder.mItemLayout.setOnClickListener(view -> onItemClick(info));
    }


    @Override
    public int getItemCount() {
        return mIndustryInfos == null ? 0 : mIndustryInfos.size();
    }

    public static class UserGroupViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageView;
        public CardView mItemLayout;
        public TextView mTextView;

        public UserGroupViewHolder(View itemView) {
            super(itemView);
            mItemLayout = itemView.findViewById(R.id.layout_item_user_group);
            mImageView = itemView.findViewById(R.id.industry_image);
            mTextView = itemView.findViewById(R.id.industry_type);
        }
    }


    /**
     * Has no body here. A subclass can override it to react to the tapped industry.
     */
    public void onItemClick(Industry.IndustryInfo info){

    }
}
