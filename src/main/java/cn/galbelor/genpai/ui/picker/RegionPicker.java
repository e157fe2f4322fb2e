/*
 * Single-screen picker built in code. onCreate reads the asset on the main thread into two
 * parallel lists and shows the display rows in a plain ListView. The tap handler then looks up the
 * code at the same index.
 */
package cn.galbelor.genpai.ui.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the regions in assets/regions.txt ("name,code" lines) with their calling codes. A tap
 * returns RESULT_OK with the code, e.g. "+86", in the extra kRegionCode.
 */
public class RegionPicker extends Activity {
    private static final String REGIONS_FILE = "regions.txt";

    /**
     * Same order and size as the rows list, so a row's position indexes its code.
     */
    private List<String> codes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择国家和地区");

        List<String> rows = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(REGIONS_FILE), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // lastIndexOf splits at the final comma, so a name that contains commas keeps
                    // them. E.g. "China,86" gives the row "China  +86" and the code "+86".
                    int comma = line.lastIndexOf(',');
                    // -1 (no comma) and 0 (empty name) both skip the line.
                    if (comma <= 0) {
                        continue;
                    }
                    // An empty code after the comma still gives "+".
                    String code = "+" + line.substring(comma + 1).trim();
                    rows.add(line.substring(0, comma).trim() + "  " + code);
                    codes.add(code);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("kRegionCode", codes.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(listView);
    }
}
