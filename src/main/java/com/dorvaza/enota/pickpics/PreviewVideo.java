/*
 * Previews one video named by the "uri" extra and lets the caller confirm it. A Glide thumbnail of
 * the same string, loaded as a file, covers the VideoView with a play button until either is
 * tapped, which hides both and starts playback; onResume shows the cover again. Touching the
 * layout brings up the MediaController. OK returns the path and the received position, while the
 * home button leaves without a result.
 */
package com.dorvaza.enota.pickpics;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dorvaza.enota.R;

import java.io.File;

public class PreviewVideo extends AppCompatActivity {

    VideoView video;
    MediaController mediaController;
    ImageView imgPreview;
    ImageView btnPause;
    ImageView btnPlay;
    RelativeLayout relativeLayout;

    String datapath;
    int mode = 0;
    /**
     * Taken from the intent and returned unchanged on OK.
     */
    int position = 0;

    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true); //'<-' button comes ON
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(null);

        setTheme(R.style.PreviewVideo);
        setContentView(R.layout.pp_preview_video);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        video = (VideoView) findViewById(R.id.videoView);
        btnPlay = (ImageView) findViewById(R.id.btnPlay);
        btnPause = (ImageView) findViewById(R.id.btnPause);
        imgPreview = (ImageView) findViewById(R.id.imgPreview);

        // Attached to the VideoView and anchored to it below, so its controls appear over the
        // video.
        mediaController = new MediaController(this);

        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", 0);
        position = intent.getIntExtra("position", 0);

        // The same string serves as a Uri for the player and as a File path for Glide.
        datapath = intent.getStringExtra("uri");
        Uri videoUri = Uri.parse(datapath);

        video.setVideoURI(videoUri);
        video.setMediaController(mediaController);
        mediaController.setAnchorView(video);

        // Cropped to fill the view; an unreadable file shows the error drawable.
        Glide.with(this)
            .load(new File(datapath))
            .error(R.drawable.pp_default_error)
            .centerCrop()
            .into(imgPreview);

        // Hides the cover and starts playback; a tap on the thumbnail below does the same.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgPreview.setVisibility(View.GONE);
                btnPlay.setVisibility(View.GONE);
                video.start();
            }
        });
        imgPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgPreview.setVisibility(View.GONE);
                btnPlay.setVisibility(View.GONE);
                video.start();
            }
        });


        relativeLayout.setOnTouchListener(
            new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mediaController.show();
                    // Returning false leaves the touch unconsumed, so the layout's own handling
                    // still runs.
                    return false;
                }
            }
        );


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the cover on every resume, including the first; playback is not started here.
        imgPreview.setVisibility(View.VISIBLE);
        btnPlay.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.okcheck, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mnuOK:
                Intent intent = new Intent();
                intent.putExtra("datapath", datapath);
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            case android.R.id.home:
                // Leaves without calling setResult, so the caller receives RESULT_CANCELED.
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
