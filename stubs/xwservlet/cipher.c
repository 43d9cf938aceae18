/*
 * STAND-IN for the native library XWservlet: the session cipher and URL coding.
 * A block is one line of base64 text: base64(ciphertext || MAC), where the ciphertext is the data
 * encrypted in CBC mode with PKCS#7 padding under the session key and IV, and the MAC is the HMAC of the
 * ciphertext under the MAC key with the session's hash. Keys, IVs and MAC keys are the hex text that the
 * session server hands out. Decryption checks the MAC before it decrypts.
 */
#include "xw.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/hmac.h>
#include <openssl/provider.h>

/* BULK_CIPHER_ALGORITHM and HASH_ALGORITHM of the session server, as OpenSSL names. */
static const char *const BULK[] = { "SEED-CBC", "ARIA-128-CBC", "AES-128-CBC", "ARIA-256-CBC", "AES-256-CBC" };
static const char *const HASH[] = { "SHA1", "SHA256", "MD5", "SHA512" };
#define COUNT(a) (int)(sizeof(a) / sizeof((a)[0]))

static pthread_once_t providers = PTHREAD_ONCE_INIT;

static void load_providers(void)
{
	OSSL_PROVIDER_load(NULL, "legacy"); /* SEED */
	OSSL_PROVIDER_load(NULL, "default");
}

/* The cipher, digest and the three keys decoded from hex; 0 when they fit, else fail() has been called. */
struct suite {
	EVP_CIPHER *cipher;
	const EVP_MD *md;
	unsigned char *mac, *key, *iv;
	size_t maclen, keylen, ivlen;
};

static void suite_free(struct suite *s)
{
	EVP_CIPHER_free(s->cipher);
	free(s->mac);
	free(s->key);
	free(s->iv);
}

static int suite_get(JNIEnv *env, jobject self, struct suite *s, int bulk, int hash, jbyteArray mac, jbyteArray key,
		     jbyteArray iv)
{
	memset(s, 0, sizeof *s);
	pthread_once(&providers, load_providers);
	if (bulk < 0 || bulk >= COUNT(BULK) || hash < 0 || hash >= COUNT(HASH))
		return fail(env, self, -200, "unknown algorithm: bulk %d, hash %d", bulk, hash);
	s->cipher = EVP_CIPHER_fetch(NULL, BULK[bulk], NULL);
	s->md = EVP_get_digestbyname(HASH[hash]);
	if (s->cipher == NULL || s->md == NULL)
		return fail(env, self, -201, "algorithm %s / %s not available", BULK[bulk], HASH[hash]);
	size_t n;
	char *t;
	t = jstr(env, mac);
	n = t ? strlen(t) : 0;
	s->mac = t ? hex_dec(t, n, &s->maclen) : NULL;
	free(t);
	t = jstr(env, key);
	n = t ? strlen(t) : 0;
	s->key = t ? hex_dec(t, n, &s->keylen) : NULL;
	free(t);
	t = jstr(env, iv);
	n = t ? strlen(t) : 0;
	s->iv = t ? hex_dec(t, n, &s->ivlen) : NULL;
	free(t);
	if (s->mac == NULL || s->key == NULL || s->iv == NULL)
		return fail(env, self, -202, "session MAC key, key and IV must be hex text");
	if ((int)s->keylen != EVP_CIPHER_get_key_length(s->cipher) || (int)s->ivlen != EVP_CIPHER_get_iv_length(s->cipher))
		return fail(env, self, -203, "%s needs a %d-byte key and a %d-byte IV", BULK[bulk],
			    EVP_CIPHER_get_key_length(s->cipher), EVP_CIPHER_get_iv_length(s->cipher));
	return 0;
}

static unsigned char *crypt(struct suite *s, int enc, const unsigned char *in, size_t n, int *outlen)
{
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	unsigned char *out = malloc(n + 2 * EVP_MAX_BLOCK_LENGTH + 1);
	int l1 = 0, l2 = 0;
	int good = EVP_CipherInit_ex2(ctx, s->cipher, s->key, s->iv, enc, NULL) &&
		   EVP_CipherUpdate(ctx, out, &l1, in, (int)n) && EVP_CipherFinal_ex(ctx, out + l1, &l2);
	EVP_CIPHER_CTX_free(ctx);
	if (!good) {
		free(out);
		return NULL;
	}
	*outlen = l1 + l2;
	out[*outlen] = 0;
	return out;
}

