// Stand-in for the jdrpc Discord IPC client's settings (no registry serves it); written from this mod's callers.
package fun.crashsystem.jdrpc;

/** The Discord application id and whether a lost connection is reopened by itself. */
public record DiscordIPCConfig(long clientId, boolean reconnect) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private long clientId;
        private boolean reconnect = true;

        public Builder clientId(long clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder reconnect(boolean reconnect) {
            this.reconnect = reconnect;
            return this;
        }

        public DiscordIPCConfig build() {
            return new DiscordIPCConfig(clientId, reconnect);
        }
    }
}
