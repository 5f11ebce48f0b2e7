package de.brarovo.Kochbuch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.util.Pair;

import app.database.RecipeDao;

import de.brarovo.Kochbuch.picture.ImageUtils;
import de.brarovo.Kochbuch.picture.PictureCache2;

import model.Category;
import model.Picture;
import model.Recipe;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import resources.ChannelCopier;
import resources.CookbookCallback;
import resources.CookbookXmlParser;
import resources.ProcessingException;
import resources.StreamUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/** Synchronizes recipes, categories and pictures with the sync server over HTTPS.
 */
@SuppressWarnings("WeakerAccess")
public class SyncClient {

    /**
     * Static, so one flag serves every SyncClient in the process. The login methods set it from
     * the parsed login response; checkLoggedIn clears it on any 403, and logout clears it as well.
     */
    private static boolean loggedIn;
    /**
     * Installed as the process-wide default CookieHandler by the constructor, so HttpURLConnection
     * stores the server's session cookies here and sends them back automatically. ACCEPT_ALL keeps
     * cookies from any host. getCsrfToken reads from this store, and login, loginWithToken,
     * register and logout empty it.
     */
    private static final CookieManager COOKIE_MANAGER = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    /**
     * Keyed by picture file name and passed to findImageToUpload on every pass of uploadPictures.
     * Being static, the counts outlive a single SyncClient and are shared by all instances in the
     * process.
     */
    static final HashMap<String, Integer> failedUploadCounts = new HashMap<>();

    /**
     * Set by parseLoginResponse from "daysLeft" or, failing that, "days_left". It becomes null
     * when the response has neither key, and it is left unchanged when the response carries an
     * error.
     */
    public Integer daysLeft;
    /**
     * Filled once by initTrustManagers in the constructor; openConnection initialises a fresh
     * SSLContext with it for each request.
     */
    private TrustManager[] trustManagers;
    public final String baseUrl = "https://www.cookbook-sync.example/kb";
    /**
     * openConnection and getCsrfToken build their URIs from scheme, host and pathPrefix, with
     * pathPrefix placed in front of every request path.
     */
    private final String scheme = "https";
    private final String host = "kb.cookbook-sync.example";
    private final String pathPrefix = "";
    /**
     * Prefix of the cookie name that getCsrfToken looks for; the full name is this prefix followed
     * by "CSRF".
     */
    private final String cookiePrefix = "kb_";
    /**
     * Matches a backslash, double quote, carriage return or line feed, one character at a time.
     * escape puts a backslash in front of each match so that a part or file name stays inside its
     * quoted Content-Disposition value.
     */
    private final Pattern escapePattern = Pattern.compile("(\\\\|\\\"|\\\r|\\\n)");
    private final Context context;
    private final SharedPreferences preferences;
    private final RecipeDao database;
    private final PictureCache2 pictureStorage;
    /**
     * Mirrors the "onlyThumbs" preference. parseLoginResponse sets it when the server reports a
     * maxImagePixels limit, and uploadPicture then sends a scaled JPEG instead of the original
     * whenever the limit is smaller than the picture.
     */
    private boolean onlyThumbs;
    /**
     * Pixel budget for uploaded and downloaded pictures, defaulting to 65536. uploadPicture uses
     * it as the limit for full uploads, uploadPictures decides from it whether a separate full
     * upload follows the thumbnail, and downloadPicture compares requested thumbnail sizes against
     * it.
     */
    private long maxImagePixels;
    /**
     * Mirrors the "pushDisabled" preference. When true, push and uploadPictures return false
     * without contacting the server; only a login response containing "pushDisabled" changes it.
     */
    private boolean pushDisabled;

    /**
     * The application context must be a KochbuchApplication because of the cast. Setting the
     * default CookieHandler affects every HttpURLConnection in the process, not only this client's
     * connections. initTrustManagers rethrows any failure as a RuntimeException, so a certificate
     * that cannot be read makes construction fail.
     */
    public SyncClient(Context context) {
        this.context = context;
        KochbuchApplication application = (KochbuchApplication) context.getApplicationContext();
        preferences = context.getSharedPreferences("sync", Context.MODE_PRIVATE);
        database = application.getDatabase();
        pictureStorage = application.getImageLoader();
        initTrustManagers();
        CookieHandler.setDefault(COOKIE_MANAGER);
        onlyThumbs = preferences.getBoolean("onlyThumbs", false);
        maxImagePixels = preferences.getLong("maxImagePixels", 65536L);
        pushDisabled = preferences.getBoolean("pushDisabled", false);
    }

    /**
     * Lookup handed to mergeRecords in pull. It reads the stored "Version" at call time, and pull
     * stores the new version only after mergeRecords returns, so each fetch uses the version that
     * pull started from.
     */
    private Recipe fetchRecipe(Long uid) {
        return downloadRecipe(uid, preferences.getLong("Version", 0L));
    }

    /**
     * Returns true at once when the error is "already_logged_in", without reading daysLeft or the
     * limits; any other error becomes a ConnectionException. After that it records daysLeft and
     * the email, returns false when "loggedIn" is false, and only for a logged-in response applies
     * maxImagePixels and pushDisabled. A missing "loggedIn" key raises a JSONException, which
     * surfaces as InvalidResponseException.
     */
    private boolean parseLoginResponse(String response) throws ConnectionException, InvalidResponseException {
        try {
            JSONObject object = new JSONObject(response);
            if (object.has("error")) {
                if (!"already_logged_in".equals(object.getString("error"))) {
                    throw new ConnectionException("Login error: " + object.getString("error"));
                }
                return true;
            }
            if (object.has("daysLeft")) {
                this.daysLeft = object.getInt("daysLeft");
            } else if (object.has("days_left")) {
                this.daysLeft = object.getInt("days_left");
            } else {
                this.daysLeft = null;
            }
            if (object.has("email")) {
                // The email goes to the default shared preferences, not to the private "sync"
                // preferences this class otherwise uses.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("sync_email", object.getString("email")).commit();
            }
            if (!object.getBoolean("loggedIn")) {
                return false;
            }
            // isNull is true both when the key is missing and when it holds JSON null; either case
            // lifts the thumbnail-only mode.
            if (object.isNull("maxImagePixels")) {
                if (onlyThumbs) {
                    onlyThumbs = false;
                    preferences.edit().putBoolean("onlyThumbs", onlyThumbs).commit();
                    // Leaving thumbnail-only mode means the full pictures were never sent, so
                    // every upload flag is cleared and SyncService is started with the
                    // CHANGED_IMAGE action to begin uploading again.
                    database.clearImageUploadFlags();
                    context.startService(new Intent("de.brarovo.Kochbuch.intent.action.CHANGED_IMAGE", null, context,
                            SyncService.class));
                }
            } else {
                if (!onlyThumbs) {
                    onlyThumbs = true;
                    preferences.edit().putBoolean("onlyThumbs", onlyThumbs).commit();
                }
                long newMaxImagePixels = object.getLong("maxImagePixels");
                // Example: going from 65536 to 262144 stores the new limit, clears the upload
                // flags and starts SyncService; going from 262144 to 65536 only stores it, because
                // pictures already on the server are large enough.
                if (maxImagePixels != newMaxImagePixels) {
                    preferences.edit().putLong("maxImagePixels", newMaxImagePixels).commit();
                    // larger pictures are allowed now, so upload them again
                    if (newMaxImagePixels > maxImagePixels) {
                        database.clearImageUploadFlags();
                        context.startService(new Intent("de.brarovo.Kochbuch.intent.action.CHANGED_IMAGE", null,
                                context, SyncService.class));
                    }
                    // The field is updated only after the comparison above, which needs the old
                    // value to tell a raised limit from a lowered one.
                    maxImagePixels = newMaxImagePixels;
                }
            }
            if (object.has("pushDisabled")) {
                pushDisabled = object.getBoolean("pushDisabled");
                preferences.edit().putBoolean("pushDisabled", pushDisabled).commit();
            }
            return true;
        } catch (JSONException e) {
            throw new InvalidResponseException("Error parsing Json response: " + e.getMessage(), e.getCause());
        }
    }

