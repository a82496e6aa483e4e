package com.dordadex.icu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TransliterationPluginStub;

@RunWith(RobolectricTestRunner.class)
public class TransliteratorHelperTest {

    private TransliteratorHelper connect() {
        TransliteratorHelper helper = new TransliteratorHelper(RuntimeEnvironment.getApplication());
        helper.open();
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    @Test
    public void pluginWritesCyrillicNameInLatinLetters() throws Exception {
        TransliterationPluginStub.install((Application) RuntimeEnvironment.getApplication());
        TransliteratorHelper helper = connect();
        assertEquals("Ivan Petrov", helper.getTransliterator().transliterate("Иван Петров"));
        helper.close();
        assertNull(helper.getTransliterator());
    }

    @Test
    public void noTransliteratorWithoutPlugin() {
        assertNull(connect().getTransliterator());
    }
}
