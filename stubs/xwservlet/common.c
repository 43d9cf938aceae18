/*
 * STAND-IN for the native library XWservlet: the common part.
 * Byte-array and field helpers, the errno/errMsg convention, the process-wide state, the constructor
 * natives (log, licence, key store, settings) and the text and certificate helpers the other files share.
 * The licence check always refuses: there is no licence here and no way around the check.
 */
#include "xw.h"

#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <time.h>
#include <openssl/bio.h>
#include <openssl/err.h>
#include <openssl/pem.h>

struct xw_state xw;

/* ---------- byte arrays ---------- */

unsigned char *jbytes(JNIEnv *env, jbyteArray a, size_t *len)
{
	if (a == NULL) {
		if (len) *len = 0;
		return NULL;
	}
	jsize n = (*env)->GetArrayLength(env, a);
	unsigned char *p = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)p);
	p[n] = 0;
	if (len) *len = n;
	return p;
}

char *jstr(JNIEnv *env, jbyteArray a)
{
	return (char *)jbytes(env, a, NULL);
}

jbyteArray newbytes(JNIEnv *env, const void *p, size_t n)
{
	if (p == NULL) return NULL;
	jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
	(*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
	return a;
}

jbyteArray newstr(JNIEnv *env, const char *s)
{
	return s ? newbytes(env, s, strlen(s)) : NULL;
}

/* ---------- fields ---------- */

static jfieldID fid(JNIEnv *env, jobject self, const char *field, const char *sig)
{
	jclass c = (*env)->GetObjectClass(env, self);
	return (*env)->GetFieldID(env, c, field, sig);
}

void set_bytes(JNIEnv *env, jobject self, const char *field, const void *p, size_t n)
{
	jbyteArray a = newbytes(env, p, n);
	(*env)->SetObjectField(env, self, fid(env, self, field, "[B"), a);
	if (a) (*env)->DeleteLocalRef(env, a);
}

void set_str(JNIEnv *env, jobject self, const char *field, const char *s)
{
	set_bytes(env, self, field, s, s ? strlen(s) : 0);
}

void set_int(JNIEnv *env, jobject self, const char *field, int v)
{
	(*env)->SetIntField(env, self, fid(env, self, field, "I"), v);
}

void set_elem(JNIEnv *env, jobject self, const char *field, int i, const void *p, size_t n)
{
	jfieldID f = fid(env, self, field, "[[B");
	jobjectArray arr = (*env)->GetObjectField(env, self, f);
	if (arr == NULL || (*env)->GetArrayLength(env, arr) <= i) {
		jclass bc = (*env)->FindClass(env, "[B");
		jobjectArray na = (*env)->NewObjectArray(env, i + 1 < 10 ? 10 : i + 1, bc, NULL);
		for (jsize k = 0; arr != NULL && k < (*env)->GetArrayLength(env, arr); k++)
			(*env)->SetObjectArrayElement(env, na, k, (*env)->GetObjectArrayElement(env, arr, k));
		(*env)->SetObjectField(env, self, f, na);
		arr = na;
	}
	jbyteArray a = newbytes(env, p, n);
	(*env)->SetObjectArrayElement(env, arr, i, a);
	if (a) (*env)->DeleteLocalRef(env, a);
}

void set_int_elem(JNIEnv *env, jobject self, const char *field, int i, int v)
{
	jfieldID f = fid(env, self, field, "[I");
	jintArray arr = (*env)->GetObjectField(env, self, f);
	if (arr == NULL || (*env)->GetArrayLength(env, arr) <= i) {
		jsize old = arr ? (*env)->GetArrayLength(env, arr) : 0;
		jintArray na = (*env)->NewIntArray(env, i + 1 < 10 ? 10 : i + 1);
		if (old > 0) {
			jint *tmp = malloc(old * sizeof(jint));
			(*env)->GetIntArrayRegion(env, arr, 0, old, tmp);
			(*env)->SetIntArrayRegion(env, na, 0, old, tmp);
			free(tmp);
		}
		(*env)->SetObjectField(env, self, f, na);
		arr = na;
	}
	jint jv = v;
	(*env)->SetIntArrayRegion(env, arr, i, 1, &jv);
}

/* ---------- errors and log ---------- */

void ok(JNIEnv *env, jobject self)
{
	set_int(env, self, "errno", 0);
	set_bytes(env, self, "errMsg", NULL, 0);
}

int fail(JNIEnv *env, jobject self, int code, const char *fmt, ...)
{
	char msg[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	unsigned long e = ERR_peek_last_error();
	if (e) {
		size_t l = strlen(msg);
		snprintf(msg + l, sizeof msg - l, " (%s)", ERR_reason_error_string(e) ? ERR_reason_error_string(e) : "openssl");
	}
	ERR_clear_error();
	set_int(env, self, "errno", code);
	set_str(env, self, "errMsg", msg);
	xw_log(1, "error %d: %s", code, msg);
	return code;
}

void xw_log(int level, const char *fmt, ...)
{
	if (xw.log_dir == NULL || level > xw.log_level) return;
	char path[2048];
	snprintf(path, sizeof path, "%s/%sjni.log", xw.log_dir, xw.log_file ? xw.log_file : "");
	FILE *f = fopen(path, "a");
	if (f == NULL) return;
	va_list ap;
	va_start(ap, fmt);
	fprintf(f, "[XWservlet stand-in] ");
	vfprintf(f, fmt, ap);
	fprintf(f, "\n");
	va_end(ap);
	fclose(f);
}

static void keep(char **slot, char *value)
{
	free(*slot);
	*slot = value;
}

/* The next certificate among the *.pem files of the keydb dir d (unreadable ones are passed over), its path
   in path; NULL at the end. */
static X509 *next_pem_cert(DIR *d, const char *dir, char *path, size_t pathlen)
{
	struct dirent *e;
	while ((e = readdir(d)) != NULL) {
		size_t l = strlen(e->d_name);
		if (l < 5 || strcmp(e->d_name + l - 4, ".pem") != 0) continue;
		snprintf(path, pathlen, "%s/%s", dir, e->d_name);
		FILE *f = fopen(path, "r");
		X509 *c = f ? PEM_read_X509(f, NULL, NULL, NULL) : NULL;
		if (f) fclose(f);
		if (c) return c;
	}
	return NULL;
}

/* ---------- constructor natives ---------- */

JNIEXPORT void JNIFN(init_1jni_1log)(JNIEnv *env, jobject self, jbyteArray dir, jbyteArray file, jint level)
{
	keep(&xw.log_dir, jstr(env, dir));
	keep(&xw.log_file, jstr(env, file));
	xw.log_level = level;
	ok(env, self);
}

/* The licence check stays in force: this stand-in has no licence and always refuses. */
JNIEXPORT jint JNIFN(check_1license)(JNIEnv *env, jobject self, jbyteArray file)
{
	(void)file;
	return fail(env, self, -1, "licence refused: the XWservlet stand-in has no licence");
}

JNIEXPORT void JNIFN(set_1SetServerKeyPWD)(JNIEnv *env, jobject self, jbyteArray keydb, jbyteArray dn,
					     jbyteArray pwd, jint type)
{
	char *dir = jstr(env, keydb), *want = jstr(env, dn), *pass = jstr(env, pwd);
	X509 *found = NULL;
	EVP_PKEY *key = NULL;
	char keypath[2048] = "";

	if (dir == NULL || want == NULL || type < 1 || type >= XW_KEY_TYPES) {
		fail(env, self, -100, "set_SetServerKeyPWD: keydb, DN and a type 1-4 are needed");
		goto out;
	}
	DIR *d = opendir(dir);
	X509 *c;
	while (d && found == NULL && (c = next_pem_cert(d, dir, keypath, sizeof keypath)) != NULL) {
		char *text = dn_text(X509_get_subject_name(c));
		if (strcasecmp(text, want) == 0) {
			found = c;
			strcpy(keypath + strlen(keypath) - 4, ".key"); /* the key beside the certificate */
		} else {
			X509_free(c);
		}
		free(text);
	}
	if (d) closedir(d);
	if (found == NULL) {
		fail(env, self, -101, "set_SetServerKeyPWD: no certificate with subject %s in %s", want, dir);
		goto out;
	}
	FILE *kf = fopen(keypath, "r");
	key = kf ? PEM_read_PrivateKey(kf, NULL, NULL, pass ? pass : "") : NULL;
	if (kf) fclose(kf);
	if (key == NULL || X509_check_private_key(found, key) != 1) {
		fail(env, self, -102, "set_SetServerKeyPWD: cannot open the key %s with the password", keypath);
		X509_free(found);
		EVP_PKEY_free(key);
		goto out;
	}
	X509_free(xw.cert[type]);
	EVP_PKEY_free(xw.key[type]);
	xw.cert[type] = found;
	xw.key[type] = key;
	keep(&xw.keydb, strdup(dir));
	xw_log(2, "key type %d registered: %s", type, want);
	ok(env, self);
out:
	free(dir);
	free(want);
	free(pass);
}

JNIEXPORT void JNIFN(set_1SetServerKeyPWD_1HSM)(JNIEnv *env, jobject self, jint slot, jbyteArray pin, jint keyObj,
						  jint certObj, jbyteArray keydb, jbyteArray dn, jint type)
{
	(void)slot; (void)pin; (void)keyObj; (void)certObj; (void)keydb; (void)dn; (void)type;
	fail(env, self, -103, "set_SetServerKeyPWD_HSM: there is no HSM");
}

JNIEXPORT void JNIFN(set_1TSACertificate)(JNIEnv *env, jobject self, jbyteArray keydb, jbyteArray cert,
					    jbyteArray serial, jbyteArray id, jbyteArray pwd)
{
	keep(&xw.tsa_keydb, jstr(env, keydb));
	keep(&xw.tsa_cert, jstr(env, cert));
	keep(&xw.tsa_serial, jstr(env, serial));
	keep(&xw.tsa_id, jstr(env, id));
	keep(&xw.tsa_pwd, jstr(env, pwd));
	ok(env, self);
}

JNIEXPORT void JNIFN(set_1acc_1dn_1list)(JNIEnv *env, jobject self, jbyteArray list)
{
	keep(&xw.acc_dn_list, jstr(env, list));
	ok(env, self);
}

JNIEXPORT void JNIFN(set_1SetAuthorityCode)(JNIEnv *env, jobject self, jbyteArray code, jbyteArray host2, jint port2)
{
	keep(&xw.auth_code, jstr(env, code));
	keep(&xw.ra_host2, jstr(env, host2));
	xw.ra_port2 = port2;
	ok(env, self);
}

JNIEXPORT void JNIFN(set_1SetUseRmpAgent)(JNIEnv *env, jobject self, jint flag)
{
	xw.use_rmp_agent = flag;
	ok(env, self);
}

JNIEXPORT jint JNIFN(setSocketTimeOut_1SFRA)(JNIEnv *env, jobject self, jint t)
{
	xw.sfra_timeout = t;
	ok(env, self);
	return 0;
}

JNIEXPORT jint JNIFN(setSocketTimeOut_1SFPRA)(JNIEnv *env, jobject self, jint t)
{
	xw.sfpra_timeout = t;
	ok(env, self);
	return 0;
}

EVP_PKEY *signing_key(X509 **cert)
{
	if (xw.sign_key) {
		if (cert) *cert = xw.sign_cert;
		return xw.sign_key;
	}
	if (cert) *cert = xw.cert[1];
	return xw.key[1];
}

/* ---------- text forms ---------- */

char *hex_enc(const unsigned char *p, size_t n)
{
	static const char d[] = "0123456789ABCDEF";
	char *s = malloc(2 * n + 1);
	for (size_t i = 0; i < n; i++) {
		s[2 * i] = d[p[i] >> 4];
		s[2 * i + 1] = d[p[i] & 15];
	}
	s[2 * n] = 0;
	return s;
}

static int hexval(int c)
{
	if (c >= '0' && c <= '9') return c - '0';
	c = tolower(c);
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	return -1;
}

unsigned char *hex_dec(const char *s, size_t n, size_t *out)
{
	if (n % 2) return NULL;
	unsigned char *p = malloc(n / 2 + 1);
	for (size_t i = 0; i < n / 2; i++) {
		int h = hexval((unsigned char)s[2 * i]), l = hexval((unsigned char)s[2 * i + 1]);
		if (h < 0 || l < 0) {
			free(p);
			return NULL;
		}
		p[i] = (unsigned char)(h << 4 | l);
	}
	p[n / 2] = 0;
	*out = n / 2;
	return p;
}

char *b64_enc(const unsigned char *p, size_t n)
{
	char *s = malloc(4 * ((n + 2) / 3) + 1);
	EVP_EncodeBlock((unsigned char *)s, p, (int)n);
	return s;
}

unsigned char *b64_dec(const char *s, size_t n, size_t *out)
{
	char *clean = malloc(n + 1);
	size_t m = 0;
	for (size_t i = 0; i < n; i++)
		if (!isspace((unsigned char)s[i])) clean[m++] = s[i];
	if (m == 0 || m % 4) {
		free(clean);
		return NULL;
	}
	unsigned char *p = malloc(m / 4 * 3 + 1);
	int r = EVP_DecodeBlock(p, (unsigned char *)clean, (int)m);
	if (r < 0) {
		free(clean);
		free(p);
		return NULL;
	}
	size_t len = r;
	if (clean[m - 1] == '=') len--;
	if (clean[m - 2] == '=') len--;
	free(clean);
	p[len] = 0;
	*out = len;
	return p;
}

/* A DER value whose outer length matches the data. */
static int is_der(const unsigned char *p, size_t n)
{
	if (n < 2 || (p[0] & 0x1f) == 0x1f) return 0;
	size_t len, hdr;
	if (p[1] < 0x80) {
		len = p[1];
		hdr = 2;
	} else {
		int k = p[1] & 0x7f;
		if (k == 0 || k > 4 || n < 2 + (size_t)k) return 0;
		len = 0;
		for (int i = 0; i < k; i++) len = len << 8 | p[2 + i];
		hdr = 2 + k;
	}
	return hdr + len == n;
}

unsigned char *decode_any(const unsigned char *p, size_t n, size_t *out)
{
	if (!is_der(p, n)) { /* text: white space around it does not count */
		while (n > 0 && isspace(p[n - 1])) n--;
		while (n > 0 && isspace(p[0])) p++, n--;
	}
	if (n == 0) return NULL;
	if (is_der(p, n)) {
		unsigned char *c = malloc(n + 1);
		memcpy(c, p, n);
		c[n] = 0;
		*out = n;
		return c;
	}
	if (n > 11 && memcmp(p, "-----BEGIN", 10) == 0) {
		const char *body = strchr((const char *)p + 10, '\n');
		const char *end = body ? strstr(body, "-----END") : NULL;
		return end ? b64_dec(body, end - body, out) : NULL;
	}
	size_t i;
	for (i = 0; i < n && hexval(p[i]) >= 0; i++)
		;
	if (i == n && n % 2 == 0) return hex_dec((const char *)p, n, out);
	return b64_dec((const char *)p, n, out);
}

/* ---------- certificates ---------- */

char *dn_text(const X509_NAME *name)
{
	BIO *b = BIO_new(BIO_s_mem());
	int n = X509_NAME_entry_count(name);
	for (int i = n - 1; i >= 0; i--) {
		const X509_NAME_ENTRY *e = X509_NAME_get_entry(name, i);
		int nid = OBJ_obj2nid(X509_NAME_ENTRY_get_object(e));
		char key[80];
		if (nid != NID_undef) {
			snprintf(key, sizeof key, "%s", OBJ_nid2sn(nid));
		} else {
			OBJ_obj2txt(key, sizeof key, X509_NAME_ENTRY_get_object(e), 1);
		}
		for (char *k = key; *k; k++) *k = tolower((unsigned char)*k);
		if (strcmp(key, "emailaddress") == 0) strcpy(key, "email");
		unsigned char *utf8 = NULL;
		int l = ASN1_STRING_to_UTF8(&utf8, X509_NAME_ENTRY_get_data(e));
		BIO_printf(b, "%s%s=%.*s", i == n - 1 ? "" : ",", key, l > 0 ? l : 0, l > 0 ? (char *)utf8 : "");
		OPENSSL_free(utf8);
	}
	char *data;
	long len = BIO_get_mem_data(b, &data);
	char *s = malloc(len + 1);
	memcpy(s, data, len);
	s[len] = 0;
	BIO_free(b);
	return s;
}

X509 *load_cert(const unsigned char *p, size_t n)
{
	size_t len;
	unsigned char *der = decode_any(p, n, &len);
	if (der == NULL) return NULL;
	const unsigned char *q = der;
	X509 *c = d2i_X509(NULL, &q, (long)len);
	free(der);
	return c;
}

char *cert_pem(X509 *c)
{
	BIO *b = BIO_new(BIO_s_mem());
	PEM_write_bio_X509(b, c);
	char *data;
	long len = BIO_get_mem_data(b, &data);
	char *s = malloc(len + 1);
	memcpy(s, data, len);
	s[len] = 0;
	BIO_free(b);
	return s;
}

STACK_OF(X509) *keydb_certs(const char *dir)
{
	STACK_OF(X509) *sk = sk_X509_new_null();
	DIR *d = dir ? opendir(dir) : NULL;
	char path[2048];
	X509 *c;
	while (d && (c = next_pem_cert(d, dir, path, sizeof path)) != NULL) sk_X509_push(sk, c);
	if (d) closedir(d);
	return sk;
}
