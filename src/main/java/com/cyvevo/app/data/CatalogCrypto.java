/*
 * Turns catalog payloads into SQLite data. Encrypted blobs are framed as a 4-byte "UCS1" magic, a
 * 12-byte IV, a 16-byte GCM tag and then the ciphertext. They are decrypted with AES-GCM under a
 * key built once in the static initializer, then gunzipped either into memory or straight into a
 * file. Plain gzip payloads skip the decryption step. Every public method catches all failures and
 * reports them as null or false instead of throwing. The file variants also delete the output on
 * failure.
 */
package com.cyvevo.app.data;

import textutil.TextEncodings;
import textutil.Strings;

import runtime.Results;

import buildinfo.AppBuildInfo;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Result;
import outcome.ResultExt;

import collectionutil.ByteArrays;
import collectionutil.Closeables;
import collectionutil.Iterables;

public final class CatalogCrypto {
    public static final CatalogCrypto INSTANCE = new CatalogCrypto();

    private static final String MAGIC = "UCS1";
    private static final int IV_LEN = 12;
    private static final int TAG_LEN = 16;
    /**
     * Set once by the static block below; keyBytes parses it as hex on every decrypt call.
     */
    private static final String KEY_HEX;

    static {
        byte[] _k128 = Base64.decode("aBVAc1MFKk1JPR9AIQwOLE9EakYRdQkNfRkUYxcQIw9ZcUhEaEJFJl4JLxpBbUUSKAhZLBZJbBBAJlpYfxcVaQ==", 2);
        // Reads AppBuildInfo.xorKey at indexes 0 to 8, so that array must hold at least 9 bytes
        // before this class loads.
        for (int _i = 0; _i < _k128.length; _i++) { _k128[_i] = (byte) (_k128[_i] ^ AppBuildInfo.xorKey[_i % 9]); }
        KEY_HEX = new String(_k128, TextEncodings.KEY_CHARSET);
    }

    private CatalogCrypto() {}

    public final byte[] decryptToSqlite(byte[] encrypted) {
        // The minimum length is 32 bytes (4 + 12 + 16), so a 31-byte input returns null. Exactly
        // 32 bytes means an empty ciphertext, which still goes to the cipher.
        if (encrypted.length < 4 + IV_LEN + TAG_LEN) {
            return null;
        }

        String magic = new String(encrypted, 0, 4, TextEncodings.MAGIC_CHARSET);
        if (!magic.equals(MAGIC)) {
            return null;
        }

        // Layout: MAGIC(4) | IV(12) | TAG(16) | ciphertext; o GCM espera ciphertext seguido da tag
        byte[] iv = ByteArrays.copyOfRange(encrypted, 4, 4 + IV_LEN);
        // For a 100-byte input, tail is 84 bytes and ciphertextLen is 68. The ciphertext from
        // offset 32 fills tail[0..68), and the tag from offset 16 fills tail[68..84).
        byte[] tail = new byte[encrypted.length - (4 + IV_LEN)];
        int ciphertextLen = tail.length - TAG_LEN;
        System.arraycopy(encrypted, 4 + IV_LEN + TAG_LEN, tail, 0, ciphertextLen);
        System.arraycopy(encrypted, 4 + IV_LEN, tail, ciphertextLen, TAG_LEN);

        Object result;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches TAG_LEN of 16 bytes.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            byte[] keyBytes = keyBytes();
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, new SecretKeySpec(keyBytes, "AES"), spec);

            // doFinal checks the tag before returning anything. Tampered data or the wrong key
            // throws here and becomes a failure, so such data never reaches gunzip.
            byte[] gz = cipher.doFinal(tail);

