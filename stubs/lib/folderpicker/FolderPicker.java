/*
 * Stand-in for the folder picker library, which no registry here serves. It opens at the folder in
 * the "location" extra under the title in the "title" extra, lists that folder's sub-folders to go
 * into (and ".." to go up), and on choosing returns RESULT_OK with the folder's path, ending in
 * "/", in the "data" extra.
 */
package lib.folderpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderPicker extends Activity {
    private File folder;
    private TextView pathTextView;
    private ArrayAdapter<String> adapter;
    private final List<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathTextView = new TextView(this);
        Button chooseButton = new Button(this);
        chooseButton.setText("Choose");
        chooseButton.setOnClickListener(view -> {
            setResult(RESULT_OK, new Intent().putExtra("data", folder.getAbsolutePath() + "/"));
            finish();
        });
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                open(position == 0 ? folder.getParentFile() : new File(folder, names.get(position))));
        layout.addView(pathTextView);
        layout.addView(chooseButton);
        layout.addView(listView);
        setContentView(layout);
        String location = getIntent().getStringExtra("location");
        open(location == null || location.isEmpty() ? Environment.getExternalStorageDirectory() : new File(location));
    }

    private void open(File newFolder) {
        if (newFolder == null) return;
        folder = newFolder;
        pathTextView.setText(folder.getAbsolutePath());
        names.clear();
        names.add("..");
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) names.add(child.getName());
        }
        adapter.notifyDataSetChanged();
    }
}
