package com.selrinia.gwo.content.secure;

import java.util.Arrays;

/** 공식 서명자 id에 대한 서명 검증 공개 키(X.509 인코딩)를 제공한다. */
public final class RuntimeOnlineMaterial {
    // 공개 키 자리 표시자
    private static final byte[] SIGNING_PUBLIC_KEY = new byte[] {48, 42, 48, 5, 6, 3, 43, 101, 112, 3, 33, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private RuntimeOnlineMaterial() {}
    /**
     * Only the "official-signing-v1" signer gets a key; any other id gets null. A fresh copy is
     * returned so callers cannot alter the stored encoding.
     */
    public static byte[] signingPublicKey(String signerId) { return "official-signing-v1".equals(signerId) ? Arrays.copyOf(SIGNING_PUBLIC_KEY, SIGNING_PUBLIC_KEY.length) : null; }
}
