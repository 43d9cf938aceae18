#!/usr/bin/env bash
# STAND-IN test PKI: makes a throw-away CA and test certificates with the openssl command into the folder
# it is given (e.g. target/pki). Nothing it makes is committed. Layout:
#   keydb/     the key store of the native stand-in: CA certificates (trust anchors), and each key
#              holder's certificate NAME.pem beside its encrypted PKCS#8 key NAME.key
#   ca/        the CA's own key and files
# Runs once per version of this script: a folder made by the same script is left as it is.
set -euo pipefail
OUT=${1:?usage: make-pki.sh DIR}
VERSION=$(sha1sum < "$0")
[ "$(cat "$OUT/complete.txt" 2>/dev/null)" = "$VERSION" ] && exit 0
rm -rf "$OUT"
mkdir -p "$OUT/keydb" "$OUT/ca"
cd "$OUT"

# issue NAME SUBJECT PASSWORD [EXTENSIONS] [DAYS] [CA]: a key and certificate in keydb/, signed by CA (default ca)
issue() {
  local name=$1 subj=$2 pass=$3 ext=${4:-} days=${5:-825} ca=${6:-ca}
  openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "ca/$name.plain.key" 2>/dev/null
  openssl pkcs8 -topk8 -v2 aes-256-cbc -in "ca/$name.plain.key" -passout "pass:$pass" -out "keydb/$name.key"
  openssl req -new -key "ca/$name.plain.key" -subj "$subj" -out "ca/$name.csr"
  printf 'basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,nonRepudiation,keyEncipherment\n%b\n' "$ext" > "ca/$name.ext"
  openssl x509 -req -in "ca/$name.csr" -CA "ca/$ca.pem" -CAkey "ca/$ca.key" -set_serial "0x$(openssl rand -hex 8)" \
    -days "$days" -sha256 -extfile "ca/$name.ext" -out "keydb/$name.pem" 2>/dev/null
}

# the test CA: a trust anchor in keydb
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca/ca.key -subj "/C=kr/O=zaldenor/OU=test/CN=Zaldenor Test CA" \
  -days 3650 -sha256 -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
  -out ca/ca.pem 2>/dev/null
cp ca/ca.pem keydb/ca.pem

# the web server's certificate and key (conf/zaldenor_servlet.conf: Certificate@serverCertDN, serverKeyPwd)
issue server "/C=kr/O=zaldenor/OU=web/CN=zaldenor-server" serverpw

# a second key holder for envelopes to two certificates (EnvelopeTest)
issue envuser "/C=kr/O=zaldenor/OU=test/CN=envelope-user" envpw

