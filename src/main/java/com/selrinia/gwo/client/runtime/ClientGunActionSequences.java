/*
 * Issues a new request id from the shared sequence clock and records it with ModPayloads under the
 * gun identity before returning it.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.network.ModPayloads;

public final class ClientGunActionSequences {
    private ClientGunActionSequences() {
    }

    public static long next(String identityId) {
        long requestId = ActionSequenceClock.next();
        ModPayloads.markClientRequest(identityId, requestId);
        return requestId;
    }
}
