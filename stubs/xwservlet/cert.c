/*
 * STAND-IN for the native library XWservlet: certificates.
 * extractCertInfo, VerifyCertificate (and verify_cert for the other files), getServerCertPem, UTCTime and
 * setCertAndKey, for zaldenor.crypto.Certificate, VidVerifier and Signer.
 *
 * Field formats of extractCertInfo (all text; a missing extension leaves its field null):
 *   cert_Version "3"; cert_Serial decimal; cert_Subject / cert_Issuer the DN text of dn_text();
 *   cert_From / cert_To "YYYYMMDDhhmmssZ" (UTC); algorithms by OpenSSL long name ("sha256WithRSAEncryption",
 *   "rsaEncryption"); signature, key ids, public key (the subjectPublicKey bits), RSA modulus and exponent,
 *   cert_MSFP (SHA-1 of the DER) and cert_VID in upper-case hex; cert_PubKeyLen the key size in bits;
 *   cert_IssuerSerial the authority key identifier's issuer serial, decimal; cert_Policy the policy OIDs,
 *   cert_CPS and cert_UserNotice their qualifiers; alternative names, CRL points and the other extensions
 *   as OpenSSL prints them, items joined by ",". KCDSA and the "special institution" fields stay null.
 *
 * VID: the KISA identifyData otherName (OID 1.2.410.200004.10.1.1) in subjectAltName:
 *   IdentifyData ::= SEQUENCE { realName UTF8String, userInfo SEQUENCE OF VID }
 *   VID ::= SEQUENCE { hashAlg [0] EXPLICIT AlgorithmIdentifier OPTIONAL, virtualID OCTET STRING }
 *   virtualID = H(H(IDN || R)): IDN the ASCII text of the identity number, R the user's 20 random bytes.
 *   In subjectAltName the name is shown as "identifyData:<realName>". cert_VidHashAlg is the lower-case
 *   digest name ("sha256"), "sha1" when hashAlg is absent.
 *
 * UTCTime: milliseconds since 1970-01-01 UTC.
 * setCertAndKey(3, cert, key, password): cert in DER (or PEM), key encrypted PKCS#8 (DER or PEM) or plain;
 *   later signing uses them instead of server key 1. A null cert clears the pair again.
 * VerifyCertificate uses the keydb dir and the acceptable CA list; the RA, policy, path and option
 *   arguments are not used.
 */
#include "xw.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <time.h>
#include <openssl/asn1t.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/x509v3.h>

/* ---------- KISA identifyData ---------- */

typedef struct {
	X509_ALGOR *hashAlg;
	ASN1_OCTET_STRING *virtualID;
} KISA_VID;
DEFINE_STACK_OF(KISA_VID)
ASN1_SEQUENCE(KISA_VID) = {
	ASN1_EXP_OPT(KISA_VID, hashAlg, X509_ALGOR, 0),
	ASN1_SIMPLE(KISA_VID, virtualID, ASN1_OCTET_STRING)
} ASN1_SEQUENCE_END(KISA_VID)

typedef struct {
	ASN1_UTF8STRING *realName;
	STACK_OF(KISA_VID) *userInfo;
} KISA_IDENTIFY;
ASN1_SEQUENCE(KISA_IDENTIFY) = {
	ASN1_SIMPLE(KISA_IDENTIFY, realName, ASN1_UTF8STRING),
	ASN1_SEQUENCE_OF(KISA_IDENTIFY, userInfo, KISA_VID)
} ASN1_SEQUENCE_END(KISA_IDENTIFY)

#define OID_IDENTIFY_DATA "1.2.410.200004.10.1.1"

static KISA_IDENTIFY *identify_data(const GENERAL_NAME *g)
{
	if (g->type != GEN_OTHERNAME) return NULL;
	char oid[64];
	OBJ_obj2txt(oid, sizeof oid, g->d.otherName->type_id, 1);
	const ASN1_TYPE *v = g->d.otherName->value;
	if (strcmp(oid, OID_IDENTIFY_DATA) != 0 || v->type != V_ASN1_SEQUENCE) return NULL;
	const unsigned char *p = v->value.sequence->data;
	return (KISA_IDENTIFY *)ASN1_item_d2i(NULL, &p, v->value.sequence->length, ASN1_ITEM_rptr(KISA_IDENTIFY));
}

static char *str_of(const ASN1_STRING *s)
{
	char *r = malloc(ASN1_STRING_length(s) + 1);
	memcpy(r, ASN1_STRING_get0_data(s), ASN1_STRING_length(s));
	r[ASN1_STRING_length(s)] = 0;
	return r;
}

