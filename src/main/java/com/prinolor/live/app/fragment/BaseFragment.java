package com.prinolor.live.app.fragment;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinolor.live.app.enums.EmptyType;
import com.prinolor.live.app.interfaces.BaseFragmentInterface;
import com.prinolor.live.app.interfaces.WaitDialogInterface;
import com.prinolor.live.app.ui.EmptyLayout;
import com.prinolor.live.app.ui.EmptyViewHelper;

/**
 * Fragment 基类：子类提供布局 getLayoutId()，创建视图时依次调用 initView(view) 和 initData()。
 * 等待对话框由所在的界面显示。
 */
public abstract class BaseFragment extends Fragment implements BaseFragmentInterface,
        View.OnClickListener, WaitDialogInterface {

    protected LayoutInflater mInflater;
    protected View mRootView;
    protected EmptyLayout mEmptyLayout;
    /**
     * Posted work runs on the UI thread whichever thread posts it.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mInflater = inflater;
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        mRootView = inflater.inflate(getLayoutId(), container, false);
        // initView runs before initData so subclasses can use their views, such as mListView,
        // while loading.
        initView(mRootView);
        initData();
        return mRootView;
    }

    /**
     * Valid only after onCreateView has set mRootView. Before that it throws NullPointerException.
     */
    public View findViewById(int id) {
        return mRootView.findViewById(id);
    }

    public Application getApplication() {
        // getActivity() is null while the fragment is detached, so call this only while attached.
        return getActivity().getApplication();
    }

    /* 空数据视图 */

    public void setEmptyView(EmptyLayout emptyLayout) {
        // The empty-view helpers receive mEmptyLayout as it is, and it stays null until a subclass
        // sets it.
        mEmptyLayout = emptyLayout;
    }

    public void showNoDataView() {
        EmptyViewHelper.show(mEmptyLayout, EmptyType.NO_DATA);
    }

    public void showNoNetworkView() {
        EmptyViewHelper.show(mEmptyLayout, EmptyType.NETWORK_ERROR);
    }

    public void hideEmptyView() {
        EmptyViewHelper.hide(mEmptyLayout);
    }

    /* 等待对话框 */

    @Override
    public ProgressDialog showWaitDialog() {
        // Delegates to the host activity. Returns null when the host lacks the interface or the
        // fragment is detached.
        Activity activity = getActivity();
        if (activity instanceof WaitDialogInterface) {
            return ((WaitDialogInterface) activity).showWaitDialog();
        }
        return null;
    }

    @Override
    public ProgressDialog showWaitDialog(int resId) {
        Activity activity = getActivity();
        if (activity instanceof WaitDialogInterface) {
            return ((WaitDialogInterface) activity).showWaitDialog(resId);
        }
        return null;
    }

    @Override
    public ProgressDialog showWaitDialog(String message) {
        Activity activity = getActivity();
        if (activity instanceof WaitDialogInterface) {
            return ((WaitDialogInterface) activity).showWaitDialog(message);
        }
        return null;
    }

    @Override
    public void hideWaitDialog() {
        // Does nothing when there is no such host.
        Activity activity = getActivity();
        if (activity instanceof WaitDialogInterface) {
            ((WaitDialogInterface) activity).hideWaitDialog();
        }
    }
}
