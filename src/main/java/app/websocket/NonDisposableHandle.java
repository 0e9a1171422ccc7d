/*
 * Provides one DisposableHandle whose dispose does nothing, for callers that need a handle but
 * have nothing to release. Every NonDisposableHandle compares equal, with a fixed hash and name.
 */
package app.websocket;

import kotlinx.coroutines.DisposableHandle;

public final class NonDisposableHandle implements DisposableHandle {
    public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();

    private NonDisposableHandle() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NonDisposableHandle)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 207988788;
    }

    @Override
    public String toString() {
        return "NonDisposableHandle";
    }
}
