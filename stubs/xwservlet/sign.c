/*
 * STAND-IN for the native library XWservlet: signing and verifying messages.
 * signMessage*, MultiSignMessage*, verifyMessage, verifyMessageM, verifyMultiSignMessage, genSignature and
 * verifySignature for zaldenor.crypto.Signer, SignVerifier, SignVerifierM, MultiSignVerifier and ZaldenorCrypto.
 * Argument order follows the callers (spec native-crypto.md §1.C-§1.E, §1.J), not the declared names.
 *
 * What is made: CMS SignedData (which is PKCS#7 SignedData for RSA) by the signing key of signing_key() (the
 * setCertAndKey pair, else server key 1): SHA-256, RSA PKCS#1 v1.5, signed attributes contentType,
 * messageDigest and signingTime; the signer's certificate included unless signMessageExt asks otherwise.
 * The "PKCS#7" and the "CMS" natives make the same thing. Text results: upper-case hex, base64 (one line)
 * from the *Base64* natives. signMessageExt's PEM_DER argument has no effect: SignedData holds certificates
 * in DER only. MultiSignMessage* take a plaintext or a signed message (then the signing key's signer is
 * added, reusing its message digest); at most 10 signers, written in the order they signed (the SignerInfos
 * SET is not sorted as DER would; BER allows it and every reader keeps that order).
 *
 * Verifying takes DER, PEM, hex (either case) or base64. A signer's certificate is the one in the message,
 * else the keydb certificate with its issuer and serial. Each signature is checked over the content (a
 * detached one over the original given) and, when a keydb dir is given (not blank), each signer's
 * certificate as VerifyCertificate does (verify_cert). verifyMessageM checks with the registered keydb and
 * fails without one.
 * verifyMessage's option and verifyOption ints, and the RA, policy and operator arguments are not used.
 * Fields: userid = the signer's subject cn; signing times "YYYYMMDDhhmmssZ" (UTC); timestamp_time and
 * timestamp_accuracy come from the signer's time-stamp token, checked (tsa.c ts_check); null without one.
 *
 * genSignature(msg, option): RSA PKCS#1 v1.5 SHA-256 signature of msg with the signing key, upper-case hex;
 * option is not used. verifySignature(msg, sig, type, cert): checks sig (hex, base64 or raw) against the
 * certificate given (PEM, DER, hex or base64); 0 when good. type is not used.
 */
#define _GNU_SOURCE /* memmem, strndup */
#include "xw.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <openssl/bio.h>
#include <openssl/err.h>

#define MAX_SIGNERS 10

/* ---------- shared helpers (xw.h) ---------- */

CMS_ContentInfo *signed_read(const unsigned char *p, size_t n)
{
	size_t len;
	unsigned char *der = p ? decode_any(p, n, &len) : NULL;
	const unsigned char *q = der;
	CMS_ContentInfo *ci = der ? d2i_CMS_ContentInfo(NULL, &q, (long)len) : NULL;
	free(der);
	if (ci && OBJ_obj2nid(CMS_get0_type(ci)) != NID_pkcs7_signed) {
		CMS_ContentInfo_free(ci);
		ci = NULL;
	}
	ERR_clear_error();
	return ci;
}

static EVP_PKEY *key_or_fail(JNIEnv *env, jobject self, X509 **cert)
{
	EVP_PKEY *k = signing_key(cert);
	if (k == NULL || *cert == NULL)
		fail(env, self, -4001, "no signing key: register the server key (type 1) or a pair with setCertAndKey");
	return k;
}

CMS_ContentInfo *sign_new(JNIEnv *env, jobject self, BIO *content, unsigned int flags)
{
	X509 *cert;
	EVP_PKEY *key = key_or_fail(env, self, &cert);
	if (key == NULL) return NULL;
	CMS_ContentInfo *ci = CMS_sign(cert, key, NULL, content, flags | CMS_BINARY | CMS_NOSMIMECAP);
	if (ci == NULL) fail(env, self, -4002, "cannot make the SignedData");
	return ci;
}

