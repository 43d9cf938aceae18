/*
 * STAND-IN for the native library XWservlet: split and merged signatures.
 * splitSignedMsg, mergeSignedMsg (zaldenor.crypto.SplitSign) and splitSignedFile, mergeSignedFileData,
 * mergeSignedFile (SplitFileSign, FileMultiSignVerifier). Argument order follows the callers (spec
 * native-crypto.md §1.G, §2), not the declared names.
 *
 * Splitting takes the certificates out of the SignedData (its certificates field is dropped; signers keep
 * their order) and returns them in splitedCerts as PEM (option 1) or DER (option 2), an empty array when there
 * are none; option 0 returns none. splitSignedMsg(msg, detach, option): with detach true the content is taken
 * out too and returned in `content` (null when the message had none); the split message is upper-case hex.
 * splitSignedFile(signed file, plain file or null, option): the split layout (xw.h, without the content TLV)
 * as bytes; the content is written to the plain file when one is given.
 * Merging adds the certificates given (PEM, DER, hex or base64) back, and mergeSignedMsg the content when the
 * message is detached and a content is given; mergeSignedMsg returns hex, mergeSignedFileData the layout
 * bytes, mergeSignedFile(original file, those bytes, signed file) writes the signed file with the content of
 * the original file and the name and time of the layout.
 */
#include "xw.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/asn1.h>
#include <openssl/err.h>

/* The TLV at *p: returns its start, its value in *v, *len; *p moves past it. NULL when malformed. */
static const unsigned char *tlv_at(const unsigned char **p, const unsigned char *end, const unsigned char **v, long *len)
{
	int tag, cls;
	const unsigned char *s = *p, *q = s;
	if (s == NULL || s >= end || (ASN1_get_object(&q, len, &tag, &cls, end - s) & 0x81)) return NULL;
	*v = q;
	*p = q + *len;
	return s;
}

/* ci's DER (signers in order) without the certificates field [0] of its SignedData; NULL when not parsable. */
static unsigned char *split_der(CMS_ContentInfo *ci, size_t *outlen)
{
	size_t n = 0;
	unsigned char *der = signed_der(ci, &n), *res = NULL, *body = der ? malloc(n) : NULL, *o;
	const unsigned char *p = der, *end = der + n, *v, *oid = NULL, *f;
	long l, bl = 0, oidlen = 0;
	if (der && tlv_at(&p, end, &v, &l)) {                 /* ContentInfo */
		p = v;
		end = v + l;
		if ((oid = tlv_at(&p, end, &v, &l)) != NULL) oidlen = p - oid;
	}
	if (oid && tlv_at(&p, end, &v, &l) && (p = v) && tlv_at(&p, v + l, &v, &l)) { /* [0], SignedData */
		for (p = v, end = v + l; p < end && (f = tlv_at(&p, end, &v, &l)) != NULL;)
			if (*f != 0xA0) {
				memcpy(body + bl, f, p - f);
				bl += p - f;
			}
		if (p == end) {
			int sd = ASN1_object_size(1, bl, V_ASN1_SEQUENCE), ctx = ASN1_object_size(1, sd, 0);
			*outlen = ASN1_object_size(1, oidlen + ctx, V_ASN1_SEQUENCE);
			res = o = malloc(*outlen);
			ASN1_put_object(&o, 1, oidlen + ctx, V_ASN1_SEQUENCE, V_ASN1_UNIVERSAL);
			memcpy(o, oid, oidlen);
			o += oidlen;
			ASN1_put_object(&o, 1, sd, 0, V_ASN1_CONTEXT_SPECIFIC);
			ASN1_put_object(&o, 1, bl, V_ASN1_SEQUENCE, V_ASN1_UNIVERSAL);
			memcpy(o, body, bl);
		}
	}
	ERR_clear_error();
	free(body);
	free(der);
	return res;
}

