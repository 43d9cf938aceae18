/*
 * STAND-IN for the native library XWservlet: signed files.
 * signFile, signFileMulti, getSignedDataFromFile, verifyFile, verifyFileMulti and verifyFileMultiS for
 * zaldenor.crypto.FileSigner, FileSignVerifier and FileMultiSignVerifier, and the signed-file layout helpers
 * (sfile_*, xw.h) that split.c and the time-stamp natives share.
 * Argument order follows the callers (spec native-crypto.md §1.F, §2), not the declared names.
 *
 * A signed file is the layout of xw.h: the SignedData (sign.c's, by the signing key) is detached and signs the
 * content only; name and time are not signed. signFile with nParam 1 writes no file: signFileMsg gets the
 * SignedData of the file as one line of base64, detached when nDetached is 1. The CMS flags (nType,
 * signFileMulti's nParam) make no difference: sign.c makes the same SignedData for both.
 * Verifying checks every signer over the content and, with a keydb, each signer's certificate as
 * VerifyCertificate does: verifyFile with its keydb argument, verifyFileMulti(S) with the registered keydb
 * (failing without one).
 * verifyFile's RA, policy, operator, CA list and verifyOption arguments are not used.
 */
#include "xw.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/stat.h>
#include <openssl/asn1.h>
#include <openssl/err.h>

/* ---------- the signed-file layout (xw.h) ---------- */

static unsigned char *dup0(const unsigned char *p, size_t n)
{
	unsigned char *r = malloc(n + 1);
	memcpy(r, p, n);
	r[n] = 0;
	return r;
}

/* The tag of the TLV at *p, its value in *v, *len; *p moves past it. -1 when malformed or indefinite. */
static int next_tlv(const unsigned char **p, const unsigned char *end, const unsigned char **v, long *len)
{
	int tag, cls, t = *p < end ? **p : -1;
	const unsigned char *q = *p;
	if (t < 0 || (ASN1_get_object(&q, len, &tag, &cls, end - q) & 0x81)) return -1;
	*v = q;
	*p = q + *len;
	return t;
}

int sfile_parse(const unsigned char *p, size_t n, struct sfile *f)
{
	const unsigned char *end = p + n, *start = p, *v;
	long len;
	memset(f, 0, sizeof *f);
	if (p == NULL || next_tlv(&p, end, &v, &len) < 0) goto bad;
	f->siglen = p - start;
	f->sig = dup0(start, f->siglen);
	if (next_tlv(&p, end, &v, &len) != 0x0C) goto bad;
	f->name = (char *)dup0(v, len);
	if (next_tlv(&p, end, &v, &len) != 0x17 || len != 13) goto bad;
	memcpy(f->time, v, 13);
	if (p < end) {
		if (next_tlv(&p, end, &v, &len) != 0x04 || p != end) goto bad;
		f->content = dup0(v, len);
		f->len = len;
	}
	return 0;
bad:
	ERR_clear_error();
	sfile_free(f);
	return -1;
}

static unsigned char *slurp(const char *path, size_t *n)
{
	FILE *fp = path ? fopen(path, "rb") : NULL;
	unsigned char *p = NULL;
	long len = -1;
	if (fp && fseek(fp, 0, SEEK_END) == 0 && (len = ftell(fp)) >= 0 && fseek(fp, 0, SEEK_SET) == 0) {
		p = malloc(len + 1);
		if (fread(p, 1, len, fp) != (size_t)len) {
			free(p);
			p = NULL;
		}
	}
	if (fp) fclose(fp);
	*n = p ? (size_t)len : 0;
	return p;
}

int sfile_read(const char *path, struct sfile *f)
{
	size_t n;
	unsigned char *p = slurp(path, &n);
	int rc = sfile_parse(p, n, f);
	free(p);
	return rc;
}

int sfile_orig(const char *path, struct sfile *f)
{
	struct stat st;
	struct tm tm;
	memset(f, 0, sizeof *f);
	if (path == NULL || stat(path, &st) != 0 || !S_ISREG(st.st_mode) || (f->content = slurp(path, &f->len)) == NULL)
		return -1;
	const char *base = strrchr(path, '/');
	f->name = strdup(base ? base + 1 : path);
	gmtime_r(&st.st_mtime, &tm);
	strftime(f->time, sizeof f->time, "%y%m%d%H%M%SZ", &tm);
	return 0;
}

