/*
 * Gives React Native JavaScript native HTTP calls for signing in, keeping a session alive,
 * registering the device, fetching customer data and requesting a password reset. Each method
 * opens its own HttpURLConnection to the given URL, sets headers, writes a JSON body when needed,
 * and passes results to the success callback. If an exception is thrown, fail receives its message
 * instead. The two sign-in methods copy Set-Cookie headers into Android's shared CookieManager and
 * return the merged cookie string together with the CSRF response header. The later calls take
 * that cookie and CSRF value back as arguments, so JavaScript must sign in first and pass them
 * along. A non-2xx status is not an error: it goes to success together with its code.
 */
package com.fenretia.anytime;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONObject;

public class Session extends ReactContextBaseJavaModule
{
    /**
     * Process-wide singleton, so cookies stored here are also seen by any WebView in the app, and
     * logout clears them for both.
     */
    private android.webkit.CookieManager cookieManager;

    public Session(ReactApplicationContext context)
    {
        super(context);
        this.cookieManager = android.webkit.CookieManager.getInstance();
    }

    @Override
    public String getName()
    {
        // JavaScript finds this module through NativeModules under this exact name, so renaming it
        // breaks every caller.
        return "Session";
    }

    @ReactMethod
    public void initialAuth(String domain, String apiVersion, String username, String password, Callback success, Callback fail)
    {
        try
        {
            java.net.URL mUrl = new java.net.URL(domain);
            // openConnection only prepares the connection. Nothing is sent until the output stream
            // or the response headers are first requested.
            java.net.HttpURLConnection urlConnection = (java.net.HttpURLConnection)mUrl.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("x-anytime-app-android", apiVersion);
            // Sent empty on purpose, so the server can reply with a fresh token in the same
            // header, which is read back below.
            urlConnection.setRequestProperty("X-CSRF-Token-Native-App", "");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoOutput(true);

            // JSONObject.quote escapes quotes and control characters, so a password such as a"b
            // stays a valid JSON string.
            String jsonInputString = "{\"email\": " + JSONObject.quote(username) + ",\"password\":" + JSONObject.quote(password) + "}";
            java.io.OutputStream os = urlConnection.getOutputStream();
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] input = jsonInputString.getBytes();
            os.write(input);

            String header;
            // Asking for the headers finishes the request and reads the response. For that reason
            // it must come after the body is written.
            java.util.List<String> cookiesHeader = urlConnection.getHeaderFields().get("Set-Cookie");
            if (cookiesHeader != null)
            {
                for (String cookie : cookiesHeader)
                {
                    // Cookies are stored under the URL the connection reports, which is also the
                    // key used just below to read them back.
                    cookieManager.setCookie(urlConnection.getURL().toString(), cookie);
                }
            }

            // Returns every cookie held for that URL, including ones kept from earlier calls,
            // joined as a single Cookie header value.
            header = cookieManager.getCookie(urlConnection.getURL().toString());
            int status = urlConnection.getResponseCode();
            String csrf = urlConnection.getHeaderField("X-CSRF-Token-Native-App");
            java.io.InputStream in;
            // The body of a non-2xx response can only be read from the error stream, which is null
            // when there is no body. It is still reported through success, together with its status.
            if (status >= 200 && status <= 299) {

                in = new java.io.BufferedInputStream(urlConnection.getInputStream());
            }
            else
            {
                java.io.InputStream error = urlConnection.getErrorStream();
                in = new java.io.BufferedInputStream(error != null ? error : new java.io.ByteArrayInputStream(new byte[0]));
            }
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(in));
            String response = "";
            String output;
            // readLine drops line breaks, so a body of "a\nb" is returned as "ab".
            while ((output = br.readLine()) != null) {
                response += output;
            }

            br.close();

