/*
 * Converts chunk coordinate pairs to and from single long keys and a semicolon-separated x,z text
 * form, so chunk sets can live in hash sets and travel inside command strings.
 */
package org.mellevik.mellevik;

import java.util.Collection;
import java.util.LinkedHashSet;

final class BatchCodec {
    // Packs chunk x into the high 32 bits and chunk z into the low 32 bits.
    static long pack(int x, int z) {
        return (((long) x) << 32) ^ (z & 0xffffffffL);
    }

    static int unpackX(long packed) {
        // The arithmetic shift restores the sign of x, so pack(-1, 2) gives 0xFFFFFFFF00000002,
        // which unpacks back to -1 and 2.
        return (int) (packed >> 32);
    }

    static int unpackZ(long packed) {
        return (int) packed;
    }

    static String encode(Collection<Long> values) {
        StringBuilder text = new StringBuilder();
        for (long value : values) {
            if (!text.isEmpty()) {
                text.append(';');
            }
            text.append(unpackX(value)).append(',').append(unpackZ(value));
        }
        return text.toString();
    }

    static long[] decode(String text, int limit) {
        if (text == null || text.isBlank() || limit <= 0) {
            return new long[0];
        }
        LinkedHashSet<Long> chunks = new LinkedHashSet<>();
        // The limit counts distinct chunks kept. Entries with no comma, an empty x part or an
        // unparsable number are skipped, and the set drops duplicates while keeping first-seen
        // order. So "1,2;1,2;a,3;4,5" yields pack(1,2) then pack(4,5).
        for (String chunk : text.split(";")) {
            if (chunks.size() >= limit) {
                break;
            }
            int comma = chunk.indexOf(',');
            if (comma < 1) {
                continue;
            }
            try {
                chunks.add(pack(Integer.parseInt(chunk.substring(0, comma)),
                    Integer.parseInt(chunk.substring(comma + 1))));
            } catch (NumberFormatException ignored) {
            }
        }
        long[] result = new long[chunks.size()];
        int index = 0;
        for (long value : chunks) {
            result[index++] = value;
        }
        return result;
    }
}
