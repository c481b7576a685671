/*
 * Fetches a URL with a plain HTTP GET and returns the whole reply body as one UTF-8 string, with a
 * 2000 ms connect and 5000 ms read limit. Any error yields the literal string "failure" rather
 * than an exception, so callers such as PrivateMsg.getInputStream must test for that value.
 */
package com.tortetec.msg;

import com.obmevo.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

public class HttpRequest {
	private static final String TAG = "WCD_APP_" + "HttpRequest";

    public static String sendGet(String url) {
        BufferedReader in = null;
        String result = "";
        try {
            URL realUrl = new URL(url);
            URLConnection connection = realUrl.openConnection();
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");

            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

            // Bounds the connect phase at 2000 ms, and each wait for reply data at 5000 ms, so a
            // device that stalls mid-reply gives "failure" instead of a hang.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            if(inputStream == null) {
                Log.e(TAG,"inputStream is null!!");
            }

            in = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")));
            String line;
            while ((line = in.readLine()) != null) {
                // readLine drops line terminators, so a reply "a\nb" comes back as "ab"; XML
                // callers are unaffected, but line-based content loses its breaks.
                result += line;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a timeout, discards any partial text already read and
            // reports the sentinel instead.
            result = "failure";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return result;
    }
}
