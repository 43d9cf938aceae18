/*
 * STAND-IN for the native library XWservlet: the private-RA (PrivateRA, PSFRA), Zaldenor RA (ZaldenorRA, XRA)
 * and Zaldenor CA (ZaldenorCA, XCA) natives. They use the RA client of ra.c; the authority stand-in
 * (stubs/java) holds the logic. The private RA's client identity files (serverCertFile, serverKeyFile,
 * raCertFile) are not used: the stand-in speaks plain text on loopback. Its certificate answers come back as
 * PEM in the reply's "result=" line. The XRA and XCA views return 1 on success, as their callers expect.
 */
#include "xw.h"

#include <stdlib.h>

/* ---------- private RA (PrivateRA, PSFRA) ---------- */

static struct ra_req *pra_req(const char *native)
{
	struct ra_req *r = ra_req_new(native);
	r->timeout = xw.sfpra_timeout > 0 ? xw.sfpra_timeout : 30;
	return r;
}

/* The result text (a PEM certificate, or the revocation answer), or null with errno and errMsg set. */
static jbyteArray pra_send(JNIEnv *env, jobject self, struct ra_req *r, jbyteArray host, jint port)
{
	char *res = NULL;
	jbyteArray out = NULL;
	if (ra_send(env, self, r, host, port, &res) == 0) {
		if (res) out = newstr(env, res);
		else fail(env, self, -3003, "no result in the private RA's answer");
	}
	free(res);
	return out;
}

#define PRA_PARAMS jbyteArray host, jint port, jbyteArray srvCert, jbyteArray srvKey, jbyteArray raCert, \
		   jbyteArray userId, jbyteArray pass, jbyteArray csr
#define PRA_NAMES "userId,password,csr,profile,extensions,subjectAlt,subjectAltExtra,revocation"

static jbyteArray pra_issue(JNIEnv *env, jobject self, const char *native, jbyteArray host, jint port,
			    jbyteArray userId, jbyteArray pass, jbyteArray csr, jbyteArray profile, jbyteArray ext,
			    jbyteArray alt, jbyteArray altExtra, jbyteArray revocation)
{
	struct ra_req *r = pra_req(native);
	ra_args(env, r, PRA_NAMES, userId, pass, csr, profile, ext, alt, altExtra, revocation);
	return pra_send(env, self, r, host, port);
}

JNIEXPORT jbyteArray JNIFN(requestCertificate_1SFPRA)(JNIEnv *env, jobject self, PRA_PARAMS, jbyteArray profile,
						      jbyteArray ext, jbyteArray alt, jbyteArray altExtra, jbyteArray rev)
{
	return pra_issue(env, self, "requestCertificate", host, port, userId, pass, csr, profile, ext, alt, altExtra, rev);
}

JNIEXPORT jbyteArray JNIFN(replaceCertificate_1SFPRA)(JNIEnv *env, jobject self, PRA_PARAMS, jbyteArray profile,
						      jbyteArray ext, jbyteArray alt, jbyteArray altExtra, jbyteArray rev)
{
	return pra_issue(env, self, "replaceCertificate", host, port, userId, pass, csr, profile, ext, alt, altExtra, rev);
}

JNIEXPORT jbyteArray JNIFN(renewCertificate_1SFPRA)(JNIEnv *env, jobject self, PRA_PARAMS, jbyteArray profile,
						    jbyteArray ext, jbyteArray alt, jbyteArray altExtra, jbyteArray rev)
{
	return pra_issue(env, self, "renewCertificate", host, port, userId, pass, csr, profile, ext, alt, altExtra, rev);
}

JNIEXPORT jbyteArray JNIFN(updateCertificate_1SFPRA)(JNIEnv *env, jobject self, PRA_PARAMS,
						     jbyteArray ext, jbyteArray alt, jbyteArray altExtra, jbyteArray rev)
{
	return pra_issue(env, self, "updateCertificate", host, port, userId, pass, csr, NULL, ext, alt, altExtra, rev);
}

JNIEXPORT jbyteArray JNIFN(revokeCertificate_1SFPRA)(JNIEnv *env, jobject self, jbyteArray host, jint port,
						     jbyteArray srvCert, jbyteArray srvKey, jbyteArray raCert, jbyteArray id)
{
	struct ra_req *r = pra_req("revokeCertificate");
	ra_args(env, r, "certificateId", id);
	return pra_send(env, self, r, host, port);
}

JNIEXPORT jbyteArray JNIFN(getCertificate_1SFPRA)(JNIEnv *env, jobject self, jbyteArray host, jint port,
						  jbyteArray srvCert, jbyteArray srvKey, jbyteArray raCert, jbyteArray userId)
{
	struct ra_req *r = pra_req("getCertificate");
	ra_args(env, r, "userId", userId);
	return pra_send(env, self, r, host, port);
}

/* ---------- Zaldenor RA (ZaldenorRA, XRA) ---------- */

static struct ra_req *typed_req(const char *native, const char *type_name, int type, int rmp_type)
{
	struct ra_req *r = ra_req_new(native);
	ra_arg_int(r, type_name, type);
	ra_arg_int(r, "rmpType", rmp_type);
	return r;
}

JNIEXPORT jint JNIFN(registerNewUser_1XRA)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint raType,
					   jint rmpType, jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4,
					   jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9,
					   jbyteArray a10, jbyteArray a11, jbyteArray a12, jbyteArray a13, jbyteArray a14,
					   jbyteArray a15, jbyteArray a16, jbyteArray a17, jbyteArray a18)
{
	struct ra_req *r = typed_req("registerNewUser_XRA", "raType", raType, rmpType);
	ra_args(env, r, "operatorId,userType,company,userName,userId,ssn,refCode,email,phone,address1,address2,"
		"city,state,zip,country,passport,certType,certClass",
		a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18);
	return ra_send(env, self, r, host, port, NULL);
}

