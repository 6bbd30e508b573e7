/*
 * Base for the app's fragments: it unregisters from the default EventBus when its view is
 * destroyed and supplies default login and paged-request callbacks that subclasses override.
 */
package com.welmevex.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.welmevex.parents.LoginActivity_;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;

import org.simple.eventbus.EventBus;

/**
 * fragment的父类
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Holds the runtime subclass's simple name, so each subclass gets its own value, which
     * ContactFragment uses as its request tag.
     */
    public final String TAG = this.getClass().getSimpleName();

    /**
     * Once its view is destroyed, a page's views are null, so it takes no more events.
     */
    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /***
     * 登录信息正确时的回调
     */
    public void onSuccess() {
    }

    /***
     * 登录信息错误时的回调
     */
    public void onFailure() {
        // Shows the has_login message, broadcasts exit_parent_app, then starts the login screen
        // with CLEAR_TOP so activities above an existing login instance are closed.
        CommonUtils.showToast(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.has_login));
        getActivity().sendBroadcast(new Intent("exit_parent_app"));
        LoginActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).start();
    }

    /***
     * 分页请求成功时的回调,子类继承，部分界面下拉刷新结束之后需要调用
     */
    public void onReqSuccess() {

    }

    /***
     * 分页请求失败时的回调,子类继承
     */
    public void onReqFailure() {

    }
}
