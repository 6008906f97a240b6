// Stand-in for play-services-oss-licenses' OssLicensesMenuActivity, which no registry serves: a plain
// screen listing the open-source libraries the app ships with their licence names, one per row,
// read from the raw resource third_party_license_metadata ("library<TAB>licence" per line).
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import androidx.appcompat.app.AppCompatActivity;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OssLicensesMenuActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Map<String, String>> rows = new ArrayList<>();
        int id = getResources().getIdentifier("third_party_license_metadata", "raw", getPackageName());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getResources().openRawResource(id), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] parts = line.split("\t", 2);
                if (parts.length == 2) rows.add(Map.of("library", parts[0], "licence", parts[1]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ListView list = new ListView(this);
        // Rows here have no click handling, whereas the library's menu opens the licence text when
        // a library's row is tapped.
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"library", "licence"}, new int[] {android.R.id.text1, android.R.id.text2}));
        setContentView(list);
    }
}
