/*
 * libbspatch: soLoadHelper.bspatch(oldPath, newPath, patchPath) applies a BSDIFF40 patch
 * (header, then bzip2-compressed control, diff and extra blocks). Returns 0 on success, 1 on any failure.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static long long offtin(const unsigned char *buf) {
    long long y = buf[7] & 0x7F;
    for (int i = 6; i >= 0; i--) y = y * 256 + buf[i];
    return (buf[7] & 0x80) ? -y : y;
}

static unsigned char *read_file(const char *path, long *size) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    unsigned char *buf = NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        buf = malloc(*size + 1);
        if (buf != NULL && fread(buf, 1, *size, f) != (size_t) *size) {
            free(buf);
            buf = NULL;
        }
    }
    fclose(f);
    return buf;
}

/* A bzip2 stream over one block of the patch, read on demand. */
typedef struct { bz_stream strm; int ended; } block;

static int block_open(block *b, unsigned char *data, long len) {
    memset(b, 0, sizeof(*b));
    b->strm.next_in = (char *) data;
    b->strm.avail_in = (unsigned int) len;
    return BZ2_bzDecompressInit(&b->strm, 0, 0) == BZ_OK;
}

static int block_read(block *b, unsigned char *out, long len) {
    b->strm.next_out = (char *) out;
    b->strm.avail_out = (unsigned int) len;
    while (b->strm.avail_out > 0) {
        if (b->ended) return 0;
        int r = BZ2_bzDecompress(&b->strm);
        if (r == BZ_STREAM_END) b->ended = 1;
        else if (r != BZ_OK || (b->strm.avail_in == 0 && b->strm.avail_out > 0)) return 0;
    }
    return 1;
}

static int apply(const char *oldPath, const char *newPath, const char *patchPath) {
    long patchSize = 0, oldSize = 0;
    unsigned char *patch = read_file(patchPath, &patchSize);
    unsigned char *old = read_file(oldPath, &oldSize);
    unsigned char *out = NULL;
    block ctrl = {0}, diff = {0}, extra = {0};
    int ok = 0;
    if (patch == NULL || old == NULL || patchSize < 32 || memcmp(patch, "BSDIFF40", 8) != 0) goto done;
    long long ctrlLen = offtin(patch + 8), diffLen = offtin(patch + 16), newSize = offtin(patch + 24);
    if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || 32 + ctrlLen + diffLen > patchSize) goto done;
    out = malloc(newSize + 1);
    if (out == NULL) goto done;
    int opened = block_open(&ctrl, patch + 32, ctrlLen)
          + block_open(&diff, patch + 32 + ctrlLen, diffLen)
          + block_open(&extra, patch + 32 + ctrlLen + diffLen, patchSize - 32 - ctrlLen - diffLen);
    if (opened != 3) goto done;

    long long newPos = 0, oldPos = 0;
    while (newPos < newSize) {
        unsigned char buf[24];
        if (!block_read(&ctrl, buf, 24)) goto done;
        long long add = offtin(buf), copy = offtin(buf + 8), seek = offtin(buf + 16);
        if (add < 0 || copy < 0 || newPos + add > newSize) goto done;
        if (!block_read(&diff, out + newPos, add)) goto done;
        for (long long i = 0; i < add; i++)
            if (oldPos + i >= 0 && oldPos + i < oldSize) out[newPos + i] += old[oldPos + i];
        newPos += add;
        oldPos += add;
        if (newPos + copy > newSize) goto done;
        if (!block_read(&extra, out + newPos, copy)) goto done;
        newPos += copy;
        oldPos += seek;
    }

    FILE *f = fopen(newPath, "wb");
    if (f != NULL) {
        ok = fwrite(out, 1, newSize, f) == (size_t) newSize;
        ok = (fclose(f) == 0) && ok;
    }
done:
    BZ2_bzDecompressEnd(&ctrl.strm);
    BZ2_bzDecompressEnd(&diff.strm);
    BZ2_bzDecompressEnd(&extra.strm);
    free(out);
    free(old);
    free(patch);
    return ok ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_org_cocos2dx_lib_soLoadHelper_bspatch(JNIEnv *env, jclass cls,
        jstring oldPath, jstring newPath, jstring patchPath) {
    const char *o = (*env)->GetStringUTFChars(env, oldPath, NULL);
    const char *n = (*env)->GetStringUTFChars(env, newPath, NULL);
    const char *p = (*env)->GetStringUTFChars(env, patchPath, NULL);
    int result = apply(o, n, p);
    (*env)->ReleaseStringUTFChars(env, oldPath, o);
    (*env)->ReleaseStringUTFChars(env, newPath, n);
    (*env)->ReleaseStringUTFChars(env, patchPath, p);
    return result;
}
