package com.tormevex.video.utils;

import static org.junit.Assert.*;

import com.galrovel.helper.GameHarness;
import com.tormevex.video.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class StorageTest extends GameHarness {

    @Test
    public void insertRecordUpdatesTheRowOfTheSamePackage() {
        // A record with a package is matched by its package. The same id comes back, the row takes
        // the new url and name, and the old url is no longer found.
        long id = DatabaseUtils.insertRecord(app, record("https://ads.example/apk/s-pkg1.apk", "com.example.s.pkg", "Old", 0, null));
        assertEquals(id, DatabaseUtils.insertRecord(app, record("https://ads.example/apk/s-pkg2.apk", "com.example.s.pkg", "New", 0, null)));
        assertEquals("New", DatabaseUtils.getRecord(app, "", "com.example.s.pkg").getAppname());
        assertEquals("https://ads.example/apk/s-pkg2.apk", DatabaseUtils.getRecord(app, "", "com.example.s.pkg").getUrl());
        assertNull(DatabaseUtils.getRecord(app, "https://ads.example/apk/s-pkg1.apk", ""));
    }

    @Test
    public void insertRecordWithoutPackageUpdatesTheRowOfTheSameUrl() {
        String url = "https://ads.example/apk/s-url.apk";
        // A record without a package is matched by its url. The same url with a package set gets a
        // new row.
        long id = DatabaseUtils.insertRecord(app, record(url, null, "Old", 0, null));
        assertEquals(id, DatabaseUtils.insertRecord(app, record(url, null, "New", 0, null)));
        assertEquals("New", DatabaseUtils.getRecord(app, url, "").getAppname());
        assertNotEquals(id, DatabaseUtils.insertRecord(app, record(url, "com.example.s.url", "Other", 0, null)));
    }

    @Test
    public void todayRecordsAreTodaysOnesOwnedByThisApp() {
        int today = Device.getToday();
        DatabaseUtils.insertRecord(app, record("https://ads.example/apk/s-today.apk", "com.example.s.today", "A", today, app.getPackageName()));
        // today % 365 + 1 is never today. For example, day 40 gives 41 and day 365 gives 1.
        DatabaseUtils.insertRecord(app, record("https://ads.example/apk/s-old.apk", "com.example.s.old", "B", today % 365 + 1, app.getPackageName()));
        // A record from the right day but with another owner is excluded.
        DatabaseUtils.insertRecord(app, record("https://ads.example/apk/s-other.apk", "com.example.s.other", "C", today, "com.example.other"));
        List<String> pkgs = DatabaseUtils.getTodayRecords(app).stream().map(Record::getPkgName).collect(Collectors.toList());
        assertTrue(pkgs.contains("com.example.s.today"));
        assertFalse(pkgs.contains("com.example.s.old"));
        assertFalse(pkgs.contains("com.example.s.other"));
    }

    @Test
    public void isIMEIAcceptsOnlyPlausibleHexIds() {
        // 15 hex characters pass. An 11-character value, a non-hex G and the last value all fail,
        // although the last is also 15 hex characters.
        assertTrue(PreferencesHelper.isIMEI("867530912345678"));
        assertFalse(PreferencesHelper.isIMEI("86753091234"));
        assertFalse(PreferencesHelper.isIMEI("86753091234567G"));
        assertFalse(PreferencesHelper.isIMEI("861111111112345"));
    }

    @Test
    public void saveIMEIMergesUpperCasedValidIdsWithTheEarlierOnes() {
        PreferencesHelper prefs = PreferencesHelper.getInstance(app);
        // Ids are separated by underscores. Lower case is raised to upper case, and "123" is
        // dropped as invalid.
        List<String> first = prefs.saveIMEI("86753091234567a_123_359876543210987");
        assertTrue(first.containsAll(List.of("86753091234567A", "359876543210987")));
        assertFalse(first.contains("123"));
        List<String> second = prefs.saveIMEI("86753091234567a_354321098765432");
        assertTrue(second.containsAll(first));
        assertTrue(second.contains("354321098765432"));
        // The second save returns the union: the repeated id appears once, and only the new id is
        // added.
        assertEquals(first.size() + 1, new HashSet<>(second).size());
        assertEquals(second.size(), new HashSet<>(second).size());
    }

    @Test
    public void fileMD5KeepsItsLeadingZeros() throws Exception {
        File file = File.createTempFile("md5", ".apk");
        Files.write(file.toPath(), "apk 12".getBytes(StandardCharsets.UTF_8));
        // This digest starts with "0d". Converting it through BigInteger to hex would drop the
        // zero and leave 31 characters.
        assertEquals("0d8e47663be2c2a8bd080e68e0c8f045", AppUtils.getFileMD5(file));
    }

    private static Record record(String url, String pkg, String appName, int day, String owner) {
        Record r = new Record();
        r.setUrl(url);
        r.setPkgName(pkg);
        r.setAppname(appName);
        r.setDayofyear(day);
        r.setOwner(owner);
        return r;
    }
}
