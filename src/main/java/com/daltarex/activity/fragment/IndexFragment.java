/*
 * Builds the home screen: a banner pager fed from cached base data, a current-city label, and a
 * set of entry buttons routed through one click handler. Entries that need an account send
 * logged-out users to the login screen. Check-in calls the server, stores the returned user and
 * shows a dialog with the reward, and the dialog's confirm callback opens the lottery screen; a
 * reply saying the user already checked in today also opens the lottery.
 */
package com.daltarex.activity.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.widgets.CirclePageIndicator;
import com.android.widgets.MyViewPager;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.MainActivity;
import com.daltarex.activity.dialog.DialogCheckinAlert;
import com.daltarex.activity.kba.BbsIndexActivity;
import com.daltarex.activity.mall.KS_IndexActivity;
import com.daltarex.activity.other.ActivityListActivity;
import com.daltarex.activity.other.LotteryActivity;
import com.daltarex.activity.other.SuggestActivity;
import com.daltarex.activity.store.StoreListActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.daltarex.model.AdMode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_index)
public class IndexFragment extends BaseFragment
		implements DialogCheckinAlert.CheckinListener {
	@ViewInject(R.id.banner_indicator)
	private CirclePageIndicator mBannerPageIndicator;
	@ViewInject(R.id.banner_viewpager)
	private MyViewPager mBannerViewPager;
	@ViewInject(R.id.current_city_layout)
	private FrameLayout cityLayout;
	@ViewInject(R.id.current_city_tv)
	private TextView cityTv;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateBanner();
		updateCity();
	}

	/**
	 * Banners come from the "indexBanner" base data and are rendered by MainActivity, so the host
	 * activity must be a MainActivity or the cast fails.
	 */
	public void updateBanner() {
		JSONArray banners = mActivity.getDatasFromBaseData("indexBanner");
		AdMode ad = new AdMode(mBannerViewPager, mBannerPageIndicator);
		((MainActivity) mActivity).initAdUI(ad, banners);
	}

	public void updateCity() {
		// Clearing and hiding first means the label shows only when a location is known, never an
		// earlier city.
		cityTv.setText("");
		cityLayout.setVisibility(View.GONE);
		if (KTaoApplication.INSTANCE.bdLocation != null) {
			cityTv.setText(KTaoApplication.INSTANCE.bdLocation.getCity());
			cityLayout.setVisibility(View.VISIBLE);
		}
	}

	@Event({ R.id.btn_room_book, R.id.btn_driver_parking, R.id.btn_checkin_share,
		R.id.btn_activity, R.id.btn_shop, R.id.btn_kba, R.id.btn_suggest,
		R.id.btn_mall })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_room_book:
			// Room booking only works when hosted by MainActivity; otherwise the tap does nothing.
			if (mActivity instanceof MainActivity) {
				((MainActivity) mActivity).goRoomBook();
			}
			break;
		case R.id.btn_driver_parking:
			// Driver parking and shop both open the store picker, told apart by the "RequestCode"
			// extra, 100 or 101.
			pickStore(100);
			break;
		case R.id.btn_checkin_share:
			// Check-in sends a request rather than opening a screen, so login is checked here
			// before calling doCheckIn.
			if (!mActivity.isLogin()) {
				mActivity.open(LoginActivity.class);
				return;
			}
			doCheckIn();
			break;
		case R.id.btn_activity:
			mActivity.open(ActivityListActivity.class);
			break;
		case R.id.btn_shop:
			pickStore(101);
			break;
		case R.id.btn_suggest:
			mActivity.openNeedLogin(SuggestActivity.class);
			break;
		case R.id.btn_kba:
			mActivity.openNeedLogin(BbsIndexActivity.class);
			break;
		case R.id.btn_mall:
			mActivity.open(KS_IndexActivity.class);
			break;
		default:
			break;
		}
	}

	private void pickStore(int requestCode) {
		if (!mActivity.isLogin())
			mActivity.open(LoginActivity.class);
		else
			mActivity.open(StoreListActivity.class, "RequestCode", requestCode);
	}

	public void doCheckIn() {
		mActivity.showDialog();
		final RequestParams params = HttpUtil.requestParams("checkIn");
		x.http().get(params, new Callback.CommonCallback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				mActivity.closeDialog();
				HttpResult result = HttpResult.createWith(jsonObject);
				if (result == null) {
					mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
					return;
				}
				if (result.isSuccess()) {
					JSONObject user = (JSONObject) result.payload;
					KTaoApplication.INSTANCE.setUserInfo(user);
					// result.extra holds the reward and must be numeric; an amount above 0 adds
					// the coin count to the title, for example 5 gives the title with 5, while 0
					// keeps the plain success title.
					int amount = Integer.parseInt("" + result.extra);
					String title = "签到成功";
					if (amount > 0)
						title = String.format("签到成功获得%dK币", amount);
					tryShowCheckInDialog(title);
				} else {
					// Only this exact server message, meaning already checked in today, leads to
					// the lottery; the message is still toasted afterwards.
					if ("您今天已签到过了".equals(result.returnMsg))
						tryShowLottery();
					mActivity.toast(result.returnMsg);
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				HttpUtil.onError(params.getUri(), ex);
				mActivity.closeDialog();
				mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				mActivity.closeDialog();
			}

			@Override
			public void onFinished() {
				mActivity.closeDialog();
			}
		});
	}

	private void tryShowCheckInDialog(String title) {
		new DialogCheckinAlert(mActivity, title, this).show();
	}

	@Override
	public void onConfrim() {
		tryShowLottery();
	}

	private void tryShowLottery() {
		mActivity.open(LotteryActivity.class);
	}
}