int sign_add(JNIEnv *env, jobject self, CMS_ContentInfo *ci)
{
	X509 *cert;
	EVP_PKEY *key = key_or_fail(env, self, &cert);
	if (key == NULL) return -4001;
	if (sk_CMS_SignerInfo_num(CMS_get0_SignerInfos(ci)) >= MAX_SIGNERS)
		return fail(env, self, -4003, "the message has %d signers already", MAX_SIGNERS);
	if (CMS_add1_signer(ci, cert, key, NULL, CMS_BINARY | CMS_NOSMIMECAP | CMS_REUSE_DIGEST) == NULL)
		return fail(env, self, -4004, "cannot add a signer to the signed message");
	return 0;
}

void signer_list(JNIEnv *env, jobject self, CMS_ContentInfo *ci)
{
	STACK_OF(CMS_SignerInfo) *sis = CMS_get0_SignerInfos(ci);
	STACK_OF(X509) *extra = keydb_certs(xw.keydb);
	CMS_set1_signers_certs(ci, extra, 0);
	ERR_clear_error();
	int n = sk_CMS_SignerInfo_num(sis);
	for (int i = 0; i < n; i++) {
		X509 *c = NULL;
		CMS_SignerInfo_get0_algs(sk_CMS_SignerInfo_value(sis, i), NULL, &c, NULL, NULL);
		char *dn = c ? dn_text(X509_get_subject_name(c)) : strdup(""), *pem = c ? cert_pem(c) : strdup("");
		set_elem(env, self, "szSubject", i, dn, strlen(dn));
		set_elem(env, self, "certPem", i, pem, strlen(pem));
		free(dn);
		free(pem);
	}
	set_int(env, self, "nSigner", n);
	sk_X509_pop_free(extra, X509_free);
}

/* Start and length of the contents of the TLV at *p (DER, definite length); *p moves past the TLV. */
static const unsigned char *tlv(const unsigned char **p, const unsigned char *end, long *len)
{
	int tag, cls;
	const unsigned char *c = *p;
	if (*p == NULL || (ASN1_get_object(&c, len, &tag, &cls, end - *p) & 0x80) || c + *len > end) {
		*p = NULL;
		return NULL;
	}
	*p = c + *len;
	return c;
}

unsigned char *signed_der(CMS_ContentInfo *ci, size_t *outlen)
{
	unsigned char *der = NULL;
	int n = i2d_CMS_ContentInfo(ci, &der);
	if (n <= 0) return NULL;
	unsigned char *res = malloc(n);
	memcpy(res, der, n);
	OPENSSL_free(der);
	*outlen = n;
	/* ContentInfo { contentType, [0] { SignedData { ..., signerInfos SET } } }: the SET's contents end the DER */
	const unsigned char *p = res, *end = res + n, *c, *set = NULL;
	long l;
	c = tlv(&p, end, &l);
	p = c;
	tlv(&p, end, &l);                      /* contentType */
	c = tlv(&p, end, &l);                  /* [0] */
	p = c;
	c = tlv(&p, end, &l);                  /* SignedData */
	for (p = c; p && p < end;) set = tlv(&p, end, &l);
	STACK_OF(CMS_SignerInfo) *sis = CMS_get0_SignerInfos(ci);
	if (set == NULL || p != end || sk_CMS_SignerInfo_num(sis) < 2) return res;
	unsigned char *inorder = malloc(l);
	long w = 0;
	for (int i = 0; i < sk_CMS_SignerInfo_num(sis); i++) {
		ASN1_OCTET_STRING *sig = CMS_SignerInfo_get0_signature(sk_CMS_SignerInfo_value(sis, i));
		long el;
		for (const unsigned char *e = set, *q = set; q && q < set + l; e = q) {
			tlv(&q, set + l, &el);
			if (q && memmem(e, q - e, sig->data, sig->length) && w + (q - e) <= l) {
				memcpy(inorder + w, e, q - e);
				w += q - e;
				break;
			}
		}
	}
	if (w == l) memcpy((unsigned char *)set, inorder, l);
	free(inorder);
	return res;
}

