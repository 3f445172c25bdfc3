/*
 * Stand-in for the Qiniu upload host: a plain-socket HTTP/1.1 listener on its own loopback port that
 * takes the SDK's multipart form upload and hands it to FileStore. It is not on the
 * com.sun.net.httpserver server because that one rewrites header names ("X-reqid"), while the Qiniu
 * SDK 7.0.9 looks for the request id header by its exact name "X-Reqid" and counts an upload
 * without it as failed.
 */
package stub.backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class UploadHost {

    private final Object mLock;
    private final FileStore mFiles;
    private ServerSocket mSocket;
    private Thread mAcceptThread;

    UploadHost(Object lock, FileStore files) {
        mLock = lock;
        mFiles = files;
    }

    void start() throws IOException {
        mSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        mAcceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "backend-stand-in-upload");
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
    }

    int port() {
        return mSocket.getLocalPort();
    }

    void stop() {
        try {
            mSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void acceptLoop() {
        while (!mSocket.isClosed()) {
            final Socket client;
            try {
                client = mSocket.accept();
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                continue;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(client);
                }
            }, "backend-stand-in-upload-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    /** One request per connection; the answer closes it. */
    private void serve(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.length() == 0) {
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                HttpForms.putHeader(headers, line);
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                client.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().flush();
            }
            byte[] body = readBody(in, headers);
            String[] parts = requestLine.split(" ");
            String boundary = HttpForms.boundaryOf(headers.get("content-type"));
            FileStore.Answer answer;
            if (parts.length >= 2 && "POST".equals(parts[0]) && boundary != null) {
                synchronized (mLock) {
                    answer = mFiles.upload(HttpForms.parseMultipart(body, boundary));
                }
            } else {
                answer = new FileStore.Answer(404, "text/plain; charset=utf-8",
                        "not found".getBytes(StandardCharsets.UTF_8));
            }
            write(client.getOutputStream(), answer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        String length = headers.get("content-length");
        if (length != null) {
            return readFully(in, Integer.parseInt(length));
        }
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    break;
                }
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
                if (size == 0) {
                    // trailers up to the empty line
                    String trailer;
                    while ((trailer = readLine(in)) != null && trailer.length() > 0) {
                        // ignored
                    }
                    break;
                }
                out.write(readFully(in, size));
                readLine(in);
            }
            return out.toByteArray();
        }
        return new byte[0];
    }

    /** The next n bytes; an IOException (EOFException) when the stream ends before them. */
    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        new DataInputStream(in).readFully(data);
        return data;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, FileStore.Answer answer) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(answer.mStatus).append(' ').append(reason(answer.mStatus)).append("\r\n");
        head.append("Content-Type: ").append(answer.mContentType).append("\r\n");
        head.append("Content-Length: ").append(answer.mBody.length).append("\r\n");
        if (answer.mReqId != null) {
            head.append("X-Reqid: ").append(answer.mReqId).append("\r\n");
        }
        // Every answer closes the connection, so a client must reconnect for its next request,
        // whereas HTTP/1.1 would keep the connection open by default.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer.mBody);
        out.flush();
    }

    /**
     * Statuses other than these four get the reason phrase "Error" instead of their standard one,
     * while the status number itself goes out unchanged.
     */
    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 404:
                return "Not Found";
            default:
                return "Error";
        }
    }
}
