package report;

import android.content.Context;

import com.belrazo.util.Log;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

/**
 * Sends ACRA's crash report to the app's log: the report, as JSON, under the tag "CrashReport".
 */
public class LogSender implements ReportSender {

    private final Context context;

    public LogSender(Context context) {
        this.context = context;
    }

    @Override
    public void send(Context context, CrashReportData report) {
        try {
            Log.e("CrashReport", "{}", report.toJSON());
        } catch (Exception e) {
            Log.e("CrashReport", "{}", report);
        }
    }
}
