/*
 * STAND-IN for the native library XWservlet: envelopes (EnvelopeData, EnvelopeFile, ZaldenorFileInputStream).
 * Argument order follows the callers (spec native-crypto.md §1.H, §1.I), not the declared names.
 *
 * What is made:
 * - to certificates: PKCS#7 EnvelopedData (PKCS7_encrypt) from the plain natives, CMS EnvelopedData
 *   (CMS_encrypt) from the *CMS ones; AES-256-CBC content, RSA key transport.
 * - with a key-encryption key (KEK): CMS EnvelopedData with one KEKRecipientInfo (AES key wrap, id "zaldenor-kek"),
 *   from the plain and the CMS natives alike (PKCS#7 has no KEK recipient). The wrap key:
 *     non-Ex natives: the KEK bytes as given when 16, 24 or 32 long, else the SHA-256 of the KEK (AES-256 wrap);
 *     Ex natives: hash 1 = MD5 of the KEK (16 bytes), 2 = the first 16 bytes of SHA-1 of the KEK (AES-128 wrap
 *     both); any other hash number is refused.
 * - text results (the *Data natives) are one line of base64; envelopeBinData and files are DER.
 * Caller flags (spec §5 item 8), read as the slot is declared:
 * - keKeyEnvelopeDataEx `encodeFlag`: ignored, the result is base64 text either way.
 * - keKeyEnvelopeFileEx `smime`: true writes S/MIME text (SMIME_write_CMS), false DER.
 * - envelopeFile_stream `detach` (declared isB64): true sends base64 text to writeStream, false DER.
 * - the `inform` int of the data natives (always 1) is ignored.
 * Opening (server key type 1, or a KEK) takes DER, PEM, hex, base64 or S/MIME, PKCS#7 or CMS alike.
 */
#define _GNU_SOURCE /* memmem */
#include "xw.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bio.h>
#include <openssl/cms.h>
#include <openssl/pkcs7.h>

enum fmt { DER, B64, SMIME };
enum kind { CERT, CERTS, KEK, SERVER };

static const unsigned char KEK_ID[] = "zaldenor-kek";

/* Who seals or opens: recipient certificates, a KEK, or neither (the server key, for opening). */
struct who {
	STACK_OF(X509) *certs;
	unsigned char kek[EVP_MAX_MD_SIZE];
	size_t keklen;
};

/* Fills w from arg (cert PEM byte[], byte[][] of PEMs, or KEK byte[]). 0 or the fail() code. */
static int who_get(JNIEnv *env, jobject self, struct who *w, int kind, jobject arg, int hash)
{
	memset(w, 0, sizeof *w);
	if (kind == CERT || kind == CERTS) {
		w->certs = sk_X509_new_null();
		jsize n = kind == CERT ? 1 : arg ? (*env)->GetArrayLength(env, arg) : 0;
		for (jsize i = 0; i < n; i++) {
			jbyteArray a = kind == CERT ? arg : (*env)->GetObjectArrayElement(env, arg, i);
			size_t len;
			unsigned char *p = jbytes(env, a, &len);
			X509 *c = p ? load_cert(p, len) : NULL;
			free(p);
			if (c == NULL) return fail(env, self, -700, "recipient certificate %d is missing or not a certificate", i + 1);
			sk_X509_push(w->certs, c);
		}
		if (n == 0) return fail(env, self, -700, "no recipient certificate");
	} else if (kind == KEK) {
		size_t n;
		unsigned char *k = jbytes(env, arg, &n);
		unsigned int len = 0;
		if (k == NULL || n == 0) {
			free(k);
			return fail(env, self, -701, "no KEK");
		}
		if (hash == 0 && (n == 16 || n == 24 || n == 32)) {
			memcpy(w->kek, k, n);
			len = n;
		} else {
			const EVP_MD *md = hash == 0 ? EVP_sha256() : hash == 1 ? EVP_md5() : hash == 2 ? EVP_sha1() : NULL;
			if (md == NULL) {
				free(k);
				return fail(env, self, -702, "unknown KEK hash algorithm %d (1 MD5, 2 SHA-1)", hash);
			}
			EVP_Digest(k, n, w->kek, &len, md, NULL);
			if (hash) len = 16;
		}
		w->keklen = len;
		free(k);
	}
	return 0;
}

