/*
 * Applies the gateway's sync responses to the local folder under mBaseDir. processResponse reads
 * the payload and picks a handler by message type, ignoring any other type. A checksum listing
 * makes it request every file that is missing or has a different Adler-32 sum, delete local files
 * the listing leaves out, and then prune empty folders. A file response writes one file's bytes.
 * Requests go out through SyncService.send, which is how the listing handler can raise that
 * method's Wi-Fi, licence and credential exceptions.
 */
package com.selretro.filesync;

import com.selretro.filesync.messaging.EncryptorException;
import com.selretro.filesync.messaging.SyncException;
import com.selretro.filesync.messaging.SyncMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.Adler32;

/**
 * Brings the documents folder in step with the files the gateway lists
 */
public class SyncProcessor {

    /**
     * Message type names: the two responses are handled here, and FILE_REQUEST is the type this
     * class sends.
     */
    public static final String CRC_FILE_RESPONSE = "CRC_FILE_RESPONSE";

    public static final String FILE_REQUEST = "FILE_REQUEST";

    public static final String FILE_RESPONSE = "FILE_RESPONSE";

    private SyncService mService;

    private File mBaseDir;

    private CheckSum mCheckSum = new CheckSum();

    public SyncProcessor(SyncService service, File baseDir) {
        mService = service;
        mBaseDir = baseDir;
    }

    public void processResponse(SyncMessage msg) throws NoWIFIException, IOException, EncryptorException,
            SyncException, CredentialsException, LicenseException {
        // Each call wraps a fresh copy of the payload; handlers read fields in the order the
        // gateway wrote them.
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(msg.getPayload()));

        if (CRC_FILE_RESPONSE.equals(msg.getType())) {
            syncFiles(is);
        } else if (FILE_RESPONSE.equals(msg.getType())) {
            writeFile(is);
        }
    }

    /**
     * Ask for each listed file that is missing or differs, then remove what the gateway no longer lists
     */
    private void syncFiles(DataInputStream is) throws NoWIFIException, IOException, EncryptorException,
            SyncException, CredentialsException, LicenseException {
        List<FileSyncDetails> gatewayFiles = new ArrayList<FileSyncDetails>();

        // Listing layout: an int count, then for each file a UTF name relative to the base and a
        // long checksum. A zero or negative count reads no entries, so the deletion pass below
        // then removes every local file.
        int noOfFiles = is.readInt();
        for (int i = 0; i < noOfFiles; i++) {
            FileSyncDetails details = new FileSyncDetails();
            details.setFilename(is.readUTF());
            details.setCrcCheck(is.readLong());
            gatewayFiles.add(details);
        }

        for (FileSyncDetails details : gatewayFiles) {
            File f = new File(mBaseDir, details.getFilename());
            // A request goes out for a file that is absent or whose Adler-32 sum differs from the
            // listed one; a local file whose sum matches sends nothing. All requests are sent
            // before anything is deleted.
            if (!f.exists() || mCheckSum.getCheckSum(new Adler32(), f) != details.getCrcCheck()) {
                SyncMessage request = new SyncMessage();
                request.setType(FILE_REQUEST);
                request.writeUTF(details.getFilename());
                mService.send(request);
            }
        }

        for (File f : mCheckSum.listFiles(mBaseDir)) {
            FileSyncDetails local = new FileSyncDetails();
            local.setFilename(mCheckSum.removeBase(mBaseDir, f));
            // The match goes through FileSyncDetails.equals, with only the relative name set on
            // local, compared against entries that also carry a checksum.
            if (!gatewayFiles.contains(local)) {
                f.delete();
            }
        }

        // deepest folders first, so that a folder holding only empty folders goes too
        List<File> dirs = mCheckSum.listDirectories(mBaseDir);
        Collections.reverse(dirs);
        for (File dir : dirs) {
            String[] names = dir.list();
            // list returns null on an I/O error or for a non-directory; such folders are kept, as
            // are those that still hold entries.
            if (names != null && names.length == 0) {
                dir.delete();
            }
        }
    }

    private void writeFile(DataInputStream is) throws IOException {
        FileSyncDetails details = new FileSyncDetails();
        details.setFilename(is.readUTF());

        File f = new File(mBaseDir, details.getFilename());
        // Creates the folders the relative name implies before opening the file; for example,
        // a/b/c.txt creates a/b under the base.
        f.getParentFile().mkdirs();

        // FileOutputStream truncates an existing file, so a changed document is replaced whole.
        OutputStream os = new FileOutputStream(f);
        try {
            byte[] buf = new byte[8 * 1024];
            int r;
            // Everything after the name, up to the end of the payload, is the file's content; read
            // returns -1 once the byte array is used up.
            while ((r = is.read(buf)) != -1) {
                os.write(buf, 0, r);
            }
        } finally {
            os.close();
        }
    }
}
