package com.daldalia.ksdtip.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Opened from the login screen; shows its manifest label. */
public class ForgotActivity extends AppCompatActivity {
}
