// Stand-in for SingleDateAndTimePicker (com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker),
// a date and time picker view no registry here serves.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A date and time picker made of three wheels: day (shown when setDisplayDays(true)), hour and
 * minute (in steps of setStepMinutes). The chosen date is kept within the limits: not after
 * setMaxDate, and not in the past when setMustBeOnFuture(true). Each change
 * made on the wheels goes to the OnDateChangedListeners; selectDate moves the wheels without
 * telling them.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    /** Told of each date chosen on the wheels. */
    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private static final int DAYS_WITHOUT_MAX = 365;

    private final NumberPicker daysPicker;
    private final NumberPicker hoursPicker;
    private final NumberPicker minutesPicker;
    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private final Calendar selected = Calendar.getInstance();

    private int stepMinutes = 1;
    private boolean displayDays = true;
    private boolean mustBeOnFuture;
    private Date maxDate;
    // Midnight of the first day on the day wheel
    private Calendar firstDay;

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        daysPicker = addWheel(context, 2f);
        hoursPicker = addWheel(context, 1f);
        minutesPicker = addWheel(context, 1f);
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        updateWheels();
    }

    private NumberPicker addWheel(Context context, float weight) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener((p, oldVal, newVal) -> onWheelChanged());
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return picker;
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnDateChangedListener(OnDateChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * The colour is ignored in this stub, unlike the library's picker, which paints the selector
     * lines between its wheels with it.
     */
    public void setSelectorColor(int selectorColor) {
    }

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = Math.max(1, Math.min(60, stepMinutes));
        updateWheels();
    }

    public void setDisplayDays(boolean displayDays) {
        this.displayDays = displayDays;
        updateWheels();
    }

    public void setMustBeOnFuture(boolean mustBeOnFuture) {
        this.mustBeOnFuture = mustBeOnFuture;
        updateWheels();
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        updateWheels();
    }

    /** Moves the wheels to the given date (kept within the limits); listeners are not called. */
    public void selectDate(Calendar calendar) {
        if (calendar == null)
            return;
        selected.setTime(calendar.getTime());
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        updateWheels();
    }

    /** The earliest allowed date, or null when there is none. */
    private Date lowerLimit() {
        return mustBeOnFuture ? new Date() : null;
    }

    private void clampSelected() {
        Date lower = lowerLimit();
        if (maxDate != null && selected.getTime().after(maxDate))
            selected.setTime(maxDate);
        if (lower != null && selected.getTime().before(lower))
            selected.setTime(lower);
    }

    private static Calendar midnight(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static int daysBetween(Calendar from, Calendar to) {
        Calendar c = (Calendar) from.clone();
        int days = 0;
        while (c.before(to)) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            if (!c.after(to))
                days++;
        }
        return days;
    }

    // Lays the wheels out for the limits and the selected date
    private void updateWheels() {
        clampSelected();
        Date lower = lowerLimit();
        firstDay = midnight(lower != null ? lower : selected.getTime());
        if (selected.getTime().before(firstDay.getTime()))
            firstDay = midnight(selected.getTime());
        int dayCount;
        if (maxDate != null && !maxDate.before(firstDay.getTime()))
            dayCount = daysBetween(firstDay, midnight(maxDate)) + 1;
        else
            dayCount = Math.max(DAYS_WITHOUT_MAX, daysBetween(firstDay, midnight(selected.getTime())) + 1);
        String[] days = new String[dayCount];
        DateFormat dayFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        Calendar day = (Calendar) firstDay.clone();
        for (int i = 0; i < dayCount; i++) {
            days[i] = dayFormat.format(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        setValues(daysPicker, days);
        daysPicker.setVisibility(displayDays ? VISIBLE : GONE);

        String[] hours = new String[24];
        for (int i = 0; i < 24; i++)
            hours[i] = String.format(Locale.US, "%02d", i);
        setValues(hoursPicker, hours);

        int minuteCount = (59 / stepMinutes) + 1;
        String[] minutes = new String[minuteCount];
        for (int i = 0; i < minuteCount; i++)
            minutes[i] = String.format(Locale.US, "%02d", i * stepMinutes);
        setValues(minutesPicker, minutes);

        daysPicker.setValue(Math.max(0, Math.min(dayCount - 1,
                daysBetween(firstDay, midnight(selected.getTime())))));
        hoursPicker.setValue(selected.get(Calendar.HOUR_OF_DAY));
        minutesPicker.setValue(Math.min(minuteCount - 1, selected.get(Calendar.MINUTE) / stepMinutes));
    }

    private static void setValues(NumberPicker picker, String[] values) {
        // The displayed values must be swapped with a range that fits both old and new arrays.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setWrapSelectorWheel(false);
    }

    // Reads the date off the wheels, keeps it within the limits and tells the listeners
    private void onWheelChanged() {
        Calendar c = (Calendar) firstDay.clone();
        if (displayDays)
            c.add(Calendar.DAY_OF_MONTH, daysPicker.getValue());
        else
            c = midnight(selected.getTime());
        c.set(Calendar.HOUR_OF_DAY, hoursPicker.getValue());
        c.set(Calendar.MINUTE, minutesPicker.getValue() * stepMinutes);
        selected.setTime(c.getTime());
        updateWheels();
        Date date = selected.getTime();
        String displayed = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
        for (OnDateChangedListener listener : new ArrayList<>(listeners))
            listener.onDateChanged(displayed, date);
    }
}
