/*
 * Binds the class's teachers to rows of avatar, name and call button, caching the three views in a
 * holder stored as the view's tag. Glide loads the avatar with the profile picture as both
 * placeholder and fallback. The call button passes the teacher's number to the owning
 * ClassActivity's dial method, which is why the adapter holds that activity rather than a plain
 * Context.
 */
package com.welmevex.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmevex.parents.ClassActivity;
import com.welmevex.parents.R;
import com.welmevex.vo.ClassTeacher;

import java.util.List;

/**
 * The teachers at the top of a class list: picture, name, and a call button when the teacher has
 * a phone number.
 */
public class ClassTeacherAdapter extends BaseAdapter {

    /**
     * Typed as ClassActivity because the call button needs its dial method.
     */
    private ClassActivity context;
    private List<ClassTeacher> items;

    public ClassTeacherAdapter(ClassActivity context, List<ClassTeacher> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_class_teacher, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.btnCall = (Button) convertView.findViewById(R.id.img_call);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Final so that the click listener created below can capture this row's teacher.
        final ClassTeacher teacher = items.get(position);
        holder.tvName.setText(teacher.name);
        // A new load into the same image view replaces the earlier request, so a recycled row does
        // not keep the previous teacher's picture; dontAnimate skips the fade-in.
        Glide.with(context).load(teacher.pic).dontAnimate()
                .placeholder(R.drawable.profile).error(R.drawable.profile)
                .into(holder.avatar);
        // A null or empty number hides the button; the other branch must make it visible again,
        // because a recycled row may have been hidden.
        if (TextUtils.isEmpty(teacher.tel)) {
            holder.btnCall.setVisibility(View.GONE);
        } else {
            holder.btnCall.setVisibility(View.VISIBLE);
            // A fresh listener is set on each bind, so the button dials the teacher now shown, not
            // the one the recycled row showed before.
            holder.btnCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.dial(teacher.tel);
                }
            });
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView avatar;
        TextView tvName;
        Button btnCall;
    }
}
