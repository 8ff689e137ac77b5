/*
 * Builds a 16-byte activation key from a logger record. deriveKey finds where the record's leading
 * zero bytes end, XORs seven bytes there with the seven bytes 16 positions later, and zeroes the
 * rest. writeConfig then fills bytes 7 to 10 of that key with the interval and ring-buffer
 * setting, so it needs an array of at least 11 bytes, such as the one deriveKey returns.
 */
package activation;

import at.evsatec.nfctloglib.tlogcore.ActivationConfig;
import at.evsatec.nfctloglib.tlogcore.PartiallyParsedRecord;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

public final class ActivationCodec {

    public ActivationCodec() {
    }

    /**
     * Codec has no fields, so this one shared instance serves every caller.
     */
    public static final Codec codec = new ActivationCodec.Codec();

    public static final class Codec {

        public final byte[] deriveKey(PartiallyParsedRecord tlog) {
            byte rawRecord[] = tlog.getRaw_record();
            int length = rawRecord.length;
            // the UID starts at the first non-zero byte
            int i = 0;
            while (i < length) {
                if (rawRecord[i] != 0) {
                    break;
                }
                i++;
            }

            // An empty or all-zero record leaves i equal to the length, which maps to -1 and is
            // rejected.
            int uid_start = i != rawRecord.length ? i : -1;
            if (uid_start == -1) {
                throw new IllegalArgumentException("Cannot find the activation UID");
            }
            // Both the seven UID bytes and their partners 16 bytes later must lie inside the
            // record, e.g. three leading zeros need at least 35 bytes.
            if (rawRecord.length < uid_start + 16 + 16) {
                throw new IllegalArgumentException("Record it too small for activation");
            }
            IntProgression range = RangesKt.until(0, 16);
            Collection<Byte> collection = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
            IntIterator offsets = range.iterator();
            // first 7 bytes: UID xor the bytes 16 further on; remaining bytes stay zero
            while (offsets.hasNext()) {
                // Offsets 7 to 15 keep this zero; writeConfig later overwrites offsets 7 to 10.
                byte xored = 0;
                int offset = offsets.nextInt();
                if (offset < 7) {
                    byte uidByte = rawRecord[uid_start + offset];
                    byte nextBlockByte = rawRecord[uid_start + 16 + offset];
                    xored = (byte) (uidByte ^ nextBlockByte);
                }
                collection.add(xored);
            }
            return CollectionsKt.toByteArray(collection);
        }

        public final void writeConfig(byte targetkey[], ActivationConfig activation_cfg) {
            // measure interval * 10, stored as 24-bit big-endian in bytes 7..9
            int intervalTenths = activation_cfg.getMeasureIntervalSeconds() * 10;
            targetkey[7] = (byte) ((intervalTenths >>> 16) & 255);
            targetkey[8] = (byte) ((intervalTenths >>> 8) & 255);
            targetkey[9] = (byte) (intervalTenths & 255);
            // Byte 10 is exactly 0 with the ring buffer enabled and 0x80 without it.
            if (activation_cfg.getEnableRingBuffer()) {
                targetkey[10] = 0;
            } else {
                targetkey[10] = (byte) 128;
            }
        }
    }
}
