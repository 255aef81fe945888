/*
 * Holds a responsible's values and decides when a payment notification is due. needsNotification
 * first asks isDueToday, which reads the bundled calendar resource through loadCalendar and
 * matches the last character of the nis against its items. It then requires a one-day gap since
 * timeLastNotification. markViewed writes the current time in seconds as timeLastOn through
 * ResponsibleBD, and Tab supplies the titles of the two responsible tabs.
 */
package com.garvinor.bolsafamilia.mvc;

import com.garvinor.bolsafamilia.R;

import core.TaskFailure;
import core.storage.FileStorage;
import core.storage.XmlDocument;
import core.mvc.ValueBase;
import core.g.FileUtils;
import core.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ResponsibleVO extends ValueBase
{
    public ResponsibleVO() { super(); }

    public void markViewed()
    {
        // Without an id the update would have no row to target, so a TaskFailure is thrown
        // instead.
        if (! hasKeys(new String[]{"id"}))
            throw new TaskFailure();

        (new ResponsibleBD(new ResponsibleVO().set("id", get("id")).set("timeLastOn", (int)Math.floor(Calendar.getInstance().getTimeInMillis() / 1000)))).update();
    }

    private boolean isDueToday()
    {
        String nis = get("nis").toString();
        // Only the final character is compared, so a nis ending in 7 matches the items whose
        // lastNumber is 7.
        String lastNumber = nis.substring(nis.length() - 1);
        List<String> days = new ArrayList<String>();
        XmlDocument doc = loadCalendar();

        // collect the payment days listed for the last digit of the nis
        for (int i = 0, cnt = doc.getInt("item"); i != cnt; i++)
        {
            if (doc.get(String.format(Locale.getDefault(), "item[%d]/lastNumber", i + 1)).equalsIgnoreCase(lastNumber))
                days.add(doc.get(String.format(Locale.getDefault(), "item[%d]/date", i + 1)));
        }

        Calendar now = Calendar.getInstance();

        // Calendar dates are compared as day/month text, e.g. 5 March becomes "05/03";
        // Calendar.MONTH is 0-based, hence the + 1.
        return days.contains(String.format(Locale.getDefault(), "%02d/%02d", now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1));
    }

    public boolean needsNotification()
    {
        boolean notify = false;
        long now = (int)Math.floor(Calendar.getInstance().getTimeInMillis() / 1000);
        long timeNotifyLast = 0;

        if (isDueToday())
        {
            timeNotifyLast = get("timeLastNotification").asLong();

            // Notification is allowed once at least 86400 seconds have passed, e.g. last notified
            // at 1000 means now must reach 87400.
            if ((timeNotifyLast + (24 * 60 * 60)) <= now)
                notify = true;
        }

        return notify;
    }

    private XmlDocument loadCalendar()
    {
        // the raw calendar resource is copied to a temporary file, read back and deleted
        File file = new File(FileStorage.getDirectory(), "calendar.xml");
        FileUtils.saveRawResource(R.raw.calendar, file);
        byte[] xmlBytes = FileUtils.readBytes(file);
        String xml = new String(xmlBytes);
        file.delete();

        return new XmlDocument(xml);
    }

    public static enum Tab
    {
        DETAILS(0) ,HISTORY(1);

        private int index;

        private Tab(int index) { setIndex(index); }

        private void setIndex(int index) { this.index = index; }
        public int getIndex() { return this.index; }

        /**
         * The enum index selects the title from the responsibleTabs string array, so DETAILS takes
         * entry 0 and HISTORY entry 1.
         */
        public String getTitle() { return AppContext.getInstance().getActivity().getResources().getStringArray(R.array.responsibleTabs)[getIndex()]; }
    }
}
