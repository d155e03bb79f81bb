/*
 * Shows a store's images in two columns from the JSON array passed in the intent, two images per
 * list row. Tapping any image opens the viewer with all image URLs joined by commas and the tapped
 * image's index, so the viewer can start on that picture.
 */
package com.daltarex.activity.store;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.utils.AppUtil;
import com.android.utils.DeviceInfo;
import com.android.utils.JsonArrayAdapter;
import com.android.utils.ViewHolder;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.other.ImageViewerActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_signle_listview)
public class StoreImagesActivity extends BaseActivity{
	@ViewInject(R.id.listview)
	private ListView mListView;
	private ImageAdapter mAdapter;
	@ViewInject(R.id.navi_top_content_layout)
	private LinearLayout naviTopLayout;
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
	}
	@Override
	protected void initNaviHeadView() {
		super.initNaviHeadView();
		naviTopLayout.setBackgroundResource(R.color.store_color);
		setTextColor(R.id.navi_title_txt, R.color.white);
		addTextViewByIdAndStr(R.id.navi_title_txt, "环境图片");
		setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initNaviHeadView();
		
		mAdapter = new ImageAdapter(INSTANCE);
		// The intent extra is a JSON array string; each entry is read for its url field.
		mAdapter.fillNewData(AppUtil.toJsonArray(getIntentString("datas")));
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
	}
	
	private class ImageAdapter extends JsonArrayAdapter{
		private int imgWidth = 0;
		public ImageAdapter(Activity context) {
			super(context);
			// Each column gets half the screen width after two common_5 margins, e.g. (1080 - 2 *
			// 10) / 2 = 530 px, and thumbnails are requested at that width.
			imgWidth = (int)((DeviceInfo.getScreenWidth(context) - 2*getResources().getDimension(R.dimen.common_5))/2f);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {convertView = mInflater.inflate(R.layout.adapter_store_image, null);}
			ImageView leftImg = ViewHolder.get(convertView, R.id.store_left_img);
			ImageView rightImg = ViewHolder.get(convertView, R.id.store_right_img);
			
			// Row n shows images 2n on the left and 2n+1 on the right.
			final JSONObject left = getDatas().optJSONObject(position*2);
			x.image().bind(leftImg, thumbUrl(left.optString("url"),"?imageView/2/w/"+imgWidth));
			// The tag holds the image's index in the full array, which the click listener sends as
			// the selected index.
			leftImg.setTag(position*2);
			leftImg.setOnClickListener(mListener);
			
			// Hidden by default so a recycled row doesn't keep an old picture when the last row
			// has only one image, e.g. 5 images give a right slot for row 2 at index 5, which
			// fails the check.
			rightImg.setVisibility(View.INVISIBLE);
			if(position*2+1<getDatas().length()){
				rightImg.setVisibility(View.VISIBLE);
				final JSONObject right = getDatas().optJSONObject(position*2+1);
				x.image().bind(rightImg, thumbUrl(right.optString("url"),"?imageView/2/w/"+imgWidth));
				rightImg.setTag(position*2+1);
				rightImg.setOnClickListener(mListener);
			}
			return convertView;
		}
		@Override
		public int getCount() {
			// Rounds up so an odd count still gets a final row: 5 images give 2 + 1 = 3 rows.
			return super.getCount()/2+super.getCount()%2;
		}
	}
	private View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			StringBuilder urls = new StringBuilder();
			for (int i = 0; i < mAdapter.getDatas().length(); i++) {
				JSONObject image = mAdapter.getDatas().optJSONObject(i);
				urls.append(image.optString("url")).append(",");
			}
			int selectedIndex = (Integer)v.getTag();
			Map<String,Object> args = new HashMap<String,Object>();
			args.put("IMAGES_SELECTED_INDEX", selectedIndex);
			// The trailing comma added after the last URL is stripped before the list is passed
			// on.
			args.put("IMAGE_URLS", StringUtils.removeEnd(urls.toString(), ","));
			open(ImageViewerActivity.class,args);
		}
	};
}
