// Stand-in for the Umeng feedback SDK's feedback screen (plain stand-in, not the SDK): the user's
// feedback messages are listed and new ones are kept in the shared preferences "umeng_feedback"
// (key "messages", a JSON array of {"content","time"}); no feedback server is reached.
package com.umeng.fb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationActivity extends Activity implements View.OnClickListener {
    static final String PREFS = "umeng_feedback";
    static final String KEY_MESSAGES = "messages";

    private EditText mInput;
    private ArrayAdapter<String> mAdapter;
    private final List<String> mRows = new ArrayList<String>();
    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("意见反馈");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView listView = new ListView(this);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mRows);
        listView.setAdapter(mAdapter);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        mInput = new EditText(this);
        mInput.setHint("请输入您的意见或建议");
        bar.addView(mInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(this);
        bar.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        showMessages(loadMessages());
    }

    @Override
    public void onClick(View v) {
        String content = mInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray messages = loadMessages();
        try {
            JSONObject message = new JSONObject();
            message.put("content", content);
            message.put("time", System.currentTimeMillis());
            messages.put(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_MESSAGES, messages.toString()).apply();
        mInput.setText("");
        showMessages(messages);
        Toast.makeText(this, "感谢您的反馈", Toast.LENGTH_SHORT).show();
    }

    private JSONArray loadMessages() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        try {
            return new JSONArray(sp.getString(KEY_MESSAGES, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void showMessages(JSONArray messages) {
        mRows.clear();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null) {
                mRows.add(mFormat.format(new Date(message.optLong("time"))) + "\n" + message.optString("content"));
            }
        }
        mAdapter.notifyDataSetChanged();
    }
}
