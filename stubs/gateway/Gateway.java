/*
 * STAND-IN for the company gateway that FileSync talks to; not the real server.
 * A small HTTP server on loopback (the JDK's com.sun.net.httpserver) holding users, the configurations it hands
 * out and a folder of documents, serving the two servlets the app calls:
 *   /credentials/CredentialsServlet  registration, update and forgotten password (CredentialProcessor)
 *   /filesync/FileSyncServlet        the documents' names and Adler-32 sums, and each file (SyncService)
 * A request is: short 1, UTF user, the SHA-1 digest of the plain body, the body DES-encrypted with the first
 * 8 bytes of (Base64 SHA-1 of the password + "';g.p[gf"). An answer is the digest of the plain answer, then the
 * answer encrypted with the same key; 401 for an unknown user or a body that does not decrypt to its digest.
 */
package gateway;

import com.selretro.filesync.messaging.Encryptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Adler32;

public class Gateway {

    /** the configurations handed to every user on registration and update */
    public final Map<String, String> configurations = new LinkedHashMap<>();

    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, String> resetPasswords = new LinkedHashMap<>();
    private final Path documents;
    private final HttpServer server;

    /** Starts on a free loopback port, serving the files under documents */
    public Gateway(File documents) throws IOException {
        this.documents = documents.toPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/credentials/CredentialsServlet", exchange -> serve(exchange, true));
        server.createContext("/filesync/FileSyncServlet", exchange -> serve(exchange, false));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void addUser(String user, String password) {
        passwords.put(user, digest(password));
    }

    /** An administrator resets the password: the user collects it with FORGOT_PASSWD */
    public void resetPassword(String user, String newPassword) {
        resetPasswords.put(user, digest(newPassword));
    }

    /** Base64 of the SHA-1 of the password, as the app stores it */
    static String digest(String password) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange exchange, boolean credentials) throws IOException {
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            in.readShort();
            String user = in.readUTF();
            byte[] sentDigest = new byte[20];
            in.readFully(sentDigest);
            byte[] encrypted = in.readAllBytes();

            String passwd = passwords.get(user);
            byte[] body = null;
            Encryptor encryptor = null;
            if (passwd != null) {
                byte[] key = Arrays.copyOf((passwd + "';g.p[gf").getBytes("UTF-8"), 8);
                encryptor = new Encryptor(key);
                try {
                    body = encryptor.decrypt(encrypted);
                } catch (Exception wrongKey) {
                    body = null;
                }
            }
            if (body == null || !Arrays.equals(encryptor.digest(body), sentDigest)) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }

            DataInputStream request = new DataInputStream(new ByteArrayInputStream(body));
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(answer);
            if (!credentials) {
                files(request, out);
            } else if (!credentials(user, passwd, request, out)) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }

            byte[] plain = answer.toByteArray();
            if (plain.length == 0) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(encryptor.digest(plain));
            reply.write(encryptor.encrypt(plain));
            exchange.sendResponseHeaders(200, reply.size());
            exchange.getResponseBody().write(reply.toByteArray());
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** short action, UTF user, UTF password digest */
    private boolean credentials(String user, String passwd, DataInputStream request, DataOutputStream out)
            throws IOException {
        int action = request.readShort();
        if (!user.equals(request.readUTF()) || !passwd.equals(request.readUTF())) {
            return false;
        }
        out.writeInt(action);
        out.writeUTF(user);
        if (action == 2) {
            // FORGOT_PASSWD: the reset password becomes the user's password
            String reset = resetPasswords.remove(user);
            out.writeUTF(reset != null ? reset : passwd);
            out.writeBoolean(reset != null);
            if (reset != null) {
                passwords.put(user, reset);
            }
        } else {
            // NEW_USER, UPDATE_USER: the configurations, and no licensed applications
            out.writeUTF(passwd);
            out.writeShort(configurations.size());
            for (Map.Entry<String, String> c : configurations.entrySet()) {
                out.writeUTF(c.getKey());
                out.writeUTF(c.getValue());
            }
            out.writeShort(0);
        }
        return true;
    }

    /** int 1, UTF type, int length, payload; the answer is in the same form */
    private void files(DataInputStream request, DataOutputStream out) throws IOException {
        request.readInt();
        String type = request.readUTF();
        request.readInt();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(payload);

        if (type.equals("CRC_FILE_REQUEST")) {
            request.readUTF(); // the device's serial number
            List<Path> files;
            try (Stream<Path> walk = Files.walk(documents)) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            p.writeInt(files.size());
            for (Path f : files) {
                Adler32 sum = new Adler32();
                sum.update(Files.readAllBytes(f));
                p.writeUTF(documents.relativize(f).toString().replace(File.separatorChar, '/'));
                p.writeLong(sum.getValue());
            }
            type = "CRC_FILE_RESPONSE";
        } else if (type.equals("FILE_REQUEST")) {
            String name = request.readUTF();
            p.writeUTF(name);
            p.write(Files.readAllBytes(documents.resolve(name)));
            type = "FILE_RESPONSE";
        } else {
            return;
        }
        out.writeInt(1);
        out.writeUTF(type);
        out.writeInt(payload.size());
        payload.writeTo(out);
    }
}
