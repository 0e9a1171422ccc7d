package digest;

import a5.u_2;
import a5.v_2;
import a5.w_2;
import a5.x_2;
import a5.y_2;

import app.mqtt.io.MessageBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import kotlin.collections.CollectionsKt;
import kotlin.internal.ProgressionUtilKt;
import kotlin.random.Random;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public abstract class DigestKt {
    public static final byte[] hexToBytes(String s) {
        Iterable<String> iter = StringsKt.chunked(s, 2);
        Collection destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(iter, 10));
        for (String it : iter)
            destination.add((byte) Integer.parseInt(it, CharsKt.checkRadix(16)));
        return CollectionsKt.toByteArray(destination);
    }


    public static final String randomLetters() {
        StringBuilder sb = new StringBuilder(30);
        for (int idx = 0; idx < 30; idx++) {
            sb.append((char) Random.Default.nextInt(97, 122));
        }
        return sb.toString();
    }

    private static final int rotateLeft(int value, int shift) {
        int shiftedLeft = value << shift;
        int high = w_2.b(shiftedLeft);
        int shiftedRight = value >>> (32 - shift);
        int low = w_2.b(shiftedRight);
        return w_2.b(low | high);
    }

    public static final byte[] sha1(byte[] bytes) {
        // SHA-1 initial hash values
        int[] h = x_2.d(5);
        x_2.p(h, 0, 1732584193);
        x_2.p(h, 1, -271733879);
        x_2.p(h, 2, -1732584194);
        x_2.p(h, 3, 271733878);
        x_2.p(h, 4, -1009589776);
        long bitSize = y_2.b(bytes.length * 8);
        MessageBuffer buffer = new MessageBuffer();
        byte[] initArray = Arrays.copyOf(bytes, bytes.length);
        buffer.writeBytes(v_2.e(initArray));
        // padding: 0x80, zeros up to 56 mod 64, then the message length in bits
        buffer.writeByte((byte) -128);
        for ( ; (buffer.size() + 8) % 64 != 0; )
            buffer.writeByte((byte) 0);
        buffer.writeLong(bitSize);
        byte[] message = buffer.toByteArray();
        int lastBlockStart = ProgressionUtilKt.getProgressionLastElement(0, v_2.l(message) - 1, 64);
        if (lastBlockStart >= 0) {
            for (int blockStart = 0; ; blockStart += 64) {
                int[] words = x_2.d(80);
                for (int i = 0; i < 16; i++) {
                    int offset = i * 4 + blockStart;
                    int byte0 = v_2.j(message, offset) & 255;
                    int unsigned0 = w_2.b(byte0);
                    int shifted0 = unsigned0 << 24;
                    int part0 = w_2.b(shifted0);
                    int byte1 = v_2.j(message, offset + 1) & 255;
                    int unsigned1 = w_2.b(byte1);
                    int shifted1 = unsigned1 << 16;
                    int part1 = w_2.b(shifted1);
                    int w = w_2.b(part1 | part0);
                    int byte2 = v_2.j(message, offset + 2) & 255;
                    int unsigned2 = w_2.b(byte2);
                    int shifted2 = unsigned2 << 8;
                    int part2 = w_2.b(shifted2);
                    w = w_2.b(w | part2);
                    int byte3 = v_2.j(message, offset + 3) & 255;
                    int part3 = w_2.b(byte3);
                    w = w_2.b(w | part3);
                    x_2.p(words, i, w);
                }
                for (int i = 16; i < 80; i++) {
                    int word3 = x_2.j(words, i - 3);
                    int word8 = x_2.j(words, i - 8);
                    int mixed = w_2.b(word3 ^ word8);
                    int word14 = x_2.j(words, i - 14);
                    mixed = w_2.b(mixed ^ word14);
                    int word16 = x_2.j(words, i - 16);
                    mixed = w_2.b(mixed ^ word16);
                    x_2.p(words, i, rotateLeft(mixed, 1));
                }
                int h0 = x_2.j(h, 0);
                int h1 = x_2.j(h, 1);
                int h2 = x_2.j(h, 2);
                int h3 = x_2.j(h, 3);
                int h4 = x_2.j(h, 4);
                int a = h0;
                int b = h1;
                int c = h2;
                int d = h3;
                int e = h4;
                int f = 0;
                int k = 0;
                for (int i = 0; i < 80; i++) {
                    if (0 <= i && i < 20) {
                        int bAndC = w_2.b(b & c);
                        int notB = w_2.b(~b);
                        int notBAndD = w_2.b(notB & d);
                        f = w_2.b(notBAndD | bAndC);
                        k = 1518500249;
                    } else if (20 <= i && i < 40) {
                        int bXorC = w_2.b(b ^ c);
                        f = w_2.b(bXorC ^ d);
                        k = 1859775393;
                    } else if (40 <= i && i < 60) {
                        int bAndC = w_2.b(b & c);
                        int bAndD = w_2.b(b & d);
                        int either = w_2.b(bAndC | bAndD);
                        int cAndD = w_2.b(c & d);
                        f = w_2.b(either | cAndD);
                        k = -1894007588;
                    } else if (60 <= i && i < 80) {
                        int bXorC = w_2.b(b ^ c);
                        f = w_2.b(bXorC ^ d);
                        k = -899497514;
                    }
                    int rotatedA = rotateLeft(a, 5);
                    int temp = w_2.b(w_2.b(w_2.b(w_2.b(rotatedA + f) + e) + k) + x_2.j(words, i));
                    e = d;
                    d = c;
                    c = rotateLeft(b, 30);
                    b = a;
                    a = temp;
                }
                int old0 = x_2.j(h, 0);
                x_2.p(h, 0, w_2.b(old0 + a));
                int old1 = x_2.j(h, 1);
                x_2.p(h, 1, w_2.b(old1 + b));
                int old2 = x_2.j(h, 2);
                x_2.p(h, 2, w_2.b(old2 + c));
                int old3 = x_2.j(h, 3);
                x_2.p(h, 3, w_2.b(old3 + d));
                int old4 = x_2.j(h, 4);
                x_2.p(h, 4, w_2.b(old4 + e));
                if (blockStart == lastBlockStart) break;
            }
        }
        String str = intsToHex(h);
        return hexToBytes(str);
    }



    public static final String base64Encode(byte[] bytes) {
        String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        String output = "";
        String fill = "";
        int remain = bytes.length % 3;
        byte[] data = bytes;
        MessageBuffer buffer = new MessageBuffer();
        byte[] initArray = Arrays.copyOf(data, data.length);
        byte[] bytes2 = v_2.e(initArray);
        buffer.writeBytes(bytes2);
        // pad the input with zero bytes to a multiple of three
        if (remain > 0)
            while (remain < 3) {
                fill += "=";
                buffer.writeByte((byte) 0);
                remain++;
            }
        byte[] byteArray = buffer.toByteArray();
        byte[] check = byteArray;

        for (int i = 0; i < bytes.length; i += 3) {
            if (i > 0 && (i / 3 * 4) % 76 == 0) {
                output += "\r\n";
            }
            int n = ((v_2.j(check, i) & 255) << 16) + ((v_2.j(check, i + 1) & 255) << 8) + (v_2.j(check, i + 2) & 255);
            output = output + table.charAt((n >> 18) & 63)
                        + table.charAt((n >> 12) & 63)
                        + table.charAt((n >> 6) & 63)
                        + table.charAt(n & 63);
        }
        String substring = output.substring(0, output.length() - fill.length());
        return substring + fill;
    }

    public static final String intsToHex(int[] values) {
        return CollectionsKt.joinToString(x_2.a(values), "", "", "", -1, "...", it -> DigestKt.formatIntHex((w_2) it));
    }

    public static final String bytesToHex(byte[] bytes) {
        return CollectionsKt.joinToString(v_2.a(bytes), "", "", "", -1, "...", it -> DigestKt.formatByteHex((u_2) it));
    }

    private static final CharSequence formatByteHex(u_2 value) {
        String hex = Integer.toString(Byte.toUnsignedInt(value.f()), 16);
        return StringsKt.padStart(hex, 2, '0');
    }

    private static final CharSequence formatIntHex(w_2 value) {
        String s = Integer.toUnsignedString(value.f(), 16);
        return StringsKt.padStart(s, 8, '0');
    }

    public static final boolean isWellFormed(String s) {
        int nextIndex = 0;
        for (int index = 0; index < s.length(); index++) {
            char ch = s.charAt(index);
            nextIndex++;
            if (ch == '\u0000')
                return false;
            if (ch == '\uFFFD')
                return false;
            if ('\uD800' <= ch && ch < '\uE000') {
                // a high surrogate must be followed by a low surrogate
                Character nullableChar = StringsKt.getOrNull(s, nextIndex);
                if (ch < '\uDC00' && nullableChar != null) {
                    char it = nullableChar;
                    if ('\uDC00' <= it && it < '\uE000') {
                        index++;
                        nextIndex++;
                        continue;
                    }
                }
                return false;
            }
        }
        return true;
    }
}
