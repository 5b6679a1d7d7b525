/*
 * Shared names: the broadcast action sent when a sync finishes, the intent extra keys for gateway,
 * user and port, and the sync notification id.
 */
package com.selretro.filesync;

public interface FileSyncConstants {

    public static final String SYNC_COMPLETE = "com.selretro.filesync.broadcast.SYNC_COMPLETE";

    public static final String EXTRA_GATEWAY = "com.selretro.filesync.intent.extra.GATEWAY";

    public static final String EXTRA_USER = "com.selretro.filesync.intent.extra.USER";

    public static final String EXTRA_PORT = "com.selretro.filesync.intent.extra.PORT";

    public static final int SYNC_NOTIFICATION = 1;

}