/* "YYYYMMDDhhmmssZ" of the signer's signingTime attribute, or NULL. */
static char *signing_time(CMS_SignerInfo *si)
{
	X509_ATTRIBUTE *a = CMS_signed_get_attr(si, CMS_signed_get_attr_by_NID(si, NID_pkcs9_signingTime, -1));
	ASN1_TYPE *t = a ? X509_ATTRIBUTE_get0_type(a, 0) : NULL;
	struct tm tm;
	if (t == NULL || (t->type != V_ASN1_UTCTIME && t->type != V_ASN1_GENERALIZEDTIME) ||
	    !ASN1_TIME_to_tm((ASN1_TIME *)t->value.asn1_string, &tm))
		return NULL;
	char *s = malloc(16);
	strftime(s, 16, "%Y%m%d%H%M%SZ", &tm);
	return s;
}

static char *subject_cn(X509 *c)
{
	X509_NAME *name = X509_get_subject_name(c);
	const X509_NAME_ENTRY *e = X509_NAME_get_entry(name, X509_NAME_get_index_by_NID(name, NID_commonName, -1));
	unsigned char *u = NULL;
	int l = e ? ASN1_STRING_to_UTF8(&u, X509_NAME_ENTRY_get_data(e)) : -1;
	char *s = l >= 0 ? strndup((char *)u, l) : NULL;
	OPENSSL_free(u);
	return s;
}

int verify_signed(JNIEnv *env, jobject self, CMS_ContentInfo *ci, BIO *detached, const char *keydb,
		  const char *subject, int fill, unsigned char **out, size_t *outlen)
{
	STACK_OF(CMS_SignerInfo) *sis = CMS_get0_SignerInfos(ci);
	int n = sk_CMS_SignerInfo_num(sis), rc = 0, done = 0;
	if (n <= 0 || n > MAX_SIGNERS) return fail(env, self, -4101, "the message has %d signers (1 to %d)", n, MAX_SIGNERS);
	if (detached == NULL && CMS_is_detached(ci))
		return fail(env, self, -4102, "a detached signature: the original message is needed");
	STACK_OF(X509) *extra = keydb_certs(keydb ? keydb : xw.keydb);
	CMS_set1_signers_certs(ci, extra, 0);
	ERR_clear_error();
	BIO *chain = CMS_dataInit(ci, detached), *content = BIO_new(BIO_s_mem());
	char buf[4096];
	int r;
	if (chain == NULL) rc = fail(env, self, -4103, "the signed message has no content");
	while (chain && (r = BIO_read(chain, buf, sizeof buf)) > 0) BIO_write(content, buf, r);
	for (int i = 0; rc == 0 && i < n; i++) {
		CMS_SignerInfo *si = sk_CMS_SignerInfo_value(sis, i);
		X509 *c = NULL;
		CMS_SignerInfo_get0_algs(si, NULL, &c, NULL, NULL);
		char *dn = c ? dn_text(X509_get_subject_name(c)) : NULL, why[512], *tst = NULL, *tsacc = NULL;
		if (subject && (dn == NULL || strcasecmp(dn, subject) != 0)) {
			free(dn);
			continue;
		}
		if (c == NULL)
			rc = fail(env, self, -4104, "signer %d: no certificate in the message or the keydb", i + 1);
		else if ((CMS_signed_get_attr_count(si) > 0 && CMS_SignerInfo_verify(si) != 1) ||
			 CMS_SignerInfo_verify_content(si, chain) != 1)
			rc = fail(env, self, -4105, "signer %d (%s): the signature does not verify", i + 1, dn);
		else if (keydb && (rc = verify_cert(c, keydb, why, sizeof why)) != 0)
			fail(env, self, rc, "signer %d (%s): %s", i + 1, dn, why);
		else if ((rc = ts_check(si, keydb, &tst, &tsacc, why, sizeof why)) != 0)
			fail(env, self, rc, "signer %d (%s): %s", i + 1, dn, why);
		if (rc == 0) {
			char *t = signing_time(si), *pem = cert_pem(c);
			if (fill == VS_ALL) {
				set_elem(env, self, "szVerifySubject", done, dn, strlen(dn));
				set_elem(env, self, "VerfiyCertPem", done, pem, strlen(pem));
				set_elem(env, self, "signedAttr_signTime", done, t, t ? strlen(t) : 0);
			} else if (done == 0) {
				char *cn = subject_cn(c);
				set_str(env, self, "signer_pem", pem);
				set_str(env, self, "userid", cn);
				set_str(env, self, "timestamp_time", tst);
				set_str(env, self, "timestamp_accuracy", tsacc);
				set_elem(env, self, "signedAttr_signTime", 0, t, t ? strlen(t) : 0);
				free(cn);
			}
			done++;
			free(t);
			free(pem);
		}
		free(tst);
		free(tsacc);
		free(dn);
	}
	if (rc == 0 && done == 0) rc = fail(env, self, -4106, "no signer with the subject %s", subject);
	if (rc == 0) {
		char *data;
		long len = BIO_get_mem_data(content, &data);
		*out = malloc(len + 1);
		memcpy(*out, data, len);
		(*out)[len] = 0;
		*outlen = len;
		if (fill == VS_ALL) set_int(env, self, "VerifynSigner", done);
		ok(env, self);
	}
	while (chain && chain != detached) { /* the digest BIOs CMS_dataInit put before the content */
		BIO *next = BIO_pop(chain);
		BIO_free(chain);
		chain = next;
	}
	BIO_free(content);
	sk_X509_pop_free(extra, X509_free);
	ERR_clear_error();
	return rc;
}

