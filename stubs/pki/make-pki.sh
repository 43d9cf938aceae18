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

echo "$VERSION" > complete.txt
