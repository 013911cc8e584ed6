/*
 * Converts between URIs and an ean plus optional eanextra pair. parseEanUri takes the path segment
 * after an "ean" or "eanextra" marker and stores it in an EanCombi. buildEanUri forms an
 * android-app URI from the package name and the first accepted scheme, and parseEanUri can read
 * that URI back.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class EanUriHelper
{
	public final static class EanCombi
	{
		public String ean;
		public String eanExtra;

		@Override
		public final String toString()
		{
			return "EanCombi{" + "ean='" + ean + '\'' + ", eanExtra='" + eanExtra + '\'' + '}';
		}
	}

	public static EanCombi parseEanUri(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		String host = uri.getHost();
		if (TextUtils.equals(host, "ean"))
		{
			segments = new ArrayList<String>(segments);
			segments.add(0, "ean");
		}

		EanCombi eanCombi = new EanCombi();
		String lastSegment = "";
		// Marker matching ignores case; segments before any marker are skipped, and a field with
		// no following segment stays null.
		for (String segment : segments)
		{
			if ((segment.toLowerCase().equals("ean")) || segment.toLowerCase().equals("eanextra")) // ean or eanextra
			{
				lastSegment = segment;
				continue;
			}

			// The last marker stays in effect, so with ean/1/2 each value overwrites the previous
			// one and the result is ean=2.
			if ((lastSegment != null) && lastSegment.toLowerCase().equals("ean"))
			{
				eanCombi.ean = segment;
			}
			else if ((lastSegment != null) && lastSegment.toLowerCase().equals("eanextra"))
			{
				eanCombi.eanExtra = segment;
			}

		}

		return eanCombi;
	}

	public static Uri buildEanUri(Context context, String ean, String eanExtra)
	{
		Uri uri;
		String appPackageName = context.getApplicationContext().getPackageName();
		List<String> scheme_list = AppConfig.getAcceptedUrlSchemes(context);
		// With no accepted scheme the result is a URI parsed from the literal "YM_ERROR", not
		// null.
		if (scheme_list.size() == 0)
		{
			uri = Uri.parse("YM_ERROR");
		}
		else
		{
			// The eanextra part is left out when eanExtra is null or empty.
			String uriString = "android-app://" + appPackageName + "/" + scheme_list.get(0) + "/ean/" + ean
					+ (TextUtils.isEmpty(eanExtra) ? "" : "/eanextra/" + eanExtra);
			uri = Uri.parse(uriString);
		}

		return uri;
	}
}
