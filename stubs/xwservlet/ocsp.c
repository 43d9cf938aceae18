/*
 * STAND-IN for the native library XWservlet: OCSP.
 * registerOCSPCertificate(keydbDir, certPolicy, userId, pem, profile) for zaldenor.crypto.PublicOCSP asks the
 * OCSP responder named in the certificate's authority-information-access extension (http only) for the
 * certificate's status, checks the signed response against the CA certificates of keydbDir (the issuer is
 * found there too) and fills the ocsp_* fields. certPolicy, userId and profile are not used.
 *
 * Fields, all text, "" when they don't apply: ocsp_code the response status number ("0" successful) and
 *   ocsp_message its name ("successful"); ocsp_produceat and ocsp_revoked_time "YYYYMMDDhhmmssZ" (UTC);
 *   ocsp_issuer_dn the certificate's issuer as dn_text(); ocsp_cert_serial decimal; ocsp_cert_status "good",
 *   "revoked" or "unknown"; ocsp_revoked_reason the CRL reason name ("keyCompromise").
 */
#include "xw.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/err.h>
#include <openssl/http.h>
#include <openssl/ocsp.h>
#include <openssl/x509v3.h>

#define OCSP_TIMEOUT 20 /* seconds */

static const char *fields[] = { "ocsp_code", "ocsp_message", "ocsp_produceat", "ocsp_issuer_dn", "ocsp_cert_serial",
				"ocsp_cert_status", "ocsp_revoked_time", "ocsp_revoked_reason" };

static void put_time(JNIEnv *env, jobject self, const char *field, const ASN1_GENERALIZEDTIME *t)
{
	struct tm tm;
	char s[16];
	if (t == NULL || !ASN1_TIME_to_tm(t, &tm)) return;
	strftime(s, sizeof s, "%Y%m%d%H%M%SZ", &tm);
	set_str(env, self, field, s);
}

