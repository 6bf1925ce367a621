/*
 * Static forwarders that feed one value into a Guava Hasher by calling its put method of the same
 * kind. Each returns what the Hasher returns, typed as PrimitiveSink. The Hasher holds all the
 * state, so values must be passed in the order the hash should see them.
 */
package unnamed;

import com.google.common.hash.Hasher;
import com.google.common.hash.PrimitiveSink;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class HasherSinks {
    public static PrimitiveSink putBoolean(Hasher hasher, boolean value) {
        return hasher.putBoolean(value);
    }

    public static PrimitiveSink putByte(Hasher hasher, byte value) {
        return hasher.putByte(value);
    }

    public static PrimitiveSink putByteBuffer(Hasher hasher, ByteBuffer buffer) {
        return hasher.putBytes(buffer);
    }

    public static PrimitiveSink putBytes(Hasher hasher, byte[] bytes) {
        return hasher.putBytes(bytes);
    }

    /**
     * Feeds only the bytes from offset up to offset plus length. Guava rejects a range that falls
     * outside the array with IndexOutOfBoundsException.
     */
    public static PrimitiveSink putBytesRange(Hasher hasher, byte[] bytes, int offset, int length) {
        return hasher.putBytes(bytes, offset, length);
    }

    public static PrimitiveSink putChar(Hasher hasher, char value) {
        return hasher.putChar(value);
    }

    public static PrimitiveSink putDouble(Hasher hasher, double value) {
        return hasher.putDouble(value);
    }

    public static PrimitiveSink putFloat(Hasher hasher, float value) {
        return hasher.putFloat(value);
    }

    public static PrimitiveSink putInt(Hasher hasher, int value) {
        return hasher.putInt(value);
    }

    public static PrimitiveSink putLong(Hasher hasher, long value) {
        return hasher.putLong(value);
    }

    public static PrimitiveSink putShort(Hasher hasher, short value) {
        return hasher.putShort(value);
    }

    public static PrimitiveSink putString(Hasher hasher, CharSequence sequence, Charset charset) {
        return hasher.putString(sequence, charset);
    }

    /**
     * Feeds each char in order without a charset, so the hash need not equal the one from
     * putString on the same text.
     */
    public static PrimitiveSink putUnencodedChars(Hasher hasher, CharSequence sequence) {
        return hasher.putUnencodedChars(sequence);
    }
}
