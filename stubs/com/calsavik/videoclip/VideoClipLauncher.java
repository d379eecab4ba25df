// Stand-in for the entry class of the video clip plugin (a split module whose code is not in the
// sources). The file manager calls its static launchVideoClip by reflection
// (FileManagerVideoClipFragment); here it opens a plain screen that takes a start and an end time in
// seconds and cuts the chosen MP4 with the served mp4parser muxer, writing the clip into the folder
// it is given.
package com.calsavik.videoclip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoClipLauncher extends Activity {

    public static void launchVideoClip(Context context, String videoPath, String cropFileDir, int requestCode) {
        Intent intent = new Intent(context, VideoClipLauncher.class).putExtra("path", videoPath).putExtra("dir", cropFileDir);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File video = new File(getIntent().getStringExtra("path"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(video.getName());
        title.setTextSize(18);
        EditText start = timeField("开始（秒）");
        EditText end = timeField("结束（秒）");
        start.setId(android.R.id.text1);
        end.setId(android.R.id.text2);
        Button cut = new Button(this);
        cut.setId(android.R.id.button1);
        cut.setText("剪辑");
        cut.setOnClickListener(v -> {
            double from = seconds(start), to = seconds(end);
            if (Double.isNaN(from) || Double.isNaN(to) || from < 0 || to <= from) {
                Toast.makeText(this, "结束时间须晚于开始时间", Toast.LENGTH_SHORT).show();
                return;
            }
            cut.setEnabled(false);
            String name = video.getName().replaceFirst("\\.[^.]*$", "");
            File clip = new File(getIntent().getStringExtra("dir"), name + "_" + start.getText().toString().trim() + "-" + end.getText().toString().trim() + ".mp4");
            new Thread(() -> {
                String error = null;
                try {
                    cut(video, clip, from, to);
                } catch (IOException | RuntimeException e) {
                    clip.delete();
                    error = "剪辑失败：" + e.getMessage();
                }
                String message = error;
                runOnUiThread(() -> {
                    if (message != null) {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        cut.setEnabled(true);
                        return;
                    }
                    Toast.makeText(this, "已保存：" + clip.getName(), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK, new Intent().putExtra("path", clip.getPath()));
                    finish();
                });
            }).start();
        });
        root.addView(title);
        root.addView(start);
        root.addView(end);
        root.addView(cut);
        setContentView(root);
    }

    private EditText timeField(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return field;
    }

    private static double seconds(EditText field) {
        try {
            return Double.parseDouble(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Keeps each track's samples from [from, to) seconds; a track with key frames starts on the last one before from. */
    private static void cut(File video, File clip, double from, double to) throws IOException {
        Movie movie = MovieCreator.build(video.getPath());
        Movie cut = new Movie();
        for (Track track : movie.getTracks()) {
            long timescale = track.getTrackMetaData().getTimescale();
            long[] durations = track.getSampleDurations();
            long first = -1, last = 0;
            double time = 0;
            for (int i = 0; i < durations.length && time < to; i++) {
                if (first < 0 && time + durations[i] / (double) timescale > from) first = i;
                time += durations[i] / (double) timescale;
                last = i + 1;
            }
            if (first < 0) continue;
            long[] sync = track.getSyncSamples();
            if (sync != null && sync.length > 0) {
                // Sync sample numbers count from 1.
                long key = 0;
                for (long s : sync) if (s - 1 <= first) key = Math.max(key, s - 1);
                first = key;
            }
            cut.addTrack(new ClippedTrack(track, first, last));
        }
        try {
            if (cut.getTracks().isEmpty()) throw new IOException("开始时间超出视频长度");
            Container out = new DefaultMp4Builder().build(cut);
            try (FileOutputStream stream = new FileOutputStream(clip)) {
                out.writeContainer(stream.getChannel());
            }
        } finally {
            for (Track track : movie.getTracks()) track.close();
        }
    }
}
