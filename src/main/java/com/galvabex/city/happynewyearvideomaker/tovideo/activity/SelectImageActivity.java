package com.galvabex.city.happynewyearvideomaker.tovideo.activity;

import android.app.Activity;

/**
 * Next screen after the picker, started with "instaidx"; its own work is not in this project.
 */
public class SelectImageActivity extends Activity {
}
