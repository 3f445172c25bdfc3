/*
 * Stand-in for the Qiniu file storage the app uploads to (form upload of the Qiniu Android SDK
 * 7.0.9: fields token, file, optional key) and for the web hosts that serve files, images and
 * article pages to the app (Fresco fetches, the web views, the app update download). Files live in
 * memory; each picture the seed names is served as one plain placeholder PNG.
 */
package stub.backend;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class FileStore {

    static final String BUCKET = "live-files";

    /** An HTTP answer: status, content type, body and extra headers. */
    static final class Answer {
        int mStatus;
        String mContentType;
        byte[] mBody;
        String mReqId;

        Answer(int status, String contentType, byte[] body) {
            mStatus = status;
            mContentType = contentType;
            mBody = body;
        }
    }

    private final Store mStore;
    private final byte[] mSecret = new byte[20];
    private final SecureRandom mRandom = new SecureRandom();
    private int mReqCount;

    FileStore(Store store) {
        mStore = store;
        mRandom.nextBytes(mSecret);
    }

    // ---- upload tokens ----

    /** Makes an upload token in the Qiniu form (access key : sign : policy) that names its key. */
    String newToken(String key) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", BUCKET + ":" + key);
        policy.addProperty("deadline", Store.nowSeconds() + 3600);
        policy.addProperty("nonce", mRandom.nextInt(Integer.MAX_VALUE));
        String encoded = urlSafe(policy.toString().getBytes(StandardCharsets.UTF_8));
        String sign;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(mSecret, "HmacSHA1"));
            sign = urlSafe(mac.doFinal(encoded.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return "stubaccesskey:" + sign + ":" + encoded;
    }

    private static String urlSafe(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    // ---- the Qiniu form upload ----

    /** Handles the multipart POST the Qiniu SDK sends to the upload host. */
    Answer upload(Map<String, HttpForms.Part> parts) {
        HttpForms.Part tokenPart = parts.get("token");
        HttpForms.Part filePart = parts.get("file");
        Store.UploadTicket ticket = tokenPart == null ? null : mStore.mTickets.get(tokenPart.text().trim());
        // Only the ticket's presence and one use are checked; the token's signature and deadline
        // never are, whereas Qiniu refuses a token past its deadline.
        if (ticket == null || ticket.mUsed) {
            return error(401, "expired token");
        }
        if (filePart == null || filePart.mData.length == 0) {
            return error(400, "file is empty");
        }
        Store.Attachment att = mStore.mAttachments.get(ticket.mAttachmentId);
        if (att == null) {
            return error(631, "no such attachment");
        }
        ticket.mUsed = true;
        // the ticket names the key without an extension; the SDK sends the key as the file name
        // ("?" without one), so the extension comes from the file's name or its first bytes
        String ext = extensionOf(filePart.mFileName, filePart.mData, att.mFileType);
        String key = ticket.mKey + "." + ext;
        // A sent key is stored as given even where it differs from the ticket's key; Qiniu refuses
        // a key outside a bucket:key scope.
        HttpForms.Part keyPart = parts.get("key");
        if (keyPart != null && keyPart.text().length() > 0) {
            key = keyPart.text();
        }
        String contentType = contentTypeOf(ext, filePart.mContentType);
        put(key, contentType, filePart.mData);

        att.mUrl = urlOf(key);
        if (att.mFileType == Store.ENTRY_VIDEO) {
            // no frame grabbing here: the cover stored beside the video is the placeholder
            String cover = "cover/" + att.mId + ".png";
            put(cover, "image/png", PLACEHOLDER_PNG);
            att.mImageUrl = urlOf(cover);
        } else if (att.mFileType == Store.ENTRY_AUDIO) {
            att.mImageUrl = "";
            att.mDuration = mp3Duration(filePart.mData);
        } else {
            att.mImageUrl = att.mUrl;
        }
        att.mUploaded = true;

        JsonObject body = new JsonObject();
        body.addProperty("hash", etag(filePart.mData));
        body.addProperty("key", key);
        return uploadAnswer(200, body);
    }

    private Answer error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return uploadAnswer(status, body);
    }

    /** A JSON answer of the upload host, with its request id. */
    private Answer uploadAnswer(int status, JsonObject body) {
        Answer answer = new Answer(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        mReqCount++;
        answer.mReqId = Long.toHexString(System.nanoTime()) + "-" + mReqCount;
        return answer;
    }

    void put(String key, String contentType, byte[] data) {
        Store.StoredFile file = new Store.StoredFile();
        file.mKey = key;
        file.mContentType = contentType;
        file.mData = data;
        mStore.mFiles.put(key, file);
    }

    String urlOf(String key) {
        return mStore.mFileHost + "/" + key;
    }

    static String extensionOf(String fileName, byte[] data, int fileType) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot < fileName.length() - 1) {
                String ext = fileName.substring(dot + 1).toLowerCase();
                if (ext.matches("[a-z0-9]{1,5}")) {
                    return ext;
                }
            }
        }
        switch (fileType) {
            case Store.ENTRY_VIDEO:
                return "mp4";
            case Store.ENTRY_AUDIO:
                return "mp3";
            default:
                String ext = imageExtension(data);
                return ext != null ? ext : "jpg";
        }
    }

    static String contentTypeOf(String ext, String sent) {
        if ("png".equals(ext)) {
            return "image/png";
        } else if ("jpg".equals(ext) || "jpeg".equals(ext)) {
            return "image/jpeg";
        } else if ("gif".equals(ext)) {
            return "image/gif";
        } else if ("webp".equals(ext)) {
            return "image/webp";
        } else if ("mp3".equals(ext)) {
            return "audio/mpeg";
        } else if ("mp4".equals(ext)) {
            return "video/mp4";
        }
        return sent != null && sent.length() > 0 ? sent : "application/octet-stream";
    }

    /** Image type from the first bytes (for portraits that come as Base64 without a name). */
    private static String imageExtension(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "png";
        }
        if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return "jpg";
        }
        if (data.length > 11 && data[0] == 'R' && data[1] == 'I' && data[8] == 'W' && data[9] == 'E') {
            return "webp";
        }
        if (data.length > 2 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "gif";
        }
        return null;
    }

    /** Qiniu's etag of a file of at most 4 MB: url-safe Base64 of 0x16 and the SHA-1. */
    static String etag(byte[] data) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest(data);
            byte[] out = new byte[digest.length + 1];
            out[0] = 0x16;
            System.arraycopy(digest, 0, out, 1, digest.length);
            return urlSafe(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- MP3 length (LAME writes constant bit rate frames, often with a Xing/Info frame) ----

    private static final int[][] BITRATES = {
            // MPEG-1 layer III
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            // MPEG-2 / 2.5 layer III
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final int[][] SAMPLE_RATES = {
            {11025, 12000, 8000}, // 2.5
            {0, 0, 0},
            {22050, 24000, 16000}, // 2
            {44100, 48000, 32000}}; // 1

    /** "mm:ss" of an MP3 file, or "" when no frame is found. */
    static String mp3Duration(byte[] data) {
        int pos = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            int size = ((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14) | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f);
            pos = 10 + size;
        }
        for (; pos + 4 <= data.length; pos++) {
            if ((data[pos] & 0xff) != 0xff || (data[pos + 1] & 0xe0) != 0xe0) {
                continue;
            }
            int version = (data[pos + 1] >> 3) & 0x03;
            int layer = (data[pos + 1] >> 1) & 0x03;
            int bitrateIndex = (data[pos + 2] >> 4) & 0x0f;
            int rateIndex = (data[pos + 2] >> 2) & 0x03;
            if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                continue;
            }
            boolean mpeg1 = version == 3;
            int bitrate = BITRATES[mpeg1 ? 0 : 1][bitrateIndex] * 1000;
            int sampleRate = SAMPLE_RATES[version][rateIndex];
            int samplesPerFrame = mpeg1 ? 1152 : 576;
            boolean mono = ((data[pos + 3] >> 6) & 0x03) == 3;
            int sideInfo = mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
            int xing = pos + 4 + sideInfo;
            double seconds;
            if (xing + 12 <= data.length && (matches(data, xing, "Xing") || matches(data, xing, "Info"))
                    && (data[xing + 7] & 0x01) != 0) {
                int frames = ((data[xing + 8] & 0xff) << 24) | ((data[xing + 9] & 0xff) << 16)
                        | ((data[xing + 10] & 0xff) << 8) | (data[xing + 11] & 0xff);
                seconds = (double) frames * samplesPerFrame / sampleRate;
            } else {
                seconds = (data.length - pos) * 8.0 / bitrate;
            }
            int total = (int) Math.round(seconds);
            return String.format("%02d:%02d", total / 60, total % 60);
        }
        return "";
    }

    private static boolean matches(byte[] data, int at, String tag) {
        for (int i = 0; i < tag.length(); i++) {
            if (data[at + i] != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    // ---- GET of files, pictures and pages ----

    /** What the web hosts answer to a GET; null when nothing is there (404). */
    Answer serve(String host, String path) {
        String fileHost = hostOf(mStore.mFileHost);
        String imageHost = hostOf(mStore.mImageHost);
        String pageHost = hostOf(mStore.mPageHost);
        String key = path.startsWith("/") ? path.substring(1) : path;
        if (host.equals(fileHost)) {
            Store.StoredFile file = mStore.mFiles.get(key);
            return file == null ? null : new Answer(200, file.mContentType, file.mData);
        }
        if (host.equals(imageHost)) {
            return mStore.mSeedPictures.contains(mStore.mImageHost + path)
                    ? new Answer(200, "image/png", PLACEHOLDER_PNG) : null;
        }
        if (host.equals(pageHost)) {
            return page("http://" + host + path);
        }
        if (mStore.mAndroidApp != null) {
            String download = mStore.mAndroidApp.get("download_url").getAsString();
            if (download.equals("http://" + host + path)) {
                // The update download is a zip with no entries rather than an installable package,
                // so anything that opens it as an APK finds no manifest.
                return new Answer(200, "application/vnd.android.package-archive", emptyZip());
            }
        }
        return null;
    }

    static String hostOf(String url) {
        String s = url;
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        int slash = s.indexOf('/');
        return slash >= 0 ? s.substring(0, slash) : s;
    }

    private Answer page(String url) {
        for (Store.Article a : mStore.mArticles.values()) {
            if (a.mContentUrl.equals(url)) {
                StringBuilder body = new StringBuilder();
                body.append("<p class=\"time\">").append(escape(a.mTime)).append("</p>");
                if (a.mImageUrl.length() > 0) {
                    body.append("<img src=\"").append(a.mImageUrl).append("\"/>");
                }
                for (String p : a.mBody) {
                    body.append("<p>").append(escape(p)).append("</p>");
                }
                return htmlPage(a.mTitle, body.toString());
            }
        }
        if (mStore.mAd != null && url.equals(mStore.mAd.get("link_url").getAsString())) {
            String title = mStore.mAd.has("title") ? mStore.mAd.get("title").getAsString() : "";
            return htmlPage(title, "<img src=\"" + mStore.mAd.get("img_url").getAsString() + "\"/>");
        }
        return null;
    }

    /** A page with the title as its title and heading, then the body. */
    private static Answer htmlPage(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
        return new Answer(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A valid zip with no entries (the end-of-central-directory record alone). */
    private static byte[] emptyZip() {
        byte[] zip = new byte[22];
        zip[0] = 'P';
        zip[1] = 'K';
        zip[2] = 5;
        zip[3] = 6;
        return zip;
    }

    /** The placeholder for the seed's pictures: a plain steel-blue 96 x 64 PNG (unlike the app's grey backgrounds). */
    static final byte[] PLACEHOLDER_PNG = solidPng(96, 64, 0x4a6f94);

    private static byte[] solidPng(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9));
            for (int y = 0; y < height; y++) {
                z.write(0); // filter: none
                for (int x = 0; x < width; x++) {
                    z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            z.close();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            ihdr.write(8); // bit depth
            ihdr.write(2); // colour type: RGB
            ihdr.write(0);
            ihdr.write(0);
            ihdr.write(0);
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write((v >>> 24) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }
}
