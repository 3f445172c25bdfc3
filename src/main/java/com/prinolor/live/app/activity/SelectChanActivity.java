package com.prinolor.live.app.activity;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.req.ReqTxtInfo;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.TxtEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.StringUtils;
import com.prinolor.live.app.utils.ViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lets the host pick one of their channels and start a text live broadcast in it.
 */
public class SelectChanActivity extends BaseActivity {

    private ListView mChanListView;
    private TextView tv_start;
    private View ll_start, ll_empty;
    private Map<String, List<String>> map;
    private List<String> chanIds;
    private TxtEngine txtEngine;
    private ReqTxtInfo reqTxtInfo;
    /**
     * Index of the selected list row; -1 means none is selected, and goTxtLive refuses to start.
     */
    private int lastPosition = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_chan;
    }

    @Override
    public void initView() {
        this.mChanListView = (ListView) findViewById(R.id.lv_chans);
        this.tv_start = (TextView) findViewById(R.id.tv_start);
        this.ll_start = findViewById(R.id.ll_start);
        this.ll_empty = findViewById(R.id.ll_empty);
        this.mLeftBtn.setOnClickListener(this);
        this.ll_start.setOnClickListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initData() {
        this.txtEngine = new TxtEngine();
        String nickName = AppContext.getInstance().getUserInfo()
                .getNickName();
        if (StringUtils.isEmpty(nickName)) {
            // With no nickname the start button shows a placeholder host label.
            nickName = "开始(主持人)";
        } else {
            nickName = "开始(" + nickName + ")";
        }
        this.tv_start.setText(nickName);
        this.mLeftImg.setImageResource(R.mipmap.img_back_red);
        this.mMiddleTxt.setText(getString(R.string.select_chan_room));
        
        showWaitDialog();
        reqTxtInfo = new ReqTxtInfo();
        reqTxtInfo.userId = AppContext.getInstance().getUserInfo().getUid();
        reqTxtInfo.userToken = AppContext.getInstance().getUserInfo()
                .getToken();
        txtEngine.fetchChans(reqTxtInfo, new WcyCallback<ResponseInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                hideWaitDialog();
                ll_empty.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(ResponseInfo responseInfo) {
                hideWaitDialog();
                // Code 0 is success, 9 is a token error that forces logout, and any other code is
                // treated as a network error.
                if (responseInfo.getCode() == BaseEngine.HTTP_RESULT_OK) {
                    if (responseInfo.getObject() == null) {
                        ll_empty.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Response object maps channel id to a list of strings: index 0 is the channel
                    // name, index 1 is the image url.
                    map = (Map<String, List<String>>) responseInfo
                            .getObject();
                    if (map.size() == 0) {
                        ll_empty.setVisibility(View.VISIBLE);
                        return;
                    }
                    ll_empty.setVisibility(View.GONE);
                    // Keys are copied into a list so list positions map to channel ids; the order
                    // is whatever the map's key set gives.
                    chanIds = new ArrayList<String>();
                    for (String key : map.keySet()) {
                        chanIds.add(key);
                    }
                    BaseAdapter adapter = new BaseAdapter() {
                        @Override
                        public View getView(int position, View convertView,
                                ViewGroup parent) {
                            if (convertView == null) {
                                convertView = View.inflate(
                                        getApplicationContext(),
                                        R.layout.item_live_chan, null);
                            }

                            TextView tv_chan_name = ViewHolder.get(
                                    convertView, R.id.tv_chan_name);
                            // Text color is set on every bind because convertView may be a
                            // recycled row.
                            tv_chan_name.setTextColor(ContextCompat.getColor(
                                    getApplicationContext(), R.color.color_102));
                            tv_chan_name.setText(map.get(
                                    chanIds.get(position)).get(0));
                            // A recycled row takes the highlight of the channel it now shows.
                            convertView.setBackgroundResource(position == lastPosition
                                    ? R.color.txt_user_base_enabled : R.color.transparency);

                            return convertView;
                        }

                        @Override
                        public long getItemId(int position) {
                            return 0;
                        }

                        @Override
                        public Object getItem(int position) {
                            return null;
                        }

                        @Override
                        public int getCount() {
                            return chanIds.size();
                        }
                    };
                    mChanListView.setAdapter(adapter);
                    mChanListView
                            .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                                    // Clicking the row that is already selected does nothing.
                                    if (lastPosition != position) {
                                        ll_start
                                                .setBackgroundResource(R.color.txt_user_base_red);
                                        view.setBackgroundResource(R.color.txt_user_base_enabled);
                                        // getChildAt takes a visible child index, so the adapter
                                        // position is counted from the first visible row; an old
                                        // row scrolled off gives null and is skipped.
                                        View lastSelectedView = mChanListView
                                                .getChildAt(lastPosition
                                                        - mChanListView.getFirstVisiblePosition());
                                        if (lastSelectedView != null) {
                                            lastSelectedView.setBackgroundResource(R.color.transparency);
                                        }
                                        lastPosition = position;
                                    }
                                }
                            });
                } else if (responseInfo.getCode() == BaseEngine.HTTP_RESULT_TOKEN_ERROR) {
                    ll_empty.setVisibility(View.VISIBLE);
                    AppContext.showToast(R.string.toast_token_error);
                    // Code 9 logs the user out and closes the screen.
                    AppContext.getInstance().logout();
                    finish();
                } else {
                    AppContext.showToast(R.string.toast_network_error);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_actionbar_left:
                this.finish();
                break;
            case R.id.ll_start:
                goTxtLive();
                break;
        }
    }

    // 跳转直播室进行直播
    private void goTxtLive() {
        if (lastPosition < 0) {
            AppContext.showToast(R.string.select_chan);
            return;
        } else {
            showWaitDialog();
            // Channel ids are map keys held as strings; a key that is not numeric throws
            // NumberFormatException here.
            reqTxtInfo.chanId = Integer.parseInt(chanIds
                    .get(lastPosition));
            txtEngine.startTxtLive(reqTxtInfo, new WcyCallback<Integer>() {
                @Override
                public void onFailure(Request request, IOException e) {
                    hideWaitDialog();
                    AppContext.showToast(R.string.toast_network_error);
                }

                @Override
                public void onResponse(Integer code) {
                    hideWaitDialog();
                    // A result of 0 means the live session started. The channel id, name and image
                    // url (list indexes 0 and 1) are passed to the live room, and this screen
                    // closes.
                    if (code == BaseEngine.HTTP_RESULT_OK) {
                        ll_empty.setVisibility(View.GONE);
                        Intent intent = new Intent(getApplicationContext(),
                                ImgTxtLiveActivity.class);
                        intent.putExtra(ImgTxtLiveActivity.TYPE, ImgTxtLiveActivity.REPORT);
                        intent.putExtra("chan_id",
                                reqTxtInfo.chanId);
                        intent.putExtra("title", map
                                .get(chanIds.get(lastPosition)).get(0));
                        intent.putExtra("image_url", map
                                .get(chanIds.get(lastPosition)).get(1));
                        startActivity(intent);

                        finish();
                    } else {
                        // 加载频道信息失败，提示重新尝试点击直播
                        ll_empty.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
