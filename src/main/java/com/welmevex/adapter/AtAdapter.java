/*
 * Fills list rows from SortImModel entries, showing each friend's name and avatar and a letter
 * header above the first row of each letter. getView reuses rows through ViewHolder tags and loads
 * the avatar with Glide. It then gets the row's sort character from getSectionForPosition and the
 * position where that character first appears from getPositionForSection. The header is visible
 * only when those two positions match, so rows that share a letter get a single header only when
 * they are adjacent.
 */
package com.welmevex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.vo.ImFriend;
import com.welmevex.vo.SortImModel;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AtAdapter extends BaseAdapter {

    private Activity context;
    private List<SortImModel> items;

    public AtAdapter(Activity context, List<SortImModel> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem and getView still index items directly.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            holder = new ViewHolder();
            // Inflates only when no recycled view is passed in; the holder is stored as the tag so
            // later binds skip findViewById.
            convertView = View.inflate(context.getApplicationContext(), R.layout.at_item, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvLetter = (TextView) convertView.findViewById(R.id.catalog);
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);

            convertView.setTag(holder);
            CommonUtils.autoLayout(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SortImModel model = items.get(position);
        ImFriend itemEntity = model.getImFriend();
        holder.tvName.setText(itemEntity.getFriendName());
        // skipMemoryCache(true) means the memory cache is bypassed on each bind; the same drawable
        // serves as placeholder and error image.
        Glide.with(context).load(itemEntity.getPicSrc()).dontAnimate().placeholder(R.drawable.dstu)
                .error(R.drawable.dstu).skipMemoryCache(true).into(holder.avatar);
        //根据position获取分类的首字母的char ascii值
        int section = getSectionForPosition(position);

        //如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
        if (position == getPositionForSection(section)) {
            holder.tvLetter.setVisibility(View.VISIBLE);
            holder.tvLetter.setText(model.getSortLetters());
        } else {
            holder.tvLetter.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * 根据ListView的当前位置获取分类的首字母的Char ascii值
     */
    public int getSectionForPosition(int position) {
        // Returns the raw character code of the first sort letter, for example 65 for "A"; the
        // sort string must not be empty, or charAt throws.
        return items.get(position).getSortLetters().charAt(0);
    }

    static class ViewHolder {
        private TextView tvName;
        private TextView tvLetter;
        private CircleImageView avatar;
    }


    /**
     * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
     */
    public int getPositionForSection(int section) {
        // A linear scan that uppercases each first character before comparing. With letters A, A,
        // B, section 65 gives 0 and section 66 gives 2, so rows 0 and 2 show headers. It returns
        // -1 when nothing matches, which never equals a row position.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = items.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }
}
