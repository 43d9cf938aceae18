/*
 * STAND-IN for the native library XWservlet: the RA/CA client and the public-RA natives (PublicRA).
 * Every RA/CA native sends one request to the authority at the host and port its caller passes:
 *   <native name>\n  <arg>=<value>\n ...  \n            (a null byte[] argument is left out)
 * and reads the reply up to the end of the connection:
 *   rc=<int>\n  <ZaldenorLib field>=<value>\n  <field>.<i>=<value>\n  <field>\n (= null) ...
 * Values escape "\\" and newline as "\\\\" and "\\n". The authority stand-in (stubs/java) holds the logic.
 */
#include "xw.h"

#include <netdb.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

/* ---------- the client ---------- */

static void put(struct ra_req *r, const char *p, size_t n)
{
	if (r->len + n + 1 > r->cap) {
		r->cap = (r->len + n + 1) * 2;
		r->buf = realloc(r->buf, r->cap);
	}
	memcpy(r->buf + r->len, p, n);
	r->len += n;
	r->buf[r->len] = 0;
}

struct ra_req *ra_req_new(const char *native)
{
	struct ra_req *r = calloc(1, sizeof *r);
	r->timeout = xw.sfra_timeout > 0 ? xw.sfra_timeout : 30;
	put(r, native, strlen(native));
	put(r, "\n", 1);
	return r;
}

/* name=value with the value escaped; a NULL value is left out. */
void ra_arg(struct ra_req *r, const char *name, const char *v, size_t n)
{
	if (v == NULL) return;
	put(r, name, strlen(name));
	put(r, "=", 1);
	for (size_t i = 0; i < n; i++) {
		if (v[i] == '\\') put(r, "\\\\", 2);
		else if (v[i] == '\n') put(r, "\\n", 2);
		else put(r, v + i, 1);
	}
	put(r, "\n", 1);
}

void ra_arg_int(struct ra_req *r, const char *name, int v)
{
	char s[16];
	snprintf(s, sizeof s, "%d", v);
	ra_arg(r, name, s, strlen(s));
}

/* names: "a,b,c", followed by one jbyteArray per name. */
void ra_args(JNIEnv *env, struct ra_req *r, const char *names, ...)
{
	va_list ap;
	va_start(ap, names);
	char *list = strdup(names), *save = NULL;
	for (char *name = strtok_r(list, ",", &save); name; name = strtok_r(NULL, ",", &save)) {
		size_t n;
		unsigned char *v = jbytes(env, va_arg(ap, jbyteArray), &n);
		ra_arg(r, name, (char *)v, n);
		free(v);
	}
	free(list);
	va_end(ap);
}

