// Stand-in for SlyCalendarView's dialog (ru.slybeaver.slycalendarview, with the fork's setIsLanguageVN),
// which no registry serves: only what the app calls.
package ru.slybeaver.slycalendarview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.CalendarView;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks a day, or a range of days (a first tap sets the start, a second the end), on the system's
 * calendar view; Save hands the choice to the callback, Cancel tells it so.
 */
public class SlyCalendarDialog extends DialogFragment {
    public interface Callback {
        void onCancelled();

        void onDataSelected(Calendar firstDate, Calendar secondDate, int hours, int minutes);
    }

    private boolean single = true;
    private boolean firstMonday = true;
    private boolean languageVN;
    private Calendar start;
    private Calendar end;
    private Callback callback;
    private AlertDialog dialog;

    public SlyCalendarDialog setSingle(boolean single) {
        this.single = single;
        return this;
    }

    public SlyCalendarDialog setFirstMonday(boolean firstMonday) {
        this.firstMonday = firstMonday;
        return this;
    }

    /** Shows the calendar in Vietnamese. */
    public SlyCalendarDialog setIsLanguageVN(boolean languageVN) {
        this.languageVN = languageVN;
        return this;
    }

    public SlyCalendarDialog setStartDate(Date date) {
        start = toCalendar(date);
        return this;
    }

    public SlyCalendarDialog setEndDate(Date date) {
        end = toCalendar(date);
        return this;
    }

    public SlyCalendarDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    private static Calendar toCalendar(Date date) {
        if (date == null) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        Locale locale = languageVN ? new Locale("vi") : Locale.getDefault();
        if (languageVN) {
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        }
        // This stub shows the system CalendarView, which marks only one day, so a chosen range
        // shows only in the title, unlike the library's own calendar, which marks the whole range.
        CalendarView calendar = new CalendarView(context);
        calendar.setFirstDayOfWeek(firstMonday ? Calendar.MONDAY : Calendar.SUNDAY);
        if (start != null) calendar.setDate(start.getTimeInMillis());
        calendar.setOnDateChangeListener((view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(year, month, day);
            if (single || start == null || end != null) {
                start = picked;
                end = null;
            } else if (picked.before(start)) {
                end = start;
                start = picked;
            } else {
                end = picked;
            }
            dialog.setTitle(title(locale));
        });
        dialog = new AlertDialog.Builder(context)
                .setTitle(title(locale))
                .setView(calendar)
                .setPositiveButton(context.getString(android.R.string.ok), (d, w) -> {
                    if (callback == null) return;
                    if (start == null) callback.onCancelled();
                    else callback.onDataSelected(start, end, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
                })
                .setNegativeButton(context.getString(android.R.string.cancel), (d, w) -> {
                    if (callback != null) callback.onCancelled();
                })
                .create();
        return dialog;
    }

    private String title(Locale locale) {
        DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        if (start == null) return "";
        return end == null ? f.format(start.getTime()) : f.format(start.getTime()) + " - " + f.format(end.getTime());
    }
}