JNIEXPORT jint JNIFN(modifyCertStatus_1XRA)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint raType,
					    jint rmpType, jbyteArray operatorId, jbyteArray serial, jbyteArray code,
					    jbyteArray reason)
{
	struct ra_req *r = typed_req("modifyCertStatus_XRA", "raType", raType, rmpType);
	ra_args(env, r, "operatorId,certSerial,serviceCode,reasonCode", operatorId, serial, code, reason);
	return ra_send(env, self, r, host, port, NULL);
}

/* The views answer 1 on success. */
static jint view(JNIEnv *env, jobject self, struct ra_req *r, jbyteArray host, jint port, int start, int count)
{
	ra_arg_int(r, "start", start);
	ra_arg_int(r, "count", count);
	int rc = ra_send(env, self, r, host, port, NULL);
	return rc == 0 ? 1 : rc;
}

JNIEXPORT jint JNIFN(viewCertificate_1XRA)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint raType,
					   jint rmpType, jbyteArray operatorId, jbyteArray code, jbyteArray userId,
					   jbyteArray ssn, jint start, jint count)
{
	struct ra_req *r = typed_req("viewCertificate_XRA", "raType", raType, rmpType);
	ra_args(env, r, "operatorId,serviceCode,userId,ssn", operatorId, code, userId, ssn);
	return view(env, self, r, host, port, start, count);
}

JNIEXPORT jint JNIFN(viewRegisterUserResult_1XRA)(JNIEnv *env, jobject self, jbyteArray host, jint port,
						  jint raType, jint rmpType, jbyteArray userId, jbyteArray code)
{
	struct ra_req *r = typed_req("viewRegisterUserResult_XRA", "raType", raType, rmpType);
	ra_args(env, r, "userId,code", userId, code);
	return ra_send(env, self, r, host, port, NULL);
}

/* ---------- Zaldenor CA (ZaldenorCA, XCA) ---------- */

#define XCA_NAMES "operatorId,userType,userName,userDn,userId,ssn,phone,address,city,state,postcode,country," \
		  "tel,mobile,fax,email,certType,certClass,corpCode,orgCode,orgIdCode,extra1,extra2,extra3,extra4,extra5"
#define XCA_PARAMS jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, \
		   jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12, \
		   jbyteArray a13, jbyteArray a14, jbyteArray a15, jbyteArray a16, jbyteArray a17, jbyteArray a18, \
		   jbyteArray a19, jbyteArray a20, jbyteArray a21, jbyteArray a22, jbyteArray a23, jbyteArray a24, \
		   jbyteArray a25, jbyteArray a26
#define XCA_ARGS a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19, a20, a21, \
		 a22, a23, a24, a25, a26

static jint xca_reg(JNIEnv *env, jobject self, const char *native, jbyteArray host, jint port, jint caType,
		    jint rmpType, int linefeed, XCA_PARAMS)
{
	struct ra_req *r = typed_req(native, "caType", caType, rmpType);
	ra_args(env, r, XCA_NAMES, XCA_ARGS);
	if (linefeed >= 0) ra_arg_int(r, "linefeedFlag", linefeed);
	return ra_send(env, self, r, host, port, NULL);
}

JNIEXPORT jint JNIFN(registerNewUser_1XCA)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint caType,
					   jint rmpType, XCA_PARAMS, jint linefeed)
{
	return xca_reg(env, self, "registerNewUser_XCA", host, port, caType, rmpType, linefeed, XCA_ARGS);
}

JNIEXPORT jint JNIFN(registerReNewUser_1XCA)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint caType,
					     jint rmpType, XCA_PARAMS, jint linefeed)
{
	return xca_reg(env, self, "registerReNewUser_XCA", host, port, caType, rmpType, linefeed, XCA_ARGS);
}

JNIEXPORT jint JNIFN(registerPreNewUser_1XCA)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint caType,
					      jint rmpType, XCA_PARAMS)
{
	return xca_reg(env, self, "registerPreNewUser_XCA", host, port, caType, rmpType, -1, XCA_ARGS);
}

JNIEXPORT jint JNIFN(requestSecretDownload)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint caType,
					    jint rmpType, jbyteArray ref, jbyteArray auth, jbyteArray keyPwd,
					    jbyteArray acPwd, jbyteArray akmPwd)
{
	struct ra_req *r = typed_req("requestSecretDownload", "caType", caType, rmpType);
	ra_args(env, r, "refCode,authCode,keyPasswd,acPasswd,akmPasswd", ref, auth, keyPwd, acPwd, akmPwd);
	return ra_send(env, self, r, host, port, NULL);
}

JNIEXPORT jint JNIFN(modifyCertStatus_1XCA)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint caType,
					    jint rmpType, jbyteArray operatorId, jbyteArray serial, jbyteArray code)
{
	struct ra_req *r = typed_req("modifyCertStatus_XCA", "caType", caType, rmpType);
	ra_args(env, r, "operatorId,certSerial,serviceCode", operatorId, serial, code);
	return ra_send(env, self, r, host, port, NULL);
}

JNIEXPORT jint JNIFN(viewCertificate_1XCA)(JNIEnv *env, jobject self, jbyteArray host, jint port, jint caType,
					   jint rmpType, jbyteArray operatorId, jbyteArray code, jbyteArray corpCode,
					   jbyteArray userId, jint start, jint count)
{
	struct ra_req *r = typed_req("viewCertificate_XCA", "caType", caType, rmpType);
	ra_args(env, r, "operatorId,serviceCode,corpCode,userId", operatorId, code, corpCode, userId);
	return view(env, self, r, host, port, start, count);
}
