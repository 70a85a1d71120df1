/*
 * Keeps at most one instance per class in a static concurrent map and creates it by reflection on
 * first request, using either the no-argument constructor or a constructor that takes one String.
 * The lock-free lookup and the locked second check together mean concurrent first callers share
 * one object. When creation throws one of the caught reflection exceptions, the error is logged,
 * null is returned and nothing is cached, so the next call tries again. Remove drops a cached
 * instance, so the next request builds a fresh one.
 */
package com.tencent.crashsight.core.tools;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Singleton
{
    private static final ConcurrentMap<Class, Object> map = new ConcurrentHashMap<Class, Object>();

    public static <T> T getSingleton(Class<T> c)
    {
        // The lookup takes no lock. Creation runs under the map lock, which looks again first, so
        // threads that both found nothing share the one instance.
        Object result = map.get(c);

        if (result == null)
        {
            try
            {
                synchronized (map)
                {
                    if ((result = map.get(c)) != null) return (T) result;
                    // Needs an accessible no-argument constructor; otherwise an exception is
                    // caught below and result stays null.
                    map.put(c, result = c.newInstance());
                }
            }
            catch (InstantiationException e)
            {
                UQMLog.e(e.getMessage());
            }
            catch (IllegalAccessException e)
            {
                UQMLog.e(e.getMessage());
            }
        }

        return (T) result;
    }

    /**
     * packageName is used only when the instance is first built; later calls with another value
     * get the cached object.
     */
    public static <T> T getSingleton(Class<T> c, String packageName)
    {
        Object result = map.get(c);

        if (result == null)
        {
            try
            {
                synchronized (map)
                {
                    if ((result = map.get(c)) != null) return (T) result;
                    // Looks up a constructor taking exactly one String parameter.
                    Constructor declaredConstructor = c.getDeclaredConstructor(String.class);
                    result = declaredConstructor.newInstance(packageName);
                    map.put(c, result);
                }
            }
            catch (InstantiationException e)
            {
                UQMLog.e(e.getMessage());
            }
            catch (IllegalAccessException e)
            {
                UQMLog.e(e.getMessage());
            }
            catch (NoSuchMethodException e)
            {
                // These failures are printed rather than logged, and null is returned without
                // caching.
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return (T) result;
    }

    public static <T> void Remove(Class<T> c)
    {
        // Only removes the map entry; objects already handed out keep working, but the next call
        // creates a new instance.
        map.remove(c);
    }
}
