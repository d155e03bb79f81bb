/*
 * Shows a static about screen from the annotated layout. Once the content is set it tints the
 * status bar white, and after onCreate it fills the navigation header title.
 */
package com.daltarex.activity.other;

import android.os.Bundle;

import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_about)
public class AboutActivity extends BaseActivity {
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		StatusBarUtil.setColor(this, getResources().getColor(R.color.white));
	}

	@Override
	protected void initNaviHeadView() {
		super.initNaviHeadView();
		addTextViewByIdAndStr(R.id.navi_title_txt, "关于K淘");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initNaviHeadView();
	}
}
