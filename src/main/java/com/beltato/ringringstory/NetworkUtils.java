/*
 * Static HTTP helpers: URL escaping, opening a connection while checking each redirect, form and
 * raw POST, PUT and GET that return the response body as one string, and a cached API token
 * fetched by POST. The request helpers pass the URL through disableSecurity, log headers and
 * replies, disconnect in finally, and return null instead of throwing on failure. getApiToken
 * keeps its token and fetch time in static fields shared by every caller.
 */
package com.beltato.ringringstory;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * Miscellaneous functions for downloading/uploading content from a URL
 */
public class NetworkUtils {

    /**
     * Replace unsafe chars in links with escaped versions
     * @param url String
     * @return url String
     */
    public static String escapeUrl(String url) {
        // Only spaces and hashes are escaped: "a b#c" becomes "a%20b%23c"; other characters pass
        // unchanged.
        return url.replace(" ", "%20").replace("#", "%23");
    }

    /**
     * HTTPS stays HTTPS on every phone: the url is returned as it is
     * @param url String
     * @return url String
     */
    public static String disableSecurity(String url) {
        return url;
    }

    /**
     * Open connection and follow up to 5 http/https redirects
     * @param connection URLConnection
     * @return the final connection together with its input stream
     * @throws IOException
     */
    public static RedirectConnection openConnection(URLConnection connection) throws IOException {
        // Turns off automatic redirects so each hop is checked. A status from 300 to 307, other
        // than 304 and 306, is followed only to an http or https target given by a Location
        // header, or the method throws SecurityException. depth counts hops already followed, so
        // up to five redirects succeed and the sixth throws. A 308 is outside the range and is
        // returned as the final response.
        int depth=0;
        URLConnection con = connection;

        while(true) {
            boolean redir = false;

            if (con instanceof HttpURLConnection) {
                ((HttpURLConnection)con).setInstanceFollowRedirects(false);
            }
            // For HTTP this sends the request, and a status of 400 or more throws IOException
            // here, before the status check.
            InputStream stream = con.getInputStream();

            if (con instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection)con;
                int stat = http.getResponseCode();
                if ( stat >= 300 && stat <= 307 && stat != 306 &&
                        stat != HttpURLConnection.HTTP_NOT_MODIFIED) {

                    URL base = http.getURL();
                    String location = http.getHeaderField("Location");
                    URL target = null;
                    if (location != null) {
                        // Resolving against the URL that answered lets relative Location values
                        // work.
                        target = new URL(base, location);
                    }
                    http.disconnect();

                    if (target == null || !(target.getProtocol().equals("http")
                            || target.getProtocol().equals("https"))
                            || depth >= 5) {
                        throw new SecurityException("illegal URL redirect");
                    }
                    Log.d("ASS","Redirect");
                    redir = true;
                    con = target.openConnection();
                    depth++;
                }
            }
            if (redir){
                continue;
            }
            // The caller gets both the stream and the final connection, so it can read the body
            // and then disconnect that last hop.
            RedirectConnection ret = new RedirectConnection();
            ret.stream = stream;
            ret.connection = con;
            return ret;
        }
    }

    /**
     * Connection object with stream - included because we need to keep track of the connection object
     */
    public static class RedirectConnection {
        public URLConnection connection;
        public InputStream stream;
    }

    /**
     * Post via HTTP with parameters
     * @param url String
     * @param parameters Hashtable<String, String>
     * @param headers Hashtable<String, String>
     * @return String
     */
    public static String post(String url, Hashtable<String, String> parameters, Hashtable<String, String> headers) {
        // Builds a URL-encoded form body: each key and value is encoded as UTF-8 and the pairs are
        // joined with &. For example, a="x y" and b="1" give a=x+y&b=1, in the Hashtable's
        // iteration order. Null parameters give an empty body.
        StringBuilder postData = new StringBuilder();
        if (parameters != null) {
            boolean firstParam=true;

            for (Map.Entry<String, String> param : parameters.entrySet()) {
                if (!firstParam) {
                    postData.append("&");
                }
                try {
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    firstParam=false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return post(url, postData.toString(), headers);
    }

    //Public HTTP Post Method
    public static String post(String queryUrl, String postData, Hashtable<String, String> headers) {

        // Sends postData as the UTF-8 body and returns the response lines joined without line
        // breaks. Any exception, including the IOException that getInputStream throws for a status
        // of 400 or more, yields null.
        queryUrl = disableSecurity(queryUrl);

        Log.d("POST", "Post to " + queryUrl);

        HttpURLConnection conn = null;
        try {
            URL url = new URL(queryUrl);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);


            if (headers != null) {
                for (String key : headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                    Log.d("POST", "Set Param:" + key + " = " + headers.get(key));
                }
            }

            // The body is written and closed before the response is read.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();

            StringBuilder ret = new StringBuilder();
            InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String s;
            while ((s = br.readLine()) != null) {
                ret.append(s);
            }
            br.close();
            is.close();

            Log.d("POST", "Ret = " + ret.toString());
            return ret.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }


    //Public HTTP Put Method
    public static String put(String queryUrl, Hashtable<String, String> headers) {
        // Sends a PUT with no body and returns the joined response lines only for a 200. Any other
        // status, or any exception, gives null; statuses of 400 or more already throw in
        // getInputStream.
        queryUrl = disableSecurity(queryUrl);

        Log.d("PUT", "Put to " + queryUrl);

        HttpURLConnection conn = null;
        try {
            URL url = new URL(queryUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("PUT");

            if (headers != null) {
                for (String key : headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                    Log.d("PUT", "Set Param:" + key + " = " + headers.get(key));
                }
            }

            StringBuilder ret = new StringBuilder();
            InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String s;
            while ((s = br.readLine()) != null) {
                ret.append(s);
            }
            br.close();
            is.close();
            // The body is read before the status is checked, so a 2xx other than 200 still
            // discards what was read.
            int responseCode = conn.getResponseCode();

            Log.d("PUT", "Ret = " + ret.toString());

            if (responseCode == HttpURLConnection.HTTP_OK) {
                return ret.toString();
            } else {
                if (responseCode > 0) {
                    Log.d("GET", conn.getResponseCode() + " Failed response = " + conn.getResponseMessage());
                    return null;
                }
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    //Public HTTP Get Method
    public static String httpGet(String queryUrl, Hashtable<String, String> headers) {
        // Same flow as put, using GET: the body is read first and returned only when the status is
        // 200.
        queryUrl = disableSecurity(queryUrl);

        Log.d("GET", "URL = " + queryUrl);

        HttpURLConnection conn = null;
        try {
            URL url = new URL(queryUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            if (headers != null) {
                for (String key : headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                    Log.d("GET", "Set Param:" + key + " = " + headers.get(key));
                }
            }

            StringBuilder ret = new StringBuilder();

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            String output;
            while ((output = br.readLine()) != null) {
                ret.append(output);
            }

            br.close();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                return ret.toString();
            } else {
                if (responseCode > 0) {
                    Log.d("GET", conn.getResponseCode() + " Failed response = " + conn.getResponseMessage());
                    return null;
                }
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GET", "Catch " + e.getMessage() + " " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /*
     * API token obtained with username/password; the cached token is reused for 150 seconds.
     */
    private static String apiToken;
    /**
     * Time the cached token was fetched; both fields must be non-null for the cache to be used.
     */
    private static Date tokenDate;

    /**
     * Returns the cached token whatever username and password are passed. Otherwise it posts them
     * as form fields and takes the token field of the JSON reply. If the request or the parsing
     * fails, or the reply lacks a token, it returns an empty string and leaves the cache
     * unchanged.
     */
    public static String getApiToken(String username, String password) {
        if (apiToken != null && tokenDate != null) {
            // 3 * 50 * 1000 is 150000 ms, so the token is reused 149999 ms after fetching and
            // refetched at 150000.
            if (new Date().getTime() - tokenDate.getTime() < 3 * 50 * 1000) {
                return apiToken;
            }
        }

        try {
            Hashtable<String, String> params = new Hashtable<>();
            params.put("username", username);
            params.put("password", password);

            // The empty header table means no extra request headers are sent.
            String res = post("https://storyapp.example/api/auth/token", params, new Hashtable<String, String>());
            JSONObject obj = new JSONObject(res);
            apiToken = obj.getString("token");
            tokenDate = new Date();

            return apiToken;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