unsigned char *sfile_der(const struct sfile *f, size_t *outlen)
{
	int nl = (int)strlen(f->name);
	size_t n = f->siglen + ASN1_object_size(0, nl, V_ASN1_UTF8STRING) + ASN1_object_size(0, 13, V_ASN1_UTCTIME) +
		   (f->content ? ASN1_object_size(0, (int)f->len, V_ASN1_OCTET_STRING) : 0);
	unsigned char *res = malloc(n), *o = res;
	memcpy(o, f->sig, f->siglen);
	o += f->siglen;
	ASN1_put_object(&o, 0, nl, V_ASN1_UTF8STRING, V_ASN1_UNIVERSAL);
	memcpy(o, f->name, nl);
	o += nl;
	ASN1_put_object(&o, 0, 13, V_ASN1_UTCTIME, V_ASN1_UNIVERSAL);
	memcpy(o, f->time, 13);
	o += 13;
	if (f->content) {
		ASN1_put_object(&o, 0, (int)f->len, V_ASN1_OCTET_STRING, V_ASN1_UNIVERSAL);
		memcpy(o, f->content, f->len);
	}
	*outlen = n;
	return res;
}

int sfile_write(const char *path, const struct sfile *f)
{
	size_t n;
	unsigned char *p = sfile_der(f, &n);
	FILE *fp = path ? fopen(path, "wb") : NULL;
	int good = fp && fwrite(p, 1, n, fp) == n;
	if (fp && fclose(fp) != 0) good = 0;
	free(p);
	return good ? 0 : -1;
}

void sfile_free(struct sfile *f)
{
	free(f->sig);
	free(f->name);
	free(f->content);
	memset(f, 0, sizeof *f);
}

/* ---------- signing ---------- */

static int last_errno(JNIEnv *env, jobject self)
{
	return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "errno", "I"));
}

/* Declared (pSrcPath, pDstPath, nType, nParam, nDetached); FileSigner passes (in, out or "", CMS flag,
   0 = write the signed file out / 1 = base64 signature into signFileMsg, detached flag for nParam 1). */
JNIEXPORT jint JNIFN(signFile)(JNIEnv *env, jobject self, jbyteArray src, jbyteArray dst, jint cms, jint toMsg,
			       jint detached)
{
	(void)cms;
	char *in = jstr(env, src), *out = jstr(env, dst);
	struct sfile f;
	int rc = 0;
	if (sfile_orig(in, &f) != 0) {
		rc = fail(env, self, -4301, "cannot read the file %s", in ? in : "(none)");
	} else {
		BIO *b = BIO_new_mem_buf(f.content, (int)f.len);
		CMS_ContentInfo *ci = sign_new(env, self, b, toMsg && !detached ? 0 : CMS_DETACHED);
		if (ci == NULL)
			rc = last_errno(env, self);
		else if ((f.sig = signed_der(ci, &f.siglen)) == NULL)
			rc = fail(env, self, -4002, "cannot encode the SignedData");
		else if (toMsg) {
			char *text = b64_enc(f.sig, f.siglen);
			set_str(env, self, "signFileMsg", text);
			free(text);
		} else if (sfile_write(out, &f) != 0)
			rc = fail(env, self, -4302, "cannot write the signed file %s", out ? out : "(none)");
		if (rc == 0) ok(env, self);
		CMS_ContentInfo_free(ci);
		BIO_free(b);
	}
	sfile_free(&f);
	free(in);
	free(out);
	return rc;
}

/* Declared (inputPath, outputPath, nParam); FileSigner.signFileAdd passes (signed file, new signed file, CMS flag).
   Adds the signing key's signer; nSigner, szSubject, certPem list all signers. */
JNIEXPORT jint JNIFN(signFileMulti)(JNIEnv *env, jobject self, jbyteArray src, jbyteArray dst, jint cms)
{
	(void)cms;
	char *in = jstr(env, src), *out = jstr(env, dst);
	struct sfile f;
	CMS_ContentInfo *ci = NULL;
	int rc;
	if (sfile_read(in, &f) != 0 || f.content == NULL)
		rc = fail(env, self, -4303, "%s is not a signed file", in ? in : "(none)");
	else if ((ci = signed_read(f.sig, f.siglen)) == NULL)
		rc = fail(env, self, -4304, "the signed file %s has no SignedData", in);
	else if ((rc = sign_add(env, self, ci)) == 0) {
		free(f.sig);
		if ((f.sig = signed_der(ci, &f.siglen)) == NULL || sfile_write(out, &f) != 0) {
			rc = fail(env, self, -4302, "cannot write the signed file %s", out ? out : "(none)");
		} else {
			signer_list(env, self, ci);
			ok(env, self);
		}
	}
	CMS_ContentInfo_free(ci);
	sfile_free(&f);
	free(in);
	free(out);
	return rc;
}

/* ---------- verifying ---------- */

/* The SignedData (TLV 1) of the signed file at path, DER; null after fail(). */
JNIEXPORT jbyteArray JNIFN(getSignedDataFromFile)(JNIEnv *env, jobject self, jbyteArray path)
{
	char *in = jstr(env, path);
	struct sfile f;
	jbyteArray r = NULL;
	if (sfile_read(in, &f) != 0 || f.content == NULL) {
		fail(env, self, -4303, "%s is not a signed file", in ? in : "(none)");
	} else {
		r = newbytes(env, f.sig, f.siglen);
		ok(env, self);
	}
	sfile_free(&f);
	free(in);
	return r;
}

