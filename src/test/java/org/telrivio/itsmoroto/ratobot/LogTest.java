/*
 * Checks the error log kept in the app's files directory. handleException shows an ERROR dialog
 * and appends a timestamped stack trace to rato_err.log. After the log is padded by 500000 bytes,
 * the next error moves it to rato_err.1.log and starts a fresh one. The send-log menu item either
 * reports that there is nothing to send, or zips both logs and offers the zip through a share
 * chooser.
 */
package org.telrivio.itsmoroto.ratobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class LogTest extends AppHarness {
    private File file(String name) {
        return new File(activity.getFilesDir(), name);
    }

    @Test
    public void errorsAreLoggedShownAndRotated() throws Exception {
        start("ratobot", "10");
        MainActivity.handleException(new IllegalStateException("fallo de prueba"));
        assertEquals("ERROR", shadowOf(dialog()).getTitle().toString());
        assertEquals("java.lang.IllegalStateException: fallo de prueba", dialogMessage());
        String log = new String(Files.readAllBytes(file("rato_err.log").toPath()));
        // Each entry is yyyy/MM/dd HH:mm:ss: followed by the exception and its tab-indented
        // frames; (?s) lets .* run across the newlines.
        assertTrue(log.matches("(?s)\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d: java.lang.IllegalStateException: fallo de prueba\n\tat .*"));

        try (FileOutputStream out = new FileOutputStream(file("rato_err.log"), true)) {
            // Pads the log with 500000 zero bytes so that the next write rotates it.
            out.write(new byte[500000]);
        }
        MainActivity.handleException(new IllegalStateException("tras rotar"));
        // The rotated file keeps the padding, so it exceeds 500000 bytes, and the new error goes
        // into a fresh rato_err.log.
        assertTrue(file("rato_err.1.log").length() > 500000);
        assertTrue(new String(Files.readAllBytes(file("rato_err.log").toPath())).contains("tras rotar"));
    }

    @Test
    public void sendLogsZipsThemIntoAShareChooser() throws Exception {
        start("ratobot", "10");
        shadowOf(activity).clickMenuItem(R.id.menu_item_sendlog);
        // With no log files there is only a dialog, and no intent is started.
        assertEquals("No hay errores para enviar.", dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        MainActivity.handleException(new IllegalStateException("fallo"));
        // An older log is written so that the zip must hold both files.
        Files.write(file("rato_err.1.log").toPath(), "anterior".getBytes());
        shadowOf(activity).clickMenuItem(R.id.menu_item_sendlog);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        // The zip is shared through a content URI under the logs path.
        assertEquals(Uri.parse("content://org.telrivio.itsmoroto.ratobot/logs/rato_logs.zip"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(file("rato_logs.zip")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        // The entry order, current log first, is part of the check.
        assertEquals(List.of("rato_err.log", "rato_err.1.log"), names);
    }
}