    /**
     * Performs a GET and returns the whole body as a string. A 403 from openGet arrives as
     * NotLoggedInException, a read failure becomes InvalidResponseException, and the connection is
     * disconnected on every path.
     */
    private String requestString(String path)
            throws ConnectionException, NotLoggedInException, InvalidResponseException {
        HttpURLConnection connection = openGet(path);
        try {
            return StreamUtils.readString(connection.getInputStream());
        } catch (IOException e) {
            Log.e("Synchronize", "IOException while reading response: " + e.getMessage(), e);
            throw new InvalidResponseException("Request error", e);
        } finally {
            connection.disconnect();
        }
    }

    /** Parses the server's xml; returns null if parsing was aborted. */
    private CookbookXmlParser parseXml(InputStream stream, long version, CookbookCallback callback)
            throws InvalidResponseException {
        // The stream is decoded as UTF-8 and the version is passed on to the parser. A
        // ProcessingException ends parsing with a null result; pull and fixCategories take null as
        // a signal to leave their transaction without marking it successful.
        try {
            CookbookXmlParser parser = new CookbookXmlParser(version, callback);
            parser.parse(new InputStreamReader(stream, "UTF-8"));
            return parser;
        } catch (IOException e) {
            Log.e("Synchronize", "IOException parsing xml: " + e.getMessage(), e.getCause());
            throw new InvalidResponseException("IOException parsing xml: " + e.getMessage(), e.getCause());
        } catch (XmlPullParserException e) {
            Log.e("Synchronize", "XmlPullParserException parsing xml: " + e.getMessage(), e.getCause());
            throw new InvalidResponseException("Error parsing xml: " + e.getMessage(), e.getCause());
        } catch (ProcessingException e) {
            return null;
        }
    }

