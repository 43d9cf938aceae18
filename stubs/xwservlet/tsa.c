/*
 * STAND-IN for the native library XWservlet: RFC 3161 time stamps on signed messages and signed files.
 * addTimeStampMsg and addFileTimeStampMsg for zaldenor.crypto.Signer and FileSigner; ts_check for the verifiers
 * (sign.c's verify_signed).
 *
 * The TSA (the stand-in stubs/java/zaldenor/stub/Tsa.java) is reached at the host and port the callers pass
 * (TimeStamp@tsaIP, tsaPort) over RFC 3161 §3.3's TCP transport: each message is a 4-byte big-endian length
 * (of what follows), a 1-byte flag (0x00 tsaMsg: the TimeStampReq DER; 0x05 finalMsg: the TimeStampResp DER;
 * 0x06 errorMsgRep: text) and the value. One request per connection.
 *
 * The token is over the SHA-256 of the signature value of the LAST signer (the last one added) and is added
 * to that signer as the unsigned attribute id-aa-timeStampToken (1.2.840.113549.1.9.16.2.14). The message
 * comes back in the encoding it was given: hex (of the same case), DER, else base64. The CMS flag has no
 * effect (sign.c makes the same SignedData for both). addFileTimeStampMsg's 5th argument ("hashAlgor",
 * default 30) is taken as the timeout in seconds, as Signer's is; values below 1 mean 30.
 * A signed file (spec native-crypto.md §2) is TLV 1 (the SignedData) then name, time and content TLVs: only
 * TLV 1 is replaced, the bytes after it are copied unchanged to the output path.
 */
#include "xw.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <openssl/err.h>
#include <openssl/rand.h>
#include <openssl/ts.h>

#define TS_MAX_REPLY (1 << 20)

/* Reads exactly n bytes; 0 when done. */
static int read_full(int fd, unsigned char *p, size_t n)
{
	while (n > 0) {
		ssize_t r = read(fd, p, n);
		if (r <= 0) return -1;
		p += r;
		n -= (size_t)r;
	}
	return 0;
}

/* Asks the TSA for a token over sig; the token's DER (malloc'd) or NULL after fail(). */
static unsigned char *ask_tsa(JNIEnv *env, jobject self, const char *host, int port, int timeout,
			      const ASN1_OCTET_STRING *sig, size_t *toklen)
{
	unsigned char md[EVP_MAX_MD_SIZE], nonce[8], *req_der = NULL, *reply = NULL, *tok = NULL, hdr[5];
	unsigned int mdlen = 0;
	TS_REQ *req = TS_REQ_new();
	TS_MSG_IMPRINT *mi = TS_MSG_IMPRINT_new();
	X509_ALGOR *alg = X509_ALGOR_new();
	BIGNUM *bn = NULL;
	ASN1_INTEGER *n = NULL;
	TS_RESP *resp = NULL;
	TS_VERIFY_CTX *vctx = NULL;
	EVP_Digest(sig->data, sig->length, md, &mdlen, EVP_sha256(), NULL);
	X509_ALGOR_set0(alg, OBJ_nid2obj(NID_sha256), V_ASN1_NULL, NULL);
	RAND_bytes(nonce, sizeof nonce);
	bn = BN_bin2bn(nonce, sizeof nonce, NULL);
	n = BN_to_ASN1_INTEGER(bn, NULL);
	TS_MSG_IMPRINT_set_algo(mi, alg);
	TS_MSG_IMPRINT_set_msg(mi, md, (int)mdlen);
	TS_REQ_set_version(req, 1);
	TS_REQ_set_msg_imprint(req, mi);
	TS_REQ_set_nonce(req, n);
	TS_REQ_set_cert_req(req, 1);
	int len = i2d_TS_REQ(req, &req_der);

	int fd = connect_to(host, port, timeout);
	uint32_t rlen = 0;
	if (fd < 0) {
		fail(env, self, -4501, "cannot connect to the TSA %s:%d", host ? host : "(null)", port);
		goto done;
	}
	uint32_t be = htonl((uint32_t)len + 1);
	memcpy(hdr, &be, 4);
	hdr[4] = 0x00;
	if (write(fd, hdr, 5) != 5 || write(fd, req_der, len) != len || read_full(fd, hdr, 5) != 0) {
		fail(env, self, -4502, "no answer from the TSA %s:%d", host, port);
		goto done;
	}
	memcpy(&be, hdr, 4);
	rlen = ntohl(be);
	if (rlen < 1 || rlen > TS_MAX_REPLY || (reply = malloc(rlen)) == NULL || read_full(fd, reply, rlen - 1) != 0) {
		fail(env, self, -4502, "a short or oversized answer from the TSA %s:%d", host, port);
		goto done;
	}
	if (hdr[4] != 0x05) {
		fail(env, self, -4503, "the TSA refused: %.*s", hdr[4] == 0x06 ? (int)(rlen - 1) : 0, reply);
		goto done;
	}
	const unsigned char *q = reply;
	resp = d2i_TS_RESP(NULL, &q, rlen - 1);
	vctx = TS_REQ_to_TS_VERIFY_CTX(req, NULL); /* status granted, version, imprint and nonce of this request */
	if (resp == NULL || vctx == NULL || TS_RESP_verify_response(vctx, resp) != 1) {
		fail(env, self, -4504, "the TSA's answer does not match the request");
		goto done;
	}
	int tl = i2d_PKCS7(TS_RESP_get_token(resp), &tok);
	*toklen = tl > 0 ? (size_t)tl : 0;
done:
	if (fd >= 0) close(fd);
	TS_VERIFY_CTX_free(vctx);
	TS_RESP_free(resp);
	free(reply);
	OPENSSL_free(req_der);
	ASN1_INTEGER_free(n);
	BN_free(bn);
	X509_ALGOR_free(alg);
	TS_MSG_IMPRINT_free(mi);
	TS_REQ_free(req);
	return tok;
}