int cert_vid(X509 *c, char **real_name, char **vid_hex, char **hash_alg)
{
	GENERAL_NAMES *names = X509_get_ext_d2i(c, NID_subject_alt_name, NULL, NULL);
	int found = 0;
	for (int i = 0; !found && i < sk_GENERAL_NAME_num(names); i++) {
		KISA_IDENTIFY *id = identify_data(sk_GENERAL_NAME_value(names, i));
		if (id == NULL) continue;
		if (sk_KISA_VID_num(id->userInfo) > 0) {
			KISA_VID *v = sk_KISA_VID_value(id->userInfo, 0);
			char alg[64] = "sha1";
			if (v->hashAlg) {
				snprintf(alg, sizeof alg, "%s", OBJ_nid2ln(OBJ_obj2nid(v->hashAlg->algorithm)));
				for (char *a = alg; *a; a++) *a = tolower((unsigned char)*a);
			}
			if (real_name) *real_name = str_of(id->realName);
			if (vid_hex) *vid_hex = hex_enc(v->virtualID->data, v->virtualID->length);
			if (hash_alg) *hash_alg = strdup(alg);
			found = 1;
		}
		ASN1_item_free((ASN1_VALUE *)id, ASN1_ITEM_rptr(KISA_IDENTIFY));
	}
	GENERAL_NAMES_free(names);
	return found;
}

/* ---------- text helpers ---------- */

/* The BIO's text with each line break and its indentation turned into ",". */
static char *bio_text(BIO *b)
{
	char *data;
	long len = BIO_get_mem_data(b, &data);
	char *s = malloc(len + 1);
	size_t n = 0;
	for (long i = 0; i < len; i++) {
		if (data[i] == '\n' || data[i] == '\r') {
			while (i + 1 < len && isspace((unsigned char)data[i + 1])) i++;
			if (n > 0 && i + 1 < len) s[n++] = ',';
		} else {
			s[n++] = data[i];
		}
	}
	s[n] = 0;
	BIO_free(b);
	return s;
}

static char *ext_text(X509 *c, int nid)
{
	int i = X509_get_ext_by_NID(c, nid, -1);
	if (i < 0) return NULL;
	BIO *b = BIO_new(BIO_s_mem());
	if (!X509V3_EXT_print(b, X509_get_ext(c, i), 0, 0)) ASN1_STRING_print(b, X509_EXTENSION_get_data(X509_get_ext(c, i)));
	return bio_text(b);
}

static char *names_text(const GENERAL_NAMES *names)
{
	if (names == NULL) return NULL;
	BIO *b = BIO_new(BIO_s_mem());
	for (int i = 0; i < sk_GENERAL_NAME_num(names); i++) {
		const GENERAL_NAME *g = sk_GENERAL_NAME_value(names, i);
		KISA_IDENTIFY *id = identify_data(g);
		if (i) BIO_puts(b, ",");
		if (id) {
			BIO_printf(b, "identifyData:%.*s", ASN1_STRING_length(id->realName),
				   (const char *)ASN1_STRING_get0_data(id->realName));
			ASN1_item_free((ASN1_VALUE *)id, ASN1_ITEM_rptr(KISA_IDENTIFY));
		} else if (g->type == GEN_DIRNAME) {
			char *dn = dn_text(g->d.directoryName);
			BIO_printf(b, "DirName:%s", dn);
			free(dn);
		} else {
			GENERAL_NAME_print(b, (GENERAL_NAME *)g);
		}
	}
	return bio_text(b);
}

static char *alt_names(X509 *c, int nid)
{
	GENERAL_NAMES *names = X509_get_ext_d2i(c, nid, NULL, NULL);
	char *s = names_text(names);
	GENERAL_NAMES_free(names);
	return s;
}

static char *crl_points(X509 *c)
{
	CRL_DIST_POINTS *dps = X509_get_ext_d2i(c, NID_crl_distribution_points, NULL, NULL);
	if (dps == NULL) return NULL;
	BIO *b = BIO_new(BIO_s_mem());
	for (int i = 0; i < sk_DIST_POINT_num(dps); i++) {
		DIST_POINT *dp = sk_DIST_POINT_value(dps, i);
		if (dp->distpoint == NULL || dp->distpoint->type != 0) continue;
		char *s = names_text(dp->distpoint->name.fullname);
		BIO_printf(b, "%s%s", BIO_pending(b) ? "," : "", s);
		free(s);
	}
	CRL_DIST_POINTS_free(dps);
	return bio_text(b);
}

