/*
 * Tests Downloader and BatchDownloader against the test server for story 86001001, caching into
 * the story's folder in the app's files directory. download() records the callbacks as short
 * strings and waits for success or failure, so each test compares the exact sequence. The cases
 * are a first fetch, reuse of a cached file, a refetch after the cached size changed, a fallback
 * to the cache when the fetch fails, a two-file batch's progress, and the host chosen by the
 * profile location.
 */
package com.beltato.ringringstory;

import static org.junit.Assert.*;

import com.beltato.ringringstory.model.Profile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.Device;

public class DownloaderTest extends AppTestCase {

    final List<String> events = new ArrayList<>();
    final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "86001001");

    /** Downloads a story file as the app does; returns what happened, "ok <size>" or "failed" last. */
    List<String> download(String name) {
        events.clear();
        // Progress is recorded once however often it is reported, so the sequence does not depend
        // on how many chunks arrive.
        new Downloader()
                .setOnStartListener(() -> events.add("start"))
                .setOnProgressListener((done, total) -> { if (!events.contains("progress")) events.add("progress"); })
                .setOnSuccessListener(file -> events.add("ok " + file.length()))
                .setOnFailureListener(e -> events.add("failed"))
                .downloadFile(new File(dir, name), new ServerReference().child("86001001").child(name));
        Device.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("ok") || e.equals("failed")));
        return events;
    }

    @Test
    public void fetchesThenReusesCachedFileOfTheSameSize() throws Exception {
        assertEquals(List.of("start", "progress", "ok 434"), download("book.png"));
        // A cached file of the served size is reused without a start event; after the 3-byte
        // overwrite the size differs, so the file is fetched again.
        assertEquals(List.of("ok 434"), download("book.png"));
        Files.write(new File(dir, "book.png").toPath(), new byte[]{1, 2, 3});
        assertEquals(List.of("start", "progress", "ok 434"), download("book.png"));
    }

    @Test
    public void failedFetchFallsBackToCachedFileOrFails() throws Exception {
        assertEquals(List.of("start", "failed"), download("missing.png"));
        dir.mkdirs();
        Files.write(new File(dir, "missing.png").toPath(), new byte[]{1, 2, 3});
        // With the fetch failing, the 3-byte cached file is passed to success instead.
        assertEquals(List.of("start", "ok 3"), download("missing.png"));
    }

    @Test
    public void batchDownloadsEachFileInTurn() {
        List<File> files = List.of(new File(dir, "rule.txt"), new File(dir, "promo.mp4"));
        List<ServerReference> refs = List.of(new ServerReference().child("86001001/rule.txt"),
                new ServerReference().child("86001001/promo.mp4"));
        new BatchDownloader()
                .setOnProgressListener((done, total, index, count) -> events.add(done + "/" + total + " " + index + "/" + count))
                .setOnSuccessListener(list -> events.add("ok " + list.size()))
                .downloadFiles(files, refs);
        Device.waitFor(() -> events.contains("ok 2"));
        // For each file: a 0/100 report, the byte count as done/total, then 100/100, each with the
        // file's index out of two.
        assertEquals(List.of("0/100 0/2", "546/546 0/2", "100/100 0/2", "0/100 1/2", "63/63 1/2", "100/100 1/2", "ok 2"), events);
        assertEquals(546, files.get(0).length());
    }

    @Test
    public void mediaServerFollowsTheProfileLocation() {
        ServerReference book = new ServerReference().child("86001001").child("book.png");
        // One reference gives a different host as the location changes, so the host is read when
        // the path is built; location 14 gets the default host.
        Profile.getInstance().location = 2;
        assertEquals("https://cn.story-media.example/media/stories/86001001/book.png", book.getAbsolutePath());
        Profile.getInstance().location = 1;
        assertEquals("https://us.story-media.example/media/stories/86001001/book.png", book.getAbsolutePath());
        Profile.getInstance().location = 14;
        assertEquals("https://story-media.example/media/stories/86001001/book.png", book.getAbsolutePath());
    }
}
