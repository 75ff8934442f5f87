package com.utils;

/**
 * Reads the car's advert. The scan record is a run of AD structures (length, type, data). The
 * car's one is manufacturer data (type 0xFF) whose last 7 bytes are the 6-byte device id
 * followed by the XOR of those 6 bytes (anything before them, e.g. a company id, is skipped).
 * When the checksum holds, g_devid becomes the id read as an unsigned big-endian number in
 * decimal text, and g_check becomes 0. Otherwise both are left as they were.
 */
public class BleScanRecord {
	public static int g_check;
	public static String g_devid;

	public static void parseFromBytes(byte[] scanRecord) {
		if (scanRecord == null) {
			return;
		}
		int i = 0;
		while (i < scanRecord.length) {
			int len = scanRecord[i] & 0xff;
			if (len == 0 || i + len >= scanRecord.length) {
				return;
			}
			int type = scanRecord[i + 1] & 0xff;
			int end = i + len + 1; // one past the structure's last data byte
			if (type == 0xFF && len - 1 >= 7) {
				int start = end - 7;
				long id = 0;
				byte check = 0;
				for (int k = start; k < start + 6; k++) {
					id = (id << 8) | (scanRecord[k] & 0xff);
					check ^= scanRecord[k];
				}
				if (check == scanRecord[end - 1]) {
					g_devid = String.valueOf(id);
					g_check = 0;
					return;
				}
			}
			i = end;
		}
	}
}
