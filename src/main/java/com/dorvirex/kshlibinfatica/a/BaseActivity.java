package com.dorvirex.kshlibinfatica.a;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvirex.kshlibinfatica.MyApplication;

/**
 * Base of the app's screens: gives them the application as MyAp.
 */
public class BaseActivity extends AppCompatActivity {

    protected MyApplication MyAp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyAp = MyApplication.getInstance();
    }
}