int connect_to(const char *host, int port, int timeout)
{
	char ps[16];
	struct addrinfo hints = { .ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM }, *res, *a;
	snprintf(ps, sizeof ps, "%d", port);
	if (host == NULL || getaddrinfo(host, ps, &hints, &res) != 0) return -1;
	int fd = -1;
	struct timeval tv = { .tv_sec = timeout };
	for (a = res; a && fd < 0; a = a->ai_next) {
		fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (fd < 0) continue;
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
		if (connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(res);
	return fd;
}

/* Undo the escaping in place; returns the new length. */
static size_t unescape(char *s)
{
	size_t o = 0;
	for (size_t i = 0; s[i]; i++) {
		if (s[i] == '\\' && s[i + 1]) {
			i++;
			s[o++] = s[i] == 'n' ? '\n' : s[i];
		} else {
			s[o++] = s[i];
		}
	}
	s[o] = 0;
	return o;
}

/* JNI signature of a ZaldenorLib field: "[B", "I", "[[B", "[I", or NULL when there is none. */
static const char *field_sig(JNIEnv *env, jobject self, const char *field)
{
	static const char *sigs[] = { "[B", "I", "[[B", "[I" };
	jclass c = (*env)->GetObjectClass(env, self);
	for (int i = 0; i < 4; i++) {
		if ((*env)->GetFieldID(env, c, field, sigs[i]) != NULL) return sigs[i];
		(*env)->ExceptionClear(env);
	}
	return NULL;
}

static void store(JNIEnv *env, jobject self, char *name, char *value)
{
	char *dot = strrchr(name, '.');
	int index = -1;
	if (dot && dot[1]) {
		*dot = 0;
		index = atoi(dot + 1);
	}
	const char *sig = field_sig(env, self, name);
	if (sig == NULL) return;
	size_t n = value ? unescape(value) : 0;
	if (index >= 0 && strcmp(sig, "[[B") == 0) set_elem(env, self, name, index, value, n);
	else if (index >= 0 && strcmp(sig, "[I") == 0) set_int_elem(env, self, name, index, value ? atoi(value) : 0);
	else if (index < 0 && strcmp(sig, "[B") == 0) set_bytes(env, self, name, value, n);
	else if (index < 0 && strcmp(sig, "I") == 0) set_int(env, self, name, value ? atoi(value) : 0);
}

/*
 * Sends the request (and frees it) to host:port, stores the reply's fields, sets errno to rc and errMsg
 * (null when rc is 0) and returns rc. A "result=" line is not a field: it goes to *result (malloc'd) when
 * result is not NULL. No connection or no rc: errno and errMsg are set and a negative value comes back.
 */
int ra_send(JNIEnv *env, jobject self, struct ra_req *r, jbyteArray jhost, int port, char **result)
{
	char *host = jstr(env, jhost), *reply = NULL;
	size_t len = 0, cap = 0;
	int rc, timeout = r->timeout;
	if (result) *result = NULL;
	put(r, "\n", 1);
	int fd = connect_to(host, port, timeout);
	if (fd < 0) {
		rc = fail(env, self, -3001, "cannot connect to RA %s:%d", host ? host : "(null)", port);
		goto out;
	}
	for (size_t off = 0; off < r->len;) {
		ssize_t w = write(fd, r->buf + off, r->len - off);
		if (w <= 0) break;
		off += w;
	}
	for (;;) {
		if (len + 4096 > cap) reply = realloc(reply, cap = cap * 2 + 8192);
		ssize_t n = read(fd, reply + len, cap - len - 1);
		if (n <= 0) break;
		len += n;
	}
	close(fd);
	reply[len] = 0;
	if (strncmp(reply, "rc=", 3) != 0) {
		rc = fail(env, self, -3002, "no answer from RA %s:%d", host, port);
		goto out;
	}
	rc = atoi(reply + 3);
	ok(env, self);
	const char *message = NULL;
	int has_errmsg = 0;
	char *save = NULL;
	for (char *line = strtok_r(reply, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
		char *eq = strchr(line, '=');
		if (eq) *eq = 0;
		char *value = eq ? eq + 1 : NULL;
		if (strcmp(line, "rc") == 0) continue;
		if (strcmp(line, "result") == 0) {
			if (result && value) {
				unescape(value);
				*result = strdup(value);
			}
			continue;
		}
		if (strcmp(line, "errMsg") == 0) has_errmsg = 1;
		size_t l = strlen(line);
		if (message == NULL && value && l >= 7 && strcasecmp(line + l - 7, "message") == 0) message = value;
		store(env, self, line, value);
	}
	set_int(env, self, "errno", rc);
	if (rc != 0 && !has_errmsg) set_str(env, self, "errMsg", message ? message : "RA error");
	if (rc != 0) xw_log(1, "RA %s:%d: rc %d", host, port, rc);
out:
	free(reply);
	free(host);
	free(r->buf);
	free(r);
	return rc;
}

/* ---------- public RA (PublicRA, SFRA) ---------- */

#define REG_NAMES "userName,userType,company,userId,userDn,ssn,userCode,policyType,email,mobile,fax," \
		  "zipcode,address,phone,companyZipcode,companyAddress,companyPhone"
#define REG_PARAMS jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, \
		   jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12, \
		   jbyteArray a13, jbyteArray a14, jbyteArray a15, jbyteArray a16, jbyteArray a17
#define REG_ARGS a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17

static jint reg(JNIEnv *env, jobject self, const char *native, jbyteArray host, jint port, jint proto, REG_PARAMS)
{
	struct ra_req *r = ra_req_new(native);
	ra_arg_int(r, "protocol", proto);
	ra_args(env, r, REG_NAMES, REG_ARGS);
	return ra_send(env, self, r, host, port, NULL);
}

JNIEXPORT jint JNIFN(registerNewUser)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint proto, REG_PARAMS)
{
	return reg(env, self, "registerNewUser", host, port, proto, REG_ARGS);
}

JNIEXPORT jint JNIFN(registerRenewUser)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint proto, REG_PARAMS)
{
	return reg(env, self, "registerRenewUser", host, port, proto, REG_ARGS);
}

JNIEXPORT jint JNIFN(registerUpdateUser)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint proto, REG_PARAMS)
{
	return reg(env, self, "registerUpdateUser", host, port, proto, REG_ARGS);
}

