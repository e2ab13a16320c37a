/*
 * Encrypts and decrypts streams with DES in CBC mode, adding and stripping PKCS7-style padding by
 * hand because both ciphers are created with NoPadding. The two constructors build a SecretKey
 * from raw bytes or from a DESKeySpec, and both end in one init that prepares the encrypt and
 * decrypt ciphers. encrypt pads the last block and writes through a CipherOutputStream. decrypt
 * reads block by block and removes padding only from the final block. Both methods close the
 * output stream they are given and log an IOException instead of throwing it.
 */
package com.misarel.gsp.android.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.io.IOUtils;

public class DesPKCS7Encrypter {
    private static String TAG = DesPKCS7Encrypter.class.getCanonicalName();
    /**
     * Both ciphers are set up once with the same key and IV, and every later encrypt or decrypt
     * call on this object reuses them.
     */
    Cipher ecipher;
    Cipher dcipher;

    DesPKCS7Encrypter(byte[] key, byte[] iv) throws Exception {
        init(key, iv);
    }

    DesPKCS7Encrypter(DESKeySpec desSpec, IvParameterSpec ivSpec) throws Exception {
        init(desSpec, ivSpec);
    }

    private void init(byte[] key, byte[] iv) throws Exception {
        DESKeySpec desSpec = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desSpec);
        init(secretKey, new IvParameterSpec(iv));
    }

    private void init(DESKeySpec desSpec, IvParameterSpec ivSpec) throws Exception {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desSpec);
        init(secretKey, ivSpec);
    }

    private void init(SecretKey secretKey, IvParameterSpec ivSpec) throws Exception {

        ecipher = Cipher.getInstance("DES/CBC/NoPadding");
        dcipher = Cipher.getInstance("DES/CBC/NoPadding");
        ecipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        dcipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
    }

    public void encrypt(InputStream in, OutputStream out) {
        try {
            out = new CipherOutputStream(out, ecipher);
            int length = 0; boolean paded = false;
            int cLen = ecipher.getBlockSize();
            byte [] content = new byte[cLen];
            byte pad = 0;
            while (!paded) {
                length = IOUtils.read(in, content);
                // IOUtils.read fills the whole buffer unless the input ends, so a short count
                // marks the last block. For example, with 8-byte blocks and 13 input bytes the
                // second read gets 5, so pad = 3 and bytes 5..7 become 3. When the input length is
                // a multiple of 8, the final read gets 0 and a whole block of 8s is written.
                if (length == -1 || length < cLen) {
                    if (length == -1) {
                        length = 0;
                    }
                    paded = true;
                    pad = (byte)(cLen - length);
                    for (int i = length; i < cLen; i++) {
                        content[i] = pad;
                    }
                }
                out.write(content);
            }
            // Closing the CipherOutputStream finishes the cipher and also closes the caller's
            // stream.
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception e in encrypt=", e);
            return;
        }
    }

    public void decrypt(InputStream in, OutputStream out) {
        try {
            PushbackInputStream cin = new PushbackInputStream(new CipherInputStream(in, dcipher));
            int cLen = dcipher.getBlockSize();
            int sz;
            byte[] content = new byte[cLen]; byte pad = 0; int begin = 0;
            while ((sz = cin.read(content)) >= 0) {
                // Peeking at one byte shows whether this chunk is the last one. The byte is pushed
                // back so the next block read still includes it.
                int next = cin.read();
                if (next >= 0) {
                    cin.unread(next);
                    out.write(content, 0, sz);
                } else {
                    pad = content[cLen - 1];
                    // For example, with 8-byte blocks a last byte of 3 gives begin = 5, and bytes
                    // 5..7 must all equal 3.
                    begin = cLen - pad;
                    // strip the padding only when every padding byte matches
                    int i = begin;
                    // The bounds checks end the scan when the pad value would start outside the
                    // block, as with a value above the block size or a negative byte. The block is
                    // then written unchanged.
                    for (; i >= 0 && i < cLen && content[i] == pad; i++) {
                    }
                    if (i == cLen) {
                        out.write(content, 0, begin);
                    } else {
                        out.write(content);
                    }
                }
            }
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception e in encrypt=", e);
            return;
        }
    }
}
