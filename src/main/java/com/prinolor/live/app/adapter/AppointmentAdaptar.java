package com.prinolor.live.app.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.activity.AppointmentActivity;
import com.prinolor.live.app.activity.AppointmentSuccessActivity;
import com.prinolor.live.app.activity.BaseActivity;
import com.prinolor.live.app.activity.ImgTxtLiveActivity;
import com.prinolor.live.app.activity.LoginActivity;
import com.prinolor.live.app.activity.VideoPlayBackActivity;
import com.prinolor.live.app.activity.VideoPlayLiveActivity;
import com.prinolor.live.app.bean.AppointmentInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.engine.AppointmentEngine;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.fragment.BaseFragment;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.ViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for appointment rows. The type passed in decides the mode: TYPE_UNAPPOINTMENT rows
 * book a channel, and any other type opens the channel's viewer. The row status sets the button
 * only in TYPE_APPOINTMENT mode.
 */
public class AppointmentAdaptar extends BaseAdapter {

    public static final int TYPE_UNAPPOINTMENT = 0;
    public static final int TYPE_APPOINTMENT = 1;
    /**
     * Row status (ready, started, over), then channel kind (video, image).
     */
    private final int TYPE_LIVE_READY = 1;
    private final int TYPE_LIVE_START = 2;
    private final int TYPE_LIVE_OVER = 3;
    private final int TYPE_LIVE_VIDEO = 1;
    private final int TYPE_LIVE_IMAGE = 2;
    private BaseActivity baseActivity;
    private BaseFragment baseFragment;
    private List<AppointmentInfo> appointmentInfoList;
    private AlertDialog alertDialog;
    private AppointmentEngine appointmentEngine;
    private int type;

    public AppointmentAdaptar(BaseFragment baseFragment, int type) {
        this.baseFragment = baseFragment;
        // Reads the activity once, at construction. If the fragment is not yet attached,
        // baseActivity stays null and later inflating or dialogs will fail.
        this.baseActivity = (BaseActivity) baseFragment.getActivity();
        this.type = type;
        appointmentInfoList = new ArrayList<>();
    }

    /**
     * Keeps the caller's list rather than a copy, so later clear, add and remove calls change the
     * caller's list as well.
     */
    public AppointmentAdaptar(BaseFragment baseFragment, int type, List<AppointmentInfo>
            appointmentInfoList) {
        this.baseFragment = baseFragment;
        this.baseActivity = (BaseActivity) baseFragment.getActivity();
        this.type = type;
        this.appointmentInfoList = appointmentInfoList;
    }

    /**
     * Creates the engine lazily on first use and reuses it afterwards.
     */
    public AppointmentEngine getAppointmentEngine() {
        if (appointmentEngine == null) {
            appointmentEngine = new AppointmentEngine();
        }
        return appointmentEngine;
    }

    public void updateData(List<AppointmentInfo> appointmentInfoList) {
        this.appointmentInfoList.clear();
        this.appointmentInfoList.addAll(appointmentInfoList);
        notifyDataSetChanged();
    }

    public void addAllData(List<AppointmentInfo> appointmentInfoList) {
        this.appointmentInfoList.addAll(appointmentInfoList);
        notifyDataSetChanged();
    }

    /**
     * Replaces the first row rather than inserting one. It throws on an empty list.
     */
    public void addData(AppointmentInfo appointmentInfo) {
        appointmentInfoList.set(0, appointmentInfo);
        notifyDataSetChanged();
    }

    /**
     * An empty list after removal makes the fragment show its no-data view. notifyDataSetChanged
     * still runs afterwards.
     */
    public void removeData(AppointmentInfo appointmentInfo) {
        appointmentInfoList.remove(appointmentInfo);
        if (appointmentInfoList.size() == 0) {
            baseFragment.showNoDataView();
        }
        notifyDataSetChanged();
    }

