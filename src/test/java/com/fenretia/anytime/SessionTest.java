/*
 * Exercises Session, taken from SessionPackage as React Native would take it, against a
 * MockWebServer under Robolectric. Each test queues canned responses, makes a call, then checks
 * the request the server recorded and the arguments gathered by the success and fail callbacks.
 * The server answers from its queue in order whatever the path, so every method is pointed at the
 * same URL. Cookies live in CookieManager, which tearDown empties so that the cookie checks in one
 * test only see what that test's own login stored.
 */
package com.fenretia.anytime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
    /**
     * JUnit builds a new test object for each method, so every test gets its own server, which
     * setUp starts and tearDown stops.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Collects each callback invocation's arguments in call order. onlySuccess removes what it
     * checks, so a test can make a second call and inspect it the same way.
     */
    private final List<Object[]> succeeded = new ArrayList<>();
    private final List<Object[]> failed = new ArrayList<>();
    private final Callback success = args -> succeeded.add(args);
    private final Callback fail = args -> failed.add(args);
    private Session session;
    private String url;

    @Before
    public void setUp() throws Exception
    {
        server.start();
        url = server.url("/login").toString();
        session = sessionModule();
    }

    /** The module that React Native finds as "Session" in SessionPackage. */
    static Session sessionModule()
    {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        for (NativeModule module : new SessionPackage().createNativeModules(context))
        {
            if (module.getName().equals("Session"))
            {
                return (Session) module;
            }
        }
        // Only reached when the package offers no module named "Session"; callers then fail on the
        // null.
        return null;
    }

    @After
    public void tearDown() throws Exception
    {
        // The null callback means nothing is notified when the removal finishes.
        CookieManager.getInstance().removeAllCookies(null);
        server.shutdown();
    }

    private Object[] onlySuccess()
    {
        // Requires exactly one call to success and none to fail. An HTTP error status such as 401
        // still counts as success here.
        assertEquals(0, failed.size());
        assertEquals(1, succeeded.size());
        return succeeded.remove(0);
    }

    /** The cookie header that CookieManager holds for the URL, once both login cookies are in it. */
    private String storedCookies()
    {
        String cookies = CookieManager.getInstance().getCookie(url);
        // Both Set-Cookie headers from loggedIn must have been stored, not just the first. The
        // returned header, in whatever order CookieManager joins the cookies, is what the auth
        // callbacks must pass back as their third argument.
        assertTrue(cookies.contains("session=s1") && cookies.contains("theme=dark"));
        return cookies;
    }

    private MockResponse loggedIn(String body)
    {
        // Builds a 200 login reply with two cookies and CSRF token t1, which the auth tests expect
        // as the fourth callback argument.
        return new MockResponse().setBody(body)
                .addHeader("Set-Cookie", "session=s1; Path=/")
                .addHeader("Set-Cookie", "theme=dark; Path=/")
                .addHeader("X-CSRF-Token-Native-App", "t1");
    }

    @Test
    public void initialAuthPostsQuotedCredentialsAndReportsEvenA401() throws Exception
    {
        server.enqueue(loggedIn("{\"token\":\"k\"}"));
        // Queued second, so it answers the second initialAuth call below.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"error\":\"bad\"}"));

        // The quote in the e-mail and the backslash in the password only come back intact from the
        // JSON parse below if the request body escapes them.
        session.initialAuth(url, "8.6.0", "a\"b@c.d", "p\\w", success, fail);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("8.6.0", request.getHeader("x-anytime-app-android"));
        assertEquals("application/json", request.getHeader("Content-Type"));
        JSONObject sent = new JSONObject(request.getBody().readUtf8());
        assertEquals("a\"b@c.d", sent.getString("email"));
        assertEquals("p\\w", sent.getString("password"));
        // MockResponse defaults to status 200. The expected arguments are body, status, stored
        // cookie header and CSRF token.
        assertArrayEquals(new Object[] {"{\"token\":\"k\"}", 200, storedCookies(), "t1"}, onlySuccess());

        session.initialAuth(url, "8.6.0", "a@b.c", "wrong", success, fail);
        // A 401 still goes to success with its body and status. Fail is expected only when no HTTP
        // reply arrives, as errorsGoToFailOnce shows.
        Object[] denied = onlySuccess();
        assertEquals("{\"error\":\"bad\"}", denied[0]);
        assertEquals(401, denied[1]);
    }

    @Test
    public void tokenAuthPutsEmailAndTokenHeaders() throws Exception
    {
        server.enqueue(loggedIn("{\"token\":\"k2\"}"));

        session.tokenAuth(url, "8.6.0", "a@b.c", "k", success, fail);
        RecordedRequest request = server.takeRequest();
        // Token login sends its e-mail and token as headers on a PUT, and the callback gets the
        // same four-argument shape as initialAuth.
        assertEquals("PUT", request.getMethod());
        assertEquals("a@b.c", request.getHeader("x-app-login-email"));
        assertEquals("k", request.getHeader("x-app-login-token"));
        assertArrayEquals(new Object[] {"{\"token\":\"k2\"}", 200, storedCookies(), "t1"}, onlySuccess());
    }

    @Test
    public void sendDeviceInfosPostsTheJsonItReturns() throws Exception
    {
        // Fixes the secure Android id so the deviceId field can be compared exactly.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The trailing quote in the model checks that deviceType is escaped as well; it is
        // expected to read Build.BRAND, a space, then the model.
        ShadowBuild.setModel("Tab 10.1\"");
        // Replies 201 with no body; t2 is the refreshed CSRF token expected as the second
        // argument.
        server.enqueue(new MockResponse().setResponseCode(201).addHeader("X-CSRF-Token-Native-App", "t2"));

        session.sendDeviceInfos(url, "t1", "session=s1", "8.6.0", "fcm", success, fail);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("t1", request.getHeader("X-CSRF-Token-Native-App"));
        assertEquals("session=s1", request.getHeader("Cookie"));
        Object[] result = onlySuccess();
        // The third argument must equal the exact body on the wire, so the JSON reported back is
        // the JSON that was sent.
        assertArrayEquals(new Object[] {201, "t2", request.getBody().readUtf8()}, result);
        JSONObject sent = new JSONObject((String) result[2]);
        assertEquals("fcm", sent.getString("firebaseToken"));
        assertEquals("9774d56d682e549c", sent.getString("deviceId"));
        assertEquals(Build.BRAND + " Tab 10.1\"", sent.getString("deviceType"));
    }

    @Test
    public void keepAliveGetsWithSessionHeaders() throws Exception
    {
        server.enqueue(new MockResponse().addHeader("X-CSRF-Token-Native-App", "t2"));

        session.keepAlive(url, "t1", "session=s1", success, fail);
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("t1", request.getHeader("X-CSRF-Token-Native-App"));
        assertEquals("session=s1", request.getHeader("Cookie"));
        // keepAlive must report the status and the new token t2, not the t1 it sent, so a caller
        // can carry the newer token forward.
        assertArrayEquals(new Object[] {200, "t2"}, onlySuccess());
    }

    @Test
    public void getCustomerReturnsTheBody() throws Exception
    {
        server.enqueue(new MockResponse().setBody("{\"email\":\"a@b.c\"}"));

        session.getCustomer(url, "t1", "session=s1", success, fail);
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("t1", request.getHeader("X-CSRF-Token-Native-App"));
        assertEquals("session=s1", request.getHeader("Cookie"));
        // Only the body and status come back here, with no CSRF token.
        assertArrayEquals(new Object[] {"{\"email\":\"a@b.c\"}", 200}, onlySuccess());
    }

    @Test
    public void resetPasswordPostsTheEmail() throws Exception
    {
        server.enqueue(new MockResponse().setResponseCode(204));

        session.ResetPassword(url, "a\"b@c.d", success, fail);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("a\"b@c.d", new JSONObject(request.getBody().readUtf8()).getString("email"));
        // ResetPassword hands back the status alone.
        assertArrayEquals(new Object[] {204}, onlySuccess());
    }

    @Test
    public void logoutClearsTheLoginCookies()
    {
        server.enqueue(loggedIn("{}"));
        session.initialAuth(url, "8.6.0", "a@b.c", "pw", success, fail);
        // Confirms the cookies were stored first, so the null after logout shows they were removed
        // rather than never set.
        storedCookies();

        session.logout();
        // With no cookie left for the URL, getCookie gives null rather than an empty string.
        assertNull(CookieManager.getInstance().getCookie(url));
    }

    @Test
    public void errorsGoToFailOnce() throws Exception
    {
        // With no scheme the call fails before any request, so nothing is queued. The fail
        // callback gets the error message as its first argument.
        session.keepAlive("example.invalid/keepalive", "t1", "session=s1", success, fail);
        assertEquals(0, succeeded.size());
        assertEquals(1, failed.size());
        assertEquals("no protocol: example.invalid/keepalive", failed.remove(0)[0]);

        // With the server down the connection itself fails, and that too must reach fail exactly
        // once and success never.
        server.shutdown();
        session.ResetPassword(url, "a@b.c", success, fail);
        assertEquals(0, succeeded.size());
        assertEquals(1, failed.size());
    }
}