/* splitedCerts = ci's certificates as PEM (opt 1) or DER (opt 2); nothing for other options. */
static void put_certs(JNIEnv *env, jobject self, CMS_ContentInfo *ci, int opt)
{
	if (opt != 1 && opt != 2) return;
	STACK_OF(X509) *certs = CMS_get1_certs(ci);
	int n = certs ? sk_X509_num(certs) : 0;
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[B"), NULL);
	(*env)->SetObjectField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "splitedCerts", "[[B"), a);
	for (int i = 0; i < n; i++) {
		X509 *c = sk_X509_value(certs, i);
		unsigned char *der = NULL;
		char *pem = opt == 1 ? cert_pem(c) : NULL;
		int len = opt == 1 ? (int)strlen(pem) : i2d_X509(c, &der);
		set_elem(env, self, "splitedCerts", i, opt == 1 ? (unsigned char *)pem : der, len);
		free(pem);
		OPENSSL_free(der);
	}
	sk_X509_pop_free(certs, X509_free);
	ERR_clear_error();
}

/* Adds the certificates of the Java byte[][] arr (may be null) to ci; 0 or fail()'s code. */
static int add_certs(JNIEnv *env, jobject self, CMS_ContentInfo *ci, jobjectArray arr)
{
	jsize n = arr ? (*env)->GetArrayLength(env, arr) : 0;
	for (jsize i = 0; i < n; i++) {
		jbyteArray e = (*env)->GetObjectArrayElement(env, arr, i);
		size_t len;
		unsigned char *p = jbytes(env, e, &len);
		X509 *c = p ? load_cert(p, len) : NULL;
		if (c) CMS_add1_cert(ci, c); /* one already there is left as it is */
		ERR_clear_error();
		X509_free(c);
		free(p);
		(*env)->DeleteLocalRef(env, e);
		if (c == NULL) return fail(env, self, -4401, "certificate %d to merge cannot be read", i + 1);
	}
	return 0;
}

/* hex of der as a Java byte[], then ok(); NULL after fail() when der is NULL. */
static jbyteArray hex_result(JNIEnv *env, jobject self, unsigned char *der, size_t len)
{
	if (der == NULL) {
		fail(env, self, -4402, "cannot encode the signed message");
		return NULL;
	}
	char *hex = hex_enc(der, len);
	jbyteArray r = newstr(env, hex);
	free(hex);
	ok(env, self);
	return r;
}

/* ---------- messages ---------- */

/* Declared (signedMsg, include_certs, split_cert_type); SplitSign passes (signed message, detach, option). */
JNIEXPORT jbyteArray JNIFN(splitSignedMsg)(JNIEnv *env, jobject self, jbyteArray msg, jboolean detach, jint opt)
{
	size_t n, len = 0;
	unsigned char *p = jbytes(env, msg, &n), *der = NULL;
	CMS_ContentInfo *ci = p ? signed_read(p, n) : NULL;
	jbyteArray r = NULL;
	set_bytes(env, self, "content", NULL, 0);
	if (ci == NULL) {
		fail(env, self, -4400, "not a signed message");
	} else {
		ASN1_OCTET_STRING **c = CMS_get0_content(ci);
		if (detach && c && *c) {
			set_bytes(env, self, "content", ASN1_STRING_get0_data(*c), ASN1_STRING_length(*c));
			CMS_set_detached(ci, 1);
		}
		put_certs(env, self, ci, opt);
		r = hex_result(env, self, der = split_der(ci, &len), len);
	}
	CMS_ContentInfo_free(ci);
	free(der);
	free(p);
	return r;
}

/* Declared (signedMsg, plainMsg, certs, signers); SplitSign passes (split message, content or null, PEM
   certificates or null, DER certificates or null). */
JNIEXPORT jbyteArray JNIFN(mergeSignedMsg)(JNIEnv *env, jobject self, jbyteArray msg, jbyteArray plain,
					   jobjectArray pems, jobjectArray ders)
{
	size_t n, cn, len = 0;
	unsigned char *p = jbytes(env, msg, &n), *content = jbytes(env, plain, &cn), *der = NULL;
	CMS_ContentInfo *ci = p ? signed_read(p, n) : NULL;
	jbyteArray r = NULL;
	if (ci == NULL) {
		fail(env, self, -4400, "not a signed message");
	} else if (add_certs(env, self, ci, pems) == 0 && add_certs(env, self, ci, ders) == 0) {
		if (content && CMS_is_detached(ci) && CMS_set_detached(ci, 0))
			ASN1_OCTET_STRING_set(*CMS_get0_content(ci), content, (int)cn);
		r = hex_result(env, self, der = signed_der(ci, &len), len);
	}
	CMS_ContentInfo_free(ci);
	free(der);
	free(content);
	free(p);
	return r;
}

/* ---------- files ---------- */

