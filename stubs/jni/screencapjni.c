/*
 * Stand-in for the device's screen capture library (libscreencapjni), which only a phone has.
 * nativeCaptureScreen writes the "screen" to the given path as a plain PNG of one colour,
 * 320x480, uncompressed (stored deflate blocks), so it needs nothing beyond libc.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>

#define WIDTH 320
#define HEIGHT 480

static uint32_t crc_table[256];

static uint32_t crc(uint32_t c, const unsigned char *buf, size_t len) {
	if (!crc_table[1])
		for (uint32_t n = 0; n < 256; n++) {
			uint32_t k = n;
			for (int i = 0; i < 8; i++)
				k = k & 1 ? 0xEDB88320u ^ (k >> 1) : k >> 1;
			crc_table[n] = k;
		}
	c = ~c;
	for (size_t i = 0; i < len; i++)
		c = crc_table[(c ^ buf[i]) & 0xFF] ^ (c >> 8);
	return ~c;
}

static void be32(unsigned char *p, uint32_t v) {
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static void chunk(FILE *out, const char *type, const unsigned char *data, uint32_t len) {
	unsigned char head[8];
	be32(head, len);
	memcpy(head + 4, type, 4);
	fwrite(head, 1, 8, out);
	fwrite(data, 1, len, out);
	uint32_t c = crc(crc(0, (const unsigned char *) type, 4), data, len);
	be32(head, c);
	fwrite(head, 1, 4, out);
}

static int capture(const char *path) {
	FILE *out = fopen(path, "wb");
	if (!out)
		return -1;
	static const unsigned char signature[8] = { 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };
	fwrite(signature, 1, 8, out);
	unsigned char ihdr[13];
	be32(ihdr, WIDTH);
	be32(ihdr + 4, HEIGHT);
	ihdr[8] = 8; ihdr[9] = 2; ihdr[10] = 0; ihdr[11] = 0; ihdr[12] = 0; /* 8-bit RGB */
	chunk(out, "IHDR", ihdr, 13);

	/* one stored deflate block per row: filter byte 0, then the row's pixels */
	enum { ROW = 1 + 3 * WIDTH, BLOCK = 5 + ROW };
	static unsigned char idat[2 + HEIGHT * BLOCK + 4];
	unsigned char *p = idat;
	*p++ = 0x78; *p++ = 0x01;
	uint32_t a = 1, b = 0;
	for (int y = 0; y < HEIGHT; y++) {
		*p++ = y == HEIGHT - 1;
		*p++ = ROW & 0xFF; *p++ = ROW >> 8;
		*p++ = ~ROW & 0xFF; *p++ = (~ROW >> 8) & 0xFF;
		for (int i = 0; i < ROW; i++) {
			unsigned char v = i == 0 ? 0 : (i % 3 == 1 ? 0x33 : i % 3 == 2 ? 0x66 : 0x99);
			*p++ = v;
			a = (a + v) % 65521;
			b = (b + a) % 65521;
		}
	}
	be32(p, (b << 16) | a);
	chunk(out, "IDAT", idat, sizeof idat);
	chunk(out, "IEND", (const unsigned char *) "", 0);
	return fclose(out);
}

JNIEXPORT void JNICALL Java_com_android_ScreenCap_ScreenCapNative_nativeCaptureScreen(JNIEnv *env, jclass type, jstring file) {
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	if (path) {
		capture(path);
		(*env)->ReleaseStringUTFChars(env, file, path);
	}
}
