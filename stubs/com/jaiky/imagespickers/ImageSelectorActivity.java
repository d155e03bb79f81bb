// Stand-in for the image picker library's picker screen, built in code (no layout): lists the image files
// in the device's Pictures folder, each with a thumbnail (drawn by the app's ImageLoader) and a check box;
// up to the configured number can be ticked (1 for single select). The confirm button returns their paths
// in the extra "select_result" (ArrayList<String>) with RESULT_OK.
package com.jaiky.imagespickers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ImageSelectorActivity extends Activity {
    private static final String EXTRA_RESULT = "select_result";

    private final ArrayList<String> selected = new ArrayList<>();
    private ImageConfig config;
    private int max;
    private Button confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ImageConfig) getIntent().getSerializableExtra("config");
        max = config.multiSelect ? config.maxSize : 1;
        getWindow().setStatusBarColor(config.steepToolBarColor);

        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(config.titleBgColor);
        TextView title = new TextView(this);
        title.setText("图片");
        title.setTextColor(config.titleTextColor);
        title.setTextSize(18);
        title.setPadding(24, 0, 0, 0);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        confirm = new Button(this);
        confirm.setTextColor(config.titleSubmitTextColor);
        confirm.setBackgroundColor(0);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, selected));
                finish();
            }
        });
        bar.addView(confirm);
        updateConfirm();

        // Only plain files lying directly in the public Pictures folder are listed, sorted by
        // path, and subfolders are not searched; the library's picker instead reads images from
        // the device's media store across all folders.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        ArrayList<File> images = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|webp|bmp)")) images.add(f);
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<File>(this, 0, images) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final String path = getItem(position).getAbsolutePath();
                LinearLayout row = new LinearLayout(getContext());
                ImageView thumb = new ImageView(getContext());
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(thumb, new LinearLayout.LayoutParams(120, 120));
                config.imageLoader.displayImage(getContext(), path, thumb);
                CheckBox box = new CheckBox(getContext());
                box.setText(getItem(position).getName());
                box.setChecked(selected.contains(path));
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        if (!checked) {
                            selected.remove(path);
                        } else if (selected.size() >= max) {
                            button.setChecked(false);
                            Toast.makeText(getContext(), "最多选择" + max + "张图片", Toast.LENGTH_SHORT).show();
                        } else {
                            selected.add(path);
                        }
                        updateConfirm();
                    }
                });
                row.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                return row;
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void updateConfirm() {
        confirm.setText("完成(" + selected.size() + "/" + max + ")");
    }
}
