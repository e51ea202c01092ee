/*
 * Stand-in for the persistent cookie jar library's cache (see PersistentCookieJar): one cookie per
 * name, domain and path, a newer one replacing the older.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public static String key(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies)
            cookies.put(key(cookie), cookie);
    }

    public List<Cookie> getAll() {
        return new ArrayList<>(cookies.values());
    }

    public void removeAll(Collection<Cookie> oldCookies) {
        for (Cookie cookie : oldCookies)
            cookies.remove(key(cookie));
    }

    public void clear() {
        cookies.clear();
    }
}