/* Checks the signature sig (any form; f's own when NULL) over f's content; 0 or fail()'s code. */
static int verify_over(JNIEnv *env, jobject self, const unsigned char *sig, size_t n, const struct sfile *f,
		       const char *keydb, int fill)
{
	CMS_ContentInfo *ci = signed_read(sig ? sig : f->sig, sig ? n : f->siglen);
	BIO *b = BIO_new_mem_buf(f->content, (int)f->len);
	unsigned char *out = NULL;
	size_t len;
	int rc = ci ? verify_signed(env, self, ci, b, keydb, NULL, fill, &out, &len)
		    : fail(env, self, -4305, "not a file signature");
	free(out);
	BIO_free(b);
	CMS_ContentInfo_free(ci);
	return rc;
}

/* Declared with 15 other names; FileSignVerifier passes (file, signature, keydbDir, raHost, raPort, certPolicy,
   privateRaAddr, privateRaPort, privateSrvCertFN, privateSrvKeyFN, privateRaCertFN, operatorId, cadn_list,
   bBase64, verifyOption). bBase64 0: file is a signed file, signature its TLV 1 (the file's own when null);
   1: file is the original, signature base64. Fills signer_pem, userid, signedAttr_signTime[0]. */
JNIEXPORT jint JNIFN(verifyFile)(JNIEnv *env, jobject self, jbyteArray path, jbyteArray sig, jbyteArray keydb,
				 jbyteArray raHost, jint raPort, jbyteArray policy, jbyteArray praAddr, jint praPort,
				 jbyteArray srvCert, jbyteArray srvKey, jbyteArray raCert, jbyteArray operatorId,
				 jbyteArray cadnList, jint b64, jint verifyOption)
{
	(void)raHost; (void)raPort; (void)policy; (void)praAddr; (void)praPort; (void)srvCert; (void)srvKey;
	(void)raCert; (void)operatorId; (void)cadnList; (void)verifyOption;
	char *file = jstr(env, path), *dir = jstr(env, keydb);
	size_t n;
	unsigned char *s = jbytes(env, sig, &n);
	struct sfile f;
	int rc;
	if (dir && strspn(dir, " \t") == strlen(dir)) {
		free(dir);
		dir = NULL;
	}
	if ((b64 ? sfile_orig(file, &f) : sfile_read(file, &f)) != 0 || f.content == NULL)
		rc = fail(env, self, -4303, "%s is not a %s file", file ? file : "(none)", b64 ? "readable" : "signed");
	else if (b64 && s == NULL)
		rc = fail(env, self, -4306, "no signature to verify the file with");
	else
		rc = verify_over(env, self, s, n, &f, dir, VS_ONE);
	sfile_free(&f);
	free(file);
	free(dir);
	free(s);
	return rc;
}

/* Declared (inputPath, outputPath); FileMultiSignVerifier passes (signed file, its TLV 1 from
   getSignedDataFromFile). Fills VerifynSigner, szVerifySubject, VerfiyCertPem, signedAttr_signTime. */
JNIEXPORT jint JNIFN(verifyFileMulti)(JNIEnv *env, jobject self, jbyteArray path, jbyteArray sig)
{
	char *file = jstr(env, path);
	size_t n;
	unsigned char *s = jbytes(env, sig, &n);
	struct sfile f;
	int rc = sfile_read(file, &f) != 0 || f.content == NULL
			 ? fail(env, self, -4303, "%s is not a signed file", file ? file : "(none)")
			 : keydb_missing(env, self);
	if (rc == 0) rc = verify_over(env, self, s, n, &f, xw.keydb, VS_ALL);
	sfile_free(&f);
	free(file);
	free(s);
	return rc;
}

/* Declared (inputPath, outputPath); FileMultiSignVerifier passes (original file, the split layout with its
   certificates merged back, from mergeSignedFileData). Fills what verifyFileMulti fills. */
JNIEXPORT jint JNIFN(verifyFileMultiS)(JNIEnv *env, jobject self, jbyteArray path, jbyteArray merged)
{
	char *file = jstr(env, path);
	size_t n;
	unsigned char *m = jbytes(env, merged, &n);
	struct sfile h, f;
	int rc;
	memset(&f, 0, sizeof f);
	if (sfile_parse(m, n, &h) != 0)
		rc = fail(env, self, -4307, "not a split file signature");
	else if (sfile_orig(file, &f) != 0)
		rc = fail(env, self, -4301, "cannot read the file %s", file ? file : "(none)");
	else if ((rc = keydb_missing(env, self)) == 0)
		rc = verify_over(env, self, h.sig, h.siglen, &f, xw.keydb, VS_ALL);
	sfile_free(&h);
	sfile_free(&f);
	free(file);
	free(m);
	return rc;
}
