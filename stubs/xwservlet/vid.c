/*
 * STAND-IN for the native library XWservlet: virtual-ID (VID) checks, for zaldenor.crypto.VidVerifier
 * (virtualIDVerify, virtualIDVerifyS, virtualIDVerifyEx).
 *
 * The plug-in's message (the plug-in is not part of this project, so the stand-in defines it): a CMS (or
 * PKCS#7) EnvelopedData to the server certificate, as base64 (or any form envelope.c opens), whose content is
 * text lines
 *   idn=<the identity number, ASCII>
 *   r=<R, the user's 20 random bytes, hex>
 *   time=<the server time the plug-in was given by VerifyVidScript: UTCTime, ms since 1970 UTC>
 *   <the user's certificate PEM; may be left out when the caller passes the certificate>
 * The check: the server key (type 1) opens it, |now - time| <= timeout, and H(H(IDN || R)) with the
 * certificate's VID hash algorithm equals the VID in its KISA identifyData (cert.c). Results: vid_RealName
 * (UTF-8), vid_Idn, vid_CertPem.
 *
 * Arguments as the callers pass them (VidVerifier.java):
 * - virtualIDVerify(msg, timeout seconds (General@VIDTimeout), certPem): certPem "" = the message's certificate.
 * - virtualIDVerifyS(msg, timeout, caCerts) and virtualIDVerifyEx(msg, timeout, caCerts, envVid, envVidLen):
 *   the 2nd argument is the time-out in seconds as decimal text: the Java parameter is named `timeout`, and the
 *   "S" variant is virtualIDVerify with a String time-out (its "certPem is null" message is the one of
 *   virtualIDVerify(vid, certPem), copied). The certificate is the message's. caCerts: "" = no chain check,
 *   else PEM CA certificates (concatenated) that the user certificate must chain to (dates checked too).
 * - Ex: envVid (its first envVidLen bytes) is the certificate (PEM, DER, hex or base64) of a party to hand the
 *   verified VID on to; the result env_vid is the message re-enveloped to that certificate (same content, with
 *   the certificate used), base64 CMS, which that party checks with its own virtualIDVerify.
 */
#include "xw.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <openssl/err.h>
#include <openssl/pem.h>

/* 0 when c chains to one of the PEM certificates in cas, else the fail() code. */
static int chains_to(JNIEnv *env, jobject self, X509 *c, const char *cas)
{
	BIO *b = BIO_new_mem_buf(cas, -1);
	STACK_OF(X509) *sk = sk_X509_new_null();
	X509 *x;
	while ((x = PEM_read_bio_X509(b, NULL, NULL, NULL)) != NULL) sk_X509_push(sk, x);
	BIO_free(b);
	ERR_clear_error();
	int rc = 0;
	if (sk_X509_num(sk) == 0) {
		rc = fail(env, self, -7109, "virtualIDVerify: the CA certificates are not PEM certificates");
	} else {
		X509_STORE_CTX *ctx = X509_STORE_CTX_new();
		X509_STORE_CTX_init(ctx, NULL, c, NULL);
		X509_STORE_CTX_set0_trusted_stack(ctx, sk);
		if (X509_verify_cert(ctx) != 1)
			rc = fail(env, self, -7109, "virtualIDVerify: the user certificate does not chain to the CA certificates: %s",
				  X509_verify_cert_error_string(X509_STORE_CTX_get_error(ctx)));
		X509_STORE_CTX_free(ctx);
	}
	sk_X509_pop_free(sk, X509_free);
	return rc;
}

