// Stand-in for the outside video player's screen (the player library is not published).
// Written from its callers (FileOpener, FileOpener2): they fill PlayQueue and pass the start index
// in the int extra "usk31vfX". This plays that queue from the index with Android's VideoView.
package com.inshot.xplayer.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.inshot.inplayer.bean.VideoPlayListBean;

import java.io.File;
import java.util.ArrayList;

import filemanger.manager.iostudio.manager.func.video.PlayQueue;

public class PlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

    private ArrayList<VideoPlayListBean> queue;
    private int index;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queue = PlayQueue.getInstance().getQueue();
        index = getIntent().getIntExtra("usk31vfX", 0);
        if (index < 0 || index >= queue.size()) {
            finish();
            return;
        }
        videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(this);
        setContentView(videoView);
        playCurrent();
    }

    private void playCurrent() {
        VideoPlayListBean bean = queue.get(index);
        setTitle(bean.c);
        videoView.setVideoURI(bean.a.startsWith("/") ? Uri.fromFile(new File(bean.a)) : Uri.parse(bean.a));
        if (bean.f > 0) {
            videoView.seekTo((int) bean.f);
        }
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (index + 1 < queue.size()) {
            index++;
            playCurrent();
        } else {
            finish();
        }
    }
}
