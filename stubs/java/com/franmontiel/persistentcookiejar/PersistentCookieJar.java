/*
 * Stand-in for the persistent cookie jar library, which no registry here serves: a small working
 * replacement with only the members this app calls. Cookies live in the cache while the process
 * runs; the persistent ones are also written through the persistor, so a session survives a restart.
 */
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements CookieJar {

    private final SetCookieCache cache;
    private final SharedPrefsCookiePersistor persistor;

    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        cache.addAll(persistor.loadAll());
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);
        persistor.saveAll(cookies);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<>();
        List<Cookie> expired = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Cookie cookie : cache.getAll()) {
            if (cookie.expiresAt() < now)
                expired.add(cookie);
            else if (cookie.matches(url))
                matching.add(cookie);
        }
        cache.removeAll(expired);
        persistor.removeAll(expired);
        return matching;
    }

    public synchronized void clear() {
        cache.clear();
        persistor.clear();
    }
}
