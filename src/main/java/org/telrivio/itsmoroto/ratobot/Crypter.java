package org.telrivio.itsmoroto.ratobot;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Cifra los valores de la configuración guardados en las preferencias
public class Crypter {
    private static final byte[] KEY = "R4t0b0t-Pr3fs-K3y!Itsmoroto2018#".getBytes();
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    // Devuelve el texto cifrado en Base64: un IV aleatorio de 16 bytes seguido del cifrado
    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] enc = c.doFinal(plain.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    // Descifra un valor de encrypt; un valor vacío o que no sale de encrypt da ""
    public static String decrypt(String coded) {
        try {
            byte[] in = Base64.decode(coded, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(in, 0, 16));
            return new String(c.doFinal(in, 16, in.length - 16), "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }
}
