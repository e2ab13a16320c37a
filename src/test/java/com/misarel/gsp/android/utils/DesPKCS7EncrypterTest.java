package com.misarel.gsp.android.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DesPKCS7EncrypterTest {

    @Test
    public void longDataFromATricklingStreamComesBackWhole() throws Exception {
        DesPKCS7Encrypter des = new DesPKCS7Encrypter("key12345".getBytes(), "iv876543".getBytes());
        // Every block ends with a byte that looks like padding, and the data outgrows the cipher
        // stream's buffer; the input arrives a few bytes a read, as from a network stream.
        byte[] plain = new byte[1024];
        Arrays.fill(plain, (byte) 1);
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        des.encrypt(new FilterInputStream(new ByteArrayInputStream(plain)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        }, sealed);

        ByteArrayOutputStream opened = new ByteArrayOutputStream();
        des.decrypt(new ByteArrayInputStream(sealed.toByteArray()), opened);
        assertArrayEquals(plain, opened.toByteArray());
    }
}