# ---- certificates (issue 6): user signing certificates ----
# user1: VID certificate. subjectAltName carries the KISA identifyData otherName (OID 1.2.410.200004.10.1.1):
#   IdentifyData ::= SEQUENCE { realName UTF8String, userInfo SEQUENCE OF VID }
#   VID ::= SEQUENCE { hashAlg [0] EXPLICIT AlgorithmIdentifier OPTIONAL, virtualID OCTET STRING }
#   virtualID = SHA256(SHA256(IDN || R)), IDN as ASCII text, R 20 random bytes. ca/user1.idn holds the IDN,
#   ca/user1.r R in hex, ca/user1.name the real name.
idn=8001011234567
r=$(openssl rand -hex 20)
printf %s "$idn" > ca/user1.idn
printf %s "$r" > ca/user1.r
printf %s "홍길동" > ca/user1.name
vid=$( { printf %s "$idn"; printf "$(printf %s "$r" | sed 's/../\\x&/g')"; } | openssl dgst -sha256 -binary | openssl dgst -sha256 -r | cut -d' ' -f1)
issue user1 "/C=kr/O=zaldenor/OU=users/CN=user1" user1pw "subjectAltName=otherName:1.2.410.200004.10.1.1;SEQUENCE:idd
[idd]
realName=FORMAT:UTF8,UTF8:$(cat ca/user1.name)
userInfo=SEQUENCE:uinfo
[uinfo]
vid=SEQUENCE:vid
[vid]
hashAlg=EXPLICIT:0,SEQUENCE:alg
virtualID=FORMAT:HEX,OCTETSTRING:$vid
[alg]
algorithm=OID:sha256"
# user2: a plain user signing certificate
issue user2 "/C=kr/O=zaldenor/OU=users/CN=user2" user2pw
# expired: signed again by the CA with validity dates in the past
issue expired "/C=kr/O=zaldenor/OU=users/CN=expired" expiredpw
printf '[ca]\ndefault_ca=d\n[d]\ndatabase=ca/index.txt\nnew_certs_dir=ca\nserial=ca/ca.srl\ncertificate=ca/ca.pem\nprivate_key=ca/ca.key\ndefault_md=sha256\npolicy=p\n[p]\ncommonName=supplied\n' > ca/ca.cnf
: > ca/index.txt; openssl rand -hex 8 > ca/ca.srl
openssl ca -batch -config ca/ca.cnf -preserveDN -notext -startdate 20200101000000Z -enddate 20210101000000Z \
  -extfile ca/expired.ext -in ca/expired.csr -out keydb/expired.pem 2>/dev/null
# stranger: issued by a CA that is not in keydb; its DN is a known accredited CA's (Certificate.getCertType 1)
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca/ca2.key -subj "/C=kr/O=yessign/OU=AccreditedCA/CN=yessignCA Class 1" \
  -days 3650 -sha256 -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
  -out ca/ca2.pem 2>/dev/null
issue stranger "/C=kr/O=zaldenor/OU=users/CN=stranger" strangerpw "" 825 ca2

# ---- time stamps (issue 11): the TSA stand-in's certificate keydb/tsa.pem, its plain key ca/tsa.plain.key ----
# RFC 3161 wants extendedKeyUsage critical timeStamping only and keyUsage without keyEncipherment: signed again
issue tsa "/C=kr/O=zaldenor/OU=tsa/CN=zaldenor-tsa" tsapw
printf 'basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,nonRepudiation\nextendedKeyUsage=critical,timeStamping\n' > ca/tsa.ext
openssl x509 -req -in ca/tsa.csr -CA ca/ca.pem -CAkey ca/ca.key -set_serial "0x$(openssl rand -hex 8)" -days 825 -sha256 \
  -extfile ca/tsa.ext -out keydb/tsa.pem 2>/dev/null

# ---- OCSP (issue 15): a responder certificate and two user certificates that name it in their AIA ----
# ocsp: the responder's signing certificate (OCSPSigning); `openssl ocsp -rkey` uses its plain key ca/ocsp.plain.key.
# ocspgood, ocsprevoked: AIA OCSP;URI:http://127.0.0.1:19110. ca/ocsp-index.txt is the responder's index (an
# `openssl ca` database of its own, config ca/ocsp.cnf): ocspgood valid, ocsprevoked revoked for keyCompromise.
issue ocsp "/C=kr/O=zaldenor/OU=test/CN=zaldenor-ocsp" ocsppw "extendedKeyUsage=OCSPSigning"
for s in good revoked; do
  issue "ocsp$s" "/C=kr/O=zaldenor/OU=users/CN=ocsp-$s" "ocsp${s}pw" "authorityInfoAccess=OCSP;URI:http://127.0.0.1:19110"
done
sed 's#ca/index.txt#ca/ocsp-index.txt#' ca/ca.cnf > ca/ocsp.cnf
: > ca/ocsp-index.txt
openssl ca -config ca/ocsp.cnf -valid keydb/ocspgood.pem 2>/dev/null
openssl ca -config ca/ocsp.cnf -revoke keydb/ocsprevoked.pem -crl_reason keyCompromise 2>/dev/null

echo "$VERSION" > complete.txt