/* Policy OIDs, and their CPS and user notice qualifiers, each list joined by ",". */
static void policies(X509 *c, char **oids, char **cps, char **notice)
{
	CERTIFICATEPOLICIES *pol = X509_get_ext_d2i(c, NID_certificate_policies, NULL, NULL);
	*oids = *cps = *notice = NULL;
	if (pol == NULL) return;
	BIO *bo = BIO_new(BIO_s_mem()), *bc = BIO_new(BIO_s_mem()), *bn = BIO_new(BIO_s_mem());
	for (int i = 0; i < sk_POLICYINFO_num(pol); i++) {
		POLICYINFO *pi = sk_POLICYINFO_value(pol, i);
		char oid[128];
		OBJ_obj2txt(oid, sizeof oid, pi->policyid, 1);
		BIO_printf(bo, "%s%s", i ? "," : "", oid);
		for (int k = 0; k < sk_POLICYQUALINFO_num(pi->qualifiers); k++) {
			POLICYQUALINFO *q = sk_POLICYQUALINFO_value(pi->qualifiers, k);
			int nid = OBJ_obj2nid(q->pqualid);
			if (nid == NID_id_qt_cps) {
				BIO_printf(bc, "%s%.*s", BIO_pending(bc) ? "," : "", q->d.cpsuri->length, (char *)q->d.cpsuri->data);
			} else if (nid == NID_id_qt_unotice && q->d.usernotice->exptext) {
				unsigned char *u = NULL;
				int l = ASN1_STRING_to_UTF8(&u, q->d.usernotice->exptext);
				BIO_printf(bn, "%s%.*s", BIO_pending(bn) ? "," : "", l > 0 ? l : 0, l > 0 ? (char *)u : "");
				OPENSSL_free(u);
			}
		}
	}
	CERTIFICATEPOLICIES_free(pol);
	*oids = bio_text(bo);
	if (BIO_pending(bc)) *cps = bio_text(bc); else BIO_free(bc);
	if (BIO_pending(bn)) *notice = bio_text(bn); else BIO_free(bn);
}

static char *time_text(const ASN1_TIME *t)
{
	struct tm tm;
	char *s = malloc(16);
	if (!ASN1_TIME_to_tm(t, &tm)) tm = (struct tm){ 0 };
	strftime(s, 16, "%Y%m%d%H%M%SZ", &tm);
	return s;
}

static char *dec_text(const ASN1_INTEGER *i)
{
	if (i == NULL) return NULL;
	BIGNUM *bn = ASN1_INTEGER_to_BN(i, NULL);
	char *d = BN_bn2dec(bn), *s = strdup(d);
	OPENSSL_free(d);
	BN_free(bn);
	return s;
}

static char *bn_param(EVP_PKEY *k, const char *name)
{
	BIGNUM *bn = NULL;
	if (!EVP_PKEY_get_bn_param(k, name, &bn)) return NULL;
	char *h = BN_bn2hex(bn), *s = strdup(h);
	OPENSSL_free(h);
	BN_free(bn);
	return s;
}

/* Stores s (may be NULL) into the field and frees it. */
static void put(JNIEnv *env, jobject self, const char *field, char *s)
{
	set_str(env, self, field, s);
	free(s);
}

static char *hex_of(const ASN1_OCTET_STRING *o)
{
	return o ? hex_enc(o->data, o->length) : NULL;
}

/* ---------- natives ---------- */

