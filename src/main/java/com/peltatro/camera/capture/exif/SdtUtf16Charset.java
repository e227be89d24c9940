/*
 * Defines a charset that turns chars into two-byte units, low byte first, and back. Both coders
 * stop after the first NUL char, output that NUL, and then mark the whole input as consumed, so
 * anything after it is dropped. Each loop reports its result through createCoderResult, which
 * builds a CoderResult by reflection and falls back to UNDERFLOW when that fails. contains returns
 * false for every charset.
 */
package com.peltatro.camera.capture.exif;

import java.lang.reflect.Constructor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class SdtUtf16Charset extends Charset {


    /**
     * Constructs a <code>Charset</code> object.
     */
    public SdtUtf16Charset() {
        super("Sdt-UTF16BE", null);
    }

    @Override
    public boolean contains(Charset cs) {
        return false;
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new Utf16Decoder(this);
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new Utf16Encoder(this);
    }

    private class Utf16Decoder extends CharsetDecoder {
        public Utf16Decoder(SdtUtf16Charset cs) {
            super(cs, 2, 2);
        }

        @Override
        protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
            // Reads the backing array directly, so the input buffer must be array-backed.
            byte[] base = in.array();
            int pos = in.position();
            int limit = in.limit();
            int n = limit - pos;
            if (n <= 0) {
                return CoderResult.OVERFLOW;
            }
            if (n % 2 != 0) {
                // An odd byte count cannot form whole units and is reported as unmappable.
                return CoderResult.unmappableForLength(limit);
            }
            int utf16Length = 0;
            for (; pos < limit; pos += 2) {
                // The cast sign-extends, but shifting left by 8 in a 16-bit char drops those high
                // bits; e.g. bytes 41 00 give 0x0041 and 00 4E give 0x4E00.
                char c = (char) base[pos + 1];
                c <<= 8;
                c |= base[pos] & 0xff;
                out.append(c);
                utf16Length++;
                if (c == '\0') {
                    /*
                     * Found null-terminated '\0'
                     */
                    break;
                }
            }
            ((Buffer) in).position(limit);
            if (limit <= 0) {
                return CoderResult.UNDERFLOW;
            }
            // The count passed on includes the NUL when one ends the loop.
            CoderResult result = createCoderResult(utf16Length);
            return result != null ? result : CoderResult.UNDERFLOW;
        }
    }

    /**
     * Looks up CoderResult's declared (int, int) constructor, makes it accessible and calls it
     * with 0 and the given count; any failure prints the trace and returns null.
     */
    private CoderResult createCoderResult(int consumed) {
        CoderResult result = null;
        Constructor<CoderResult> constructor = null;
        try {
            constructor = CoderResult.class
                    .getDeclaredConstructor(new Class[]{int.class, int.class});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return result;
        }
        try {
            constructor.setAccessible(true);
            result = constructor.newInstance(new Object[]{0, consumed});
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        return result;
    }

    private class Utf16Encoder extends CharsetEncoder {
        public Utf16Encoder(SdtUtf16Charset cs) {
            // The two given bytes are the replacement, and isLegalReplacement below accepts any
            // array.
            super(cs, 2, 2, new byte[]{0x3f, 0x00});
        }

        @Override
        protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {

            byte[] temp = new byte[2];
            int pos = in.position();
            int limit = pos + in.length();
            int utf16Length = 0;

            for (; pos < limit; pos++) {
                char ch = in.charAt(pos);

                // Writes each char low byte first, e.g. 'A' (0x0041) becomes 41 00.
                temp[0] = (byte) ch;
                temp[1] = (byte) (ch >> 8);
                out.put(temp);
                utf16Length++;
                if (ch == '\0') {
                    /*
                     * Found null-terminated '\0'
                     */
                    break;
                }
            }
            ((Buffer) in).position(limit);
            // Only an empty input gives UNDERFLOW directly.
            if (utf16Length <= 0) {
                return CoderResult.UNDERFLOW;
            }
            CoderResult result = createCoderResult(utf16Length);
            return result != null ? result : CoderResult.UNDERFLOW;
        }

        @Override
        public boolean isLegalReplacement(byte[] repl) {
            return true;
        }
    }
}
