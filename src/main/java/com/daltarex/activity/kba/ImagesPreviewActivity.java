/*
 * Shows a full-screen pager over local image files passed in by path, with a delete button in the
 * header and a counter such as 2/5 as the title. imageDatas holds the list from the intent;
 * MyPageAdapter shows it and deletes shorten it. goBack hands the remaining list back with result
 * code 200, so the caller learns which images were removed.
 */
package com.daltarex.activity.kba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.utils.ImageUtil;
import com.android.utils.ViewHolder;
import com.android.widgets.HackyViewPager;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * show big
 */
@ContentView(R.layout.activity_images_preview)
public class ImagesPreviewActivity extends BaseActivity{

	@ViewInject(R.id.navi_top_content_layout)
	private LinearLayout naviTopLayout;
	
	@ViewInject(R.id.hacky_view_pager)
	private HackyViewPager pager;


	/**
	 * Index of the page shown. pageChangeListener and deletes keep it in step with the pager.
	 */
	private  int currentPositon;
	private List<String> imageDatas;
	private MyPageAdapter adapter;
	
	@Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
    }
	
	
	/**
	 * Request code 301 and result code 200 from goBack are what BbsAddActivity checks in
	 * onActivityResult.
	 */
	public static void go(Activity activity,List<String> imagesPath,int position) {
		Intent intent=new Intent(activity, ImagesPreviewActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("imagesPath", (Serializable)imagesPath);
		activity.startActivityForResult(intent, 301);
	}
	
	@Override
	protected void initNaviHeadView() {
		super.initNaviHeadView();
		naviTopLayout.setBackgroundResource(R.color.store_color);
		setTextColor(R.id.navi_title_txt, R.color.white);
		setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
		showViewById(R.id.navi_right_layout);
		setTextColor(R.id.navi_right_txt, R.color.white);
		addTextViewByIdAndStr(R.id.navi_right_txt, "删除");

	}
	
	@Override
	public void onNaviRightClick(View v) {
		super.onNaviRightClick(v);
		// Removes the shown image and moves one page back, clamped at 0. Deleting index 2 of 3
		// shows index 1, and deleting index 0 stays at 0.
		if(currentPositon < imageDatas.size()){
			imageDatas.remove(currentPositon);
			currentPositon--;
			if(currentPositon<0){
				currentPositon=0;
			}
			adapter.notifyDataSetChanged();
			pager.setCurrentItem(currentPositon);
			initPageTxt();
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initNaviHeadView();
		// Position and list are read before the adapter is set, because getCount and the first
		// setCurrentItem use them.
		currentPositon = getIntentInt("position");
		imageDatas=(List<String>) getIntent().getSerializableExtra("imagesPath");
		pager.setOnPageChangeListener(pageChangeListener);
		adapter = new MyPageAdapter(INSTANCE);
		pager.setAdapter(adapter);
		pager.setCurrentItem(currentPositon);
		initPageTxt();
	}


	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			currentPositon=position;
			initPageTxt();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
	private void initPageTxt(){
		if(imageDatas!=null){
			// Shows a 1-based counter, so index 1 of 5 reads 2/5. Nothing is shown when no list
			// came in.
			addTextViewByIdAndStr(R.id.navi_title_txt, String.format("%d/%d", currentPositon + 1,imageDatas.size() ));
		}
	}
	
	
	
	
	private class MyPageAdapter extends PagerAdapter {
		private Context cx;
		private LayoutInflater mInflater;

		public MyPageAdapter(Context c) {
			cx = c;
			mInflater = LayoutInflater.from(cx);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mInflater.inflate(R.layout.adapter_photo_view, null);
			ImageView mImageView = ViewHolder.get(view, R.id.photo_view);
			String path=imageDatas.get(position);
			// Blank paths leave the page empty. Other paths are decoded from the file through
			// ImageUtil.
			if(StringUtils.isNotBlank(path)){
				mImageView.setImageBitmap(ImageUtil.getMaxSizeBitmap(new File(path)));
			}
			((ViewPager) container).addView(view, 0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by their own view, since instantiateItem returns the view itself.
			return view == (object);
		}

		@Override
		public int getCount() {
			return imageDatas==null?0:imageDatas.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, so a deleted
			// image's page disappears.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {

		}
	}
	
	@Override
	public void goBack() {
		Intent intent=new Intent();
		// The list goes back, possibly shortened, under the same key it came in on.
		intent.putExtra("imagesPath", (Serializable)imageDatas);
		setResult(200, intent);
		super.goBack();
	}
}