/* ---------- signing natives ---------- */

/* The DER of a SignedData of msg, as upper-case hex (b64 0) or base64 (b64 1). NULL after fail(). */
static jbyteArray sign_text(JNIEnv *env, jobject self, jbyteArray msg, unsigned int flags, int b64)
{
	size_t n;
	unsigned char *p = jbytes(env, msg, &n), *der = NULL;
	if (p == NULL) {
		fail(env, self, -4000, "no message to sign");
		return NULL;
	}
	BIO *in = BIO_new_mem_buf(p, (int)n);
	CMS_ContentInfo *ci = sign_new(env, self, in, flags);
	size_t len = 0;
	der = ci ? signed_der(ci, &len) : NULL;
	char *text = der ? (b64 ? b64_enc(der, len) : hex_enc(der, len)) : NULL;
	jbyteArray r = newstr(env, text);
	if (text) ok(env, self);
	else if (ci) fail(env, self, -4002, "cannot encode the SignedData");
	free(text);
	free(der);
	CMS_ContentInfo_free(ci);
	BIO_free(in);
	free(p);
	return r;
}

JNIEXPORT jbyteArray JNIFN(signMessage)(JNIEnv *env, jobject self, jbyteArray msg)
{
	return sign_text(env, self, msg, 0, 0);
}

JNIEXPORT jbyteArray JNIFN(signMessageCMS)(JNIEnv *env, jobject self, jbyteArray msg)
{
	return sign_text(env, self, msg, 0, 0);
}

JNIEXPORT jbyteArray JNIFN(signMessageBase64)(JNIEnv *env, jobject self, jbyteArray msg)
{
	return sign_text(env, self, msg, 0, 1);
}

JNIEXPORT jbyteArray JNIFN(signMessageBase64_1PKCS7)(JNIEnv *env, jobject self, jbyteArray msg, jboolean detached)
{
	return sign_text(env, self, msg, detached ? CMS_DETACHED : 0, 1);
}

/* Declared (pIn, nType, nParam); Signer passes (msg, includeSignerCert, PEM_DER). */
JNIEXPORT jbyteArray JNIFN(signMessageExt)(JNIEnv *env, jobject self, jbyteArray msg, jint withCert, jint pemDer)
{
	(void)pemDer;
	return sign_text(env, self, msg, withCert ? 0 : CMS_NOCERTS, 0);
}

