/*
 * STAND-IN for the native library XWservlet (libXWservlet.so) that zaldenor.crypto.jni.ZaldenorLib loads.
 * The real library is not available; this one does the callers' jobs with OpenSSL 3 libcrypto.
 * Shared declarations of all the stand-in's .c files.
 */
#ifndef XW_H
#define XW_H

#include <jni.h>
#include <stddef.h>
#include <openssl/evp.h>
#include <openssl/x509.h>

#define JNIFN(name) JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_##name

/* Java byte[] <-> C. Copies are malloc'd, NUL-terminated (length without the NUL), NULL for a null array. */
char *jstr(JNIEnv *env, jbyteArray a);
unsigned char *jbytes(JNIEnv *env, jbyteArray a, size_t *len);
jbyteArray newbytes(JNIEnv *env, const void *p, size_t n);
jbyteArray newstr(JNIEnv *env, const char *s);

/* errno / errMsg convention: ok() clears them, fail() sets them (with OpenSSL's last error) and returns code. */
void ok(JNIEnv *env, jobject self);
int fail(JNIEnv *env, jobject self, int code, const char *fmt, ...);

/* Public fields of ZaldenorLib. A NULL value stores null. */
void set_bytes(JNIEnv *env, jobject self, const char *field, const void *p, size_t n);
void set_str(JNIEnv *env, jobject self, const char *field, const char *s);
void set_int(JNIEnv *env, jobject self, const char *field, int v);
/* Element i of a byte[][] / int[] field; a missing or short array is replaced by a new one of at least i+1. */
void set_elem(JNIEnv *env, jobject self, const char *field, int i, const void *p, size_t n);
void set_int_elem(JNIEnv *env, jobject self, const char *field, int i, int v);

/* Process-wide state kept by the constructor natives. */
#define XW_KEY_TYPES 5  /* 1 server, 2 RMP, 3 XRA client, 4 XCA client */
struct xw_state {
	char *keydb;                              /* rootStoreDir given to set_SetServerKeyPWD */
	EVP_PKEY *key[XW_KEY_TYPES];
	X509 *cert[XW_KEY_TYPES];
	EVP_PKEY *sign_key;                       /* setCertAndKey: used for signing instead of key[1] */
	X509 *sign_cert;
	char *acc_dn_list;                        /* "//dn1//dn2" */
	char *tsa_keydb, *tsa_cert, *tsa_serial, *tsa_id, *tsa_pwd;
	char *auth_code, *ra_host2;
	int ra_port2, use_rmp_agent, sfra_timeout, sfpra_timeout;
	char *log_dir, *log_file;
	int log_level;
};
extern struct xw_state xw;
void xw_log(int level, const char *fmt, ...);

/* The signing key and certificate: the setCertAndKey pair, else server key type 1. NULL when none. */
EVP_PKEY *signing_key(X509 **cert);

/* Text forms. Results are malloc'd and NUL-terminated. */
char *hex_enc(const unsigned char *p, size_t n);
unsigned char *hex_dec(const char *s, size_t n, size_t *out);
char *b64_enc(const unsigned char *p, size_t n);             /* one line, no newlines */
unsigned char *b64_dec(const char *s, size_t n, size_t *out); /* white space ignored */
/* DER from DER, PEM, hex (either case) or base64 input. */
unsigned char *decode_any(const unsigned char *p, size_t n, size_t *out);

/* Certificates. */
char *dn_text(const X509_NAME *name);       /* "cn=..,ou=..,o=..,c=..": lower-case keys, most specific first */
X509 *load_cert(const unsigned char *p, size_t n); /* PEM, DER, hex or base64 */
char *cert_pem(X509 *c);
STACK_OF(X509) *keydb_certs(const char *dir);      /* every *.pem in dir */
/* Chain to a CA in keydb, dates, acceptable CA list. 0 when good, else non-zero and why. (cert.c) */
int verify_cert(X509 *c, const char *keydb, char *why, size_t whylen);
/* The KISA identifyData of subjectAltName: 1 and the malloc'd real name, VID hex, digest name (each out may be
   NULL) when present, else 0. (cert.c) */
int cert_vid(X509 *c, char **real_name, char **vid_hex, char **hash_alg);

/* The server key (type 1) opens an EnvelopedData (any form); the content, NUL-terminated, or NULL after fail().
   seal_to: CMS EnvelopedData of p to c as one line of base64, or NULL after fail(). (envelope.c) */
unsigned char *open_server(JNIEnv *env, jobject self, const unsigned char *in, size_t n, size_t *outlen);
char *seal_to(JNIEnv *env, jobject self, X509 *c, const unsigned char *p, size_t n);

/*
 * The RA/CA client (ra.c): one request per native call, answered by the authority stand-in.
 * r = ra_req_new("nativeName"); ra_args(env, r, "a,b", jA, jB); ra_arg_int(r, "n", 1);
 * return ra_send(env, self, r, host, port, NULL);   -- stores the reply's fields, sets errno/errMsg, returns rc
 */