JNIEXPORT jint JNIFN(extractCertInfo)(JNIEnv *env, jobject self, jbyteArray pem)
{
	size_t n;
	unsigned char *in = jbytes(env, pem, &n);
	X509 *c = in ? load_cert(in, n) : NULL;
	free(in);
	if (c == NULL) return fail(env, self, -3001, "extractCertInfo: not a certificate");

	char buf[64];
	snprintf(buf, sizeof buf, "%ld", X509_get_version(c) + 1);
	set_str(env, self, "cert_Version", buf);
	put(env, self, "cert_Serial", dec_text(X509_get0_serialNumber(c)));
	set_str(env, self, "cert_SignatureAlgId", OBJ_nid2ln(X509_get_signature_nid(c)));
	put(env, self, "cert_Issuer", dn_text(X509_get_issuer_name(c)));
	put(env, self, "cert_Subject", dn_text(X509_get_subject_name(c)));
	put(env, self, "cert_From", time_text(X509_get0_notBefore(c)));
	put(env, self, "cert_To", time_text(X509_get0_notAfter(c)));
	const ASN1_BIT_STRING *sig;
	X509_get0_signature(&sig, NULL, c);
	put(env, self, "cert_Signature", hex_enc(sig->data, sig->length));

	put(env, self, "cert_IssuerAltName", alt_names(c, NID_issuer_alt_name));
	put(env, self, "cert_SubjectAltName", alt_names(c, NID_subject_alt_name));
	put(env, self, "cert_KeyUsage", ext_text(c, NID_key_usage));
	put(env, self, "cert_ExtKeyUsage", ext_text(c, NID_ext_key_usage));
	put(env, self, "cert_PolicyMapping", ext_text(c, NID_policy_mappings));
	put(env, self, "cert_BasicConstraint", ext_text(c, NID_basic_constraints));
	put(env, self, "cert_PolicyConstraint", ext_text(c, NID_policy_constraints));
	put(env, self, "cert_AIA", ext_text(c, NID_info_access));
	put(env, self, "cert_DistributionPoints", crl_points(c));
	char *oids, *cps, *notice;
	policies(c, &oids, &cps, &notice);
	put(env, self, "cert_Policy", oids);
	put(env, self, "cert_CPS", cps);
	put(env, self, "cert_UserNotice", notice);
	put(env, self, "cert_SubjectKeyId", hex_of(X509_get0_subject_key_id(c)));
	put(env, self, "cert_AuthorityKeyId", hex_of(X509_get0_authority_key_id(c)));
	put(env, self, "cert_IssuerSerial", dec_text(X509_get0_authority_serial(c)));

	X509_PUBKEY *xpk = X509_get_X509_PUBKEY(c);
	const unsigned char *pk;
	int pklen;
	X509_ALGOR *palg;
	X509_PUBKEY_get0_param(NULL, &pk, &pklen, &palg, xpk);
	set_str(env, self, "cert_SubjectPublicKeyAlgId", OBJ_nid2ln(OBJ_obj2nid(palg->algorithm)));
	put(env, self, "cert_PublicKey", hex_enc(pk, pklen));
	EVP_PKEY *key = X509_get0_pubkey(c);
	set_int(env, self, "cert_PubKeyLen", key ? EVP_PKEY_get_bits(key) : 0);
	int rsa = key && EVP_PKEY_is_a(key, "RSA");
	put(env, self, "cert_RsaModulus", rsa ? bn_param(key, OSSL_PKEY_PARAM_RSA_N) : NULL);
	put(env, self, "cert_RsaExponent", rsa ? bn_param(key, OSSL_PKEY_PARAM_RSA_E) : NULL);
	static const char *unused[] = { "cert_KcdsaP", "cert_KcdsaQ", "cert_KcdsaG", "cert_KcdsaJ", "cert_KcdsaSEED",
		"cert_KcdsaCounter", "cert_RegisteredNumber", "cert_RepresentativeName", "cert_RepresentativeTitle",
		"cert_CorporationName" };
	for (size_t i = 0; i < sizeof unused / sizeof *unused; i++) set_str(env, self, unused[i], NULL);

	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int mdlen;
	X509_digest(c, EVP_sha1(), md, &mdlen);
	put(env, self, "cert_MSFP", hex_enc(md, mdlen));

	char *vid = NULL, *alg = NULL;
	set_int(env, self, "is_vid", cert_vid(c, NULL, &vid, &alg));
	put(env, self, "cert_VID", vid);
	put(env, self, "cert_VidHashAlg", alg);
	X509_free(c);
	ok(env, self);
	return 0;
}

static int in_acc_list(const char *dn)
{
	const char *p = xw.acc_dn_list;
	if (p == NULL || *p == 0) return 1; /* no list: every issuer */
	size_t dl = strlen(dn);
	while ((p = strstr(p, "//")) != NULL) {
		p += 2;
		const char *e = strstr(p, "//");
		size_t l = e ? (size_t)(e - p) : strlen(p);
		if (l == dl && strncasecmp(p, dn, l) == 0) return 1;
	}
	return 0;
}

int verify_cert(X509 *c, const char *keydb, char *why, size_t whylen)
{
	STACK_OF(X509) *all = keydb_certs(keydb ? keydb : xw.keydb), *cas = sk_X509_new_null();
	for (int i = 0; i < sk_X509_num(all); i++)
		if (X509_check_ca(sk_X509_value(all, i)) > 0) sk_X509_push(cas, sk_X509_value(all, i));
	X509_STORE_CTX *ctx = X509_STORE_CTX_new();
	int rc = 0;
	if (sk_X509_num(cas) == 0) {
		snprintf(why, whylen, "no CA certificate in the keydb dir %s", keydb ? keydb : "(none)");
		rc = -3102;
	} else {
		X509_STORE_CTX_init(ctx, NULL, c, NULL);
		X509_STORE_CTX_set0_trusted_stack(ctx, cas);
		if (X509_verify_cert(ctx) != 1) {
			snprintf(why, whylen, "certificate not trusted: %s",
				 X509_verify_cert_error_string(X509_STORE_CTX_get_error(ctx)));
			rc = -3103;
		}
	}
	if (rc == 0) {
		char *issuer = dn_text(X509_get_issuer_name(c));
		if (!in_acc_list(issuer)) {
			snprintf(why, whylen, "issuer %s is not in the acceptable CA list", issuer);
			rc = -3104;
		}
		free(issuer);
	}
	X509_STORE_CTX_free(ctx);
	sk_X509_free(cas);
	sk_X509_pop_free(all, X509_free);
	ERR_clear_error();
	return rc;
}

