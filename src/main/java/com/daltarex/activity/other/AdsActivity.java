/*
 * Base screen for pages that show an advertising banner. initAdUI attaches a BannerAdapter to the
 * ViewPager held in an AdMode and slows page scrolling. When there is more than one page, it also
 * starts a timer that advances the page every 5 seconds. The timer thread only posts a message,
 * and the Handler changes the page on the thread it was created on. Rotation is paused from
 * onPause to onResume through adSwitchInterrupt, and the timer is cancelled in onDestroy.
 * adTapHandler turns a tapped banner's redirectUrl into a product lookup that opens the product
 * detail screen.
 */
package com.daltarex.activity.other;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.android.AppT;
import com.android.utils.ALog;
import com.android.widgets.ViewPagerScroller;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.mall.KS_ProductDetailActivity;
import com.daltarex.adapter.BannerAdapter;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.daltarex.model.AdMode;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AdsActivity extends BaseActivity {
	/**
	 * Set in onPause and cleared in onResume; the timer task skips posting while it is true, but
	 * the timer itself keeps running.
	 */
	public boolean adSwitchInterrupt;
	/**
	 * The rotation of the banner shown, cancelled when the banner is set up again and at destroy.
	 */
	private Timer adTimer;

	// ******* 公共广告相关
	public void initAdUI(final AdMode ad, JSONArray mAdDatas) {
		ad.adAdapter = new BannerAdapter(this, mAdDatas);
		ad.viewPager.setAdapter(ad.adAdapter);
		ad.count = ad.adAdapter.getCount();

		// A failure to install the custom scroller is ignored, and the pager keeps its default
		// scrolling.
		try {
			ViewPagerScroller scroller = new ViewPagerScroller(INSTANCE);
			scroller.setScrollDuration(1000);
			scroller.initViewPagerScroll(ad.viewPager);
		} catch (Exception e) {
		}

		if (ad.count > 1) {
			// A Handler built with no arguments binds to the calling thread's Looper, so initAdUI
			// must run on a thread that has one, normally the main thread.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == 1) {
						ALog.d("ad page::" + ad.count + "----" + ad.currentPage);
						// Each tick shows currentPage and then advances it, wrapping to 0 after
						// the last page; with count 3 the pages go 0, 1, 2, 0. The jump is skipped
						// when the pager is already on that page, as on the first tick at 0.
						if (ad.currentPage != ad.viewPager.getCurrentItem()) {
							ad.viewPager.setCurrentItem(ad.currentPage, true);
						}
						ad.currentPage++;
						if (ad.currentPage == ad.count) {
							ad.currentPage = 0;
						}
					}
				}
			};

			// Timer
			TimerTask adTask = new TimerTask() {
				@Override
				public void run() {
					if (!adSwitchInterrupt) {
						handler.sendEmptyMessage(1);
					}
				}
			};
			// Cancels the timer from an earlier setup so repeated calls do not leave two timers
			// rotating the banner.
			if (adTimer != null) adTimer.cancel();
			adTimer = new Timer();
			// Runs first with no delay, then every 5000 ms.
			adTimer.schedule(adTask, 0, 5000);

			if (ad.indicator != null) {
				ad.indicator.setViewPager(ad.viewPager);
				ad.indicator.setVisibility(View.VISIBLE);
			}
		} else {
			if (ad.indicator != null) {
				ad.indicator.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.adSwitchInterrupt = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		this.adSwitchInterrupt = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adTimer != null) adTimer.cancel();
	}

	public void adTapHandler(JSONObject ad) {
		if (ad != null) {
			String redirectUrl = ad.optString("redirectUrl");
			// Only non-blank values without a colon are taken as product numbers; anything
			// containing ":" is ignored here.
			if (StringUtils.isNotBlank(redirectUrl) && !redirectUrl.contains(":")) {
				// fetch mall product detail information
				fetchMallProductByNo(redirectUrl);
			}
		}
	}

	private void fetchMallProductByNo(String redirectUrl) {
		showDialog();
		final RequestParams params = HttpUtil.requestParams("mallProductDetailByNo");
		params.addBodyParameter("storeId", String.valueOf(getStoreId()));
		params.addBodyParameter("productNo", redirectUrl);

		x.http().post(params, new Callback.CommonCallback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				closeDialog();
				HttpResult result = HttpResult.createWith(jsonObject);
				if (result == null) {
					toast(AppT.DEFAULT_HTTP_ERROR);
				} else if (result.isSuccess()) {
					// The payload is passed under the "data" key to the product detail screen.
					open(KS_ProductDetailActivity.class, "data", result.payload);
				} else {
					toast(result.returnMsg);
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				closeDialog();
				HttpUtil.onError(params.getUri(), ex);
			}

			@Override
			public void onCancelled(CancelledException cex) {
				closeDialog();
			}

			@Override
			public void onFinished() {
				closeDialog();
			}
		});
	}
}
