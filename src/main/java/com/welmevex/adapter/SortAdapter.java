/*
 * Backs a friend list whose rows are grouped by sort letter, with a letter header shown only on
 * the first row of each group. Tapping a row's avatar or name opens a private chat, and
 * long-pressing either one calls pop to show an action dialog. The delete choice in that dialog
 * only sets the shared flag. The dialog's dismiss listener reads that flag and opens a
 * confirmation dialog, whose confirm button posts a delete request. On success, the handler
 * removes the row from the same list object the adapter displays and refreshes the view.
 */
package com.welmevex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.welmevex.app.ParentsApp;
import com.welmevex.parents.FriendInfoActivity_;
import com.welmevex.parents.LoginActivity_;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.utils.LogUtils;
import com.welmevex.vo.ImFriend;
import com.welmevex.vo.Parent;
import com.welmevex.vo.SortModel;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnDismissListener;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import com.welmevex.utils.Constants;

public class SortAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Holds the list reference that was passed in, not a copy, so a successful delete in pop also
     * removes the entry from the caller's list; every count and lookup method needs it to be
     * non-null.
     */
    private List<SortModel> list = null;
    private Activity mContext;
    /**
     * Carries the user's "delete" choice from the menu click to the dismiss listener; it is set in
     * case 0 of pop and cleared on every dismissal.
     */
    boolean flag = false;

    public SortAdapter(Activity mContext, List<SortModel> list) {
        this.mContext = mContext;
        this.list = list;
    }

    /**
     * Swaps the backing reference and redraws; header placement is recomputed from the new list
     * because getView calls the section methods on each bind.
     */
    public void updateListView(List<SortModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row and reattaches all four listeners on every call, so a recycled view always
     * acts on the friend at its current position rather than on the one it showed before.
     */
    public View getView(int position, View view, ViewGroup parent) {
        final SortModel mContent = list.get(position);
        ViewHolder viewHolder;
        // Inflates and runs CommonUtils.autoLayout only when no view is recycled; reused views get
        // their cached child views back from the tag instead of repeating the findViewById
        // lookups.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.item_friend_selecter, null);
            viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
            viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
            viewHolder.imgPic = (ImageView) view.findViewById(R.id.img_pic);
            CommonUtils.autoLayout(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }


        // The header shows only when this row is the first index whose sort letter matches. For
        // sort letters A, A, B, position 1 has section 'A', which maps back to 0, so its header is
        // hidden. Positions 0 and 2 show "A" and "B".
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            viewHolder.tvLetter.setVisibility(View.VISIBLE);
            viewHolder.tvLetter.setText(mContent.getSortLetters());
        } else {
            // Must be set explicitly, because a recycled view may still have its header visible
            // from an earlier row.
            viewHolder.tvLetter.setVisibility(View.GONE);
        }
        viewHolder.tvTitle.setText(this.list.get(position).getFriend().getFriendName());

        // Falls back to the default portrait both while loading and on failure; dontAnimate avoids
        // a fade when recycled image views are rebound.
        Glide.with(this.mContext).load(this.list.get(position).getFriend().getPicSrc())
                .placeholder(R.drawable.rc_default_portrait).error(R.drawable.rc_default_portrait).dontAnimate().into(viewHolder.imgPic);
        final ImFriend f = this.list.get(position).getFriend();
        viewHolder.imgPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RongIM.getInstance().startPrivateChat(mContext, f.getImid(), f.getFriendName() + "\n" + mContext.getString(R.string.chat));
            }
        });

        viewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RongIM.getInstance().startPrivateChat(mContext, f.getImid(), f.getFriendName() + "\n" + mContext.getString(R.string.chat));
            }
        });
        // Returning true consumes the long press, so the click listener on the same view does not
        // also open a chat.
        viewHolder.tvTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
               pop(mContent);
                return true;
            }
        });
        viewHolder.imgPic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                pop(mContent);

                return true;
            }
        });

        return view;

    }


    /**
     * Returns the character code of the first sort letter as the section number, so "A" gives 65;
     * an empty sort string throws.
     */
    public int getSectionForPosition(int position) {
        return list.get(position).getSortLetters().charAt(0);
    }


    /**
     * Scans from the start and returns the first index whose uppercased first character equals the
     * section, or -1 when none does. Because getView calls this for each row, binding costs linear
     * time in the list size.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = list.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Takes the first character after trimming and uppercases it, giving that letter if it is A–Z
     * and "#" otherwise: "bob" gives "B" and "1st" gives "#". A string that is blank after
     * trimming throws.
     */
    private String getAlpha(String str) {
        String sortStr = str.trim().substring(0, 1).toUpperCase();
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        } else {
            return "#";
        }
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Caches the three child views of an inflated row; it is stored as the row's tag.
     */
    final static class ViewHolder {
        TextView tvLetter;
        TextView tvTitle;
        ImageView imgPic;
    }

    /**
     * The switch below treats position 0 as delete, 1 as chat and 2 as friend info. Delete only
     * raises the flag; the confirmation runs after the dialog closes.
     */
    void pop(final SortModel mContent) {

        final ImFriend f = mContent.getFriend();
        AlertView alertView = new AlertView(f.getFriendName(), null, null, new String[]{mContext.getString(R.string.del_friend)},
                new String[]{mContext.getString(R.string.chat), mContext.getString(R.string.friend_info)}, mContext, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, final int position) {
                LogUtils.e("pos:" + position);
                switch (position) {
                    case 0:
                        flag = true;
                        return;
                    case 1:
                        // Defers starting the chat by 50 ms through a Handler bound to the current
                        // thread's looper instead of starting it inside the click callback.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                RongIM.getInstance().startPrivateChat(mContext, f.getImid(), f.getFriendName() + "\n" + mContext.getString(R.string.chat));
                            }
                        }, 50);
                        return;
                    case 2:
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Drops the first two characters of the imid and parses the rest
                                // as the friend id, so an imid of "XY42" gives fid 42; a
                                // non-numeric remainder throws NumberFormatException.
                                FriendInfoActivity_.intent(mContext).extra("fid", Integer.parseInt(f.getImid().substring(2))).extra("fType", f.getFtype()).extra("hideSend", false).start();
                            }
                        }, 50);
                        return;
                    default:
                        return;
                }
            }
        });
        alertView.setCancelable(true)
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(Object o) {
                        // Runs on every dismissal, whichever button closed the dialog, so the flag
                        // is the only thing that separates a delete from a cancel.
                        if (flag) {

                            // Only the confirm button lies in the others array, so it arrives as
                            // index 0; the cancel button does not reach the pos == 0 branch.
                            AlertView alertView2 = new AlertView(mContext.getString(R.string.del_friend) + f.getFriendName() + "？", null, mContext.getString(R.string.cancel), new String[]{mContext.getString(R.string.confirm)}, null, mContext, AlertView.Style.Alert, new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int pos) {
                                    if (pos == 0) {
                                        final Parent parent = CommonUtils.getParent((ParentsApp) mContext.getApplicationContext());
                                        //删除好友关系
                                        String del = Constants.DEL_FRIEND_URL;

                                        // Sends the friend's real id together with the logged-in
                                        // parent's id and token.
                                        OkHttpUtils.post()
                                                .url(del)
                                                .addParams("ID", String.valueOf(f.getRealId()))
                                                .addParams("UserID", String.valueOf(parent.getID()))
                                                .addParams("Token", parent.getToken())
                                                .build().execute(new StringCallback() {
                                            @Override
                                            public void onError(Request request, Exception e) {
                                                CommonUtils.showToast(mContext.getApplicationContext(), mContext.getString(R.string.server_error));
                                            }

                                            @Override
                                            public void onResponse(String s) {
                                                LogUtils.e(s + "???????????????????????");
                                                try {
                                                    // Reads ReCode as a string and parses it to an int.
                                                    // 200 removes the IM conversation and the row. 210
                                                    // shows a failure toast. 500 and 501 force a return
                                                    // to login, and 501 first shows a notice. Any other
                                                    // code does nothing, and a JSONException is silently
                                                    // ignored.
                                                    int reCode = Integer.parseInt(new JSONObject(s).getString("ReCode"));
                                                    switch (reCode) {
                                                        case 200:
                                                            CommonUtils.showToast(mContext.getApplicationContext(), mContext.getString(R.string.op_suc));
                                                            RongIM.getInstance().getRongIMClient().removeConversation(Conversation.ConversationType.PRIVATE, f.getImid());
                                                            // Removes the captured model object and not the
                                                            // position, so the right entry goes even if the list
                                                            // moved after the dialog was opened.
                                                            list.remove(mContent);

                                                            notifyDataSetChanged();
                                                            break;
                                                        case 210:
                                                            CommonUtils.showToast(mContext.getApplicationContext(), mContext.getString(R.string.op_fail));
                                                            break;
                                                        case 500:
                                                        case 501:
                                                            if (reCode == 501) {
                                                                CommonUtils.showToast(mContext.getApplicationContext(), mContext.getString(R.string.has_login));
                                                            }
                                                            mContext.sendBroadcast(new Intent("exit_parent_app"));
                                                            LoginActivity_.intent(mContext).start();
                                                            break;
                                                    }
                                                } catch (JSONException e) {

                                                }
                                            }
                                        });
                                        LogUtils.e("删除好友关系");


                                    }
                                }


                            });
                            alertView2.setCancelable(true).show();
                        }
                        // Reset after each dismissal so that a later dialog closed without
                        // choosing delete does not open the confirmation.
                        flag = false;
                    }
                })
                .show();

    }
}