struct ra_req {
	char *buf;
	size_t len, cap;
	int timeout; /* seconds: SFRA timeout by default */
};
struct ra_req *ra_req_new(const char *native);
void ra_arg(struct ra_req *r, const char *name, const char *v, size_t n);
void ra_arg_int(struct ra_req *r, const char *name, int v);
void ra_args(JNIEnv *env, struct ra_req *r, const char *names, ...);
int ra_send(JNIEnv *env, jobject self, struct ra_req *r, jbyteArray host, int port, char **result);

/*
 * Signed messages (sign.c): CMS SignedData by the signing key (SHA-256, signingTime attribute).
 * signed_read: a SignedData from DER, PEM, hex or base64, else NULL.
 * sign_new: SignedData of content (flags CMS_DETACHED, CMS_NOCERTS or 0); NULL after fail().
 * sign_add: adds the signing key's signer to ci (reusing its message digest); 0 or fail()'s code.
 * signed_der: malloc'd DER of ci with its SignerInfos in the order they were added (not DER's sorted
 *   SET order), so that signer lists keep the order of signing.
 * signer_list: fills nSigner, szSubject[i], certPem[i] from ci's signers.
 * verify_signed: checks each signer's signature over ci's content, or over the detached BIO's data (needed
 *   when ci is detached), and with a keydb (not NULL) each signer's certificate as verify_cert() does; only
 *   the signer whose DN is subject when subject is not NULL. Signer certificates: ci's, else keydb's (the
 *   registered keydb when NULL). Fills VS_ONE: signer_pem, userid (subject cn), signedAttr_signTime[0],
 *   timestamp_* (ts_check); VS_ALL: VerifynSigner, szVerifySubject[i], VerfiyCertPem[i], signedAttr_signTime[i].
 *   Times "YYYYMMDDhhmmssZ". 0 (ok()) and the malloc'd content in *out, *outlen; else fail()'s code.
 */
#include <openssl/cms.h>
#define VS_ONE 0
#define VS_ALL 1
CMS_ContentInfo *signed_read(const unsigned char *p, size_t n);
CMS_ContentInfo *sign_new(JNIEnv *env, jobject self, BIO *content, unsigned int flags);
int sign_add(JNIEnv *env, jobject self, CMS_ContentInfo *ci);
unsigned char *signed_der(CMS_ContentInfo *ci, size_t *outlen);
void signer_list(JNIEnv *env, jobject self, CMS_ContentInfo *ci);
int verify_signed(JNIEnv *env, jobject self, CMS_ContentInfo *ci, BIO *detached, const char *keydb,
		  const char *subject, int fill, unsigned char **out, size_t *outlen);
int keydb_missing(JNIEnv *env, jobject self);   /* 0 with a registered keydb, else fail()'s code (-4108) */

/*
 * Time stamps (tsa.c). ts_check: the signer's id-aa-timeStampToken, if any, checked: the TSA's signature, its
 * certificate chained to a CA of keydb (the registered keydb when NULL), its imprint of the signer's signature
 * value. 0 with *time, *accuracy NULL when there is none; 0 with malloc'd genTime "YYYYMMDDhhmmssZ" and
 * accuracy in seconds ("1", "0.500000") when good; else non-zero and why.
 * connect_to (ra.c): a TCP connection to host:port with send/receive timeouts in seconds, or -1.
 */
int ts_check(CMS_SignerInfo *si, const char *keydb, char **time, char **accuracy, char *why, size_t whylen);
int connect_to(const char *host, int port, int timeout);

/*
 * Signed files (file.c), read and written by FileSigner, FileSignVerifier, FileMultiSignVerifier and SplitFileSign.
 * Layout: top-level TLVs with definite lengths: TLV 1 the SignedData DER (detached: it signs the content only),
 * 0x0C the original file name (UTF-8, no directory), 0x17 the original file time "YYMMDDhhmmssZ" (GMT, 13 bytes),
 * 0x04 the content. The split form (SplitFileSign) is the same without the 0x04 TLV.
 * sfile_parse: the layout from memory into malloc'd members (content NULL when the 0x04 TLV is absent); 0 or -1.
 * sfile_read: the layout from the file at path; 0, or -1 when unreadable or not the layout.
 * sfile_orig: the plain file at path as content, its base name and modification time; sig NULL. 0 or -1.
 * sfile_der: the malloc'd layout of f (with the 0x04 TLV when content is not NULL).
 * sfile_write: writes sfile_der(f) to path; 0 or -1.
 * sfile_free: frees the members.
 */
struct sfile {
	unsigned char *sig;     /* TLV 1, the whole TLV */
	size_t siglen;
	char *name;             /* NUL-terminated */
	char time[14];          /* "YYMMDDhhmmssZ" */
	unsigned char *content; /* NULL in the split form */
	size_t len;
};
int sfile_parse(const unsigned char *p, size_t n, struct sfile *f);
int sfile_read(const char *path, struct sfile *f);
int sfile_orig(const char *path, struct sfile *f);
unsigned char *sfile_der(const struct sfile *f, size_t *outlen);
int sfile_write(const char *path, const struct sfile *f);
void sfile_free(struct sfile *f);

#endif
