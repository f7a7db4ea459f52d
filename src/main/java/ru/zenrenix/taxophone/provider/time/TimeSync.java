/*
 * Tracks how far the server clock runs ahead of the device clock and converts times between the
 * two. fetchServerTime stores the server date and the offset in hours. applyOffset and
 * removeOffset add or subtract that offset, and isClockBehind compares the order time with the
 * stored date. Both checks also read the current order's state from OrderManager.
 */
package ru.zenrenix.taxophone.provider.time;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import rx.Observable;
import rx.exceptions.OnErrorThrowable;

import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.time.server.ServerTimeClient;

public class TimeSync {

    // Difference between server time and device time, in hours
    private double offsetHours;

    /**
     * Null until fetchServerTime emits a date; isClockBehind relies on it being set.
     */
    private Date serverTime;

    private static TimeSync instance;

    public static TimeSync getInstance() {
        if (instance == null) {
            synchronized (TimeSync.class) {
                if (instance == null) {
                    instance = new TimeSync();
                }
            }
        }
        return instance;
    }

    public class ServerTimeException extends RuntimeException {}

    /**
     * Formats the current order's source time, moved 25 seconds later, as the device's locale date
     * and time joined by a space.
     */
    public String formatServerTime(Context context) {
        Date time = OrderManager.getInstance().getOrderState().getSourceTime();

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(time);

        Date correctDate = new Date(calendar.getTime().getTime() + 25 * 1000);

        String date = DateFormat.getDateFormat(context).format(correctDate);
        String dateTime = DateFormat.getTimeFormat(context).format(correctDate);


        return date + " " + dateTime;
    }

    /**
     * Adds whole hours and leftover minutes in separate steps, because Calendar.add takes ints.
     * Example: an offset of 2.75 adds 2 hours, then round(0.75*60) = 45 minutes; -1.5 adds -1 hour
     * and -30 minutes.
     */
    public Date applyOffset(Date serverTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(serverTime);

        int hours = (int) offsetHours;
        cal.add(Calendar.HOUR_OF_DAY, hours);
        cal.add(Calendar.MINUTE, (int) Math.round((offsetHours - hours) * 60));

        return cal.getTime();
    }

    /**
     * Inverse of applyOffset for the same offset: it subtracts the same hour and minute parts.
     */
    public Date removeOffset(Date localTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(localTime);

        int hours = (int) offsetHours;
        cal.add(Calendar.HOUR_OF_DAY, -hours);
        cal.add(Calendar.MINUTE, -(int) Math.round((offsetHours - hours) * 60));

        return cal.getTime();
    }

    /**
     * True only for a non-active order when the two clocks differ by more than half an hour in
     * either direction.
     */
    public boolean isOffsetSignificant() {
        boolean isAsap = OrderManager.getInstance().getOrderState().isActive();
        return !isAsap && Math.abs(offsetHours) > 0.5;
    }

    /**
     * defer makes each subscription query the server again. A null date becomes a
     * ServerTimeException error. Example: server 12:30 against device 12:00 gives 1800000 ms, so
     * offsetHours becomes 0.5.
     */
    public Observable<Date> fetchServerTime() {
        return Observable
            .defer(() -> Observable.just(ServerTimeClient.fetchServerDate()))
            .map(date -> {
                if (date == null)
                    throw OnErrorThrowable.from(new ServerTimeException());
                return date;
            })
            .doOnNext(date -> {
                serverTime = date;

                Date now = new Date();
                long millis = date.getTime() - now.getTime();
                double hours = millis / 1000.0 / 60.0 / 60.0;
                offsetHours = hours;
            });
    }

    public boolean isClockBehind() {
        boolean isAsap = OrderManager.getInstance().getOrderState().isActive();
        Date orderTime = OrderManager.getInstance().getOrderState().getSourceTime();
        return !isAsap && orderTime.compareTo(serverTime) < 0;
    }

    /**
     * Moves the device time up to the next multiple of five minutes and keeps the seconds.
     * Example: 10:07:30 becomes 10:10:30, and 10:05 stays as it is.
     */
    public Date roundUpToFiveMinutes() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int minutes = cal.get(Calendar.MINUTE);
        if ((minutes % 5) != 0) {
            cal.add(Calendar.MINUTE, 5 - minutes % 5);
        }
        return cal.getTime();
    }

}
