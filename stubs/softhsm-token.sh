#!/bin/bash
# Stand-in do smart card / token do usuário: cria um token SoftHSM2 (label webextension, PIN 1234)
# com uma chave RSA e um certificado autoassinado, substituindo um anterior.
set -e
softhsm2-util --delete-token --token webextension >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label webextension --pin 1234 --so-pin 12345678
keytool -genkeypair -alias webextension -keyalg RSA -keysize 2048 -validity 365 \
    -dname "CN=Token Teste,O=Zalleto,C=BR" -keystore NONE -storetype PKCS11 -storepass 1234 \
    -addprovider SunPKCS11 -providerArg $'--name=SoftHSM\nlibrary=/usr/lib/softhsm/libsofthsm2.so'