            // JavaScript receives four arguments in this order: body, status code, cookie string
            // (null if none) and CSRF header (null if absent).
            success.invoke(response, status, header, csrf);
        }
        catch (Exception ex) {
            // getMessage can be null for some exceptions, so JavaScript may receive null here.
            fail.invoke(ex.getMessage());
            ex.printStackTrace();
        }
    }


    /**
     * Signs in with a stored login token instead of a password. Both credentials go in request
     * headers, and the PUT carries no body.
     */
    @ReactMethod
    public void tokenAuth(
            String domain,
            String apiVersion,
            String username,
            String token,
            Callback success,
            Callback fail)
    {
        try
        {
            java.net.URL mUrl = new java.net.URL(domain);
            java.net.HttpURLConnection urlConnection = (java.net.HttpURLConnection)mUrl.openConnection();
            urlConnection.setRequestMethod("PUT");
            urlConnection.setRequestProperty("x-app-login-email", username);
            urlConnection.setRequestProperty("x-app-login-token", token);
            urlConnection.setRequestProperty("X-CSRF-Token-Native-App", "");
            urlConnection.setRequestProperty("x-anytime-app-android", apiVersion);

            String header;
            // With no body to write, this call is what actually sends the request.
            java.util.List<String> cookiesHeader = urlConnection.getHeaderFields().get("Set-Cookie");
            if (cookiesHeader != null)
            {
                for (String cookie : cookiesHeader)
                {
                    cookieManager.setCookie(urlConnection.getURL().toString(), cookie);
                }
            }

            header = cookieManager.getCookie(urlConnection.getURL().toString());
            int status = urlConnection.getResponseCode();
            String csrf = urlConnection.getHeaderField("X-CSRF-Token-Native-App");
            java.io.InputStream in;
            if (status >= 200 && status <= 299) {

                in = new java.io.BufferedInputStream(urlConnection.getInputStream());
            }
            else
            {
                java.io.InputStream error = urlConnection.getErrorStream();
                in = new java.io.BufferedInputStream(error != null ? error : new java.io.ByteArrayInputStream(new byte[0]));
            }

            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(in));
            String response = "";
            String output;
            while ((output = br.readLine()) != null) {
                response += output;
            }

            br.close();

            success.invoke(response, status, header, csrf);
        }
        catch (Exception ex) {
            fail.invoke(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Registers this device with the server, using the cookie and CSRF value obtained from a
     * sign-in call.
     */
    @ReactMethod
    public void sendDeviceInfos(
            String domain,
            String csrf,
            String cookie,
            String version,
            String token,
            Callback success,
            Callback fail)
    {
        try
        {
            java.net.URL mUrl = new java.net.URL(domain);
            java.net.HttpURLConnection urlConnection = (java.net.HttpURLConnection)mUrl.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("X-CSRF-Token-Native-App", csrf);
            urlConnection.setRequestProperty("Cookie", cookie);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoOutput(true);
            String deviceOsVersion = android.os.Build.VERSION.RELEASE;
            String deviceType = android.os.Build.BRAND + " " + android.os.Build.MODEL;
            // ANDROID_ID is a per-device identifier exposed by Android settings. It identifies
            // this installation to the server.
            String deviceId = android.provider.Settings.Secure.getString(
                    getReactApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            String jsonInputString = "{\"deviceId\": " + JSONObject.quote(deviceId) + ",\"version\":" + JSONObject.quote(version)
                    + ", \"firebaseToken\":" + JSONObject.quote(token)
                    + ", \"deviceOsVersion\":" + JSONObject.quote(deviceOsVersion)
                    + ", \"deviceType\":" + JSONObject.quote(deviceType) + "}";
            java.io.OutputStream os = urlConnection.getOutputStream();
            byte[] input = jsonInputString.getBytes();
            os.write(input);
            // Only the status and the refreshed CSRF header are read. The response body is
            // ignored.
            int status = urlConnection.getResponseCode();
            String rescsrf = urlConnection.getHeaderField("X-CSRF-Token-Native-App");
            urlConnection.disconnect();

            // The JSON body that was sent is passed back to JavaScript along with the status and
            // CSRF value.
            success.invoke(
                    status,
                    rescsrf,
                    jsonInputString);
        }
        catch (Exception ex) {
            fail.invoke(ex.getMessage());
            ex.printStackTrace();
        }
    }

    @ReactMethod
    public void logout()
    {
        // Clears every stored cookie without waiting for completion, since the null callback means
        // no completion notice is requested. Session values already held by JavaScript are
        // untouched.
        cookieManager.removeAllCookies(null);
    }

    /**
     * Pings the server with the current session so it does not expire. The caller should keep the
     * returned CSRF value for later calls.
     */
    @ReactMethod
    public void keepAlive(
            String domain,
            String csrf,
            String cookie,
            Callback success,
            Callback fail)
    {
        try
        {
            java.net.URL mUrl = new java.net.URL(domain);
            java.net.HttpURLConnection urlConnection = (java.net.HttpURLConnection)mUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("X-CSRF-Token-Native-App", csrf);
            urlConnection.setRequestProperty("Cookie", cookie);

            int status = urlConnection.getResponseCode();
            String rescsrf = urlConnection.getHeaderField("X-CSRF-Token-Native-App");
            urlConnection.disconnect();
            success.invoke(status, rescsrf);
        }
        catch (Exception ex) {
            fail.invoke(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the sign-in calls, this stores no cookies and returns no CSRF value, only the body
     * and status.
     */
    @ReactMethod
    public void getCustomer(
            String domain,
            String csrf,
            String cookie,
            Callback success,
            Callback fail)
    {
        try
        {
            java.net.URL mUrl = new java.net.URL(domain);
            java.net.HttpURLConnection urlConnection = (java.net.HttpURLConnection)mUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("X-CSRF-Token-Native-App", csrf);
            urlConnection.setRequestProperty("Cookie", cookie);

            int status = urlConnection.getResponseCode();
            java.io.InputStream in;
            if (status >= 200 && status <= 299) {

                in = new java.io.BufferedInputStream(urlConnection.getInputStream());
            }
            else
            {
                java.io.InputStream error = urlConnection.getErrorStream();
                in = new java.io.BufferedInputStream(error != null ? error : new java.io.ByteArrayInputStream(new byte[0]));
            }

            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(in));
            String response = "";
            String output;
            while ((output = br.readLine()) != null) {
                response += output;
            }

            br.close();

            success.invoke(response, status);
        }
        catch (Exception ex) {
            fail.invoke(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Sends no session headers, so it can be used before signing in.
     */
    @ReactMethod
    public void ResetPassword(
            String domain,
            String email,
            Callback success,
            Callback fail)
    {
        try
        {
            java.net.URL url = new java.net.URL(domain);
            java.net.HttpURLConnection con = (java.net.HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            String jsonInputString = "{\"email\":" + JSONObject.quote(email) + "}";

            // The inner catch reports write failures and returns at once, so fail is never called
            // twice for one request.
            try {
                java.io.OutputStream os = con.getOutputStream();
                byte[] input = jsonInputString.getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            catch (Exception ex) {
                fail.invoke(ex.getMessage());
                return;
            }
            // Only the status code reaches JavaScript. The response body is never read.
            int code = con.getResponseCode();
            success.invoke(code);
        }
        catch (Exception ex) {
            fail.invoke(ex.getMessage());
            ex.printStackTrace();
        }
    }
}