/* Adds a token to ci's last signer; 0 or fail()'s code. */
static int stamp(JNIEnv *env, jobject self, CMS_ContentInfo *ci, const char *host, int port, int timeout)
{
	STACK_OF(CMS_SignerInfo) *sis = CMS_get0_SignerInfos(ci);
	CMS_SignerInfo *si = sk_CMS_SignerInfo_value(sis, sk_CMS_SignerInfo_num(sis) - 1);
	size_t toklen = 0;
	unsigned char *tok = ask_tsa(env, self, host, port, timeout > 0 ? timeout : 30,
				     CMS_SignerInfo_get0_signature(si), &toklen);
	if (tok == NULL) return -4500;
	int added = CMS_unsigned_add1_attr_by_NID(si, NID_id_smime_aa_timeStampToken, V_ASN1_SEQUENCE, tok, (int)toklen);
	OPENSSL_free(tok);
	return added ? 0 : fail(env, self, -4505, "cannot add the time-stamp token");
}

/* The signed message in, as text: 'h' hex upper, 'x' hex lower, 'd' DER, 'b' base64. */
static char encoding_of(const unsigned char *p, size_t n)
{
	int lower = 0, i;
	while (n > 0 && isspace(*p)) p++, n--;
	for (i = 0; (size_t)i < n && isxdigit(p[i]); i++) lower |= islower(p[i]);
	if ((size_t)i == n && n % 2 == 0) return lower ? 'x' : 'h';
	return n > 0 && p[0] == 0x30 ? 'd' : 'b';
}

/* Declared (data, tsacert, type, len, include_date); Signer passes (signed message, TSA host, TSA port,
   timeout, CMS flag). The message with the token in its encoding, or NULL after fail(). */
JNIEXPORT jbyteArray JNIFN(addTimeStampMsg)(JNIEnv *env, jobject self, jbyteArray msg, jbyteArray tsaHost,
					    jint tsaPort, jint timeout, jint cms)
{
	(void)cms;
	size_t n, len = 0;
	unsigned char *p = jbytes(env, msg, &n), *der = NULL;
	char *host = jstr(env, tsaHost), *text = NULL;
	CMS_ContentInfo *ci = p ? signed_read(p, n) : NULL;
	jbyteArray r = NULL;
	if (ci == NULL) fail(env, self, -4506, "not a signed message");
	else if (stamp(env, self, ci, host, tsaPort, timeout) == 0 && (der = signed_der(ci, &len)) != NULL) {
		char enc = encoding_of(p, n);
		if (enc == 'd') {
			r = newbytes(env, der, len);
		} else {
			text = enc == 'b' ? b64_enc(der, len) : hex_enc(der, len);
			for (char *c = text; enc == 'x' && *c; c++) *c = (char)tolower(*c);
			r = newstr(env, text);
		}
		ok(env, self);
	}
	CMS_ContentInfo_free(ci);
	free(text);
	free(der);
	free(host);
	free(p);
	return r;
}

/* Declared (ifile, ofile, tsacert, type, len, include_date); FileSigner passes (in path, out path, TSA host,
   TSA port, "hashAlgor" = timeout, CMS flag). 0 or the error. */
