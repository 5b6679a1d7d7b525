/*
 * Pairs a synced file's relative name with its checksum.
 */
package com.selretro.filesync;

public class FileSyncDetails {

    private String filename;
    private Long crcCheck;

    public String getFilename() {
        // Backslashes become forward slashes, so equals treats a\b and a/b as the same file; the
        // checksum plays no part in equality.
        return filename.replace("\\", "/");
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Long getCrcCheck() {
        return crcCheck;
    }

    public void setCrcCheck(Long crcCheck) {
        this.crcCheck = crcCheck;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && (obj instanceof FileSyncDetails)) {
            FileSyncDetails other = (FileSyncDetails) obj;

            return getFilename().equals(other.getFilename());
        }
        return false;
    }
}