static jbyteArray block_enc(JNIEnv *env, jobject self, jint bulk, jint hash, jbyteArray mac, jbyteArray key,
			    jbyteArray iv, jbyteArray data)
{
	struct suite s;
	jbyteArray result = NULL;
	size_t n;
	unsigned char *plain = jbytes(env, data, &n);
	if (suite_get(env, self, &s, bulk, hash, mac, key, iv) == 0) {
		int ctlen;
		unsigned char *ct = plain ? crypt(&s, 1, plain, n, &ctlen) : NULL;
		if (ct == NULL) {
			fail(env, self, -204, "block encryption failed");
		} else {
			unsigned int maclen = 0;
			ct = realloc(ct, ctlen + EVP_MAX_MD_SIZE);
			HMAC(s.md, s.mac, (int)s.maclen, ct, ctlen, ct + ctlen, &maclen);
			char *text = b64_enc(ct, ctlen + maclen);
			result = newstr(env, text);
			free(text);
			free(ct);
			ok(env, self);
		}
	}
	suite_free(&s);
	free(plain);
	return result;
}

static jbyteArray block_dec(JNIEnv *env, jobject self, jint bulk, jint hash, jbyteArray mac, jbyteArray key,
			    jbyteArray iv, jbyteArray data)
{
	struct suite s;
	jbyteArray result = NULL;
	size_t n, rawlen = 0;
	unsigned char *text = jbytes(env, data, &n);
	unsigned char *raw = text ? b64_dec((char *)text, n, &rawlen) : NULL;
	if (suite_get(env, self, &s, bulk, hash, mac, key, iv) == 0) {
		unsigned char want[EVP_MAX_MD_SIZE];
		unsigned int maclen = EVP_MD_get_size(s.md);
		int ptlen;
		unsigned char *pt = NULL;
		if (raw == NULL || rawlen < maclen) {
			fail(env, self, -205, "not an encrypted block");
		} else if (HMAC(s.md, s.mac, (int)s.maclen, raw, rawlen - maclen, want, &maclen) == NULL ||
			   CRYPTO_memcmp(want, raw + rawlen - maclen, maclen) != 0) {
			fail(env, self, -206, "block MAC check failed");
		} else if ((pt = crypt(&s, 0, raw, rawlen - maclen, &ptlen)) == NULL) {
			fail(env, self, -207, "block decryption failed");
		} else {
			result = newbytes(env, pt, ptlen);
			ok(env, self);
		}
		free(pt);
	}
	suite_free(&s);
	free(raw);
	free(text);
	return result;
}

#define BLOCK_NATIVE(name, fn)                                                                            \
	JNIEXPORT jbyteArray JNIFN(name)(JNIEnv * env, jobject self, jint bulk, jint hash, jbyteArray mac,  \
					 jbyteArray key, jbyteArray iv, jbyteArray data)                    \
	{                                                                                                 \
		return fn(env, self, bulk, hash, mac, key, iv, data);                                     \
	}

BLOCK_NATIVE(blockEnc, block_enc)
BLOCK_NATIVE(blockEnc2, block_enc)
BLOCK_NATIVE(blockEncFile, block_enc)
BLOCK_NATIVE(blockDec, block_dec)
BLOCK_NATIVE(blockDec2, block_dec)
BLOCK_NATIVE(blockDecFile, block_dec)

/* application/x-www-form-urlencoded; bytes are kept as they are, whatever their charset. */
JNIEXPORT jbyteArray JNIFN(urlEnc)(JNIEnv *env, jobject self, jbyteArray data)
{
	static const char d[] = "0123456789ABCDEF";
	size_t n;
	unsigned char *p = jbytes(env, data, &n);
	if (p == NULL) {
		fail(env, self, -210, "urlEnc: no data");
		return NULL;
	}
	char *out = malloc(3 * n + 1), *o = out;
	for (size_t i = 0; i < n; i++) {
		unsigned char c = p[i];
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c && strchr("-_.*", c))) {
			*o++ = c;
		} else if (c == ' ') {
			*o++ = '+';
		} else {
			*o++ = '%';
			*o++ = d[c >> 4];
			*o++ = d[c & 15];
		}
	}
	jbyteArray r = newbytes(env, out, o - out);
	free(out);
	free(p);
	ok(env, self);
	return r;
}

JNIEXPORT jbyteArray JNIFN(urlDec)(JNIEnv *env, jobject self, jbyteArray data)
{
	size_t n, m;
	unsigned char *p = jbytes(env, data, &n);
	if (p == NULL) {
		fail(env, self, -211, "urlDec: no data");
		return NULL;
	}
	unsigned char *out = malloc(n + 1), *o = out;
	for (size_t i = 0; i < n; i++) {
		unsigned char *h;
		if (p[i] == '+') {
			*o++ = ' ';
		} else if (p[i] == '%' && i + 2 < n && (h = hex_dec((char *)p + i + 1, 2, &m)) != NULL) {
			*o++ = h[0];
			free(h);
			i += 2;
		} else {
			*o++ = p[i];
		}
	}
	jbyteArray r = newbytes(env, out, o - out);
	free(out);
	free(p);
	ok(env, self);
	return r;
}