static void who_free(struct who *w)
{
	sk_X509_pop_free(w->certs, X509_free);
	OPENSSL_cleanse(w->kek, sizeof w->kek);
}

/* The EnvelopedData of in, in the format asked for. NULL after fail(). */
static unsigned char *seal(JNIEnv *env, jobject self, struct who *w, int cms, BIO *in, int fmt, size_t *outlen)
{
	const EVP_CIPHER *cipher = EVP_aes_256_cbc();
	BIO *out = BIO_new(BIO_s_mem());
	int good;
	if (!cms && w->keklen == 0) {
		PKCS7 *p7 = PKCS7_encrypt(w->certs, in, cipher, PKCS7_BINARY);
		good = p7 && (fmt == SMIME ? SMIME_write_PKCS7(out, p7, NULL, PKCS7_BINARY) : i2d_PKCS7_bio(out, p7));
		PKCS7_free(p7);
	} else {
		CMS_ContentInfo *ci = CMS_encrypt(w->keklen ? NULL : w->certs, in, cipher,
						  CMS_BINARY | (w->keklen ? CMS_PARTIAL : 0));
		good = ci != NULL;
		if (good && w->keklen) {
			unsigned char *k = OPENSSL_memdup(w->kek, w->keklen), *id = OPENSSL_memdup(KEK_ID, sizeof KEK_ID - 1);
			good = CMS_add0_recipient_key(ci, NID_undef, k, w->keklen, id, sizeof KEK_ID - 1, NULL, NULL, NULL) != NULL;
			if (!good) {
				OPENSSL_clear_free(k, w->keklen);
				OPENSSL_free(id);
			}
			good = good && CMS_final(ci, in, NULL, CMS_BINARY);
		}
		good = good && (fmt == SMIME ? SMIME_write_CMS(out, ci, NULL, CMS_BINARY) : i2d_CMS_bio(out, ci));
		CMS_ContentInfo_free(ci);
	}
	unsigned char *res = NULL;
	if (!good) {
		fail(env, self, -703, "cannot make the EnvelopedData");
	} else {
		char *data;
		long len = BIO_get_mem_data(out, &data);
		if (fmt == B64) {
			res = (unsigned char *)b64_enc((unsigned char *)data, len);
			*outlen = strlen((char *)res);
		} else {
			res = malloc(len + 1);
			memcpy(res, data, len);
			*outlen = len;
		}
	}
	BIO_free(out);
	return res;
}

/* The content of an EnvelopedData (DER, PEM, hex, base64 or S/MIME). NULL after fail(). */
static unsigned char *open_env(JNIEnv *env, jobject self, struct who *w, const unsigned char *in, size_t n,
			       size_t *outlen)
{
	CMS_ContentInfo *ci = NULL;
	if (n > 13 && memmem(in, n, "MIME-Version:", 13)) {
		BIO *b = BIO_new_mem_buf(in, (int)n);
		ci = SMIME_read_CMS(b, NULL);
		BIO_free(b);
	} else {
		size_t len;
		unsigned char *der = decode_any(in, n, &len);
		const unsigned char *q = der;
		ci = der ? d2i_CMS_ContentInfo(NULL, &q, (long)len) : NULL;
		free(der);
	}
	if (ci == NULL || OBJ_obj2nid(CMS_get0_type(ci)) != NID_pkcs7_enveloped) {
		CMS_ContentInfo_free(ci);
		fail(env, self, -704, "not an EnvelopedData (DER, PEM, hex, base64 or S/MIME)");
		return NULL;
	}
	BIO *out = BIO_new(BIO_s_mem());
	unsigned char *res = NULL;
	int good;
	if (w->keklen)
		good = CMS_decrypt_set1_key(ci, w->kek, w->keklen, NULL, 0) && CMS_decrypt(ci, NULL, NULL, NULL, out, CMS_BINARY);
	else
		good = xw.key[1] && CMS_decrypt(ci, xw.key[1], xw.cert[1], NULL, out, CMS_BINARY);
	if (!good) {
		fail(env, self, -705, w->keklen ? "the KEK does not open the EnvelopedData"
			   : xw.key[1] ? "the server key does not open the EnvelopedData" : "no server key (type 1) registered");
	} else {
		char *data;
		long len = BIO_get_mem_data(out, &data);
		res = malloc(len + 1);
		memcpy(res, data, len);
		res[len] = 0;
		*outlen = len;
	}
	BIO_free(out);
	CMS_ContentInfo_free(ci);
	return res;
}

