/*
 * Holds one news entry (id, type, title, text, link, date and a read flag) behind getters and
 * setters, and turns its date into a short display string. The two read setters and the two read
 * getters all use the same single flag. Text, title and link start as empty strings and read
 * starts as false. Only the full constructor or a setter changes them.
 */
package ru.zenrenix.taxophone.provider.news.model;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;

public class NewsItem {
    private Long id;
    private Integer typeId;
    public Date date;
    private String text = "";
    private String title = "";
    private String link = "";
    private boolean read = false;

    public NewsItem() {

    }

    /**
     * Stores the given values as they are, so passing null for title, text or link replaces the
     * empty-string defaults. It always resets read to false. The type id stays null until
     * setTypeId is called.
     */
    public NewsItem(Long id, String title, String text, Date date, String link) {

        this.id = id;
        this.title = title;
        this.text = text;
        this.date = date;
        this.read = false;
        this.link = link;

    }

    private Date getDate() {
        return this.date;
    }

    public Integer getTypeId() {
        return this.typeId;
    }

    /**
     * Formats the stored date and the current time with the same two-digit day, month and year
     * pattern in the device locale. It then compares the two strings. A stored date on the current
     * calendar day at any hour gives the same string, so the localized "today" resource is
     * returned instead. Any other day returns the formatted date. Because the year has two digits,
     * dates exactly a century apart would also match.
     */
    public String getDateText(Context context) {
        String result = "";
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        result = df.format(this.getDate());
        String todayString = df.format(new Date());

        if (result.equals(todayString)) {
            result = context.getString(R.string.news_provider_date_today);
        }

        return result;
    }

    public void setTypeId(Integer type) {
        this.typeId = type;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTitle(String newsTitle) {
        this.title = newsTitle;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Long getId() {
        return id;
    }

    public void setText(String newsText) {
        this.text = newsText;
    }

    public void setRead2(boolean read) {
        this.read = read;
    }

    public String getTitle() {
        return this.title;
    }

    public void setLink(String newsLink) {
        this.link = newsLink;
    }

    public String getText() {
        return this.text;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isRead2() {
        return read;
    }

    public String getLink() {
        return link;
    }
}