    /**
     * Sends the XML as the part "contentLegacyXML" together with csrf (only when the cookie
     * exists), api_version, action and the base version. The answer "newer_version_available"
     * returns false, so push can raise NewerVersionAvailableException; any other error is thrown.
     * On success the new version is stored, and the server ids for records created here are
     * written back in one transaction before purgeDeleted runs.
     */
    private boolean pushData(byte[] data, long version)
            throws ConnectionException, NotLoggedInException, InvalidResponseException {
        Map<String, byte[]> parts = new HashMap<>(5);
        try {
            String csrf = getCsrfToken();
            if (csrf != null) {
                parts.put("csrf", csrf.getBytes("utf-8"));
            }
            parts.put("api_version", "1.0".getBytes("utf-8"));
            parts.put("action", "push".getBytes("utf-8"));
            parts.put("version", Long.toString(version).getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        parts.put("contentLegacyXML", data);
        // Deflate is on, so the whole multipart body is compressed and sent with Content-Encoding
        // deflate. The empty map means no file parts.
        URLConnection connection = postMultipartBytes("/user", true, parts, new HashMap<>());
        String response;
        try {
            response = StreamUtils.readString(connection.getInputStream());
        } catch (IOException e) {
            Log.e("Synchronize", "IOException at Push response: " + e.getMessage(), e.getCause());
            throw new ConnectionException("IOException at Push: " + e.getMessage(), e.getCause());
        }
        try {
            JSONObject object = new JSONObject(response);
            if (object.has("error")) {
                if ("newer_version_available".equals(object.getString("error")))
                    return false;
                throw new InvalidResponseException("Push refused: " + object.getString("error"), null);
            }
            // The version is committed to preferences before the uid transaction starts, so it
            // stays stored even if that transaction is rolled back.
            setVersion(object.getLong("version"));
            database.beginTransaction();
            try {
                JSONObject newCategoryIds = object.getJSONObject("newCategoryIDs");
                Iterator<String> categoryKeys = keysOf(newCategoryIds);
                while (categoryKeys.hasNext()) {
                    String key = categoryKeys.next();
                    // Each key is parsed as the local id and its value is the server uid. Example:
                    // {"5":812} calls updateCategoryUid(812, 5).
                    database.updateCategoryUid(newCategoryIds.getLong(key), Long.parseLong(key));
                }
                JSONObject newRecipeIds = object.getJSONObject("newRecipeIDs");
                Iterator<String> recipeKeys = keysOf(newRecipeIds);
                while (recipeKeys.hasNext()) {
                    String key = recipeKeys.next();
                    database.setRecipeUid(newRecipeIds.getLong(key), Long.parseLong(key));
                }
                // purgeDeleted runs inside the same transaction as the id updates, after all of
                // them.
                database.purgeDeleted();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return true;
        } catch (JSONException e) {
            Log.e("Synchronize", "JSONException at Push response: " + e.getMessage(), e.getCause());
            throw new InvalidResponseException("JSONException at Push response: " + e.getMessage(), e.getCause());
        }
    }

    private void setVersion(long version) {
        // commit writes synchronously, so the version is on disk before the caller moves on.
        preferences.edit().putLong("Version", version).commit();
    }

    /**
     * The exists check comes first. When the server answers "exists" false, the local picture
     * record is deleted and false is returned without uploading. Otherwise the target size is
     * computed with a limit of 65536 pixels for thumbnails or maxImagePixels for full pictures.
     * The upload is skipped when the server already has the same hash at a large enough size. A
     * 404 or 412 answer returns false; any other answer returns the "result" field. Every JSON or
     * I/O error is turned into InvalidResponseException.
     */
    private boolean uploadPicture(File file, String hash, boolean thumbnail)
            throws ConnectionException, NotLoggedInException, InvalidResponseException {
        try {
            JSONObject existing = checkPictureExists(file.getName(), hash);
            if (!existing.getBoolean("exists")) {
                database.deleteImage(file.getName());
                return false;
            }
            ImageUtils.ImageSize originalSize = ImageUtils.getSize(file.getAbsolutePath());
            ImageUtils.ImageSize uploadSize;
            if (thumbnail) {
                uploadSize = ImageUtils.limitPixels(originalSize, 65536L);
            } else {
                uploadSize = ImageUtils.limitPixels(originalSize, maxImagePixels);
            }
            // Example: when the server reports the same hash with size 50000 and the target has
            // 65536 pixels, 50000 is smaller, so the picture is sent again. Without a size, a
            // matching hash is enough unless thumbnail-only mode is off and the server marked its
            // copy with isThumb.
            if (existing.getString("hash").equals(hash)) {
                if (existing.has("size")) {
                    if (existing.getLong("size") >= uploadSize.getPixelCount()) {
                        Log.i("Synchronize", "The picture already exists on the server with the same hash");
                        return true;
                    }
                } else if (this.onlyThumbs || !existing.has("isThumb")) {
                    Log.i("Synchronize", "The picture already exists on the server with the same hash");
                    return true;
                }
            }
            Map<String, String> params = new HashMap<>();
            params.put("hash", hash);
            Map<String, Pair<String, File>> files = new HashMap<>();
            File scaledFile = null;
            // Scaling happens only in thumbnail-only mode and only when the target is smaller than
            // the original. The thumbnail flag alone changes just the limit above; outside
            // thumbnail-only mode the original file is sent as it is.
            if (this.onlyThumbs && uploadSize.compareTo(originalSize) < 0) {
                // The scaled copy goes to the cache directory under the picture's own name. It is
                // removed again once postMultipart has read it into the request body.
                scaledFile = new File(context.getCacheDir(), file.getName());
                try {
                    FileOutputStream stream = new FileOutputStream(scaledFile);
                    new ImageUtils.BitmapDecoder(file.getAbsolutePath(), uploadSize, true).decode()
                            .compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    stream.close();
                } catch (IOException e) {
                    // A picture that could not be scaled is not uploaded.
                    scaledFile.delete();
                    // The rethrown IOException reaches the outer catch and is reported as an
                    // InvalidResponseException.
                    throw e;
                }
                // isThumb tells the server that this upload is a reduced copy.
                params.put("isThumb", "true");
                files.put("file", new Pair<>("image/jpeg", scaledFile));
            } else {
                files.put("file", new Pair<>("image", file));
            }
            addCsrfToken(params);
            HttpURLConnection connection = postMultipart("/pictures/upload.json", params, files);
            if (scaledFile != null) {
                scaledFile.delete();
            }
            if (connection.getResponseCode() == 404) {
                return false;
            }
            if (connection.getResponseCode() == 412) {
                return false;
            }
            String response = StreamUtils.readString(connection.getInputStream());
            return new JSONObject(response).getBoolean("result");
        } catch (JSONException e) {
            Log.e("Synchronize", "JSONException at uploadImage: " + e.getMessage(), e.getCause());
            throw new InvalidResponseException("JSONException at uploadImage: " + e.getMessage(), e.getCause());
        } catch (IOException e) {
            Log.e("Synchronize", "IOException at uploadImage: " + e.getMessage(), e.getCause());
            throw new InvalidResponseException("IOException at uploadImage: " + e.getMessage(), e.getCause());
        }
    }

    /**
     * Leaves params unchanged when there is no CSRF cookie.
     */
    private void addCsrfToken(Map<String, String> params) {
        String csrf = getCsrfToken();
        if (csrf != null) {
            params.put("csrf", csrf);
        }
    }

    /** Marks new or modified pictures for upload; returns whether any picture was changed. */
    private boolean updatePictureRecords(List<String> pictures) {
        // A lastModified of 0 is what File.lastModified returns for a missing file, so such names
        // are skipped. A picture without a record gets one with the file's timestamp. An existing
        // record is touched only when the timestamp differs; it then gets the new time and both
        // upload flags. The result is true if at least one record was inserted or updated.
        boolean changed = false;
        for (String name : pictures) {
            long lastModified = pictureStorage.getPictureFile(name).lastModified();
            if (lastModified == 0L) {
                continue;
            }
            Picture picture = database.findImage(name);
            if (picture == null) {
                Picture newPicture = new Picture(name, "", lastModified, true, true);
                database.insertImage(newPicture);
            } else {
                if (picture.getLastModified() == lastModified) {
                    continue;
                }
                picture.setLastModified(lastModified);
                picture.setUploadPending(true);
                picture.setThumbUploadPending(true);
                database.updateImage(picture);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * getResponseCode sends the request if that has not happened yet. Only 403 is handled here;
     * the flag is cleared, the connection closed, and the URL put into the exception message.
     * Other codes such as 304 or 404 are left for the caller.
     */
    private void checkLoggedIn(HttpURLConnection connection) throws IOException, NotLoggedInException {
        if (connection.getResponseCode() == 403) {
            loggedIn = false;
            String url = connection.getURL().toString();
            connection.disconnect();
            throw new NotLoggedInException("Not logged in: " + url);
        }
    }

    /**
     * Because checkLoggedIn reads the status code, the request has already been made when the
     * connection is returned. Any I/O failure up to that point becomes a ConnectionException.
     */
    private HttpURLConnection openGet(String path) throws ConnectionException, NotLoggedInException {
        HttpURLConnection connection = openConnection(path);
        connection.setDoInput(true);
        connection.setDoOutput(false);
        try {
            checkLoggedIn(connection);
            return connection;
        } catch (IOException e) {
            throw new ConnectionException("Error making connection", e);
        }
    }

    private HttpURLConnection post(String path, String contentType, byte[] body)
            throws ConnectionException, NotLoggedInException {
        return postWithEncoding(path, contentType, body, null);
    }

    /**
     * Fixed-length streaming with the body's length sends a Content-Length header instead of
     * chunked encoding, so the body must be complete before the call. The status is checked only
     * after the output stream is closed, because reading it ends the request.
     */
    private HttpURLConnection postWithEncoding(String path, String contentType, byte[] body, String contentEncoding)
            throws ConnectionException, NotLoggedInException {
        HttpURLConnection connection = openConnection(path);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        connection.setRequestProperty("Content-Type", contentType);
        if (contentEncoding != null) {
            connection.setRequestProperty("Content-Encoding", contentEncoding);
        }
        try {
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(body);
            outputStream.flush();
            outputStream.close();
            checkLoggedIn(connection);
            return connection;
        } catch (IOException e) {
            throw new ConnectionException("Error making connection", e);
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded body in which every key and value is URL-encoded
     * as UTF-8 and the pairs are joined with "&". Example: {"token":"a b"} becomes token=a+b. A
     * null map yields an empty body. URLEncoder output is plain ASCII, so the writer's default
     * charset does not change the bytes.
     */
    private HttpURLConnection postForm(String path, Map<String, String> params)
            throws ConnectionException, NotLoggedInException {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            if (params != null) {
                boolean first = true;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (first) {
                        first = false;
                    } else {
                        writer.write("&");
                    }
                    writer.write(URLEncoder.encode(entry.getKey(), "utf-8"));
                    writer.write("=");
                    writer.write(URLEncoder.encode(entry.getValue(), "utf-8"));
                }
            }
            writer.flush();
            return post(path, "application/x-www-form-urlencoded;charset=utf-8", stream.toByteArray());
        } catch (IOException e) {
            throw new ConnectionException("Error making connection", e);
        }
    }

    /**
     * Turns each string parameter into UTF-8 bytes and sends the multipart body without
     * compression.
     */
    private HttpURLConnection postMultipart(String path, Map<String, String> params,
            Map<String, Pair<String, File>> files) throws ConnectionException, NotLoggedInException {
        Map<String, byte[]> parts = new HashMap<>(params.size());
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                parts.put(entry.getKey(), entry.getValue().getBytes("utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return postMultipartBytes(path, false, parts, files);
    }

    /**
     * Builds the whole body in memory, files included. Each part is "--boundary", a
     * Content-Disposition line, a blank line, the value and a CRLF; file parts add a filename and
     * a Content-Type line, and the body ends with "--boundary--". The boundary string goes into
     * the Content-Type header even when the body is deflated.
     */
    private HttpURLConnection postMultipartBytes(String path, boolean deflate, Map<String, byte[]> parts,
            Map<String, Pair<String, File>> files) throws ConnectionException, NotLoggedInException {
        String boundary = createBoundary();
        String contentType = "multipart/form-data;boundary=" + boundary + ";charset=utf-8";
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            String contentEncoding;
            DataOutputStream out;
            if (deflate) {
                contentEncoding = "deflate";
                DeflaterOutputStream deflaterStream = new DeflaterOutputStream(stream);
                out = new DataOutputStream(deflaterStream);
            } else {
                contentEncoding = null;
                out = new DataOutputStream(stream);
            }
            if (parts != null) {
                for (Map.Entry<String, byte[]> entry : parts.entrySet()) {
                    // writeBytes keeps only the low byte of each char, so only ASCII text is
                    // written this way; names go through getBytes("utf-8") instead.
                    out.writeBytes("--" + boundary + "\r\n");
                    out.writeBytes("Content-Disposition: form-data; name=\"");
                    out.write(escape(entry.getKey()).getBytes("utf-8"));
                    out.writeBytes("\"\r\n");
                    out.writeBytes("\r\n");
                    out.write(entry.getValue());
                    out.writeBytes("\r\n");
                }
            }
            if (files != null) {
                for (Map.Entry<String, Pair<String, File>> entry : files.entrySet()) {
                    out.writeBytes("--" + boundary + "\r\n");
                    Pair<String, File> value = entry.getValue();
                    out.writeBytes("Content-Disposition: form-data; name=\"");
                    out.write(escape(entry.getKey()).getBytes("utf-8"));
                    out.writeBytes("\";filename=\"");
                    out.write(escape(value.second.getName()).getBytes("utf-8"));
                    out.writeBytes("\"\r\n");
                    // The first element of the pair is the part's Content-Type, such as
                    // "image/jpeg" for a scaled copy.
                    out.writeBytes("Content-Type: " + value.first + "\r\n");
                    out.writeBytes("\r\n");
                    FileInputStream fileStream = new FileInputStream(value.second);
                    StreamUtils.copyStream(fileStream, out);
                    fileStream.close();
                    out.writeBytes("\r\n");
                }
            }
            out.writeBytes("--" + boundary + "--\r\n");
            out.flush();
            // Closing out also finishes the DeflaterOutputStream. Without it the compressed data
            // would be incomplete when toByteArray is read below.
            out.close();
            return postWithEncoding(path, contentType, stream.toByteArray(), contentEncoding);
        } catch (IOException e) {
            Log.e("Synchronize", "IOException while making post request: " + e.getMessage(), e.getCause());
            throw new ConnectionException("Error making connection", e);
        }
    }

    /**
     * Writes one "kochbuch" document: a "kategorien" element holding the category order and every
     * category, then a "rezepte" element holding every recipe. Records with a server uid are
     * identified by "uid" and new ones by their local id as "key"; deleted records carry only
     * deleted="1". Any exception is logged and returns false, leaving partial output in the
     * writer. On the first successful run the fields are trimmed, and pushOnceSanitized then
     * switches the trimming off.
     */
    private boolean writeXml(Cursor categories, Cursor recipes, Cursor categoryOrder, Writer writer) {
        XmlSerializer serializer = android.util.Xml.newSerializer();
        boolean sanitized = preferences.getBoolean("pushOnceSanitized", false);
        try {
            // Maps local category id to server uid for categories that already have a uid. It is
            // filled from categoryOrder and used later to write each recipe's category list.
            Map<Long, Long> categoryUids = new HashMap<>(categoryOrder.getCount());
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);
            serializer.startTag(null, "kochbuch");
            serializer.startTag(null, "kategorien");
            StringBuilder builder = new StringBuilder();
            int idColumn = categoryOrder.getColumnIndex("_id");
            int uidColumn = categoryOrder.getColumnIndex("uid");
            if (categoryOrder.moveToFirst()) {
                do {
                    // categories without a server uid are referenced by their local key
                    if (categoryOrder.getLong(uidColumn) == 0L) {
                        builder.append("k");
                        builder.append(categoryOrder.getLong(idColumn));
                    } else {
                        builder.append(categoryOrder.getLong(uidColumn));
                        categoryUids.put(categoryOrder.getLong(idColumn), categoryOrder.getLong(uidColumn));
                    }
                    builder.append("|");
                } while (categoryOrder.moveToNext());
            }
            // The attribute has to be set before the first child "kategorie" tag, because
            // XmlSerializer accepts attributes only before a tag's content.
            serializer.attribute(null, "reihenfolge", builder.toString());
            if (categories.moveToFirst()) {
                do {
                    Category category = RecipeDao.readCategory(categories);
                    if (!sanitized) {
                        category.trimFields();
                    }
                    serializer.startTag(null, "kategorie");
                    if (category.getUid() != 0L) {
                        serializer.attribute(null, "uid", String.valueOf(category.getUid()));
                    } else {
                        serializer.attribute(null, "key", String.valueOf(category.getId()));
                    }
                    if (category.isDeleted()) {
                        serializer.attribute(null, "deleted", "1");
                    } else {
                        serializer.attribute(null, "name", category.getName());
                        serializer.attribute(null, "beschreibung", category.getDescription());
                    }
                    serializer.endTag(null, "kategorie");
                } while (categories.moveToNext());
            }
            serializer.endTag(null, "kategorien");
            serializer.startTag(null, "rezepte");
            if (recipes.moveToFirst()) {
                do {
                    Recipe recipe = RecipeDao.readRecipe(recipes);
                    // The recipe's category ids are loaded from the database, one query per
                    // recipe.
                    recipe.getCategoryIds().addAll(database.getCategoryIds(recipe.getId()));
                    if (!sanitized) {
                        recipe.trimFields();
                    }
                    serializer.startTag(null, "rezept");
                    if (recipe.getUid() != 0L) {
                        serializer.attribute(null, "uid", String.valueOf(recipe.getUid()));
                    } else {
                        serializer.attribute(null, "key", String.valueOf(recipe.getId()));
                    }
                    if (recipe.isDeleted()) {
                        serializer.attribute(null, "deleted", "1");
                    } else {
                        serializer.attribute(null, "name", recipe.getName());
                        serializer.attribute(null, "quelle", recipe.getSource());
                        serializer.attribute(null, "anmerkung", recipe.getRemark());
                        serializer.attribute(null, "personenzahl", recipe.getServings());
                        serializer.attribute(null, "bewertung", String.valueOf(recipe.getRating()));
                        serializer.attribute(null, "schwierigkeitsgrad", String.valueOf(recipe.getDifficulty()));
                        serializer.attribute(null, "zubereitungszeit", recipe.getPrepTime());
                        serializer.attribute(null, "kochzeit", recipe.getCookingTime());
                        // The same StringBuilder is reused, so it is cleared before each list is
                        // built.
                        builder.setLength(0);
                        // Example: pictures ["a.jpg","b.jpg"] give "a.jpg/b.jpg/".
                        for (String picture : recipe.getPictures()) {
                            builder.append(picture);
                            builder.append("/");
                        }
                        serializer.attribute(null, "bilder", builder.toString());
                        List<Long> categoryIds = recipe.getCategoryIds();
                        builder.setLength(0);
                        // Example: category ids [3,5] with categoryUids {5→77} give "k3|77|". An
                        // id missing from the map is always written with the k prefix.
                        for (Long categoryId : categoryIds) {
                            Long uid = categoryUids.get(categoryId);
                            if (uid == null) {
                                builder.append("k");
                                builder.append(categoryId);
                            } else {
                                builder.append(uid);
                            }
                            builder.append("|");
                        }
                        serializer.attribute(null, "kategorien", builder.toString());
                        serializer.startTag(null, "zutaten");
                        serializer.text(recipe.getIngredients());
                        serializer.endTag(null, "zutaten");
                        serializer.startTag(null, "zubereitung");
                        serializer.text(recipe.getPreparation());
                        serializer.endTag(null, "zubereitung");
                    }
                    serializer.endTag(null, "rezept");
                } while (recipes.moveToNext());
            }
            serializer.endTag(null, "rezepte");
            serializer.endTag(null, "kochbuch");
            serializer.endDocument();
            // apply stores the flag asynchronously. It is set only after the whole document was
            // written, so a failed run is trimmed again next time.
            if (!sanitized) {
                preferences.edit().putBoolean("pushOnceSanitized", true).apply();
            }
            return true;
        } catch (Exception e) {
            Log.e("synchronize", e.getMessage());
            return false;
        }
    }

    /**
     * The replacement is a literal backslash followed by the matched text. Example: he said "hi"
     * becomes he said \"hi\", and a line feed becomes a backslash followed by the line feed.
     */
    private String escape(String value) {
        return escapePattern.matcher(value).replaceAll("\\\\$0");
    }

    /**
     * Name and hash become path segments; the multi-argument URI constructor in openConnection
     * quotes characters that are not allowed in a path. uploadPicture reads "exists", "hash", and
     * the optional "size" and "isThumb" from the result.
     */
    private JSONObject checkPictureExists(String name, String hash)
            throws ConnectionException, NotLoggedInException, InvalidResponseException, JSONException {
        String response = requestString("/pictures/exists/" + name + "/" + hash + ".json");
        return new JSONObject(response);
    }

    /**
     * A new TLS SSLContext is created and initialised with the combined trust managers for every
     * connection. The URI is built from its parts and converted with toASCIIString, so non-ASCII
     * characters in a path are percent-encoded. Connecting may take up to 20 s and reading up to
     * 120 s. The User-Agent combines the app's versionName with the system http.agent property.
     */
    private HttpURLConnection openConnection(String path) throws ConnectionException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            HttpsURLConnection connection = (HttpsURLConnection) new URL(new URI(scheme, host,
                    pathPrefix + path, null).toASCIIString()).openConnection();
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(120000);
            connection.setRequestProperty("User-Agent",
                    "Kochbuch/" + ((KochbuchApplication) context.getApplicationContext()).versionName + " "
                    + System.getProperty("http.agent"));
            return connection;
        } catch (URISyntaxException | IOException | NoSuchAlgorithmException | KeyManagementException e) {
            throw new ConnectionException("Error making connection", e);
        }
    }

    /**
     * Looks up the cookies stored for the server host and returns the value of the first one named
     * cookiePrefix + "CSRF". It returns null when there is no such cookie, for example right after
     * the store has been emptied.
     */
    private String getCsrfToken() {
        try {
            for (HttpCookie cookie : COOKIE_MANAGER.getCookieStore().get(new URI(scheme, host, "", null))) {
                if ((cookiePrefix + "CSRF").equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Iterator<String> keysOf(JSONObject object) {
        return object.keys();
    }

    /**
     * Appends hex renderings of random ints until there are at least 30 characters. Each rendering
     * has 1 to 8 characters, so the boundary is 30 to 37 characters long; four 8-digit values, for
     * example, give 32.
     */
    private String createBoundary() {
        Random random = new Random();
        StringBuilder builder = new StringBuilder(30);
        while (builder.length() < 30) {
            builder.append(Integer.toHexString(random.nextInt()));
        }
        return builder.toString();
    }

    /**
     * Returns the first recipe parsed, or null when the response holds none. Every failure is
     * rethrown unchecked, so mergeRecords in pull sees a RuntimeException.
     */
    private Recipe downloadRecipe(long uid, long version) {
        HttpURLConnection connection = null;
        try {
            // The path carries the recipe's server uid and the version the caller passes in. The
            // version given to the parser here is 0.
            connection = openGet("/syncs/getRecipe/" + uid + "/" + version);
            List<Recipe> recipes = new ArrayList<>();
            parseXml(connection.getInputStream(), 0L, new CookbookCallback() {
                @Override
                public boolean shouldAdd(Recipe recipe) {
                    // Every parsed recipe is collected, and images and categories are ignored;
                    // only the first collected recipe is returned.
                    recipes.add(recipe);
                    return true;
                }

                @Override
                public void onImages(List<Picture> pictures) {}

                @Override
                public void onCategories(List<Category> categories, String[] order) {}
            });
            if (recipes.size() > 0) {
                return recipes.get(0);
            }
            return null;
        } catch (IOException e) {
            Log.e("Synchronize", "IOException while getting recipe: " + e.getMessage(), e.getCause());
            throw new RuntimeException("IOException while getting recipe: " + e.getMessage(), e.getCause());
        } catch (InvalidResponseException | ConnectionException | NotLoggedInException e) {
            throw new RuntimeException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Trusts the system certificates and additionally the bundled CA certificate. */
    private void initTrustManagers() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca-cert",
                    (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(context.getResources().openRawResource(R.raw.ca)));
            trustManagers = new TrustManager[]{new CombinedTrustManager(keyStore)};
        } catch (Exception e) {
            Log.e("Synchronize", "Error creating SSL Socket: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Cookies and the login flag are cleared before anything else, so an earlier session is never
     * reused. A null or empty token returns false without a request. A 403 is reported as
     * InvalidResponseException, and parseLoginResponse decides the result, which is also kept in
     * the static flag.
     */
    public boolean login(String email, String token) throws ConnectionException, InvalidResponseException {
        COOKIE_MANAGER.getCookieStore().removeAll();
        loggedIn = false;
        if (token != null && token.length() != 0) {
            Map<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("token", token);
            HttpURLConnection connection;
            try {
                connection = postForm("/user/login", params);
            } catch (NotLoggedInException e) {
                throw new InvalidResponseException("Invalid response code", e);
            }
            try {
                loggedIn = parseLoginResponse(StreamUtils.readString(connection.getInputStream()));
            } catch (IOException e) {
                throw new ConnectionException("IOException at loginToken: " + e.getMessage(), e.getCause());
            } finally {
                connection.disconnect();
            }
            return loggedIn;
        }
        return false;
    }

    /**
     * Works like login but sends only the token, to a different path. The same clearing of cookies
     * and flag happens first, and an empty token returns false without contacting the server.
     */
    public boolean loginWithToken(String token) throws ConnectionException, InvalidResponseException {
        COOKIE_MANAGER.getCookieStore().removeAll();
        loggedIn = false;
        if (token != null && token.length() != 0) {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            HttpURLConnection connection;
            try {
                connection = postForm("/users/loginToken.json", params);
            } catch (NotLoggedInException e) {
                throw new InvalidResponseException("Invalid response code", e);
            }
            try {
                loggedIn = parseLoginResponse(StreamUtils.readString(connection.getInputStream()));
            } catch (IOException e) {
                throw new ConnectionException("IOException at loginToken: " + e.getMessage(), e.getCause());
            } finally {
                connection.disconnect();
            }
            return loggedIn;
        }
        return false;
    }

    /**
     * A 403 counts as already logged out. The local flag and cookies are cleared after the
     * request; a ConnectionException leaves the method before that, so local state stays as it was
     * in that case.
     */
    public void logout() throws ConnectionException {
        try {
            HashMap<String, String> params = new HashMap<>(1);
            addCsrfToken(params);
            postForm("/users/logout.json", params).disconnect();
        } catch (NotLoggedInException e) {
            // already logged out on the server
        }
        loggedIn = false;
        COOKIE_MANAGER.getCookieStore().removeAll();
    }

    /** Fetches the changes since the last synchronized version; returns false if there were none. */
    public boolean pull() throws ConnectionException, NotLoggedInException, InvalidResponseException {
        long version = preferences.getLong("Version", 0L);
        if (version == 0L) {
            preferences.edit().putBoolean("appliedCategoriesFix", true).commit();
        }
        HttpURLConnection connection = openGet("/syncs/changed/" + version);
        try {
            if (connection.getResponseCode() == 304) {
                preferences.edit().putLong("lastSync", System.currentTimeMillis()).commit();
                fixCategories();
                return false;
            }
            InputStream inputStream = connection.getInputStream();
            database.beginTransaction();
            try {
                RecipeSync applier = new RecipeSync(database, pictureStorage);
                CookbookXmlParser parser = parseXml(inputStream, version, applier);
                if (parser == null) {
                    return false;
                }
                // flush runs before mergeRecords, and fetchRecipe is passed as the way to get a
                // recipe by its uid.
                applier.flush();
                applier.mergeRecords(parser.getRecipes(), uid -> fetchRecipe(uid));
                preferences.edit().putLong("lastSync", System.currentTimeMillis()).commit();
                // The new version is stored before setTransactionSuccessful; because preferences
                // are not part of the database transaction, the stored version stays even if
                // endTransaction later fails.
                setVersion(parser.getVersion());
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            fixCategories();
            return true;
        } catch (IOException e) {
            Log.e("Synchronize", "IOException while getting changes: " + e.getMessage(), e.getCause());
            throw new InvalidResponseException("IOException while getting changes: " + e.getMessage(), e.getCause());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Clears cookies and the login flag, then posts the email together with "agb"="1". It returns
     * the "token" field when "registered" is true and null otherwise. A missing field becomes
     * InvalidResponseException, and a 403 from the post is reported the same way.
     */
    public String register(String email) throws ConnectionException, InvalidResponseException {
        COOKIE_MANAGER.getCookieStore().removeAll();
        loggedIn = false;
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("agb", "1");
        HttpURLConnection connection;
        try {
            connection = postForm("/users/register.json", params);
        } catch (NotLoggedInException e) {
            throw new InvalidResponseException("Invalid response code", e);
        }
        try {
            String response = StreamUtils.readString(connection.getInputStream());
            JSONObject object = new JSONObject(response);
            if (!object.getBoolean("registered")) {
                return null;
            }
            return object.getString("token");
        } catch (IOException e) {
            throw new ConnectionException("IOException at register: " + e.getMessage(), e.getCause());
        } catch (JSONException e) {
            throw new InvalidResponseException("Error parsing Json response: " + e.getMessage(), e.getCause());
        } finally {
            connection.disconnect();
        }
    }

    /** Sends the local changes to the server; on failure they are marked as changed again. */
    public boolean push() throws ConnectionException, NotLoggedInException, InvalidResponseException,
            NewerVersionAvailableException {
        // Stays false until pushData succeeds; the finally block uses it to decide whether the
        // modified flags must be set again.
        boolean pushed = false;
        if (pushDisabled) {
            Log.i("Synchronize", "Not pushing, push has expired");
            return false;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Cursor categories = null;
        Cursor recipes = null;
        try {
            database.beginTransaction();
            try {
                recipes = database.queryRecipesForSync();
                categories = database.queryCategoriesForSync();
                // With nothing modified, false is returned without a request. The finally block
                // still runs the restore on the empty cursors and closes them.
                if (recipes.getCount() == 0 && categories.getCount() == 0) {
                    return false;
                }
                // The try-with-resources closes the order cursor; the other two cursors stay open
                // until the finally block, because it needs them to restore the flags.
                try (Cursor categoryOrder = database.queryCategoriesSorted()) {
                    // UTF-8 here matches the encoding that writeXml declares in the XML header.
                    OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
                    if (!writeXml(categories, recipes, categoryOrder, writer)) {
                        return false;
                    }
                    // Closing the writer flushes its buffered characters into the byte stream,
                    // which must be complete before toByteArray is called below.
                    writer.close();
                } catch (IOException e) {
                    throw new ConnectionException("IO-Exception while saving xml", e);
                }
                // Clearing the flags is committed together with the reading, before the upload. If
                // the upload fails, the finally block sets the flags back on the same cursor rows.
                database.setCategoriesModifiedFromCursor(categories, false);
                database.setRecipesModifiedFromCursor(recipes, false);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // The stored version is sent as the base the changes were made against.
            pushed = pushData(stream.toByteArray(), preferences.getLong("Version", 0L));
            if (!pushed) {
                throw new NewerVersionAvailableException("Not pushing, new version on server available!");
            }
            return true;
        } finally {
            // This runs on every path where pushData did not return true: early returns,
            // exceptions and the newer-version case. It marks the same category and recipe rows as
            // modified again before the cursors are closed.
            if (!pushed) {
                database.beginTransaction();
                try {
                    if (categories != null) {
                        database.setCategoriesModifiedFromCursor(categories, true);
                    }
                    if (recipes != null) {
                        database.setRecipesModifiedFromCursor(recipes, true);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            if (categories != null) {
                categories.close();
            }
            if (recipes != null) {
                recipes.close();
            }
        }
    }

    /** Uploads the next pending picture; returns false if there is nothing left to upload. */
    public boolean uploadPictures() throws ConnectionException, NotLoggedInException, InvalidResponseException {
        if (!PictureCache2.isStorageMounted()) {
            return false;
        }
        if (pushDisabled) {
            Log.i("Synchronize", "Not uploading image, push has expired");
            return false;
        }
        int attempts = 0;
        while (attempts < 20) {
            attempts++;
            Picture picture = database.findImageToUpload(true, failedUploadCounts);
            boolean thumbnail;
            if (picture == null) {
                picture = database.findImageToUpload(false, failedUploadCounts);
                if (picture == null) {
                    return false;
                }
                thumbnail = false;
            } else {
                thumbnail = true;
            }
            File file = pictureStorage.getPictureFile(picture.getName());
            if (file.exists()) {
                try {
                    InputStream stream = new FileInputStream(file);
                    String hash = StreamUtils.toHex(StreamUtils.sha1(stream));
                    stream.close();
                    if (uploadPicture(file, hash, thumbnail)) {
                        // the full picture still has to be uploaded if it is larger than the thumbnail
                        if (thumbnail && maxImagePixels > 65536L) {
                            picture.setThumbUploadPending(false);
                        } else {
                            picture.setThumbUploadPending(false);
                            picture.setUploadPending(false);
                        }
                        picture.setHash(hash);
                        database.updateImage(picture);
                    } else {
                        // Failures are counted per file name in the static map that
                        // findImageToUpload receives. The counts are kept in memory only.
                        Integer failures = failedUploadCounts.get(picture.getName());
                        // A failed upload still returns true, after a one-second pause, so the
                        // caller moves on; the failure count goes into the map that
                        // findImageToUpload receives.
                        preferences.edit().putBoolean("needUploadOnStartup", true).apply();
                        if (failures != null) {
                            failedUploadCounts.put(picture.getName(), failures + 1);
                        } else {
                            failedUploadCounts.put(picture.getName(), 1);
                        }
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {}
                    }
                    return true;
                } catch (FileNotFoundException e) {
                    picture.setThumbUploadPending(false);
                    picture.setUploadPending(false);
                    database.updateImage(picture);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            picture.setThumbUploadPending(false);
            picture.setUploadPending(false);
            database.updateImage(picture);
        }
        return true;
    }

    /**
     * Reads the "bilder" column of the cursor returned by queryRecipesByCategory(-1L) as a list of
     * picture names and checks each recipe's pictures. updatePictureRecords is called for every
     * row before the flag is tested, so no row is skipped once a change has been found. The
     * try-with-resources closes the cursor.
     */
    public boolean updateChangedPictures() {
        boolean changed;
        try (Cursor cursor = database.queryRecipesByCategory(-1L)) {
            int columnIndex = cursor.getColumnIndex("bilder");
            changed = false;
            while (cursor.moveToNext()) {
                ArrayList<String> pictures = new ArrayList<>();
                RecipeDao.addJsonStrings(cursor.getString(columnIndex), pictures);
                if (updatePictureRecords(pictures)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Returns false when no recipe has that id.
     */
    public boolean updateChangedRecipePictures(long recipeId) {
        Recipe recipe = database.getRecipe(recipeId);
        return recipe != null && updatePictureRecords(recipe.getPictures());
    }

    /** Makes sure the picture is available locally and returns the resulting intent action. */
    public String downloadPicture(boolean thumbnail, int width, int height, String name)
            throws ConnectionException, NotLoggedInException, InvalidResponseException {
        // A requested thumbnail is kept only while width × height × 1.5 stays within
        // maxImagePixels; otherwise the original is fetched with size 0x0. Example with the limit
        // 65536: 200x200 gives 60000 and stays a thumbnail, while 220x220 gives 72600 and switches
        // to the original.
        if (thumbnail) {
            double pixels = width * height;
            if (pixels * 1.5 > maxImagePixels) {
                thumbnail = false;
                width = 0;
                height = 0;
            }
        } else {
            thumbnail = false;
            width = 0;
            height = 0;
        }
        if (database.findImage(name) == null) {
            return "de.brarovo.Kochbuch.intent.action.PICTURE_UNAVAILABLE";
        }
        // A file already present at the chosen size returns PICTURE_AVAILABLE. A download happens
        // only when neither the file from getThumbnailFile(name, null) nor the original exists; if
        // one of them is there, PICTURE_AVAILABLE is returned as well.
        if (!this.pictureStorage.getThumbnailFile(name, new ImageUtils.ImageSize(width, height)).exists()) {
            File file = null;
            if (!pictureStorage.getThumbnailFile(name, null).exists() && !this.pictureStorage.getPictureFile(name).exists()) {
                HttpURLConnection connection = openGet("/pictures/download/" + (thumbnail ? "thumb" : "original")
                        + "/" + width + "x" + height + "/" + name);
                try {
                    if (connection.getResponseCode() == 404) {
                        return "de.brarovo.Kochbuch.intent.action.PICTURE_UNAVAILABLE";
                    }
                    // the server only has a thumbnail of this picture
                    if (connection.getResponseCode() == 203) {
                        thumbnail = true;
                    }
                    // With a 203 answer, even a request for the original is saved through
                    // getThumbnailFile, at the size chosen above.
                    file = thumbnail ? this.pictureStorage.getThumbnailFile(name, new ImageUtils.ImageSize(width, height))
                            : this.pictureStorage.getPictureFile(name);
                    file.getParentFile().mkdirs();
                    try (ReadableByteChannel source = Channels.newChannel(connection.getInputStream());
                            FileChannel target = new FileOutputStream(file).getChannel()) {
                        ChannelCopier.copy(source, target);
                    }
                    // After an original is saved, its record takes the file's timestamp, so
                    // updatePictureRecords sees no change and does not mark the picture for upload
                    // again.
                    if (!thumbnail) {
                        database.beginTransaction();
                        try {
                            // The record was found before the download, and it is read again
                            // inside the transaction to be updated.
                            Picture picture = database.findImage(name);
                            picture.setLastModified(file.lastModified());
                            database.updateImage(picture);
                            database.setTransactionSuccessful();
                        } finally {
                            database.endTransaction();
                        }
                    }
                } catch (IOException e) {
                    // A partly written file is deleted, so that a later call sees no file and
                    // tries the download again.
                    if (file != null) {
                        file.delete();
                    }
                    Log.e("Synchronize", "IOException while getting changes: " + e.getMessage(), e.getCause());
                    throw new InvalidResponseException("IOException while getting changes: " + e.getMessage(),
                            e.getCause());
                } finally {
                    connection.disconnect();
                }
                return "de.brarovo.Kochbuch.intent.action.NEW_PICTURE_AVAILABLE";
            }
        }
        return "de.brarovo.Kochbuch.intent.action.PICTURE_AVAILABLE";
    }

    /** Re-reads all recipes from the server once to repair their category assignments. */
    public void fixCategories() throws ConnectionException, NotLoggedInException, InvalidResponseException {
        // Runs until appliedCategoriesFix is set. It downloads the full change set from version 0
        // and gives each recipe's category ids to remapIds, then rewrites the categories of the
        // matching local recipe when their count differs. Recipes for which findRecipeIdByUid
        // returns -1 are skipped. If parsing is aborted, the transaction is not marked successful
        // and the flag stays unset, so the fix runs again on the next call.
        if (preferences.getBoolean("appliedCategoriesFix", false)) {
            return;
        }
        HttpURLConnection connection = openGet("/syncs/changed/0");
        try {
            InputStream inputStream = connection.getInputStream();
            database.beginTransaction();
            try {
                if (parseXml(inputStream, 0L, new CookbookCallback() {
                    // The same map is passed to remapIds for every recipe of this run.
                    private final Map<Long, Long> categoryIds = new HashMap<>();

                    @Override
                    public boolean shouldAdd(Recipe recipe) {
                        database.remapIds(recipe.getCategoryIds(), categoryIds);
                        long recipeId = database.findRecipeIdByUid(recipe.getUid());
                        // Only the counts are compared; a local recipe with the same number of
                        // different categories keeps its current assignment.
                        if (recipeId != -1L
                                && database.getCategoryIds(recipeId).size() != recipe.getCategoryIds().size()) {
                            database.setRecipeCategories(recipeId, recipe.getCategoryIds());
                        }
                        // Returning true lets the parser go on to the next recipe.
                        return true;
                    }

                    @Override
                    public void onImages(List<Picture> pictures) {}

                    @Override
                    public void onCategories(List<Category> categories, String[] order) {}
                }) == null) {
                    return;
                }
                database.setTransactionSuccessful();
                // The flag is committed only after the transaction has been marked successful, so
                // a failure during parsing leaves the fix pending.
                preferences.edit().putBoolean("appliedCategoriesFix", true).commit();
            } finally {
                database.endTransaction();
            }
        } catch (IOException e) {
            Log.e("Synchronize", "IOException while getting changes to fix categories: " + e.getMessage(),
                    e.getCause());
            throw new InvalidResponseException("IOException while getting changes to fix categories: "
                    + e.getMessage(), e.getCause());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends a GET request and returns the "id" field of the JSON answer; a missing field or a body
     * that is not JSON becomes InvalidResponseException.
     */
    public String getAutoLoginId() throws ConnectionException, NotLoggedInException, InvalidResponseException {
        try {
            String response = requestString("/users/generateAutoLoginId.json");
            return new JSONObject(response).getString("id");
        } catch (JSONException e) {
            Log.e("Synchronize", "JSONException while getting auto login id: " + e.getMessage(), e.getCause());
            throw new InvalidResponseException("Parsing json", e);
        }
    }

    /**
     * Reads the static flag, so the answer is the same for every instance in the process.
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Thrown by push when pushData reports "newer_version_available"; the modified flags have
     * already been set back by then.
     */
    public static class NewerVersionAvailableException extends Exception {
        public NewerVersionAvailableException(String message) {
            super(message);
        }
    }

    /**
     * Thrown by checkLoggedIn when the server answers 403, after the static login flag has been
     * cleared.
     */
    public static class NotLoggedInException extends Exception {
        public NotLoggedInException(String message) {
            super(message);
        }
    }

    /**
     * Carries failures in reading or parsing a server answer, as well as error answers that are
     * refused.
     */
    public static class InvalidResponseException extends Exception {
        public InvalidResponseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Carries failures in opening or writing a connection, and login errors other than
     * "already_logged_in".
     */
    public static class ConnectionException extends Exception {
        public ConnectionException(String message, Throwable cause) {
            super(message, cause);
        }

        public ConnectionException(String message) {
            super(message);
        }
    }

    /** Accepts certificates trusted by the system or by the given key store. */
    public static class CombinedTrustManager implements X509TrustManager {
        /**
         * Passing null to TrustManagerFactory.init selects the system's default trust store. This
         * field is initialised before the constructor body runs.
         */
        private final X509TrustManager defaultTrustManager = createTrustManager(null);
        private final X509TrustManager customTrustManager;

        public CombinedTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
            customTrustManager = createTrustManager(keyStore);
        }

        /**
         * Takes the first trust manager of the default algorithm and casts it to X509TrustManager.
         */
        private X509TrustManager createTrustManager(KeyStore keyStore)
                throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            return (X509TrustManager) factory.getTrustManagers()[0];
        }

        /**
         * The custom manager is consulted only when the system check throws, and its
         * CertificateException is the one passed to the caller.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
            try {
                defaultTrustManager.checkClientTrusted(certificates, authType);
            } catch (CertificateException e) {
                customTrustManager.checkClientTrusted(certificates, authType);
            }
        }

        /**
         * A server chain is accepted if either the system store or the bundled certificate
         * validates it. When both reject it, the exception from the bundled-certificate check is
         * thrown.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
            try {
                defaultTrustManager.checkServerTrusted(certificates, authType);
            } catch (CertificateException e) {
                customTrustManager.checkServerTrusted(certificates, authType);
            }
        }

        /**
         * Returns the system issuers followed by the custom ones. Example: 150 system issuers and
         * 1 custom issuer give an array of 151 with the custom issuer last.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate[] defaultIssuers = defaultTrustManager.getAcceptedIssuers();
            X509Certificate[] customIssuers = customTrustManager.getAcceptedIssuers();
            X509Certificate[] certificates = Arrays.copyOf(defaultIssuers,
                    defaultIssuers.length + customIssuers.length);
            System.arraycopy(customIssuers, 0, certificates, defaultIssuers.length, customIssuers.length);
            return certificates;
        }
    }
}
