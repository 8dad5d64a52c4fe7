package com.alrevex.bwz_channel.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's own screens.
 */
public class BaseActivity extends AppCompatActivity {
}
