package org.telrivio.itsmoroto.ratobot;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogFile {

    /**
     * Two-file rotation: FILENAME is the current log and FILENAME2 holds the single previous
     * generation.
     */
    private final static String FILENAME = "rato_err.log";
    private final static String FILENAME2 = "rato_err.1.log";
    private static final int BUFFER = 10000;
    private final static String ZIPFILE = "rato_logs.zip";
    /**
     * Rotation happens once the current file exceeds 500,000 bytes. The check runs before each
     * append, so the file can go over by one message.
     */
    private final static long MAXSIZE = 500000L;

    private Context m_c;
    /**
     * One lock per LogFile instance; it serializes writes, rotation and zipping only within that
     * instance.
     */
    private ReentrantLock m_lock;

    // Constructor de la clase
    public LogFile(Context c) {
        m_c = c;
        m_lock = new ReentrantLock();
    }

    // Escribe el error en el archivo de log
    public void writeLog(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String stacktrace = sw.toString();
        // Every logged exception also shows a dialog, unless Functions.m_paused is set.
        Functions.showAlertDialog(m_c, "ERROR", e.toString());

        writeLog(stacktrace);
    }

    // Escribe el error en el archivo de log
    public void writeLog(String msg) {
        // Obtiene la fecha del sistema
        Date d = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Any failure while writing is swallowed, so logging never throws to the caller.
        try {
            m_lock.lock();          // Bloquea el objeto de lock
            // Primero comprueba el tamaño del archivo de log
            checkFileSize();
            FileOutputStream fos;
            // MODE_APPEND creates the file if it is missing, which starts a fresh log after
            // rotation.
            fos = m_c.openFileOutput(FILENAME, Context.MODE_APPEND);
            String s = sdf.format(d) + ": " + msg + "\n";
            fos.write(s.getBytes());
            fos.close();
        } catch (Exception ex) {
        }
        finally {
            m_lock.unlock();
        }
    }

    // Comprueba el tamaño del archivo de log y lo renombra si procede
    private void checkFileSize() {
        try {
            File fe = new File(m_c.getFilesDir(), FILENAME);
            // length() is 0 for a missing file, so no rotation happens in that case.
            if (fe.length() > MAXSIZE) {
                // Renombra
                renameLog();
            }
        }
        catch (Exception ex) {}
    }

    // Renombra los archivos de log
    private void renameLog() {
        try {
            // Borra el archivo 2
            File fe = new File(m_c.getFilesDir(), FILENAME2);
            // The old rotated file is deleted first, because File.renameTo can fail when the
            // target exists.
            if (fe.exists())
                fe.delete();
            // Renombra el archivo de log
            File fo = new File(m_c.getFilesDir(), FILENAME);
            // After this, FILENAME does not exist until the next write recreates it.
            fo.renameTo(fe);
        } catch (Exception ex) {}
    }

    // Comprime en un archivo ZIP los archivos de log
    private boolean compressLogs() {
        int iloop;
        boolean retok = false;

        try {
            // Bloquea para evitar problemas de escritura
            m_lock.lock();
            // Returns true only when the zip was written. With no current log it shows a dialog
            // and returns false, even if the rotated file exists.
            File fe = new File(m_c.getFilesDir(), FILENAME);
            // Comprueba su existencia
            if (fe.exists()) {
                // Abre el archivo de salida
                FileOutputStream dest = m_c.openFileOutput(ZIPFILE, Context.MODE_PRIVATE);
                // Archivo de salida Zip
                // MODE_PRIVATE truncates, so each call replaces the previous zip.
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                        dest));
                byte[] data = new byte[BUFFER];

                // Añade el primer archivo
                FileInputStream fi = m_c.openFileInput(FILENAME);

                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(FILENAME);
                out.putNextEntry(entry);

                // Copies in BUFFER-sized chunks; read returns the count actually read.
                while ((iloop = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, iloop);
                }
                origin.close();
                fi.close();
                // Busca el segundo archivo
                fe = new File(m_c.getFilesDir(), FILENAME2);
                // Comprueba su existencia
                if (fe.exists()) {
                    fi = m_c.openFileInput(FILENAME2);
                    origin = new BufferedInputStream(fi, BUFFER);
                    entry = new ZipEntry(FILENAME2);
                    out.putNextEntry(entry);

                    while ((iloop = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, iloop);
                    }

                    origin.close();
                    fi.close();
                }
                out.close();
                // Cierra el archivo
                dest.close();
                retok = true;
            }
            else {
                // El archivo no existe
                Functions.showAlertDialog(m_c, "ERROR", "No hay errores para enviar.");
            }
        }
        catch (Exception ex) {
            Functions.showAlertDialog(m_c, "ERROR", "Imposible enviar errores.");
        }
        m_lock.unlock();
        return retok;

    }

    // Envia los archivos de log
    public void sendLogs() {
        // Comprime los archivos en el Zip
        if (!compressLogs())
            return;

        Intent i = new Intent(Intent.ACTION_SEND);
        // Archivo Zip con los logs
        File zip = new File(m_c.getFilesDir(), ZIPFILE);
        // Grants the receiving app read access to the content URI.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setType("application/zip");
        // The authority string must match the FileProvider declared for the app, and the files
        // directory must be exposed in its paths.
        i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(m_c, "org.telrivio.itsmoroto.ratobot", zip));

        m_c.startActivity(Intent.createChooser(i, "Share via"));
    }

}
