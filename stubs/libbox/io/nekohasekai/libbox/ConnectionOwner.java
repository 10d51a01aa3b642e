// Stand-in for the engine's Java bindings (gomobile): the owner of a connection, as the app finds it.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    private int userId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
