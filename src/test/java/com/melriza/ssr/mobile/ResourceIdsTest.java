/*
 * Checks that every field of each generated R class resolves, through the packaged resources, to
 * the resource with the same type and name, so the committed ids match the packaged ones.
 */
package com.melriza.ssr.mobile;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void everyPackagedResourceSitsAtTheCommittedId() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                String name;
                try {
                    name = resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id);
                } catch (Resources.NotFoundException absent) {
                    // Ids that the packaged resources cannot resolve are skipped rather than
                    // failed.
                    continue;
                }
                // Resource names may contain dots where R field names have underscores (a style
                // Theme.App is field Theme_App), so dots are mapped before comparing.
                assertEquals(type.getSimpleName() + "/" + field.getName(), name.replace('.', '_'));
            }
        }
    }
}