JNIEXPORT jint JNIFN(addFileTimeStampMsg)(JNIEnv *env, jobject self, jbyteArray inPath, jbyteArray outPath,
					  jbyteArray tsaHost, jint tsaPort, jint timeout, jint cms)
{
	(void)cms;
	char *in = jstr(env, inPath), *out = jstr(env, outPath), *host = jstr(env, tsaHost);
	unsigned char *buf = NULL, *der = NULL;
	long size = -1, clen;
	size_t len = 0;
	int rc, tag, cls;
	FILE *f = in ? fopen(in, "rb") : NULL;
	if (f && fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0 &&
	    (buf = malloc(size)) != NULL && fread(buf, 1, size, f) != (size_t)size)
		size = -1;
	if (f) fclose(f);
	/* TLV 1: the SignedData */
	const unsigned char *c = buf;
	int hdr = size > 0 && !(ASN1_get_object(&c, &clen, &tag, &cls, size) & 0x80) ? (int)(c - buf) : -1;
	CMS_ContentInfo *ci = hdr > 0 && hdr + clen <= size ? signed_read(buf, hdr + clen) : NULL;
	if (size <= 0) rc = fail(env, self, -4507, "cannot read the signed file %s", in ? in : "(null)");
	else if (ci == NULL) rc = fail(env, self, -4506, "%s is not a signed file", in);
	else if ((rc = stamp(env, self, ci, host, tsaPort, timeout)) == 0 && (der = signed_der(ci, &len)) == NULL)
		rc = fail(env, self, -4505, "cannot encode the SignedData");
	if (der) {
		FILE *o = out ? fopen(out, "wb") : NULL;
		size_t rest = (size_t)(size - hdr - clen);
		int good = o && fwrite(der, 1, len, o) == len && fwrite(buf + hdr + clen, 1, rest, o) == rest;
		if (o && fclose(o) != 0) good = 0;
		rc = good ? 0 : fail(env, self, -4508, "cannot write %s", out ? out : "(null)");
		if (rc == 0) ok(env, self);
	}
	CMS_ContentInfo_free(ci);
	free(der);
	free(buf);
	free(host);
	free(out);
	free(in);
	return rc;
}

/* ---------- reading a token back (xw.h) ---------- */

int ts_check(CMS_SignerInfo *si, const char *keydb, char **time, char **accuracy, char *why, size_t whylen)
{
	*time = *accuracy = NULL;
	int idx = CMS_unsigned_get_attr_by_NID(si, NID_id_smime_aa_timeStampToken, -1);
	if (idx < 0) return 0;
	ASN1_TYPE *t = X509_ATTRIBUTE_get0_type(CMS_unsigned_get_attr(si, idx), 0);
	const unsigned char *q = t && t->type == V_ASN1_SEQUENCE ? t->value.sequence->data : NULL;
	PKCS7 *token = q ? d2i_PKCS7(NULL, &q, t->value.sequence->length) : NULL;
	TS_TST_INFO *info = token ? PKCS7_to_TS_TST_INFO(token) : NULL;
	int rc = 0;
	if (info == NULL) {
		snprintf(why, whylen, "the time-stamp token cannot be read");
		rc = -4601;
	} else {
		/* the TSA's signature, its certificate chained to a CA of keydb, the imprint of the signature value */
		STACK_OF(X509) *all = keydb_certs(keydb ? keydb : xw.keydb);
		X509_STORE *store = X509_STORE_new();
		for (int i = 0; i < sk_X509_num(all); i++)
			if (X509_check_ca(sk_X509_value(all, i)) > 0) X509_STORE_add_cert(store, sk_X509_value(all, i));
		sk_X509_pop_free(all, X509_free);
		ASN1_OCTET_STRING *sig = CMS_SignerInfo_get0_signature(si);
		TS_VERIFY_CTX *v = TS_VERIFY_CTX_new();
		TS_VERIFY_CTX_set_flags(v, TS_VFY_VERSION | TS_VFY_SIGNATURE | TS_VFY_DATA);
		TS_VERIFY_CTX_set_store(v, store);
		TS_VERIFY_CTX_set_data(v, BIO_new_mem_buf(sig->data, sig->length));
		if (TS_RESP_verify_token(v, token) != 1) {
			unsigned long e = ERR_peek_last_error();
			snprintf(why, whylen, "the time-stamp token does not verify: %s",
				 e ? ERR_reason_error_string(e) : "?");
			rc = -4602;
		}
		TS_VERIFY_CTX_free(v);
	}
	struct tm tm;
	if (rc == 0 && ASN1_TIME_to_tm(TS_TST_INFO_get_time(info), &tm)) {
		*time = malloc(16);
		strftime(*time, 16, "%Y%m%d%H%M%SZ", &tm);
		/* accuracy in seconds, e.g. "1" or "0.500" */
		TS_ACCURACY *a = TS_TST_INFO_get_accuracy(info);
		const ASN1_INTEGER *s = a ? TS_ACCURACY_get_seconds(a) : NULL, *ms = a ? TS_ACCURACY_get_millis(a) : NULL,
				   *us = a ? TS_ACCURACY_get_micros(a) : NULL;
		if (a) {
			*accuracy = malloc(40);
			int w = snprintf(*accuracy, 40, "%ld", s ? ASN1_INTEGER_get(s) : 0L);
			if (ms || us)
				snprintf(*accuracy + w, 40 - w, ".%03ld%03ld", ms ? ASN1_INTEGER_get(ms) : 0L,
					 us ? ASN1_INTEGER_get(us) : 0L);
		}
	}
	TS_TST_INFO_free(info);
	PKCS7_free(token);
	ERR_clear_error();
	return rc;
}
