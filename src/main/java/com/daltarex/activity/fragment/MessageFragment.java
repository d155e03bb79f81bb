package com.daltarex.activity.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.buddy.BuddyListActivity;
import com.daltarex.activity.buddy.UserSearchActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Messages tab: the entries to the friend list and to adding friends, with a dot while friend
 * applications are unread.
 */
@ContentView(R.layout.fragment_message)
public class MessageFragment extends BaseFragment {

    @ViewInject(R.id.msg_apply_unread_tv)
    private TextView applyUnreadTv;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateApplyUnreadUI();
    }

    @Event({ R.id.msg_buddy_tv, R.id.msg_add_layout })
    private void onClick(View v) {
        if (v.getId() == R.id.msg_buddy_tv) {
            mActivity.open(BuddyListActivity.class);
        } else {
            mActivity.open(UserSearchActivity.class);
        }
    }

    public void updateApplyUnreadUI() {
        // MainActivity calls this on message 101 also before the tab was first shown, when there
        // is no view yet; onViewCreated shows the count then.
        if (applyUnreadTv == null) return;
        applyUnreadTv.setVisibility(KTaoApplication.INSTANCE.gApplyUnreadCount > 0 ? View.VISIBLE : View.GONE);
    }
}