JNIEXPORT jint JNIFN(registerNlNewUser)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint proto,
					jbyteArray userId, jbyteArray serial, jbyteArray userDn, jbyteArray email,
					jbyteArray phone)
{
	struct ra_req *r = ra_req_new("registerNlNewUser");
	ra_arg_int(r, "protocol", proto);
	ra_args(env, r, "userId,certSerial,userDn,email,phone", userId, serial, userDn, email, phone);
	return ra_send(env, self, r, host, port, NULL);
}

JNIEXPORT jint JNIFN(modifyCertStatus)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint proto,
				       jbyteArray userId, jbyteArray ssn, jbyteArray serial, jbyteArray code,
				       jint useRmpAgent, jint confUseRmpAgent)
{
	struct ra_req *r = ra_req_new("modifyCertStatus");
	ra_arg_int(r, "protocol", proto);
	ra_args(env, r, "userId,ssn,certSerial,serviceCode", userId, ssn, serial, code);
	ra_arg_int(r, "useRmpAgent", useRmpAgent);
	return ra_send(env, self, r, host, port, NULL);
}

JNIEXPORT jint JNIFN(viewCertificate)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint proto,
				      jbyteArray userId, jbyteArray ssn, jbyteArray code, jbyteArray serial,
				      jint start, jint count, jint useRmpAgent, jint confUseRmpAgent)
{
	struct ra_req *r = ra_req_new("viewCertificate");
	ra_arg_int(r, "protocol", proto);
	ra_args(env, r, "userId,ssn,serviceCode,certSerial", userId, ssn, code, serial);
	ra_arg_int(r, "start", start);
	ra_arg_int(r, "count", count);
	ra_arg_int(r, "useRmpAgent", useRmpAgent);
	return ra_send(env, self, r, host, port, NULL);
}

JNIEXPORT jint JNIFN(viewRegisterUserResult)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint proto,
					     jbyteArray userId, jbyteArray ssn, jbyteArray ref, jbyteArray auth)
{
	struct ra_req *r = ra_req_new("viewRegisterUserResult");
	ra_arg_int(r, "protocol", proto);
	ra_args(env, r, "userId,ssn,refCode,authCode", userId, ssn, ref, auth);
	return ra_send(env, self, r, host, port, NULL);
}

JNIEXPORT jint JNIFN(changeUserID)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint proto,
				   jbyteArray oldId, jbyteArray newId)
{
	struct ra_req *r = ra_req_new("changeUserID");
	ra_arg_int(r, "protocol", proto);
	ra_args(env, r, "oldUserId,newUserId", oldId, newId);
	return ra_send(env, self, r, host, port, NULL);
}

/* The RA's admin port. */
JNIEXPORT jint JNIFN(forceRevokeCertificate)(JNIEnv *env, jobject self, jbyteArray host, jint port,
					     jbyteArray policy, jbyteArray ssn, jbyteArray userId, jint reason)
{
	struct ra_req *r = ra_req_new("forceRevokeCertificate");
	ra_args(env, r, "policyType,ssn,userId", policy, ssn, userId);
	ra_arg_int(r, "revokeReason", reason);
	return ra_send(env, self, r, host, port, NULL);
}

JNIEXPORT jint JNIFN(authDataView)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint proto,
				   jbyteArray ssn, jbyteArray userId)
{
	struct ra_req *r = ra_req_new("authDataView");
	ra_arg_int(r, "protocol", proto);
	ra_args(env, r, "ssn,userId", ssn, userId);
	return ra_send(env, self, r, host, port, NULL);
}

JNIEXPORT jint JNIFN(certIssueConfirm)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint proto,
				       jbyteArray policy, jbyteArray ssn)
{
	struct ra_req *r = ra_req_new("certIssueConfirm");
	ra_arg_int(r, "protocol", proto);
	ra_args(env, r, "policyType,ssn", policy, ssn);
	return ra_send(env, self, r, host, port, NULL);
}