/* A new SignedData of msg, or msg (a signed message) with the signing key's signer added. */
static jbyteArray multi_sign(JNIEnv *env, jobject self, jbyteArray msg)
{
	size_t n;
	unsigned char *p = jbytes(env, msg, &n), *der = NULL;
	if (p == NULL) {
		fail(env, self, -4000, "no message to sign");
		return NULL;
	}
	CMS_ContentInfo *ci = signed_read(p, n);
	BIO *in = BIO_new_mem_buf(p, (int)n);
	int rc = 0;
	if (ci == NULL) {
		ci = sign_new(env, self, in, 0);
		rc = ci ? 0 : -1;
	} else {
		rc = sign_add(env, self, ci);
	}
	size_t len = 0;
	der = rc == 0 ? signed_der(ci, &len) : NULL;
	char *text = der ? hex_enc(der, len) : NULL;
	if (text) {
		ASN1_OCTET_STRING **content = CMS_get0_content(ci);
		const unsigned char *c = content && *content ? ASN1_STRING_get0_data(*content) : NULL;
		int clen = c ? ASN1_STRING_length(*content) : 0;
		set_bytes(env, self, "PlainData", c ? c : (const unsigned char *)"", clen);
		set_int(env, self, "PlainDataLen", clen);
		signer_list(env, self, ci);
		ok(env, self);
	} else if (rc == 0) {
		fail(env, self, -4002, "cannot encode the SignedData");
	}
	jbyteArray r = newstr(env, text);
	free(text);
	free(der);
	CMS_ContentInfo_free(ci);
	BIO_free(in);
	free(p);
	return r;
}

JNIEXPORT jbyteArray JNIFN(MultiSignMessage)(JNIEnv *env, jobject self, jbyteArray msg)
{
	return multi_sign(env, self, msg);
}

JNIEXPORT jbyteArray JNIFN(MultiSignMessageCMS)(JNIEnv *env, jobject self, jbyteArray msg)
{
	return multi_sign(env, self, msg);
}

/* ---------- verifying natives ---------- */

/* A copy of the dir, or NULL when it is null or blank (no trust store). */
static char *dir_arg(JNIEnv *env, jbyteArray a)
{
	char *s = jstr(env, a);
	if (s && strspn(s, " \t") == strlen(s)) {
		free(s);
		s = NULL;
	}
	return s;
}

/* 0 when set_SetServerKeyPWD registered the keydb that verifyMessageM and verifyFileMulti(S) check signers with
   (xw.keydb), else fail()'s code: no signer is accepted unchecked. */
int keydb_missing(JNIEnv *env, jobject self)
{
	return xw.keydb ? 0 : fail(env, self, -4108, "no keydb is registered (set_SetServerKeyPWD) to check the signers with");
}

/* Verifies the signed message msg (against the original when not NULL); the content, or NULL after fail(). */
static jbyteArray verify(JNIEnv *env, jobject self, jbyteArray msg, jbyteArray orig, char *keydb,
			 const char *subject, int fill)
{
	size_t n, on;
	unsigned char *p = jbytes(env, msg, &n), *o = jbytes(env, orig, &on), *content = NULL;
	CMS_ContentInfo *ci = p ? signed_read(p, n) : NULL;
	BIO *dcont = o ? BIO_new_mem_buf(o, (int)on) : NULL;
	jbyteArray r = NULL;
	if (ci == NULL) {
		fail(env, self, -4100, "not a signed message");
	} else {
		size_t clen;
		if (verify_signed(env, self, ci, dcont, keydb, subject, fill, &content, &clen) == 0)
			r = newbytes(env, content, clen);
	}
	CMS_ContentInfo_free(ci);
	BIO_free(dcont);
	free(content);
	free(keydb);
	free(p);
	free(o);
	return r;
}

/* Declared with 15 other names; SignVerifier passes (msg, org_msg or null, keydbDir, raHost, raPort, certPolicy,
   privateRaAddr, privateRaPort, privateSrvCertFN, privateSrvKeyFN, privateRaCertFN, operatorId, cadn_list,
   option, verifyOption). */
JNIEXPORT jbyteArray JNIFN(verifyMessage)(JNIEnv *env, jobject self, jbyteArray msg, jbyteArray orig,
					  jbyteArray keydb, jbyteArray raHost, jint raPort, jbyteArray policy,
					  jbyteArray praAddr, jint praPort, jbyteArray srvCert, jbyteArray srvKey,
					  jbyteArray raCert, jbyteArray operatorId, jbyteArray cadnList, jint option,
					  jint verifyOption)
{
	(void)raHost; (void)raPort; (void)policy; (void)praAddr; (void)praPort; (void)srvCert; (void)srvKey;
	(void)raCert; (void)operatorId; (void)cadnList; (void)option; (void)verifyOption;
	return verify(env, self, msg, orig, dir_arg(env, keydb), NULL, VS_ONE);
}