            InputStream inputStream = new ByteArrayInputStream(gz);
            GZIPInputStream gzip = new GZIPInputStream(inputStream, 65536);
            // On error, gzip is closed with the original exception attached, so a failing close
            // cannot hide it; on success it is closed with null.
            try {
                result = Results.readAll(gzip);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    Closeables.closeFinally(gzip, e);
                }
            }
            Closeables.closeFinally(gzip, null);
        } catch (Throwable th) {
            result = Results.failure(th);
        }
        // result holds either the decompressed bytes or a failure marker; exceptionOrNull tells
        // them apart.
        Throwable exceptionOrNull = ResultExt.exceptionOrNull(result);
        if (exceptionOrNull != null) {
            String message = exceptionOrNull.getMessage();
            CrashReporter.INSTANCE.error("CatalogCrypto", "decryptToSqlite falhou: encrypted.size=" + encrypted.length, exceptionOrNull);
        }
        return (byte[]) (result instanceof Result.Failure ? null : result);
    }

    /**
     * Same framing checks and tag reordering as decryptToSqlite. Here the decompressed database is
     * streamed into out instead of returned. Input that is too short or has the wrong magic
     * returns false without touching out.
     */
    public final boolean decryptToFile(byte[] encrypted, File out) {
        if (encrypted.length < 4 + IV_LEN + TAG_LEN) {
            return false;
        }

        String magic = new String(encrypted, 0, 4, TextEncodings.MAGIC_CHARSET);
        if (!magic.equals(MAGIC)) {
            return false;
        }

        byte[] iv = ByteArrays.copyOfRange(encrypted, 4, 4 + IV_LEN);
        byte[] tail = new byte[encrypted.length - (4 + IV_LEN)];
        int ciphertextLen = tail.length - TAG_LEN;
        System.arraycopy(encrypted, 4 + IV_LEN + TAG_LEN, tail, 0, ciphertextLen);
        System.arraycopy(encrypted, 4 + IV_LEN, tail, ciphertextLen, TAG_LEN);

        Object result;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            byte[] keyBytes = keyBytes();
            cipher.init(2, new SecretKeySpec(keyBytes, "AES"), spec);

            byte[] gzippedSqlite = cipher.doFinal(tail);
            // The decrypted gzip is still held fully in memory; only the decompressed output is
            // streamed.
            streamGunzipToFile(gzippedSqlite, out);
            result = true;
        } catch (Throwable th) {
            result = Results.failure(th);
        }
        Throwable exceptionOrNull = ResultExt.exceptionOrNull(result);
        if (exceptionOrNull != null) {
            String message = exceptionOrNull.getMessage();
            CrashReporter.INSTANCE.error("CatalogCrypto", "decryptToFile falhou: encrypted.size=" + encrypted.length, exceptionOrNull);
            try {
                // Removes a partly written file so a failure leaves no truncated database behind;
                // an error from delete is swallowed.
                out.delete();
            } catch (Throwable th) {
                Results.failure(th);
            }
        }
        return result instanceof Result.Failure ? false : true;
    }

    /**
     * For unencrypted gzip input. Unlike the other methods it sends nothing to CrashReporter and
     * only returns null on failure.
     */
    public final byte[] decompressPlainSqlite(byte[] gz) {
        Object result;
        try {
            InputStream inputStream = new ByteArrayInputStream(gz);
            GZIPInputStream gzip = new GZIPInputStream(inputStream, 65536);
            try {
                result = Results.readAll(gzip);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    Closeables.closeFinally(gzip, e);
                }
            }
            Closeables.closeFinally(gzip, null);
        } catch (Throwable th) {
            result = Results.failure(th);
        }
        Throwable exceptionOrNull = ResultExt.exceptionOrNull(result);
        if (exceptionOrNull != null) {
            String message = exceptionOrNull.getMessage();
        }
        return (byte[]) (result instanceof Result.Failure ? null : result);
    }

    /**
     * Plain gzip straight to a file, with the same logging and deletion of out on failure as
     * decryptToFile.
     */
    public final boolean decompressToFile(byte[] gz, File out) {
        Object result;
        try {
            streamGunzipToFile(gz, out);
            result = true;
        } catch (Throwable th) {
            result = Results.failure(th);
        }
        Throwable exceptionOrNull = ResultExt.exceptionOrNull(result);
        if (exceptionOrNull != null) {
            String message = exceptionOrNull.getMessage();
            CrashReporter.INSTANCE.error("CatalogCrypto", "decompressToFile falhou: gz.size=" + gz.length, exceptionOrNull);
            try {
                out.delete();
            } catch (Throwable th) {
                Results.failure(th);
            }
        }
        return result instanceof Result.Failure ? false : true;
    }

    private final byte[] keyBytes() {
        // Each hex chunk of KEY_HEX is parsed in base 16 and narrowed to a byte, so "ff" becomes
        // -1. If the resulting length is not a valid AES key size, cipher.init throws and the
        // caller returns failure.
        ArrayList chunks = Strings.hexChunks(KEY_HEX);
        ArrayList<Byte> bytes = new ArrayList<>(Iterables.collectionSizeOrDefault(chunks, 10));
        for (String chunk : (ArrayList<String>) chunks) {
            android.support.v4.media.session.b_2.m(16);
            bytes.add(Byte.valueOf((byte) Integer.parseInt(chunk, 16)));
        }
        // Copies the boxed list into the primitive array that SecretKeySpec needs.
        byte[] result = new byte[bytes.size()];
        int index = 0;
        for (Byte element : bytes) {
            result[index] = element.byteValue();
            index++;
        }
        return result;
    }

    /**
     * Decompresses through 64 KiB buffers. FileOutputStream replaces any existing content of out.
     * Exceptions propagate to the caller, which deletes out. The output stream is closed before
     * gzip.
     */
    private final void streamGunzipToFile(byte[] gzippedSqlite, File out) throws IOException {
        InputStream inputStream = new ByteArrayInputStream(gzippedSqlite);
        GZIPInputStream gzip = new GZIPInputStream(inputStream, 65536);
        try {
            OutputStream fileOutputStream = new FileOutputStream(out);
            BufferedOutputStream output = new BufferedOutputStream(fileOutputStream, 65536);
            try {
                Results.copyTo(gzip, output, 65536);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    // Closes output with the copy error attached, then rethrows to the outer
                    // handler, which closes gzip the same way.
                    Closeables.closeFinally(output, e);
                }
            }
            Closeables.closeFinally(output, null);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                Closeables.closeFinally(gzip, e);
            }
        }
        Closeables.closeFinally(gzip, null);
    }
}
