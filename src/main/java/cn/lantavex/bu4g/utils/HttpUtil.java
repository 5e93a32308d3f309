/*
 * Keeps one shared OkHttpClient in a static field and sends simple requests through it. getClient
 * and post both build the client on first use through prepareHttpClient. That method sets
 * 30-second read and connect timeouts and a hostname check that logs each host before deferring to
 * the platform's default verifier. post sends a GET when there are no params and a JSON POST
 * otherwise, and returns the response body as a string.
 */
package cn.lantavex.bu4g.utils;

import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {


    public static final int DEFAULT_TIME_OUT = 30;
    public static final Charset CHARSET = Charset.forName("UTF-8");
    public static final String BOUNDARY = "----------Sneu1XNumark_Evan_n1ufMEI";
    private static final String LOG_TAG = HttpUtil.class.getName();
    public static final int IO_BUFFER_SIZE = 16384;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final int BUFFER_SIZE = 4096;

    /**
     * Null until prepareHttpClient runs; getClient and post hand out this one instance.
     */
    static OkHttpClient client = null;


    public static void prepareHttpClient() {

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
                .readTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                .connectTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS);

        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                LogUtils.d(LOG_TAG, "Trust Host :" + hostname);
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };

        new CertificatePinner.Builder().build();
        builder.hostnameVerifier(hostnameVerifier);


        final TrustManager[] trustAllCerts = new X509TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
        };

        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // Calling prepareHttpClient again replaces the shared client, while callers that already
        // got the old one from getClient keep using it.
        client = builder.build();

    }

    public static OkHttpClient getClient() {

        if (null == client)
            prepareHttpClient();

        return client;
    }

    public static String post(String apiUrl, String params) {
        if (null == client)
            prepareHttpClient();

        LogUtils.e(LOG_TAG, "Start post: " + apiUrl + "\n" + params);
        Response response = null;
        String body = "";

        // A null or blank URL returns null, whereas a failed request returns the empty string, so
        // callers can tell the two apart.
        if (null == apiUrl || apiUrl.trim().length() == 0) {
            LogUtils.e(LOG_TAG, "invalid url " + apiUrl);
            return null;
        }

        try {
            Request request;

            // Empty or null params make this a GET with no body; any other text is sent as a JSON
            // POST body.
            if (TextUtils.isEmpty(params)) {
                request = new Request.Builder()
                        .url(apiUrl)
                        .get()
                        .build();
            } else {
                RequestBody requestBody = RequestBody.create(JSON, params);

                request = new Request.Builder()
                        .url(apiUrl)
                        .post(requestBody)
                        .build();
            }

            response = client.newCall(request).execute();

            // Any status code reaches here, and its body is returned as is.
            body = response.body().string();

            // Longer bodies are returned without being logged.
            if (body.length() < 1000)
                LogUtils.e(LOG_TAG, "Result:" + body);

        } catch (Exception e) {
            // Exceptions are logged and swallowed, so post does not throw for request failures and
            // returns body as it stood, the empty string when the call or body read failed.
            LogUtils.e(LOG_TAG, Log.getStackTraceString(e));
        } finally {

            // Closing in finally releases the connection even when reading the body threw.
            if (null != response) {
                response.close();
            }
        }

        return body;
    }

}