/* ---------- for vid.c ---------- */

unsigned char *open_server(JNIEnv *env, jobject self, const unsigned char *in, size_t n, size_t *outlen)
{
	struct who w = { 0 };
	return open_env(env, self, &w, in, n, outlen);
}

char *seal_to(JNIEnv *env, jobject self, X509 *c, const unsigned char *p, size_t n)
{
	struct who w = { sk_X509_new_null() };
	size_t len;
	X509_up_ref(c);
	sk_X509_push(w.certs, c);
	BIO *in = BIO_new_mem_buf(p, (int)n);
	char *res = (char *)seal(env, self, &w, 1, in, B64, &len);
	BIO_free(in);
	who_free(&w);
	return res;
}

/* ---------- the families ---------- */

static jbyteArray seal_data(JNIEnv *env, jobject self, int kind, jobject arg, int hash, int cms, jbyteArray data, int fmt)
{
	struct who w;
	jbyteArray r = NULL;
	size_t n, len;
	unsigned char *p = jbytes(env, data, &n), *res;
	if (who_get(env, self, &w, kind, arg, hash) == 0) {
		if (p == NULL) {
			fail(env, self, -706, "no data");
		} else {
			BIO *in = BIO_new_mem_buf(p, (int)n);
			if ((res = seal(env, self, &w, cms, in, fmt, &len)) != NULL) {
				r = newbytes(env, res, len);
				ok(env, self);
				free(res);
			}
			BIO_free(in);
		}
	}
	who_free(&w);
	free(p);
	return r;
}

static jbyteArray open_data(JNIEnv *env, jobject self, int kind, jobject arg, int hash, jbyteArray enveloped)
{
	struct who w;
	jbyteArray r = NULL;
	size_t n, len;
	unsigned char *p = jbytes(env, enveloped, &n), *res;
	if (who_get(env, self, &w, kind, arg, hash) == 0) {
		if (p == NULL) {
			fail(env, self, -706, "no enveloped data");
		} else if ((res = open_env(env, self, &w, p, n, &len)) != NULL) {
			r = newbytes(env, res, len);
			ok(env, self);
			free(res);
		}
	}
	who_free(&w);
	free(p);
	return r;
}

/* Writes p to the file named by path, or through writeStream when path is NULL. 0 or the fail() code. */
static int put(JNIEnv *env, jobject self, const char *path, const unsigned char *p, size_t n)
{
	if (path == NULL) {
		jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "writeStream", "([B)I");
		jbyteArray a = newbytes(env, p, n);
		jint r = (*env)->CallIntMethod(env, self, m, a);
		(*env)->DeleteLocalRef(env, a);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			return fail(env, self, -709, "writeStream failed");
		}
		return r == 0 ? 0 : fail(env, self, -709, "no output stream");
	}
	FILE *f = fopen(path, "wb");
	int good = f && fwrite(p, 1, n, f) == n;
	if (f && fclose(f) != 0) good = 0;
	return good ? 0 : fail(env, self, -708, "cannot write %s", path);
}

