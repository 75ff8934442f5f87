// Stand-in for the CustomDatePicker widget (com.liuwan.customdatepicker), which no registry here
// serves. Written from HistoryActivity's and DebugHistoryActivity's calls: a dialog with the
// platform DatePicker (and TimePicker when specific time is shown) limited to the given range,
// handing the pick back as "yyyy-MM-dd HH:mm".
package com.liuwan.customdatepicker.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the range and start time as yyyy-MM-dd HH:mm, using the current time when parsing fails.
 * The dialog bounds its date picker to the range and adds a 24-hour time picker only if specific
 * time is on. OK passes the formatted pick to the handler.
 */
public class CustomDatePicker {
    public interface ResultHandler {
        void handle(String time);
    }

    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private final Context context;
    private final ResultHandler handler;
    private final Date startDate, endDate;
    private boolean specificTime = true;

    public CustomDatePicker(Context context, ResultHandler handler, String startDate, String endDate) {
        this.context = context;
        this.handler = handler;
        this.startDate = parse(startDate);
        this.endDate = parse(endDate);
    }

    public void showSpecificTime(boolean show) {
        specificTime = show;
    }

    // The platform pickers have no loop setting; they never wrap past the range.
    public void setIsLoop(boolean isLoop) {
    }

    public void show(String time) {
        final Calendar c = Calendar.getInstance();
        c.setTime(parse(time));
        final Dialog dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(context);
        datePicker.setMinDate(startDate.getTime());
        datePicker.setMaxDate(endDate.getTime());
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        layout.addView(datePicker);
        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(c.get(Calendar.MINUTE));
        if (specificTime) layout.addView(timePicker);
        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getHour(), timePicker.getMinute());
                dialog.dismiss();
                handler.handle(sdf.format(c.getTime()));
            }
        });
        layout.addView(ok);
        dialog.setContentView(layout);
        dialog.show();
    }

    private Date parse(String time) {
        try {
            return sdf.parse(time);
        } catch (ParseException e) {
            return new Date();
        }
    }
}
