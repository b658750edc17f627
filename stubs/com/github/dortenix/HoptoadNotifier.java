/*
 * Plain stand-in for the Hoptoad error reporting service: nothing is sent; each notice is written
 * to the log instead.
 */
package com.github.dortenix;

import android.util.Log;

/**
 * Logs error notices.
 */
public class HoptoadNotifier implements HoptoadNotify {

    private static final String TAG = "HoptoadNotifier";

    /**
     * @return 0, as nothing was sent.
     */
    @Override
    public int notify(final HoptoadNotice notice) {
        final StringBuilder report = new StringBuilder();
        report.append(notice.environment()).append(": ").append(notice.errorClass()).append(": ")
                .append(notice.errorMessage());
        for (final String line : notice.backtrace()) {
            report.append("\n\tat ").append(line);
        }
        // Only logs, whereas a Hoptoad notifier posts the notice to the Hoptoad service.
        Log.e(TAG, report.toString());
        return 0;
    }
}
