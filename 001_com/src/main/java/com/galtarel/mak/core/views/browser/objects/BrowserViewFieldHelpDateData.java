/*
 * Holds the from and to bounds of a date-time filter as separate year, month, day, hour and minute
 * fields, plus a selected flag for each bound. Each bound is turned into epoch milliseconds in the
 * default time zone.
 */
package com.galtarel.mak.core.views.browser.objects;

import java.util.Calendar;

public final class BrowserViewFieldHelpDateData {
    private boolean m_isSelectedFrom;
    /**
     * Every part starts at -1, and getTimeFrom and getTimeTo pass the parts to Calendar as they
     * are, so each part of a bound should be set before its time is read.
     */
    private int m_yearFrom = -1;
    private int m_monthFrom = -1;
    private int m_dayFrom = -1;
    private int m_hourFrom = -1;
    private int m_minuteFrom = -1;
    private boolean m_isSelectedTo;
    private int m_yearTo = -1;
    private int m_monthTo = -1;
    private int m_dayTo = -1;
    private int m_hourTo = -1;
    private int m_minuteTo = -1;

    public boolean isSelectedFrom() {
        return m_isSelectedFrom;
    }
    public void setSelectedFrom(boolean isSelectedFrom) {
        m_isSelectedFrom = isSelectedFrom;
    }
    public int getYearFrom() {
        return m_yearFrom;
    }
    public void setYearFrom(int yearFrom) {
        m_yearFrom = yearFrom;
    }
    public int getMonthFrom() {
        return m_monthFrom;
    }
    public void setMonthFrom(int monthFrom) {
        m_monthFrom = monthFrom;
    }
    public int getDayFrom() {
        return m_dayFrom;
    }
    public void setDayFrom(int dayFrom) {
        m_dayFrom = dayFrom;
    }
    public int getHourFrom() {
        return m_hourFrom;
    }
    public void setHourFrom(int hourFrom) {
        m_hourFrom = hourFrom;
    }
    public int getMinutesFrom() {
        return m_minuteFrom;
    }
    public void setMinuteFrom(int minuteFrom) {
        m_minuteFrom = minuteFrom;
    }
    public boolean isSelectedTo() {
        return m_isSelectedTo;
    }
    public void setSelectedTo(boolean isSelectedTo) {
        m_isSelectedTo = isSelectedTo;
    }
    public int getYearTo() {
        return m_yearTo;
    }
    public void setYearTo(int yearTo) {
        m_yearTo = yearTo;
    }
    public int getMonthTo() {
        return m_monthTo;
    }
    public void setMonthTo(int monthTo) {
        m_monthTo = monthTo;
    }
    public int getDayTo() {
        return m_dayTo;
    }
    public void setDayTo(int dayTo) {
        m_dayTo = dayTo;
    }
    public int getHourTo() {
        return m_hourTo;
    }
    public void setHourTo(int hourTo) {
        m_hourTo = hourTo;
    }
    public int getMinutesTo() {
        return m_minuteTo;
    }
    public void setMinuteTo(int minuteTo) {
        m_minuteTo = minuteTo;
    }
    
    /**
     * The month goes straight to Calendar.set, so it is zero-based: 0 is January. The selected
     * flag is not consulted here.
     */
    public long getTimeFrom() {
        Calendar date = Calendar.getInstance();

        date.set(m_yearFrom, m_monthFrom, m_dayFrom, m_hourFrom, m_minuteFrom, 0);
        
        return date.getTimeInMillis();
    }
    
    public long getTimeTo() {
        Calendar date = Calendar.getInstance();

        // Seconds are set to 59 so the to bound covers its whole minute, against 0 for the from
        // bound; a from and to in the same minute still span it.
        date.set(m_yearTo, m_monthTo, m_dayTo, m_hourTo, m_minuteTo, 59);

        return date.getTimeInMillis();
    }
}
