/*
 * Stand-in for the servers the app talks to (its API, the Qiniu storage, the recorder SDK's
 * servers): request body parsing for the backend stand-in. Form bodies come from OkHttp's
 * FormEncodingBuilder (application/x-www-form-urlencoded); uploads come from the Qiniu SDK and the
 * recorder SDK as multipart/form-data.
 */
package stub.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class HttpForms {

    /** One part of a multipart body: a plain field or a file. */
    static final class Part {
        String mName;
        String mFileName;
        String mContentType;
        byte[] mData;

        String text() {
            return new String(mData, StandardCharsets.UTF_8);
        }
    }

    private HttpForms() {
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    /** Decodes "a=1&b=2" (a query string or a form body); the first value of a name wins. */
    static Map<String, String> parseUrlEncoded(String text) {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null || text.length() == 0) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            name = decode(name);
            if (!map.containsKey(name)) {
                map.put(name, decode(value));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The boundary named in a multipart Content-Type header, or null. */
    static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
            return null;
        }
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                return unquote(p.substring("boundary=".length()));
            }
        }
        return null;
    }

    /** Splits a multipart body into its parts, keyed by field name (the first part of a name wins). */
    static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<String, Part>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            // the CRLF before the next delimiter belongs to the delimiter
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            Part part = parsePart(body, start, end);
            if (part != null && part.mName != null && !parts.containsKey(part.mName)) {
                parts.put(part.mName, part);
            }
            pos = next;
        }
        return parts;
    }

    private static Part parsePart(byte[] body, int start, int end) {
        byte[] crlfcrlf = {'\r', '\n', '\r', '\n'};
        int headerEnd = indexOf(body, crlfcrlf, start);
        int dataStart;
        if (headerEnd < 0 || headerEnd > end) {
            byte[] lflf = {'\n', '\n'};
            headerEnd = indexOf(body, lflf, start);
            if (headerEnd < 0 || headerEnd > end) {
                return null;
            }
            dataStart = headerEnd + 2;
        } else {
            dataStart = headerEnd + 4;
        }
        Map<String, String> headers = new HashMap<String, String>();
        for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r?\n")) {
            putHeader(headers, line);
        }
        Part part = new Part();
        String disposition = headers.get("content-disposition");
        if (disposition != null) {
            part.mName = paramOf(disposition, "name");
            part.mFileName = paramOf(disposition, "filename");
        }
        part.mContentType = headers.get("content-type");
        int len = Math.max(0, end - dataStart);
        part.mData = new byte[len];
        System.arraycopy(body, dataStart, part.mData, 0, len);
        return part;
    }

    private static String paramOf(String header, String param) {
        for (String item : header.split(";")) {
            String p = item.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(param)) {
                return unquote(p.substring(eq + 1).trim());
            }
        }
        return null;
    }

    private static String unquote(String v) {
        return v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }

    /** Adds a "Name: value" header line to headers under its lower-case name. */
    static void putHeader(Map<String, String> headers, String line) {
        int colon = line.indexOf(':');
        if (colon > 0) {
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') {
            i++;
        }
        if (i < b.length && b[i] == '\n') {
            i++;
        }
        return i;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