    public void removeAllData() {
        appointmentInfoList.clear();
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return appointmentInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return appointmentInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates with a null parent, so root layout params from the item XML are not applied.
        convertView = convertView == null ? LayoutInflater.from(baseActivity).inflate(R.layout
                .item_appointment, null) : convertView;
        if (convertView != null) {
            TextView title = ViewHolder.get(convertView, R.id.txt_normal_title);
            TextView num = ViewHolder.get(convertView, R.id.txt_normal_from);
            final TextView btn = ViewHolder.get(convertView, R.id.tv_btn);
            final AppointmentInfo appointmentInfo = appointmentInfoList.get(position);
            // A new listener is set on every bind, so a recycled view never keeps the previous
            // row's item.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type==TYPE_UNAPPOINTMENT) {
                        addAppointment(appointmentInfo);
                    } else {
                        onLiveClick(appointmentInfo);
                    }
                }
            });
            // Status ready disables the button, started shows 观看 and over shows 回放. Any other
            // status leaves the recycled button's previous state and text in place.
            if (type==TYPE_APPOINTMENT) {
                switch (appointmentInfo.getStatus()) {
                    case TYPE_LIVE_READY:
                        btn.setSelected(false);
                        btn.setEnabled(false);
                        btn.setText("未播");
                        break;
                    case TYPE_LIVE_START:
                        btn.setSelected(false);
                        btn.setEnabled(true);
                        btn.setText("观看");
                        break;
                    case TYPE_LIVE_OVER:
                        btn.setSelected(true);
                        btn.setEnabled(true);
                        btn.setText("回放");
                        break;
                }
            }
            title.setText(appointmentInfo.getTitle());
            num.setText(String.valueOf(appointmentInfo.getSubNum()));
        }
        return convertView;
    }

    /**
     * 预约直播
     * @param appointmentInfo
     */
    private void addAppointment(final AppointmentInfo appointmentInfo) {
        if (AppContext.isLogin) {
            final String uid = AppContext.getInstance().getUserInfo().getUid();
            String token = AppContext.getInstance().getUserInfo().getToken();
            baseActivity.showWaitDialog();
            getAppointmentEngine().addAppointment(appointmentInfo.getChanId(),
                    appointmentInfo.getType(), uid, token, new WcyCallback<ResponseInfo>() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            baseActivity.hideWaitDialog();
                            AppContext.showToast(R.string.toast_network_error);
                        }

                        @Override
                        public void onResponse(ResponseInfo response) {
                            baseActivity.hideWaitDialog();
                            // Code 0 is success: the booked row leaves this list, and the flag
                            // tells AppointmentActivity to refresh its subscribed data. Code 9
                            // shows a token error and logs out. Every other code is reported as a
                            // network error.
                            if (response.getCode()==BaseEngine.HTTP_RESULT_OK) {
                                AppContext.showToast(R.string.notice_appointment_success);
                                removeData(appointmentInfo);
                                if (AppContext.getInstance().isShowNotificationDialog()) {
                                    Intent intent = new Intent(baseActivity, AppointmentSuccessActivity.class);
                                    baseActivity.startActivity(intent);
                                    // Passing 0, 0 starts the success screen without a transition
                                    // animation.
                                    baseActivity.overridePendingTransition(0, 0);
                                }
                                AppointmentActivity.isRefreshSubData =true;
                            } else if (response.getCode()==BaseEngine.HTTP_RESULT_TOKEN_ERROR) {
                                AppContext.showToast(R.string.toast_token_error);
                                AppContext.getInstance().logout();
                            } else {
                                AppContext.showToast(R.string.toast_network_error);
                            }
                        }
                    });
        } else {
            showLoginDialog();
        }
    }

    /**
     * The dialog is built once and reused on later taps.
     */
    private void showLoginDialog() {
        if (alertDialog==null) {
            alertDialog = new AlertDialog.Builder(baseActivity).setTitle(R.string
                    .dialog_login_title).setMessage(R.string.dialog_login_message)
                    .setPositiveButton(R.string.dialog_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(baseActivity, LoginActivity.class);
                            baseActivity.startActivity(intent);
                        }
                    }).setNegativeButton(R.string.cancle, null).create();
        }
        alertDialog.show();

    }

    /**
     * Only video channels branch on status. A ready or unknown status returns without starting
     * anything. Every non-video channel opens the image-text screen with type 0, whatever its
     * status.
     */
    private void onLiveClick(AppointmentInfo appointmentInfo) {
        Intent intent = new Intent();
        if (appointmentInfo.getType() == TYPE_LIVE_VIDEO) {
            switch (appointmentInfo.getStatus()) {
                case TYPE_LIVE_READY:
                default:
                    return;
                case TYPE_LIVE_START:
                    intent.setClass(baseActivity, VideoPlayLiveActivity.class);
                    break;
                case TYPE_LIVE_OVER:
                    intent.setClass(baseActivity, VideoPlayBackActivity.class);
                    break;
            }
        } else {
            intent.setClass(baseActivity, ImgTxtLiveActivity.class);
            intent.putExtra(ImgTxtLiveActivity.TYPE, ImgTxtLiveActivity.NORMAL);
        }
        // chan_id is sent as an int. A non-numeric channel id throws NumberFormatException here.
        intent.putExtra("chan_id", Integer.parseInt(appointmentInfo
                .getChanId()));
        intent.putExtra("title", appointmentInfo.getTitle());
        intent.putExtra("num", appointmentInfo.getActiveNum());
        intent.putExtra("image_url", appointmentInfo.getImageUrl());
        baseActivity.startActivity(intent);
    }
}
