/*
 * Shows two switches bound to the adult-content and chooser settings kept by the application
 * object. Each switch starts from the stored value and writes every change back at once, so
 * nothing needs saving when the screen closes.
 */
package com.dorvirex.kshlibinfatica.a;

import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

import com.dorvirex.kshlibinfatica.R;
import com.dorvirex.kshlibinfatica.util.IsRTL;

/**
 * Edits the adult-content setting and whether a long press first offers a chooser.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        IsRTL.ifSupported(this);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.settings);

        SwitchCompat adult = findViewById(R.id.adult);
        // The checked state is set before the listener is attached, so loading the initial value
        // does not write it back.
        adult.setChecked(MyAp.getIsForAdult());
        adult.setOnCheckedChangeListener((button, checked) -> MyAp.setIsForAdult(checked));

        SwitchCompat chooser = findViewById(R.id.chooser);
        chooser.setChecked(MyAp.getDialog());
        chooser.setOnCheckedChangeListener((button, checked) -> MyAp.setDialog(checked));
    }
}
