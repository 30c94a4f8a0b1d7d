/*
 * Checks eviction in an AudioCacheMap of capacity two: once a third entry with a file is added,
 * the least recently used one is removed, its file is deleted and the listener hears of it.
 */
package did.chicapps.violetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AudioCacheMapTest {
    @Test
    public void pastItsCapacityDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Each eviction callback is recorded as one string of key, path and success.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        new File(map.getDirectory()).mkdirs();
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            String key = "http://host/" + i;
            files[i] = new File(map.getDirectory(), map.makeFilename(key));
            Files.write(files[i].toPath(), new byte[] {1});
            map.setFilename(key, files[i].getName());
            map.setFlag(key, true);
            map.getItem("http://host/0"); // keeps item 0 in use
        }
        // Reading item 0 after each insert leaves item 1 the oldest when item 2 arrives, so it
        // alone goes.
        assertEquals(List.of("http://host/1 " + files[1].getPath() + " true"), deleted);
        assertFalse(files[1].exists());
        assertFalse(map.contains("http://host/1"));
        assertTrue(map.contains("http://host/0") && map.contains("http://host/2"));
        assertTrue(files[0].exists() && files[2].exists());
    }
}
