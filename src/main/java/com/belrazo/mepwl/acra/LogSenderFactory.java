/*
 * Supplies ACRA with a new LogSender built from the given context on each create call; the
 * ACRAConfiguration argument is not read.
 */
package com.belrazo.mepwl.acra;

import report.LogSender;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class LogSenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new LogSender(context);
    }
}
