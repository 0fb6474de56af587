// Stand-in for the jdrpc Discord IPC client's activity type (no registry serves it); written from this mod's callers.
package fun.crashsystem.jdrpc.activity;

/** The verb Discord shows before the activity name; the number is its wire value. */
public enum ActivityType {
    PLAYING(0), LISTENING(2), WATCHING(3), COMPETING(5);

    private final int id;

    ActivityType(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