/* Envelopes the file inpath into the file outpath (or writeStream when outpath is null). 0 or the error code. */
static int seal_file(JNIEnv *env, jobject self, int kind, jobject arg, int hash, int cms, jbyteArray inpath,
		     jbyteArray outpath, int fmt)
{
	struct who w;
	char *in = jstr(env, inpath), *out = jstr(env, outpath);
	int rc = who_get(env, self, &w, kind, arg, hash);
	if (rc == 0) {
		BIO *b = in ? BIO_new_file(in, "rb") : NULL;
		size_t len;
		unsigned char *res = NULL;
		if (b == NULL)
			rc = fail(env, self, -707, "cannot read %s", in ? in : "(no input file)");
		else if ((res = seal(env, self, &w, cms, b, fmt, &len)) == NULL)
			rc = -703;
		else if ((rc = put(env, self, out, res, len)) == 0)
			ok(env, self);
		BIO_free(b);
		free(res);
	}
	who_free(&w);
	free(in);
	free(out);
	return rc;
}

static int open_file(JNIEnv *env, jobject self, int kind, jobject arg, int hash, jbyteArray inpath, jbyteArray outpath)
{
	struct who w;
	char *in = jstr(env, inpath), *out = jstr(env, outpath);
	int rc = who_get(env, self, &w, kind, arg, hash);
	if (rc == 0) {
		BIO *b = in ? BIO_new_file(in, "rb") : NULL, *mem = BIO_new(BIO_s_mem());
		char buf[8192], *data;
		int k;
		while (b && (k = BIO_read(b, buf, sizeof buf)) > 0) BIO_write(mem, buf, k);
		long n = BIO_get_mem_data(mem, &data);
		size_t len;
		unsigned char *res = NULL;
		if (b == NULL)
			rc = fail(env, self, -707, "cannot read %s", in ? in : "(no input file)");
		else if ((res = open_env(env, self, &w, (unsigned char *)data, n, &len)) == NULL)
			rc = -705;
		else if (out == NULL)
			rc = fail(env, self, -708, "no output file");
		else if ((rc = put(env, self, out, res, len)) == 0)
			ok(env, self);
		BIO_free(b);
		BIO_free(mem);
		free(res);
	}
	who_free(&w);
	free(in);
	free(out);
	return rc;
}

/* Ex natives: only MD5 (1) and SHA-1 (2). */
static int ex_hash(JNIEnv *env, jobject self, int hash)
{
	return hash == 1 || hash == 2 ? 0 : fail(env, self, -702, "unknown KEK hash algorithm %d (1 MD5, 2 SHA-1)", hash);
}

/* ---------- data natives ---------- */

JNIEXPORT jbyteArray JNIFN(envelopeBinData)(JNIEnv *env, jobject self, jbyteArray cert, jbyteArray data)
{
	return seal_data(env, self, CERT, cert, 0, 0, data, DER);
}

JNIEXPORT jbyteArray JNIFN(envelopeData)(JNIEnv *env, jobject self, jbyteArray cert, jbyteArray data, jint inform)
{
	return seal_data(env, self, CERT, cert, 0, 0, data, B64);
}

JNIEXPORT jbyteArray JNIFN(envelopeDataCMS)(JNIEnv *env, jobject self, jbyteArray cert, jbyteArray data, jint inform)
{
	return seal_data(env, self, CERT, cert, 0, 1, data, B64);
}

JNIEXPORT jbyteArray JNIFN(multiCertsEnvDataCMS)(JNIEnv *env, jobject self, jobjectArray certs, jbyteArray data,
						 jint inform)
{
	return seal_data(env, self, CERTS, certs, 0, 1, data, B64);
}

JNIEXPORT jbyteArray JNIFN(keKeyEnvelopeData)(JNIEnv *env, jobject self, jbyteArray kek, jbyteArray data, jint inform)
{
	return seal_data(env, self, KEK, kek, 0, 0, data, B64);
}

JNIEXPORT jbyteArray JNIFN(keKeyEnvelopeDataCMS)(JNIEnv *env, jobject self, jbyteArray kek, jbyteArray data, jint inform)
{
	return seal_data(env, self, KEK, kek, 0, 1, data, B64);
}