/* Declared (pMsg, out); SignVerifier.verifyMessageM passes (msg, signer subject DN). */
JNIEXPORT jbyteArray JNIFN(verifyMessageM)(JNIEnv *env, jobject self, jbyteArray msg, jbyteArray subject)
{
	char *dn = jstr(env, subject);
	jbyteArray r = NULL;
	if (dn == NULL) fail(env, self, -4107, "verifyMessageM: no signer subject");
	else if (keydb_missing(env, self) == 0) r = verify(env, self, msg, NULL, strdup(xw.keydb), dn, VS_ONE);
	free(dn);
	return r;
}

/* Declared (pIn, pOut, CaCert, nCnt, CertNum, ext1, flag1, ext2); MultiSignVerifier passes (msg, keydbDir,
   raHost, raPort, certPolicy, privateRaAddr, privateRaPort, privateRaCertFN), SignVerifierM blanks (no keydb). */
JNIEXPORT jbyteArray JNIFN(verifyMultiSignMessage)(JNIEnv *env, jobject self, jbyteArray msg, jbyteArray keydb,
						   jbyteArray raHost, jint raPort, jbyteArray policy, jbyteArray praAddr,
						   jint praPort, jbyteArray raCert)
{
	(void)raHost; (void)raPort; (void)policy; (void)praAddr; (void)praPort; (void)raCert;
	return verify(env, self, msg, NULL, dir_arg(env, keydb), NULL, VS_ALL);
}

/* ---------- raw signatures ---------- */

/* Declared (pIn, length); ZaldenorCrypto.GenSignature passes (msg, option). */
JNIEXPORT jbyteArray JNIFN(genSignature)(JNIEnv *env, jobject self, jbyteArray msg, jint option)
{
	(void)option;
	X509 *cert;
	EVP_PKEY *key = key_or_fail(env, self, &cert);
	size_t n, slen = 0;
	unsigned char *p = jbytes(env, msg, &n), *sig = NULL;
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	jbyteArray r = NULL;
	if (key && p && EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, key) == 1 &&
	    EVP_DigestSign(ctx, NULL, &slen, p, n) == 1 && (sig = malloc(slen)) != NULL &&
	    EVP_DigestSign(ctx, sig, &slen, p, n) == 1) {
		char *hex = hex_enc(sig, slen);
		r = newstr(env, hex);
		free(hex);
		ok(env, self);
	} else if (key) {
		fail(env, self, -4201, p ? "cannot sign the message" : "no message to sign");
	}
	EVP_MD_CTX_free(ctx);
	free(sig);
	free(p);
	return r;
}

/* Declared (pMsg, pSignature, length, pCert); ZaldenorCrypto.verifySignature passes (msg, sig, type, CA_Certs):
   the certificate whose key made sig. */
JNIEXPORT jint JNIFN(verifySignature)(JNIEnv *env, jobject self, jbyteArray msg, jbyteArray sig, jint type,
				      jbyteArray certArg)
{
	(void)type;
	size_t n, sn, cn, dn = 0;
	unsigned char *p = jbytes(env, msg, &n), *s = jbytes(env, sig, &sn), *cb = jbytes(env, certArg, &cn);
	unsigned char *d = s ? decode_any(s, sn, &dn) : NULL;
	X509 *c = cb ? load_cert(cb, cn) : NULL;
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	int rc;
	if (p == NULL || s == NULL) {
		rc = fail(env, self, -4202, "verifySignature: a message and a signature are needed");
	} else if (c == NULL) {
		rc = fail(env, self, -4203, "verifySignature: no certificate to check the signature with");
	} else if (EVP_DigestVerifyInit(ctx, NULL, EVP_sha256(), NULL, X509_get0_pubkey(c)) != 1 ||
		   EVP_DigestVerify(ctx, d ? d : s, d ? dn : sn, p, n) != 1) {
		rc = fail(env, self, -4204, "verifySignature: the signature does not verify with the certificate");
	} else {
		rc = 0;
		ok(env, self);
	}
	EVP_MD_CTX_free(ctx);
	X509_free(c);
	free(p);
	free(s);
	free(cb);
	free(d);
	return rc;
}
