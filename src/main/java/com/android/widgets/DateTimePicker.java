/*
 * Shows a full-screen popup with year, month, day, hour and minute wheels, and reports the
 * selection to a DateTimePickerChangedListener as a "year-MM-dd HH:mm" string. The constructor
 * inflates the layout and calls initDateWheelView. That method binds the wheels, seeds them from
 * defaultDate parsed with DateUtil.REFRESH_FORMAT, and registers one listener on all five. The
 * listener keeps the day count in step with the month and leap years and pulls a selection earlier
 * than now back to the current time. It then notifies the listener on every change. The finish
 * button and a tap outside the panel also report the selection before dismissing.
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

public class DateTimePicker extends PopupWindow implements View.OnClickListener {
    /**
     * Year wheel item i is year START_YEAR + i; both reading and seeding the year wheel use this
     * offset.
     */
    private int START_YEAR = 1900, END_YEAR = 2200;
    private Calendar cal = Calendar.getInstance();
    private NumericWheelAdapter dayAdapter;
    private String defaultDate;
    private DateTimePickerChangedListener dateTimeChangedListener;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;

    private View view;

    /**
     * @param defaultDate         默认日期时间
     */
    public DateTimePicker(Activity context, DateTimePickerChangedListener dateChangedListener,
                          String defaultDate) {
        super(context);
        this.dateTimeChangedListener = dateChangedListener;
        this.defaultDate = defaultDate;

        view = ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_pick_date_time, null);
        view.findViewById(R.id.finish_btn).setOnClickListener(this);

        // initDateWheelView both looks up the wheel views and configures them, so it needs view
        // already inflated and must run before any wheel field is used.
        initDateWheelView(context);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        setBackgroundDrawable(new ColorDrawable(0xb0000000));

        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // An ACTION_UP whose y lies above the top of pop_layout counts as a tap outside
                // the panel: the selection is reported and the popup closes. Every touch is
                // consumed by returning true.
                int height = view.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dateChanged();
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    /**
     * 通知监听器当前选择的日期时间
     */
    private void dateChanged() {
        if (dateTimeChangedListener != null) {
            dateTimeChangedListener.dateTimePickerChanged(getCurrentDate());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.finish_btn) {
            dateChanged();
            dismiss();
        }
    }

    /**
     * The hour and minute wheels start at 0, so their indexes are the values, while year adds
     * START_YEAR and month and day add one; indexes 124, 2, 4, 9 and 7 give "2024-03-05 09:07".
     */
    private String getCurrentDate() {
        int year = yearWheel.getCurrentItem() + START_YEAR;
        int month = monthWheel.getCurrentItem() + 1;
        int day = dayWheel.getCurrentItem() + 1;
        int hour = hourWheel.getCurrentItem();
        int minute = minuteWheel.getCurrentItem();
        return String.format("%d-%s-%s %s:%s", year, month < 10 ? "0" + month : "" + month,
                day < 10 ? "0" + day : "" + day, hour < 10 ? "0" + hour : String.valueOf(hour),
                minute < 10 ? "0" + minute : String.valueOf(minute));
    }

    protected void initDateWheelView(Activity INSTANCE) {
        yearWheel = view.findViewById(R.id.year);
        monthWheel = view.findViewById(R.id.month);
        dayWheel = view.findViewById(R.id.day);
        hourWheel = view.findViewById(R.id.hour);
        minuteWheel = view.findViewById(R.id.minute);

        String months_big[] = {"1", "3", "5", "7", "8", "10", "12"};
        String months_little[] = {"4", "6", "9", "11"};
        final List<String> list_big = Arrays.asList(months_big);
        final List<String> list_little = Arrays.asList(months_little);

        try {
            // Any parse exception is ignored and cal keeps the time it was created with, so the
            // wheels open at the current date; hour and minute are seeded from this same cal
            // further down.
            cal.setTime(DateUtil.REFRESH_FORMAT.parse(defaultDate));
        } catch (Exception e) {
        }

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
        // 31-day and 30-day months come from the lists above; only February reaches the leap-year
        // test, where 2000 and 2024 give 29 days and 1900 gives 28.
        if (list_big.contains(String.valueOf(month + 1))) {
            dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 31);
        } else if (list_little.contains(String.valueOf(month + 1))) {
            dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 30);
        } else {
            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
                dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 29);
            else
                dayAdapter = new NumericWheelAdapter(INSTANCE, 1, 28);
        }
        dayAdapter.setTextSize(18);
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setCurrentItem(day - 1);

        // Created here but registered only at the end, after the hour and minute wheels are
        // seeded, so none of the initial setCurrentItem calls reach it.
        OnWheelChangedListener wheelListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // On a year change, the days are rebuilt from the month wheel's current month and
                // the new year.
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
                    // On a month change, newValue is zero-based, so one is added before matching
                    // the month lists; February takes its year from the year wheel.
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

                // 选择的日期要大于当前日期
                long ts = DateUtil.tsParseToLong(getCurrentDate());
                // When the selection is earlier than now, all five wheels are set from a fresh
                // local Calendar that shadows the cal field. The year is offset by START_YEAR, the
                // day by one, and the zero-based month, hour and minute are used as they are.
                if(ts < System.currentTimeMillis()) {
                    Calendar cal = Calendar.getInstance();
                    yearWheel.setCurrentItem(cal.get(Calendar.YEAR) - START_YEAR, true);
                    monthWheel.setCurrentItem(cal.get(Calendar.MONTH), true);
                    dayWheel.setCurrentItem(cal.get(Calendar.DAY_OF_MONTH) - 1, true);
                    hourWheel.setCurrentItem(cal.get(Calendar.HOUR_OF_DAY));
                    minuteWheel.setCurrentItem(cal.get(Calendar.MINUTE));
                }

                // The listener is notified on every change of any wheel, after any snap, so it
                // receives the corrected value; this class has no autoRefresh switch.
                if (dateTimeChangedListener != null) {
                    dateTimeChangedListener.dateTimePickerChanged(getCurrentDate());
                }
            }
        };

        // The "%02d" format pads the labels, and the range 0 to 23 makes the wheel index equal the
        // hour.
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(INSTANCE, 0, 23, "%02d");
        hourWheel.setViewAdapter(hourAdapter);
        hourAdapter.setTextSize(18);
        hourWheel.setCurrentItem(cal.get(Calendar.HOUR_OF_DAY));


        // Minutes run from 0 to 59, so the index equals the minute; it is seeded from cal like the
        // hour.
        NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(INSTANCE, 0, 59, "%02d");
        minuteWheel.setViewAdapter(minuteAdapter);
        minuteWheel.setCurrentItem(cal.get(Calendar.MINUTE));
        minuteAdapter.setTextSize(18);

        // Because hour and minute are registered too, the past-time check and the notification
        // also run for time-only changes.
        yearWheel.addChangingListener(wheelListener);
        monthWheel.addChangingListener(wheelListener);
        dayWheel.addChangingListener(wheelListener);
        hourWheel.addChangingListener(wheelListener);
        minuteWheel.addChangingListener(wheelListener);

    }

    /**
     * 日期改变事件监听
     */
    public interface DateTimePickerChangedListener {

        /**
         * 日期改变事件
         */
        void dateTimePickerChanged(String newDate);
    }
}
