/*
 * Runs the session flow in order against a live server named by system properties. It starts with
 * a password reset and a password login. The cookie header and CSRF token from that login then
 * carry the device registration, keep-alive and customer calls, followed by a token login using
 * the token from the login body, and finally logout. Every outcome comes back only through the
 * print callbacks, which also store their arguments in last.
 */
package com.fenretia.anytime;

import android.webkit.CookieManager;

import com.facebook.react.bridge.Callback;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays React Native's part: takes the "Session" module from SessionPackage and calls it as the
 * app does, printing each callback. Run it against stubs/BackendStub.java, as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExample
{
    /**
     * Holds the arguments of whichever callback ran most recently. run reads it straight after a
     * call, so it relies on that callback having already fired.
     */
    private Object[] last;

    private Callback print(String method, String callback)
    {
        return args -> {
            last = args;
            System.out.println(method + " " + callback + " " + Arrays.toString(args));
        };
    }

    @Test
    public void run() throws Exception
    {
        String url = System.getProperty("session.url");
        String email = System.getProperty("session.email");
        Session session = SessionTest.sessionModule();

        session.ResetPassword(url + "/password-reset", email, print("ResetPassword", "success"), print("ResetPassword", "fail"));
        session.initialAuth(url + "/login", BuildConfig.VERSION_NAME, email, System.getProperty("session.password"),
                print("initialAuth", "success"), print("initialAuth", "fail"));
        Object[] login = last;
        // Stops when the login went to fail, which passes fewer than four arguments, or when its
        // status is outside 200 to 299. A wrong password, for instance, arrives as success with
        // status 401 and ends the run here.
        if (login.length < 4 || (int) login[1] < 200 || (int) login[1] > 299)
        {
            return;
        }
        String cookie = (String) login[2];
        String csrf = (String) login[3];
        String firebaseToken = System.getProperty("session.firebaseToken", "example-firebase-token");
        session.sendDeviceInfos(url + "/devices", csrf, cookie, BuildConfig.VERSION_NAME, firebaseToken,
                print("sendDeviceInfos", "success"), print("sendDeviceInfos", "fail"));
        session.keepAlive(url + "/keepalive", csrf, cookie, print("keepAlive", "success"), print("keepAlive", "fail"));
        session.getCustomer(url + "/customer", csrf, cookie, print("getCustomer", "success"), print("getCustomer", "fail"));
        String token = new JSONObject((String) login[0]).getString("token");
        session.tokenAuth(url + "/login", BuildConfig.VERSION_NAME, email, token, print("tokenAuth", "success"), print("tokenAuth", "fail"));
        session.logout();
        System.out.println("logout: CookieManager holds " + CookieManager.getInstance().getCookie(url));
    }
}
