#!/usr/bin/env bash
# Stand-in TLS material, made once with the JDK's keytool (the files are checked in):
#   stubs/server.p12      the stand-in backend's key and certificate, signed by the stand-in CA
#   stubs/truststore.p12  the stand-in CA, the JVM's trust store for the app's OkHttp calls
#   src/main/res/raw/ca   the stand-in CA's certificate (DER), that CryptoManager trusts
#   src/main/res/raw/client  a PKCS12 with no MAC, no key and a plain certificate bag: it loads
#                         with whatever password the app holds
set -euo pipefail
cd "$(dirname "$0")"
rm -f ca.p12 server.p12 truststore.p12 server.csr server.crt ../src/main/res/raw/ca ../src/main/res/raw/client
kt() { keytool -storepass changeit -keypass changeit "$@"; }
kt -genkeypair -keystore ca.p12 -alias ca -keyalg RSA -keysize 2048 -validity 9000 \
   -dname "CN=Stand-in CA" -ext bc:c
kt -exportcert -keystore ca.p12 -alias ca -file ../src/main/res/raw/ca
kt -genkeypair -keystore server.p12 -alias server -keyalg RSA -keysize 2048 -validity 9000 -dname "CN=stand-in"
kt -certreq -keystore server.p12 -alias server -file server.csr
kt -gencert -keystore ca.p12 -alias ca -infile server.csr -outfile server.crt -validity 9000 \
   -ext san=dns:api.streamhub.example,dns:api.tv-service.example,dns:api.service.example,dns:cdn.streams.example,dns:keys.stub.example
kt -importcert -noprompt -keystore server.p12 -alias ca -file ../src/main/res/raw/ca
kt -importcert -keystore server.p12 -alias server -file server.crt
kt -importcert -noprompt -keystore truststore.p12 -alias ca -file ../src/main/res/raw/ca
keytool -J-Dkeystore.pkcs12.macAlgorithm=NONE -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE \
   -importcert -noprompt -storetype PKCS12 -storepass anything -keystore ../src/main/res/raw/client \
   -alias ca -file ../src/main/res/raw/ca
rm -f ca.p12 server.csr server.crt