/* The common check. jcert / jcas / jto may be NULL or empty (not used). 0 or the error code, errno set. */
static int verify(JNIEnv *env, jobject self, jbyteArray jmsg, long timeout, jbyteArray jcert, jbyteArray jcas,
		  jbyteArray jto, int tolen)
{
	size_t n, clen, gn, tn;
	unsigned char *msg = jbytes(env, jmsg, &n), *content = NULL, *given = jbytes(env, jcert, &gn), *to = jbytes(env, jto, &tn);
	char *cas = jstr(env, jcas), *idn = NULL, *rhex = NULL, *pem = NULL, *name = NULL, *vid = NULL, *alg = NULL;
	char *mine = NULL, *text = NULL, *envd = NULL;
	long long t = -1;
	X509 *c = NULL, *toc = NULL;
	int rc = 0;
	if (msg == NULL || n == 0) {
		rc = fail(env, self, -7101, "virtualIDVerify: no VID message");
		goto out;
	}
	if ((content = open_server(env, self, msg, n, &clen)) == NULL) {
		rc = -7102;
		goto out;
	}
	char *line = (char *)content, *next;
	for (; *line && strncmp(line, "-----BEGIN", 10) != 0; line = next) {
		next = line + strcspn(line, "\n");
		if (*next) *next++ = 0;
		line[strcspn(line, "\r")] = 0;
		char *v = strchr(line, '=');
		if (v == NULL) continue;
		*v++ = 0;
		if (strcmp(line, "idn") == 0) idn = v;
		else if (strcmp(line, "r") == 0) rhex = v;
		else if (strcmp(line, "time") == 0) t = strtoll(v, NULL, 10);
	}
	size_t rlen = 0;
	unsigned char *r = rhex ? hex_dec(rhex, strlen(rhex), &rlen) : NULL;
	c = given && gn ? load_cert(given, gn) : *line ? load_cert((unsigned char *)line, strlen(line)) : NULL;
	struct timespec now;
	clock_gettime(CLOCK_REALTIME, &now);
	long long age = (long long)now.tv_sec * 1000 + now.tv_nsec / 1000000 - t;
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int mdlen = 0;
	const EVP_MD *h = NULL;
	if (idn == NULL || r == NULL || t < 0) {
		rc = fail(env, self, -7103, "virtualIDVerify: the VID message lacks idn, r or time");
	} else if (age > timeout * 1000LL || age < -timeout * 1000LL) {
		rc = fail(env, self, -7104, "virtualIDVerify: the VID message's time is %lld ms from now, over the time-out of %ld s",
			  age, timeout);
	} else if (c == NULL) {
		rc = fail(env, self, -7105, "virtualIDVerify: no user certificate (neither given nor in the VID message)");
	} else if (!cert_vid(c, &name, &vid, &alg)) {
		rc = fail(env, self, -7106, "virtualIDVerify: the certificate has no VID (KISA identifyData)");
	} else if ((h = EVP_get_digestbyname(alg)) == NULL) {
		rc = fail(env, self, -7107, "virtualIDVerify: unknown VID hash algorithm %s", alg);
	} else {
		EVP_MD_CTX *ctx = EVP_MD_CTX_new();
		EVP_DigestInit_ex(ctx, h, NULL);
		EVP_DigestUpdate(ctx, idn, strlen(idn));
		EVP_DigestUpdate(ctx, r, rlen);
		EVP_DigestFinal_ex(ctx, md, &mdlen);
		EVP_Digest(md, mdlen, md, &mdlen, h, NULL);
		EVP_MD_CTX_free(ctx);
		mine = hex_enc(md, mdlen);
		if (strcasecmp(mine, vid) != 0)
			rc = fail(env, self, -7108, "virtualIDVerify: the IDN and R do not give the certificate's VID");
	}
	free(r);
	if (rc == 0 && cas && *cas) rc = chains_to(env, self, c, cas);
	pem = c ? cert_pem(c) : NULL;
	if (rc == 0 && to) {
		toc = load_cert(to, tolen >= 0 && (size_t)tolen < tn ? (size_t)tolen : tn);
		if (toc == NULL) {
			rc = fail(env, self, -7110, "virtualIDVerifyEx: env_vid is not a certificate");
		} else {
			size_t l = strlen(idn) + strlen(rhex) + strlen(pem) + 64;
			text = malloc(l);
			snprintf(text, l, "idn=%s\nr=%s\ntime=%lld\n%s", idn, rhex, t, pem);
			if ((envd = seal_to(env, self, toc, (unsigned char *)text, strlen(text))) == NULL) rc = -7111;
		}
	}
	if (rc == 0) {
		set_str(env, self, "vid_RealName", name);
		set_str(env, self, "vid_Idn", idn);
		set_str(env, self, "vid_CertPem", pem);
		if (to) set_str(env, self, "env_vid", envd);
		ok(env, self);
	}
out:
	ERR_clear_error();
	X509_free(c);
	X509_free(toc);
	free(msg); free(content); free(given); free(to); free(cas); free(pem); free(name); free(vid); free(alg);
	free(mine); free(text); free(envd);
	return rc;
}

/* The S / Ex time-out: seconds as decimal text. 0 and *secs, or the fail() code. */
static int timeout_of(JNIEnv *env, jobject self, jbyteArray a, long *secs)
{
	char *s = jstr(env, a), *end = NULL;
	*secs = s ? strtol(s, &end, 10) : 0;
	int rc = s && *s && *end == 0 && *secs > 0 ? 0
		 : fail(env, self, -7112, "virtualIDVerify: the time-out '%s' is not a number of seconds", s ? s : "");
	free(s);
	return rc;
}

JNIEXPORT jint JNIFN(virtualIDVerify)(JNIEnv *env, jobject self, jbyteArray msg, jint timeout, jbyteArray certPem)
{
	return verify(env, self, msg, timeout, certPem, NULL, NULL, 0);
}

JNIEXPORT jint JNIFN(virtualIDVerifyS)(JNIEnv *env, jobject self, jbyteArray msg, jbyteArray timeout, jbyteArray caCerts)
{
	long secs;
	int rc = timeout_of(env, self, timeout, &secs);
	return rc ? rc : verify(env, self, msg, secs, NULL, caCerts, NULL, 0);
}

JNIEXPORT jint JNIFN(virtualIDVerifyEx)(JNIEnv *env, jobject self, jbyteArray msg, jbyteArray timeout, jbyteArray caCerts,
					jbyteArray envVid, jint envVidLen)
{
	long secs;
	int rc = timeout_of(env, self, timeout, &secs);
	if (rc == 0 && envVid == NULL) rc = fail(env, self, -7110, "virtualIDVerifyEx: no env_vid certificate");
	return rc ? rc : verify(env, self, msg, secs, NULL, caCerts, envVid, envVidLen);
}