JNIEXPORT jbyteArray JNIFN(keKeyEnvelopeDataEx)(JNIEnv *env, jobject self, jbyteArray kek, jint hash, jbyteArray data,
						jboolean encodeFlag)
{
	return ex_hash(env, self, hash) ? NULL : seal_data(env, self, KEK, kek, hash, 1, data, B64);
}

JNIEXPORT jbyteArray JNIFN(deEnvelopeData)(JNIEnv *env, jobject self, jbyteArray enveloped)
{
	return open_data(env, self, SERVER, NULL, 0, enveloped);
}

JNIEXPORT jbyteArray JNIFN(keKeyDeEnvelopeData)(JNIEnv *env, jobject self, jbyteArray kek, jbyteArray enveloped)
{
	return open_data(env, self, KEK, kek, 0, enveloped);
}

JNIEXPORT jbyteArray JNIFN(keKeyDeEnvelopeDataEx)(JNIEnv *env, jobject self, jbyteArray kek, jint hash,
						  jbyteArray enveloped)
{
	return ex_hash(env, self, hash) ? NULL : open_data(env, self, KEK, kek, hash, enveloped);
}

/* ---------- file natives ---------- */

JNIEXPORT jint JNIFN(envelopeFile)(JNIEnv *env, jobject self, jbyteArray cert, jbyteArray in, jbyteArray out)
{
	return seal_file(env, self, CERT, cert, 0, 0, in, out, DER);
}

JNIEXPORT jint JNIFN(envelopeFileCMS)(JNIEnv *env, jobject self, jbyteArray cert, jbyteArray in, jbyteArray out)
{
	return seal_file(env, self, CERT, cert, 0, 1, in, out, DER);
}

JNIEXPORT jint JNIFN(multiCertsEnvFileCMS)(JNIEnv *env, jobject self, jobjectArray certs, jbyteArray in, jbyteArray out)
{
	return seal_file(env, self, CERTS, certs, 0, 1, in, out, DER);
}

JNIEXPORT jint JNIFN(envelopeFile_1stream)(JNIEnv *env, jobject self, jbyteArray cert, jbyteArray in, jboolean detach)
{
	return seal_file(env, self, CERT, cert, 0, 0, in, NULL, detach ? B64 : DER);
}

JNIEXPORT jint JNIFN(deEnvelopeFile)(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out)
{
	return open_file(env, self, SERVER, NULL, 0, in, out);
}

JNIEXPORT jint JNIFN(keKeyEnvelopeFile)(JNIEnv *env, jobject self, jbyteArray kek, jbyteArray in, jbyteArray out)
{
	return seal_file(env, self, KEK, kek, 0, 0, in, out, DER);
}

JNIEXPORT jint JNIFN(keKeyEnvelopeFileCMS)(JNIEnv *env, jobject self, jbyteArray kek, jbyteArray in, jbyteArray out)
{
	return seal_file(env, self, KEK, kek, 0, 1, in, out, DER);
}

JNIEXPORT jint JNIFN(keKeyDeEnvelopeFile)(JNIEnv *env, jobject self, jbyteArray kek, jbyteArray in, jbyteArray out)
{
	return open_file(env, self, KEK, kek, 0, in, out);
}

JNIEXPORT jint JNIFN(keKeyEnvelopeFileEx)(JNIEnv *env, jobject self, jbyteArray kek, jint hash, jbyteArray in,
					  jbyteArray out, jboolean smime)
{
	int rc = ex_hash(env, self, hash);
	return rc ? rc : seal_file(env, self, KEK, kek, hash, 1, in, out, smime ? SMIME : DER);
}

JNIEXPORT jint JNIFN(keKeyDeEnvelopeFileEx)(JNIEnv *env, jobject self, jbyteArray kek, jint hash, jbyteArray in,
					    jbyteArray out)
{
	int rc = ex_hash(env, self, hash);
	return rc ? rc : open_file(env, self, KEK, kek, hash, in, out);
}
