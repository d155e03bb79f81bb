/*
 * Shows a one-to-one chat with the peer named by the "userId" extra as plain text rows. onCreate
 * works in a fixed order: it resolves the peer's display name, draws the header with that name,
 * then fills the list with the conversation already stored by the Hyphenate client. Each send
 * click creates a text message, hands it to the chat manager and appends it to the same adapter
 * through addMessage, which labels every row by sender.
 */
package com.daltarex.activity.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * One-to-one chat with the user whose mobile (the IM user name) comes as "userId": the
 * conversation's messages, and a field to send a text.
 */
@ContentView(R.layout.activity_chat)
public class ChatActivity extends BaseActivity {

    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;
    @ViewInject(R.id.chat_listview)
    private ListView mListView;
    @ViewInject(R.id.chat_input_et)
    private EditText inputEt;

    private String toUser;
    private String toName;
    private ArrayAdapter<String> mAdapter;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Tints the status bar right after the layout is set, so every setContentView call through
        // this activity gets the store colour.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviTopLayout.setBackgroundResource(R.color.store_color);
        setTextColor(R.id.navi_title_txt, R.color.white);
        // The title is toName, so this only shows the peer when called after onCreate has set
        // toName.
        addTextViewByIdAndStr(R.id.navi_title_txt, toName);
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toUser = getIntentString("userId");
        // The peer's nickname from the user cache filled by the friend list, else the mobile.
        JSONObject user = KTaoApplication.INSTANCE.getUserInfoCache().optJSONObject(toUser);
        // optString gives "" when a cached user has no "nickname", so the title can then be empty.
        toName = user == null ? toUser : user.optString("nickname");
        // Called here, after toName is known, because the header title depends on it.
        initNaviHeadView();

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mListView.setAdapter(mAdapter);
        // Replays the stored history in order before any new message is added, so sent messages
        // always land below it.
        for (EMMessage msg : EMClient.getInstance().chatManager().getConversation(toUser).getAllMessages()) {
            addMessage(msg);
        }
    }

    @Event(R.id.chat_send_btn)
    private void sendClick(View view) {
        // Nothing is sent or cleared while the field is empty.
        if (etIsNull(inputEt)) return;
        EMMessage msg = EMMessage.createTxtSendMessage(etTxt(inputEt), toUser);
        EMClient.getInstance().chatManager().sendMessage(msg);
        // The row is added as soon as the message is handed over; delivery is not awaited.
        addMessage(msg);
        inputEt.setText("");
    }

    private void addMessage(EMMessage msg) {
        // Rows read "<label>：<text>". A message whose sender is toUser is labelled toName; every
        // other message, such as our own sends, is labelled 我. For example, a message from
        // 13800000000, whose cached nickname is 小张, with text "hi" gives "小张：hi".
        mAdapter.add((StringUtils.equals(msg.getFrom(), toUser) ? toName : "我") + "：" + msg.getText());
    }
}