JNIEXPORT jint JNIFN(registerOCSPCertificate)(JNIEnv *env, jobject self, jbyteArray keydb, jbyteArray policy,
					      jbyteArray user, jbyteArray pem, jbyteArray profile)
{
	(void)policy; (void)user; (void)profile;
	char *dir = jstr(env, keydb), *host = NULL, *port = NULL, *path = NULL, *url;
	size_t n;
	unsigned char *p = jbytes(env, pem, &n);
	X509 *c = p ? load_cert(p, n) : NULL, *issuer = NULL;
	STACK_OF(X509) *all = keydb_certs(dir);
	STACK_OF(OPENSSL_STRING) *urls = NULL;
	X509_STORE *store = X509_STORE_new();
	OCSP_CERTID *id = NULL;
	OCSP_REQUEST *req = OCSP_REQUEST_new();
	OCSP_RESPONSE *resp = NULL;
	OCSP_BASICRESP *bs = NULL;
	BIO *in = NULL, *rb = NULL, *con = NULL;
	int rc = 0, ssl = 0, status, reason;
	ASN1_GENERALIZEDTIME *rev, *thisupd, *nextupd;

	for (size_t i = 0; i < sizeof fields / sizeof *fields; i++) set_str(env, self, fields[i], "");
	for (int i = 0; i < sk_X509_num(all); i++) {
		X509 *a = sk_X509_value(all, i);
		if (X509_check_ca(a) > 0) X509_STORE_add_cert(store, a);
		if (c && issuer == NULL && X509_check_issued(a, c) == X509_V_OK) issuer = a;
	}
	if (c == NULL) {
		rc = fail(env, self, -3201, "registerOCSPCertificate: not a certificate");
		goto out;
	}
	char *idn = dn_text(X509_get_issuer_name(c));
	set_str(env, self, "ocsp_issuer_dn", idn);
	if (issuer == NULL) rc = fail(env, self, -3202, "the issuer %s is not in the keydb dir %s", idn, dir ? dir : "(null)");
	free(idn);
	if (rc) goto out;
	BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(c), NULL);
	char *dec = BN_bn2dec(bn);
	set_str(env, self, "ocsp_cert_serial", dec);
	OPENSSL_free(dec);
	BN_free(bn);

	urls = X509_get1_ocsp(c);
	if (sk_OPENSSL_STRING_num(urls) < 1) {
		rc = fail(env, self, -3203, "the certificate names no OCSP responder (authority information access)");
		goto out;
	}
	url = sk_OPENSSL_STRING_value(urls, 0);
	if (!OSSL_HTTP_parse_url(url, &ssl, NULL, &host, &port, NULL, &path, NULL, NULL) || ssl) {
		rc = fail(env, self, -3204, "cannot use the OCSP URL %s (http only)", url);
		goto out;
	}
	id = OCSP_cert_to_id(NULL, c, issuer);
	OCSP_request_add0_id(req, OCSP_CERTID_dup(id));
	in = ASN1_item_i2d_mem_bio(ASN1_ITEM_rptr(OCSP_REQUEST), (const ASN1_VALUE *)req);
	/* one connect attempt (OSSL_HTTP_open would retry a refused connection until the timeout), no proxy */
	con = BIO_new_connect(host);
	BIO_set_conn_port(con, port);
	if (BIO_do_connect(con) <= 0) {
		rc = fail(env, self, -3205, "cannot connect to the OCSP responder %s", url);
		goto out;
	}
	rb = OSSL_HTTP_transfer(NULL, host, port, path, 0, NULL, NULL, con, con, NULL, NULL, 0, NULL,
				"application/ocsp-request", in, "application/ocsp-response", 1, 0, OCSP_TIMEOUT, 0);
	resp = rb ? (OCSP_RESPONSE *)ASN1_item_d2i_bio(ASN1_ITEM_rptr(OCSP_RESPONSE), rb, NULL) : NULL;
	if (resp == NULL) {
		rc = fail(env, self, -3206, "no OCSP response from %s", url);
		goto out;
	}
	int st = OCSP_response_status(resp);
	char code[16];
	snprintf(code, sizeof code, "%d", st);
	set_str(env, self, "ocsp_code", code);
	set_str(env, self, "ocsp_message", OCSP_response_status_str(st));
	if (st != OCSP_RESPONSE_STATUS_SUCCESSFUL) {
		rc = fail(env, self, -3207, "the OCSP responder %s answered %s", url, OCSP_response_status_str(st));
		goto out;
	}
	bs = OCSP_response_get1_basic(resp);
	if (bs == NULL || OCSP_basic_verify(bs, NULL, store, 0) <= 0) {
		rc = fail(env, self, -3208, "the OCSP response from %s is not signed by a trusted responder", url);
		goto out;
	}
	put_time(env, self, "ocsp_produceat", OCSP_resp_get0_produced_at(bs));
	if (!OCSP_resp_find_status(bs, id, &status, &reason, &rev, &thisupd, &nextupd)) {
		rc = fail(env, self, -3209, "the OCSP response from %s has no status for the certificate", url);
		goto out;
	}
	if (!OCSP_check_validity(thisupd, nextupd, 300, -1)) {
		rc = fail(env, self, -3210, "the OCSP response from %s is out of date", url);
		goto out;
	}
	set_str(env, self, "ocsp_cert_status", OCSP_cert_status_str(status));
	if (status == V_OCSP_CERTSTATUS_REVOKED) {
		put_time(env, self, "ocsp_revoked_time", rev);
		set_str(env, self, "ocsp_revoked_reason", reason >= 0 ? OCSP_crl_reason_str(reason) : "");
	}
	ok(env, self);
out:
	ERR_clear_error();
	BIO_free(in);
	BIO_free(rb);
	BIO_free_all(con);
	OCSP_BASICRESP_free(bs);
	OCSP_RESPONSE_free(resp);
	OCSP_REQUEST_free(req);
	OCSP_CERTID_free(id);
	X509_email_free(urls);
	OPENSSL_free(host);
	OPENSSL_free(port);
	OPENSSL_free(path);
	X509_STORE_free(store);
	sk_X509_pop_free(all, X509_free);
	X509_free(c);
	free(p);
	free(dir);
	return rc;
}
