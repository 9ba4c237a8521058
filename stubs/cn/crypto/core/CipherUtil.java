/*
 * Replacement for the outside cipher library that AppHelper calls (no registry serves it).
 * A frame is: 4 bytes version, 4 bytes payload length, the payload XORed with the key, 2 bytes checksum.
 * decrypt() undoes the XOR in place, so the plain payload stands at [8, length - 2).
 */
package cn.crypto.core;

public final class CipherUtil {

    private CipherUtil() {
    }

    public static byte[] encrypt(int version, byte[] data, int[] key) {
        byte[] out = new byte[data.length + 10];
        putInt(out, 0, version);
        putInt(out, 4, data.length);
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum += data[i] & 0xff;
            out[8 + i] = (byte) (data[i] ^ key[i % key.length]);
        }
        out[out.length - 2] = (byte) (sum >> 8);
        out[out.length - 1] = (byte) sum;
        return out;
    }

    public static void decrypt(byte[] data, int[] key) {
        for (int i = 8; i < data.length - 2; i++) {
            data[i] = (byte) (data[i] ^ key[(i - 8) % key.length]);
        }
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
