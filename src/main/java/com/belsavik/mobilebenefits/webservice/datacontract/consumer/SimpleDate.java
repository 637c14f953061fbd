package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * A calendar day (month 1-12) without time or zone, as date inputs post it.
 */
public class SimpleDate implements Serializable {
    public int year;
    public int month;
    public int day;

    public static SimpleDate create(Calendar calendar) {
        SimpleDate date = new SimpleDate();
        date.year = calendar.get(Calendar.YEAR);
        date.month = calendar.get(Calendar.MONTH) + 1;
        date.day = calendar.get(Calendar.DAY_OF_MONTH);
        return date;
    }

    /** Parses "yyyy-MM-dd" (anything after the day, such as a time, is ignored); null if absent. */
    static SimpleDate fromXmlDate(String xmlDate) {
        if (xmlDate == null || xmlDate.length() < 10) {
            return null;
        }
        SimpleDate date = new SimpleDate();
        date.year = Integer.parseInt(xmlDate.substring(0, 4));
        date.month = Integer.parseInt(xmlDate.substring(5, 7));
        date.day = Integer.parseInt(xmlDate.substring(8, 10));
        return date;
    }

    /** The day at midnight in the device's zone. */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar;
    }

    String toXmlDate() {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    String toDisplayString() {
        return String.format(Locale.US, "%d/%d/%d", month, day, year);
    }
}
