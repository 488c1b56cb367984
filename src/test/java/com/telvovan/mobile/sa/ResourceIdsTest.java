package com.telvovan.mobile.sa;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The committed R.java is the one compiled: every id in it must be the id aapt packaged for that
 * name (res/values/public.xml pins them).
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void packagedIdsEqualCommittedR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			if (type == R.styleable.class) {
				continue;
			}
			for (Field f : type.getFields()) {
				String name = type.getSimpleName() + "/" + f.getName();
				assertEquals(name, f.getInt(null), res.getIdentifier(f.getName(), type.getSimpleName(), "com.telvovan.mobile.sa"));
				checked++;
			}
		}
		assertEquals(195, checked);
	}
}
