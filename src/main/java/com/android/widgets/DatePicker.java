/*
 * Shows a full-screen popup with three cyclic wheels for year, month and day, and reports the
 * chosen date to a DatePickerChangedListener as a "year-MM-dd" string. The constructor inflates
 * the layout, binds the wheels and calls initDateWheelView. That method seeds the wheels from
 * defaultDate and installs one shared change listener. The listener rebuilds the day adapter
 * whenever the year or month moves, so the day count follows the month and leap years. The finish
 * button always reports the date; when autoRefresh is set, every wheel change and a tap outside
 * the panel report it too.
 */
package com.android.widgets;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.android.utils.DateUtil;
import com.android.widgets.wheel.OnWheelChangedListener;
import com.android.widgets.wheel.WheelView;
import com.android.widgets.wheel.adapters.NumericWheelAdapter;
import com.daltarex.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DatePicker extends PopupWindow implements View.OnClickListener {
    /**
     * Year wheel item i stands for year START_YEAR + i, so these bounds fix both the adapter range
     * and the offset used when reading and seeding the wheel.
     */
    private int START_YEAR = 1900, END_YEAR = 2200;
    private Activity INSTANCE;
    private Calendar cal = Calendar.getInstance();
    private NumericWheelAdapter dayAdapter;
    /**
     * When true, listeners hear every wheel movement and every outside-tap dismissal; when false,
     * only the finish button reports a date.
     */
    private boolean autoRefresh = true;
    private String defaultDate;
    private DatePickerChangedListener mDateChangedListener;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;

    private View view;

    /**
     * @param defaultDate 默认日期
     */
    public DatePicker(Activity context, DatePickerChangedListener dateChangedListener, String defaultDate) {
        this(context, dateChangedListener, defaultDate, true);
    }

    /**
     * The wheel fields must be looked up before initDateWheelView runs, since it configures them;
     * afterwards the popup takes the view as content and is sized to the whole screen.
     */
    public DatePicker(Activity context, DatePickerChangedListener dateChangedListener, String defaultDate, boolean autoRefresh) {
        super(context);
        this.INSTANCE = context;
        this.mDateChangedListener = dateChangedListener;
        this.defaultDate = defaultDate;
        this.autoRefresh = autoRefresh;

        view = ((LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_pick_date, null);
        view.findViewById(R.id.finish_btn).setOnClickListener(this);
        yearWheel = view.findViewById(R.id.year);
        monthWheel = view.findViewById(R.id.month);
        dayWheel = view.findViewById(R.id.day);
        initDateWheelView();

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        setBackgroundDrawable(new ColorDrawable(0xb0000000));

        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only an ACTION_UP whose y lies above the top of pop_layout counts as a tap
                // outside the panel; it reports the date if autoRefresh is on and then closes the
                // popup.
                int height = view.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        if(autoRefresh) dateChanged();
                        dismiss();
                    }
                }
                // Every touch is consumed, including ones that land inside the panel area and
                // reach this view.
                return true;
            }
        });
    }

    /**
     * 通知监听器当前选择的日期
     */
    private void dateChanged() {
        if (mDateChangedListener != null) {
            mDateChangedListener.datePickerChanged(getCurrentDate());
        }
    }

    @Override
    public void onClick(View v) {
        // The finish button reports the date whatever autoRefresh is, then dismisses.
        if (v.getId() == R.id.finish_btn) {
            dateChanged();
            dismiss();
        }
    }

    /**
     * Builds the date from the wheel indexes: year index plus START_YEAR, month and day indexes
     * plus one, each padded to two digits; for example indexes 124, 2 and 4 give "2024-03-05".
     */
    private String getCurrentDate() {
        int year = yearWheel.getCurrentItem() + START_YEAR;
        int month = monthWheel.getCurrentItem() + 1;
        int day = dayWheel.getCurrentItem() + 1;
        return String.format("%d-%s-%s", year, month < 10 ? "0" + month : "" + month, day < 10 ? "0" + day
                : "" + day);
    }

    protected void initDateWheelView() {
        String months_big[] = { "1", "3", "5", "7", "8", "10", "12" };
        String months_little[] = { "4", "6", "9", "11" };
        final List<String> list_big = Arrays.asList(months_big);
        final List<String> list_little = Arrays.asList(months_little);

        try {
            // If parsing throws, the exception is ignored and cal keeps the current time it was
            // created with, so the wheels open on today.
            cal.setTime(DateUtil.DATE_FORMAT.parse(defaultDate));
        } catch (Exception e) {
        }

        // Calendar.MONTH is zero-based and matches the month wheel index directly, while the day
        // needs one subtracted for its wheel.
        final int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        NumericWheelAdapter yearAdapter = new NumericWheelAdapter(INSTANCE, START_YEAR, END_YEAR);
        yearAdapter.setTextSize(18);
        yearWheel.setViewAdapter(yearAdapter);
        yearWheel.setCyclic(true);
        yearWheel.setCurrentItem(year - START_YEAR);
        final NumericWheelAdapter monthAdapter = new NumericWheelAdapter(INSTANCE, 1, 12);
        monthWheel.setViewAdapter(monthAdapter);
        monthAdapter.setTextSize(18);
        monthWheel.setCyclic(true);
        monthWheel.setCurrentItem(month);

        dayWheel.setCyclic(true);
        // Months 1, 3, 5, 7, 8, 10 and 12 get 31 days and 4, 6, 9 and 11 get 30; only February
        // reaches the leap-year test below.
        if (list_big.contains(String.valueOf(month + 1))) {
            dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 31);
        } else if (list_little.contains(String.valueOf(month + 1))) {
            dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 30);
        } else {
            // Divisible by 4 but not by 100, or divisible by 400: 2024 and 2000 give 29 days, 1900
            // gives 28.
            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
                dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 29);
            else
                dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 28);
        }
        dayAdapter.setTextSize(18);
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setCurrentItem(day - 1);

        // Registered only after every wheel has its initial item, so the seeding calls above do
        // not trigger it.
        OnWheelChangedListener wheelListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // On a year change, the day count comes from the month wheel's current item
                // together with the new year, using the same rules as the initial setup.
                if (wheel == yearWheel) {
                    final int year_num = newValue + START_YEAR;
                    if (list_big.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                        dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 31);
                    } else if (list_little.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                        dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 30);
                    } else {
                        if ((year_num % 4 == 0 && year_num % 100 != 0) || year_num % 400 == 0)
                            dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 29);
                        else
                            dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 28);
                    }
                    dayAdapter.setTextSize(18);
                    dayWheel.setViewAdapter(dayAdapter);
                } else if (wheel == monthWheel) {
                    // On a month change, newValue is the zero-based index, so one is added before
                    // the list lookup; February uses the year wheel's current year.
                    final int month_num = newValue + 1;
                    if (list_big.contains(String.valueOf(month_num))) {
                        dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 31);
                    } else if (list_little.contains(String.valueOf(month_num))) {
                        dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 30);
                    } else {

                        if (((yearWheel.getCurrentItem() + START_YEAR) % 4 == 0 && (yearWheel.getCurrentItem() + START_YEAR)
                                % 100 != 0)
                                || (yearWheel.getCurrentItem() + START_YEAR) % 400 == 0)
                            dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 29);
                        else
                            dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 28);
                    }
                    dayAdapter.setTextSize(18);
                    dayWheel.setViewAdapter(dayAdapter);
                }

                // This also runs for day changes, which need no adapter rebuild.
                if(autoRefresh) dateChanged();
            }
        };

        yearWheel.addChangingListener(wheelListener);
        monthWheel.addChangingListener(wheelListener);
        dayWheel.addChangingListener(wheelListener);

    }

    /**
     * 日期改变事件监听
     */
    public interface DatePickerChangedListener {

        /**
         * 日期改变事件
         *
         */
        void datePickerChanged(String newDate);
    }
}
