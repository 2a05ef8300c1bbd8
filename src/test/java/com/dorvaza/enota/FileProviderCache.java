/*
 * Empties, by reflection, the private static sCache map inside androidx FileProvider. Any
 * reflective failure is rethrown unchecked, so the calling test fails in its setUp.
 */
package com.dorvaza.enota;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test helper: FileProvider caches its roots in a static map, while Robolectric gives each test a new
 * files folder; clearing the cache before a test keeps getUriForFile working across tests.
 */
public final class FileProviderCache {
    private FileProviderCache() {
    }

    public static void clear() {
        try {
            Field f = FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
