/*
 * Adapts a caller-supplied List<MDUser> into single-choice rows, each showing a name, a picture
 * and a radio button. posSelected holds the chosen position, and getView checks only that row's
 * radio. A click updates posSelected and the states map, then redraws every row. A ViewHolder
 * stored in the row's tag caches its views so recycled rows skip the findViewById calls.
 */
package com.peltavan.mhome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

//适配器
class AdapterUserList extends BaseAdapter {

    public Context mContext;
    public LayoutInflater mLayoutInflater;
    public List<MDUser> mList;

    /**
     * Keyed by position as a string. A click sets every existing entry to false, then stores the
     * clicked row's checked state; getView does not read this map.
     */
    public HashMap<String, Boolean> states = new HashMap<String, Boolean>();
    /**
     * -1 means no row is selected.
     */
    public int posSelected = -1;

    public AdapterUserList(Context context, List<MDUser> mData) {
        this.mContext = context;
        this.mList = mData;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int pos) {
        return mList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.tab_row_user, null);

            holder.mImageView = (ImageView) convertView.findViewById(R.id.user_picture);
            holder.mTextView =(TextView) convertView.findViewById(R.id.user_name);
            // Declared final so the click listener can read the button's checked state.
            final RadioButton mRadioBtn = (RadioButton) convertView.findViewById(R.id.user_selected);
            holder.mRadioButton = mRadioBtn;

            // The listener is attached only when a row is first created; recycled rows keep it and
            // rely on the tag set further down.
            holder.mRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the row may have been recycled, so read its current position from the tag
                    int pos = (Integer) v.getTag();
                    for(String key : states.keySet()){
                        states.put(key,false);
                    }
                    states.put(String.valueOf(pos),mRadioBtn.isChecked());
                    posSelected = pos;
                    // Redraws all rows, so the row checked before loses its check.
                    notifyDataSetChanged();
                }
            });

            convertView.setTag(holder); //通过setTag将ViewHolder保存到convertView中
        } else {
            holder = (ViewHolder) convertView.getTag(); //通过getTag重convertView中获取ViewHolder
        }
        // Updated on every bind, because the click listener reads the position from this tag.
        holder.mRadioButton.setTag(position);

        //判断选中状态
        if (posSelected == position) {
            holder.mRadioButton.setChecked(true);
        }else {
            holder.mRadioButton.setChecked(false);
        }

        MDUser md = mList.get(position);
        holder.mTextView.setText(md.Name);
        holder.mImageView.setImageURI(md.imgURI);

        return convertView;
    }

    //使用Holder保存需要的View
    private static class ViewHolder {
        public TextView mTextView;
        public ImageView mImageView;
        public RadioButton mRadioButton;
    }
}
