/*
 * Keeps participant recording sessions in the app's private files directory, one folder per random
 * UUID holding session.json, source.txt and numbered WAV takes, and exports them to a chosen
 * document tree, a public documents folder, or zip archives in the cache. Every public method that
 * changes a session synchronizes on one static lock and rereads session.json through readMetadata
 * before changing it, so a Session the caller holds may be stale; refresh copies the stored
 * mutable fields back into it. create builds and saves a session, load reconciles records with the
 * WAV files on disk and sets or clears completedAt, and commit stores a new take with its quality
 * record. The export paths sync, zip and repairZip write every take through withExportAudio and
 * add a manifest built by json(session, false).
 */
package org.garririx.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionStore {
    /**
     * Display name of the app's output folder; prepareRoot uses a picked folder with this name
     * directly and otherwise creates one inside it.
     */
    public static final String FOLDER = "ASR sentences audio folder";
    /**
     * Sentinel stored in outputRoot and remote that means the public documents folder rather than
     * a document tree URI; connect and sync branch on it.
     */
    static final String DOCUMENTS = "public-documents";
    /**
     * Preference key for the output root that newly created sessions record.
     */
    static final String NEXT_ROOT = "next_output_root";

    /**
     * Falls back to legacyRoot when next_output_root was never set.
     */
    String newSessionRoot() {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return preferences.getString(NEXT_ROOT, legacyRoot());
    }

    /**
     * Reads the older output_root preference and maps an empty value to DOCUMENTS; readMetadata
     * also uses it as the default for sessions saved without output_root.
     */
    private String legacyRoot() {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String value = preferences.getString("output_root", "");
        return value.isEmpty() ? DOCUMENTS : value;
    }
    /**
     * Application context, so the store keeps no reference to the Context that was passed in.
     */
    private final Context context;
    /**
     * The sessions directory under the app's files directory; each child directory is named by a
     * session UUID.
     */
    private final File root;
    /**
     * Static, so the lock is shared by every SessionStore instance in the process; all reads and
     * writes of session.json happen inside it, and the nested locking in save is fine because Java
     * monitors are reentrant.
     */
    private static final Object SESSION_LOCK = new Object();
    /**
     * Mutable in-memory copy of one session.json; sentence indexes are 0-based, while records and
     * repairs are keyed by the 1-based sentence number as a string.
     */
    public static final class Session {
        public String id;
        public String name;
        public int age;
        public String gender;
        public String country;
        public String textId;
        public String folder;
        public String source;
        public String created;
        public File dir;
        /**
         * Empty until connect binds the session; afterwards it holds DOCUMENTS or a document tree
         * URI string.
         */
        public String remote = "";
        public String outputRoot = "";
        /**
         * 0-based sentence whose opening was flagged as noisy, or -1 for none; json stores it
         * 1-based.
         */
        public int noisyTakeIndex = -1;
        public JSONObject project = new JSONObject();
        public JSONObject repairs = new JSONObject();
        /**
         * 0-based progress cursor.
         */
        public int index;
        /**
         * Completion time in milliseconds, or 0 while the session is not complete.
         */
        public long completedAt;
        public JSONArray sentences = new JSONArray();
        /**
         * Record per saved take, for example sentence index 0 under key "1".
         */
        public JSONObject records = new JSONObject();
        public int size() { return sentences.length(); }
        public boolean available(int sentence) {
            // A blank sentence counts as excluded; migrateExcluded writes those blanks.
            return sentence >= 0 && sentence < size() && !sentence(sentence).isEmpty();
        }
        /**
         * Number of sentences that need a take; load and commit compare it with count() to decide
         * completion.
         */
        public int requiredCount() {
            int count = 0;
            for (int i = 0; i < size(); i++) if (available(i)) count++;
            return count;
        }
        /**
         * Scans from the next index in the given direction and returns from itself when nothing is
         * found, which callers compare against. Example: with size 5 and sentences 2 and 3 blank,
         * neighbor(1, 1) returns 4 and neighbor(4, 1) returns 4.
         */
        public int neighbor(int from, int direction) {
            for (int i = from + direction; i >= 0 && i < size(); i += direction)
                if (available(i)) return i;
            return from;
        }
        /**
         * Clamps into 0..size-1, then prefers the nearest available sentence after it, then before
         * it. With no sentences, min(-1, preferred) is raised to 0 by max, nothing is available,
         * and 0 is returned.
         */
        int availableIndex(int preferred) {
            int clamped = Math.max(0, Math.min(size() - 1, preferred));
            if (available(clamped)) return clamped;
            int next = neighbor(clamped, 1);
            return next != clamped ? next : neighbor(clamped, -1);
        }
        /**
         * optString gives an empty string for a missing index, which available treats as
         * unavailable.
         */
        public String sentence(int index) { return sentences.optString(index); }
        /**
         * Takes are named by 1-based number, so index 0 is stored as 1.wav.
         */
        public File audio(int index) { return new File(dir, (index + 1) + ".wav"); }
        public boolean saved(int index) { return records.has(String.valueOf(index + 1)); }
        /**
         * Counts records, not available sentences.
         */
        public int count() { return records.length(); }
    }
    /**
     * Creates the sessions directory on first use.
     */
    public SessionStore(Context context) {
        this.context = context.getApplicationContext();
        this.root = new File(context.getFilesDir(), "sessions");
        root.mkdirs();
    }
    /**
     * Session text and JSON are always encoded as UTF-8.
     */
    private static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    // Reads a whole stream, refusing anything larger than 4 MB.
    public static byte[] read(InputStream in) throws IOException {
        // A null stream, as openInputStream may return, is reported as an unopenable file.
        if (in == null) throw new IOException("Cannot open file");
        // The try block closes the passed stream as well as the buffer.
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = input.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
                // Checked after each write, so at most one 16 KB buffer beyond the 4 MB limit is
                // held before the read fails.
                if (out.size() > 4 * 1024 * 1024) throw new IOException("File exceeds 4 MB");
            }
            return out.toByteArray();
        }
    }

    /**
     * Writes the whole array through DurableFile.write.
     */
    private static void atomic(File target, byte[] data) throws IOException {
        DurableFile.write(target, output -> output.write(data));
    }

    /**
     * Needs at least 500,000,000 bytes of usable space; exactly that amount passes.
     */
    static boolean hasNewSessionSpace(long available) {
        return available >= 500_000_000L;
    }

    /**
     * Runs entirely under the lock, so the duplicate-folder check and the directory creation
     * cannot interleave with another create.
     */
    public Session create(ScriptParser.Script parsed, String name, int age, String gender,
            String country, String textId) throws Exception {
        synchronized (SESSION_LOCK) {
            // "SESSION_SPACE" and the other short messages below act as codes for the caller.
            if (!hasNewSessionSpace(root.getUsableSpace())) throw new IOException("SESSION_SPACE");
            Session session = new Session();
            session.outputRoot = newSessionRoot();
            session.id = UUID.randomUUID().toString();
            session.name = name.trim();
            session.age = age;
            session.gender = gender;
            session.country = country.trim();
            session.textId = textId.trim();
            session.source = parsed.filename;
            // Fixed-width UTC timestamps compare as strings in time order, which the newest-first
            // sorting in list and findUsingText relies on; a new formatter is made per call.
            SimpleDateFormat created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            created.setTimeZone(TimeZone.getTimeZone("UTC"));
            session.created = created.format(new Date());
            // Joins country, text id, name, age and gender with underscores; gender and age are
            // not passed through safePart. For example "KE", "T1", "Ann", 30, "F" give
            // KE_T1_Ann_30_F if safePart leaves those values as they are.
            session.folder = ScriptParser.safePart(session.country) + "_"
                + ScriptParser.safePart(session.textId) + "_"
                + ScriptParser.safePart(session.name) + "_" + age + "_" + gender;
            // Compares case-insensitively against every session list can load; sessions list skips
            // as unreadable are not checked.
            for (Session existing : list())
                if (existing.folder.equalsIgnoreCase(session.folder)) throw new IOException("EXISTS");
            // The directory is named by the UUID, not the folder name, so readMetadata's id
            // pattern accepts it.
            session.dir = new File(root, session.id);
            // mkdirs also returns false for an existing directory; both cases are reported as
            // "SPACE".
            if (!session.dir.mkdirs()) throw new IOException("SPACE");
            for (String sentence : parsed.sentences) session.sentences.put(sentence);
            // The cursor starts at the first available sentence.
            session.index = session.availableIndex(0);
            session.project = ProjectProfile.snapshot(context);
            // Keeps the script's original bytes when the parser provides them, otherwise the UTF-8
            // encoding of the raw text.
            atomic(new File(session.dir, "source.txt"),
                parsed.sourceBytes == null ? bytes(parsed.raw) : parsed.sourceBytes);
            save(session);
            return session;
        }
    }

    /**
     * With internal true this builds the session.json content, adding cursor, remote and output
     * root; with internal false it builds the exported manifest, whose recordings are a rewritten
     * copy.
     */
    private JSONObject json(Session session, boolean internal) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("schema_version", 1);
        json.put("session_id", session.id);
        json.put("name", session.name);
        json.put("age", session.age);
        json.put("gender", session.gender);
        json.put("country", session.country);
        json.put("text_id", session.textId);
        json.put("folder", session.folder);
        json.put("source_file", session.source);
        json.put("created", session.created);
        // Counts only available sentences, not the length of the sentences array.
        json.put("sentence_count", session.requiredCount());

        // Finds one capture format shared by every record. Example: takes 1 and 2 in the same
        // format copy that format's fields to the top level; if take 2 differs, the mixed marker
        // and null fields are written instead; with no records STANDARD is used.
        CaptureFormat format = null;
        boolean comparable = true;
        for (int sentence = 0; sentence < session.size(); sentence++) {
            JSONObject result = session.records.optJSONObject(String.valueOf(sentence + 1));
            if (result == null) continue;
            CaptureFormat current = CaptureFormat.from(result);
            if (format == null) format = current;
            else if (!format.equals(current)) comparable = false;
        }
        if (format == null) format = CaptureFormat.STANDARD;
        if (comparable) {
            JSONObject recorded = format.json();
            java.util.Iterator<String> keys = recorded.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                json.put(key, recorded.get(key));
            }
        } else {
            json.put("encoding", "mixed; see each recording");
            json.put("sample_rate_hz", JSONObject.NULL);
            json.put("bits_per_sample", JSONObject.NULL);
            json.put("channels", JSONObject.NULL);
        }
        json.put("sentences", session.sentences);
        json.put("recordings", session.records);
        json.put("completed_at_ms", session.completedAt);
        json.put("project", session.project);
        json.put("repair_requests", session.repairs);
        // Stored 1-based; readMetadata subtracts 1, so an absent key reads back as -1.
        if (session.noisyTakeIndex >= 0)
            json.put("noisy_opening_sentence", session.noisyTakeIndex + 1);
        if (internal) {
            json.put("index", session.index);
            json.put("remote", session.remote);
            json.put("output_root", session.outputRoot);
        }
        if (!internal) {
            // Reparsing the string makes a separate copy, so the removals below leave
            // session.records untouched.
            JSONObject exported = new JSONObject(session.records.toString());
            java.util.Iterator<String> keys = exported.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String file = key + ".wav";
                JSONObject record = exported.getJSONObject(key);
                // Internal sync flags are dropped; file and wav_with_eq both name the numbered WAV
                // because exports write the EQ'd audio under that name, with the cutoff that
                // renderEq passes.
                record.remove("wav_without_eq");
                record.remove("pair_synced");
                record.remove("eq_root_synced");
                record.put("file", file)
                    .put("wav_with_eq", file)
                    .put("export_eq_cutoff_hz", SessionMicrophone.CUTOFF_HZ);
            }
            json.put("recordings", exported);
        }
        return json;
    }

    /**
     * Refuses when the session directory is gone, so a stale Session left after deleteLocal cannot
     * recreate files there.
     */
    public void save(Session session) throws Exception {
        synchronized (SESSION_LOCK) {
        if (!session.dir.isDirectory()) throw new IOException("Session no longer exists");
        atomic(new File(session.dir, "session.json"), bytes(json(session, true).toString(2)));
        }
    }

    /**
     * Callers hold SESSION_LOCK. The pattern allows only 36 lowercase hex digits and hyphens, so
     * the id has no separators or dots and names a direct child of root.
     */
    private Session readMetadata(String id) throws Exception {
        if (!id.matches("[a-f0-9-]{36}")) throw new IOException("Invalid session");
        Session session = new Session();
        session.dir = new File(root, id);
        JSONObject json = new JSONObject(new String(
            DurableFile.read(new File(session.dir, "session.json")), StandardCharsets.UTF_8));
        session.id = id;
        // Required fields use get methods and throw JSONException when missing; the later fields
        // use opt methods with defaults.
        session.name = json.getString("name");
        session.age = json.getInt("age");
        session.gender = json.getString("gender");
        session.country = json.getString("country");
        session.textId = json.getString("text_id");
        session.folder = json.getString("folder");
        session.source = json.getString("source_file");
        session.created = json.getString("created");
        session.sentences = json.getJSONArray("sentences");
        session.records = json.getJSONObject("recordings");
        session.remote = json.optString("remote");
        session.outputRoot = json.optString("output_root", legacyRoot());
        // Clamped into 0..size-1; with no sentences size-1 is -1 and max raises it to 0.
        session.index = Math.max(0, Math.min(json.optInt("index"), session.size() - 1));
        session.completedAt = json.optLong("completed_at_ms");
        session.project = json.optJSONObject("project");
        if (session.project == null) session.project = new JSONObject();
        session.repairs = json.optJSONObject("repair_requests");
        if (session.repairs == null) session.repairs = new JSONObject();
        // When the strict_padding setting (default true) is off, the stored noisy sentence is read
        // as -1, and a later save then writes no noisy_opening_sentence.
        session.noisyTakeIndex = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getBoolean("strict_padding", true)
            ? json.optInt("noisy_opening_sentence", 0) - 1 : -1;
        // Migration runs before the cursor is adjusted because blanking sentences changes which
        // ones are available.
        boolean changed = migrateExcluded(session);
        // Keep the progress cursor on a sentence the review rules allow.
        session.index = ReviewFlags.allowedIndex(context, session, session.index);
        // Only a migration writes back here.
        if (changed) save(session);
        return session;
    }

    /**
     * The excluded set is indexed by 1-based sentence number. Returns true only when sentences
     * were blanked, their records removed and source.txt replaced.
     */
    private boolean migrateExcluded(Session session) throws Exception {
        BitSet excluded = BundledScripts.excluded(context, session.textId);
        // Only full-length 300-sentence sessions of a script with exclusions are migrated.
        if (excluded == null || session.size() != 300) return false;
        // 0-based index of the first excluded sentence. If no bit from 1 up is set, nextSetBit
        // returns -1, giving -2, and available(-2) is false, so nothing is migrated.
        int firstExcluded = excluded.nextSetBit(1) - 1;
        // Already migrated once the first excluded sentence is blank.
        if (!session.available(firstExcluded)) return false;
        ScriptParser.Script current = BundledScripts.find(context, session.textId);
        // Every non-excluded sentence must equal the bundled script text exactly; any difference
        // leaves the session as it is.
        for (int sentence = 0; sentence < session.size(); sentence++)
            if (!excluded.get(sentence + 1)
                && !session.sentence(sentence).equals(current.sentences.get(sentence))) return false;
        // For each excluded number the sentence is blanked and its record and repair request
        // dropped, and a noisy marker pointing at it is cleared; the WAV files are not deleted
        // here.
        for (int number = excluded.nextSetBit(1); number >= 0; number = excluded.nextSetBit(number + 1)) {
            session.sentences.put(number - 1, "");
            session.records.remove(String.valueOf(number));
            session.repairs.remove(String.valueOf(number));
            if (session.noisyTakeIndex == number - 1) session.noisyTakeIndex = -1;
        }
        // source.txt is replaced with the bundled script so it matches the blanked sentences.
        atomic(new File(session.dir, "source.txt"), current.sourceBytes);
        return true;
    }

    /**
     * Only the mutable fields are copied; identity fields such as name and folder stay as loaded.
     * readMetadata may itself save a migration.
     */
    private void refresh(Session target) throws Exception {
        // Reread the stored state so changes saved since this copy was loaded are kept.
        Session snapshot = readMetadata(target.id);
        target.sentences = snapshot.sentences;
        target.noisyTakeIndex = snapshot.noisyTakeIndex;
        target.records = snapshot.records;
        target.repairs = snapshot.repairs;
        target.completedAt = snapshot.completedAt;
        target.remote = snapshot.remote;
        target.outputRoot = snapshot.outputRoot;
        target.index = snapshot.index;
    }

    /**
     * Changes the stored copy, moving its cursor to the sentence and clearing completion, then
     * mirrors only noisyTakeIndex and completedAt into the caller's copy; target.index is left
     * unchanged.
     */
    void rejectNoisyTake(Session target, int sentence) throws Exception {
        synchronized (SESSION_LOCK) {
            Session session = readMetadata(target.id);
            session.noisyTakeIndex = sentence;
            session.index = sentence;
            session.completedAt = 0;
            save(session);
            target.noisyTakeIndex = sentence;
            target.completedAt = 0;
        }
    }

    /**
     * Reads without the WAV reconciliation that load performs.
     */
    public Session metadata(String id) throws Exception {
        synchronized (SESSION_LOCK) { return readMetadata(id); }
    }

    /**
     * The requested sentence passes through allowedIndex, so the returned and stored index may
     * differ from the one asked for.
     */
    public int position(String id, int sentence) throws Exception {
        synchronized (SESSION_LOCK) {
            Session session = readMetadata(id);
            session.index = ReviewFlags.allowedIndex(context, session, sentence);
            save(session);
            return session.index;
        }
    }

    /**
     * Does nothing when the sentence has no record.
     */
    public void clearWordError(String id, int sentence) throws Exception {
        synchronized (SESSION_LOCK) {
            Session session = readMetadata(id);
            JSONObject record = session.records.optJSONObject(String.valueOf(sentence + 1));
            if (record == null) return;
            record.remove("word_check_error");
            save(session);
        }
    }

    /**
     * The error is stored only if the record is still the take the check started on; sameTake
     * returns false for a missing record, so latest is never null when it is used.
     */
    public void wordFailure(String id, int sentence, JSONObject original, String message)
        throws Exception {
        synchronized (SESSION_LOCK) {
            Session session = readMetadata(id);
            JSONObject latest = session.records.optJSONObject(String.valueOf(sentence + 1));
            if (!sameTake(original, latest)) return;
            latest.put("word_check_error", message);
            save(session);
        }
    }

    /**
     * Reconciles each available sentence's record with its WAV file, upgrades old records, sets or
     * clears completedAt, and saves only when something changed.
     */
    public Session load(String id) throws Exception {
        synchronized (SESSION_LOCK) {
            Session session = readMetadata(id);
            boolean changed = false;
            for (int sentence = 0; sentence < session.size(); sentence++) {
                if (!session.available(sentence)) continue;
                File audio = session.audio(sentence);
                // Recovery runs before the validity check so the check sees the recovered file.
                DurableFile.recover(audio);
                String number = String.valueOf(sentence + 1);
                if (Wav.valid(audio)) {
                    JSONObject existing = session.records.optJSONObject(number);
                    // The record is trusted only when both modification time and size match the
                    // file; a missing field defaults to -1 and never matches.
                    if (existing != null && existing.optLong("audio_modified_ms", -1) == audio.lastModified()
                        && existing.optLong("audio_bytes", -1) == audio.length()) {
                        // Records below padding noise version 1 are upgraded from the audio; if
                        // analysis fails, the record is kept and only a warning is logged.
                        if (existing.optInt("padding_noise_version") < 1) try {
                            PaddingNoise.read(audio).writeTo(existing, true);
                            changed = true;
                        } catch (IOException ex) {
                            Log.w("ASR", "Quiet-edge analysis unavailable; saved audio preserved", ex);
                        }
                        continue;
                    }
                    // The record is missing or doesn't match the file on disk; rebuild it from the audio.
                    AudioQuality quality = analyze(audio);
                    // The gain used while recording is unknown for recovered audio.
                    quality.recordingGainKnown = false;
                    JSONObject recovered = qualityRecord(
                        quality, "recovered", audio, sentence);
                    recovered.put("recovered", true);
                    session.records.put(number, recovered);
                    changed = true;
                }
                else if (session.records.has(number)) {
                    session.records.remove(number);
                    changed = true;
                }
            }
            if (ReviewFlags.firstRequired(context, session) >= 0 && session.completedAt != 0) {
                // A session with sentences still needing attention is not complete.
                session.completedAt = 0;
                changed = true;
            }
            session.index = ReviewFlags.allowedIndex(context, session, session.index);
            // Completion needs nothing still required, no existing completion time, a record for
            // every available sentence, and at least one sentence.
            if (ReviewFlags.firstRequired(context, session) < 0 && session.completedAt == 0
                && session.count() == session.requiredCount() && session.size() > 0) {
                // Completion time is the latest recording time.
                java.util.Iterator<String> keys = session.records.keys();
                while (keys.hasNext())
                    session.completedAt = Math.max(session.completedAt,
                        session.records.optJSONObject(keys.next()).optLong("recorded_at_ms"));
                // Marked changed only if some record has a positive recorded_at_ms.
                changed |= session.completedAt > 0;
            }
            if (changed) save(session);
            return session;
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed id; the canonical parent
     * check then requires the session to be a direct child of root.
     */
    void deleteLocal(String id) throws Exception {
        synchronized (SESSION_LOCK) {
        UUID.fromString(id);
        File session = new File(root, id).getCanonicalFile();
        if (!root.getCanonicalFile().equals(session.getParentFile()) || !session.isDirectory())
            throw new IOException("Unknown session");
        // Rename first so a partial recursive delete never leaves a half-removed session in place.
        File doomed = new File(context.getCacheDir(), "deleted-session-" + UUID.randomUUID());
        // The session directory is renamed into the cache directory before removal; a failed
        // rename leaves it in place and throws.
        if (!session.renameTo(doomed)) throw new IOException("Could not remove session");
        // The canonical path of the renamed directory bounds every deletion in removeTree.
        removeTree(doomed, doomed.getCanonicalPath());
        }
    }

    /**
     * Deletes depth-first because a directory must be empty before it can be deleted; any entry
     * whose canonical path resolves outside the expected root stops the removal with an exception.
     */
    private static void removeTree(File file, String expectedRoot) throws IOException {
        String path = file.getCanonicalPath();
        if (!path.equals(expectedRoot) && !path.startsWith(expectedRoot + File.separator))
            throw new IOException("Unexpected path");
        File[] children = file.listFiles();
        if (children != null) for (File child : children) removeTree(child, expectedRoot);
        if (!file.delete()) throw new IOException("Could not clear session files");
    }

    /**
     * Loads every session directory, newest first by created time; sessions that fail to load are
     * skipped silently, and load may rewrite their session.json.
     */
    public List<Session> list() {
        synchronized (SESSION_LOCK) {
        List<Session> sessions = new ArrayList<>();
        File[] dirs = root.listFiles();
        if (dirs != null) for (File dir : dirs) if (dir.isDirectory())
            try { sessions.add(load(dir.getName())); } catch (Exception ignored) {}
        Collections.sort(sessions, (a, b) -> b.created.compareTo(a.created));
        return sessions;
        }
    }

    /**
     * Unlike list, any unreadable UUID-named directory fails the whole check; directories with
     * other names are skipped, and only matching sessions are fully loaded.
     */
    public List<Session> findUsingText(ScriptParser.Script script) throws IOException {
        synchronized (SESSION_LOCK) {
        List<Session> sessions = new ArrayList<>();
        File[] directories = root.listFiles();
        if (directories == null) throw new IOException("SESSION_CHECK");
        for (File directory : directories) if (directory.isDirectory()
            && directory.getName().matches("[a-f0-9-]{36}")) {
            // A folder that can't be read can't be ruled out, so the whole check fails.
            try {
                Session metadata = readMetadata(directory.getName());
                if (ScriptReuse.matches(script, metadata))
                    sessions.add(load(metadata.id));
            } catch (Exception e) {
                throw new IOException("SESSION_CHECK", e);
            }
        }
        Collections.sort(sessions, (a, b) -> b.created.compareTo(a.created));
        return sessions;
        }
    }

    /**
     * Validates, keeps an unfiltered original when filtering was applied, writes and verifies the
     * main take, saves the record, and only then deletes the temporary files and the previous
     * take's original. A failure before save leaves the earlier take's files in place.
     */
    public void commit(Session session, int sentence, File temporary, AudioQuality quality,
            String audioSource) throws Exception {
        synchronized (SESSION_LOCK) {
        // Refreshing first keeps records written through other paths from being overwritten by
        // this copy.
        refresh(session);
        if (!session.available(sentence)) throw new IOException("Unavailable sentence");
        if (!Wav.valid(temporary)) throw new IOException("Invalid WAV");
        String takeId = UUID.randomUUID().toString();
        JSONObject previous = session.records.optJSONObject(String.valueOf(sentence + 1));
        // Resolved from the previous record before it is replaced, so its file can be deleted once
        // the new take is saved.
        File oldOriginal = original(session, previous);
        if (quality.highPassHz > 0) {
            // Keep the unfiltered take alongside the filtered one.
            File temp = SessionMicrophone.originalOf(temporary);
            Wav.Info temporaryInfo = Wav.info(temp);
            Wav.Info mainInfo = Wav.info(temporary);
            if (temporaryInfo.frames != mainInfo.frames || !temporaryInfo.format.equals(mainInfo.format))
                throw new IOException("Invalid original WAV");
            // Named by the new take id, so it never overwrites the previous take's original.
            File original = new File(session.dir, "original-" + takeId + ".wav");
            DurableFile.write(original, output -> {
                try (InputStream input = new FileInputStream(temp)) { copy(input, output); }
            });
        }
        File destination = session.audio(sentence);
        DurableFile.write(destination, output -> {
            try (InputStream input = new FileInputStream(temporary)) { copy(input, output); }
        });
        // The copied file is checked again before its record is written.
        if (!Wav.valid(session.audio(sentence))) throw new IOException("WAV verification failed");
        JSONObject record = qualityRecord(quality, audioSource, session.audio(sentence), sentence);
        // A new take for the noisy sentence clears that mark.
        if (session.noisyTakeIndex == sentence) session.noisyTakeIndex = -1;
        record.put("take_id", takeId);
        if (quality.highPassHz > 0)
            record.put("high_pass_hz", quality.highPassHz)
                .put("high_pass_db_per_octave", 6);
        // Project settings as they were when this take was recorded.
        record.put("project", ProjectProfile.snapshot(context));
        // A take recorded while a repair is pending is flagged as the replacement.
        if (session.repairs.has(String.valueOf(sentence + 1)))
            record.put("repair_replacement", true);
        session.records.put(String.valueOf(sentence + 1), record);
        // completedAt is cleared while anything is still required and set only on the transition
        // to a full set of takes.
        if (ReviewFlags.firstRequired(context, session) >= 0)
            session.completedAt = 0;
        else if (session.completedAt == 0 && session.count() == session.requiredCount())
            session.completedAt = System.currentTimeMillis();
        save(session);
        temporary.delete();
        if (quality.highPassHz > 0)
            SessionMicrophone.originalOf(temporary).delete();
        if (oldOriginal != null) oldOriginal.delete();
        }
    }

    /**
     * Returns null when there is no record or no high-pass filter; UUID.fromString throws if
     * take_id is not UUID-shaped.
     */
    private static File original(Session session, JSONObject record) {
        if (record == null || record.optInt("high_pass_hz") == 0) return null;
        return new File(session.dir, "original-" + UUID.fromString(record.optString("take_id"))
            + ".wav");
    }

    /**
     * Renders at the input file's sample rate with CUTOFF_HZ as the second argument, matching
     * export_eq_cutoff_hz; the remaining arguments are all zero.
     */
    private static void renderEq(File input, File output) throws IOException {
        new ReviewFilter(Wav.info(input).format.rate, SessionMicrophone.CUTOFF_HZ, 0, 0, 0, 0, 0, 0).render(input, output);
    }

    /**
     * Chooses what to play: the kept original without eqRoot, the main take when it has an
     * original and eqRoot is set, the main take for unfiltered takes without eqRoot, and a freshly
     * EQ-rendered copy for unfiltered takes with eqRoot.
     */
    PlaybackWaveform participantPlayback(Session session, int sentence, boolean eqRoot)
        throws IOException {
        File main = session.audio(sentence);
        File original = original(session, session.records.optJSONObject((sentence + 1) + ""));
        File source = original != null && !eqRoot ? original : main;
        if (original != null || !eqRoot) return PlaybackWaveform.read(source);

        // Takes without a kept original get the export EQ applied into a temporary copy.
        File temporary = File.createTempFile("eq-listen-", ".wav", context.getCacheDir());
        // After ownTemporarySource the waveform owns the temporary file, so it is deleted here
        // only if rendering or reading fails first.
        boolean playbackOwnsTemporary = false;
        try {
            renderEq(main, temporary);
            PlaybackWaveform waveform = PlaybackWaveform.read(temporary);
            waveform.ownTemporarySource();
            playbackOwnsTemporary = true;
            return waveform;
        } finally {
            if (!playbackOwnsTemporary) temporary.delete();
        }
    }

    /**
     * High-passed takes are written as they are; other takes go through renderEq into a temporary
     * file that is deleted afterwards. getJSONObject throws for a sentence without a record.
     */
    private void withExportAudio(Session session, int sentence, AudioWriter writer)
        throws Exception {
        File main = session.audio(sentence);
        JSONObject record = session.records.getJSONObject(String.valueOf(sentence + 1));
        if (record.optInt("high_pass_hz") > 0) {
            writer.write(main);
            return;
        }
        File temporary = File.createTempFile("eq-export-", ".wav", context.getCacheDir());
        try {
            renderEq(main, temporary);
            writer.write(temporary);
        } finally {
            temporary.delete();
        }
    }

    /**
     * Allows the export lambdas to throw checked exceptions.
     */
    private interface AudioWriter { void write(File audio) throws Exception; }

    /**
     * The caller closes the zip stream; only the entry is closed here.
     */
    private static void zipWav(ZipOutputStream zip, String entry, File source) throws IOException {
        zip.putNextEntry(new ZipEntry(entry));
        try (InputStream input = new FileInputStream(source)) { copy(input, zip); }
        zip.closeEntry();
    }

    /**
     * Entries sit under the session folder, for example KE_T1_Ann_30_F/3.wav.
     */
    private void zipAudio(ZipOutputStream zip, Session session, int sentence) throws Exception {
        String name = (sentence + 1) + ".wav";
        withExportAudio(session, sentence,
            eq -> zipWav(zip, session.folder + "/" + name, eq));
    }

    /**
     * Starts from the file's format fields and adds the measurements, sync flag, recording time,
     * and the modification time and size that load and sameTake use to detect a changed file.
     */
    private JSONObject qualityRecord(AudioQuality quality, String source, File audio,
            int sentence) throws JSONException, IOException {
        JSONObject json = Wav.info(audio).format.json();
        json.put("file", (sentence + 1) + ".wav");
        json.put("duration_seconds", Wav.info(audio).seconds());
        json.put("peak_dbfs", quality.peakDb());
        json.put("peak_samples_16bit", quality.peakSamples());
        json.put("rms_dbfs", quality.rmsDb());
        json.put("clipped_samples", quality.clipped);
        json.put("possible_plosive", quality.possiblePlosive);
        json.put("too_quiet", quality.tooQuiet());
        json.put("noisy_padding", quality.noisyPadding());
        json.put("audio_source", source);
        // A new record is always unsynced so the next sync uploads it.
        json.put("synced", false);
        json.put("recorded_at_ms", System.currentTimeMillis());
        json.put("audio_modified_ms", audio.lastModified());
        json.put("audio_bytes", audio.length());
        // finish runs before the padding noise and speech fields are read.
        quality.finish();
        quality.paddingNoise.writeTo(json, false);
        // scanForReview upgrades records below version 2.
        json.put("quality_version", 2);
        json.put("speech_in_intro", quality.padding.introSpeech);
        json.put("speech_in_tail", quality.padding.tailSpeech);
        json.put("plosive_seconds", quality.plosiveSeconds);
        // Unknown gain is stored as null rather than as a measured value.
        json.put("recording_gain_db", quality.recordingGainKnown ? quality.recordingGainDb
            : JSONObject.NULL);
        json.put("input_clipped_samples", quality.recordingGainKnown
            ? quality.inputClippedSamples : JSONObject.NULL);
        // An unmeasured input peak, held as NaN, is stored as null.
        json.put("input_peak_dbfs", Double.isNaN(quality.inputPeakDb) ? JSONObject.NULL
            : quality.inputPeakDb);
        // As with input_clipped_samples, the count is only meaningful when the gain is known.
        json.put("gain_clipped_samples", quality.recordingGainKnown
            ? quality.gainClippedSamples : JSONObject.NULL);
        return json;
    }

    // Measures a saved WAV file in 20 ms blocks, flagging the last second as the tail.
    private AudioQuality analyze(File audio) throws IOException {
        try (Wav.Reader reader = new Wav.Reader(audio)) {
            AudioQuality quality = new AudioQuality(reader.info.format);
            // rate/50 frames is 20 ms; at 48000 Hz that is 960 frames per read, times the channel
            // count in the buffer.
            int frames = reader.info.format.rate / 50;
            double[] samples = new double[frames * reader.info.format.channels];
            // A block is flagged as tail once quality.samples has reached the total frames minus
            // one second of frames.
            for (int read; (read = reader.read(samples)) > 0;) quality.accept(
                samples, read, quality.samples >= reader.info.frames - reader.info.format.rate);
            quality.finish();
            return quality;
        }
    }

    /**
     * Loads the session first, then re-analyzes only records below quality version 2, filling in
     * intro and tail speech and plosive time without touching other measurements.
     */
    public Session scanForReview(String id) throws Exception {
        synchronized (SESSION_LOCK) {
        Session session = load(id);
        boolean changed = false;
        for (int sentence = 0; sentence < session.size(); sentence++) {
            JSONObject record = session.records.optJSONObject(String.valueOf(sentence + 1));
            if (record == null || record.optInt("quality_version") >= 2) continue;
            AudioQuality quality = analyze(session.audio(sentence));
            quality.finish();
            record.put("speech_in_intro", quality.padding.introSpeech);
            record.put("speech_in_tail", quality.padding.tailSpeech);
            record.put("plosive_seconds", quality.plosiveSeconds);
            record.put("quality_version", 2);
            changed = true;
        }
        if (changed) save(session);
        return session;
        }
    }

    /**
     * The result is stored only if the record is still the checked take and the file on disk still
     * has its recorded modification time and size; sameTake fails first when the record is
     * missing.
     */
    public void wordResult(String id, int sentence, JSONObject checkedTake, JSONObject result)
        throws Exception {
        synchronized (SESSION_LOCK) {
            Session session = readMetadata(id);
            JSONObject record = session.records.optJSONObject(String.valueOf(sentence + 1));
            if (!sameTake(checkedTake, record) || !Wav.valid(session.audio(sentence))
                    || session.audio(sentence).lastModified() != record.optLong("audio_modified_ms")
                    || session.audio(sentence).length() != record.optLong("audio_bytes"))
                throw new IOException("Recording changed. Check the new take instead.");
            record.put("word_check", result);
            record.remove("word_check_error");
            // Speech recognized in the padding marks that padding as containing speech.
            if (result.optBoolean("recognized_speech_in_intro")) record.put("speech_in_intro", true);
            if (result.optBoolean("recognized_speech_in_tail")) record.put("speech_in_tail", true);
            // A new word check result replaces any earlier word review.
            JSONObject reviewed = record.optJSONObject("reviewed");
            if (reviewed != null) reviewed.remove("words");
            save(session);
        }
    }

    /**
     * Missing values compare as empty or 0, so two records both lacking take_id still match when
     * their modification time and size agree.
     */
    static boolean sameTake(JSONObject first, JSONObject second) {
        return first != null && second != null
                && first.optString("take_id").equals(second.optString("take_id"))
                && first.optLong("audio_modified_ms") == second.optLong("audio_modified_ms")
                && first.optLong("audio_bytes") == second.optLong("audio_bytes");
    }

    /**
     * Each issue is stamped with the current time; stamps for other issues are kept and a repeated
     * issue is restamped.
     */
    public void reviewed(String id, int sentence, JSONObject checkedTake, List<String> issues)
        throws Exception {
        synchronized (SESSION_LOCK) {
            Session session = readMetadata(id);
            JSONObject record = session.records.optJSONObject(String.valueOf(sentence + 1));
            if (!sameTake(checkedTake, record) || !Wav.valid(session.audio(sentence))
                    || session.audio(sentence).lastModified() != record.optLong("audio_modified_ms")
                    || session.audio(sentence).length() != record.optLong("audio_bytes"))
                throw new IOException("Recording changed. Listen to the new take.");
            // record is non-null here because sameTake failed otherwise.
            JSONObject reviewed = record.optJSONObject("reviewed");
            if (reviewed == null) reviewed = new JSONObject();
            for (String issue : issues)
                // Repair requests are tracked separately by requestRepairs.
                if (!issue.equals("repair")) reviewed.put(issue, System.currentTimeMillis());
            record.put("reviewed", reviewed);
            save(session);
        }
    }

    /**
     * Sentence numbers are 0-based. An invalid one throws before save, so no part of the request
     * is stored.
     */
    public void requestRepairs(String id, Set<Integer> sentences) throws Exception {
        synchronized (SESSION_LOCK) {
        Session session = load(id);
        for (int sentence : sentences) {
            if (!session.available(sentence)) throw new IOException("Invalid sentence number.");
            String key = String.valueOf(sentence + 1);
            // The request time is kept per 1-based sentence number.
            session.repairs.put(key, System.currentTimeMillis());
            JSONObject record = session.records.optJSONObject(key);
            if (record != null) {
                // Mark the current take as needing a replacement.
                record.put("repair_requested", true);
                // Clearing repair_replacement means an earlier replacement take no longer counts
                // as the fix.
                record.remove("repair_replacement");
            }
        }
        save(session);
        }
    }

    /**
     * Every chosen sentence is checked before the archive is created; the output name joins the
     * folder name and the current milliseconds.
     */
    public File repairZip(String id, Set<Integer> sentences) throws Exception {
        synchronized (SESSION_LOCK) {
        Session session = load(id);
        if (sentences.isEmpty())
            throw new IOException("Choose at least one replacement.");
        for (int sentence : sentences) if (!session.available(sentence)
            || !Wav.valid(session.audio(sentence)))
            throw new IOException("A replacement is missing or invalid.");
        File shares = new File(context.getCacheDir(), "shares");
        shares.mkdirs();
        File output = new File(shares, session.folder + "_replacements_" + System.currentTimeMillis()
            + ".zip");
        JSONArray included = new JSONArray();
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(
            new FileOutputStream(output)))) {
            for (int sentence : sentences) {
                // Sentence numbers in the manifest are 1-based.
                included.put(sentence + 1);
                zipAudio(zip, session, sentence);
            }
            // The full export manifest with two fields added that mark it as a partial replacement
            // set.
            JSONObject manifest = json(session, false);
            manifest.put("export_type", "replacements");
            manifest.put("included_sentences", included);
            zip.putNextEntry(new ZipEntry(session.folder + "/replacement-manifest.json"));
            zip.write(bytes(manifest.toString(2)));
            zip.closeEntry();
        } catch (Exception e) {
            output.delete();
            throw e;
        }
        return output;
        }
    }

    /**
     * Neither stream is closed here; callers own both.
     */
    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        for (int n; (n = input.read(buffer)) != -1;) output.write(buffer, 0, n);
    }
    public Uri documentRoot(Uri tree) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
    }
    /**
     * Maps display name to document URI; when names repeat, the child returned last wins. A null
     * cursor means the folder cannot be queried.
     */
    private Map<String, Uri> children(Uri parent) throws IOException {
        Map<String, Uri> values = new HashMap<>();
        Uri query = DocumentsContract.buildChildDocumentsUriUsingTree(parent, DocumentsContract.getDocumentId(parent));
        try (Cursor cursor = context.getContentResolver().query(query,
            new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (cursor == null) throw new IOException("Folder unavailable");
            while (cursor.moveToNext()) values.put(cursor.getString(1),
                DocumentsContract.buildDocumentUriUsingTree(parent, cursor.getString(0)));
        }
        return values;
    }
    /**
     * An existing child with the same display name is returned as is.
     */
    private Uri mkdir(Uri parent, String name) throws Exception {
        Uri existing = children(parent).get(name);
        if (existing != null) return existing;
        Uri created = DocumentsContract.createDocument(
            context.getContentResolver(), parent, DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (created == null) throw new IOException("Cannot create folder");
        return created;
    }
    /**
     * rootName stays empty when the name cannot be queried, which leads to creating the app
     * folder.
     */
    public Uri prepareRoot(Uri tree) throws Exception {
        Uri root = documentRoot(tree);
        String rootName = "";
        try (Cursor cursor = context.getContentResolver().query(root,
            new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) rootName = cursor.getString(0);
        }
        // Use the selected folder if it already is the app's folder; otherwise create that folder inside it.
        return FOLDER.equals(rootName) ? root : mkdir(root, FOLDER);
    }
    /**
     * Binds the session to an output folder once; a session already connected returns at once, and
     * the folder must be the output root recorded when the session was created.
     */
    public void connect(Session session, Uri root) throws Exception {
        synchronized (SESSION_LOCK) {
        refresh(session);
        if (!session.remote.isEmpty()) return;
        if (!root.toString().equals(session.outputRoot)) throw new IOException("Incorrect session folder");
        // The public documents target needs no tree folder, only the sentinel as remote.
        if (DOCUMENTS.equals(session.outputRoot)) {
            session.remote = DOCUMENTS;
            save(session);
            return;
        }
        Map<String, Uri> rootChildren = children(root);
        String folder = session.folder;
        Uri existing = rootChildren.get(folder);
        // A folder with the session's name may belong to another session, so its manifest must
        // carry this session id.
        if (existing != null && !existing.toString().equals(session.remote)) {
            // Reuse an existing folder only if its manifest names this session.
            Uri manifest = children(existing).get("manifest.json");
            boolean provenMine = false;
            // Unparseable manifest JSON counts as not proven; read errors propagate.
            if (manifest != null) try {
                JSONObject existingJson = new JSONObject(new String(read(context.getContentResolver()
                    .openInputStream(manifest)), StandardCharsets.UTF_8));
                provenMine = session.id.equals(existingJson.optString("session_id"));
            } catch (JSONException ignored) { }
            if (!provenMine) {
                // Falls back to the folder name plus the session id, such as KE_T1_Ann_30_F_
                // followed by the UUID.
                folder = session.folder + "_" + session.id;
                existing = rootChildren.get(folder);
            }
        }
        if (existing != null && existing.toString().equals(session.remote)) return;
        Uri target = existing == null ? mkdir(root, folder) : existing;
        session.remote = target.toString();
        // A new folder holds none of the takes, so every record is marked for upload again.
        java.util.Iterator<String> keys = session.records.keys();
        while (keys.hasNext()) session.records.getJSONObject(keys.next()).put("synced", false);
        save(session);
        }
    }
    /**
     * Creates the document when missing and records it in the caller's map so later lookups in the
     * same sync see it; mode "wt" truncates existing content. The input is closed in every case.
     */
    private void writeDoc(Uri parent, Map<String, Uri> children, String name, String mime, InputStream input)
        throws Exception {
        try (InputStream source = input) {
            Uri document = children.get(name);
            if (document == null) {
                document = DocumentsContract.createDocument(context.getContentResolver(), parent, mime, name);
                if (document == null) throw new IOException("Cannot create file");
                children.put(name, document);
            }
            try (OutputStream output = context.getContentResolver().openOutputStream(document, "wt")) {
                if (output == null) throw new IOException("Cannot write file");
                copy(source, output);
            }
        }
    }

    /**
     * Uses the URI that renameDocument returns, since a rename may change the document URI.
     */
    private Uri rename(Uri document, String name) throws IOException {
        Uri renamed = DocumentsContract.renameDocument(
            context.getContentResolver(), document, name);
        if (renamed == null) throw new IOException("Could not rename " + name);
        return renamed;
    }

    /**
     * Writes name.pending, compares its read-back SHA-256 with the hash of the local file, moves
     * any current copy to name.previous, renames the staged copy into place, then deletes the
     * backup.
     */
    private void saveVerifiedAudio(Uri parent, Map<String, Uri> children, String name, File source)
        throws Exception {
        String staged = name + ".pending", backupName = name + ".previous";
        Uri current = children.get(name), backup = children.get(backupName);
        if (backup != null && current == null) {
            // An interrupted save left only the backup; restore it under the real name.
            current = rename(backup, name);
            backup = null;
        }
        // DigestInputStream hashes the source while it is copied, so the local file is read only
        // once.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new DigestInputStream(new FileInputStream(source), digest)) {
            writeDoc(parent, children, staged, "application/octet-stream", input);
        }
        // writeDoc added the staged document to the map.
        Uri remote = children.get(staged);
        if (!Arrays.equals(digest.digest(), documentDigest(remote)))
            throw new IOException("Documents copy incomplete");
        // An older backup is removed first so the current copy can take the backup name.
        if (backup != null && !DocumentsContract.deleteDocument(context.getContentResolver(), backup))
            throw new IOException("Could not replace previous copy");
        if (current != null) backup = rename(current, backupName);
        try {
            // Swap in the verified copy; if that fails, put the previous copy back.
            children.put(name, rename(remote, name));
        } catch (Exception e) {
            if (backup != null) rename(backup, name);
            throw e;
        }
        if (backup != null) DocumentsContract.deleteDocument(context.getContentResolver(), backup);
    }
    /**
     * Strips any directory part, accepting either separator, replaces control characters and
     * colons, and keeps only names ending in .txt with something before the extension. Example:
     * C:\scripts\t1.txt gives t1.txt, while .txt has length 4 and becomes assignment.txt.
     */
    private static String scriptFilename(Session session) {
        String source = session.source.replace('\\', '/');
        source = source.substring(source.lastIndexOf('/') + 1).replaceAll("[\\p{Cntrl}:]", "_");
        return source.toLowerCase(Locale.ROOT).endsWith(".txt") && source.length() > 4
            ? source : "assignment.txt";
    }
    /**
     * Uploads unsynced takes, the script and the manifest to the connected target, either the
     * public documents folder or a document tree, and saves the updated sync flags at the end.
     */
    public void sync(Session session) throws Exception {
        synchronized (SESSION_LOCK) {
        refresh(session);
        if (session.remote.isEmpty()) throw new IOException("No output folder");
        if (DOCUMENTS.equals(session.remote)) {
            PublicSessionFolder documents = new PublicSessionFolder(context, session);
            for (int sentence = 0; sentence < session.size(); sentence++) {
                if (!session.saved(sentence)) continue;
                JSONObject take = session.records.getJSONObject(String.valueOf(sentence + 1));
                String audioName = (sentence + 1) + ".wav";
                // Takes already verified, synced and present in the folder are skipped.
                if (take.optBoolean("documents_verified") && take.optBoolean("synced")
                    && documents.contains(audioName)) continue;
                withExportAudio(session, sentence, eq ->
                    documents.write(audioName, "audio/wav", new FileInputStream(eq)));
                take.put("documents_verified", true)
                    .put("synced", true).put("eq_root_synced", true);
            }
            // The source text is written only if it isn't there yet.
            String input = scriptFilename(session);
            if (!documents.contains(input)) documents.write(input, "text/plain",
                new FileInputStream(new File(session.dir, "source.txt")));
            // The manifest is rewritten on every sync.
            documents.write("manifest.json", "application/json",
                new ByteArrayInputStream(bytes(json(session, false).toString(2))));
            save(session);
            return;
        }
        // Tree branch: remote holds the tree document URI stored by connect.
        Uri root = Uri.parse(session.remote);
        Map<String, Uri> files = children(root);
        boolean legacy = false;
        // Old exports kept audio in EQ or With EQ subfolders beside a manifest.
        if ((files.containsKey("EQ") || files.containsKey("With EQ")) && files.containsKey("manifest.json")) {
            // Only this session's own earlier export may be migrated from the old EQ subfolders.
            Uri manifest = files.get("manifest.json");
            byte[] oldManifestBytes = read(context.getContentResolver().openInputStream(manifest));
            JSONObject old = new JSONObject(new String(oldManifestBytes, StandardCharsets.UTF_8));
            if (!session.id.equals(old.optString("session_id")))
                throw new IOException("REMOTE_EXISTS");
            legacy = true;
        }
        for (int sentence = 0; sentence < session.size(); sentence++) {
            if (!session.saved(sentence)) continue;
            JSONObject record = session.records.getJSONObject(String.valueOf(sentence + 1));
            String audioName = (sentence + 1) + ".wav";
            // A take is uploaded again unless both flags are set and the file is present at the
            // root.
            boolean complete = record.optBoolean("documents_verified")
                && record.optBoolean("synced") && files.containsKey(audioName);
            if (!complete) {
                withExportAudio(session, sentence,
                    eq -> saveVerifiedAudio(root, files, audioName, eq));
                record.put("documents_verified", true);
                // pair_synced belongs to the older layout and is dropped once the take is at the
                // root.
                record.remove("pair_synced");
                record.put("synced", true).put("eq_root_synced", true);
            }
        }
        // Script and manifest are overwritten on every sync.
        writeDoc(root, files, scriptFilename(session), "text/plain",
            new FileInputStream(new File(session.dir, "source.txt")));
        writeDoc(root, files, "manifest.json", "application/json",
            new ByteArrayInputStream(bytes(json(session, false).toString(2))));
        // Legacy copies are removed only after the new root files are written.
        if (legacy) for (String legacyFolder : new String[] {"EQ", "With EQ"}) {
            Uri oldFolder = files.get(legacyFolder);
            if (oldFolder != null) removeLegacyDuplicates(session, oldFolder, files);
        }
        // The sync flags set above are persisted only here.
        save(session);
        }
    }

    /**
     * Deletes an old-folder WAV only when its content hash equals the root copy of the same name,
     * then deletes the old folder if nothing is left in it.
     */
    private void removeLegacyDuplicates(Session session, Uri oldFolder,
            Map<String, Uri> rootFiles) throws Exception {
        Map<String, Uri> legacy = children(oldFolder);
        for (int sentence = 0; sentence < session.size(); sentence++) {
            String name = (sentence + 1) + ".wav";
            Uri old = legacy.get(name), current = rootFiles.get(name);
            if (!session.saved(sentence) || old == null || current == null
                || !Arrays.equals(documentDigest(old), documentDigest(current))) continue;
            DocumentsContract.deleteDocument(context.getContentResolver(), old);
        }
        // Listed again so files left behind keep the folder.
        if (children(oldFolder).isEmpty())
            DocumentsContract.deleteDocument(context.getContentResolver(), oldFolder);
    }

    /**
     * Streams the document through SHA-256 without loading it whole.
     */
    private byte[] documentDigest(Uri document) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        try (InputStream input = context.getContentResolver().openInputStream(document)) {
            if (input == null) throw new IOException("Cannot read exported WAV");
            byte[] buffer = new byte[32 * 1024];
            for (int n; (n = input.read(buffer)) != -1;) hash.update(buffer, 0, n);
        }
        return hash.digest();
    }

    /**
     * Copies only if the take still matches the snapshot id; holding the lock keeps commit from
     * replacing the file during the copy.
     */
    void copyForReview(String id, int sentence, String snapshot, File target) throws Exception {
        synchronized (SESSION_LOCK) {
            Session session = readMetadata(id);
            JSONObject record = session.records.optJSONObject(String.valueOf(sentence + 1));
            if (record == null || !snapshot.equals(ReviewSync.takeId(record, session, sentence)))
                throw new IOException("Recording changed; retry sync.");
            try (InputStream input = new FileInputStream(session.audio(sentence));
                 OutputStream output = new FileOutputStream(target)) { copy(input, output); }
        }
    }
    /**
     * Builds a full share archive with the audio, script, manifest and a participant workbook,
     * after checking the takes and free space.
     */
    public File zip(Session requested) throws Exception {
        synchronized (SESSION_LOCK) {
            Session session = load(requested.id);
            if (session.count() == 0) throw new IOException("No recordings to share");
            // Every saved take must be a valid WAV before anything is written.
            for (int sentence = 0; sentence < session.size(); sentence++)
                if (session.saved(sentence) && !Wav.valid(session.audio(sentence)))
                    throw new IOException("Invalid recording: " + (sentence + 1));
            File shares = new File(context.getCacheDir(), "shares");
            shares.mkdirs();
            // One timestamp names the archive and dates the workbook.
            long exportStartedAt = System.currentTimeMillis();
            String archiveName = session.folder + "_" + exportStartedAt + "_"
                + UUID.randomUUID().toString().substring(0, 8) + ".zip";
            File output = new File(shares, archiveName);
            // Counts twice each numbered WAV's size, 0 for missing files, plus the largest file
            // for a temporary EQ copy plus 5 MB. Example: three 10 MB takes need 60 + 10 + 5 = 75
            // MB free.
            long projected = 0, largestMain = 0;
            for (int sentence = 0; sentence < session.size(); sentence++) {
                long size = session.audio(sentence).length();
                projected += 2 * size;
                largestMain = Math.max(largestMain, size);
            }
            long zipOverhead = 5L * 1024 * 1024;
            // Fail before writing anything if the archive and its temporary copies may not fit.
            if (shares.getUsableSpace() < projected + largestMain + zipOverhead)
                throw new IOException("SPACE");
            // Share files older than seven days are deleted before the new archive is written.
            long sevenDays = 7L * 24 * 60 * 60 * 1000;
            File[] old = shares.listFiles();
            if (old != null) for (File file : old)
                if (System.currentTimeMillis() - file.lastModified() > sevenDays) file.delete();
            SharedPreferences settings = context.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
            // Each export gets the next pastel color after the last one used.
            String excelColor = DailyWorkbook.nextPastel(
                settings.getString("last_excel_color", ""));
            // The workbook is staged in the shares directory and deleted in finally whatever
            // happens.
            File workbook = File.createTempFile("participant-", ".xlsx", shares);
            try {
                // The workbook covers only this session.
                DailyWorkbook.write(workbook, Collections.singletonList(session),
                    exportStartedAt, TimeZone.getDefault(), excelColor);
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(output)))) {
                for (int sentence = 0; sentence < session.size(); sentence++) {
                    if (!session.saved(sentence)) continue;
                    zipAudio(zip, session, sentence);
                }
                String textEntry = session.folder + "/" + scriptFilename(session);
                zip.putNextEntry(new ZipEntry(textEntry));
                try (InputStream input = new FileInputStream(
                    new File(session.dir, "source.txt"))) { copy(input, zip); }
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry(session.folder + "/manifest.json"));
                // The manifest adds the exported count, whether every available sentence has a
                // take, and the 1-based numbers of available sentences without one.
                JSONObject manifest = json(session, false);
                manifest.put("exported_recording_count", session.count());
                manifest.put("export_complete", session.count() == session.requiredCount());
                JSONArray missing = new JSONArray();
                for (int sentence = 0; sentence < session.size(); sentence++)
                    if (session.available(sentence) && !session.saved(sentence))
                        missing.put(sentence + 1);
                manifest.put("missing_sentences", missing);
                zip.write(bytes(manifest.toString(2)));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry(session.folder + "/participant.xlsx"));
                try (InputStream input = new FileInputStream(workbook)) { copy(input, zip); }
                zip.closeEntry();
            }
            } catch (Exception e) {
                output.delete();
                throw e;
            } finally {
                workbook.delete();
            }
            // The color is stored only after a successful export, so a failed export leaves the
            // next color unchanged.
            settings.edit().putString("last_excel_color", excelColor).apply();
            return output;
        }
    }
}