/* Declared (signedPath, plainPath, split_cert_type); SplitFileSign passes (signed file, file for the content or
   null, option). */
JNIEXPORT jbyteArray JNIFN(splitSignedFile)(JNIEnv *env, jobject self, jbyteArray src, jbyteArray plainPath, jint opt)
{
	char *in = jstr(env, src), *plain = jstr(env, plainPath);
	struct sfile f;
	CMS_ContentInfo *ci = NULL;
	jbyteArray r = NULL;
	FILE *fp = NULL;
	if (sfile_read(in, &f) != 0 || f.content == NULL)
		fail(env, self, -4403, "%s is not a signed file", in ? in : "(none)");
	else if ((ci = signed_read(f.sig, f.siglen)) == NULL)
		fail(env, self, -4404, "the signed file %s has no SignedData", in);
	else if (plain && ((fp = fopen(plain, "wb")) == NULL || fwrite(f.content, 1, f.len, fp) != f.len))
		fail(env, self, -4405, "cannot write %s", plain);
	else {
		size_t len, n;
		unsigned char *der = split_der(ci, &len), *res;
		if (der == NULL) {
			fail(env, self, -4402, "cannot encode the split signature");
		} else {
			free(f.sig);
			f.sig = der;
			f.siglen = len;
			free(f.content);
			f.content = NULL;
			res = sfile_der(&f, &n);
			put_certs(env, self, ci, opt);
			r = newbytes(env, res, n);
			free(res);
			ok(env, self);
		}
	}
	if (fp && fclose(fp) != 0 && r) {
		fail(env, self, -4405, "cannot write %s", plain);
		r = NULL;
	}
	CMS_ContentInfo_free(ci);
	sfile_free(&f);
	free(in);
	free(plain);
	return r;
}

/* Declared (mergedPath, certs, signers); SplitFileSign.mergeSign passes (split layout bytes, PEM certificates or
   null, DER certificates or null). The layout with the certificates back in its SignedData. */
JNIEXPORT jbyteArray JNIFN(mergeSignedFileData)(JNIEnv *env, jobject self, jbyteArray split, jobjectArray pems,
						jobjectArray ders)
{
	size_t n;
	unsigned char *p = jbytes(env, split, &n);
	struct sfile f;
	CMS_ContentInfo *ci = NULL;
	jbyteArray r = NULL;
	if (sfile_parse(p, n, &f) != 0 || (ci = signed_read(f.sig, f.siglen)) == NULL) {
		fail(env, self, -4406, "not a split file signature");
	} else if (add_certs(env, self, ci, pems) == 0 && add_certs(env, self, ci, ders) == 0) {
		unsigned char *der = signed_der(ci, &n), *res;
		if (der == NULL) {
			fail(env, self, -4402, "cannot encode the merged signature");
		} else {
			free(f.sig);
			f.sig = der;
			f.siglen = n;
			res = sfile_der(&f, &n);
			r = newbytes(env, res, n);
			free(res);
			ok(env, self);
		}
	}
	CMS_ContentInfo_free(ci);
	sfile_free(&f);
	free(p);
	return r;
}

/* Declared (signedPath, plainPath, mergedPath); SplitFileSign.merge passes (original file, layout bytes from
   mergeSignedFileData, signed file to write). */
JNIEXPORT jint JNIFN(mergeSignedFile)(JNIEnv *env, jobject self, jbyteArray src, jbyteArray merged, jbyteArray dst)
{
	char *in = jstr(env, src), *out = jstr(env, dst);
	size_t n;
	unsigned char *p = jbytes(env, merged, &n);
	struct sfile h, o;
	int rc = 0;
	memset(&o, 0, sizeof o);
	if (sfile_parse(p, n, &h) != 0)
		rc = fail(env, self, -4406, "not a split file signature");
	else if (sfile_orig(in, &o) != 0)
		rc = fail(env, self, -4407, "cannot read the file %s", in ? in : "(none)");
	if (rc == 0) {
		free(h.content);
		h.content = o.content;
		h.len = o.len;
		o.content = NULL;
		if (sfile_write(out, &h) == 0) ok(env, self);
		else rc = fail(env, self, -4408, "cannot write the signed file %s", out ? out : "(none)");
	}
	sfile_free(&h);
	sfile_free(&o);
	free(in);
	free(out);
	free(p);
	return rc;
}
