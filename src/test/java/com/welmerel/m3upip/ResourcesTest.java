package com.welmerel.m3upip;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** The given R.java stays the source of ids, so the built resources must carry the same. */
    @Test
    public void builtResourceIdsMatchGivenR() throws Exception {
        Context c = Support.app();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getFields()) {
                assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null),
                        c.getResources().getIdentifier(f.getName(), type.getSimpleName(), c.getPackageName()));
            }
        }
    }
}
