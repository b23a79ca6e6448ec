// Stand-in for the UC game SDK's follow-up URL finder (an SDK class the bundled code uses but the app does not ship).
// Finds a meta refresh URL in a page body and resolves it against the request URL; null when there is none.
package cn.uc.gamesdk.i.http;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;

public class ResponseParser {
    private static final Pattern REFRESH = Pattern.compile(
            "http-equiv\\s*=\\s*[\"']?refresh[\"']?[^>]*content\\s*=\\s*[\"']?\\d+\\s*;\\s*url\\s*=\\s*([^\"'>\\s]+)",
            Pattern.CASE_INSENSITIVE);

    public static String getNextUrl(String body, HttpResponse response, String url) {
        if (body == null) {
            return null;
        }
        Matcher m = REFRESH.matcher(body);
        if (!m.find()) {
            return null;
        }
        try {
            return new URL(new URL(url), m.group(1)).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
