/*
 * Shows a session's sentences six per page, as a two-column grid of waveform or spectrum
 * thumbnails. show rebuilds the screen only when a key made of page, mode and per-slot take state
 * changes. Thumbnails are fetched through ModeratorAudioCache and rendered on a single worker, and
 * the results return via host.post. A generation counter, bumped by invalidate, drops late
 * results, and an LruCache keeps rendered bitmaps across rebuilds. Swipes and the nav buttons both
 * page through turn.
 */
package org.garririx.app;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class ModeratorGallery {
    private final ModeratorActivity host;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * sizeOf is not overridden, so the limit is 48 bitmaps, not bytes.
     */
    private final LruCache<String, Bitmap> pictures = new LruCache<>(48);
    private final List<Future<?>> tasks = new ArrayList<>();
    private String base, lastKey = "";
    private JSONObject session;
    private boolean spectral;
    /**
     * Jobs capture generation when they are submitted and compare it inside their posted
     * callbacks.
     */
    private int page, generation;

    ModeratorGallery(ModeratorActivity host) { this.host = host; }

    void close() {
        invalidate();
        worker.shutdownNow();
        pictures.evictAll();
    }

    /**
     * Bumping generation turns results already posted by earlier jobs into no-ops. Clearing
     * lastKey forces the next show to rebuild.
     */
    void invalidate() {
        ++generation;
        lastKey = "";
        for (Future<?> task : tasks) task.cancel(true);
        tasks.clear();
    }

    /**
     * Only a change of session resets the page, so switching mode keeps the current page.
     */
    void open(JSONObject state, String sessionBase, boolean spec) {
        if (!sessionBase.equals(base)) page = 0;
        base = sessionBase;
        spectral = spec;
        session = state;
        lastKey = "";
        show(state);
    }

    void show(JSONObject state) {
        session = state;
        List<Integer> numbers = ModeratorActivity.sentenceNumbers(state);
        int total = numbers.size();
        // Clamps page to the last one. With 13 sentences the last page is 12 / 6 = 2; with none it
        // stays 0.
        page = Math.min(page, Math.max(0, (total - 1) / 6));
        List<Integer> visible = numbers.subList(page * 6, Math.min(page * 6 + 6, total));
        JSONObject[] bySlot = new JSONObject[6];
        JSONArray takes = state.optJSONArray("takes");
        // A take for a sentence not on this page gets slot -1 and is skipped. A later take for the
        // same number wins.
        for (int i = 0; takes != null && i < takes.length(); i++) {
            JSONObject take = takes.optJSONObject(i);
            if (take == null) continue;
            int slot = visible.indexOf(take.optInt("n"));
            if (slot >= 0 && slot < 6) bySlot[slot] = take;
        }
        boolean[] uploading = new boolean[6];
        // Only matters for slots without a take, where it switches the text to waiting.
        JSONArray saved = state.optJSONArray("savedNumbers");
        for (int i = 0; saved != null && i < saved.length(); i++) {
            int slot = visible.indexOf(saved.optInt(i));
            if (slot >= 0 && slot < 6) uploading[slot] = true;
        }
        // The key covers every input that changes the layout. If it matches the last build, the
        // current views and their pending loads are kept; otherwise the loads are cancelled and
        // everything is rebuilt.
        StringBuilder key = new StringBuilder(base).append(page).append(spectral);
        for (int i = 0; i < 6; i++) key.append('|').append(uploading[i])
                .append(bySlot[i] == null ? "" : bySlot[i].optString("v") +
                        bySlot[i].optString("review"));
        if (key.toString().equals(lastKey)) return;
        invalidate();
        lastKey = key.toString();

        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(host.colors.bg);
        root.setPadding(host.dp(8), host.dp(6), host.dp(8), host.dp(6));
        host.setContentView(root);

        TextView heading = host.text(state.optString("name") + " · " +
                state.optString("code", host.assignment()), 18, true);
        heading.setGravity(Gravity.CENTER);
        root.addView(heading);

        LinearLayout tabs = new LinearLayout(host);
        root.addView(tabs);
        tab(tabs, host.t("Tiles", "Casillas"), false, () -> host.backToTiles(session));
        tab(tabs, host.t("Waveform", "Onda"), !spectral, () -> open(session, base, false));
        tab(tabs, host.t("Spectrum", "Espectro"), spectral, () -> open(session, base, true));

        SwipeRows rows = new SwipeRows();
        rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(rows, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Three rows of two: slot = row * 2 + col, so slot 5 is the right tile of the last row.
        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(host);
            rows.addView(line, new LinearLayout.LayoutParams(-1, 0, 1f));
            for (int col = 0; col < 2; col++) {
                int slot = row * 2 + col;
                FrameLayout tile = new FrameLayout(host);
                LinearLayout.LayoutParams box = new LinearLayout.LayoutParams(0, -1, 1f);
                int gap = host.dp(3);
                box.setMargins(gap, gap, gap, gap);
                line.addView(tile, box);
                // Slots past the last sentence keep a blank tile, so the grid shape stays fixed.
                if (slot >= visible.size()) continue;
                int number = visible.get(slot);
                tile.setBackgroundColor(spectral ? 0xFF100B16 : 0xFF101B18);
                SentenceTileLabel label = new SentenceTileLabel(host);
                label.setText(String.valueOf(number));
                label.setTextSize(17f);
                label.setGravity(Gravity.CENTER);
                label.setTextColor(0xFFF2F6F4);
                ImageView picture = new ImageView(host);
                picture.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams wide = new FrameLayout.LayoutParams(-1, -1);
                wide.topMargin = host.dp(32);
                tile.addView(picture, wide);
                tile.addView(label, new FrameLayout.LayoutParams(-1, host.dp(32), Gravity.TOP));
                TextView status = host.text("", 14, false);
                status.setTextColor(0xFFCFDBD5);
                status.setGravity(Gravity.CENTER);
                tile.addView(status, wide);
                JSONObject take = bySlot[slot];
                if (take == null) status.setText(uploading[slot]
                        ? host.t("Waiting for audio", "Esperando audio")
                        : host.t("Not recorded", "Sin grabar"));
                else {
                    String url = ModeratorAudioCache.url(base, number, take.optString("v"));
                    boolean spec = spectral;
                    tile.setContentDescription(host.t("Sentence ", "Frase ") + number + " · " +
                            (spec ? host.t("Spectrum", "Espectro") : host.t("Waveform", "Onda")));
                    // Tap and long press both inspect the take, passing true and false
                    // respectively.
                    tile.setOnClickListener(v -> host.inspect(take, true, spec));
                    tile.setOnLongClickListener(v -> { host.inspect(take, false, spec); return true; });
                    if ("redo".equals(take.optString("review")))
                        label.mark(true);
                    load(picture, status, url, spec);
                }
            }
        }
        LinearLayout nav = new LinearLayout(host);
        nav.setGravity(Gravity.CENTER);
        root.addView(nav);
        Button up = tab(nav, "↑ " + host.t("Up", "Subir"), false, () -> turn(-1));
        up.setEnabled(page > 0);
        // With 13 sentences, page 1 reads 7–12 / 13 and page 2 reads 13–13 / 13.
        TextView index = host.text((page * 6 + 1) + "–" +
                Math.min(total, page * 6 + 6) + " / " + total, 14, true);
        index.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams indexBox = new LinearLayout.LayoutParams(0, -2, 1.3f);
        nav.addView(index, indexBox);
        Button down = tab(nav, host.t("Down", "Bajar") + " ↓", false, () -> turn(1));
        down.setEnabled((page + 1) * 6 < total);
    }

    private Button tab(LinearLayout row, String label, boolean selected, Runnable action) {
        Button button = host.button(label, selected, action);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        row.addView(button, new LinearLayout.LayoutParams(0, -2, 1f));
        return button;
    }

    private void turn(int step) {
        int next = page + step;
        // Bounds use requiredTotal, falling back to total. With 13, page 2 (first index 12) is
        // allowed and page 3 (18) is refused.
        if (next < 0 || next * 6 >= session.optInt("requiredTotal", session.optInt("total")))
            return;
        page = next;
        show(session);
    }

    /**
     * A cache hit is drawn at once. Otherwise the token is read here, and the job copies or
     * downloads the take into a temp WAV, renders it with TakeThumbnail and posts the bitmap back.
     */
    private void load(ImageView picture, TextView status, String url, boolean spec) {
        String key = url + "|" + spec;
        Bitmap cached = pictures.get(key);
        if (cached != null) { picture.setImageBitmap(cached); return; }
        status.setText(host.t("Loading…", "Cargando…"));
        int owner = generation;
        String token = ReviewCloud.prefs(host).getString("moderator_token", "");
        tasks.add(worker.submit(() -> {
            File temp = null;
            try {
                temp = File.createTempFile("review-image-", ".wav", host.getCacheDir());
                ModeratorAudioCache.open(url, token, temp);
                Bitmap bitmap = TakeThumbnail.render(temp, spec);
                host.post(() -> {
                    // Results from an older generation are dropped without being cached.
                    if (generation != owner) return;
                    pictures.put(key, bitmap);
                    picture.setImageBitmap(bitmap);
                    status.setText("");
                });
            } catch (Exception e) {
                host.post(() -> {
                    // Clearing lastKey makes the next show rebuild and retry this thumbnail.
                    if (generation == owner) { lastKey = ""; status.setText(host.t("Tap to open", "Toca para abrir")); }
                });
            } finally {
                // The temp WAV is deleted whether rendering succeeded or not.
                if (temp != null) temp.delete();
            }
        }));
    }

    private final class SwipeRows extends LinearLayout {
        private float startX, startY;
        SwipeRows() { super(host); }

        /**
         * Records the start point on DOWN. The gesture is taken from the tiles only once a move
         * exceeds 18 dp vertically and is more vertical than horizontal.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                startY = event.getY();
            }
            float vertical = Math.abs(event.getY() - startY);
            return event.getActionMasked() == MotionEvent.ACTION_MOVE &&
                    vertical > host.dp(18) && vertical > Math.abs(event.getX() - startX);
        }

        /**
         * An upward swipe of more than 28 dp shows the next page, a downward one the previous
         * page. Returning true keeps the rest of the gesture here.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP &&
                    Math.abs(event.getY() - startY) > host.dp(28))
                turn(event.getY() < startY ? 1 : -1);
            return true;
        }
    }
}
