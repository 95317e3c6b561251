package com.dradato.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomLogTest {

    /** The log records only while the user has it switched on; switching off removes it. */
    @Test
    public void logsOnlyWhileSwitchedOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File log = new File(context.getCacheDir(), "TrellLog.txt");

        CustomLog.deleteCustomLogFile(context);
        CustomLog.writeCustomLog("before switching on");
        assertFalse(log.exists());

        CustomLog.createCustomLogFile(context);
        CustomLog.writeCustomLog("while switched on");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains("while switched on"));
        assertFalse(text.contains("before switching on"));

        CustomLog.deleteCustomLogFile(context);
        CustomLog.writeCustomLog("after switching off");
        assertFalse(log.exists());
    }
}
