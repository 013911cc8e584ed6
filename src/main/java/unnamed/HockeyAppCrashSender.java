/*
 * Acts as the ACRA ReportSender. send builds a plain-text body and posts it form-encoded with
 * OkHttp, and any failure reaches ACRA as ReportSenderException. buildReportBody puts the stack
 * trace first, then identifiers read from static fields of other classes, breadcrumb text, and
 * device and memory fields from the report.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.prirelix.tablisto.reader.app.ContentActivity;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.util.Date;

/**
 * Posts crash reports as a form to the HockeyApp crash API at the url_crash_reports config base; the
 * app id in the URL comes from the acra_form_key string resource.
 */
public final class HockeyAppCrashSender implements ReportSender
{
	private static final String NL = "\n";

	@Override
	public final void send(Context context, CrashReportData report) throws ReportSenderException
	{
		// The body is built before the try block, so an exception thrown while building it is not
		// wrapped in ReportSenderException.
		String url = AppConfig.configProperties.getProperty("url_crash_reports") + "/api/2/apps/" + context.getString(R.string.acra_form_key) + "/crashes";
        String p = buildReportBody(report);

        try
		{
            // Concatenating with "" turns a null field into the text "null" instead of leaving the
            // form field out. StringBuilder.append does the same in buildReportBody.
            RequestBody requestBody = new FormEncodingBuilder().add("raw", p).add("userID", "" + report.get(ReportField.INSTALLATION_ID))
                    .add("contact", "" + report.get(ReportField.USER_EMAIL))
                    .add("description", "" + report.get(ReportField.USER_COMMENT)).build();

            Request submitReq = new Request.Builder().url(url).post(requestBody).build();
            OkHttpClient client = new OkHttpClient();
            // execute() is synchronous and blocks the calling thread; the response is not checked,
            // and any exception from building or sending is reported as ReportSenderException.
            Response response = client.newCall(submitReq).execute();
            // Closing the body releases the resources held by the response.
            response.body().close();
        }
		catch (Exception e)
		{
			// The original exception is kept as the cause.
			throw new ReportSenderException("Crash report could not be sent", e);
		}
	}

	private static String buildReportBody(CrashReportData report)
	{
        // The Date line records when the report is sent, not when the crash happened, formatted
        // with Date.toString in the default time zone.
        Date now = new Date();

		StringBuilder p = new StringBuilder();
		// The stack trace leads the body and is followed by a blank line.
		p.append(report.get(ReportField.STACK_TRACE));
		p.append(NL).append(NL);
		// These static fields are read at send time, so they show whatever value was last stored
		// in them; a null prints as null between the quotes.
		p.append("LastOpenedDocumentUID: '").append(ContentActivity.documentLabel).append("'");
		p.append(NL);
		p.append("LastOpenedLicenseUID: '").append(ContentActivity.licenseUid).append("'");
		p.append(NL);
		p.append("LastActiveUserUID (probably): '").append(AccountManager.previousUid).append("'");
		p.append(NL).append(NL);
        // UnzipTask.errorInfo is written under the YM-Breadcrumbs label.
        p.append("YM-Breadcrumbs: '").append(UnzipTask.errorInfo).append("'");
        p.append(NL).append(NL);
        p.append("Package: ").append(report.get(ReportField.PACKAGE_NAME)).append(NL);
        p.append("Version: ").append(report.get(ReportField.APP_VERSION_CODE)).append(NL);
        p.append("Android: ").append(report.get(ReportField.ANDROID_VERSION)).append(NL);
        // The manufacturer comes from Build on the sending device; every other device line comes
        // from the report.
        p.append("Manufacturer: ").append(Build.MANUFACTURER).append(NL);
        p.append("Model: ").append(report.get(ReportField.PHONE_MODEL)).append(NL);
		p.append("Date: ").append(now).append(NL);
        p.append(NL);
		p.append("AVAILABLE_MEM_SIZE: ").append(report.get(ReportField.AVAILABLE_MEM_SIZE)).append(NL);
		p.append("TOTAL_MEM_SIZE: ").append(report.get(ReportField.TOTAL_MEM_SIZE)).append(NL);
		p.append("BRAND: ").append(report.get(ReportField.BRAND)).append(NL);
		p.append("BUILD: ").append(report.get(ReportField.BUILD)).append(NL);
		p.append("DEVICE_ID: ").append(report.get(ReportField.DEVICE_ID)).append(NL);
		p.append("DUMPSYS_MEMINFO: ").append(report.get(ReportField.DUMPSYS_MEMINFO)).append(NL);
		p.append("FILE_PATH: ").append(report.get(ReportField.FILE_PATH)).append(NL);
		p.append("APPLICATION_LOG: ").append(report.get(ReportField.APPLICATION_LOG)).append(NL);
		p.append("USER_APP_START_DATE: ").append(report.get(ReportField.USER_APP_START_DATE)).append(NL);
        p.append("USER_EMAIL: ").append(report.get(ReportField.USER_EMAIL)).append(NL);
		p.append(NL);
		return p.toString();
	}
}