JNIEXPORT jint JNIFN(VerifyCertificate)(JNIEnv *env, jobject self, jbyteArray pem, jbyteArray keydb,
					jbyteArray raHost, jint raPort, jbyteArray policy, jbyteArray praAddr, jint praPort,
					jbyteArray srvCert, jbyteArray srvKey, jbyteArray raCert, jbyteArray path,
					jbyteArray option)
{
	(void)raHost; (void)raPort; (void)policy; (void)praAddr; (void)praPort;
	(void)srvCert; (void)srvKey; (void)raCert; (void)path; (void)option;
	size_t n;
	unsigned char *in = jbytes(env, pem, &n);
	X509 *c = in ? load_cert(in, n) : NULL;
	free(in);
	if (c == NULL) return fail(env, self, -3101, "VerifyCertificate: not a certificate");
	char *dir = jstr(env, keydb), why[512];
	int rc = verify_cert(c, dir, why, sizeof why);
	free(dir);
	X509_free(c);
	if (rc) return fail(env, self, rc, "VerifyCertificate: %s", why);
	ok(env, self);
	return 0;
}

JNIEXPORT jbyteArray JNIFN(getServerCertPem)(JNIEnv *env, jobject self)
{
	if (xw.cert[1] == NULL) {
		fail(env, self, -3201, "getServerCertPem: no server key is registered");
		return NULL;
	}
	char *pem = cert_pem(xw.cert[1]);
	jbyteArray r = newstr(env, pem);
	free(pem);
	ok(env, self);
	return r;
}

JNIEXPORT jlong JNIFN(UTCTime)(JNIEnv *env, jobject self)
{
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	ok(env, self);
	return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Declared (slotId, pin, cert, key); Signer.setSignCertKey passes (3, cert, key, password). */
JNIEXPORT jint JNIFN(setCertAndKey)(JNIEnv *env, jobject self, jint slot, jbyteArray certDer, jbyteArray keyBytes,
				    jbyteArray password)
{
	if (slot != 3) return fail(env, self, -3301, "setCertAndKey: only type 3 (signing) is supported, not %d", slot);
	size_t cn, kn, dn;
	unsigned char *cb = jbytes(env, certDer, &cn), *kb = jbytes(env, keyBytes, &kn), *der = NULL;
	char *pwd = jstr(env, password);
	X509 *c = NULL;
	EVP_PKEY *k = NULL;
	int rc = 0;
	if (cb == NULL) { /* clear: sign with the server key again */
		X509_free(xw.sign_cert);
		EVP_PKEY_free(xw.sign_key);
		xw.sign_cert = NULL;
		xw.sign_key = NULL;
		goto out;
	}
	c = load_cert(cb, cn);
	der = kb ? decode_any(kb, kn, &dn) : NULL;
	if (der) {
		BIO *b = BIO_new_mem_buf(der, (int)dn);
		k = d2i_PKCS8PrivateKey_bio(b, NULL, NULL, pwd ? pwd : "");
		BIO_free(b);
		if (k == NULL) {
			const unsigned char *p = der;
			k = d2i_AutoPrivateKey(NULL, &p, (long)dn);
		}
	}
	if (c == NULL) {
		rc = fail(env, self, -3302, "setCertAndKey: not a certificate");
	} else if (k == NULL || X509_check_private_key(c, k) != 1) {
		rc = fail(env, self, -3303, "setCertAndKey: cannot open the key with the password, or it is not the certificate's");
	} else {
		X509_free(xw.sign_cert);
		EVP_PKEY_free(xw.sign_key);
		xw.sign_cert = c;
		xw.sign_key = k;
		c = NULL;
		k = NULL;
	}
out:
	X509_free(c);
	EVP_PKEY_free(k);
	free(cb);
	free(kb);
	free(der);
	free(pwd);
	ERR_clear_error();
	if (rc == 0) ok(env, self);
	return rc;
}
